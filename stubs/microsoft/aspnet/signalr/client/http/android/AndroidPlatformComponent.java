// Stand-in for the old SignalR Java client, which is on no package registry: the Android
// platform component.
package microsoft.aspnet.signalr.client.http.android;

import microsoft.aspnet.signalr.client.PlatformComponent;

public class AndroidPlatformComponent implements PlatformComponent {
}
