// Stand-in for the old SignalR Java client, which is on no package registry: the server answered
// with an error status. Carries the status and the response body.
package microsoft.aspnet.signalr.client.http;

public class InvalidHttpStatusCodeException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int statusCode;
    private final String responseContent;

    public InvalidHttpStatusCodeException(int statusCode, String responseContent) {
        super("Invalid status code: " + statusCode + " " + responseContent);
        this.statusCode = statusCode;
        this.responseContent = responseContent;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getResponseContent() {
        return responseContent;
    }
}
