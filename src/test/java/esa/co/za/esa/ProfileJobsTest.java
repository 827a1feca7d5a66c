/*
 * Robolectric tests that drive the profile screens end to end against a StandInServer. Each test
 * seeds accounts, friendships, profile fields and posts through Backend calls, then builds each
 * activity from the Intent the previous screen started, so the flow follows the app's own
 * navigation. Backend.settle is called after each step that talks to the server and before the
 * next assertion. The private helpers at the bottom read what a screen shows: text, image
 * controllers, adapter models and the feed fragment's post descriptions.
 */
package esa.co.za.esa;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import esa.co.za.models.PostOutputModel;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

    @Test
    public void homeMenuOpensOwnProfileWithLoginDetailsServerDetailsPhotosFriendsAndOwnFeed() throws Exception {
        StandInServer server = Backend.server();
        long me = Backend.account(server, "10001", "secret1");
        long pieter = Backend.account(server, "10002", "secret1");
        long ayesha = Backend.account(server, "10003", "secret1");
        Backend.account(server, "10004", "secret1");
        // Only the pieter and ayesha accounts are befriended; the fourth account exists but is not
        // a friend, which is why the third friend slot is expected to be empty below.
        Backend.befriend(server, pieter, me);
        Backend.befriend(server, ayesha, me);
        Backend.call(server, me, "POST", "api/profile/update",
                "{\"employeeID\":" + me + ",\"dob\":\"1990-04-02\",\"relationshipStatus\":\"Married\",\"whereFrom\":\"Durban\","
                        + "\"hobbies\":\"Running\",\"aboutYou\":\"HR for ten years\"}");
        // Four posts in all, three of them by me and two of those with a photo. So me's photo list
        // should hold 2 entries, and me's feed should hold 3 posts.
        post(server, me, "first", true);
        post(server, pieter, "not mine", true);
        post(server, me, "second", true);
        post(server, me, "third", false);
        List<String> photos;
        // The list is copied while holding the server data's monitor, so the expected list is a
        // fixed snapshot that the assertions compare against.
        synchronized (server.data) {
            photos = new ArrayList<>(server.data.employee(me).account.photos);
        }

        // The login screen is driven through its fields and clickLogin, so the session the later
        // screens use comes from a real login.
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.editText2)).setText("10001");
        ((EditText) login.findViewById(R.id.editText3)).setText("secret1");
        ((LoginActivity) login).clickLogin(null);
        Backend.settle();
        Activity home = Robolectric.buildActivity(HomeActivity.class, next(login, HomeActivity.class)).setup().get();
        Backend.settle();
        // clickMenuItem returns true only if the menu handled the item. The Intent it starts is
        // then popped by next() to build the profile.
        assertTrue(shadowOf(home).clickMenuItem(R.id.menu_profile));
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, next(home, ProfileActivity.class)).setup().get();
        Backend.settle();

        assertEquals("Thandi Mokoena", text(profile, R.id.textView2));
        assertEquals(" HR Officer\n10001 ", text(profile, R.id.textView));
        assertEquals("1990-04-02", text(profile, R.id.textView14));
        assertEquals("Durban", text(profile, R.id.textView12));
        assertEquals("Married", text(profile, R.id.textView11));
        assertEquals("Running", text(profile, R.id.textView13));
        assertEquals("HR for ten years", text(profile, R.id.textView15));
        // Confirms the seeding: the photo-less "third" post added nothing, so exactly two pictures
        // exist to be shown in the two image slots.
        assertEquals(2, photos.size());
        assertEquals(photos, profile.imageList);
        assertShows(profile, R.id.imageView6, photos.get(0));
        assertShows(profile, R.id.imageView5, photos.get(1));
        assertEquals("Pieter van Wyk", text(profile, R.id.textView16));
        assertEquals("Ayesha Patel", text(profile, R.id.textView17));
        assertEquals("", text(profile, R.id.textView18));
        // The feed is expected to be newest first and to include the photo-less post, while the
        // other account's post stays out.
        assertEquals(Arrays.asList("third", "second", "first"), feed(profile));
    }

    @Test
    public void editProfileSavesDetailsAndNewPictureAndTheProfileShowsThem() throws Exception {
        StandInServer server = Backend.server();
        // Unlike the first test, the session comes from Backend.signedIn, so no login screen is
        // built.
        long me = Backend.signedIn(server, "10002");
        long thandi = Backend.account(server, "10001", "secret1");
        Backend.befriend(server, thandi, me);
        Backend.call(server, me, "POST", "api/profile/update", "{\"employeeID\":" + me + ",\"dob\":\"1980-01-01\",\"hobbies\":\"Golf\"}");
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        Backend.settle();

        profile.findViewById(R.id.imageView2).performClick();
        // The Intent is kept because the edit screen's result is later delivered back against it.
        Intent toEdit = next(profile, ProfileEdit.class);
        ProfileEdit edit = Robolectric.buildActivity(ProfileEdit.class, toEdit).setup().get();
        assertEquals("1980-01-01", ((EditText) edit.findViewById(R.id.edtDate)).getText().toString());
        assertEquals("Golf", ((EditText) edit.findViewById(R.id.edtHobby)).getText().toString());
        edit.findViewById(R.id.imgPic).performClick();
        // getNextStartedActivityForResult pops the picker request started by clicking the picture.
        // The same request is reused for each simulated answer below.
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        shadowOf(edit).receiveResult(pick, Activity.RESULT_CANCELED, null);   // the user backs out of the picker
        assertNull(edit.pictureBitmap);
        // The cursor has only an _id column and one row, so it offers no file path for the
        // picture.
        RoboCursor noPath = new RoboCursor();   // a provider without a file path column
        noPath.setColumnNames(Arrays.asList("_id"));
        noPath.setResults(new Object[][]{{1}});
        shadowOf(edit.getContentResolver()).setCursor(Uri.parse("content://photos/1"), noPath);
        // Both URIs are answered RESULT_OK, yet neither yields a bitmap. The loop shows that a
        // missing path column and a missing cursor each leave pictureBitmap null.
        for (String uri : new String[]{"content://photos/1", "content://nowhere/1"}) {   // nowhere answers no cursor
            shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse(uri)));
            assertNull(edit.pictureBitmap);
        }
        edit.findViewById(R.id.imgPic).performClick();
        // A real 64 by 48 JPEG written by picture() is the first answer expected to load a bitmap.
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(picture(edit, 64, 48)));
        ((EditText) edit.findViewById(R.id.edtDate)).setText("1981-02-03");
        ((EditText) edit.findViewById(R.id.edtWhere)).setText("Pretoria");
        ((EditText) edit.findViewById(R.id.edtRelationship)).setText("Single");
        ((EditText) edit.findViewById(R.id.edtHobby)).setText("Chess");
        ((EditText) edit.findViewById(R.id.edtAbout)).setText("Paints cars");
        shadowOf(edit).clickMenuItem(R.id.tick);
        Backend.settle();
        // The activity finishes only after a successful save, so finishing here means the server
        // accepted the update.
        assertTrue(edit.isFinishing());

        String pic;
        synchronized (server.data) {
            pic = server.data.picture(server.data.employee(me));
            // The stored picture must differ from the server's default, proving the uploaded image
            // replaced it.
            assertNotEquals(server.data.defaultPicture(), pic);
        }
        // The saved picture URL is also expected in default shared preferences under "pic".
        assertEquals(pic, PreferenceManager.getDefaultSharedPreferences(profile).getString("pic", null));
        // Delivers the edit screen's result code and Intent back to the waiting profile, as the
        // framework would on return. The text asserts that follow check that the profile refreshed
        // from it.
        shadowOf(profile).receiveResult(toEdit, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertEquals("1981-02-03", text(profile, R.id.textView14));
        assertEquals("Pretoria", text(profile, R.id.textView12));
        assertEquals("Single", text(profile, R.id.textView11));
        assertEquals("Chess", text(profile, R.id.textView13));
        assertEquals("Paints cars", text(profile, R.id.textView15));
        assertShows(profile, R.id.imageView, pic);

        // A freshly built profile has no result to read, so these values can only come from the
        // server, which shows that the update persisted.
        ProfileActivity again = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        Backend.settle();
        assertEquals("Pretoria", text(again, R.id.textView12));
        assertEquals("Paints cars", text(again, R.id.textView15));
    }

    @Test
    public void aSaveAnsweredWithAServerErrorWarnsAndLetsTheUserSaveAgain() throws Exception {
        Backend.signedIn(Backend.server(), "10002");
        ProfileEdit edit = Robolectric.buildActivity(ProfileEdit.class, new Intent()).setup().get();
        MenuItem tick = new RoboMenuItem(R.id.tick);
        // Port 0 makes the JDK bind a free loopback port. Every request gets status 500, and a
        // length of -1 means no response body is sent.
        HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        failing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        failing.start();
        // The previous value is kept so the finally block can restore it, clearing the property if
        // it was unset before. Later tests then reach their own server again.
        String port = System.getProperty("standin.port");
        System.setProperty("standin.port", String.valueOf(failing.getAddress().getPort()));   // the app's calls now reach it
        try {
            edit.onOptionsItemSelected(tick);
            Backend.settle();
        } finally {
            if (port == null) System.clearProperty("standin.port"); else System.setProperty("standin.port", port);
            failing.stop(0);
        }
        // After the failure, the progress bar must be hidden and the tick enabled again, so the
        // user can retry. The screen stays open and shows the connection warning.
        assertEquals(View.GONE, edit.findViewById(R.id.progressBar2).getVisibility());
        assertTrue(tick.isEnabled());
        assertFalse(edit.isFinishing());
        assertNotNull(Views.byText(edit.getWindow().getDecorView(), "Please check your internet connection."));
    }

    @Test
    public void viewAllOpensTheGalleryOfAllOwnPictures() throws Exception {
        StandInServer server = Backend.server();
        long me = Backend.signedIn(server, "10003");
        long pieter = Backend.account(server, "10002", "secret1");
        Backend.befriend(server, pieter, me);
        // Four photo posts by me and one by a friend. The gallery must list exactly me's four
        // pictures, in the server's order, and none of the friend's.
        for (int i = 1; i <= 4; i++) post(server, me, "photo " + i, true);
        post(server, pieter, "his photo", true);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        Backend.settle();

        profile.findViewById(R.id.textView10).performClick();
        ImageGalleryActivity gallery = Robolectric.buildActivity(ImageGalleryActivity.class, next(profile, ImageGalleryActivity.class)).setup().get();
        Backend.settle();
        // Both sides are read under the data lock so the server list cannot change mid-comparison.
        synchronized (server.data) {
            assertEquals(4, server.data.employee(me).account.photos.size());
            assertEquals(server.data.employee(me).account.photos, gallery(gallery));
        }
    }

    @Test
    public void aFriendsProfileShowsPhotosFriendsGalleryAndFeedAndANonFriendsShowsNeither() throws Exception {
        StandInServer server = Backend.server();
        long me = Backend.signedIn(server, "10001");
        long pieter = Backend.account(server, "10002", "secret1");
        long ayesha = Backend.account(server, "10003", "secret1");
        long sipho = Backend.account(server, "10004", "secret1");
        // me and ayesha are each friends of pieter, but not of each other. So pieter's profile
        // should list both as friends.
        Backend.befriend(server, me, pieter);
        Backend.befriend(server, ayesha, pieter);
        // The i != 2 condition leaves "pieter 2" without a photo, giving 3 photos against 4 feed
        // posts.
        for (int i = 1; i <= 4; i++) post(server, pieter, "pieter " + i, i != 2);
        post(server, ayesha, "ayesha", true);
        post(server, sipho, "sipho", true);
        // The sipho account sends a follower request to me without becoming a friend. Its profile
        // is used as the non-friend case.
        Backend.call(server, sipho, "GET", "api/followers/request/" + sipho + "/" + me, null);
        List<String> photos;
        synchronized (server.data) {
            photos = new ArrayList<>(server.data.employee(pieter).account.photos);
        }

        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        Backend.settle();
        profile.findViewById(R.id.textView101).performClick();
        FriendGalleryActivity contacts = Robolectric.buildActivity(FriendGalleryActivity.class, next(profile, FriendGalleryActivity.class)).setup().get();
        Backend.settle();
        RecyclerView grid = contacts.findViewById(R.id.imageList);
        // Without a measure and layout pass, the RecyclerView binds no view holders, and
        // findViewHolderForAdapterPosition would return null.
        layout(grid);
        assertEquals("Pieter van Wyk", ((TextView) grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.textView38)).getText().toString());
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imageView26).performClick();
        ProfileTwoActivity friend = Robolectric.buildActivity(ProfileTwoActivity.class, next(contacts, ProfileTwoActivity.class)).setup().get();
        Backend.settle();
        assertEquals("Pieter van Wyk", text(friend, R.id.textView2));
        assertEquals(3, photos.size());
        assertShows(friend, R.id.imageView6, photos.get(0));
        assertShows(friend, R.id.imageView5, photos.get(1));
        assertShows(friend, R.id.imageView4, photos.get(2));
        assertEquals("Thandi Mokoena", text(friend, R.id.textView16));
        assertEquals("Ayesha Patel", text(friend, R.id.textView17));
        // All four posts appear newest first, including the photo-less one, even though only three
        // pictures exist.
        assertEquals(Arrays.asList("pieter 4", "pieter 3", "pieter 2", "pieter 1"), feed(friend));
        friend.findViewById(R.id.textView10).performClick();
        ImageGalleryActivity more = Robolectric.buildActivity(ImageGalleryActivity.class, next(friend, ImageGalleryActivity.class)).setup().get();
        Backend.settle();
        assertEquals(photos, gallery(more));

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Backend.settle();
        ViewPager pager = home.findViewById(R.id.pager);
        // The FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>",
        // which is how page 2's fragment is found after it is created.
        pager.setCurrentItem(2);
        Backend.settle();
        FollowersFragment followers = (FollowersFragment) home.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + pager.getId() + ":2");
        layout(followers.feedList);
        followers.feedList.findViewHolderForAdapterPosition(1).itemView.performClick();   // Sipho's request
        ProfileTwoActivity stranger = Robolectric.buildActivity(ProfileTwoActivity.class, next(home, ProfileTwoActivity.class)).setup().get();
        Backend.settle();
        assertEquals("Sipho Dlamini", text(stranger, R.id.textView2));
        // For a non-friend, both the photo and friend sections are GONE and the feed is empty.
        assertEquals(View.GONE, stranger.findViewById(R.id.cntPhotos).getVisibility());
        assertEquals(View.GONE, stranger.findViewById(R.id.cntFriends).getVisibility());
        assertTrue(feed(stranger).isEmpty());
    }

    // ------------------------------------------------------------------ helpers

    private static void post(StandInServer server, long me, String text, boolean photo) throws Exception {
        // The JSON is built by string concatenation, and photo posts add a fixed imageData value.
        // The text is inserted as it is, so callers pass plain text.
        Backend.call(server, me, "POST", "api/posts/create", "{\"employeeID\":" + me + ",\"description\":\"" + text + "\""
                + (photo ? ",\"imageData\":\"/9j/QUJD\\n\"" : "") + "}");
    }

    private static Intent next(Activity from, Class<?> expected) {
        // Pops the next started Intent. If nothing was started, the shadow returns null and the
        // next line throws.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void assertShows(Activity activity, int id, String url) {
        SimpleDraweeView view = activity.findViewById(id);
        // Passes when the controller's string form contains the URL. The failure message prints
        // both values.
        assertTrue(view.getController() + " shows " + url, String.valueOf(view.getController()).contains(url));
    }

    private static void layout(RecyclerView rv) {
        // The fixed 1080 by 1920 size gives the list room to lay out its visible items.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
    }

    private static List<String> gallery(Activity activity) {
        // Reads the adapter's model list directly, so the comparison is against what the gallery
        // was given, not what was drawn.
        return ((ImageGalleryAdapter) ((RecyclerView) activity.findViewById(R.id.imageList)).getAdapter()).model;
    }

    /** A JPEG of that size, saved in the device's pictures as a camera would. */
    private static Uri picture(Activity activity, int width, int height) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "pick.jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // The insert gives a content Uri. The DATA column queried next holds the file path
        // assigned to that row.
        Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Cursor row = activity.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        row.moveToFirst();
        File file = new File(row.getString(0));
        row.close();
        // The parent directory may not exist yet, so it is created before writing.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // A blank bitmap of the requested size, compressed to JPEG at quality 90, is enough
            // for the picker code to decode.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return uri;
    }

    private static List<String> feed(Activity activity) {
        BusinessFeeedFragment fragment = (BusinessFeeedFragment) ((AppCompatActivity) activity)
                .getSupportFragmentManager().findFragmentById(R.id.fragment4);
        List<String> out = new ArrayList<>();
        // A fragment whose adapter is not yet set yields an empty list. Null entries in the model
        // are skipped, so only real posts' descriptions are returned.
        if (fragment.adapter != null) for (PostOutputModel p : fragment.adapter.model) if (p != null) out.add(p.description);
        return out;
    }
}
