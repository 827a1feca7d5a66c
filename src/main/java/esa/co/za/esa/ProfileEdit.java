/*
 * Lets the user edit their own profile and pick a new picture, then uploads the changes. The text
 * fields start from the launching intent's extras, and the current picture comes from the "pic"
 * preference. A gallery pick is decoded in onActivityResult into pictureBitmap, which the later
 * upload reads on a background thread. Tapping the tick posts the fields as JSON, stores the
 * returned image URL under "pic", and finishes with RESULT_OK and the edited values. A 401
 * response clears "remember" and sends the user to LoginActivity; any other failure shows a
 * connection warning and lets the user try again.
 */
package esa.co.za.esa;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.gson.Gson;

import esa.co.za.helpers.BitmapHelper;
import esa.co.za.helpers.SnackbarHelper;
import esa.co.za.models.ProfileModel;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class ProfileEdit extends AppCompatActivity {
    /**
     * Shown while the upload runs and hidden again on success, on a non-401 error and on an
     * exception; the 401 path leaves it showing while the user is sent to login.
     */
    ProgressBar progress;
    /**
     * Null until the user picks an image, in which case no picture bytes are sent. It is written
     * on the UI thread in onActivityResult and read on the background thread during the upload.
     */
    Bitmap pictureBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_edit);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        final Intent intent = getIntent();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ProfileEdit.this);
        progress = findViewById(R.id.progressBar2);
        ImageView imgPic = findViewById(R.id.imgPic);
        // An absent "pic" preference gives an empty-string Uri.
        Uri uri = Uri.parse(prefs.getString("pic", ""));
        // Evicting the Uri from Fresco's cache makes a picture that was replaced on the server
        // under the same URL get fetched again instead of being shown from cache.
        Fresco.getImagePipeline().evictFromCache(uri);
        imgPic.setImageURI(uri);
        EditText edt = findViewById(R.id.edtDate);
        edt.setText(intent.getStringExtra("dob"));
        edt = findViewById(R.id.edtWhere);
        edt.setText(intent.getStringExtra("where"));
        edt = findViewById(R.id.edtRelationship);
        edt.setText(intent.getStringExtra("relationship"));
        edt = findViewById(R.id.edtHobby);
        edt.setText(intent.getStringExtra("hobby"));
        edt = findViewById(R.id.edtAbout);
        edt.setText(intent.getStringExtra("about"));
        imgPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 1 must match the case handled in onActivityResult.
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");
                startActivityForResult(intent, 1);
            }
        });
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_sub, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Disabling the item first blocks a second submit while the request is in flight. Every
        // branch below turns it back on, except the 401 path, which leaves the screen for login.
        item.setEnabled(false);
        int id = item.getItemId();

        if (id == R.id.tick) {
            progress.setVisibility(View.VISIBLE);
            // The field values are read here on the UI thread, because views must not be touched
            // from the background runnable. Being final, they are also reused to build the result
            // intent.
            final String dob = ((EditText) findViewById(R.id.edtDate)).getText().toString();
            final String where = ((EditText) findViewById(R.id.edtWhere)).getText().toString();
            final String relationship = ((EditText) findViewById(R.id.edtRelationship)).getText().toString();
            final String hobby = ((EditText) findViewById(R.id.edtHobby)).getText().toString();
            final String about = ((EditText) findViewById(R.id.edtAbout)).getText().toString();
            // Runs on AsyncTask's shared executor, so the network I/O stays off the main thread.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ProfileEdit.this);
                        // The result is the api_url resource plus "api/profile/update", so that
                        // resource needs its own trailing slash.
                        URL url = new URL(ProfileEdit.this.getString(R.string.api_url) + "api/profile" + "/update");
                        HttpURLConnection con = (HttpURLConnection) url.openConnection();
                        con.setRequestMethod("POST");
                        con.setRequestProperty("Content-Type", "application/json");
                        con.setRequestProperty("Accept", "application/json");
                        con.setRequestProperty("Expect", "100-continue");
                        // The Basic credential is the stored employee ID, or -1 if none is stored,
                        // then a colon and the auth_key string. NO_WRAP keeps a line break out of
                        // the header value.
                        String auth = prefs.getLong("employeeID", -1) + ":" + ESAApplication.myContext.getString(R.string.auth_key);
                        con.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP));
                        byte[] picture = null;
                        if (pictureBitmap != null) {
                            ByteArrayOutputStream stream=new ByteArrayOutputStream();
                            // The JPEG is written at quality 50. When no new image was picked,
                            // picture stays null, and Gson leaves null fields out of the JSON by
                            // default.
                            pictureBitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);
                            picture=stream.toByteArray();
                        }
                        // Carries the employee ID and the five edited fields; the remaining string
                        // arguments are passed empty.
                        ProfileModel input = new ProfileModel(prefs.getLong("employeeID", -1), "", dob, "", "", "", relationship, where, hobby, about, picture);
                        Gson gson = new Gson();
                        String json = gson.toJson(input);
                        OutputStream os = con.getOutputStream();
                        BufferedWriter writer = new BufferedWriter(
                                new OutputStreamWriter(os, "UTF-8"));
                        writer.write(json);
                        writer.flush();
                        // The writer is closed before getResponseCode so that the whole body has
                        // been sent when the response is read.
                        writer.close();
                        os.close();
                        // Any status of 400 or above is treated as a failure, and the response
                        // body is never read.
                        int responseCode = con.getResponseCode();
                        if (responseCode >= 400) {
                            // On 401, "remember" is cleared first. A dialog then opens
                            // LoginActivity when it is dismissed, whether by OK or otherwise.
                            if (responseCode == 401) {
                                SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(ESAApplication.myContext).edit();
                                ed.putBoolean("remember", false);
                                ed.apply();
                                ProfileEdit.this.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(ProfileEdit.this);
                                        builder.setMessage("You are unauthorised! You will be logged out.")
                                                .setTitle("Authorisation Error")
                                                .setPositiveButton("OK", null)
                                                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                    @Override
                                                    public void onDismiss(DialogInterface dialog) {
                                                        Intent intent = new Intent(ESAApplication.myContext, LoginActivity.class);
                                                        // NEW_TASK with CLEAR_TOP removes activities stacked
                                                        // above an existing LoginActivity. NO_HISTORY keeps
                                                        // the login screen off the back stack once the user
                                                        // leaves it.
                                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                                        startActivity(intent);
                                                    }
                                                });
                                        builder.show();
                                    }
                                });
                            } else {
                                ProfileEdit.this.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        // For any other error status, the warning is shown and
                                        // both the spinner and the tick are restored so the user
                                        // can retry.
                                        SnackbarHelper.CreateWarning_Connection(findViewById(R.id.root), ProfileEdit.this);
                                        progress.setVisibility(View.GONE);
                                        item.setEnabled(true);
                                    }
                                });
                            }
                            return;
                        }
                        BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
                        // The success body is one JSON string holding the new image URL. It is
                        // saved under "pic", which onCreate reads the next time this screen opens.
                        final String imageUrl = new Gson().fromJson(br, String.class);
                        br.close();
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ProfileEdit.this).edit();
                        editor.putString("pic", imageUrl);
                        editor.apply();
                        ProfileEdit.this.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                Snackbar snackbar = Snackbar.make(findViewById(R.id.root), "Profile has been edited", Snackbar.LENGTH_LONG);
                                View snackbarView = snackbar.getView();
                                snackbarView.setBackgroundColor(ContextCompat.getColor(ProfileEdit.this, R.color.cardview_light_background));
                                TextView textView = snackbarView.findViewById(R.id.snackbar_text);
                                textView.setTextColor(ProfileEdit.this.getResources().getColor(R.color.black));
                                snackbar.setAction("Action", null).show();
                                snackbar.show();
                                progress.setVisibility(View.GONE);
                                item.setEnabled(true);
                                // This intent is never started. It only carries the edited values
                                // back to the caller through setResult before finish.
                                Intent intent = new Intent(ProfileEdit.this, ProfileEdit.class);
                                intent.putExtra("dob", dob);
                                intent.putExtra("where", where);
                                intent.putExtra("relationship", relationship);
                                intent.putExtra("hobby", hobby);
                                intent.putExtra("about", about);
                                ProfileEdit.this.setResult(RESULT_OK, intent);
                                ProfileEdit.this.finish();
                            }
                        });

                    } catch (Exception ex) {
                        // Any exception, whether from the URL, the connection or Gson parsing,
                        // ends in the same connection warning and UI restore as a failing status.
                        ProfileEdit.this.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                SnackbarHelper.CreateWarning_Connection(findViewById(R.id.root), ProfileEdit.this);
                                progress.setVisibility(View.GONE);
                                item.setEnabled(true);
                            }
                        });
                    }
                }
            });
        } else {
            // Other items have no pending work, so they are re-enabled at once.
            item.setEnabled(true);
        }

        // Every item, the tick included, still falls through to the base class.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // To handle the display of the image chosen
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        Uri selectedImage = data.getData();
                        // The DATA column holds the file path of the picked image. A null cursor,
                        // an empty cursor or a missing column leaves path null, and the pick is
                        // then ignored with the previous bitmap kept.
                        String[] filePathColumn = {MediaStore.Images.Media.DATA};
                        Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                        int column = cursor != null && cursor.moveToFirst() ? cursor.getColumnIndex(filePathColumn[0]) : -1;
                        String path = column >= 0 ? cursor.getString(column) : null;
                        if (cursor != null) {
                            cursor.close();
                        }
                        if (path == null) {
                            break;
                        }
                        // The file is decoded through BitmapHelper with a requested size of 512 by
                        // 512. It then becomes both the preview and the image the next upload
                        // sends.
                        pictureBitmap = BitmapHelper.decodeSampledBitmapFromResource(path, 512, 512);
                        ImageView imgPic = ProfileEdit.this.findViewById(R.id.imgPic);
                        imgPic.setImageBitmap(pictureBitmap);

                    }
                }
                break;
        }
    }
}
