package esa.co.za.esa;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

import esa.co.za.grendao.BusinessNotifications;
import esa.co.za.grendao.ChatNotifications;
import standin.Data;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screens and adapters that the first commit used but did not hold. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private StandInServer server;
    private SharedPreferences pref;

    @Before
    public void setUp() {
        server = Backend.server();
        pref = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void logInStoresTheEmployeeAndOpensHomeRefusalsStayOnTheLoginScreen() throws Exception {
        Backend.account(server, "10001", "secret1");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText number = login.findViewById(R.id.editText2);
        EditText password = login.findViewById(R.id.editText3);

        number.setText("10001");
        login.clickLogin(null);
        assertEquals("Required", password.getError());

        password.setText("wrong1");
        login.clickLogin(null);
        Backend.settle();
        assertEquals("Incorrect employee number or password.", message(ShadowDialog.getLatestDialog()));
        assertFalse(pref.contains("employeeID"));

        password.setText("secret1");
        login.clickLogin(null);
        Backend.settle();
        assertEquals(HomeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(pref.getBoolean("remember", false));
        assertEquals("10001", pref.getString("employeeNumber", null));
        assertTrue(pref.getLong("employeeID", -1) > 0);
    }

    @Test
    public void homeShowsFourTabs() throws Exception {
        Backend.signedIn(server, "10001");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Backend.settle();
        TabLayout tabs = home.findViewById(R.id.tabs);
        assertEquals(4, tabs.getTabCount());
        assertEquals("Chats", tabs.getTabAt(3).getText().toString());
        assertEquals(4, ((ViewPager) home.findViewById(R.id.pager)).getAdapter().getCount());
    }

    @Test
    public void commentingOnAPostReturnsDidComment() throws Exception {
        long me = Backend.signedIn(server, "10001");
        long postID = new JsonParser().parse(Backend.call(server, me, "POST", "api/posts/create",
                "{\"description\":\"Canteen opens at eight\",\"employeeID\":" + me + "}")).getAsJsonObject().get("postID").getAsLong();

        Activity comments = Robolectric.buildActivity(CommentActivity.class,
                new Intent().putExtra("postID", postID)).setup().get();
        Backend.settle();
        ((EditText) comments.findViewById(R.id.txtComment)).setText("See you there");
        comments.findViewById(R.id.btnSendComment).performClick();
        Backend.settle();

        assertEquals(Activity.RESULT_OK, shadowOf(comments).getResultCode());
        assertTrue(shadowOf(comments).getResultIntent().getBooleanExtra("didComment", false));
        assertEquals(postID, shadowOf(comments).getResultIntent().getLongExtra("postID", -1));
        assertEquals(1, ((RecyclerView) comments.findViewById(R.id.comment_list)).getAdapter().getItemCount());
    }

    @Test
    public void editingAGroupSavesItsNewTitle() throws Exception {
        long me = Backend.signedIn(server, "10001");
        Backend.call(server, me, "POST", "api/group/create",
                "{\"title\":\"Runners\",\"description\":\"Tuesday runs\",\"employeeID\":" + me + ",\"invitedEmployees\":[]}");
        long groupID;
        synchronized (server.data) {
            groupID = server.data.groups.get(0).id;
        }

        Activity edit = Robolectric.buildActivity(EditGroupActivity.class,
                new Intent().putExtra("groupID", groupID)).setup().get();
        Backend.settle();
        EditText title = edit.findViewById(R.id.editText4);
        assertEquals("Runners", title.getText().toString());
        title.setText("Morning runners");
        shadowOf(edit).clickMenuItem(R.id.tick);
        Backend.settle();

        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        synchronized (server.data) {
            assertEquals("Morning runners", server.data.group(groupID).title);
        }
    }

    @Test
    public void creatingAnEventPostsItAsANewEvent() throws Exception {
        Backend.signedIn(server, "10001");
        Activity create = Robolectric.buildActivity(CreateEventActivity.class).setup().get();
        ((EditText) create.findViewById(R.id.editText4)).setText("Year-end party");
        ((TextView) create.findViewById(R.id.textView30)).setText("20/12/2030");
        ((TextView) create.findViewById(R.id.textView25)).setText("18:00");
        ((TextView) create.findViewById(R.id.textView32)).setText("20/12/2030");
        ((TextView) create.findViewById(R.id.textView31)).setText("23:00");
        shadowOf(create).clickMenuItem(R.id.tick);
        Backend.settle();

        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        synchronized (server.data) {
            assertEquals(1, server.data.events.size());
            assertEquals("Year-end party", server.data.events.get(0).title);
        }
    }

    @Test
    public void anEssCategoryListsItsItemsAndFiltersThem() throws Exception {
        Backend.signedIn(server, "10001");
        Data.EssCategory category = null;
        int items = 0, docs = 0;
        synchronized (server.data) {
            for (Data.EssCategory c : server.data.essCategories) {
                int n = 0, d = 0;
                for (Data.EssItem item : server.data.essItems) {
                    if (item.categoryID == c.contentCategoryID) {
                        n++;
                        d += "Doc".equals(item.contentType) ? 1 : 0;
                    }
                }
                if (d > 0 && d < n) {
                    category = c;
                    items = n;
                    docs = d;
                }
            }
        }
        Activity ess = Robolectric.buildActivity(ESSActivity.class, new Intent()
                .putExtra("categoryID", category.contentCategoryID).putExtra("categoryName", (CharSequence) category.name)).setup().get();
        Backend.settle();
        RecyclerView list = ess.findViewById(R.id.ess_list);
        assertEquals(items, list.getAdapter().getItemCount());

        shadowOf(ess).clickMenuItem(R.id.ess_doc);
        assertEquals(docs, list.getAdapter().getItemCount());
        shadowOf(ess).clickMenuItem(R.id.ess_all);
        assertEquals(items, list.getAdapter().getItemCount());
    }

    @Test
    public void redeemingPointsLowersTheTotal() throws Exception {
        Backend.signedIn(server, "10001");
        long before;
        synchronized (server.data) {
            before = server.data.balance(server.data.employee("10001"));
        }
        Activity points = Robolectric.buildActivity(MyPointsActivity.class).setup().get();
        ShadowDialog.getLatestDialog().dismiss();   // the OTP question, answered in the points jobs
        RecyclerView list = points.findViewById(R.id.ess_list);
        row(list, 0).performClick();   // "Redeem Points"
        Backend.settle();

        AlertDialog redeem = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText amount = findEditText(redeem.getWindow().getDecorView());
        amount.setText("100");
        redeem.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Backend.settle();

        synchronized (server.data) {
            assertEquals(before - 100, server.data.balance(server.data.employee("10001")));
        }
        assertTrue(message(ShadowDialog.getLatestDialog()).contains(String.valueOf(before - 100)));
    }

    @Test
    public void acceptingAFollowRequestMakesFriends() throws Exception {
        long me = Backend.signedIn(server, "10001");
        long colleague = Backend.account(server, "10002", "secret2");
        Backend.call(server, colleague, "GET", "api/followers/request/" + colleague + "/" + me, null);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(2);
        Backend.settle();
        RecyclerView list = followersList(home);
        View request = null;
        for (int i = 0; i < list.getAdapter().getItemCount() && request == null; i++) {
            View accept = row(list, i).findViewById(R.id.btnAccept);
            request = accept != null && accept.getVisibility() == View.VISIBLE ? accept : null;
        }
        request.performClick();
        Backend.settle();

        assertTrue(Backend.call(server, colleague, "GET", "api/followers/listmyfriends/" + colleague, null).contains("\"employeeFriendID\":" + me));
    }

    @Test
    public void aChatListsItsMessagesOldestFirst() throws Exception {
        long me = Backend.signedIn(server, "10001");
        long friend = Backend.account(server, "10002", "secret2");
        Backend.call(server, friend, "POST", "signalr/ChatHub/SendChatMessage", "[" + me + ",\"Lunch?\"]");
        Backend.call(server, me, "POST", "signalr/ChatHub/SendChatMessage", "[" + friend + ",\"Yes, at one\"]");

        Activity chat = Robolectric.buildActivity(InChatActivity.class, new Intent()
                .putExtra("employeeFriendID", friend).putExtra("name", "Colleague")).setup().get();
        Backend.settle();
        ChatsAdapter adapter = (ChatsAdapter) ((RecyclerView) chat.findViewById(R.id.in_chat_list)).getAdapter();
        assertEquals(2, adapter.getItemCount());
        assertEquals("Lunch?", adapter.model.get(0).message);
        assertEquals("Yes, at one", adapter.model.get(1).message);
    }

    @Test
    public void storedNotificationsAreListedNewestFirst() {
        ESAApplication app = (ESAApplication) RuntimeEnvironment.getApplication();
        app.daoSession.getBusinessNotificationsDao().insert(new BusinessNotifications(1, "Older", "a post", 2L, new Date(1000), false));
        app.daoSession.getChatNotificationsDao().insert(new ChatNotifications(2, "Newer", "a message", 3L, new Date(2000), false));

        Activity notifications = Robolectric.buildActivity(TrueNotificationsActivity.class).setup().get();
        RecyclerView list = notifications.findViewById(R.id.notificationList);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Newer", ((TextView) row(list, 0).findViewById(R.id.txtTitle)).getText().toString());
        assertEquals("Older", ((TextView) row(list, 1).findViewById(R.id.txtTitle)).getText().toString());
    }

    static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static RecyclerView followersList(HomeActivity home) {
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FollowersFragment) {
                return fragment.getView().findViewById(R.id.feed_list);
            }
        }
        assertNull("no followers tab", home);
        return null;
    }
}
