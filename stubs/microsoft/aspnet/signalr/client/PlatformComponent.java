// Stand-in for the old SignalR Java client, which is on no package registry: what the host
// platform supplies to the client.
package microsoft.aspnet.signalr.client;

public interface PlatformComponent {
}
