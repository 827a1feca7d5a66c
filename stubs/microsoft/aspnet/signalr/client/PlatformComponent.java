// Stand-in for the old SignalR Java client, which is on no package registry: what the host
// platform supplies to the client (here only its name, sent in the User-Agent header).
package microsoft.aspnet.signalr.client;

public interface PlatformComponent {
    String getOSName();
}
