package esa.co.za.esa;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes the JVM's HttpURLConnection write a request body as Android's does, where Robolectric
 * plays the host: Android's lets a POST write its body without setDoOutput(true), the JVM's refuses.
 * With -Dstandin.port=N the api_url's port is served on N instead, so that tests can run beside
 * a stand-in server that already holds the api_url's port.
 */
final class AndroidHttp extends sun.net.www.protocol.http.Handler {
    private static int apiPort;

    /** Installs the handler once per JVM; returns the port the stand-in serves. */
    static int install(int port) {
        apiPort = port;
        try {
            URL.setURLStreamHandlerFactory(protocol -> "http".equals(protocol) ? new AndroidHttp() : null);
        } catch (Error alreadyInstalled) {
            // once per JVM
        }
        return Integer.getInteger("standin.port", port);
    }

    @Override
    protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
        int port = Integer.getInteger("standin.port", apiPort);
        if (url.getPort() == apiPort && port != apiPort) {
            url = new URL(url.getProtocol(), url.getHost(), port, url.getFile());
        }
        return new sun.net.www.protocol.http.HttpURLConnection(url, proxy, this) {
            @Override
            public synchronized OutputStream getOutputStream() throws IOException {
                if (!connected) {
                    setDoOutput(true);
                }
                return super.getOutputStream();
            }
        };
    }
}
