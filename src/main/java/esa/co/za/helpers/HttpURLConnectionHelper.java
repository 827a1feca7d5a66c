package esa.co.za.helpers;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpURLConnectionHelper {
    /**
     * Opens the connection and sets the request method only. It does not connect, so the caller
     * can still add headers such as Authorization before reading the response.
     */
    public static HttpURLConnection CreateConnection(URL url, String method) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        return connection;
    }
}
