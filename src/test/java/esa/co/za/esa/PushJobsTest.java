/*
 * Drives MyFirebaseMessagingService with hand-built RemoteMessage objects and checks what each
 * push leaves behind. It looks at rows in the application's DaoSession tables, broadcast intents
 * recorded on the application's Robolectric shadow, dialogs on HomeActivity, reloaded lists on
 * Home's tabs and the titles on the notifications screen. Each test gets a server from
 * Backend.server() and the application from RuntimeEnvironment in setUp. Tests that open Home sign
 * an employee in first, and they call Backend.settle() between a push and its assertions. The
 * helpers push, fragment, descriptions, pull and notifications turn a push or a gesture into one
 * call and read the results back out of views and adapters.
 */
package esa.co.za.esa;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import esa.co.za.greendao.DaoSession;
import esa.co.za.grendao.FollowerNotifications;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Pushes as Firebase delivers them to MyFirebaseMessagingService, and what the app does with them. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
    /**
     * A new one for each test from setUp; its lists are only read while synchronized on
     * server.data, as in firstFollowId and the group lookup.
     */
    private StandInServer server;
    /**
     * Cast to ESAApplication so the tests can read its daoSession directly.
     */
    private ESAApplication app;

    @Before
    public void setUp() {
        server = Backend.server();
        app = (ESAApplication) RuntimeEnvironment.getApplication();
    }

    @Test
    public void eachKindIsStoredInItsTableAndBroadcastAbusesShowOnHome() throws Exception {
        // Seven kinds, each pushed twice with ids 1 and 2 and sent times 1000 and 2000; abuses is
        // pushed only later, once Home is open, because its result is read from a dialog.
        for (String kind : Arrays.asList("business", "social", "follower", "chat", "event", "comment", "group")) {
            push(kind, 1, "First " + kind, "one", 1000);
            push(kind, 2, "Second " + kind, "two", 2000);
        }
        DaoSession dao = app.daoSession;
        // Each count is 2 because the two ids within a kind differ; a repeated id updates its row
        // instead, as the follower test shows.
        assertEquals(Arrays.asList(2L, 2L, 2L, 2L, 2L, 2L, 2L), Arrays.asList(
                dao.getBusinessNotificationsDao().count(), dao.getSocialNotificationsDao().count(),
                dao.getFollowerNotificationsDao().count(), dao.getChatNotificationsDao().count(),
                dao.getEventNotificationsDao().count(), dao.getCommentNotificationsDao().count(),
                dao.getGroupNotificationDao().count()));
        // Row 2 of the group table holds the second push's title, so the id from the data map
        // becomes the row key.
        assertEquals("Second group", dao.getGroupNotificationDao().load(2L).getTitle());
        List<String> actions = new ArrayList<>();
        // The shadow records broadcasts in send order across the whole loop.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        String comment = MyFirebaseMessagingService.actionComment;
        // Business, social, follower and chat each broadcast their own action twice, while event,
        // comment and group all broadcast actionComment, which gives six comment entries in a row.
        assertEquals(Arrays.asList(MyFirebaseMessagingService.actionBusiness, MyFirebaseMessagingService.actionBusiness,
                MyFirebaseMessagingService.actionSocial, MyFirebaseMessagingService.actionSocial,
                MyFirebaseMessagingService.actionFollower, MyFirebaseMessagingService.actionFollower,
                MyFirebaseMessagingService.actionChat, MyFirebaseMessagingService.actionChat,
                comment, comment, comment, comment, comment, comment), actions);

        // Abuse pushes need a signed-in employee with Home showing, since their body is read back
        // as the latest dialog's message.
        Backend.signedIn(server, "10001");
        Robolectric.buildActivity(HomeActivity.class).setup();
        Backend.settle();
        push("abuses", 3, "Abuse", "Your post was reported", 3000);
        Backend.settle();
        assertEquals("Your post was reported", message());
        // The second abuse must show its own text, so each abuse push brings up a new dialog
        // rather than leaving the first as the latest.
        push("abuses", 4, "Abuse", "Your comment was removed", 4000);
        Backend.settle();
        assertEquals("Your comment was removed", message());
    }

    @Test
    public void aFollowerPushForAStoredIdUpdatesThatRow() {
        push("follower", 5, "Follow request", "Pieter wants to follow you", 1000);
        // Same id 5 as the push before; the later one replaces title, message and sent time in
        // that row instead of adding a second row.
        push("follower", 5, "New follower", "Pieter follows you", 2000);
        app.daoSession.clear();   // read back what was saved, as after a restart

        assertEquals(1, app.daoSession.getFollowerNotificationsDao().count());
        FollowerNotifications row = app.daoSession.getFollowerNotificationsDao().load(5L);
        assertEquals("New follower", row.getTitle());
        assertEquals("Pieter follows you", row.getMessage());
        // The stored sent time comes back as a Date whose millisecond value is the second push's
        // 2000.
        assertEquals(2000, row.getSentTime().getTime());
    }

    @Test
    public void onHomeBusinessSocialAndFollowerPushesReloadTheirTabAndAChatPushReloadsTheChats() throws Exception {
        long me = Backend.signedIn(server, "10001");
        long colleague = Backend.account(server, "10002", "secret2");
        Backend.call(server, colleague, "GET", "api/followers/request/" + colleague + "/" + me, null);
        Backend.call(server, me, "GET", "api/followers/accept/" + me + "/" + firstFollowId(), null);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Backend.settle();
        BusinessFeeedFragment business = fragment(home, BusinessFeeedFragment.class);
        // The social tab holds its feed as a child BusinessFeeedFragment under R.id.fragment, so
        // fragment alone cannot find it and both feeds are read with the same descriptions helper.
        BusinessFeeedFragment social = (BusinessFeeedFragment) fragment(home, SocialFeedFragment.class)
                .getChildFragmentManager().findFragmentById(R.id.fragment);
        // The business feed starts empty because the posts are created only after Home has loaded.
        assertEquals(0, business.adapter.getItemCount());

        Backend.call(server, colleague, "POST", "api/group/create", "{\"title\":\"Plant news\",\"isBusiness\":true}");
        long group;
        // Read under the same lock as every other access to server.data here.
        synchronized (server.data) {
            group = server.data.groups.get(0).id;
        }
        // One post goes into a business group and the other has no groupID, so a business push
        // must bring in only the first and a social push only the second.
        Backend.call(server, colleague, "POST", "api/posts/create", "{\"groupID\":" + group + ",\"description\":\"Plant closed Friday\"}");
        Backend.call(server, colleague, "POST", "api/posts/create", "{\"description\":\"Braai on Saturday\"}");
        push("business", 1, "Plant news", "Plant closed Friday", 1000);
        Backend.settle();
        assertEquals(Arrays.asList("Plant closed Friday"), descriptions(business));
        // Still empty after the business push: that push does not reload the social tab.
        assertEquals(Arrays.asList(), descriptions(social));
        push("social", 2, "Pieter van Wyk", "Braai on Saturday", 2000);
        Backend.settle();
        assertEquals(Arrays.asList("Braai on Saturday"), descriptions(social));

        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(2);
        Backend.settle();
        // Page 2 was selected first, then FollowersFragment is looked up.
        FollowersFragment followers = fragment(home, FollowersFragment.class);
        assertEquals(0, followers.model.requestedFriends.size());
        long other = Backend.account(server, "10003", "secret3");
        // The third account's request is made after the list loaded empty, so only the reload
        // caused by the follower push can bring it in.
        Backend.call(server, other, "GET", "api/followers/request/" + other + "/" + me, null);
        push("follower", 3, "Follow request", "Ayesha wants to follow you", 3000);
        Backend.settle();
        // The requester's full name comes from the server's data for account 10003, not from the
        // push body.
        assertEquals("Ayesha Patel", followers.model.requestedFriends.get(0).employeeFriendName);

        // The accepted follow makes the colleague the first entry in the chats list.
        MyChatsAdapter chats = (MyChatsAdapter) fragment(home, MyChatsFragment.class).chatsList.getAdapter();
        assertNull(chats.model.get(0).chat);   // a friend without messages yet
        // Sent through the chat hub's POST route with a JSON array of recipient id and text.
        Backend.call(server, colleague, "POST", "signalr/ChatHub/SendChatMessage", "[" + me + ",\"Lunch?\"]");
        push("chat", 4, "Pieter van Wyk", "Lunch?", 4000);
        Backend.settle();
        // The adapter is read afresh, so the check holds whether the reload updates the old
        // adapter or sets a new one.
        chats = (MyChatsAdapter) fragment(home, MyChatsFragment.class).chatsList.getAdapter();
        assertEquals("Lunch?", chats.model.get(0).chat.message);
    }

    @Test
    public void aFollowerPushWhoseReloadIsAnsweredAfterHomeClosedCrashesNothing() throws Exception {
        Backend.signedIn(server, "10001");
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        ((ViewPager) home.get().findViewById(R.id.pager)).setCurrentItem(2);
        Backend.settle();
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions that no thread handles are collected instead of ending the run; the previous
        // handler is restored in finally so later tests are not affected.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            synchronized (server.data) {   // the followers reload waits for the server while Home closes
                push("follower", 1, "Follow request", "Ayesha wants to follow you", 1000);
                // Running the main looper lets the push start the followers reload, whose server
                // answer has to wait for the lock held here.
                shadowOf(Looper.getMainLooper()).idle();
                // Home is destroyed while the lock is still held, so the reload's answer can only
                // arrive after destroy.
                home.pause().stop().destroy();
            }
            // Leaving the synchronized block releases the lock, and settle then lets the late
            // answer reach the destroyed Home.
            Backend.settle();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // Any exception thrown while handling that late answer would be in crashes.
        assertEquals(Arrays.asList(), crashes);
    }

    @Test
    public void theNotificationsScreenListsStoredPushesNewestFirstAndRefreshingATabClearsItsKind() throws Exception {
        Backend.signedIn(server, "10001");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Backend.settle();
        // Sent times are not in push order (business 5000, chat 4000, event 3000, comment 2000,
        // social 1000), which yields the expected newest-first list.
        push("event", 1, "Event moved", "to Friday", 3000);
        push("business", 2, "Plant news", "Plant closed", 5000);
        push("social", 3, "New post", "Braai", 1000);
        push("chat", 4, "New message", "Lunch?", 4000);
        push("comment", 5, "New comment", "Nice", 2000);
        Backend.settle();
        assertEquals(Arrays.asList("Plant news", "New message", "Event moved", "New comment", "New post"), notifications(home));

        // The business and social lists are pulled, then page 3 is selected before MyChatsFragment
        // is looked up and pulled.
        pull((SwipeRefreshLayout) fragment(home, BusinessFeeedFragment.class).getView().findViewById(R.id.swipeContainer));
        pull((SwipeRefreshLayout) fragment(home, SocialFeedFragment.class).getView().findViewById(R.id.swipeRoot));
        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(3);
        Backend.settle();
        pull(fragment(home, MyChatsFragment.class).swipeContainer);
        Backend.settle();
        // Only the event and comment rows are left, still newest first: 3000 then 2000.
        assertEquals(Arrays.asList("Event moved", "New comment"), notifications(home));
    }

    /**
     * Builds a new service for each push and hands it a message whose data map holds the type, the
     * id as text and an eid fixed at 7, with a notification carrying title and body and the given
     * sent time. Since no instance is kept, whatever a push does must show up in the database,
     * broadcasts or views.
     */
    private static void push(String type, long id, String title, String body, long sentTime) {
        Map<String, String> data = new HashMap<>();
        data.put("type", type);
        data.put("id", String.valueOf(id));
        data.put("eid", "7");
        // create() runs the service's onCreate before onMessageReceived is called directly.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(
                new RemoteMessage("firebase", data, new RemoteMessage.Notification(title, body), sentTime));
    }

    /**
     * Id of the first follow on the server, read under the data lock; the test calls it right
     * after the only follow request.
     */
    private long firstFollowId() {
        synchronized (server.data) {
            return server.data.follows.get(0).id;
        }
    }

    /**
     * Returns the first fragment in Home's own fragment manager that is an instance of type,
     * subclasses included, and fails the test if there is none. Child fragments are not searched.
     */
    private static <T extends Fragment> T fragment(HomeActivity home, Class<T> type) {
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " on Home");
    }

    private static List<String> descriptions(BusinessFeeedFragment feed) {
        List<String> out = new ArrayList<>();
        // A null adapter yields an empty list rather than an exception.
        for (int i = 0; feed.adapter != null && i < feed.adapter.getItemCount(); i++) {
            if (feed.adapter.model.get(i) != null) {   // null is the "loading more" row
                out.add(feed.adapter.model.get(i).description);
            }
        }
        return out;
    }

    /** What a pull on the list does: the layout calls its refresh listener. */
    private static void pull(SwipeRefreshLayout swipe) throws Exception {
        // The listener sits in SwipeRefreshLayout's private mListener field, so this reflection
        // depends on that field name in the support library.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    /** Opens the notifications screen from Home's menu and reads its titles, top to bottom. */
    private static List<String> notifications(HomeActivity home) {
        // The menu click only records an intent on Home; the screen is then built from that intent
        // here.
        shadowOf(home).clickMenuItem(R.id.menu_notifications);
        Activity screen = Robolectric.buildActivity(TrueNotificationsActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        RecyclerView list = screen.findViewById(R.id.notificationList);
        // The list is measured and laid out at 1080 by 5000 pixels so that every row gets a view
        // holder; a row outside that area would have none, and findViewHolderForAdapterPosition
        // would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.txtTitle)).getText().toString());
        }
        return titles;
    }

    private static String message() {
        // Message text of the newest dialog; this throws a NullPointerException if no dialog has
        // been shown.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }
}
