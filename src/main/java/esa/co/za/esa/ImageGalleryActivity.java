/*
 * Shows one employee's profile images in a three-column grid. onCreate sets up the toolbar and
 * grid, then on a background thread GETs a JSON array of image URI strings and passes it to
 * ImageGalleryAdapter on the UI thread. The employee is taken from the intent, or otherwise from
 * the signed-in employee ID in preferences. A 401 clears the stored "remember" flag and shows a
 * dialog whose dismissal opens LoginActivity. Other 400+ responses leave the grid empty, and any
 * exception shows a connection warning snackbar.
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
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.MenuItem;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import esa.co.za.helpers.SnackbarHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

public class ImageGalleryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_gallery);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        setTitle("Gallery");


        final RecyclerView imageList = findViewById(R.id.imageList);
        // Three columns per row; cell height is set by ImageGalleryAdapter's square aspect ratio.
        imageList.setLayoutManager(new GridLayoutManager(this, 3));

        // The network call runs off the main thread, so every view change below goes back through
        // runOnUiThread.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {

                    Intent intent = getIntent();

                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ImageGalleryActivity.this);

                    // For example, an employeeID extra of 42 gives api_url +
                    // "api/profile/images/42"; with no extra and no stored ID, -1 is used.
                    // Locale.ENGLISH keeps the digits ASCII whatever the device locale is.
                    URL source = new URL(getString(R.string.api_url)
                            + String.format(
                            Locale.ENGLISH,
                            "api/profile/images/%d", intent.hasExtra("employeeID") ?
                                    intent.getLongExtra("employeeID", -1) :
                                    pref.getLong("employeeID", -1)));

                    HttpURLConnection connection = (HttpURLConnection) source.openConnection();
                    connection.setRequestMethod("GET");
                    // The Basic credential always uses the signed-in employee's ID from
                    // preferences with the app auth key, even when the gallery shown belongs to
                    // someone else. NO_WRAP keeps the encoded value on one header line.
                    connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((pref.getLong("employeeID", -1) + ":" + ESAApplication.myContext.getString(R.string.auth_key)).getBytes(), Base64.NO_WRAP));

                    int response = connection.getResponseCode();

                    // Any 4xx or 5xx ends the task here without setting an adapter; only a 401
                    // tells the user anything.
                    if(response >= 400) {
                        // no data
                        if(response == 401) {

                            SharedPreferences appPref = PreferenceManager.getDefaultSharedPreferences(ESAApplication.myContext);

                            SharedPreferences.Editor edit = appPref.edit();
                            // The flag is cleared before the dialog appears, so it is already off
                            // even if the dialog is never dismissed.
                            edit.putBoolean("remember", false);
                            edit.apply();

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    AlertDialog dialog = new AlertDialog.Builder(ImageGalleryActivity.this)
                                            .setMessage("You are unauthorised! You will be logged out.")
                                            .setTitle("Authorisation Error")
                                            .setPositiveButton("OK", null)
                                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                @Override
                                                public void onDismiss(DialogInterface dialogInterface) {
                                                    Intent intent = new Intent(ESAApplication.myContext, LoginActivity.class);
                                                    // NEW_TASK goes with the application-context intent;
                                                    // CLEAR_TOP drops activities above an existing
                                                    // LoginActivity, and NO_HISTORY keeps the login
                                                    // screen off the back stack once the user leaves it.
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                                    startActivity(intent);
                                                }
                                            })
                                            .create();
                                    dialog.show();
                                }
                            });
                        }

                        return;
                    }

                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(connection.getInputStream())
                    );


                    // The anonymous TypeToken subclass keeps the generic type ArrayList<String>,
                    // which erasure would otherwise lose, so Gson builds a list of strings.
                    Type listType = new TypeToken<ArrayList<String>>() {
                    }.getType();

                    final ArrayList<String> output = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create().fromJson(reader, listType);

                    reader.close();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The adapter holds this list as it is, so the grid shows the URIs in
                            // server order.
                            imageList.setAdapter(new ImageGalleryAdapter(output));
                        }
                    });


                } catch (final Exception e) {

                    // Any failure here, including a bad URL, I/O error or unparsable JSON, ends in
                    // the same connection warning anchored to the grid.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            SnackbarHelper.CreateWarning_Connection(imageList, ImageGalleryActivity.this);
                        }
                    });
                }
            }
        });


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The up arrow closes the gallery; the event still goes on to the superclass afterwards.
        if (id == android.R.id.home) {
            this.finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
