// Stand-in for the old SignalR Java client, which is on no package registry: one hub on the
// server. invoke posts the arguments as a JSON array to <url>signalr/<hub>/<method>.
package microsoft.aspnet.signalr.client.hubs;

import com.google.gson.Gson;

import microsoft.aspnet.signalr.client.SignalRFuture;

public class HubProxy {
    private final HubConnection connection;
    private final String hubName;

    HubProxy(HubConnection connection, String hubName) {
        this.connection = connection;
        this.hubName = hubName;
    }

    // Names the object whose methods the server may call. The stand-in server has no push
    // channel, so nothing is delivered to it.
    public void subscribe(Object handler) {
    }

    public SignalRFuture<Void> invoke(String method, Object... args) {
        return connection.send("POST", "signalr/" + hubName + "/" + method, new Gson().toJson(args));
    }
}
