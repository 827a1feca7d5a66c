package esa.co.za.esa;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/** Starts the stand-in backend at the app's api_url and waits for the app's background calls. */
final class Backend {
    private Backend() {
    }

    /** The backend, holding only the company's data again. */
    static StandInServer server() {
        Context context = RuntimeEnvironment.getApplication();
        URI api = URI.create(context.getString(R.string.api_url));
        StandInServer server = StandInServer.start(api.getPort(), context.getString(R.string.auth_key));
        server.reset();
        return server;
    }

    /** Lets the app's AsyncTask calls finish and runs what they post to the main thread. */
    static void settle() throws InterruptedException {
        for (int round = 0; round < 4; round++) {
            final CountDownLatch done = new CountDownLatch(1);
            AsyncTask.execute(done::countDown);
            done.await(20, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Registers an employee with the PIN the company sent, as the register screen does; returns the new id. */
    static long register(StandInServer server, String employeeNumber) throws Exception {
        String pin;
        synchronized (server.data) {
            pin = server.data.employee(employeeNumber).pin;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + "api/register").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream os = connection.getOutputStream()) {
            os.write(("{\"EmployeeNum\":\"" + employeeNumber + "\",\"PIN\":\"" + pin + "\",\"platform\":\"android\"}")
                    .getBytes(StandardCharsets.UTF_8));
        }
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
            return Long.parseLong(in.next());
        }
    }
}
