/*
 * Robolectric tests that drive the followers and chats tabs of HomeActivity, the friends grid from
 * ProfileActivity, and InChatActivity against a StandInServer built by Backend. They check both
 * the rendered rows and the server's records. Each test seeds accounts, follow requests,
 * friendships and hub messages through Backend before building a screen, so the first load already
 * sees them. Backend.settle follows every action that reaches the server, so answers are on screen
 * before any assertion. Reads of server.data happen inside synchronized blocks on it, and two
 * tests hold that lock on purpose to keep the server from answering. The helpers find a tab's
 * fragment by its pager tag and lay lists out at a fixed size before reading their view holders.
 */
package esa.co.za.esa;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import standin.Data;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Followers and chats as employees use them: search and follow, answer requests, the friends grid, chatting, pull to refresh. */
@RunWith(RobolectricTestRunner.class)
public class FollowersChatJobsTest {
    /**
     * ViewPager page positions of the two tabs. home() passes them to setCurrentItem, and
     * fragment() builds the pager tag from them, so they must match the pager's page order.
     */
    private static final int FOLLOWERS = 2, CHATS = 3;

    @Test
    public void searchFromTheFollowersTabSendsAFollowRequestAndAnEmptySearchRestoresTheLists() throws Exception {
        StandInServer server = Backend.server();
        long me = Backend.signedIn(server, "10001");
        long pieter = Backend.account(server, "10002", "secret1");
        long ayesha = Backend.account(server, "10003", "secret1");
        // The colleague's request is made before Home is built, so the first load already shows it
        // under the Requests header.
        Backend.call(server, pieter, "GET", "api/followers/request/" + pieter + "/" + me, null);
        HomeActivity home = home(FOLLOWERS);
        RecyclerView list = list(home, FOLLOWERS, R.id.feed_list);
        // texts() skips ids a row lacks, so a header row adds only its section text and a person
        // row only its name.
        assertEquals(List.of("Requests", "Pieter van Wyk"), texts(list, R.id.txtSection, R.id.txtFollowerName));

        // The term matches only the second colleague, who has no follow with me yet, so the result
        // has a single row with a follow button.
        search(home, "patel");
        assertEquals(List.of("Ayesha Patel"), texts(list, R.id.txtFollowerName));
        row(list, 0).findViewById(R.id.btnFollow).performClick();
        Backend.settle();
        assertEquals("Follow request sent", snackbar(home));
        // The server stores the request as a Follow from me to her that is not yet accepted.
        synchronized (server.data) {
            Data.Follow follow = server.data.follow(me, ayesha);
            assertFalse(follow.accepted);
            assertEquals(ayesha, follow.toID);
        }
        // Tapping the same row again must not create a second request; the server's refusal shows
        // its own message instead.
        row(list, 0).findViewById(R.id.btnFollow).performClick();
        Backend.settle();
        assertEquals("Already requested or already friends", snackbar(home));

        // search() passes submit=false for an empty term, so only the change of query text has to
        // bring the full lists back.
        search(home, "");
        assertEquals(List.of("Requests", "Pieter van Wyk"), texts(list, R.id.txtSection, R.id.txtFollowerName));

        // A term with no hits shows the snackbar and must leave the previous rows untouched, not
        // empty the list.
        search(home, "nobody by this name");
        assertEquals("No results found", snackbar(home));
        assertEquals(List.of("Requests", "Pieter van Wyk"), texts(list, R.id.txtSection, R.id.txtFollowerName));
    }

    @Test
    public void theColleagueAcceptsOneRequestAndDeclinesAnotherThenBothSeeEachOtherAsFriends() throws Exception {
        StandInServer server = Backend.server();
        long thandi = Backend.account(server, "10001", "secret1");
        long sipho = Backend.account(server, "10004", "secret1");
        long ayesha = Backend.signedIn(server, "10003");
        // Both requests point at the signed-in account, which is the third one created.
        Backend.call(server, thandi, "GET", "api/followers/request/" + thandi + "/" + ayesha, null);
        Backend.call(server, sipho, "GET", "api/followers/request/" + sipho + "/" + ayesha, null);
        HomeActivity home = home(FOLLOWERS);
        RecyclerView list = list(home, FOLLOWERS, R.id.feed_list);
        RecyclerView chats = list(home, CHATS, R.id.chats_list);
        assertEquals(List.of("Requests", "Thandi Mokoena", "Sipho Dlamini"), texts(list, R.id.txtSection, R.id.txtFollowerName));
        // With no friendship yet the chats list has no rows (or no adapter, which texts() also
        // reports as empty).
        assertEquals(List.of(), texts(chats, R.id.txtName));

        // Row 0 is the Requests header, so row 1 is the first requester.
        row(list, 1).findViewById(R.id.btnAccept).performClick();
        Backend.settle();
        // Still row 1: accepting moved the first requester out of the Requests section, leaving
        // the second requester at position 1.
        row(list, 1).findViewById(R.id.btnDecline).performClick();
        Backend.settle();
        assertEquals(List.of("Friends", "Thandi Mokoena"), texts(list, R.id.txtSection, R.id.txtFollowerName));
        // Accepting also opens a conversation, so the new friend appears on the chats tab without
        // a reload.
        assertEquals(List.of("Thandi Mokoena"), texts(chats, R.id.txtName));
        synchronized (server.data) {
            assertTrue(server.data.friends(thandi, ayesha));
            // Declining deletes the follow record on the server rather than marking it refused.
            assertNull(server.data.follow(sipho, ayesha));
        }

        // Switching the stored employeeID signs in as the other side. commit() writes at once, so
        // the next HomeActivity loads that account's view.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putLong("employeeID", thandi).commit();
        HomeActivity thandis = home(FOLLOWERS);
        assertEquals(List.of("Friends", "Ayesha Patel"), texts(list(thandis, FOLLOWERS, R.id.feed_list), R.id.txtSection, R.id.txtFollowerName));
        assertEquals(List.of("Ayesha Patel"), texts(list(thandis, CHATS, R.id.chats_list), R.id.txtName));
    }

    @Test
    public void theFriendsGridListsTheFriendsAndATapOpensTheFriendsProfile() throws Exception {
        StandInServer server = Backend.server();
        long me = Backend.signedIn(server, "10001");
        // Two friends plus one more account that is no friend, which must stay out of the grid.
        long pieter = befriend(server, me, "10002");
        befriend(server, me, "10003");
        Backend.account(server, "10004", "secret1");

        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        Backend.settle();
        profile.findViewById(R.id.textView101).performClick();
        // Robolectric does not launch started activities itself, so the grid is built from the
        // intent the profile screen started.
        FriendGalleryActivity grid = Robolectric.buildActivity(FriendGalleryActivity.class,
                shadowOf(profile).getNextStartedActivity()).setup().get();
        Backend.settle();
        RecyclerView friends = grid.findViewById(R.id.imageList);
        assertEquals(List.of("Pieter van Wyk", "Ayesha Patel"), texts(friends, R.id.textView38));

        row(friends, 0).findViewById(R.id.textView38).performClick();
        Intent open = shadowOf(grid).getNextStartedActivity();
        assertEquals(ProfileTwoActivity.class.getName(), open.getComponent().getClassName());
        // The default of -1 makes a missing employeeID extra fail the check instead of matching.
        assertEquals(pieter, open.getLongExtra("employeeID", -1));
        assertEquals("Pieter van Wyk", open.getStringExtra("name"));
    }

    @Test
    public void chatsListTheConversationsAndAMessageSentGoesToTheFriendAndStays() throws Exception {
        StandInServer server = Backend.server();
        long me = Backend.signedIn(server, "10001");
        long ayesha = befriend(server, me, "10003");
        long sipho = befriend(server, me, "10004");
        // Four seeded messages: two from the first friend to me, my reply, then one from the
        // second friend, which is the newest.
        say(server, ayesha, me, "Morning!");
        say(server, me, ayesha, "Hi Ayesha");
        say(server, ayesha, me, "Lunch at one?");
        say(server, sipho, me, "Shift swap?");
        HomeActivity home = home(CHATS);
        RecyclerView chats = list(home, CHATS, R.id.chats_list);
        // The newest conversation comes first. Badges count messages received from that friend: 1
        // for the second friend, 2 for the first friend's two messages, while my reply is not
        // counted.
        assertEquals(List.of("Sipho Dlamini", "Shift swap?", "1", "Ayesha Patel", "Lunch at one?", "2"), chatRows(chats));

        // Row 1 is the older conversation with the first friend.
        row(chats, 1).performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        InChatActivity chat = Robolectric.buildActivity(InChatActivity.class, open).setup().get();
        Backend.settle();
        RecyclerView messages = chat.findViewById(R.id.in_chat_list);
        assertEquals(List.of("Morning!", "Hi Ayesha", "Lunch at one?"), texts(messages, R.id.txtChat));

        View send = chat.findViewById(R.id.imageView17);
        EditText text = chat.findViewById(R.id.editText);
        // Send with an empty box must add nothing; the server count of 5 below proves it.
        send.performClick();
        text.setText("Yes, see you there");
        send.performClick();
        // This is checked before settle: the message is listed as soon as it is sent, before the
        // server has answered.
        assertEquals(List.of("Morning!", "Hi Ayesha", "Lunch at one?", "Yes, see you there"), texts(messages, R.id.txtChat));
        Backend.settle();
        // The box is cleared only once the server has accepted the message.
        assertEquals("", text.getText().toString());
        synchronized (server.data) {
            // 5 = the four seeded messages plus this one, so the empty tap sent nothing.
            assertEquals(5, server.data.chats.size());
            Data.ChatMessage last = server.data.chats.get(4);
            assertEquals(me, last.fromID);
            assertEquals(ayesha, last.toID);
            assertEquals("Yes, see you there", last.message);
        }

        chat.onBackPressed();
        // Robolectric does not deliver results between activities, so the chat's result is handed
        // to Home by hand, which then reloads its chats.
        shadowOf(home).receiveResult(open, shadowOf(chat).getResultCode(), shadowOf(chat).getResultIntent());
        Backend.settle();
        // The conversation moves to the top with my message as its last line, and its badge is
        // hidden because the chat was read.
        assertEquals(List.of("Ayesha Patel", "Yes, see you there", "", "Sipho Dlamini", "Shift swap?", "1"), chatRows(chats));
        // Reopening with the same intent loads from the server, so this shows the message was
        // stored, not only shown locally.
        InChatActivity again = Robolectric.buildActivity(InChatActivity.class, open).setup().get();
        Backend.settle();
        assertEquals(List.of("Morning!", "Hi Ayesha", "Lunch at one?", "Yes, see you there"),
                texts(again.findViewById(R.id.in_chat_list), R.id.txtChat));

        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putLong("employeeID", ayesha).commit();
        // Seen from the friend's side, the badge counts my two messages to her: the earlier reply
        // and the new one.
        assertEquals(List.of("Thandi Mokoena", "Yes, see you there", "2"), chatRows(list(home(CHATS), CHATS, R.id.chats_list)));
    }

    @Test
    public void pullToRefreshOnBothTabsShowsWhatColleaguesDidMeanwhile() throws Exception {
        StandInServer server = Backend.server();
        long me = Backend.signedIn(server, "10001");
        long ayesha = befriend(server, me, "10003");
        long sipho = Backend.account(server, "10004", "secret1");
        HomeActivity home = home(FOLLOWERS);
        RecyclerView list = list(home, FOLLOWERS, R.id.feed_list);
        RecyclerView chats = list(home, CHATS, R.id.chats_list);
        assertEquals(List.of("Friends", "Ayesha Patel"), texts(list, R.id.txtSection, R.id.txtFollowerName));
        // A friend with no messages gives a row with an empty last line and a hidden badge, each
        // reported as "".
        assertEquals(List.of("Ayesha Patel", "", ""), chatRows(chats));

        // Both changes happen after the first load, so neither is listed until the pull.
        Backend.call(server, sipho, "GET", "api/followers/request/" + sipho + "/" + me, null);
        say(server, ayesha, me, "Did you see the memo?");
        pull(list);
        // After the pull the Requests section comes before the Friends section.
        assertEquals(List.of("Requests", "Sipho Dlamini", "Friends", "Ayesha Patel"), texts(list, R.id.txtSection, R.id.txtFollowerName));
        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(CHATS);
        pull(chats);
        // The badge counts the one message that arrived meanwhile.
        assertEquals(List.of("Ayesha Patel", "Did you see the memo?", "1"), chatRows(chats));
    }

    @Test
    public void pullToRefreshAnswered401StopsTheSpinnerOnBothTabs() throws Exception {
        StandInServer server = Backend.server();
        Backend.signedIn(server, "10001");
        HomeActivity home = home(FOLLOWERS);
        RecyclerView list = list(home, FOLLOWERS, R.id.feed_list);
        RecyclerView chats = list(home, CHATS, R.id.chats_list);

        server.reset();   // the server no longer knows me; pull checks that the spinner stops
        // pull() itself asserts that refreshing starts and then stops after the refused load, so
        // this test needs no assertions of its own.
        pull(list);
        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(CHATS);
        pull(chats);
    }

    @Test
    public void leavingTheChatsTabAndComingBackAddsNoChatsReloadReceiver() throws Exception {
        Backend.signedIn(Backend.server(), "10001");
        HomeActivity home = home(CHATS);
        // This is the count once the chats tab has been shown; a page change away and back must
        // not add another CHAT_REFRESH receiver, or the count would grow by one on each return.
        int receivers = chatsReloadReceivers();

        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(0);
        Backend.settle();
        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(CHATS);
        Backend.settle();
        assertEquals(receivers, chatsReloadReceivers());
    }

    @Test
    public void theChatScreenOpensAndSendsWhileTheServerIsBusyAndAMessageNotSentStaysInTheBox() throws Exception {
        StandInServer server = Backend.server();
        long me = Backend.signedIn(server, "10001");
        befriend(server, me, "10003");
        HomeActivity home = home(CHATS);
        row(list(home, CHATS, R.id.chats_list), 0).performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        InChatActivity chat;
        // The measured span covers only setup(), so the bound is on the screen opening, not on its
        // messages arriving.
        long start = System.nanoTime();
        synchronized (server.data) {   // the server answers nothing until the block ends
            chat = Robolectric.buildActivity(InChatActivity.class, open).setup().get();
            assertTrue("the screen waited for the server", System.nanoTime() - start < TimeUnit.SECONDS.toNanos(20));
        }
        Backend.settle();
        RecyclerView messages = chat.findViewById(R.id.in_chat_list);
        EditText text = chat.findViewById(R.id.editText);
        text.setText("Are you in today?");
        synchronized (server.data) {
            // The server cannot answer while the lock is held, so everything checked in this block
            // is the state before the answer.
            chat.findViewById(R.id.imageView17).performClick();
            assertEquals("Are you in today?", text.getText().toString());
            assertFalse(text.isEnabled());   // nothing typed meanwhile is lost when the box is cleared
            assertEquals(List.of("Are you in today?"), texts(messages, R.id.txtChat));
        }
        Backend.settle();
        // Once the answer arrives, the box is cleared and enabled again.
        assertEquals("", text.getText().toString());
        assertTrue(text.isEnabled());

        server.reset();   // the server no longer knows me: the next message is refused
        text.setText("Hello?");
        // The refused send is followed by settle so the failure is handled before the checks.
        chat.findViewById(R.id.imageView17).performClick();
        Backend.settle();
        // A message the server refused stays in the box for another try, and the list keeps only
        // the earlier message.
        assertEquals("Hello?", text.getText().toString());
        assertEquals(List.of("Are you in today?"), texts(messages, R.id.txtChat));
        assertEquals("Please check your internet connection.", snackbar(chat));
    }

    // ------------------------------------------------------------------ helpers

    /** Home, opened on the given tab, its first loads done. */
    private static HomeActivity home(int tab) throws InterruptedException {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The first settle covers the loads started by setup; the second covers any load started
        // by switching pages.
        Backend.settle();
        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(tab);
        Backend.settle();
        return home;
    }

    private static Fragment fragment(HomeActivity home, int tab) {
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>"; a page
        // never created gives null here, and list() would then throw.
        return home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab);
    }

    private static RecyclerView list(HomeActivity home, int tab, int id) {
        return fragment(home, tab).getView().findViewById(id);
    }

    /** Types the term into Home's toolbar search and submits it (an empty term clears the box). */
    private static void search(HomeActivity home, String term) throws InterruptedException {
        // The SearchView is the action view of the toolbar's app_bar_search item.
        SearchView box = (SearchView) ((Toolbar) home.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.app_bar_search).getActionView();
        // Submitting only non-empty terms means an empty term reaches the screen only as a change
        // of query text.
        box.setQuery(term, !term.isEmpty());
        Backend.settle();
    }

    private static View row(RecyclerView list, int position) {
        // Laying out first makes the list bind view holders. A position that is not laid out has
        // no holder, and reading itemView would then throw.
        layout(list);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void layout(View view) {
        // An exact 1080x1920 size gives the list room to bind the rows that fit, which covers the
        // short lists these tests use.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /** The texts of the given views in each row, in order. */
    private static List<String> texts(RecyclerView list, int... ids) {
        List<String> out = new ArrayList<>();
        // A list with no adapter set yet counts as having no rows.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            for (int id : ids) {
                TextView text = row.findViewById(id);
                if (text != null) out.add(text.getText().toString());
            }
        }
        return out;
    }

    /** A colleague's account that is friends with me (the colleague asked, I accepted); returns its id. */
    private static long befriend(StandInServer server, long me, String employeeNumber) throws Exception {
        long id = Backend.account(server, employeeNumber, "secret1");
        Backend.befriend(server, id, me);
        return id;
    }

    /** A chat message sent through the hub by another employee. */
    private static void say(StandInServer server, long from, long to, String message) throws Exception {
        // The hub call's body is a JSON array of the method's arguments, the recipient id then the
        // text, posted as the sender.
        Backend.call(server, from, "POST", "signalr/ChatHub/SendChatMessage", "[" + to + ",\"" + message + "\"]");
    }

    /** Per chat row: name, last message, unread badge ("" when hidden). */
    private static List<String> chatRows(RecyclerView chats) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < chats.getAdapter().getItemCount(); i++) {
            View row = row(chats, i);
            out.add(((TextView) row.findViewById(R.id.txtName)).getText().toString());
            out.add(((TextView) row.findViewById(R.id.txtChat)).getText().toString());
            // The badge is child 1 of the floatingActionButton5 group; when it is not visible the
            // row reports "" whatever text it holds.
            TextView badge = (TextView) ((ViewGroup) row.findViewById(R.id.floatingActionButton5)).getChildAt(1);
            out.add(badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "");
        }
        return out;
    }

    /**
     * Drags down on the list as a finger would. The layout then animates its spinner into place and
     * refreshes when the animation ends; Robolectric runs the animation but does not draw, so the
     * spinner's end of animation is delivered here.
     */
    private static void pull(RecyclerView list) throws Exception {
        // The list must be the direct child of the SwipeRefreshLayout, or the cast fails.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.getParent();
        layout(swipe);
        long t = SystemClock.uptimeMillis();
        // The finger goes down at y=100, then six moves of 150 px reach y=900 at times t+15
        // through t+90 ms, and it lifts at t+100, far enough to trigger a refresh.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 100, 0));
        for (int y = 150; y <= 900; y += 150) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y / 10, MotionEvent.ACTION_MOVE, 500, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 500, 900, 0));
        assertTrue(swipe.isRefreshing());
        // One second of main-looper time lets the spinner's move into place run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        // The spinner is whichever of the first two children is not the list.
        animationEnd.invoke(swipe.getChildAt(swipe.getChildAt(0) == list ? 1 : 0));
        Backend.settle();
        // After settle the load's answer, success or 401, must have turned refreshing off.
        assertFalse(swipe.isRefreshing());
    }

    /** How many receivers listen for the app's local CHAT_REFRESH broadcast. */
    private static int chatsReloadReceivers() throws Exception {
        // mActions is LocalBroadcastManager's private map from action name to its receiver
        // records; an action with no key has no receivers, hence the 0.
        Field actions = LocalBroadcastManager.class.getDeclaredField("mActions");
        actions.setAccessible(true);
        List<?> records = (List<?>) ((Map<?, ?>) actions.get(
                LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()))).get("CHAT_REFRESH");
        return records == null ? 0 : records.size();
    }

    private static String snackbar(Activity activity) {
        // Returns null when no snackbar has been shown in that window, so a missing message fails
        // an equality check instead of throwing.
        TextView text = activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }
}
