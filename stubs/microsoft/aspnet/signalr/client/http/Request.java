// Stand-in for the old SignalR Java client, which is on no package registry: one HTTP request
// about to be sent, handed to Credentials.prepareRequest so that headers can be added.
package microsoft.aspnet.signalr.client.http;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class Request {
    private final String verb;
    private final String url;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private String content;

    public Request(String verb, String url) {
        this.verb = verb;
        this.url = url;
    }

    public String getVerb() {
        return verb;
    }

    public String getUrl() {
        return url;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public Map<String, String> getHeaders() {
        return Collections.unmodifiableMap(headers);
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
