/*
 * Presents a form for a new group with a banner picture, a logo picture, a title, a description
 * and a list of followers to invite, then posts it as JSON to the server. onCreate wires the two
 * image pickers and loads the follower list on a background thread into the followers field and a
 * RecyclerView adapter. onActivityResult decodes the chosen pictures into bannerBitmap and
 * logoBitmap. Tapping the tick menu item makes onOptionsItemSelected read those fields, build the
 * body through saveModel, send it to savePath on a background thread, and finish with RESULT_OK
 * when the server replies true. A 401 reply on either request clears the remember preference and
 * sends the user to LoginActivity.
 */
package esa.co.za.esa;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import de.hdodenhof.circleimageview.CircleImageView;

import esa.co.za.helpers.BitmapHelper;
import esa.co.za.helpers.SnackbarHelper;
import esa.co.za.models.EventGroupFriendModel;
import esa.co.za.models.GroupCreateModel;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

public class CreateGroupActivity extends AppCompatActivity {

    /**
     * Scaled banner set by the pick with request code 1; while it is null no cover bytes are sent.
     */
    Bitmap bannerBitmap;
    /**
     * Scaled logo set by the pick with request code 2; while it is null no logo bytes are sent.
     */
    Bitmap logoBitmap;
    /**
     * Starts empty and is replaced by the fetched list. The adapter is handed the same list
     * instance, and on save the employeeID of each entry whose invited flag is set is posted. If
     * the fetch has not finished or has failed, the starting empty list stays and nobody is
     * invited.
     */
    ArrayList<EventGroupFriendModel> followers = new ArrayList<EventGroupFriendModel>();
    /**
     * Shown while a save runs and hidden again on every failure path.
     */
    ProgressBar progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_group);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        // The up arrow is enabled only when the toolbar was installed as the action bar.
        if (actionBar!= null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Runtime permissions exist from API 23. The pictures chosen later are read from file
        // paths in external storage.
        if (shouldAskPermissions()) {
            askPermissions();
        }

        progress = findViewById(R.id.progressBar2);

        ImageView buttonBanner = findViewById(R.id.imageView20);
        buttonBanner.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent pickImage = new Intent(Intent.ACTION_PICK);
                pickImage.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                // Request code 1 makes onActivityResult treat the picked image as the banner.
                startActivityForResult(pickImage,1);
            }
        });

        final RecyclerView friendsList = findViewById(R.id.friendsList);
        friendsList.setLayoutManager(new LinearLayoutManager(this));

        // The follower list is fetched off the UI thread, because network calls are not allowed on
        // it. The URL ends with the stored employeeID, which is -1 when none is saved.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(CreateGroupActivity.this);

                    URL sendUrl = new URL(getString(R.string.api_url) + String.format(Locale.ENGLISH, "api/events/firends/%d", pref.getLong("employeeID", -1)));
                    final HttpURLConnection sendUrlConnection = (HttpURLConnection) sendUrl.openConnection();
                    sendUrlConnection.setRequestMethod("GET");

                    // Basic credentials are "employeeID:auth_key", Base64-encoded with NO_WRAP so
                    // no line break ends up inside the header value. For example, ID 42 yields
                    // "42:" followed by the key before encoding.
                    String authString = String.valueOf(pref.getLong("employeeID", -1)) + ":" + ESAApplication.myContext.getString(R.string.auth_key);

                    byte[] authEncBytes = android.util.Base64.encode(authString.getBytes(), Base64.NO_WRAP);
                    String authStringEnc = new String(authEncBytes);

                    sendUrlConnection.setRequestProperty("Authorization", "Basic " + authStringEnc);

                    // getResponseCode sends the request. On 401 the body is never read: the
                    // remember flag is cleared and a dialog is shown, whose dismissal opens
                    // LoginActivity.
                    if(sendUrlConnection.getResponseCode() == 401){
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ESAApplication.myContext).edit();
                        editor.putBoolean("remember",false);
                        editor.apply();

                        CreateGroupActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder builder = new AlertDialog.Builder(CreateGroupActivity.this);
                                builder.setMessage("You are unauthorised! You will be logged out.").setTitle("Authorisation Error").setPositiveButton("OK",null).setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        Intent intent = new Intent(ESAApplication.myContext, LoginActivity.class);
                                        // NEW_TASK is needed because the intent is built from the
                                        // application context. CLEAR_TOP drops activities above an
                                        // existing LoginActivity, and NO_HISTORY keeps login off
                                        // the back stack once it is left.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                        startActivity(intent);
                                    }
                                });
                                builder.show();
                            }
                        });
                        return;
                    }

                    BufferedReader reader = new BufferedReader(new InputStreamReader(sendUrlConnection.getInputStream()));

                    // A TypeToken keeps the generic element type that erasure would lose, so Gson
                    // builds EventGroupFriendModel objects rather than maps.
                    final Type followersType = new TypeToken<ArrayList<EventGroupFriendModel>>() {
                    }.getType();
                    // The date pattern lets any ISO-style date fields without a zone parse into
                    // Date values.
                    final ArrayList<EventGroupFriendModel> result = new GsonBuilder()
                            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create()
                            .fromJson(reader, followersType);

                    reader.close();

                    // Kept on the activity so that the save step can later read the invited flags
                    // from the same objects.
                    followers = result;

                    // The adapter must be attached on the UI thread, since views may only be
                    // touched there.
                    CreateGroupActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            GroupEventFollowersAdapter adapter = new GroupEventFollowersAdapter(result);
                            friendsList.setAdapter(adapter);
                        }
                    });
                } catch (Exception e) {
                    // Any failure, whether network, HTTP error stream or JSON parse, ends here.
                    // followers keeps its earlier value.
                    CreateGroupActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(CreateGroupActivity.this);
                            builder.setMessage("There was an error retrieving your followers.").setTitle("Followers Error").setPositiveButton("OK", null);
                            builder.show();
                        }
                    });
                }
            }});

        CircleImageView buttonLogo = findViewById(R.id.floatingActionButton3);
        buttonLogo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent pickImage = new Intent(Intent.ACTION_PICK);
                pickImage.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                // Request code 2 routes the picked image to the logo branch.
                startActivityForResult(pickImage,2);
            }
        });
    }

    protected boolean shouldAskPermissions() {
        // Values above 22 mean API 23 and later, the first level with runtime permission requests.
        return (Build.VERSION.SDK_INT > 22);
    }

    @TargetApi(23)
    protected void askPermissions() {
        String[] permissions = {
                "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE"
        };
        int requestCode = 200;
        requestPermissions(permissions, requestCode);
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data){
        // Both branches do the same thing except for the target size, the field and the view
        // updated.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK && null != data) {
                Uri selectedImage = data.getData();
                // The DATA column gives the file path of the picked media item, and the decoder
                // works from that path.
                String[] filePathColumn = {MediaStore.Images.Media.DATA};

                Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);

                if (cursor != null) {
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    // picturePath stays null when the cursor is empty or lacks the column. In that
                    // case nothing is decoded and the current picture is kept.
                    String picturePath = cursor.moveToFirst() && columnIndex >= 0 ? cursor.getString(columnIndex) : null;

                    // The banner is decoded with requested bounds of 512 by 512.
                    Bitmap image = picturePath == null ? null : BitmapHelper.decodeSampledBitmapFromResource(picturePath, 512,512);

                    // The cursor is closed only after the path string has been copied out of it.
                    cursor.close();

                    // A failed decode leaves both the earlier banner bitmap and the earlier view
                    // image in place.
                    if (image != null) {
                        bannerBitmap = image;

                        ImageView imageView = findViewById(R.id.imageView20);
                        imageView.setImageBitmap(image);
                    }
                }
            }
        }else if(requestCode == 2){
            if (resultCode == RESULT_OK && null != data) {
                Uri selectedImage = data.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};

                Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);

                if (cursor != null) {
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    String picturePath = cursor.moveToFirst() && columnIndex >= 0 ? cursor.getString(columnIndex) : null;

                    // The logo uses smaller requested bounds, 350 by 350.
                    Bitmap image = picturePath == null ? null : BitmapHelper.decodeSampledBitmapFromResource(picturePath, 350,350);

                    cursor.close();

                    if (image != null) {
                        logoBitmap = image;

                        CircleImageView imageView = findViewById(R.id.floatingActionButton3);
                        imageView.setImageBitmap(image);
                    }
                }
            }
        }
    }

    /**
     * Where the form is posted; EditGroupActivity posts to the edit endpoint instead.
     */
    protected String savePath() {
        return "api/group/create";
    }

    /**
     * The body posted on save; EditGroupActivity sends a GroupEditModel instead.
     */
    protected Object saveModel(long employeeID, String title, String description, byte[] logo, byte[] cover, ArrayList<Long> invited) {
        // Bytes arrive with the logo before the cover, which matches how the caller passes
        // logoImage then bannerImage. The false flag is fixed for every created group.
        return new GroupCreateModel(employeeID, title, description, false, logo, cover, invited);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_sub, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The item is disabled at once so that repeated taps cannot start a second save. It is
        // re-enabled on validation failure, on non-tick items and on failed saves, but not after a
        // 401 or a success.
        item.setEnabled(false);

        int id = item.getItemId();

        final EditText subject = findViewById(R.id.editText4);
        final EditText description = findViewById(R.id.editText5);

        if(id == R.id.tick){
            progress.setVisibility(View.VISIBLE);

            final String groupName = subject.getText().toString();
            final String groupDescription = description.getText().toString();

            Boolean validated = true;

            // Only an empty title blocks saving. A blank description or a whitespace-only title
            // still passes.
            if(groupName.isEmpty()){
                validated = false;
            }

            if(validated){
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(CreateGroupActivity.this);

                            // savePath is appended to the base URL, so overriding it changes the
                            // endpoint without touching this flow.
                            URL sendUrl = new URL(getString(R.string.api_url) + savePath());
                            final HttpURLConnection sendUrlConnection = (HttpURLConnection) sendUrl.openConnection();
                            sendUrlConnection.setRequestMethod("POST");
                            sendUrlConnection.setRequestProperty("Content-Type", "application/json");
                            sendUrlConnection.setRequestProperty("Accept", "application/json");
                            sendUrlConnection.setRequestProperty("Expect", "100-continue");

                            String authString = String.valueOf(pref.getLong("employeeID", -1)) + ":" + ESAApplication.myContext.getString(R.string.auth_key);

                            byte[] authEncBytes = android.util.Base64.encode(authString.getBytes(), Base64.NO_WRAP);
                            String authStringEnc = new String(authEncBytes);

                            sendUrlConnection.setRequestProperty("Authorization", "Basic " + authStringEnc);

                            byte[] bannerImage = null;
                            byte[] logoImage = null;

                            // Pictures are sent as JSON byte arrays at JPEG quality 100. A null
                            // bitmap leaves the field null, and default Gson omits null fields
                            // from the output.
                            if(bannerBitmap != null) {
                                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                bannerBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                                bannerImage = stream.toByteArray();
                            }

                            if(logoBitmap != null) {
                                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                logoBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                                logoImage = stream.toByteArray();
                            }

                            ArrayList<Long> friends = new ArrayList<Long>();

                            // Only followers flagged invited contribute an ID. An empty result
                            // sends an empty list.
                            for(EventGroupFriendModel member : followers){
                                if(member.invited){
                                    friends.add(member.employeeID);
                                }
                            }

                            Gson gson = new Gson();

                            // The request body comes from saveModel, so its shape can change while
                            // this sending code stays the same.
                            Object model = saveModel(pref.getLong("employeeID", -1), groupName, groupDescription, logoImage, bannerImage, friends);

                            String jsonStr = gson.toJson(model);

                            // Opening the output stream commits the request as having a body. The
                            // stream is written and closed before getResponseCode so that the full
                            // JSON is sent first.
                            OutputStream os = sendUrlConnection.getOutputStream();
                            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                            writer.write(jsonStr);
                            writer.flush();
                            writer.close();
                            os.close();

                            // Same 401 handling as the follower fetch, except that the spinner is
                            // also hidden. The menu item stays disabled.
                            if(sendUrlConnection.getResponseCode() == 401){
                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ESAApplication.myContext).edit();
                                editor.putBoolean("remember",false);
                                editor.apply();

                                CreateGroupActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progress.setVisibility(View.GONE);
                                        AlertDialog.Builder builder = new AlertDialog.Builder(CreateGroupActivity.this);
                                        builder.setMessage("You are unauthorised! You will be logged out.").setTitle("Authorisation Error").setPositiveButton("OK",null).setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                                Intent intent = new Intent(ESAApplication.myContext, LoginActivity.class);
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                                startActivity(intent);
                                            }
                                        });
                                        builder.show();
                                    }
                                });
                                return;
                            }

                            BufferedReader reader = new BufferedReader(new InputStreamReader(sendUrlConnection.getInputStream()));

                            Gson resultGson = new Gson();

                            // The server reply is read as one JSON boolean.
                            final Boolean result = resultGson.fromJson(reader, Boolean.class);

                            reader.close();

                            CreateGroupActivity.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    // Boolean.TRUE.equals treats both false and a null reply, for
                                    // example an empty body, as failure.
                                    if (!Boolean.TRUE.equals(result)) {
                                        progress.setVisibility(View.GONE);
                                        SnackbarHelper.CreateWarning_Connection(findViewById(R.id.root), CreateGroupActivity.this);
                                        item.setEnabled(true);
                                        return;
                                    }
                                    Snackbar snackbar = Snackbar
                                            .make(findViewById(R.id.root), "Group has been created", Snackbar.LENGTH_LONG);
                                            View sbView = snackbar.getView();
                                            sbView.setBackgroundColor(ContextCompat.getColor(CreateGroupActivity.this, R.color.cardview_light_background));
                                            TextView textView = sbView.findViewById(android.support.design.R.id.snackbar_text);
                                            textView.setTextColor(CreateGroupActivity.this.getResources().getColor(R.color.black));
                                            snackbar.setAction("Action", null).show();
                                            snackbar.show();

                                    // RESULT_OK tells the launching activity that a group was
                                    // created before this screen closes.
                                    CreateGroupActivity.this.setResult(RESULT_OK,null);
                                    finish();

                                }
                            });
                        } catch (Exception e) {
                            // Any exception, including a non-401 error status thrown by
                            // getInputStream, shows the connection warning and lets the user
                            // retry.
                            CreateGroupActivity.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    progress.setVisibility(View.GONE);
                                    SnackbarHelper.CreateWarning_Connection(findViewById(R.id.root), CreateGroupActivity.this);
                                    item.setEnabled(true);
                                }
                            });
                        }
                    }});
            }
            else{
                // A failed validation shows no message. It only restores the item and the spinner.
                item.setEnabled(true);
                progress.setVisibility(View.GONE);
            }
        }
        else{
            item.setEnabled(true);
        }
        return super.onOptionsItemSelected(item);
    }
}
