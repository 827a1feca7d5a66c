/*
 * Shows a points menu with two fixed entries, Redeem Points and Points History, behind a
 * non-cancelable dialog that asks for a one-time password. The entered OTP is sent on a background
 * thread to api/ess/mypoints/otp/validate/{employeeID}/{otp} with Basic authentication, and the
 * reply is read as a JSON boolean. A true reply dismisses the dialog and shows the menu, while a
 * false reply, a number that cannot be parsed or a failed request shows a toast and leaves the
 * dialog open for another try. A 401 reply clears the stored remember flag and sends the user to
 * LoginActivity, and choosing No cancels the dialog and finishes the activity.
 */
package esa.co.za.esa;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.gson.Gson;

import esa.co.za.models.ESSCategotyModel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

public class MyPointsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ess);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // The dialog is shown without blocking, so onCreate goes on and builds the list underneath
        // it; the list stays covered until the OTP is accepted.
        showOTP();
        // Each entry only has its name set, and the two items appear in the order they are added:
        // Redeem Points first, then Points History.
        ArrayList<ESSCategotyModel> list = new ArrayList<ESSCategotyModel>();
        ESSCategotyModel redeem = new ESSCategotyModel();
        redeem.name = "Redeem Points";
        ESSCategotyModel history = new ESSCategotyModel();
        history.name = "Points History";
        list.add(redeem);
        list.add(history);

        RecyclerView view = findViewById(R.id.ess_list);
        view.setLayoutManager(new LinearLayoutManager(this));
        view.setAdapter(new ESSCategoryAdapter(list));
    }

    private void showOTP(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Without this, Back or a touch outside the dialog would close it and expose the menu
        // without any OTP check.
        builder.setCancelable(false);
        builder.setTitle("My Points")
                .setMessage("Please enter the OTP that was sent.");
        final EditText input = new EditText(this);

        input.setSingleLine();
        input.setHint("OTP");
        // The EditText is wrapped in a FrameLayout so that its layout params, and with them the
        // 50-pixel side margins, are honoured inside the dialog.
        FrameLayout container = new FrameLayout(this);
        FrameLayout.LayoutParams params = new  FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = 50;
        params.rightMargin = 50;
        input.setLayoutParams(params);
        container.addView(input);
        builder.setView(container);
        // The null listeners only make the buttons appear; getButton returns them only once the
        // dialog is shown, which is why the real click handlers are attached in onShow.
        builder.setPositiveButton("Yes", null);
        builder.setNegativeButton("No", null);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
            }
        });
        // The dialog is built and stored before it is shown so that the OnShowListener can look up
        // its buttons.
        final AlertDialog otpDialog = builder.create();
        otpDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                // Replace the default button handlers so the dialog stays open until the OTP is validated
                Button positive = otpDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                positive.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // A non-empty entry starts a request, and every tap on Yes starts a new
                        // one, so quick repeated taps can send several validations at once.
                        if(!input.getText().toString().isEmpty())
                        {
                            AsyncTask.execute(new Runnable() {
                                @Override
                                public void run() {
                                    try
                                    {
                                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyPointsActivity.this);
                                        String otp = input.getText().toString();
                                        // The OTP is sent as an int, so leading zeros are dropped
                                        // ("0123" goes out as 123), and non-digits or values above
                                        // Integer.MAX_VALUE throw NumberFormatException, which the
                                        // catch reports as an invalid OTP.
                                        int num = Integer.parseInt(otp);
                                        // For example, employeeID 7 and OTP "4821" request
                                        // api/ess/mypoints/otp/validate/7/4821; a missing
                                        // employeeID sends -1 instead.
                                        HttpURLConnection con = (HttpURLConnection) new URL(getString(R.string.api_url) + String.format(Locale.ENGLISH, "api/ess/mypoints/otp/validate/%d/%d", prefs.getLong("employeeID", -1), num)).openConnection();
                                        con.setRequestMethod("GET");
                                        con.setRequestProperty("Content-Type", "application/json");
                                        con.setRequestProperty("Accept", "application/json");
                                        con.setRequestProperty("Expect", "100-continue");
                                        // The credentials are "employeeID:auth_key" in Base64, and
                                        // NO_WRAP keeps a trailing newline out of the header
                                        // value.
                                        con.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(
                                                (prefs.getLong("employeeID", -1) + ":" + ESAApplication.myContext.getString(R.string.auth_key)).getBytes(), Base64.NO_WRAP));
                                        // getResponseCode sends the request and blocks this
                                        // background thread until the status arrives.
                                        int code = con.getResponseCode();
                                        if (code >= 400) {
                                            // A 401 logs the user out in the same way as the other
                                            // screens: remember is set to false, and LoginActivity
                                            // opens when the alert is dismissed.
                                            if (code == 401) {
                                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ESAApplication.myContext).edit();
                                                editor.putBoolean("remember", false);
                                                editor.apply();
                                                MyPointsActivity.this.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {

                                                        AlertDialog.Builder builder = new AlertDialog.Builder(MyPointsActivity.this);
                                                        builder.setMessage("You are unauthorised! You will be logged out.")
                                                                .setTitle("Authorisation Error")
                                                                .setPositiveButton("OK", null)
                                                                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                                    @Override
                                                                    public void onDismiss(DialogInterface dialogInterface) {
                                                                        Intent intent = new Intent(ESAApplication.myContext, LoginActivity.class);
                                                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                                                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                                                        startActivity(intent);
                                                                    }
                                                                });
                                                        builder.show();
                                                    }
                                                });
                                            } else {
                                                // Every other status of 400 or more shows the
                                                // connection toast and leaves the OTP dialog open
                                                // for another try.
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Toast.makeText(MyPointsActivity.this, "Please check your internet connection.", Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                            }
                                            // Returning here skips reading the body, because
                                            // getInputStream throws an IOException for error
                                            // statuses.
                                            return;
                                        }
                                        final BufferedReader rd = new BufferedReader(new InputStreamReader(con.getInputStream()));
                                        // The body must be a JSON true or false; an empty body
                                        // makes Gson return null, and unboxing that null throws a
                                        // NullPointerException, which ends in the connection
                                        // toast.
                                        final boolean response = new Gson().fromJson(rd, Boolean.class);
                                        rd.close();
                                        if(response)
                                        {
                                            // Only a true reply closes the dialog and shows the
                                            // points menu underneath.
                                            dialog.dismiss();
                                        }else {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(MyPointsActivity.this, "The entered OTP is invalid", Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                        }
                                    }
                                    catch (final Exception e)
                                    {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Only a NumberFormatException from parsing the OTP
                                                // counts as an invalid OTP here; every other
                                                // exception is treated as a connection problem.
                                                Toast.makeText(MyPointsActivity.this, e instanceof NumberFormatException ? "The entered OTP is invalid" : "Please check your internet connection.", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                }
                            });
                        }
                        // This check runs on the UI thread straight after the click, so an empty
                        // entry shows only this prompt and sends no request.
                        if(input.getText().toString().isEmpty()){
                            Toast.makeText(MyPointsActivity.this,"Please enter an OTP", Toast.LENGTH_SHORT).show();
                        }

                    }
                });
                Button negative = otpDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                negative.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Leaving without a valid OTP closes the whole screen, so the points menu
                        // is never reachable without one.
                        dialog.cancel();
                        finish();
                    }
                });
            }
        });
        otpDialog.show();


    }

}
