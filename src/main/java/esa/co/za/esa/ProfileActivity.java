/*
 * Shows the signed-in user's own profile and keeps it in step with the server. onCreate fills the
 * name and position from the default SharedPreferences. A background GET then fetches the profile
 * details, up to three photo thumbnails and up to three friends, and posts every view change back
 * to the UI thread. The imageList and thumbPics fields are shared by that load and by the
 * photo-upload path in onActivityResult, which prepends the URL the server returns and redraws the
 * thumbnails. Both network paths send Basic auth built from the stored employee id, and both react
 * to a 401 by clearing the "remember" flag and routing to LoginActivity.
 */
package esa.co.za.esa;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import esa.co.za.helpers.BitmapHelper;
import esa.co.za.helpers.SnackbarHelper;
import esa.co.za.models.ImageModel;
import esa.co.za.models.ProfileModel;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class ProfileActivity extends AppCompatActivity implements BusinessFeeedFragment.OnFragmentInteractionListener, SocialFeedFragment.OnFragmentInteractionListener,
        PostFragment.OnFragmentInteractionListener, FollowersFragment.OnFragmentInteractionListener {

    /**
     * Request code for ProfileEdit. It is passed to startActivityForResult and matched again in
     * onActivityResult, so both places must keep the same value.
     */
    public static int PROFILE_EDIT = 16;
    /**
     * Photo URLs in the order the profile load returned them; the upload path inserts new URLs at
     * index 0. It is assigned and read only inside runOnUiThread callbacks, so no locking is
     * needed.
     */
    ArrayList<String> imageList;
    /**
     * The three thumbnail views, with slot i showing imageList entry i; the array order
     * (imageView6, imageView5, imageView4) decides which view is slot 0.
     */
    SimpleDraweeView thumbPics[];

    /**
     * Binds the views, starts the profile fetch in the background and wires the edit, add-photo
     * and gallery clicks. It also points the embedded business feed at this screen's swipe
     * container.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // requestPermissions exists from API 23, which is why the check is SDK_INT > 22.
        if (shouldAskPermissions()) {
            askPermissions();
        }

        final TextView txtName = findViewById(R.id.textView2);
        final TextView txtPosition = findViewById(R.id.textView);
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        // Missing keys fall back to "", so a stored surname "Smith" with no name shows " Smith".
        txtName.setText(prefs.getString("name", "") + " " + prefs.getString("surname", ""));
        // The position is trimmed, padded with one space on each side, and followed by the
        // employee number on a second line.
        txtPosition.setText(" " + prefs.getString("position", "").trim() + "\n" + prefs.getString("employeeNumber", "") + " ");
        final TextView txtDOB = findViewById(R.id.textView14);
        final TextView txtWhere = findViewById(R.id.textView12);
        final TextView txtRelationship = findViewById(R.id.textView11);
        final TextView txtHobby = findViewById(R.id.textView13);
        final TextView txtAbout = findViewById(R.id.textView15);
        // The order of ids here fixes the slot index used by the thumbnail controllers and
        // listeners below.
        thumbPics = new SimpleDraweeView[]{findViewById(R.id.imageView6), findViewById(R.id.imageView5), findViewById(R.id.imageView4)};
        final SimpleDraweeView friendPics[] = {findViewById(R.id.imageView10), findViewById(R.id.imageView11), findViewById(R.id.imageView12)};
        final TextView[] friendNames = {findViewById(R.id.textView16), findViewById(R.id.textView17), findViewById(R.id.textView18)};
        TableRow tabRow = findViewById(R.id.row1);
        tabRow.setVisibility(View.VISIBLE);
        // Android forbids network work on the main thread, so the fetch runs in this Runnable. The
        // final view references it captures are touched only through runOnUiThread.
        Runnable task = new Runnable()
        {
            @Override
            public void run() {
                try
                {
                    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ProfileActivity.this);
                    // If no employee id is stored, the default -1 is formatted into the path, for
                    // example "api/profile/private/-1".
                    URL url = new URL(getString(R.string.api_url)+String.format("api/profile/private/%d", sharedPrefs.getLong("employeeID",-1)));
                    HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                    connection.setRequestMethod("GET");
                    // Basic auth value: the employee id, a colon and the auth_key resource,
                    // Base64-encoded with NO_WRAP so the header stays on one line. For id 42 the
                    // encoded text is "42:" followed by the key.
                    connection.setRequestProperty("Authorization","Basic " + Base64.encodeToString((sharedPrefs.getLong("employeeID",-1) + ":"+ESAApplication.myContext.getString(R.string.auth_key)).getBytes(), Base64.NO_WRAP));
                    final int responseCode = connection.getResponseCode();
                    // Any status of 400 or above lands here. A 401 gets a reaction; other error
                    // codes leave the fields with their layout defaults.
                    if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST)
                    {
                        if(responseCode == HttpURLConnection.HTTP_UNAUTHORIZED)
                        {
                            // The flag is written before the dialog is queued, so it is stored
                            // even if the activity is gone by the time the UI callback would run.
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ESAApplication.myContext).edit();
                            editor.putBoolean("remember",false);
                            editor.apply();
                            // Dialogs must be built and shown on the UI thread, while this code
                            // runs on the background thread.
                            ProfileActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run()
                                {
                                    // Navigation is tied to dismissal rather than to the OK
                                    // button. Pressing OK, which has a null listener and just
                                    // closes the dialog, and cancelling with back both end up at
                                    // LoginActivity.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(ProfileActivity.this);
                                    builder.setMessage("You are unauthorised! You will be logged out.")
                                            .setTitle("Authorisation Error")
                                            .setPositiveButton("OK", null)
                                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                @Override
                                                public void onDismiss(DialogInterface dialog) {
                                                    Intent intent = new Intent(ESAApplication.myContext, LoginActivity.class);
                                                    // CLEAR_TOP drops any activities above an existing
                                                    // LoginActivity, and NO_HISTORY keeps the login
                                                    // screen off the back stack once the user leaves it.
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                                    ProfileActivity.this.startActivity(intent);
                                                }
                                            });
                                    builder.show();
                                }
                            });
                        }
                    }
                    else
                    {
                        BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        // The date pattern reads timestamps without zone or fraction, for example
                        // "1990-05-17T00:00:00".
                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create(); // Gets and deserialises all information
                        final ProfileModel output = gson.fromJson(in, ProfileModel.class);
                        in.close();
                        // A null result, which Gson gives for an empty body, leaves the screen
                        // unchanged.
                        if(output != null)
                        {
                            ProfileActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The date field is shown through its toString text. That same
                                    // text is later sent unchanged to ProfileEdit as the "dob"
                                    // extra.
                                    txtDOB.setText(output.dob == null ? "" : output.dob.toString());
                                    txtWhere.setText(output.whereFrom);
                                    txtRelationship.setText(output.relationshipStatus);
                                    txtHobby.setText(output.hobbies);
                                    txtAbout.setText(output.aboutYou);
                                    // Kept so a later upload can prepend its URL and redraw the
                                    // first three thumbnails.
                                    imageList = output.imageList;
                                    if(output.imageList.size() > 0)
                                    {
                                        // Fills at most three slots. A list of five fills all
                                        // three; a list of two leaves slot 2 with whatever it
                                        // already showed.
                                        for(int i = 0; i < 3 && i < output.imageList.size(); i++)
                                        {
                                            // Copied to a final local so the listener created in
                                            // this iteration keeps this slot's index.
                                            final int thumbPos = i;
                                            // When image info arrives, the view's height switches
                                            // to wrap_content with aspect ratio 1, so the drawee
                                            // sizes itself as a square of its width. Null image
                                            // info is ignored.
                                            ControllerListener controllerListener = new ControllerListener() {
                                                @Override
                                                public void onSubmit(String id, Object callerContext) {

                                                }

                                                @Override
                                                public void onFinalImageSet(
                                                        String id,
                                                        @Nullable Object imageInfo,
                                                        @Nullable Animatable anim) {
                                                    if (imageInfo == null) {
                                                        return;
                                                    }
                                                    thumbPics[thumbPos].getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                                    thumbPics[thumbPos].setAspectRatio(1.f);
                                                }

                                                @Override
                                                public void onIntermediateImageSet(String id, @Nullable Object imageInfo) {
                                                    if (imageInfo == null) {
                                                        return;
                                                    }
                                                    thumbPics[thumbPos].getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                                    thumbPics[thumbPos].setAspectRatio(1.f);
                                                }

                                                @Override
                                                public void onFailure(String id, Throwable throwable) {

                                                }

                                                @Override
                                                public void onIntermediateImageFailed(String id, Throwable throwable) {

                                                }

                                                @Override
                                                public void onRelease(String id) {

                                                }
                                            };

                                            // Passing the view's current controller lets Fresco
                                            // reuse it instead of allocating a fresh one each
                                            // time.
                                            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                                                    .setUri(output.imageList.get(i))
                                                    .setOldController(thumbPics[i].getController())
                                                    .setControllerListener(controllerListener)
                                                    .build();

                                            thumbPics[i].setController(controller);
                                        }
                                    }

                                    // Same three-slot rule as the thumbnails: each friend slot
                                    // gets a picture, a name and a click target.
                                    if(output.friendsList.size() > 0)
                                    {
                                        for(int i = 0; i < 3 && i < output.friendsList.size(); i++)
                                        {
                                            // The URI is evicted from Fresco's caches before
                                            // loading, so a friend picture that changed behind the
                                            // same URL is fetched again.
                                            final Uri uri = Uri.parse(output.friendsList.get(i).imageUrl);
                                            Fresco.getImagePipeline().evictFromCache(uri);
                                            final int pos = i;
                                            // Same square-resize behaviour as the thumbnail
                                            // listener, applied to the friend picture at this
                                            // slot.
                                            ControllerListener controllerListener = new ControllerListener<ImageInfo>() {
                                                @Override
                                                public void onSubmit(String id, Object callerContext) {

                                                }

                                                @Override
                                                public void onFinalImageSet(
                                                        String id,
                                                        @Nullable ImageInfo imageInfo,
                                                        @Nullable Animatable anim) {
                                                    if (imageInfo == null) {
                                                        return;
                                                    }
                                                    friendPics[pos].getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                                    friendPics[pos].setAspectRatio(1.f);
                                                }

                                                @Override
                                                public void onIntermediateImageSet(String id, @Nullable ImageInfo imageInfo) {
                                                    if (imageInfo == null) {
                                                        return;
                                                    }
                                                    friendPics[pos].getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                                    friendPics[pos].setAspectRatio(1.f);
                                                }

                                                @Override
                                                public void onFailure(String id, Throwable throwable) {

                                                }

                                                @Override
                                                public void onIntermediateImageFailed(String id, Throwable throwable) {

                                                }

                                                @Override
                                                public void onRelease(String id) {

                                                }
                                            };

                                            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                                                    .setUri(uri)
                                                    .setOldController(friendPics[i].getController())
                                                    .setControllerListener(controllerListener)
                                                    .build();
                                            friendPics[i].setController(controller);
                                            friendNames[i].setText(output.friendsList.get(i).employeeFriendName);
                                            // The click sends the friend's id, name and picture
                                            // URL to ProfileTwoActivity. It reads the list through
                                            // the captured pos, not the loop variable.
                                            friendPics[i].setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    Intent intent = new Intent(ProfileActivity.this, ProfileTwoActivity.class);
                                                    intent.putExtra("employeeID", output.friendsList.get(pos).employeeFriendID);
                                                    intent.putExtra("name", output.friendsList.get(pos).employeeFriendName);
                                                    intent.putExtra("pic", output.friendsList.get(pos).imageUrl);
                                                    startActivity(intent);
                                                }
                                            });
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
                catch(final Exception e)
                {
                    ProfileActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            SnackbarHelper.CreateWarning_Connection(txtDOB, ProfileActivity.this);
                        }
                    });
                }
            }
        };
        // The fetch runs asynchronously, so the listeners below are wired before data arrives.
        // Tapping edit early sends whatever text the fields hold at that moment.
        AsyncTask.execute(task);

        ImageView imgEdit = findViewById(R.id.imageView2);
        // The current field text goes to ProfileEdit. Its result comes back under PROFILE_EDIT and
        // is copied into the same views in onActivityResult.
        imgEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProfileActivity.this, ProfileEdit.class);
                intent.putExtra("dob", txtDOB.getText().toString());
                intent.putExtra("where", txtWhere.getText().toString());
                intent.putExtra("relationship", txtRelationship.getText().toString());
                intent.putExtra("hobby", txtHobby.getText().toString());
                intent.putExtra("about", txtAbout.getText().toString());
                startActivityForResult(intent, PROFILE_EDIT);
            }
        });

        // Any refresh listener on the fragment's previous container is detached and its spinner
        // stopped before the container is replaced with this layout's swipeRoot. This keeps the
        // old view from also triggering refreshes.
        BusinessFeeedFragment feed = (BusinessFeeedFragment) this.getSupportFragmentManager().findFragmentById(R.id.fragment4);
        if(feed.swipeContainer != null)
        {
            feed.swipeContainer.setOnRefreshListener(null);
            feed.swipeContainer.setRefreshing(false);
        }
        feed.swipeContainer = findViewById(R.id.swipeRoot);
        feed.swipeContainer.setOnRefreshListener(feed);
        // The spinner is switched on as the profile feed load is started.
        feed.swipeContainer.setRefreshing(true);
        // The stored employee id (-1 if missing) is passed for both id arguments of the PROFILE
        // feed.
        feed.loadData(BusinessFeeedFragment.FeedType.PROFILE,prefs.getLong("employeeID",-1), prefs.getLong("employeeID",-1));

        final ImageView imgAdd = findViewById(R.id.imageView3);
        // Invisible views take no clicks, so the picker below opens only once this icon is made
        // visible.
        imgAdd.setVisibility(View.INVISIBLE);
        imgAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picks from external image storage. Code 1001 must match the branch in
                // onActivityResult that uploads the chosen file.
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");
                ProfileActivity.this.startActivityForResult(intent, 1001);
            }
        });

        TextView txtViewAll = findViewById(R.id.textView10);
        txtViewAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These two links open the full photo gallery and the full friend gallery; nothing
                // is passed in the intent.
                startActivity(new Intent(ProfileActivity.this, ImageGalleryActivity.class));
            }
        });

        TextView txtViewAll2 = findViewById(R.id.textView101);
        txtViewAll2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ProfileActivity.this, FriendGalleryActivity.class));
            }
        });
    }

    /**
     * Runs on every return to this screen, including after ProfileEdit. The "pic" URI is evicted
     * from cache first, so a new picture stored at the same URL is shown.
     */
    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        SimpleDraweeView imgProfile = findViewById(R.id.imageView);
        Uri uri = Uri.parse(prefs.getString("pic", ""));
        Fresco.getImagePipeline().evictFromCache(uri);
        imgProfile.setImageURI(uri);
    }

    /**
     * Shared callback for the four fragment listener interfaces, which all declare the same
     * signature; this activity takes no action on it.
     */
    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    /**
     * True from API 23 upwards, where storage permissions are granted at runtime.
     */
    protected boolean shouldAskPermissions() {
        return (Build.VERSION.SDK_INT > 22);
    }

    /**
     * Requests read and write access to external storage, which the upload path needs to read the
     * picked file by its path. 200 is passed as the request code.
     */
    @TargetApi(23)
    protected void askPermissions() {
        String[] permissions = {
                "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE"
        };
        int requestCode = 200;
        requestPermissions(permissions, requestCode);
    }

    /**
     * Dispatches on request code. 1001 uploads a picked image, PROFILE_EDIT copies edited fields
     * back, and anything else goes to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1001) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    Uri selectedImage = data.getData();
                    // The DATA column is queried to turn the picker's content URI into a file path
                    // that BitmapHelper can decode.
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};

                    Cursor cursor = getContentResolver().query(selectedImage,
                            filePathColumn, null, null, null);
                    // Each cursor step is guarded separately. With no cursor, the path stays null
                    // and the column index stays 0.
                    if (cursor != null) {
                        cursor.moveToFirst();
                    }

                    int columnIndex = 0;
                    if (cursor != null) {
                        columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    }
                    String picturePath = null;
                    if (cursor != null) {
                        picturePath = cursor.getString(columnIndex);
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                    // Non-cancelable, so the user waits for the upload. Each outcome below (error
                    // status, empty reply, success, exception) dismisses it on the UI thread.
                    final ProgressDialog mDialog = new ProgressDialog(this);
                    mDialog.setMessage("Uploading...");
                    mDialog.setCancelable(false);
                    mDialog.show();
                    // Copied to a final local so the background Runnable can read it.
                    final String finalPicturePath = picturePath;
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            byte[] byte_arr = null;
                            try {
                                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                if (finalPicturePath != null) {
                                    // Decoded with the helper using 2048 by 2048 bounds to limit
                                    // memory, then compressed to JPEG at quality 50 before
                                    // encoding.
                                    Bitmap bmp = BitmapHelper.decodeSampledBitmapFromResource(finalPicturePath, 2048, 2048);
                                    bmp.compress(Bitmap.CompressFormat.JPEG, 50, stream);
                                    byte_arr = stream.toByteArray();
                                }
                                // Base64.DEFAULT inserts line breaks, but they travel safely
                                // because Gson escapes them inside the JSON string.
                                final String image_str = Base64.encodeToString(byte_arr, Base64.DEFAULT);
                                final SharedPreferences prefs = PreferenceManager
                                        .getDefaultSharedPreferences(ProfileActivity.this);
                                URL url = new URL(getString(R.string.api_url)+"api/profile/image/upload");
                                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                                // Defines the request
                                connection.setRequestMethod("POST");
                                connection.setRequestProperty("Content-Type", "application/json");
                                connection.setRequestProperty("Accept", "application/json");
                                connection.setRequestProperty("Expect", "100-continue");
                                // Same Basic auth scheme as the profile fetch: the stored id, a
                                // colon and the auth_key resource.
                                connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((prefs.getLong("employeeID", -1) + ":" + ESAApplication.myContext.getString(R.string.auth_key)).getBytes(), Base64.NO_WRAP));
                                Gson gson = new Gson();
                                // The body is the ImageModel holding the employee id and the
                                // Base64 JPEG, serialised to JSON.
                                String json = gson.toJson(new ImageModel(prefs.getLong("employeeID", -1), image_str));
                                OutputStream os = connection.getOutputStream();
                                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                                writer.write(json);
                                writer.flush();
                                // The writer is flushed and closed before getResponseCode, so the
                                // whole body has been written before the status is read.
                                writer.close();
                                os.close();
                                int responseCode = connection.getResponseCode();
                                // On an error status the progress dialog is closed first. A 401
                                // then follows the same logout flow as the profile fetch.
                                if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) // Error occurred
                                {
                                    ProfileActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mDialog.dismiss();
                                        }
                                    });
                                    if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ESAApplication.myContext).edit();
                                        editor.putBoolean("remember", false);
                                        editor.apply();
                                        ProfileActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                AlertDialog.Builder builder = new AlertDialog.Builder(ProfileActivity.this);
                                                builder.setMessage("You are unauthorised! You will be logged out.")
                                                        .setTitle("Authorisation Error")
                                                        .setPositiveButton("OK", null)
                                                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                            @Override
                                                            public void onDismiss(DialogInterface dialog) {
                                                                Intent intent = new Intent(ESAApplication.myContext, LoginActivity.class);
                                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                                                ProfileActivity.this.startActivity(intent);
                                                            }
                                                        });
                                                builder.show();
                                            }
                                        });
                                    }
                                } else {
                                    BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                                    final String output = gson.fromJson(in, String.class);
                                    in.close();
                                    if (output != null && !output.isEmpty()) {
                                        ProfileActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mDialog.dismiss();
                                                // The new URL goes to the front, so [a, b, c, d]
                                                // becomes [new, a, b, c, d]. The three slots are
                                                // then reloaded with new, a and b.
                                                imageList.add(0,output);
                                                if(imageList.size() > 0)
                                                {
                                                    for(int i = 0; i < 3 && i < imageList.size(); i++)
                                                    {
                                                        final int pos = i;
                                                        // Same square-resize listener as in onCreate, bound
                                                        // to this slot index.
                                                        ControllerListener controllerListener = new ControllerListener<ImageInfo>() {
                                                            @Override
                                                            public void onSubmit(String id, Object callerContext) {

                                                            }

                                                            @Override
                                                            public void onFinalImageSet(
                                                                    String id,
                                                                    @Nullable ImageInfo imageInfo,
                                                                    @Nullable Animatable anim) {
                                                                if (imageInfo == null) {
                                                                    return;
                                                                }
                                                                thumbPics[pos].getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                                                thumbPics[pos].setAspectRatio(1.f);
                                                            }

                                                            @Override
                                                            public void onIntermediateImageSet(String id, @Nullable ImageInfo imageInfo) {
                                                                if (imageInfo == null) {
                                                                    return;
                                                                }
                                                                thumbPics[pos].getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                                                thumbPics[pos].setAspectRatio(1.f);
                                                            }

                                                            @Override
                                                            public void onFailure(String id, Throwable throwable) {

                                                            }

                                                            @Override
                                                            public void onIntermediateImageFailed(String id, Throwable throwable) {

                                                            }

                                                            @Override
                                                            public void onRelease(String id) {

                                                            }
                                                        };

                                                        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                                                                .setUri(imageList.get(i))
                                                                .setOldController(thumbPics[i].getController())
                                                                .setControllerListener(controllerListener)
                                                                .build();

                                                        thumbPics[i].setController(controller);
                                                    }
                                                }
                                            }
                                        });
                                    }
                                    else
                                    {
                                        // A null or empty reply just closes the dialog and leaves
                                        // the thumbnails as they were.
                                        ProfileActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mDialog.dismiss();
                                            }
                                        });
                                    }
                                }
                            } catch (Exception e) {
                                // Any exception during encoding, writing or parsing closes the
                                // dialog and shows the connection warning anchored on the first
                                // thumbnail.
                                ProfileActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        mDialog.dismiss();
                                        SnackbarHelper.CreateWarning_Connection(thumbPics[0], ProfileActivity.this);
                                    }
                                });
                            }
                        }
                    });
                }
            }
        }
        else if (requestCode == PROFILE_EDIT)
        {
            if (resultCode == RESULT_OK) {
                if(data != null)
                {
                    // ProfileEdit's result extras are copied into the same five views that were
                    // sent to it. An extra that is missing sets its field to empty text.
                    TextView txtDOB = findViewById(R.id.textView14);
                    TextView txtWhere = findViewById(R.id.textView12);
                    TextView txtRelationship = findViewById(R.id.textView11);
                    TextView txtHobby = findViewById(R.id.textView13);
                    TextView txtAbout = findViewById(R.id.textView15);
                    txtDOB.setText(data.getStringExtra("dob"));
                    txtWhere.setText(data.getStringExtra("where"));
                    txtRelationship.setText(data.getStringExtra("relationship"));
                    txtHobby.setText(data.getStringExtra("hobby"));
                    txtAbout.setText(data.getStringExtra("about"));
                    SharedPreferences prefs = PreferenceManager
                            .getDefaultSharedPreferences(this);
                    ImageView imgProfile = findViewById(R.id.imageView);
                    // The profile picture is reloaded from the stored "pic" URL with the cache
                    // evicted, in case editing replaced the image at that URL.
                    Uri uri = Uri.parse(prefs.getString("pic", ""));
                    Fresco.getImagePipeline().evictFromCache(uri);
                    imgProfile.setImageURI(uri);
                }
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Returns true without inflating anything, so the options menu is enabled but has no items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
}
