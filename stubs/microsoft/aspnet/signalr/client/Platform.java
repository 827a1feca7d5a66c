// Stand-in for the old SignalR Java client, which is on no package registry: holds the platform
// component that the app loads before it connects.
package microsoft.aspnet.signalr.client;

public class Platform {
    private static PlatformComponent component;

    public static synchronized void loadPlatformComponent(PlatformComponent platformComponent) {
        component = platformComponent;
    }

    public static synchronized String getOSName() {
        return component == null ? System.getProperty("os.name") : component.getOSName();
    }

    public static String getUserAgent() {
        return "SignalR (lang=Java; os=" + getOSName() + ")";
    }
}
