package esa.co.za.esa;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.Data;
import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/** Starts the stand-in backend at the app's api_url and waits for the app's background calls. */
final class Backend {
    private Backend() {
    }

    /** The backend, holding only the company's data again. */
    static StandInServer server() {
        Context context = RuntimeEnvironment.getApplication();
        int port = AndroidHttp.install(URI.create(context.getString(R.string.api_url)).getPort());
        StandInServer server = StandInServer.start(port, context.getString(R.string.auth_key));
        server.reset();
        return server;
    }

    /** Lets the app's AsyncTask calls finish and runs what they post to the main thread. */
    static void settle() throws InterruptedException {
        for (int round = 0; round < 4; round++) {
            final CountDownLatch done = new CountDownLatch(1);
            AsyncTask.execute(done::countDown);
            done.await(120, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The app's connections go to a port where nothing listens (true) or to the backend again. */
    static void offline(StandInServer server, boolean off) throws Exception {
        if (off) {
            try (ServerSocket closed = new ServerSocket(0)) {
                System.setProperty("standin.port", String.valueOf(closed.getLocalPort()));
            }
        } else {
            System.setProperty("standin.port", String.valueOf(server.port));
        }
    }

    /** Registers an employee with the PIN the company sent and sets a password; returns the new id. */
    static long account(StandInServer server, String employeeNumber, String password) throws Exception {
        String pin;
        synchronized (server.data) {
            pin = server.data.employee(employeeNumber).pin;
        }
        long id = Long.parseLong(call(server, -1, "POST", "api/register",
                new Gson().toJson(new RegisterBody(employeeNumber, pin))));
        call(server, id, "POST", "api/resetpassword", "{\"employeeID\":" + id + ",\"password\":\"" + password + "\"}");
        return id;
    }

    /** An employee with an account, signed in on this device as the login screen leaves it. */
    static long signedIn(StandInServer server, String employeeNumber) throws Exception {
        long id = account(server, employeeNumber, "secret1");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong("employeeID", id).putString("employeeNumber", employeeNumber).putBoolean("remember", true).commit();
        return id;
    }

    /** Employee {@code from} asks {@code to} to follow, and {@code to} accepts. */
    static void befriend(StandInServer server, long from, long to) throws Exception {
        call(server, from, "GET", "api/followers/request/" + from + "/" + to, null);
        long request;
        synchronized (server.data) {
            request = server.data.follow(from, to).id;
        }
        call(server, to, "GET", "api/followers/accept/" + to + "/" + request, null);
    }

    /** One more employee in the company's data, with an account; returns its id. */
    static long employee(StandInServer server, String number, String name, String surname) throws Exception {
        Data.Employee e = new Data.Employee();
        e.employeeNumber = number;
        e.name = name;
        e.surname = surname;
        e.pin = "5555";
        synchronized (server.data) {
            server.data.employees.add(e);
        }
        return account(server, number, "secret1");
    }

    /** Calls the backend as employee {@code me} with a JSON body (or none); returns the answer's text. */
    static String call(StandInServer server, long me, String method, String path, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString(
                (me + ":" + RuntimeEnvironment.getApplication().getString(R.string.auth_key)).getBytes(StandardCharsets.UTF_8)));
        if (json != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream os = connection.getOutputStream()) {
                os.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return in.hasNext() ? in.next() : "";
        }
    }

    private static class RegisterBody {
        final String EmployeeNum, PIN, platform = "android";

        RegisterBody(String employeeNumber, String pin) {
            EmployeeNum = employeeNumber;
            PIN = pin;
        }
    }
}
