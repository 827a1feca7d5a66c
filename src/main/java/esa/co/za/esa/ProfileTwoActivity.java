/*
 * Shows another employee's public profile. Name and picture appear at once from the launching
 * intent, and a background GET then fills in the details. If the fetched profile reports isFriend,
 * up to three photo thumbnails and three friends are loaded through Fresco controllers. For a
 * friend, "view more" opens the gallery, and the business feed fragment is rebound to this
 * screen's swipe layout to load that employee's posts. For anyone else, the photo and friend
 * sections are hidden. A 401 logs the user out, and an exception shows a connection warning
 * anchored on the profile image.
 */
package esa.co.za.esa;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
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

import esa.co.za.helpers.SnackbarHelper;
import esa.co.za.models.ProfileModel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The fragment listener interfaces are implemented so hosted fragments can call back; the one
 * callback here does nothing.
 */
public class ProfileTwoActivity extends AppCompatActivity implements BusinessFeeedFragment.OnFragmentInteractionListener, SocialFeedFragment.OnFragmentInteractionListener, PostFragment.OnFragmentInteractionListener, FollowersFragment.OnFragmentInteractionListener{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile2);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final Intent intent = getIntent();

        setTitle(intent.getStringExtra("name"));
        final TextView txtName = findViewById(R.id.textView2);
        final TextView txtJob = findViewById(R.id.textView);
        txtName.setText(intent.getStringExtra("name"));
        // The job text is blanked and the badge hidden, and no later step in this class sets them
        // again.
        txtJob.setText("");
        ImageView imgBadge = findViewById(R.id.imageView3);
        imgBadge.setVisibility(View.GONE);
        final SimpleDraweeView imgProfile = findViewById(R.id.imageView);
        imgProfile.setImageURI(Uri.parse(intent.getStringExtra("pic")));
        final TextView txtDOB = findViewById(R.id.textView14);
        final TextView txtWhere = findViewById(R.id.textView12);
        final TextView txtRelationship = findViewById(R.id.textView11);
        final TextView txtHobby = findViewById(R.id.textView13);
        final TextView txtAbout = findViewById(R.id.textView15);
        // These fixed arrays cap the thumbnails and the friends at three each. Loop index i fills
        // slot i of each array.
        final SimpleDraweeView[] thumbPics = new SimpleDraweeView[]{findViewById(R.id.imageView6), findViewById(R.id.imageView5), findViewById(R.id.imageView4)};
        final SimpleDraweeView[] friendPics = new SimpleDraweeView[]{findViewById(R.id.imageView10), findViewById(R.id.imageView11), findViewById(R.id.imageView12)};
        final TextView[] friendNames = new TextView[]{findViewById(R.id.textView16), findViewById(R.id.textView17), findViewById(R.id.textView18)};
        // row1 is made visible before any data arrives.
        TableRow tabRow = findViewById(R.id.row1);
        tabRow.setVisibility(View.VISIBLE);

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ProfileTwoActivity.this);
                    // The path holds the viewer's own stored ID, then the viewed employee's ID
                    // from the intent, with -1 used when either is absent. A viewer 12 looking at
                    // employee 34 requests "api/profile/public/12/34".
                    URL url = new URL(ProfileTwoActivity.this.getString(R.string.api_url) + String.format("api/profile/public/%d/%d",prefs.getLong("employeeID", -1), intent.getLongExtra("employeeID", -1)));
                    HttpURLConnection con = (HttpURLConnection) url.openConnection();
                    con.setRequestMethod("GET");
                    String auth = prefs.getLong("employeeID", -1) + ":" + ESAApplication.myContext.getString(R.string.auth_key);
                    con.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP));
                    int responseCode = con.getResponseCode();
                    // A status other than 401 simply ends the task, leaving only the name and
                    // picture taken from the intent.
                    if (responseCode >= 400) {
                        if (responseCode == 401) {
                            SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(ESAApplication.myContext).edit();
                            ed.putBoolean("remember", false);
                            ed.apply();
                            ProfileTwoActivity.this.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(ProfileTwoActivity.this);
                                    builder.setMessage("You are unauthorised! You will be logged out.")
                                            .setTitle("Authorisation Error")
                                            .setPositiveButton("OK", null)
                                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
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
                        }
                        return;
                    }
                    BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
                    GsonBuilder gsonBuilder = new GsonBuilder();
                    // This pattern lets Gson parse date values sent without a zone, such as
                    // "1990-05-01T00:00:00".
                    gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                    Gson gson = gsonBuilder.create();
                    final ProfileModel output = gson.fromJson(br, ProfileModel.class);
                    br.close();
                    // A null result, as Gson returns for an empty body, leaves the detail fields
                    // untouched.
                    if (output != null) {
                        ProfileTwoActivity.this.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // A null dob shows as empty text; otherwise dob's toString output
                                // is shown as is.
                                txtDOB.setText(output.dob == null ? "" : output.dob.toString());
                                txtWhere.setText(output.whereFrom);
                                txtRelationship.setText(output.relationshipStatus);
                                txtHobby.setText(output.hobbies);
                                txtAbout.setText(output.aboutYou);
                                // isFriend decides whether the photos, friends, view-more link and
                                // profile feed are filled in at all.
                                if(output.isFriend){
                                    if (output.imageList != null && output.imageList.size() > 0) {
                                        // The loop stops at three or at the list size, whichever
                                        // comes first. With two images, slots 0 and 1 are filled
                                        // and slot 2 keeps its placeholder.
                                        for (int i = 0; i < 3; i++) {
                                            if (i == output.imageList.size()) {
                                                break;
                                            }
                                            // The loop index is copied into a final local so each
                                            // listener resizes its own slot.
                                            final int index = i;
                                            ControllerListener<ImageInfo> listener = new ControllerListener<ImageInfo>() {
                                                @Override
                                                public void onSubmit(String id, Object callerContext) {

                                                }

                                                @Override
                                                public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                                                    if (imageInfo != null) {
                                                        // Once the size is known, the height wraps and the
                                                        // aspect ratio is set to width over height. An 800
                                                        // by 600 image gives 1.333, so the view's height
                                                        // follows its width.
                                                        thumbPics[index].getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                                        thumbPics[index].setAspectRatio((float) imageInfo.getWidth() / imageInfo.getHeight());
                                                    }
                                                }

                                                @Override
                                                public void onIntermediateImageSet(String id, ImageInfo imageInfo) {
                                                    if (imageInfo != null) {
                                                        thumbPics[index].getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                                        thumbPics[index].setAspectRatio((float) imageInfo.getWidth() / imageInfo.getHeight());
                                                    }
                                                }

                                                @Override
                                                public void onIntermediateImageFailed(String id, Throwable throwable) {

                                                }

                                                @Override
                                                public void onFailure(String id, Throwable throwable) {

                                                }

                                                @Override
                                                public void onRelease(String id) {

                                                }
                                            };
                                            // Passing the old controller lets Fresco reuse the
                                            // view's existing controller when it loads the new
                                            // URI.
                                            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder().setUri(output.imageList.get(i)).setOldController(thumbPics[i].getController()).setControllerListener(listener).build();
                                            thumbPics[i].setController(controller);
                                        }
                                    }

                                    if (output.friendsList != null && output.friendsList.size() > 0) {
                                        for (int i = 0; i < 3; i++) {
                                            if (i == output.friendsList.size()) {
                                                break;
                                            }
                                            Uri uri = Uri.parse(output.friendsList.get(i).imageUrl);
                                            // The friend's picture is evicted from Fresco's cache
                                            // so a changed image at the same URL is fetched fresh.
                                            Fresco.getImagePipeline().evictFromCache(uri);
                                            final int index = i;
                                            ControllerListener<ImageInfo> listener = new ControllerListener<ImageInfo>() {
                                                @Override
                                                public void onSubmit(String id, Object callerContext) {

                                                }

                                                @Override
                                                public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                                                    if (imageInfo != null) {
                                                        friendPics[index].getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                                        // Friend pictures are always forced to a 1:1 ratio,
                                                        // whatever the image's own dimensions.
                                                        friendPics[index].setAspectRatio(1);
                                                    }
                                                }

                                                @Override
                                                public void onIntermediateImageSet(String id, ImageInfo imageInfo) {
                                                    if (imageInfo != null) {
                                                        friendPics[index].getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                                        friendPics[index].setAspectRatio(1);
                                                    }
                                                }

                                                @Override
                                                public void onIntermediateImageFailed(String id, Throwable throwable) {

                                                }

                                                @Override
                                                public void onFailure(String id, Throwable throwable) {

                                                }

                                                @Override
                                                public void onRelease(String id) {

                                                }
                                            };
                                            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder().setUri(uri).setOldController(friendPics[i].getController()).setControllerListener(listener).build();
                                            friendPics[i].setController(controller);
                                            friendNames[i].setText(output.friendsList.get(i).employeeFriendName);
                                        }
                                    }
                                    // Tapping "view more" opens ImageGalleryActivity for the
                                    // profile's employeeID as returned by the server.
                                    TextView txtViewMore = ProfileTwoActivity.this.findViewById(R.id.textView10);
                                    txtViewMore.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent(ProfileTwoActivity.this, ImageGalleryActivity.class);
                                            intent.putExtra("employeeID",output.employeeID);
                                            ProfileTwoActivity.this.startActivity(intent);
                                        }
                                    });

                                    // The feed fragment is looked up by its layout id. It is
                                    // skipped if that lookup finds nothing.
                                    BusinessFeeedFragment feedFragment = (BusinessFeeedFragment)ProfileTwoActivity.this.getSupportFragmentManager().findFragmentById(R.id.fragment4);
                                    if(feedFragment !=null) {
                                        if(feedFragment.swipeContainer != null) {
                                            // The old container's listener is removed and its
                                            // spinner stopped before the field is pointed at this
                                            // screen's swipeRoot.
                                            feedFragment.swipeContainer.setOnRefreshListener(null);
                                            feedFragment.swipeContainer.setRefreshing(false);
                                        }
                                        feedFragment.swipeContainer = ProfileTwoActivity.this.findViewById(R.id.swipeRoot);
                                        feedFragment.swipeContainer.setOnRefreshListener(feedFragment);
                                        feedFragment.swipeContainer.setRefreshing(true);
                                        // The feed loads with the PROFILE type, and the viewed
                                        // employee's ID from the intent is passed as both ID
                                        // arguments.
                                        feedFragment.loadData(BusinessFeeedFragment.FeedType.PROFILE,intent.getLongExtra("employeeID", -1),intent.getLongExtra("employeeID", -1));

                                    }
                                }
                                else {
                                    // For non-friends, the whole photos and friends containers are
                                    // hidden rather than left empty.
                                    View cntPhotos = ProfileTwoActivity.this.findViewById(R.id.cntPhotos);
                                    View cntFriends = ProfileTwoActivity.this.findViewById(R.id.cntFriends);
                                    cntPhotos.setVisibility(View.GONE);
                                    cntFriends.setVisibility(View.GONE);
                                }
                            }
                        });
                    }

                } catch (Exception ex) {
                    ProfileTwoActivity.this.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run() {
                            // The warning is anchored on the profile image view.
                            SnackbarHelper.CreateWarning_Connection(imgProfile, ProfileTwoActivity.this);
                        }
                    });
                }
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up simply finishes, returning to whatever screen opened this one.
        this.finish();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true without inflating anything leaves this screen's options menu empty.
        return true;
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }
}
