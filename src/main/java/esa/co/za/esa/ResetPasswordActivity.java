/*
 * Sets the password after registration. The two entries are checked, then sent as JSON to
 * api/resetpassword from a background thread. The employee ID comes from the launching intent's
 * "employeeID" extra and goes into both the body and a Basic Authorization header. The response is
 * parsed as LoginActivity.LoginOutputModel and saved to the default SharedPreferences. The flow
 * then shows a success dialog and opens HomeActivity. Any exception, including an HTTP error
 * status, ends in a single generic error dialog.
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
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class ResetPasswordActivity extends AppCompatActivity {

    private TextView txtPassword1;
    private TextView txtPassword2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);

        // These IDs resolve within activity_reset_password, which this activity has just set as
        // its content view.
        txtPassword1 = findViewById(R.id.editText2);
        txtPassword2 = findViewById(R.id.editText3);
    }

    public void clickLogin(View view) {
        // Clears errors from the previous submit so that only the current failures remain.
        ClearErrors();
        final String password1 = txtPassword1.getText().toString();
        boolean fine = true;
        if (password1.isEmpty()) {
            txtPassword1.setError("Required");
            fine = false;
        }

        // An empty password also fails this check, and the later setError replaces "Required". For
        // example, "" has length 0, which is less than 6, so the field shows the length message.
        if (password1.length() < 6) {
            txtPassword1.setError("Must be at least 6 characters.");
            fine = false;
        }

        final String password2 = txtPassword2.getText().toString();
        if (password2.isEmpty()) {
            txtPassword2.setError("Required");
            fine = false;
        }

        // When the first entry is non-empty and the second is empty, this replaces "Required" on
        // the second field with "Must match".
        if (!password1.equals(password2)) {
            txtPassword2.setError("Must match");
            fine = false;
        }

        if (fine) {
            // A blocking dialog, dismissed by the success or failure runnable on the UI thread.
            final ProgressDialog mDialog = new ProgressDialog(this);
            mDialog.setMessage("Please wait...");
            mDialog.setCancelable(false);
            mDialog.show();

            AsyncTask.execute(new Runnable() {

                @Override
                public void run() {
                    try {
                        URL url = new URL(getString(R.string.api_url) + "api/resetpassword");

                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                        connection.setRequestMethod("POST");
                        connection.setRequestProperty("Content-Type", "application/json");
                        connection.setRequestProperty("Accept", "application/json");
                        connection.setRequestProperty("Expect", "100-continue");
                        StringBuilder builder = new StringBuilder();
                        // getLongExtra returns -1 when the extra is absent, and that -1 then goes
                        // into both the header and the body.
                        builder.append(getIntent().getLongExtra("employeeID",-1));
                        builder.append(':');
                        // The credential is "employeeID:auth_key", so employee 42 gives "42:"
                        // followed by the auth_key string before encoding.
                        builder.append(ESAApplication.myContext.getString(R.string.auth_key));
                        // NO_WRAP stops Base64 from inserting line breaks, which would otherwise
                        // end up inside the header value.
                        String base = Base64.encodeToString(builder.toString().getBytes(), Base64.NO_WRAP);
                        connection.setRequestProperty("Authorization", "Basic " + base);

                        // Reads the same extra again, so the body ID always matches the header ID.
                        ResetPasswordInputModel model = new ResetPasswordInputModel(
                                getIntent().getLongExtra("employeeID",-1),
                                password1
                        );

                        String data = new Gson().toJson(model);

                        OutputStream os = connection.getOutputStream();
                        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

                        writer.write(data);
                        writer.flush();
                        writer.close();
                        os.close();

                        // HttpURLConnection's getInputStream throws for error statuses, which
                        // sends server-side failures to the catch below.
                        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        // If the body is JSON null, loginModel is null, and the first put below
                        // throws into the catch.
                        LoginActivity.LoginOutputModel loginModel = new Gson().fromJson(reader, LoginActivity.LoginOutputModel.class);
                        reader.close();

                        SharedPreferences.Editor userDetails = PreferenceManager.getDefaultSharedPreferences(ResetPasswordActivity.this).edit();
                        userDetails.putLong("employeeID", loginModel.employeeID);
                        userDetails.putString("employeeNumber", loginModel.employeeNumber);
                        userDetails.putString("name", loginModel.name);
                        userDetails.putString("surname", loginModel.surname);
                        userDetails.putString("position", loginModel.position);
                        userDetails.putString("pic", loginModel.pic);
                        // apply updates the in-memory preferences at once and writes them to disk
                        // in the background.
                        userDetails.apply();

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mDialog.dismiss();
                                final AlertDialog.Builder builder = new AlertDialog.Builder(ResetPasswordActivity.this);
                                builder.setMessage("Successfully Set Password")
                                        .setTitle("Success")
                                        .setPositiveButton("OK",null);
                                builder.show();

                                // Starts HomeActivity right after the dialog is shown, without
                                // finishing this activity.
                                Intent intent = new Intent(ResetPasswordActivity.this, HomeActivity.class);
                                startActivity(intent);
                            }
                        });
                    } catch (Exception ex) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mDialog.dismiss();
                                final AlertDialog.Builder builder = new AlertDialog.Builder(ResetPasswordActivity.this);
                                builder.setMessage("There was an error setting your password. (Exact error message will be displayed when server error codes are finalized)")
                                        .setTitle("Set Password Error")
                                        .setPositiveButton("OK",null);
                                builder.show();
                            }
                        });
                    }
                }
            });


        }
    }

    private void ClearErrors() {
        txtPassword1.setError(null);
        txtPassword2.setError(null);
    }

    /**
     * The request body. Gson writes the keys employeeID and password from these field names.
     */
    public class ResetPasswordInputModel {
        public long employeeID;
        public String password;

        public ResetPasswordInputModel(long employeeID, String password) {
            this.employeeID = employeeID;
            this.password = password;
        }
    }
}
