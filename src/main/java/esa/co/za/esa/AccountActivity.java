/*
 * Lets the signed-in employee set a new password. clickChange checks the two text fields, then on
 * a background thread posts a JSON body to the server's resetpassword endpoint, using Basic auth
 * built from the stored employeeID and an app key. A 401 reply clears the "remember" preference
 * and routes to LoginActivity after a dialog. Any other reply is parsed as a
 * LoginActivity.LoginOutputModel whose values overwrite the stored employee profile, after which a
 * success dialog closes the screen. The default SharedPreferences and the progress dialog are the
 * state shared between the UI thread and the worker.
 */
package esa.co.za.esa;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.Menu;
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

public class AccountActivity extends AppCompatActivity {

    /**
     * First entry of the new password; this is the value sent to the server.
     */
    private TextView txtPassword1;
    /**
     * Confirmation entry; it is only compared against the first and never sent.
     */
    private TextView txtPassword2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);

        // clickChange reads these two fields, so they must be bound here before any click can
        // reach it.
        txtPassword1 = findViewById(R.id.editText2);
        txtPassword2 = findViewById(R.id.editText3);
    }

    public void clickChange(View view)
    {
        // Removes errors left by an earlier attempt, so a corrected field does not keep showing an
        // old message.
        ClearErrors();

        //validate data
        boolean isValidated = true;
        final String password1 = txtPassword1.getText().toString();
        if(password1.isEmpty())
        {
            txtPassword1.setError("Required");
            isValidated = false;
        }
        // Every check runs so all problems show at once. An empty password also has length 0 < 6,
        // so this message replaces "Required" on the first field; "abc" (length 3) fails here
        // alone.
        if(password1.length()<6)
        {
            txtPassword1.setError("Must be at least 6 characters.");
            isValidated=false;
        }
        String password2 = txtPassword2.getText().toString();
        if(password2.isEmpty())
        {
            txtPassword2.setError("Required");
            isValidated = false;
        }
        // If the first field is non-empty and the second is empty, "Must match" replaces
        // "Required". If both are empty they match, so "Required" stays.
        if(!password1.equals(password2))
        {
            txtPassword2.setError("Must match");
            isValidated = false;
        }

        //if validated call background thread to change password
        if(isValidated)
        {
            // The dialog cannot be cancelled, so it blocks input until one of the outcomes
            // dismisses it. It is final so the runnables below can reach it.
            final ProgressDialog mDialog = new ProgressDialog(this);
            mDialog.setMessage("Please wait...");
            mDialog.setCancelable(false);
            mDialog.show();
            Runnable taskSetPassword = new Runnable() {
                @Override
                public void run() {
                    try
                    {
                        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(AccountActivity.this);
                        // No separator is inserted, so api_url itself must end where
                        // "api/resetpassword" can be appended directly.
                        HttpURLConnection urlConnection = (HttpURLConnection) new URL(getString(R.string.api_url) + "api/resetpassword").openConnection();
                        urlConnection.setRequestMethod("POST");
                        urlConnection.setRequestProperty("Content-Type","application/json");
                        urlConnection.setRequestProperty("Accept","application/json");
                        urlConnection.setRequestProperty("Expect","100-continue");
                        // The credential is "employeeID:authKey" in Base64; NO_WRAP keeps newlines
                        // out of the header. If no ID is stored, -1 is used.
                        String basicAuth = Base64.encodeToString((sharedPref.getLong("employeeID",-1)+":"+ESAApplication.myContext.getString(R.string.auth_key)).getBytes(),Base64.NO_WRAP);
                        urlConnection.setRequestProperty("Authorization","Basic "+basicAuth);
                        // Gson turns the fields into the keys employeeID and password, with the
                        // same ID as the auth header.
                        ResetPasswordInputModel resetPasswordInputModel = new ResetPasswordInputModel(sharedPref.getLong("employeeID",-1),password1);
                        Gson gson = new Gson();
                        String resetPasswordJson = gson.toJson(resetPasswordInputModel);
                        // The body is written and both streams are closed before getResponseCode,
                        // so the full request is sent before the status is read.
                        OutputStream os = urlConnection.getOutputStream();
                        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os,"UTF-8"));
                        writer.write(resetPasswordJson);
                        writer.flush();
                        writer.close();
                        os.close();

                        // Only 401 gets its own branch. For other error statuses getInputStream
                        // throws, which lands in the catch block.
                        int responseCode = urlConnection.getResponseCode();
                        if(responseCode == HttpURLConnection.HTTP_UNAUTHORIZED)
                        {
                            // Clears the stored remember flag before the user is sent back to
                            // login.
                            SharedPreferences.Editor preferencesEditor = PreferenceManager.getDefaultSharedPreferences(AccountActivity.this).edit();
                            preferencesEditor.putBoolean("remember",false);
                            preferencesEditor.apply();
                            // run executes on a worker thread, so dialogs must be posted back to
                            // the UI thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mDialog.dismiss();
                                    AlertDialog.Builder dialog = new AlertDialog.Builder(AccountActivity.this);
                                    dialog.setMessage("You are unauthorised! You will be logged out.")
                                            .setTitle("Authorisation Error")
                                            .setPositiveButton("OK",null)
                                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                @Override
                                                public void onDismiss(DialogInterface dialog) {
                                                    Intent intent = new Intent(ESAApplication.myContext, LoginActivity.class);
                                                    // CLEAR_TOP drops activities above an existing
                                                    // LoginActivity in the task. NO_HISTORY keeps the
                                                    // login screen off the back stack once the user
                                                    // leaves it.
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                                    startActivity(intent);
                                                }
                                            });
                                    dialog.show();
                                }
                            });
                        }
                        else
                        {
                            BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                            // The reply has the same shape as the login reply, and Gson reads it
                            // straight from the stream.
                            LoginActivity.LoginOutputModel loginOutputModel = gson.fromJson(in,LoginActivity.LoginOutputModel.class);
                            in.close();

                            //update with current employee data from server
                            SharedPreferences.Editor preferencesEditor = PreferenceManager.getDefaultSharedPreferences(AccountActivity.this).edit();
                            // Overwrites the stored profile with the server's values, so later
                            // Basic auth uses the ID returned here.
                            preferencesEditor.putLong("employeeID",loginOutputModel.employeeID);
                            preferencesEditor.putString("employeeNumber",loginOutputModel.employeeNumber);
                            preferencesEditor.putString("name",loginOutputModel.name);
                            preferencesEditor.putString("surname",loginOutputModel.surname);
                            preferencesEditor.putString("position",loginOutputModel.position);
                            preferencesEditor.putString("pic", loginOutputModel.pic);
                            preferencesEditor.apply();


                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The progress dialog is dismissed only when the user
                                    // dismisses this success dialog. Finishing then returns to the
                                    // previous screen.
                                    AlertDialog.Builder dialog = new AlertDialog.Builder(AccountActivity.this);
                                    dialog.setMessage("Successfully Set Password")
                                            .setTitle("Success")
                                            .setPositiveButton("OK",null)
                                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                @Override
                                                public void onDismiss(DialogInterface dialog) {
                                                    mDialog.dismiss();
                                                    AccountActivity.this.finish();
                                                }
                                            });
                                    dialog.show();
                                }
                            });
                        }

                    }
                    catch (final Exception ex)
                    {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mDialog.dismiss();
                                AlertDialog.Builder dialog = new AlertDialog.Builder(AccountActivity.this);
                                dialog.setMessage("There was an error setting your password.")
                                        .setTitle("Set Password Error")
                                        .setPositiveButton("OK",null);
                                dialog.show();
                            }
                        });
                    }

                }
            };
            //start background thread
            AsyncTask.execute(taskSetPassword);
        }
    }

    /**
     * Resets both fields so only the messages from the current attempt are shown.
     */
    private void ClearErrors()
    {
        txtPassword1.setError(null);
        txtPassword2.setError(null);
    }

    /**
     * Request body for the reset call; its field names become the JSON keys.
     */
    public class ResetPasswordInputModel
    {
        protected long employeeID;
        String password;

        public ResetPasswordInputModel(long employeeID,String password)
        {
            this.employeeID=employeeID;
            this.password=password;
        }
    }

    /**
     * Returns true without inflating a menu, so no items are added.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
}
