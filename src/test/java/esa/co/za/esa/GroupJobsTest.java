/*
 * Robolectric tests of the group screens: MyGroupsActivity, CreateGroupActivity, GroupActivity,
 * EditGroupActivity and MembersActivity, all run against a StandInServer. signIn builds a fresh
 * server before each test, signs in the first account and makes three more, whose ids serve as
 * owners, members and friends. Groups are seeded through group(), which posts api/group/create as
 * the owner and reads the new group's id back from server.data. A screen started by another is
 * built from the intent that screen started, and results go back through receiveResult. Lists are
 * laid out tall enough for every row to bind before rows() and checks() read them, and picture
 * picks are answered with a content URI backed by a RoboCursor.
 */
package esa.co.za.esa;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import esa.co.za.models.PostOutputModel;
import standin.Data;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The group jobs, driven through the app's screens against the stand-in backend; "me" is 10001. */
@RunWith(RobolectricTestRunner.class)
public class GroupJobsTest {

    /**
     * JUnit makes a new instance for each test, so these fields hold only the server and ids that
     * signIn made for the current test.
     */
    private StandInServer server;
    private long me, pieter, ayesha, sipho;

    @Before
    public void signIn() throws Exception {
        server = Backend.server();
        me = Backend.signedIn(server, "10001");
        pieter = Backend.account(server, "10002", "secret1");
        ayesha = Backend.account(server, "10003", "secret1");
        sipho = Backend.account(server, "10004", "secret1");
    }

    @Test
    public void myGroupsFromHomesMenuListsBusinessThenSocialGroupsMarkingMine() throws Exception {
        // Two business and three social groups. The last one has me neither as owner nor as
        // member, so it must not be listed.
        group(pieter, "Sales", true, "Targets");
        group(sipho, "Marketing", true, "Campaigns");
        group(me, "Runners", false, "Sunday runs", ayesha);
        group(ayesha, "Chess", false, "Moves", me);
        group(sipho, "Poker", false, "Not for me", pieter);

        ActivityController<MyGroupsActivity> list = myGroups();
        assertEquals(Arrays.asList("Business", "Marketing", "Sales", "Social", "Chess", "Runners *"), rows(groupList(list.get())));
    }

    @Test
    public void createGroupRefusesAMissingTitleThenSendsTitleDescriptionPicturesAndInvitedFriends() throws Exception {
        Backend.befriend(server, me, pieter);
        // The two friendships are made in opposite directions, and both friends must still be
        // listed.
        Backend.befriend(server, ayesha, me);
        ActivityController<MyGroupsActivity> list = myGroups();
        Views.byText(list.get().getWindow().getDecorView(), "New group").performClick();
        // The screen is started for a result, so the intent comes from the for-result queue.
        Intent intent = shadowOf(list.get()).getNextStartedActivityForResult().intent;
        CreateGroupActivity create = Robolectric.buildActivity(CreateGroupActivity.class, intent).setup().get();
        Backend.settle();
        RecyclerView friends = layout(create.findViewById(R.id.friendsList));
        assertEquals(Arrays.asList("Pieter van Wyk", "Ayesha Patel"), rows(friends));

        // With no title the tick must leave the screen open and create nothing on the server.
        shadowOf(create).clickMenuItem(R.id.tick);
        Backend.settle();
        assertFalse(create.isFinishing());
        synchronized (server.data) {
            assertTrue(server.data.groups.isEmpty());
        }

        ((EditText) create.findViewById(R.id.editText4)).setText("Book club");
        ((EditText) create.findViewById(R.id.editText5)).setText("One book a month");
        // imageView20 picks the cover and floatingActionButton3 the logo; the last test shows that
        // a failed cover pick leaves coverURL null.
        pick(create, create.findViewById(R.id.imageView20));
        pick(create, create.findViewById(R.id.floatingActionButton3));
        // Only the friend at position 1 is invited.
        friends.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.checkBox2).performClick();
        shadowOf(create).clickMenuItem(R.id.tick);
        Backend.settle();
        assertTrue(create.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        synchronized (server.data) {
            Data.Group g = server.data.groups.get(0);
            assertEquals("Book club", g.title);
            assertEquals("One book a month", g.description);
            assertEquals(me, g.ownerID);
            // The owner is not in the members list; only the invited friend is.
            assertEquals(Arrays.asList(ayesha), new ArrayList<>(g.members));
            assertNotNull(g.logoURL);
            assertNotNull(g.coverURL);
        }

        // Pausing and resuming the controller makes the list load again, so the new group shows
        // under Social with its owner mark.
        list.pause().resume();
        Backend.settle();
        assertEquals(Arrays.asList("Business", "Social", "Book club *"), rows(groupList(list.get())));
    }

    @Test
    public void openingAGroupShowsItsDetailsAndFeedAndAPostThereCarriesTheGroup() throws Exception {
        StringBuilder longText = new StringBuilder("Line 1");
        // Eight lines, well over the three-line cap, so the description needs "Read more".
        for (int i = 2; i <= 8; i++) longText.append("\nLine ").append(i);
        // The owner plus two invited members, hence "3 group members" below.
        long club = group(ayesha, "Book club", false, longText.toString(), me, pieter);
        group(pieter, "Choir", false, "Sing", me);
        Backend.call(server, pieter, "POST", "api/posts/create", "{\"description\":\"Chapter one is done\",\"groupID\":" + club + "}");
        // A post outside any group, which the group's feed must leave out.
        Backend.call(server, pieter, "POST", "api/posts/create", "{\"description\":\"On my timeline\"}");

        GroupActivity screen = open(myGroups().get(), "Book club");
        assertEquals("Book club", screen.getTitle().toString());
        // 3 = the owner plus the two invited members.
        assertEquals("3 group members", text(screen, R.id.textMembers));
        TextView description = screen.findViewById(R.id.textView27);
        assertEquals(longText.toString(), description.getText().toString());
        TextView readMore = screen.findViewById(R.id.btnReadMore);
        assertEquals(View.VISIBLE, readMore.getVisibility());
        assertEquals(3, description.getMaxLines());
        readMore.performClick();
        assertEquals("Read less", readMore.getText().toString());
        assertEquals(Integer.MAX_VALUE, description.getMaxLines());
        readMore.performClick();
        assertEquals("Read more", readMore.getText().toString());
        assertEquals(3, description.getMaxLines());
        // The second group and the timeline post are both absent, so the feed holds only this
        // group's post.
        assertEquals(Arrays.asList("Chapter one is done"), feed(screen));

        ((TextView) screen.findViewById(R.id.editText)).setText("Chapter two next week");
        screen.findViewById(R.id.imageView17).performClick();
        Backend.settle();
        synchronized (server.data) {
            Data.Post post = server.data.posts.get(server.data.posts.size() - 1);
            assertEquals("Chapter two next week", post.description);
            // Posting from the group screen tags the post with that group's id.
            assertEquals(Long.valueOf(club), post.groupID);
        }
        // The feed is newest first and already shows the new post after settle.
        assertEquals(Arrays.asList("Chapter two next week", "Chapter one is done"), feed(screen));
    }

    @Test
    public void theOwnerEditsTheGroupAndTheNewDetailsShowOnReturn() throws Exception {
        long runners = group(me, "Runners", false, "Sunday runs", pieter);
        group(ayesha, "Chess", false, "Moves", me);

        ActivityController<MyGroupsActivity> list = myGroups();
        GroupActivity chess = open(list.get(), "Chess");
        // A member who is not the owner gets two items; the owner's menu adds edit and delete.
        assertEquals(Arrays.asList("Group Members", "Unfollow Group"), popup(chess));
        // The first group screen is closed before the second is opened from the same list.
        chess.finish();

        GroupActivity screen = open(list.get(), "Runners *");
        assertEquals(Arrays.asList("Edit Group Details", "Group Members", "Delete Group"), popup(screen));
        choose("Edit Group Details");
        ShadowActivity.IntentForResult edit = shadowOf(screen).getNextStartedActivityForResult();
        // The edit form is built from the intent the group screen started for a result.
        EditGroupActivity form = Robolectric.buildActivity(EditGroupActivity.class, edit.intent).setup().get();
        Backend.settle();
        EditText title = form.findViewById(R.id.editText4);
        EditText description = form.findViewById(R.id.editText5);
        // The form opens filled with the group's current title and description.
        assertEquals("Runners", title.getText().toString());
        assertEquals("Sunday runs", description.getText().toString());
        title.setText("Trail runners");
        description.setText("Saturday trails");
        pick(form, form.findViewById(R.id.imageView20));
        pick(form, form.findViewById(R.id.floatingActionButton3));
        shadowOf(form).clickMenuItem(R.id.tick);
        Backend.settle();
        assertTrue(form.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());

        String logo, cover;
        synchronized (server.data) {
            Data.Group g = server.data.group(runners);
            // Editing the details leaves the member list as it was.
            assertEquals(Arrays.asList(pieter), new ArrayList<>(g.members));
            logo = g.logoURL;
            cover = g.coverURL;
        }
        assertNotNull(logo);
        assertNotNull(cover);
        // The result carries no data, so the group screen has to load the new details itself.
        shadowOf(screen).receiveResult(edit.intent, Activity.RESULT_OK, null);
        Backend.settle();
        assertEquals("Trail runners", screen.getTitle().toString());
        assertEquals("Saturday trails", text(screen, R.id.textView27));
        // Each drawee controller's string form includes its image URI, which shows that the new
        // logo and cover URLs were loaded.
        assertTrue(((com.facebook.drawee.view.SimpleDraweeView) screen.findViewById(R.id.floatingActionButton3)).getController().toString().contains(logo));
        assertTrue(((com.facebook.drawee.view.SimpleDraweeView) screen.findViewById(R.id.imageView25)).getController().toString().contains(cover));
    }

    @Test
    public void theOwnerInvitesAndRemovesMembersAndTheCountFollows() throws Exception {
        Backend.befriend(server, me, pieter);
        Backend.befriend(server, me, ayesha);
        Backend.befriend(server, sipho, me);
        // One invited member; the second group gives one of the other friends a membership
        // elsewhere, which must not affect this list.
        long runners = group(me, "Runners", false, "Sunday runs", pieter);
        group(me, "Readers", false, "Books", ayesha);

        GroupActivity screen = open(myGroups().get(), "Runners *");
        // 2 = the owner plus the one invited member.
        assertEquals("2 group members", text(screen, R.id.textMembers));
        screen.findViewById(R.id.textMembers).performClick();
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        MembersActivity members = members(started.intent);
        RecyclerView rv = layout(members.findViewById(R.id.groupList));
        // Sections: the owner, the invited members with their count, then Contacts, which lists
        // the friends not yet in the group.
        assertEquals(Arrays.asList("Owner", "Thandi Mokoena", "1 Invited", "Pieter van Wyk", "Contacts", "Ayesha Patel", "Sipho Dlamini"), rows(rv));
        // Headers and the owner row have no checkbox showing, invited rows start checked and
        // contacts unchecked.
        assertEquals(Arrays.asList(null, null, null, true, null, false, false), checks(rv));

        // Position 3 unchecks the invited member; positions 5 and 6 check both contacts.
        check(rv, 3);
        check(rv, 5);
        check(rv, 6);
        shadowOf(members).clickMenuItem(R.id.tick);
        Backend.settle();
        assertTrue(members.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(members).getResultCode());
        synchronized (server.data) {
            // The removed member is gone, and the two added contacts are members in list order.
            assertEquals(Arrays.asList(ayesha, sipho), new ArrayList<>(server.data.group(runners).members));
        }
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, null);
        Backend.settle();
        // 3 = the owner plus the two new members.
        assertEquals("3 group members", text(screen, R.id.textMembers));
    }

    @Test
    public void membersListPlacesHeadersItemsAndFootersAndOnlyTheOwnerGetsCheckboxesAndContacts() throws Exception {
        List<Long> staff = new ArrayList<>();
        for (int i = 1; i <= 5; i++) staff.add(Backend.employee(server, "2000" + i, "Staff", "Member " + i));
        // Six invited members, one more than the Invited section shows before it is expanded.
        long[] invited = {pieter, ayesha, staff.get(0), staff.get(1), staff.get(2), staff.get(3)};
        Backend.befriend(server, me, sipho);
        Backend.befriend(server, me, staff.get(4));
        // Of the three friends, the invited one stays out of Contacts, so Contacts lists only the
        // other two.
        Backend.befriend(server, me, pieter);
        long big = group(me, "Big", false, "Many", invited);

        Intent intent = new Intent().putExtra("groupID", big);
        MembersActivity members = members(intent);
        RecyclerView rv = layout(members.findViewById(R.id.groupList));
        // Collapsed, the Invited section shows five of its six members, then a "Show Everyone"
        // footer at position 8.
        assertEquals(Arrays.asList("Owner", "Thandi Mokoena", "6 Invited", "Pieter van Wyk", "Ayesha Patel", "Staff Member 1",
                "Staff Member 2", "Staff Member 3", "Show Everyone", "Contacts", "Sipho Dlamini", "Staff Member 5"), rows(rv));
        rv.findViewHolderForAdapterPosition(8).itemView.findViewById(R.id.txtSection).performClick();
        layout(rv);
        // Expanded, all six are listed and the footer reads "Show Less".
        assertEquals(Arrays.asList("Owner", "Thandi Mokoena", "6 Invited", "Pieter van Wyk", "Ayesha Patel", "Staff Member 1",
                "Staff Member 2", "Staff Member 3", "Staff Member 4", "Show Less", "Contacts", "Sipho Dlamini", "Staff Member 5"), rows(rv));
        // Each of the six invited rows is checked; headers, footer and owner rows have no
        // checkbox.
        assertEquals(Arrays.asList(null, null, null, true, true, true, true, true, true, null, null, false, false), checks(rv));
        assertTrue(tick(members).isVisible());

        // The stored employeeID now names an invited member, so the next screen is seen by someone
        // who is not the owner.
        PreferenceManager.getDefaultSharedPreferences(members).edit().putLong("employeeID", pieter).commit();
        MembersActivity guest = members(intent);
        rv = layout(guest.findViewById(R.id.groupList));
        // Someone who is not the owner sees no Contacts section, and the Invited section stays
        // collapsed with its footer.
        assertEquals(Arrays.asList("Owner", "Thandi Mokoena", "6 Invited", "Pieter van Wyk", "Ayesha Patel", "Staff Member 1",
                "Staff Member 2", "Staff Member 3", "Show Everyone"), rows(rv));
        assertEquals(Arrays.asList(null, null, null, null, null, null, null, null, null), checks(rv));
        assertFalse(tick(guest).isVisible());
    }

    @Test
    public void theOwnerDeletesAGroupFromItsScreenAndAnotherFromTheList() throws Exception {
        long choir = group(me, "Choir", false, "Sing");
        long hikers = group(me, "Hikers", false, "Walk");
        group(pieter, "Sales", true, "Targets");

        ActivityController<MyGroupsActivity> list = myGroups();
        GroupActivity screen = open(list.get(), "Choir *");
        // popup() is called only to open the menu; its titles are not checked here.
        popup(screen);
        choose("Delete Group");
        // Deleting from the group screen asks for a confirmation whose positive button reads
        // "Yes".
        dialogButton(AlertDialog.BUTTON_POSITIVE, "Yes");
        Backend.settle();
        assertTrue(screen.isFinishing());
        synchronized (server.data) {
            assertNull(server.data.group(choir));
        }

        list.pause().resume();
        Backend.settle();
        RecyclerView rv = groupList(list.get());
        assertEquals(Arrays.asList("Business", "Sales", "Social", "Hikers *"), rows(rv));
        // Row 1 is the group someone else owns; its delete button is hidden, while the row at 3 is
        // mine.
        assertEquals(View.INVISIBLE, rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.floatingActionButton5).getVisibility());
        rv.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.floatingActionButton5).performClick();
        // Deleting from the list uses a different dialog, whose positive button reads "Delete".
        dialogButton(AlertDialog.BUTTON_POSITIVE, "Delete");
        Backend.settle();
        // The list is laid out again so that rows() reads the rows left after the removal.
        layout(rv);
        assertEquals(Arrays.asList("Business", "Sales", "Social"), rows(rv));
        assertEquals("Group has been successfully removed", snackbar(list.get()));
        synchronized (server.data) {
            assertNull(server.data.group(hikers));
        }
    }

    @Test
    public void myGroupsTakesItsProgressDownOnAnErrorAnswerWarningOnAFailureAndLoggingOutOn401() throws Exception {
        synchronized (server.data) {
            server.data.groups.add(null);   // a record the server fails on: it answers 500
        }
        ActivityController<MyGroupsActivity> list = myGroups();
        // The progress indicator must be down after the error answer, and the failure is reported
        // in a snackbar.
        assertFalse(Views.progressShowing());
        assertEquals("Please check your internet connection.", snackbar(list.get()));

        server.reset();   // my account is gone: 401
        list.pause().resume();
        Backend.settle();
        assertFalse(Views.progressShowing());
        // A 401 takes the progress down and shows an alert dialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    @Test
    public void aSearchMatchingNothingShowsAllAgainAndAGroupDeletedWhileSearchingStaysGone() throws Exception {
        Backend.befriend(server, me, ayesha);
        group(me, "Hikers", false, "Walk", pieter);
        group(me, "Choir", false, "Sing");
        ActivityController<MyGroupsActivity> list = myGroups();
        Views.search(list.get(), "Hik");
        // A search keeps the section headers and lists only the matching groups.
        assertEquals(Arrays.asList("Business", "Social", "Hikers *"), rows(groupList(list.get())));
        Views.search(list.get(), "zzz");
        // A term that matches nothing shows every group again instead of an empty list.
        assertEquals(Arrays.asList("Business", "Social", "Choir *", "Hikers *"), rows(groupList(list.get())));

        Views.search(list.get(), "Hik");
        // In the filtered list, position 2 is the only match.
        groupList(list.get()).findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.floatingActionButton5).performClick();
        dialogButton(AlertDialog.BUTTON_POSITIVE, "Delete");
        Backend.settle();
        Views.searchItem(list.get()).collapseActionView();
        // Closing the search restores the full list, and the group deleted while filtering stays
        // gone.
        assertEquals(Arrays.asList("Business", "Social", "Choir *"), rows(groupList(list.get())));

        MembersActivity members = members(new Intent().putExtra("groupID", group(me, "Runners", false, "Runs", pieter)));
        List<String> everyone = rows(layout(members.findViewById(R.id.groupList)));
        Views.search(members, "Ayesha");
        // A search in the members list hides the rows that do not match.
        assertFalse(rows(layout(members.findViewById(R.id.groupList))).contains("Pieter van Wyk"));
        Views.search(members, "zzz");
        // A term with no match brings back the same rows as before any search.
        assertEquals(everyone, rows(layout(members.findViewById(R.id.groupList))));
    }

    @Test
    public void aPictureFromAProviderWithoutAFilePathLeavesTheNewGroupWithoutOne() throws Exception {
        CreateGroupActivity create = Robolectric.buildActivity(CreateGroupActivity.class).setup().get();
        Backend.settle();
        create.findViewById(R.id.imageView20).performClick();
        Intent pickIntent = shadowOf(create).getNextStartedActivityForResult().intent;
        Uri uri = Uri.parse("content://esa.test.cloud/1");
        RoboCursor cursor = new RoboCursor();
        // The cursor has only an "_id" column, with no "_data" column giving a file path, unlike
        // the one pick() answers with.
        cursor.setColumnNames(Arrays.asList("_id"));
        cursor.setResults(new Object[][]{{1}});
        shadowOf(create.getContentResolver()).setCursor(uri, cursor);
        shadowOf(create).receiveResult(pickIntent, Activity.RESULT_OK, new Intent().setData(uri));
        ((EditText) create.findViewById(R.id.editText4)).setText("Book club");
        shadowOf(create).clickMenuItem(R.id.tick);
        Backend.settle();
        // The group is still created with its title; only the cover is left unset.
        assertTrue(create.isFinishing());
        synchronized (server.data) {
            assertNull(server.data.groups.get(0).coverURL);
        }
    }

    // ------------------------------------------------------------------ helpers

    /** Home's menu "Groups", then the My Groups screen it starts, loaded. */
    private ActivityController<MyGroupsActivity> myGroups() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Backend.settle();
        // The Groups menu item starts MyGroupsActivity. The controller is returned so tests can
        // pause and resume it to make the list load again.
        shadowOf(home).clickMenuItem(R.id.menu_groups);
        Intent intent = shadowOf(home).getNextStartedActivity();
        ActivityController<MyGroupsActivity> list = Robolectric.buildActivity(MyGroupsActivity.class, intent).setup();
        Backend.settle();
        return list;
    }

    /** The members screen, loaded; its first frame (which builds the menu) comes before the answer, as on a device. */
    private MembersActivity members(Intent intent) throws Exception {
        ActivityController<MembersActivity> members;
        synchronized (server.data) {
            members = Robolectric.buildActivity(MembersActivity.class, intent).setup();
            // The 100 ms of idle time runs the queued main-thread work while the held lock keeps
            // the server from answering.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        Backend.settle();
        return members.get();
    }

    private static RecyclerView groupList(MyGroupsActivity list) {
        return layout(list.findViewById(R.id.groupList));
    }

    /** Taps the row with that title and opens the group screen it starts. */
    private static GroupActivity open(MyGroupsActivity list, String title) throws Exception {
        RecyclerView rv = groupList(list);
        // indexOf gives -1 for a title that is not listed, and the lookup then fails instead of
        // tapping the wrong row.
        rv.findViewHolderForAdapterPosition(rows(rv).indexOf(title)).itemView.performClick();
        GroupActivity screen = Robolectric.buildActivity(GroupActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        Backend.settle();
        // Idling one more second runs any delayed main-thread work the screen posted after its
        // load.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return screen;
    }

    private static RecyclerView layout(View view) {
        RecyclerView rv = (RecyclerView) view;
        // A height of 4000 px lets every row in these tests bind, including the thirteen-row
        // expanded members list.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        return rv;
    }

    /** The text of each row: its header, footer or name. */
    private static List<String> rows(RecyclerView rv) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            View row = rv.findViewHolderForAdapterPosition(i).itemView;
            TextView t = row.findViewById(R.id.txtName);
            // Group and member rows carry txtName and headers and footers carry txtSection; a row
            // with neither would throw here.
            if (t == null) t = row.findViewById(R.id.txtSection);
            out.add(t.getText().toString());
        }
        return out;
    }

    /** Each row's checkbox state, null where it has none showing. */
    private static List<Boolean> checks(RecyclerView rv) {
        List<Boolean> out = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            CheckBox c = rv.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.checkBox2);
            // A checkbox that is missing or not visible counts as none, so only rows with a
            // visible checkbox report true or false.
            out.add(c == null || c.getVisibility() != View.VISIBLE ? null : c.isChecked());
        }
        return out;
    }

    private static MenuItem tick(Activity a) {
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.tick);
    }

    private static void check(RecyclerView rv, int position) {
        rv.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.checkBox2).performClick();
    }

    /** Opens the group's "more" menu; returns its titles. */
    private static List<String> popup(GroupActivity screen) {
        screen.findViewById(R.id.imageMore).performClick();
        ListView items = popupList();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) out.add(String.valueOf(items.getAdapter().getItem(i)));
        return out;
    }

    private static void choose(String title) {
        ListView items = popupList();
        // Each item whose title matches is clicked; the view argument is null because the list
        // handles the click by position.
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (String.valueOf(items.getAdapter().getItem(i)).equals(title)) items.performItemClick(null, i, i);
    }

    private static ListView popupList() {
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The menu is the first ListView inside the most recent popup window's content.
        return (ListView) Views.find(window.getContentView(), ListView.class);
    }

    private static void dialogButton(int which, String label) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Checking the label first makes sure the button clicked belongs to the dialog the test
        // expects.
        assertEquals(label, ((AlertDialog) d).getButton(which).getText().toString());
        ((AlertDialog) d).getButton(which).performClick();
    }

    private static String snackbar(Activity a) {
        TextView t = a.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        return t == null ? null : t.getText().toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The posts the group screen's feed holds, top first. */
    private static List<String> feed(GroupActivity screen) {
        RecyclerView rv = screen.findViewById(R.id.feed_list);
        List<String> out = new ArrayList<>();
        // This reads FeedAdapter's model list rather than the rendered rows, so it includes posts
        // outside the visible area.
        for (PostOutputModel p : ((FeedAdapter) rv.getAdapter()).model) out.add(p.description);
        return out;
    }

    /** Taps a picture button and picks a JPEG from the gallery. */
    private static void pick(Activity a, View button) throws Exception {
        button.performClick();
        ShadowActivity.IntentForResult pickIntent = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pickIntent.intent.getData());
        assertEquals("image/*", pickIntent.intent.getType());
        File file = File.createTempFile("pick", ".jpg");
        file.deleteOnExit();
        // A real 40x30 JPEG is written, so the app has an image file it can read from the path.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", file);
        // The file name's hash makes the URI differ for each pick within a test.
        Uri uri = Uri.parse("content://esa.test.gallery/" + file.getName().hashCode());
        RoboCursor cursor = new RoboCursor();
        // The "_data" column carries the file's absolute path, which the app reads to find the
        // picked file.
        cursor.setColumnNames(Arrays.asList("_data"));
        cursor.setResults(new Object[][]{{file.getAbsolutePath()}});
        shadowOf(a.getContentResolver()).setCursor(uri, cursor);
        shadowOf(a).receiveResult(pickIntent.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** A group created by its owner with the given members; returns its id. */
    private long group(long owner, String title, boolean business, String description, long... members) throws Exception {
        StringBuilder ids = new StringBuilder();
        // A comma goes before every id except the first, so the ids for 2 and 5 become "2,5", and
        // no ids gives "".
        for (long m : members) ids.append(ids.length() == 0 ? "" : ",").append(m);
        // The description goes through Gson so that newlines and quotes are escaped in the JSON;
        // the title is inserted as it is.
        Backend.call(server, owner, "POST", "api/group/create", "{\"title\":\"" + title + "\",\"description\":" + new com.google.gson.Gson().toJson(description)
                + ",\"isBusiness\":" + business + ",\"invitedEmployees\":[" + ids + "]}");
        synchronized (server.data) {
            // The group just created is taken as the last one in the server's list.
            return server.data.groups.get(server.data.groups.size() - 1).id;
        }
    }

    /** An employee the company adds, with an account. */
}
