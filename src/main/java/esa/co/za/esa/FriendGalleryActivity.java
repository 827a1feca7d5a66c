/*
 * Shows the signed-in employee's friends as a three-column grid of pictures. onCreate sets up the
 * toolbar with an up arrow, then on a background thread asks the server for the friend list, using
 * Basic authorization built from the stored employee ID. It parses the JSON array with Gson and
 * hands the list to FriendsGalleryAdapter on the UI thread. A 401 response clears the stored
 * "remember" flag and shows a dialog that opens LoginActivity once it is dismissed. Other error
 * codes end quietly with an empty grid, and any exception shows a connection warning snackbar.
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
import esa.co.za.models.FollowersOutputModels;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

public class FriendGalleryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_gallery);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        setTitle("Contacts");

        // Declared final so the background runnable can later set the adapter on it and anchor the
        // warning snackbar to it.
        final RecyclerView imageList = findViewById(R.id.imageList);
        imageList.setLayoutManager(new GridLayoutManager(this, 3));

        // The request must not block the main thread; AsyncTask.execute runs this runnable on
        // AsyncTask's shared serial executor.
        AsyncTask.execute(new Runnable() {//THREADING! THIS IS A LONG CONNECTION
            @Override
            public void run() {
                try {
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(FriendGalleryActivity.this);

                    URL url;
                    HttpURLConnection urlConnection;
                    // If "employeeID" was never stored, -1 is used, so the path ends in "/-1".
                    // Locale.ENGLISH keeps the digits ASCII whatever the device locale is.
                    url = new URL(getString(R.string.api_url) + String.format(Locale.ENGLISH, ("api/followers/listmyfriends/%d"), pref.getLong("employeeID", -1)));
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("GET");
                    // The header value is "Basic " plus the Base64 of "<employeeID>:<key>".
                    // NO_WRAP keeps the encoding on one line, because a line break inside a header
                    // value would corrupt the request.
                    urlConnection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((pref.getLong("employeeID", -1) + ":" + ESAApplication.myContext.getString(R.string.auth_key)).getBytes(), Base64.NO_WRAP));

                    // getResponseCode sends the request and blocks until the status arrives, so it
                    // must run before the body is read.
                    int code = urlConnection.getResponseCode();
                    // Every status of 400 or above returns without setting an adapter, so the grid
                    // stays empty; only 401 tells the user anything.
                    if(code >= 400)
                    {
                        if(code == 401)
                        {
                            SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(ESAApplication.myContext).edit();
                            // The flag is cleared here, before the dialog appears, so it stays
                            // reset even if the dialog is never dismissed.
                            edit.putBoolean("remember", false);
                            edit.apply();

                            // Dialogs must be built on the UI thread, and this code runs on the
                            // background thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(FriendGalleryActivity.this);
                                    builder.setMessage("You are unauthorised! You will be logged out.")
                                            .setTitle("Authorisation Error")
                                            .setPositiveButton("OK", null)
                                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                @Override
                                                public void onDismiss(DialogInterface dialog) {
                                                    Intent intent = new Intent(ESAApplication.myContext, LoginActivity.class);
                                                    // CLEAR_TOP removes any activities above an existing
                                                    // LoginActivity in the task, and NO_HISTORY keeps
                                                    // the login screen out of the back stack once the
                                                    // user leaves it.
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                                            Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                                    startActivity(intent);
                                                }
                                            });

                                    builder.show();
                                }
                            });
                        }

                        return;
                    }

                    // Only reached for status codes below 400.
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    // The anonymous TypeToken subclass keeps the generic element type, so Gson
                    // builds FollowersModel objects rather than generic maps.
                    Type type = new TypeToken<ArrayList<FollowersOutputModels.FollowersModel>>(){}.getType();
                    // The date pattern tells Gson how to read date fields written as
                    // yyyy-MM-ddTHH:mm:ss.
                    final ArrayList<FollowersOutputModels.FollowersModel> output = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create().fromJson(bufferedReader, type);
                    bufferedReader.close();

                    // The list was parsed on the background thread, but the RecyclerView may only
                    // be touched on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            imageList.setAdapter(new FriendsGalleryAdapter(output));
                        }
                    });
                } catch ( final Exception e ) {//***CATCHES CONNECTION EXCEPTION ***
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            SnackbarHelper.CreateWarning_Connection(imageList, FriendGalleryActivity.this);
                        }
                    });
                }
            }
        });
    }

    /**
     * Only the toolbar's up arrow, enabled in onCreate, is handled here; every item, including
     * that one, is still passed on to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle arrow click here
        if (item.getItemId() == android.R.id.home) {
            finish(); // close this activity and return to preview activity (if there is any)
        }

        return super.onOptionsItemSelected(item);
    }
}
