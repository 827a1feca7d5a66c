/*
 * Drives Home and its feed fragments under Robolectric against a server reached through the
 * Backend helper. The tests cover the post form, the business and social feeds with paging,
 * refresh and search, likes, shares, reports, comments, media and group links. Each test seeds
 * accounts and posts with Backend.call, starts Home, picks a pager tab with feed() and then works
 * the views. Backend.settle and main-looper idling let background calls and delayed page displays
 * finish before each assertion. Server state is read only inside synchronized (server.data), and
 * the StreetGeocoder shadow gives every location one fixed address.
 */
package esa.co.za.esa;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import esa.co.za.models.PostOutputModel;
import standin.Data;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home's business and social feeds, the post form, likes, shares, reports and comments. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h960dp", shadows = FeedJobsTest.StreetGeocoder.class)
public class FeedJobsTest {

    /** The device's geocoder, which needs the network: every place is on Main Road. */
    @Implements(Geocoder.class)
    public static class StreetGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.ENGLISH);
            address.setAddressLine(0, "12 Main Road");
            return Collections.singletonList(address);
        }
    }

    private StandInServer server;
    /**
     * Account IDs from Backend, compared later with authorID, likes, tagged lists and report
     * authors.
     */
    private long me, pieter;

    /** I (10001) am signed in on this device; Pieter (10002) is my friend. */
    @Before
    public void meAndMyFriend() throws Exception {
        // Order matters: the server must exist before accounts, and the device user is signed in
        // before Home is built so Home opens as that account.
        server = Backend.server();
        me = Backend.signedIn(server, "10001");
        pieter = Backend.account(server, "10002", "secret1");
        // The friendship makes the friend's timeline posts part of the social feed; posts by
        // accounts outside it stay hidden.
        Backend.befriend(server, pieter, me);
    }

    // ------------------------------------------------------------------ job 1: write a post

    @Test
    public void aPostWithLocationAndTagsGoesToTheTopAndAnEmptyOneIsNotSent() throws Exception {
        // Seeded before Home starts, so the first page already holds it. It is why the empty send
        // leaves exactly one post on the server and why the new post ends up at index 1 of the
        // server list.
        post(pieter, null, "Pieter's post");
        // Granted before Home is built, so the location step later in this test runs with the
        // permission already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        HomeActivity home = home();
        // Tab 1 is the social feed; the post form sits above it in the same parent fragment.
        BusinessFeeedFragment feed = feed(home, 1);
        View form = form(feed);

        // A send with an empty text must change nothing: no new post, the send button stays usable
        // and no snackbar appears.
        form.findViewById(R.id.imageView17).performClick();
        Backend.settle();
        synchronized (server.data) {
            assertEquals(1, server.data.posts.size());
        }
        assertTrue(form.findViewById(R.id.imageView17).isEnabled());
        assertNull(snackbar(home));

        ((EditText) form.findViewById(R.id.editText)).setText("Lunch at the canteen");
        // Opens the tag popup; pick then chooses the friend by display name, which becomes the
        // post's single tagged ID.
        form.findViewById(R.id.floatingActionButton3).performClick();
        pick("Pieter van Wyk");
        // Starts the location request. The network provider is enabled before the fix is simulated
        // so the fix is delivered to the request.
        form.findViewById(R.id.floatingActionButton2).performClick();
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(-26.2041);
        here.setLongitude(28.0473);
        LocationManager locations = (LocationManager) home.getSystemService(Activity.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locations).simulateLocation(here);
        Backend.settle();
        assertEquals("@12 Main Road", text(form, R.id.textView33));
        assertEquals(" #Pieter van Wyk", text(form, R.id.textView34));
        assertEquals(View.VISIBLE, form.findViewById(R.id.mapView).getVisibility());

        form.findViewById(R.id.imageView17).performClick();
        Backend.settle();
        // The confirmation shows in a dialog, so its message is read from the latest dialog's
        // decor view.
        assertEquals("Your post has been successfully submitted.", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message));
        synchronized (server.data) {
            // Index 1 because the seeded post holds index 0.
            Data.Post p = server.data.posts.get(1);
            assertEquals(me, p.authorID);
            // Doubles are compared with a 1e-6 tolerance.
            assertEquals(28.0473, p.lng, 1e-6);
            assertEquals(Collections.singletonList(pieter), p.tagged);
        }
        // A successful send clears the text box.
        assertEquals("", text(form, R.id.editText));
        FeedAdapter.ViewHolder top = row(feed, 0);
        // The new post goes to the top because both feeds list newest first.
        assertEquals(Arrays.asList("Lunch at the canteen", "Pieter's post"), descriptions(feed));
        // On the card the location and tag parts are joined into one line.
        assertEquals("@12 Main Road #Pieter van Wyk", top.txtLocationTags.getText().toString());
        assertEquals(View.VISIBLE, top.mapLocation.getVisibility());
    }

    @Test
    public void aPostWithAPictureFromTheGalleryAndOneFromTheCamera() throws Exception {
        HomeActivity home = home();
        BusinessFeeedFragment feed = feed(home, 1);
        View form = form(feed);
        // A MediaStore row is inserted so that a content Uri exists; its DATA column then gives
        // the file path the picture must be written to.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "lunch.jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Uri picture = home.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Cursor cursor = home.getContentResolver().query(picture, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        cursor.moveToFirst();
        File file = new File(cursor.getString(0));
        cursor.close();
        // The parent folder may not exist yet in Robolectric's file system, and FileOutputStream
        // fails without it.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // A real 64 by 48 JPEG is written, so decoding the picked Uri yields an image.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }

        form.findViewById(R.id.btnAttach).performClick();
        pick("Image");
        // The "Image" choice must start an ACTION_PICK intent; its result is handed back with the
        // inserted Uri as data.
        Intent gallery = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        shadowOf(home).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picture));
        // The picked picture shows as a preview in the form until the post is sent.
        assertEquals(View.VISIBLE, form.findViewById(R.id.imageView27).getVisibility());
        send(form, "From the gallery");
        form.findViewById(R.id.btnAttach).performClick();
        pick("Camera");
        Intent camera = shadowOf(home).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // With no EXTRA_OUTPUT, ACTION_IMAGE_CAPTURE returns a small bitmap in the "data" extra,
        // so the result here carries a 32 by 32 bitmap that way.
        shadowOf(home).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888)));
        send(form, "From the camera");

        synchronized (server.data) {
            // Each of the two posts must carry exactly one media item, whichever route the picture
            // came by.
            assertEquals(1, server.data.posts.get(0).media.size());
            assertEquals(1, server.data.posts.get(1).media.size());
            assertEquals(3, server.data.images.size());
        }
        // Sending hides the preview again.
        assertEquals(View.GONE, form.findViewById(R.id.imageView27).getVisibility());
        assertEquals(Arrays.asList("From the camera", "From the gallery"), descriptions(feed));
        // Each card's picture strip holds that post's single picture.
        assertEquals(1, row(feed, 0).imgSlide.getAdapter().getItemCount());
        assertEquals(1, row(feed, 1).imgSlide.getAdapter().getItemCount());
    }

    // ------------------------------------------------------------------ jobs 2 and 3: the feeds

    @Test
    public void businessFeedNewestFirstPagesToTheEndRefreshesAndSearches() throws Exception {
        // Posts in a business group are what the business feed lists.
        long group = businessGroup(pieter, "Paint Shop");
        // Twenty-three posts give pages of 10, 10 and 3. Post 5 alone holds "canteen" so that
        // searches have exactly one match.
        for (int i = 1; i <= 23; i++) {
            post(pieter, group, i == 5 ? "Notice 5 canteen closed" : "Notice " + i);
        }
        // A timeline post without a group must never reach the business feed, so the total stays
        // 23.
        post(me, null, "Not business");
        HomeActivity home = home();
        BusinessFeeedFragment feed = feed(home, 0);

        assertEquals(10, descriptions(feed).size());
        assertEquals("Notice 23", descriptions(feed).get(0));
        // The card's title is the group's title, not the author's name.
        assertEquals("Paint Shop", row(feed, 0).txtName.getText().toString());
        // Reaching the last row of a page loads the next one: 10 rows become 20.
        scrollTo(feed, 9);
        assertEquals(20, descriptions(feed).size());
        scrollTo(feed, 19);
        // After the third page of 3 rows, index 22 holds the oldest post.
        assertEquals("Notice 1", descriptions(feed).get(22));
        // Scrolling to the end twice after the last page must add nothing, neither repeated posts
        // nor a loading row left behind.
        scrollTo(feed, 22);
        scrollTo(feed, 22);
        assertEquals(23, feed.adapter.getItemCount());

        post(pieter, group, "Notice 24");
        // A pull drops the loaded pages and starts again from page one, so 24 posts show as 10
        // with the newest on top.
        pull(feed);
        assertEquals(10, descriptions(feed).size());
        assertEquals("Notice 24", descriptions(feed).get(0));
        scrollTo(feed, 9);
        assertEquals(20, descriptions(feed).size());

        SearchView search = search(home);
        search.setQuery("canteen", true);
        later();
        assertEquals(Collections.singletonList("Notice 5 canteen closed"), descriptions(feed));
        // A search with no match shows a snackbar and keeps the previous results on screen.
        search.setQuery("nothing", true);
        Backend.settle();
        assertEquals("No results found", snackbar(home));
        assertEquals(Collections.singletonList("Notice 5 canteen closed"), descriptions(feed));
        // Clearing the query without submitting restores the whole feed.
        search.setQuery("", false);
        later();
        assertEquals("Notice 24", descriptions(feed).get(0));
    }

    @Test
    public void socialFeedShowsMineAndMyFriendsNewestFirstRefreshesAndSearches() throws Exception {
        // This account is nobody's friend yet, so its post must stay out of the social feed.
        long ayesha = Backend.account(server, "10003", "secret1");
        post(me, null, "Mine first");
        post(ayesha, null, "Not a friend");
        post(pieter, null, "Braai on Friday");
        post(me, null, "Mine second");
        HomeActivity home = home();
        BusinessFeeedFragment feed = feed(home, 1);

        // Own posts and the friend's posts are interleaved by creation, newest first.
        assertEquals(Arrays.asList("Mine second", "Braai on Friday", "Mine first"), descriptions(feed));
        SearchView search = search(home);
        search.setQuery("braai", true);
        later();
        assertEquals(Collections.singletonList("Braai on Friday"), descriptions(feed));
        search.setQuery("", false);
        later();
        post(pieter, null, "Newest");
        // A pull after a search shows the full feed with the newest post added.
        pull(feed);
        assertEquals(Arrays.asList("Newest", "Mine second", "Braai on Friday", "Mine first"), descriptions(feed));
    }

    // ------------------------------------------------------------------ job 4: like, share, report

    @Test
    public void likeAndUnlikeFollowTheServer() throws Exception {
        long ayesha = Backend.account(server, "10003", "secret1");
        // The third account is the friend's friend only, and it likes post 1 directly on the
        // server after the card was drawn.
        Backend.befriend(server, pieter, ayesha);
        post(pieter, null, "Like me");
        HomeActivity home = home();
        FeedAdapter.ViewHolder card = row(feed(home, 1), 0);
        assertEquals("0 Like(s)", card.txtLike.getText().toString());
        Backend.call(server, ayesha, "GET", "api/posts/like/" + ayesha + "/1", null);

        // The card read 0 likes; after a tap it reads 2, so the count comes from the server's
        // reply and not from adding one on the device.
        card.btnLike.performClick();
        Backend.settle();
        assertEquals("2 Like(s)", card.txtLike.getText().toString());
        assertEquals(home.getString(R.string.liked), card.txtLikeH.getText().toString());
        // A second tap unlikes: the count drops to 1 and the label goes back to the plain "like"
        // string.
        card.btnLike.performClick();
        Backend.settle();
        assertEquals("1 Like(s)", card.txtLike.getText().toString());
        assertEquals(home.getString(R.string.like), card.txtLikeH.getText().toString());
        synchronized (server.data) {
            // Only the third account's like remains on the server.
            assertEquals(Collections.singleton(ayesha), server.data.post(1).likes);
        }
    }

    @Test
    public void shareAPostToMyTimelineASecondShareIsRefused() throws Exception {
        post(pieter, null, "First");
        post(pieter, null, "Second");
        HomeActivity home = home();
        BusinessFeeedFragment feed = feed(home, 1);

        // Row 0 is the second post, being the newer.
        FeedAdapter.ViewHolder second = row(feed, 0);
        second.btnShare.performClick();
        Backend.settle();
        assertEquals("Post has been shared to your timeline", snackbar(home));
        // The share count on that card goes up once the server accepts the share.
        assertEquals("1 Share(s)", second.txtShare.getText().toString());

        // Shares post 1 straight on the server, so the app only learns of it from the server's
        // refusal.
        Backend.call(server, me, "GET", "api/feed/share/" + me + "/1", null);   // shared on another device
        row(feed, 1).btnShare.performClick();
        Backend.settle();
        assertEquals("Post has already been shared", snackbar(home));
        synchronized (server.data) {
            // Two originals plus two shares. The app's share became post 3 and points at post 2.
            assertEquals(4, server.data.posts.size());
            assertEquals(Long.valueOf(2), server.data.post(3).sharedFrom);
        }
    }

    @Test
    public void reportAPostWithAReasonOnceAndNotWithAnEmptyReason() throws Exception {
        post(pieter, null, "Rude words");
        HomeActivity home = home();
        FeedAdapter.ViewHolder card = row(feed(home, 1), 0);

        // An empty reason sends nothing to the server.
        report(card, "");
        synchronized (server.data) {
            assertEquals(0, server.data.abuseReports.size());
        }
        report(card, "Offensive");
        assertEquals("Post has been reported", snackbar(home));
        // A second report of the same post is refused and the stored reason stays the first one.
        report(card, "Still offensive");
        assertEquals("You have already reported this post", snackbar(home));
        synchronized (server.data) {
            assertEquals(1, server.data.abuseReports.size());
            assertEquals("Offensive", server.data.abuseReports.get(0).reason);
            assertEquals(me, server.data.abuseReports.get(0).employeeID);
        }
    }

    // ------------------------------------------------------------------ job 5: comments

    @Test
    public void commentReplyInItsThreadLikeACommentAndTheFeedFollowsOnReturn() throws Exception {
        post(pieter, null, "Comment here");
        HomeActivity home = home();
        BusinessFeeedFragment feed = feed(home, 1);

        // The comment button starts CommentActivity for a result; the captured intent is used to
        // build that screen, since Robolectric does not launch it.
        row(feed, 0).btnComment.performClick();
        ShadowActivity.IntentForResult open = shadowOf(home).getNextStartedActivityForResult();
        CommentActivity comments = comment(open.intent, "Nice one");
        CommentAdapter.ViewHolder first = commentRow(comments, 0);
        assertEquals("Nice one", first.txtChat.getText().toString());
        first.btnLike.performClick();
        Backend.settle();
        // Liking a comment is confirmed in a snackbar on the comment screen.
        assertEquals("Comment Liked", snackbar(comments));

        // Reply opens a second comment screen for the thread, titled "Replies", that lists the
        // parent comment first and then its replies.
        first.btnReply.performClick();
        ShadowActivity.IntentForResult thread = shadowOf(comments).getNextStartedActivityForResult();
        CommentActivity replies = comment(thread.intent, "Thanks");
        assertEquals("Replies", replies.getTitle().toString());
        assertEquals("Nice one", commentRow(replies, 0).txtChat.getText().toString());
        assertEquals("Thanks", commentRow(replies, 1).txtChat.getText().toString());
        synchronized (server.data) {
            // Comment 1 holds the device user's like, and comment 2 is stored as a reply to
            // comment 1.
            assertEquals(Collections.singleton(me), server.data.comment(1).likes);
            assertEquals(Long.valueOf(1), server.data.comment(2).parentID);
        }

        // Activities built separately are not linked, so results are handed back by hand,
        // innermost screen first: replies to comments, then comments to Home.
        shadowOf(comments).callOnActivityResult(thread.requestCode, shadowOf(replies).getResultCode(), shadowOf(replies).getResultIntent());
        shadowOf(home).callOnActivityResult(open.requestCode, shadowOf(comments).getResultCode(), shadowOf(comments).getResultIntent());
        Backend.settle();
        assertEquals("1 Comments", row(feed, 0).txtComment.getText().toString());
        // On return the feed reloads the post, and its youComment flag is set.
        assertTrue(feed.adapter.model.get(0).youComment);
        // The first comment screen now lists the reply under its parent.
        CommentAdapter.ViewHolder reply = commentRow(comments, 1);
        assertEquals("Thanks", reply.txtChat.getText().toString());
        // Read more on the reply opens the thread with the same parentCommentID that the reply
        // button used.
        reply.btnReadMore.performClick();
        assertEquals(thread.intent.getSerializableExtra("parentCommentID"),
                shadowOf(comments).getNextStartedActivityForResult().intent.getSerializableExtra("parentCommentID"));
    }

    // ------------------------------------------------------------------ jobs 6 and 7: media, group

    @Test
    public void picturesOpenFullScreenAndAVideoPlaysInItsCard() throws Exception {
        post(pieter, null, "Three pictures");
        post(pieter, null, "A clip");
        String clip = server.baseUrl() + "videos/clip.mp4";
        // Media lists are edited directly on the server under its lock, before Home loads them.
        synchronized (server.data) {
            server.data.post(1).media.addAll(Collections.nCopies(3, server.data.defaultPicture()));
            server.data.post(2).media.add(clip);
        }
        // ShadowMediaPlayer needs media info registered for a data source before it can be
        // prepared; this gives the clip a 5000 ms length and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(clip)),
                new ShadowMediaPlayer.MediaInfo(5000, 0));
        HomeActivity home = home();
        BusinessFeeedFragment feed = feed(home, 1);

        // Row 0 is the clip post, being the newer.
        FeedAdapter.ViewHolder video = row(feed, 0);
        Backend.settle();
        assertEquals(View.VISIBLE, video.vidPostCont.getVisibility());
        // Taps the first ImageButton found inside the video view; the video must then be playing.
        find(video.vidPost, ImageButton.class).performClick();
        assertTrue(video.vidPost.isPlaying());

        RecyclerView pictures = row(feed, 1).imgSlide;
        assertEquals(3, pictures.getAdapter().getItemCount());
        // Tapping the second picture opens a dialog whose pager holds all three pictures and
        // starts on index 1.
        pictures.findViewHolderForAdapterPosition(1).itemView.performClick();
        ViewPager viewer = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ViewPager.class);
        assertEquals(3, viewer.getAdapter().getCount());
        assertEquals(1, viewer.getCurrentItem());
    }

    @Test
    public void tappingAGroupPostsTitleOpensTheGroup() throws Exception {
        long group = businessGroup(pieter, "Paint Shop");
        post(pieter, group, "Overalls are in");
        HomeActivity home = home();

        // The title of a group post's card opens GroupActivity; the default of -1 makes a missing
        // groupID extra fail the assertion.
        row(feed(home, 0), 0).txtName.performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(GroupActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(group, open.getLongExtra("groupID", -1));
    }

    // ------------------------------------------------------------------ rules the feed rests on

    @Test
    public void aFeedOfOnePostPagesFromThatPostNotAgainFromTheTop() throws Exception {
        post(me, null, "Only one");
        BusinessFeeedFragment feed = feed(home(), 1);
        // Row 0 is also the last row, so it may trigger a next-page load; the list must still hold
        // the one post once.
        scrollTo(feed, 0);
        assertEquals(Collections.singletonList("Only one"), descriptions(feed));
    }

    @Test
    public void aShareHasACardOfItsOwnWithTheSharerAboveTheOriginal() throws Exception {
        long ayesha = Backend.account(server, "10003", "secret1");
        Backend.befriend(server, pieter, ayesha);
        post(ayesha, null, "Ayesha's news");
        // The friend shares the third account's post, so the share reaches the device user's feed
        // through the friend.
        Backend.call(server, pieter, "GET", "api/feed/share/" + pieter + "/1", null);
        post(pieter, null, "Plain");
        BusinessFeeedFragment feed = feed(home(), 1);

        // A plain post uses view type 0 and its layout has no sharer field, so that view is null.
        assertEquals(0, feed.adapter.getItemViewType(0));
        assertNull(row(feed, 0).txtNameShare);
        FeedAdapter.ViewHolder shared = row(feed, 1);
        // A share uses view type 2: the sharer's name sits above the original author's name and
        // text.
        assertEquals(2, feed.adapter.getItemViewType(1));
        assertEquals("Pieter van Wyk", shared.txtNameShare.getText().toString());
        assertEquals("Ayesha Patel", shared.txtName.getText().toString());
        assertEquals("Ayesha's news", shared.txtDesc.getText().toString());
    }

    @Test
    public void aSearchForATicketNumberFindsOnlyThatTicket() throws Exception {
        long group = businessGroup(pieter, "Paint Shop");
        post(pieter, group, "Ticket #5 fixed");
        post(pieter, group, "Ticket 6 open");
        HomeActivity home = home();
        BusinessFeeedFragment feed = feed(home, 0);

        // "#5" must match only the post that contains it literally, not the one holding "6".
        search(home).setQuery("#5", true);
        later();
        assertEquals(Collections.singletonList("Ticket #5 fixed"), descriptions(feed));
    }

    @Test
    public void aSearchThatArrivesWhileTheFeedIsDrawnReplacesItCleanly() throws Exception {
        long group = businessGroup(pieter, "Paint Shop");
        for (int i = 1; i <= 10; i++) {
            post(pieter, group, i == 5 ? "Notice 5 canteen closed" : "Notice " + i);
        }
        HomeActivity home = home();
        BusinessFeeedFragment feed = feed(home, 0);
        scrollTo(feed, 9);

        search(home).setQuery("canteen", true);
        // Lets the background search finish while its result waits on the main thread, so the
        // scroll below happens before the result is applied.
        loaded();
        feed.feedList.scrollBy(0, -1000);   // the user scrolls meanwhile
        later();
        // The result replaces the whole list: one row, with no leftover rows from the feed.
        assertEquals(Collections.singletonList("Notice 5 canteen closed"), descriptions(feed));
    }

    @Test
    public void aPageThatFailsToLoadLeavesNoLoadingRowAndPagingGoesOn() throws Exception {
        long group = businessGroup(pieter, "Paint Shop");
        for (int i = 1; i <= 12; i++) {
            post(pieter, group, "News " + i);
        }
        HomeActivity home = home();
        BusinessFeeedFragment feed = feed(home, 0);

        // With the network off, the next-page load fails; finally turns it back on even if a step
        // inside throws.
        Backend.offline(server, true);
        try {
            // Reaching row 9 asks for page two, which fails.
            row(feed, 9);
            Backend.settle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));   // a failed page shows as late as a page
        } finally {
            Backend.offline(server, false);
        }
        assertEquals("Please check your internet connection.", snackbar(home));
        // Still 10 rows and no null entry, meaning no loading row stays behind after the failure.
        assertEquals(10, descriptions(feed).size());
        assertFalse(descriptions(feed).contains(null));
        row(feed, 0);
        // Paging works again once online: 12 rows, with the oldest at index 11.
        scrollTo(feed, 9);
        assertEquals("News 1", descriptions(feed).get(11));
    }

    @Test
    public void aRecycledCardShowsItsOwnPostsLikeAndSharesThatPost() throws Exception {
        post(pieter, null, "Shared news");
        // Post 1 is shared on the server by the device user, creating post 2; posts 3 to 8 are
        // then each created and liked by that user.
        Backend.call(server, me, "GET", "api/feed/share/" + me + "/1", null);   // shared on another device
        for (int i = 3; i <= 8; i++) {
            post(pieter, null, "Liked news " + i);
            Backend.call(server, me, "GET", "api/posts/like/" + me + "/" + i, null);
        }
        HomeActivity home = home();
        BusinessFeeedFragment feed = feed(home, 1);
        // The top card is a liked post, so it shows "Liked".
        assertEquals("Liked", ((FeedAdapter.ViewHolder) feed.feedList.findViewHolderForAdapterPosition(0)).txtLikeH.getText().toString());

        // Scrolling in small steps makes the RecyclerView reuse holders of liked cards, unlike a
        // jump with scrollToPosition.
        FeedAdapter.ViewHolder card = scrollDown(feed, 7);
        assertEquals("Shared news", card.txtDesc.getText().toString());
        // The reused card must take the grey tint and "Like" label of its own, unliked post.
        assertEquals(home.getResources().getColor(R.color.lightGreyText2), card.btnLike.getBackgroundTintList().getDefaultColor());
        assertEquals("Like", card.txtLikeH.getText().toString());
        // The post was already shared, so tapping share must not create a ninth post.
        card.btnShare.performClick();
        Backend.settle();
        synchronized (server.data) {
            assertEquals(8, server.data.posts.size());
        }
    }

    @Test
    public void aRecycledCardShowsOnlyItsOwnPostsMedia() throws Exception {
        String clip = server.baseUrl() + "videos/clip.mp4";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(clip)),
                new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Post 1 carries a non-picture file, posts 2 to 5 a picture and posts 6 to 9 the clip.
        post(pieter, null, "The menu");
        for (int i = 2; i <= 9; i++) {
            post(pieter, null, i <= 5 ? "A picture" : "A clip");
        }
        synchronized (server.data) {
            server.data.post(1).media.add(server.baseUrl() + "files/menu");
            for (int i = 2; i <= 9; i++) {
                server.data.post(i).media.add(i <= 5 ? server.data.defaultPicture() : clip);
            }
        }
        HomeActivity home = home();
        BusinessFeeedFragment feed = feed(home, 1);

        // Newest first, rows 0 to 3 are clips, rows 4 to 7 pictures and row 8 the file post. So
        // rows 4 to 7 show the picture strip, row 8 shows none and no row here shows the video
        // box, even when reusing a video card.
        for (int i = 4; i <= 8; i++) {
            FeedAdapter.ViewHolder card = scrollDown(feed, i);
            Backend.settle();
            assertEquals(i < 8 ? View.VISIBLE : View.GONE, card.imgSlide.getVisibility());
            assertEquals(View.GONE, card.vidPostCont.getVisibility());
        }
    }

    @Test
    public void theBusinessFeedShownAgainShowsItsSpinnerAndPages() throws Exception {
        long group = businessGroup(pieter, "Paint Shop");
        for (int i = 1; i <= 12; i++) {
            post(pieter, group, "Notice " + i);
        }
        HomeActivity home = home();
        BusinessFeeedFragment feed = feed(home, 0);
        ViewPager pager = home.findViewById(R.id.pager);
        // Moving to tab 3 and back makes the business feed show again.
        pager.setCurrentItem(3, false);
        Backend.settle();

        pager.setCurrentItem(0, false);
        SwipeRefreshLayout swipe = feed.getView().findViewById(R.id.swipeContainer);
        // Coming back starts a reload with the refresh spinner running; the spinner stops once the
        // page is shown.
        assertTrue(swipe.isRefreshing());
        later();
        assertFalse(swipe.isRefreshing());
        assertEquals(10, descriptions(feed).size());
        scrollTo(feed, 9);
        assertEquals("Notice 1", descriptions(feed).get(11));
    }

    @Test
    public void homeLeavesNoRefreshReceiverBehindWhenItCloses() throws Exception {
        // Kept as a controller so the activity can be paused, stopped and destroyed below.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        Backend.settle();
        HomeActivity home = controller.get();
        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(3);
        Backend.settle();

        controller.pause().stop().destroy();
        // After destroy, no receiver may remain registered for any of the four refresh actions.
        for (String action : Arrays.asList("BUSINESS_REFRESH", "SOCIAL_REFRESH", "FOLLOWER_REFRESH", MyFirebaseMessagingService.actionChatRefresh)) {
            assertFalse(action, shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(action)));
        }
    }

    // ------------------------------------------------------------------ helpers

    private static HomeActivity home() throws InterruptedException {
        // setup runs create, start, resume and visible; settling then lets Home's first loads
        // finish.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Backend.settle();
        return home;
    }

    /** The feed of Home's tab 0 (business) or 1 (social), shown, its first page settled. */
    private static BusinessFeeedFragment feed(HomeActivity home, int tab) throws InterruptedException {
        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(tab);
        Backend.settle();
        // FragmentPagerAdapter tags its pages "android:switcher:" plus the pager ID and the
        // position, so the page is looked up by that tag.
        Fragment page = home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab);
        // Tab 0's page is the feed itself; tab 1's page holds the feed as a child at
        // R.id.fragment.
        BusinessFeeedFragment feed = (BusinessFeeedFragment) (tab == 0 ? page : page.getChildFragmentManager().findFragmentById(R.id.fragment));
        // Scrolling to row 0 waits for the first page and any page it triggers.
        scrollTo(feed, 0);
        return feed;
    }

    /** The post form above the social feed. */
    private static View form(BusinessFeeedFragment feed) {
        // The form is a sibling of the social feed in the same parent, so this works only for the
        // tab 1 feed.
        return feed.getParentFragment().getChildFragmentManager().findFragmentById(R.id.fragment2).getView();
    }

    /**
     * Types the text, taps send and waits for the upload and the feed update.
     */
    private static void send(View form, String text) throws InterruptedException {
        ((EditText) form.findViewById(R.id.editText)).setText(text);
        form.findViewById(R.id.imageView17).performClick();
        Backend.settle();
    }

    /** Taps Home's search icon. */
    private static SearchView search(HomeActivity home) {
        // Main-thread work queued for 100 ms runs first, before the toolbar menu is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        MenuItem item = ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().findItem(R.id.app_bar_search);
        // Expanding the action view creates the SearchView, which is then returned for queries.
        item.expandActionView();
        return (SearchView) item.getActionView();
    }

    /** Scrolls the feed to a row and lets the window lay it out. */
    private static FeedAdapter.ViewHolder row(BusinessFeeedFragment feed, int i) {
        // Returns null if the row is not laid out after the 50 ms idle.
        feed.feedList.scrollToPosition(i);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return (FeedAdapter.ViewHolder) feed.feedList.findViewHolderForAdapterPosition(i);
    }

    /** Scrolls to a row and waits for the page that this may load. */
    private static void scrollTo(BusinessFeeedFragment feed, int i) throws InterruptedException {
        row(feed, i);
        later();
    }

    /** Lets a load finish, the window lay out the feed (which may ask for the next page) and that page show (after 2 s). */
    private static void later() throws InterruptedException {
        // Settle and idle alternate because each stage can start the next: a load lays out rows,
        // layout may request a page, and that page shows about 2 s later.
        Backend.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Backend.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        Backend.settle();
    }

    /** A pull on the feed: its refresh layout calls the fragment, its listener. */
    private static void pull(BusinessFeeedFragment feed) throws InterruptedException {
        // Goes to the top first, then calls onRefresh directly instead of simulating a swipe.
        row(feed, 0);
        feed.onRefresh();
        later();
    }

    /** Waits for the app's background calls but lets nothing they post to the main thread run yet. */
    private static void loaded() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The static AsyncTask.execute runs on the serial default executor, so the latch opens
        // only after earlier queued tasks have finished; the wait is capped at 120 s.
        AsyncTask.execute(done::countDown);
        done.await(120, TimeUnit.SECONDS);
    }

    /** Scrolls the feed down a little at a time, as a finger does, until the row shows. */
    private static FeedAdapter.ViewHolder scrollDown(BusinessFeeedFragment feed, int i) {
        // Each 100 px step is followed by 50 ms of idling so the list lays out and reuses holders
        // as a finger scroll would.
        while (feed.feedList.findViewHolderForAdapterPosition(i) == null) {
            feed.feedList.scrollBy(0, 100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return (FeedAdapter.ViewHolder) feed.feedList.findViewHolderForAdapterPosition(i);
    }

    private static List<String> descriptions(BusinessFeeedFragment feed) {
        List<String> out = new ArrayList<>();
        for (PostOutputModel p : feed.adapter.model) {
            // A model entry with no post, such as a loading row, is kept as null so tests can spot
            // it.
            out.add(p == null ? null : p.description);
        }
        return out;
    }

    private static void report(FeedAdapter.ViewHolder card, String reason) throws InterruptedException {
        // The card's menu button opens a popup; the report item is matched by its string resource.
        card.btnDots.performClick();
        pick(RuntimeEnvironment.getApplication().getString(R.string.report_post));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The reason goes into the first EditText in the dialog, and the positive button submits
        // it.
        find(dialog.getWindow().getDecorView(), EditText.class).setText(reason);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Backend.settle();
    }

    /** Opens the comment screen the intent starts and adds a comment there. */
    private static CommentActivity comment(Intent intent, String text) throws InterruptedException {
        // Built from the captured intent so the screen gets the same extras the app sent.
        CommentActivity activity = Robolectric.buildActivity(CommentActivity.class, intent).setup().get();
        Backend.settle();
        ((EditText) activity.findViewById(R.id.txtComment)).setText(text);
        activity.findViewById(R.id.btnSendComment).performClick();
        Backend.settle();
        return activity;
    }

    private static CommentAdapter.ViewHolder commentRow(CommentActivity activity, int i) {
        // Idles so the list lays out its rows before the holder is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return (CommentAdapter.ViewHolder) ((RecyclerView) activity.findViewById(R.id.comment_list)).findViewHolderForAdapterPosition(i);
    }

    /** Taps the item with that title in the popup menu on screen. */
    private static void pick(String title) {
        // The latest popup's ListView items are MenuItems, matched here by title text.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = find(popup.getContentView(), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(String.valueOf(((MenuItem) list.getAdapter().getItem(i)).getTitle()))) {
                list.performItemClick(null, i, 0);
                return;
            }
        }
        // A missing item fails the test with its title, rather than returning nothing.
        throw new AssertionError("no menu item " + title);
    }

    /** The text of the snackbar on screen, once the one before it has gone. */
    private static String snackbar(Activity activity) {
        // Idles 1 s so the previous snackbar can go before the tree is searched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        TextView found = null;
        // Breadth-first search of the decor view; the last matching view in that order is kept,
        // and null means no snackbar is showing.
        List<View> todo = new ArrayList<>(Collections.singletonList(activity.getWindow().getDecorView()));
        while (!todo.isEmpty()) {
            View v = todo.remove(0);
            if (v.getId() == android.support.design.R.id.snackbar_text) {
                found = (TextView) v;
            }
            for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
                todo.add(((ViewGroup) v).getChildAt(i));
            }
        }
        return found == null ? null : found.getText().toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first, root first; returns the first view of the type, or null if none.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private long businessGroup(long owner, String title) throws Exception {
        // The title goes into the JSON as it is, with isBusiness set so group posts reach the
        // business feed.
        Backend.call(server, owner, "POST", "api/group/create", "{\"title\":\"" + title + "\",\"isBusiness\":true}");
        synchronized (server.data) {
            // Returns the ID of the last group in the server list, which is the one just created.
            return server.data.groups.get(server.data.groups.size() - 1).id;
        }
    }

    /** A post as the author would make it in the app, on the timeline or in a group. */
    private void post(long author, Long group, String text) throws Exception {
        // The text is placed in the JSON as is, so it must hold no double quote or backslash;
        // groupID is sent only when a group is given.
        Backend.call(server, author, "POST", "api/posts/create",
                "{\"description\":\"" + text + "\"" + (group == null ? "" : ",\"groupID\":" + group) + "}");
    }
}
