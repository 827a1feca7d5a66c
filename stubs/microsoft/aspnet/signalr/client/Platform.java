// Stand-in for the old SignalR Java client, which is on no package registry: where the app loads
// its platform component before it connects. The stand-in client needs nothing from it.
package microsoft.aspnet.signalr.client;

public class Platform {

    public static void loadPlatformComponent(PlatformComponent platformComponent) {
    }
}
