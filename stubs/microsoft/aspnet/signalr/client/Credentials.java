// Stand-in for the old SignalR Java client, which is on no package registry: adds the caller's
// credentials to each request the connection sends.
package microsoft.aspnet.signalr.client;

import microsoft.aspnet.signalr.client.http.Request;

public interface Credentials {
    void prepareRequest(Request request);
}
