/*
 * Signs an employee in against a web API and remembers the session. onCreate checks default shared
 * preferences for a remembered employee ID and, if one is found, goes straight to HomeActivity;
 * otherwise it shows the form. clickLogin validates both fields and then, on a background thread,
 * posts a LoginInputModel as JSON. It reads back either a LoginOutputModel or an error string,
 * writes the user's details into the same preferences onCreate reads, and returns to the UI thread
 * to open HomeActivity or show an alert.
 */
package esa.co.za.esa;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class LoginActivity extends AppCompatActivity {
    private TextView txtEmployeeNumber;
    private TextView txtPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // Both conditions are needed: -1 is the default when no ID was ever saved, so an empty
        // store keeps the user on this screen. After a login saves employeeID 42 and remember
        // true, the next launch skips it.
        if (pref.getBoolean("remember", false) && pref.getLong("employeeID", -1) != -1) {
            startActivity(new Intent(this, HomeActivity.class));
            // finish removes this screen so Back from HomeActivity does not return to it, and the
            // return skips inflating the form.
            finish();
            return;
        }

        setContentView(R.layout.activity_login);

        txtEmployeeNumber = findViewById(R.id.editText2);
        txtPassword = findViewById(R.id.editText3);
    }

    public void clickLogin(View view) {
        ClearErrors();
        final String employeeNumber = txtEmployeeNumber.getText().toString();
        // Both fields are checked before giving up, so an empty number and an empty password each
        // show their own Required error at once.
        boolean fine = true;
        if (employeeNumber.isEmpty()) {
            txtEmployeeNumber.setError("Required");
            fine = false;
        }

        final String password = txtPassword.getText().toString();
        if (password.isEmpty()) {
            txtPassword.setError("Required");
            fine = false;
        }

        if (fine) {
            final ProgressDialog mDialog = new ProgressDialog(this);
            mDialog.setMessage("Please wait...");
            // Not cancelable, so the user cannot dismiss it mid-request; every branch below,
            // including the exception path, dismisses it on the UI thread.
            mDialog.setCancelable(false);
            mDialog.show();

            // The network work runs off the main thread, so each UI change below is posted back
            // through runOnUiThread.
            AsyncTask.execute(new Runnable() {

                @Override
                public void run() {
                    try {
                        URL url = new URL(getString(R.string.api_url) + "api/login");

                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                        connection.setRequestMethod("POST");
                        connection.setRequestProperty("Content-Type", "application/json");
                        connection.setRequestProperty("Accept", "application/json");
                        connection.setRequestProperty("Expect", "100-continue");

                        // Gson serialises the public fields by name, giving a JSON object with
                        // employeeNumber, password, deviceID holding the Firebase token, and
                        // platform set to android.
                        LoginInputModel model = new LoginInputModel(employeeNumber, password, FirebaseInstanceId.getInstance().getToken(), "android");

                        String data = new Gson().toJson(model);

                        OutputStream os = connection.getOutputStream();
                        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

                        writer.write(data);
                        writer.flush();
                        // The body must be complete before getResponseCode, because reading the
                        // response finishes the request.
                        writer.close();
                        os.close();

                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();

                        // Any status of 400 or above is read from the error stream, parsed as a
                        // single JSON string and shown as the alert message; the method then
                        // returns without touching preferences.
                        if (connection.getResponseCode() >= 400) {
                            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                            final String message = gson.fromJson(reader, String.class);
                            reader.close();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mDialog.dismiss();
                                    final AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                                    builder.setMessage(message)
                                            .setTitle("Login Error")
                                            .setPositiveButton("OK", null);
                                    builder.show();
                                }
                            });
                            return;
                        }

                        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        LoginOutputModel loginModel = gson.fromJson(reader, LoginOutputModel.class);
                        reader.close();

                        // These are the keys onCreate checks on the next launch. apply updates the
                        // in-memory preferences at once and writes to disk in the background, so
                        // HomeActivity can read them straight away.
                        SharedPreferences.Editor userDetails = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this).edit();
                        userDetails.putLong("employeeID", loginModel.employeeID);
                        userDetails.putString("employeeNumber", loginModel.employeeNumber);
                        userDetails.putString("name", loginModel.name);
                        userDetails.putString("surname", loginModel.surname);
                        userDetails.putString("position", loginModel.position);
                        userDetails.putString("pic", loginModel.pic);
                        userDetails.putBoolean("remember", true);
                        userDetails.apply();

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mDialog.dismiss();
                                startActivity(new Intent(LoginActivity.this, HomeActivity.class));
                                finish();
                            }
                        });
                    } catch (Exception ex) {
                        // Any failure, such as a connection error or a response Gson cannot parse,
                        // lands here and shows one generic message instead of the server's text.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mDialog.dismiss();
                                final AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                                builder.setMessage("There was an error logging in.")
                                        .setTitle("Login Error")
                                        .setPositiveButton("OK", null);
                                builder.show();
                            }
                        });
                    }
                }
            });
        }
    }

    public void clickRegister(View view) {
        startActivity(new Intent(this, RegisterActivity.class));
    }

    public void clickForgotPassword(View view) {
        Intent intent = new Intent(this, ForgotPasswordActivity.class);
        // Passes whatever is typed, possibly an empty string, under the key SAP to the next
        // screen.
        intent.putExtra("SAP", txtEmployeeNumber.getText().toString());
        startActivity(intent);
    }

    /**
     * Called at the start of each attempt, so an error from an earlier try does not stay on a
     * field that is now filled.
     */
    private void ClearErrors() {
        txtEmployeeNumber.setError(null);
        txtPassword.setError(null);
    }

    /**
     * Request body shape; the field names become the JSON keys sent to api/login.
     */
    public static class LoginInputModel {
        public String employeeNumber;
        public String password;
        public String deviceID;
        public String platform;

        public LoginInputModel(String employeeNumber, String password, String deviceID, String platform) {
            this.employeeNumber = employeeNumber;
            this.password = password;
            this.deviceID = deviceID;
            this.platform = platform;
        }
    }

    /**
     * Filled by Gson from matching JSON keys. A key absent from the response leaves its field at
     * the default, so a missing employeeID would be 0, which onCreate accepts because only -1
     * means none.
     */
    public static class LoginOutputModel {
        public long employeeID;
        public String employeeNumber;
        public String name;
        public String surname;
        public String position;
        public String pic;
    }
}
