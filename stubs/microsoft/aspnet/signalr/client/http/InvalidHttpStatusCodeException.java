// Stand-in for the old SignalR Java client, which is on no package registry: the server answered
// with an error status. Its message carries the status and the response body.
package microsoft.aspnet.signalr.client.http;

public class InvalidHttpStatusCodeException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidHttpStatusCodeException(int statusCode, String responseContent) {
        super("Invalid status code: " + statusCode + " " + responseContent);
    }
}
