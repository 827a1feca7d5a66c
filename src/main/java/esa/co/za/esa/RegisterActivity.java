/*
 * Registers an employee in two stages: it checks the employee number and password fields on the UI
 * thread, then posts them to the server from a background thread. The request body also carries
 * the Firebase token and the platform "android". A blocking progress dialog stays up during the
 * request, and every outcome dismisses it by posting back with runOnUiThread. A status of 400 or
 * above shows the server's reason phrase. Success reads back an employee ID and opens
 * ResetPasswordActivity with it. The view fields are bound in onCreate, so clickRegister and
 * ClearErrors only work after onCreate has run.
 */
package esa.co.za.esa;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class RegisterActivity extends AppCompatActivity {
    /**
     * Bound in onCreate and read by clickRegister and ClearErrors, which would throw a
     * NullPointerException if called before binding.
     */
    private TextView txtEmployeeNumber;
    private TextView txtPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        txtEmployeeNumber = findViewById(R.id.editText2);
        txtPassword = findViewById(R.id.editText3);

        TextView textView = findViewById(R.id.txt_t_c);
        // LinkMovementMethod makes any links in this TextView's text respond to taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());

    }

    /**
     * The View parameter is not read; the whole request flow starts from this method.
     */
    public void clickRegister(View view) {
        // Clears the errors from an earlier attempt so that only the current failures are shown.
        ClearErrors();
        final String employeeNumber = txtEmployeeNumber.getText().toString();
        // Both fields are checked before giving up, so two empty fields each show "Required" at
        // once.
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
            // The dialog cannot be cancelled, so the user waits for one of the callbacks below to
            // dismiss it. It is final so that those inner runnables can reach it.
            final ProgressDialog mDialog = new ProgressDialog(this);
            mDialog.setMessage("Please wait...");
            mDialog.setCancelable(false);
            mDialog.show();

            // AsyncTask.execute runs the Runnable on AsyncTask's serial executor, which keeps the
            // network call off the main thread.
            AsyncTask.execute(new Runnable() {

                @Override
                public void run() {
                    try {
                        // The base URL resource is joined to "api/register" with no separator
                        // added, so the resource must end in one.
                        URL url = new URL(getString(R.string.api_url) + "api/register");

                        // Final so the UI-thread runnable below can read the response message.
                        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                        connection.setRequestMethod("POST");
                        connection.setRequestProperty("Content-Type", "application/json");
                        connection.setRequestProperty("Accept", "application/json");
                        connection.setRequestProperty("Expect", "100-continue");

                        // FirebaseInstanceId.getToken() can return null before a token exists, and
                        // Gson omits null fields by default, so deviceID would then be missing
                        // from the JSON.
                        RegisterInputModel model = new RegisterInputModel(employeeNumber, password, FirebaseInstanceId.getInstance().getToken(), "android");

                        // Gson uses the public field names as JSON keys: EmployeeNum, PIN,
                        // deviceID and platform.
                        String data = new Gson().toJson(model);

                        OutputStream os = connection.getOutputStream();
                        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

                        writer.write(data);
                        writer.flush();
                        // Closing the writer flushes the whole body before the response is
                        // requested.
                        writer.close();
                        os.close();

                        // getResponseCode sends the request and reads the status, and any status
                        // of 400 or above counts as failure. For example, a 409 shows its reason
                        // phrase in the dialog.
                        if (connection.getResponseCode() >= 400) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // dismiss can throw IllegalArgumentException when the
                                        // dialog's window is no longer attached, and that case is
                                        // ignored here.
                                        mDialog.dismiss();
                                    } catch (IllegalArgumentException ex) {
                                    }
                                    final AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);
                                    try {
                                        // getResponseMessage is declared to throw IOException,
                                        // which is why the generic fallback dialog below exists.
                                        builder.setMessage(connection.getResponseMessage())
                                                .setTitle("Registration Error")
                                                .setPositiveButton("OK",null);
                                        builder.show();
                                    } catch (IOException ex) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    mDialog.dismiss();
                                                } catch (IllegalArgumentException ex) {
                                                }

                                                final AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);
                                                builder.setMessage("There was an error registering. Please check your employee number and pin.\nAlso ensure that you are not already registered.")
                                                        .setTitle("Login Error")
                                                        .setPositiveButton("OK",null);
                                                builder.show();
                                            }
                                        });
                                    }
                                }
                            });
                            // Returns before getInputStream, because HttpURLConnection throws on
                            // that call for error statuses.
                            return;
                        }
                        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        // Expects the body to be a bare JSON number, so "42" becomes 42. A
                        // non-numeric body, or "null" (which fails when unboxed), falls to the
                        // catch below.
                        final long employeeID = new Gson().fromJson(reader, Long.class);
                        reader.close();

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mDialog.dismiss();
                            }
                        });
                        // The extra key "employeeID" must match the key ResetPasswordActivity
                        // reads with getLongExtra.
                        Intent intent = new Intent(RegisterActivity.this, ResetPasswordActivity.class);
                        intent.putExtra("employeeID", employeeID);
                        startActivity(intent);
                    } catch (Exception ex) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mDialog.dismiss();
                                final AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);
                                builder.setMessage("There was an error registering.")
                                        .setTitle("Registration Error")
                                        .setPositiveButton("OK",null);
                                builder.show();
                            }
                        });
                    }
                }
            });


        }
    }
    /**
     * Serialized as the request body, so renaming a field changes the JSON key the server
     * receives.
     */
    public class RegisterInputModel {
        public String EmployeeNum;
        public String PIN;
        public String deviceID;
        public String platform;

        public RegisterInputModel(String employeeNum, String PIN, String deviceID, String platform) {
            EmployeeNum = employeeNum;
            this.PIN = PIN;
            this.deviceID = deviceID;
            this.platform = platform;
        }
    }

    private void ClearErrors() {
        // Passing null removes the error indicator from the field.
        txtEmployeeNumber.setError(null);
        txtPassword.setError(null);
    }

    public void clickLogin(View view) {
        // Opens LoginActivity and leaves this activity on the back stack.
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }
}
