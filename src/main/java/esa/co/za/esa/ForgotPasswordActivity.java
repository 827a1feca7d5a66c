/*
 * Lets an employee request a new PIN and then use it to re-register this device, which opens
 * ResetPasswordActivity on success. Both actions post JSON built by Gson from the inner models on
 * a background thread. Each request carries the device's Firebase instance ID token and the
 * platform "android". Results come back to the screen through runOnUiThread. The employee number
 * is read from editText2, which onCreate fills from the "SAP" extra.
 */
package esa.co.za.esa;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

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

public class ForgotPasswordActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        Intent intent = getIntent();
        EditText editSAP = findViewById(R.id.editText2);
        // When the "SAP" extra is absent, getStringExtra returns null and the field stays empty.
        editSAP.setText(intent.getStringExtra("SAP"));
    }

    /**
     * Reads the employee number on the main thread, then posts {employeeNumber, deviceID,
     * platform} to api/requestpin. The reply must be a JSON boolean: true shows a toast, false
     * shows nothing, and any exception shows the PIN Request Error dialog.
     */
    public void clickRequestPIN(View view){
        final EditText editSAP = findViewById(R.id.editText2);
        final String txtSAP = editSAP.getText().toString();
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection httpcon;
                    String url = getString(R.string.api_url) + "api/requestpin";

                    httpcon = (HttpURLConnection) ((new URL(url).openConnection()));

                    // Header
                    httpcon.setRequestMethod("POST");

                    httpcon.setRequestProperty("Content-Type",
                            "application/json");
                    httpcon.setRequestProperty("Accept", "application/json");
                    httpcon.setRequestProperty("Expect","100-continue");

                    // Convert to JSON
                    Gson gson = new Gson();
                    // Gson uses the Java field names as JSON keys, so renaming ForgotInputModel's
                    // fields changes the request body; if getToken() returns null, Gson leaves
                    // deviceID out of the JSON.
                    String json = gson.toJson(new ForgotInputModel(txtSAP, FirebaseInstanceId.getInstance().getToken(), "android"));
                    // Get the output stream of connection
                    OutputStream outstream = httpcon.getOutputStream();
                    // Write out the string to the output stream using UTF-8
                    // encoding
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(outstream, "UTF-8"));
                    writer.write(json);

                    writer.flush();
                    writer.close();

                    outstream.close();
                    // HttpURLConnection.getInputStream throws an IOException for error statuses,
                    // so a rejected request ends in the catch block instead of being parsed.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(httpcon.getInputStream()));
                    Boolean output = gson.fromJson(reader, Boolean.class);
                    reader.close();
                    // Unboxing a null Boolean throws NullPointerException, so an empty or null
                    // body also ends in the error dialog.
                    if(output) {
                            runOnUiThread(new Runnable() {
                                              @Override
                                              public void run() {
                                                  Toast.makeText(ForgotPasswordActivity.this, "An SMS containing your new PIN will be sent shortly.", Toast.LENGTH_SHORT).show();
                                              }
                                          }
                            );
                        }
                } catch (Exception ex) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(ForgotPasswordActivity.this);
                            builder.setMessage("There was an error requesting a new PIN.").setTitle("PIN Request Error").setPositiveButton("OK", null);
                            builder.show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Requires a non-empty PIN, then blocks the screen with a non-cancelable progress dialog while
     * posting {EmployeeNum, PIN, deviceID, platform} to api/reregister; every outcome dismisses
     * that dialog.
     */
    public void clickLogin(View view) {
        final EditText editTextPIN = findViewById(R.id.editText3);
        ClearErrors(editTextPIN);
        boolean isOK = true;

        if (editTextPIN.getText().toString().isEmpty()) {
            editTextPIN.setError("Required");
            isOK = false;
        }

        final String txtSAP = ((EditText) findViewById(R.id.editText2)).getText().toString();

        if (isOK) {
            final ProgressDialog mDialog = new ProgressDialog(this);
            mDialog.setMessage("Please wait...");
            mDialog.setCancelable(false);
            mDialog.show();
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        HttpURLConnection httpcon;
                        String url = getString(R.string.api_url) + "api/reregister";

                        httpcon = (HttpURLConnection) ((new URL(url).openConnection()));

                        // Header
                        httpcon.setRequestMethod("POST");

                        httpcon.setRequestProperty("Content-Type",
                                "application/json");
                        httpcon.setRequestProperty("Accept", "application/json");
                        httpcon.setRequestProperty("Expect","100-continue");

                        // Convert to JSON
                        Gson gson = new Gson();
                        String json = gson.toJson(new RegisterInputModel(txtSAP, editTextPIN.getText().toString(), FirebaseInstanceId.getInstance().getToken(), "android"));
                        // Get the output stream of connection
                        OutputStream outstream = httpcon.getOutputStream();
                        // Write out the string to the output stream using UTF-8
                        // encoding
                        BufferedWriter writer = new BufferedWriter(
                                new OutputStreamWriter(outstream, "UTF-8"));
                        writer.write(json);

                        writer.flush();
                        writer.close();

                        outstream.close();
                        // Unlike clickRequestPIN, the status is checked first, so the server's own
                        // reason phrase can be shown for any code of 400 or more.
                        int status = httpcon.getResponseCode();
                        if(status >= 400) {
                            final HttpURLConnection con = httpcon;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // dismiss can throw IllegalArgumentException when the dialog's
                                    // window is no longer attached; that exception is ignored so
                                    // the error can still be reported.
                                    try {
                                        mDialog.dismiss();
                                    } catch (IllegalArgumentException ex) {

                                    }
                                    AlertDialog.Builder builder = new AlertDialog.Builder(ForgotPasswordActivity.this);
                                    try {
                                        // getResponseMessage can throw IOException; the fallback
                                        // then posts a second runnable with a fixed message about
                                        // checking the employee number and PIN.
                                        builder.setMessage(con.getResponseMessage()).setTitle("Forgot Password Error").setPositiveButton("OK", null);
                                        builder.show();
                                    } catch (IOException ex) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    mDialog.dismiss();
                                                } catch (IllegalArgumentException ex) {

                                                }
                                                AlertDialog.Builder builder = new AlertDialog.Builder(ForgotPasswordActivity.this);
                                                builder.setMessage("There was an error with the forgot password process. Please check your employee number and pin.\nAlso ensure that you are registered.").setTitle("Forgot Password Error").setPositiveButton("OK", null);
                                                builder.show();
                                            }
                                        });
                                    }
                                }
                            });
                        }else {
                            BufferedReader reader = new BufferedReader(new InputStreamReader(httpcon.getInputStream()));
                            // The success body is a bare JSON number, for example 42, which
                            // becomes the employeeID extra for ResetPasswordActivity; a null body
                            // makes unboxing throw and leads to the generic error dialog.
                            long employeeID = gson.fromJson(reader, Long.class);
                            reader.close();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mDialog.dismiss();
                                }
                            });
                            // startActivity runs here on the background thread; only the dismissal
                            // of the dialog is posted to the main thread.
                            Intent intent = new Intent(ForgotPasswordActivity.this, ResetPasswordActivity.class);
                            intent.putExtra("employeeID", employeeID);
                            startActivity(intent);
                        }
                    } catch (Exception ex) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mDialog.dismiss();
                                AlertDialog.Builder builder = new AlertDialog.Builder(ForgotPasswordActivity.this);
                                builder.setMessage("There was an error with the forgot password process.").setTitle("Forgot Password Error").setPositiveButton("OK", null);
                                builder.show();
                            }
                        });
                    }
                }
            });
        }

    }

    /**
     * Removes any earlier "Required" error, so a corrected field no longer shows it when the form
     * is checked again.
     */
    private void ClearErrors(EditText item) {
        item.setError(null);
    }
    /**
     * The field names, including their capitalisation, become the JSON keys of the reregister
     * request.
     */
    public class RegisterInputModel {
        public String EmployeeNum;
        public String PIN;
        public String deviceID;
        public String platform;
        public RegisterInputModel(String empNum, String pin, String device, String platform) {
            this.EmployeeNum = empNum;
            this.PIN = pin;
            this.deviceID = device;
            this.platform = platform;
        }
    }

    /**
     * Gson also serialises these package-private fields, giving the keys employeeNumber, deviceID
     * and platform in the requestpin body.
     */
    public class ForgotInputModel{
        String employeeNumber;
        String deviceID;
        String platform;

        ForgotInputModel(String sapNum, String deviceID, String platform){
            this.employeeNumber = sapNum;
            this.deviceID = deviceID;
            this.platform = platform;
        }
    }
}
