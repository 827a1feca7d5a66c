// Stand-in for the old SignalR Java client, which is on no package registry: a connection to the
// hubs of the server at url (which ends in "/"). start() negotiates with GET
// <url>signalr/negotiate; hub calls go through HubProxy. Every request carries the headers that
// the Credentials add and runs on a background thread behind a SignalRFuture.
package microsoft.aspnet.signalr.client.hubs;

import microsoft.aspnet.signalr.client.Credentials;
import microsoft.aspnet.signalr.client.SignalRFuture;
import microsoft.aspnet.signalr.client.http.InvalidHttpStatusCodeException;
import microsoft.aspnet.signalr.client.http.Request;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class HubConnection {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "signalr-http");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final String url;
    private Credentials credentials;

    public HubConnection(String url) {
        this.url = url.endsWith("/") ? url : url + "/";
    }

    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }

    public HubProxy createHubProxy(String hubName) {
        return new HubProxy(this, hubName);
    }

    public SignalRFuture<Void> start() {
        return send("GET", "signalr/negotiate", null);
    }

    // Each call is a request of its own; no connection stays open between them, so there is
    // nothing to close.
    public void stop() {
    }

    // Sends one request on the background executor; the future completes when a 2xx answer
    // arrives and fails with InvalidHttpStatusCodeException otherwise.
    SignalRFuture<Void> send(final String verb, final String path, final String json) {
        SignalRFuture<Void> future = new SignalRFuture<>(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                Request request = new Request(verb, url + path);
                request.setContent(json);
                if (credentials != null) {
                    credentials.prepareRequest(request);
                }
                execute(request);
                return null;
            }
        });
        EXECUTOR.execute(future);
        return future;
    }

    private static void execute(Request request) throws IOException, InvalidHttpStatusCodeException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod(request.getVerb());
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (request.getContent() != null) {
                byte[] body = request.getContent().getBytes(UTF8);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }
            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String answer = readAll(in);
            if (status < 200 || status >= 300) {
                throw new InvalidHttpStatusCodeException(status, answer);
            }
        } finally {
            connection.disconnect();
        }
    }

    private static String readAll(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            return new String(bytes.toByteArray(), UTF8);
        } finally {
            in.close();
        }
    }
}
