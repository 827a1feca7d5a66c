/*
 * Drives the event screens with Robolectric: My Events, creating and editing an event, the event
 * screen with its feed, and its members. setUp signs in account 10001 and creates two more
 * accounts. The event helper creates events through the backend's create call, with the owner and
 * invited ids given. Each screen is then built from the intent the previous activity started
 * (start, open), so extras such as eventID reach it as in the app. Lists are read with rows and
 * holder, which scroll and lay out before reading a row. Results on the server are checked in
 * server.data while holding its lock.
 */
package esa.co.za.esa;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.wdullaer.materialdatetimepicker.time.Timepoint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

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

/** The event jobs, driven through the app's screens against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class EventJobsTest {
    /**
     * textView14 on the event screen is compared with two dates in this format, joined by " - ".
     */
    private static final SimpleDateFormat SHOWN = new SimpleDateFormat("EEE dd MMM yyyy HH:mm", Locale.US);
    private StandInServer server;
    /**
     * These are the ids that Backend returns for the three accounts. "me" is the signed-in one,
     * and every invite, answer and ownership check is made against it.
     */
    private long me, pieter, ayesha;

    @Before
    public void setUp() throws Exception {
        server = Backend.server();
        me = Backend.signedIn(server, "10001");
        pieter = Backend.account(server, "10002", "secret1");
        ayesha = Backend.account(server, "10003", "secret1");
    }

    @Test
    public void myEventsFromHomeListsUpcomingAndPastEventsInTheirSections() throws Exception {
        // "Not invited" invites only the second account, so it is left out of the list. Events are
        // sorted by date within each section, and a trailing " *" marks the ones "me" owns.
        event(pieter, "Braai", 2, me);
        event(me, "Fun run", 5, ayesha);
        event(ayesha, "Year-end party", -30, me);
        event(ayesha, "Not invited", 3, pieter);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The menu item is passed straight to onOptionsItemSelected. Clicking through the action
        // bar is not needed to start My Events.
        home.onOptionsItemSelected(new RoboMenuItem(R.id.menu_events));
        MyEventsActivity events = start(home, MyEventsActivity.class);

        assertEquals("[Upcoming Events, Braai, Fun run *, Past Events, Year-end party]", rows(events, R.id.eventsList).toString());
    }

    @Test
    public void createAnEventWithPickersCoverAndInviteesRefusingMissingTitleOrStartAndAStartAfterTheEnd() throws Exception {
        Backend.befriend(server, me, pieter);
        Backend.befriend(server, me, ayesha);
        ActivityController<MyEventsActivity> list = Robolectric.buildActivity(MyEventsActivity.class).setup();
        Backend.settle();
        // The "New event" control is found by its text in the content view.
        Views.byText(list.get().findViewById(android.R.id.content), "New event").performClick();
        CreateEventActivity form = start(list.get(), CreateEventActivity.class);
        assertEquals("[Pieter van Wyk, Ayesha Patel]", rows(form, R.id.friendsList).toString());

        // A submit with nothing filled in sets both errors at once: one on the title field and one
        // on the start-date field.
        shadowOf(form).clickMenuItem(R.id.tick);
        assertEquals("Title is required", String.valueOf(((EditText) form.findViewById(R.id.editText4)).getError()));
        assertEquals("Start date is required", String.valueOf(((TextView) form.findViewById(R.id.textView30)).getError()));

        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 3);
        ((EditText) form.findViewById(R.id.editText4)).setText("Team braai");
        ((EditText) form.findViewById(R.id.editText6)).setText("2 Park Lane");
        ((EditText) form.findViewById(R.id.editText5)).setText("Bring a chair");
        // Start is three days ahead at 18:30. The end date is set one day earlier, so the end
        // comes before the start and the form stays open with an error.
        pickDate(form, R.id.textView30, day);
        pickTime(form, R.id.textView25, 18, 30);
        day.add(Calendar.DAY_OF_MONTH, -1);
        pickDate(form, R.id.textView32, day);
        shadowOf(form).clickMenuItem(R.id.tick);
        Backend.settle();
        assertEquals("Start date must be before end date", String.valueOf(((TextView) form.findViewById(R.id.textView30)).getError()));
        assertFalse(form.isFinishing());

        // The end moves to the start day at 21:00. 21:00 minus 18:30 is 150 minutes, which is why
        // dateTill equals dateFrom plus 150 × 60000 ms.
        day.add(Calendar.DAY_OF_MONTH, 1);
        pickDate(form, R.id.textView32, day);
        pickTime(form, R.id.textView31, 21, 0);
        pick(form, form.findViewById(R.id.imageView20));
        // Checking friends row 0 invites the second account. It is stored as the only member, with
        // PENDING.
        check(form.findViewById(R.id.friendsList), 0);
        shadowOf(form).clickMenuItem(R.id.tick);
        Backend.settle();
        assertTrue(form.isFinishing());
        synchronized (server.data) {
            assertEquals(1, server.data.events.size());
            Data.Event e = server.data.events.get(0);
            assertEquals(Arrays.asList("Team braai", "Bring a chair", "2 Park Lane"), Arrays.asList(e.title, e.description, e.address));
            // Seconds and milliseconds are zeroed because the stored start carries only the picked
            // date, hour and minute.
            day.set(Calendar.HOUR_OF_DAY, 18);
            day.set(Calendar.MINUTE, 30);
            day.set(Calendar.SECOND, 0);
            day.set(Calendar.MILLISECOND, 0);
            assertEquals(day.getTime(), e.dateFrom);
            assertEquals(day.getTimeInMillis() + 150 * 60000L, e.dateTill.getTime());
            assertNotNull(e.coverURL);
            assertEquals(Collections.singletonMap(pieter, Data.Event.PENDING), e.members);
        }

        // Pausing and resuming My Events reloads it, and the new event shows with the owner mark.
        list.pause().resume();
        Backend.settle();
        assertEquals("[Upcoming Events, Team braai *, Past Events]", rows(list.get(), R.id.eventsList).toString());
    }

    @Test
    public void anEventShowsItsDetailsAndFeedAndTakesAPost() throws Exception {
        long braai = event(pieter, "Braai", 2, me, ayesha);
        // The second account posts to the feed and the third accepts. "2 attendees" counts the
        // owner plus the one accepted member; "me" is invited but has not answered.
        Backend.call(server, pieter, "POST", "api/posts/create", "{\"description\":\"Bring your own meat\",\"employeeID\":" + pieter + ",\"eventID\":" + braai + "}");
        Backend.call(server, ayesha, "GET", "api/events/response/" + ayesha + "/" + braai + "/true", null);

        // Position 0 is the "Upcoming Events" header, so position 1 is the first event.
        EventActivity screen = open(Robolectric.buildActivity(MyEventsActivity.class).setup().get(), 1);

        Data.Event e;
        String cover;
        synchronized (server.data) {
            e = server.data.event(braai);
            cover = server.data.defaultPicture();
        }
        assertEquals("Braai", screen.getTitle().toString());
        assertEquals(SHOWN.format(e.dateFrom) + " - " + SHOWN.format(e.dateTill), text(screen, R.id.textView14));
        assertEquals("1 Main Road", text(screen, R.id.textView12));
        assertEquals("About Braai", text(screen, R.id.textView11));
        assertEquals("2 attendees", text(screen, R.id.textMembers));
        // The event was created without a cover, so the image shows the server's defaultPicture.
        // This is checked through the controller's string form.
        assertTrue(((SimpleDraweeView) screen.findViewById(R.id.imageView25)).getController().toString().contains(cover));
        assertEquals(Collections.singletonList("Bring your own meat"), feed(screen));

        ((EditText) screen.findViewById(R.id.editText)).setText("I'll bring salads");
        // imageView17 sends the typed post. The new post is listed first, while server.data.posts
        // appends it after the earlier one.
        screen.findViewById(R.id.imageView17).performClick();
        Backend.settle();
        assertEquals(Arrays.asList("I'll bring salads", "Bring your own meat"), feed(screen));
        synchronized (server.data) {
            assertEquals(Long.valueOf(braai), server.data.posts.get(1).eventID);
            assertEquals(me, server.data.posts.get(1).authorID);
        }
    }

    @Test
    public void attendAndDeclineFromTheListAndTheEventScreenOwnersSeeNoButtonsPastEventsAreDisabled() throws Exception {
        long braai = event(pieter, "Braai", 2, me);
        event(me, "Fun run", 5, ayesha);
        event(ayesha, "Year-end party", -30, me);
        ActivityController<MyEventsActivity> list = Robolectric.buildActivity(MyEventsActivity.class).setup();
        Backend.settle();
        RecyclerView rv = list.get().findViewById(R.id.eventsList);
        // Rows are 0 "Upcoming Events", 1 Braai, 2 Fun run owned by "me", 3 "Past Events", and 4
        // Year-end party. Owned cards hide their Attend and Decline buttons.
        View card = holder(rv, 1).itemView;
        assertEquals(View.GONE, holder(rv, 2).itemView.findViewById(R.id.containerButtons).getVisibility());
        assertEquals(Arrays.asList("Attend", "Decline"), Arrays.asList(text(card, R.id.button3), text(card, R.id.button2)));

        // The clicked button's label changes to its past form ("Attending" or "Declined") and the
        // other one's resets. The server records each answer.
        card.findViewById(R.id.button3).performClick();
        Backend.settle();
        assertEquals(Arrays.asList("Attending", "Decline"), Arrays.asList(text(card, R.id.button3), text(card, R.id.button2)));
        assertEquals(Data.Event.ATTENDING, answer(braai));
        card.findViewById(R.id.button2).performClick();
        Backend.settle();
        assertEquals(Arrays.asList("Attend", "Declined"), Arrays.asList(text(card, R.id.button3), text(card, R.id.button2)));
        assertEquals(Data.Event.DECLINED, answer(braai));
        // "me" attends again, so the event screen opens with the owner plus "me" counted as
        // attendees.
        card.findViewById(R.id.button3).performClick();
        Backend.settle();

        EventActivity screen = open(list.get(), 1);
        assertEquals("2 attendees", text(screen, R.id.textMembers));
        // On the event screen, button4 declines and button5 attends, the reverse of the card's
        // order.
        assertEquals(Arrays.asList("Decline", "Attending"), Arrays.asList(text(screen, R.id.button4), text(screen, R.id.button5)));
        screen.findViewById(R.id.button4).performClick();
        Backend.settle();
        assertEquals(Arrays.asList("Declined", "Attend"), Arrays.asList(text(screen, R.id.button4), text(screen, R.id.button5)));
        assertEquals("You have declined this event", snackbar(screen));
        assertEquals(Data.Event.DECLINED, answer(braai));

        list.pause().resume();
        Backend.settle();
        // After declining, the reloaded list and the reopened screen count only the owner.
        screen = open(list.get(), 1);
        assertEquals("1 attendees", text(screen, R.id.textMembers));
        assertEquals(Arrays.asList("Declined", "Attend"), Arrays.asList(text(screen, R.id.button4), text(screen, R.id.button5)));

        // Position 2 is the event "me" owns, so it shows neither answer button. Position 4 is
        // past, so both of its buttons are shown but disabled.
        EventActivity own = open(list.get(), 2);
        assertEquals(Arrays.asList(View.GONE, View.GONE), Arrays.asList(own.findViewById(R.id.button4).getVisibility(), own.findViewById(R.id.button5).getVisibility()));
        EventActivity past = open(list.get(), 4);
        assertEquals(Arrays.asList(false, false), Arrays.asList(past.findViewById(R.id.button4).isEnabled(), past.findViewById(R.id.button5).isEnabled()));
    }

    @Test
    public void theOwnerEditsAnEventAndTheNewValuesShowOnReturn() throws Exception {
        long run = event(me, "Fun run", 5, ayesha);
        EventActivity screen = open(Robolectric.buildActivity(MyEventsActivity.class).setup().get(), 1);
        // "Edit Event Details" starts EditEventActivity for a result. The form is built from that
        // same intent, so it loads this event.
        popup(screen, "Edit Event Details");
        ShadowActivity.IntentForResult edit = shadowOf(screen).getNextStartedActivityForResult();
        EditEventActivity form = Robolectric.buildActivity(EditEventActivity.class, edit.intent).setup().get();
        Backend.settle();
        assertEquals("Fun run", text(form, R.id.editText4));

        ((EditText) form.findViewById(R.id.editText4)).setText("Fun run 5 km");
        ((EditText) form.findViewById(R.id.editText6)).setText("The stadium");
        ((EditText) form.findViewById(R.id.editText5)).setText("Meet at the gate");
        // Only the end time changes, to 23:45. The start is untouched, and the form reports
        // RESULT_OK when it finishes.
        pickTime(form, R.id.textView31, 23, 45);
        shadowOf(form).clickMenuItem(R.id.tick);
        Backend.settle();
        assertTrue(form.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());

        // Handing RESULT_OK back makes the event screen reload. Its title, address, description
        // and date range then match the edited event on the server.
        shadowOf(screen).receiveResult(edit.intent, Activity.RESULT_OK, null);
        Backend.settle();
        Data.Event e;
        synchronized (server.data) {
            e = server.data.event(run);
        }
        assertEquals("23:45", new SimpleDateFormat("HH:mm", Locale.US).format(e.dateTill));
        assertEquals("Fun run 5 km", screen.getTitle().toString());
        assertEquals("The stadium", text(screen, R.id.textView12));
        assertEquals("Meet at the gate", text(screen, R.id.textView11));
        assertEquals(SHOWN.format(e.dateFrom) + " - " + SHOWN.format(e.dateTill), text(screen, R.id.textView14));
    }

    @Test
    public void membersShowsAttendeesPendingDeclinedAndContactsAndTheOwnerInvitesAndSaves() throws Exception {
        long sipho = Backend.account(server, "10004", "secret1");
        // This colleague is added with Backend.employee rather than Backend.account, and then
        // befriended like the others.
        long lerato = Backend.employee(server, "10005", "Lerato", "Khumalo");
        for (long colleague : new long[]{pieter, ayesha, sipho, lerato}) Backend.befriend(server, me, colleague);
        long run = event(me, "Fun run", 5, pieter, ayesha, sipho);
        Backend.call(server, pieter, "GET", "api/events/response/" + pieter + "/" + run + "/true", null);
        Backend.call(server, ayesha, "GET", "api/events/response/" + ayesha + "/" + run + "/false", null);

        EventActivity screen = open(Robolectric.buildActivity(MyEventsActivity.class).setup().get(), 1);
        assertEquals("2 attendees", text(screen, R.id.textMembers));
        screen.findViewById(R.id.textMembers).performClick();
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        MembersActivity members = Robolectric.buildActivity(MembersActivity.class, started.intent).setup().get();
        Backend.settle();
        // Each group has a header row. The positions run 0 Owner, 1 owner, 2 attending header, 3
        // attendee, 4 pending header, 5 pending, 6 declined header, 7 declined, 8 Contacts, and 9
        // the contact.
        assertEquals("[Owner, Thandi Mokoena, 1 attending, Pieter van Wyk, 1 pending, Sipho Dlamini, 1 declined, Ayesha Patel, Contacts, Lerato Khumalo]",
                rows(members, R.id.groupList).toString());

        RecyclerView rv = members.findViewById(R.id.groupList);
        check(rv, 5);   // Sipho is no longer invited
        check(rv, 9);   // Lerato is
        shadowOf(members).clickMenuItem(R.id.tick);
        Backend.settle();
        assertTrue(members.isFinishing());
        // The attending and declined answers are kept. The unchecked member is removed, and the
        // newly checked contact is added as PENDING.
        Map<Long, String> expected = new HashMap<>();
        expected.put(pieter, Data.Event.ATTENDING);
        expected.put(ayesha, Data.Event.DECLINED);
        expected.put(lerato, Data.Event.PENDING);
        synchronized (server.data) {
            assertEquals(expected, server.data.event(run).members);
        }
    }

    @Test
    public void attendingOffersTheCalendarInsertAndTheOwnerDeletesAnEvent() throws Exception {
        long braai = event(pieter, "Braai", 2, me);
        long run = event(me, "Fun run", 5, ayesha);
        ActivityController<MyEventsActivity> list = Robolectric.buildActivity(MyEventsActivity.class).setup();
        Backend.settle();
        EventActivity screen = open(list.get(), 1);
        // Attending shows a snackbar and starts an ACTION_EDIT calendar intent. It carries the
        // event's begin and end times in milliseconds, its title and its description.
        screen.findViewById(R.id.button5).performClick();
        Backend.settle();
        assertEquals("You are now attending this event", snackbar(screen));
        Intent calendar = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, calendar.getAction());
        assertEquals("vnd.android.cursor.item/event", calendar.getType());
        synchronized (server.data) {
            Data.Event e = server.data.event(braai);
            assertEquals(e.dateFrom.getTime(), calendar.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
            assertEquals(e.dateTill.getTime(), calendar.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        }
        assertEquals("Braai", calendar.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("About Braai", calendar.getStringExtra(CalendarContract.Events.DESCRIPTION));

        EventActivity own = open(list.get(), 2);
        // "Delete Event" asks for confirmation. The positive button removes the event, so the
        // server's lookup for it returns null, and the screen finishes.
        popup(own, "Delete Event");
        Dialog sure = ShadowDialog.getLatestDialog();
        ((AlertDialog) sure).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Backend.settle();
        assertTrue(own.isFinishing());
        synchronized (server.data) {
            assertNull(server.data.event(run));
        }
        list.pause().resume();
        Backend.settle();
        assertEquals("[Upcoming Events, Braai, Past Events]", rows(list.get(), R.id.eventsList).toString());
    }

    @Test
    public void myEventsTakesItsProgressDownOnAnErrorAnswerWarningOnAFailureAndLoggingOutOn401() throws Exception {
        synchronized (server.data) {
            // The event is owned by "me" so that My Events loads it.
            Data.Event broken = new Data.Event();   // no dates: the server fails on it and answers 500
            broken.ownerID = me;
            server.data.events.add(broken);
        }
        ActivityController<MyEventsActivity> list = Robolectric.buildActivity(MyEventsActivity.class).setup();
        Backend.settle();
        assertFalse(Views.progressShowing());
        // The error answer takes the progress indicator down and shows the connection warning in a
        // snackbar.
        assertEquals("Please check your internet connection.", snackbar(list.get()));

        // After the reset, the reload is answered 401. The progress indicator goes down and an
        // AlertDialog is the newest dialog.
        server.reset();   // my account is gone: 401
        list.pause().resume();
        Backend.settle();
        assertFalse(Views.progressShowing());
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    @Test
    public void aSearchMatchingNothingShowsTheFullListsAgain() throws Exception {
        Backend.befriend(server, me, ayesha);
        long run = event(me, "Fun run", 5, pieter);
        event(pieter, "Braai", 2, me);
        MyEventsActivity list = Robolectric.buildActivity(MyEventsActivity.class).setup().get();
        Backend.settle();
        // A matching query keeps the section headers and filters only the events. A query matching
        // nothing restores the full list, not an empty one.
        Views.search(list, "Fun");
        assertEquals("[Upcoming Events, Fun run *, Past Events]", rows(list, R.id.eventsList).toString());
        Views.search(list, "zzz");
        assertEquals("[Upcoming Events, Braai, Fun run *, Past Events]", rows(list, R.id.eventsList).toString());

        // MembersActivity is started directly with an eventID extra. A search for a name drops the
        // other rows, and a query matching nothing brings back the same rows as before.
        MembersActivity members = Robolectric.buildActivity(MembersActivity.class, new Intent().putExtra("eventID", run)).setup().get();
        Backend.settle();
        List<String> everyone = rows(members, R.id.groupList);
        Views.search(members, "Ayesha");
        assertFalse(rows(members, R.id.groupList).contains("Pieter van Wyk"));
        Views.search(members, "zzz");
        assertEquals(everyone, rows(members, R.id.groupList));
    }

    @Test
    public void aCoverFromAProviderWithoutAFilePathLeavesTheCoverAsItWas() throws Exception {
        long run = event(me, "Fun run", 5);
        EditEventActivity form = Robolectric.buildActivity(EditEventActivity.class, new Intent().putExtra("eventID", run)).setup().get();
        Backend.settle();
        form.findViewById(R.id.imageView20).performClick();
        Intent pickIntent = shadowOf(form).getNextStartedActivityForResult().intent;
        Uri uri = Uri.parse("content://gallery/cloud/1");
        RoboCursor cursor = new RoboCursor();
        // The cursor has only an _id column and no _data path. The chosen picture is not used, and
        // the saved event keeps a null coverURL.
        cursor.setColumnNames(Collections.singletonList("_id"));
        cursor.setResults(new Object[][]{{1}});
        shadowOf(form.getContentResolver()).setCursor(uri, cursor);
        shadowOf(form).receiveResult(pickIntent, Activity.RESULT_OK, new Intent().setData(uri));
        shadowOf(form).clickMenuItem(R.id.tick);
        Backend.settle();
        assertTrue(form.isFinishing());
        synchronized (server.data) {
            assertNull(server.data.event(run).coverURL);
        }
    }

    // ------------------------------------------------------------------ helpers

    /** Creates an event as {@code owner} at 10:00 in that many days (2 hours long); returns its id. */
    private long event(long owner, String title, int days, long... invited) throws Exception {
        // Only the hour is set, so the minutes and seconds are those of now. Both dates are sent
        // as local ISO strings with no zone, and dateTill is 7200000 ms, that is 2 hours, after
        // dateFrom. Invited ids are joined with commas, so ids 5 and 7 give [5,7]. The new event's
        // id is read as the last entry of server.data.events.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, days);
        day.set(Calendar.HOUR_OF_DAY, 10);
        Date from = day.getTime();
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        StringBuilder ids = new StringBuilder();
        for (long id : invited) ids.append(ids.length() == 0 ? "" : ",").append(id);
        Backend.call(server, owner, "POST", "api/events/create", "{\"title\":\"" + title
                + "\",\"description\":\"About " + title + "\",\"address\":\"1 Main Road\",\"dateFrom\":\"" + iso.format(from)
                + "\",\"dateTill\":\"" + iso.format(new Date(from.getTime() + 7200000L)) + "\",\"invitedEmployees\":[" + ids + "]}");
        synchronized (server.data) {
            return server.data.events.get(server.data.events.size() - 1).id;
        }
    }

    /**
     * Returns "me"'s entry in the event's members map: PENDING, ATTENDING or DECLINED, or null if
     * "me" is not a member.
     */
    private String answer(long eventID) {
        synchronized (server.data) {
            return server.data.event(eventID).members.get(me);
        }
    }

    /** The activity the given one started last, built and set up, with its calls answered. */
    private static <T extends Activity> T start(Activity from, Class<T> type) throws Exception {
        // The assert fails the test if the click started a different activity than expected.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        Backend.settle();
        return activity;
    }

    /** Taps the card at that position of My Events and opens the event screen it starts. */
    private static EventActivity open(MyEventsActivity events, int position) throws Exception {
        // Settling first lets the list's load finish before the card is looked up.
        Backend.settle();
        holder(events.findViewById(R.id.eventsList), position).itemView.performClick();
        return start(events, EventActivity.class);
    }

    /** The texts of a list's rows (section headers, titles, names), top down. */
    private static List<String> rows(Activity activity, int id) {
        // For each row, the first of three text views that the row has is used: section header,
        // name, then title. Rows that have none of them are skipped.
        RecyclerView list = activity.findViewById(id);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = holder(list, i).itemView;
            for (int textId : new int[]{R.id.txtSection, R.id.txtName, R.id.textView26})
                if (row.findViewById(textId) != null) {
                    out.add(text(row, textId));
                    break;
                }
        }
        return out;
    }

    private static RecyclerView.ViewHolder holder(RecyclerView list, int position) {
        // Scrolling to the position first lets the 1920-high layout bind a row that would
        // otherwise sit below the visible area.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position);
    }

    private static void check(RecyclerView list, int position) {
        // Clicking checkBox2 toggles it, so the same call both invites and uninvites.
        holder(list, position).itemView.findViewById(R.id.checkBox2).performClick();
    }

    private static List<String> feed(EventActivity screen) {
        List<String> out = new ArrayList<>();
        // Reads the descriptions straight from the FeedAdapter's model, in adapter order, instead
        // of from bound rows.
        for (PostOutputModel p : ((FeedAdapter) ((RecyclerView) screen.findViewById(R.id.feed_list)).getAdapter()).model) out.add(p.description);
        return out;
    }

    private static void pickDate(Activity a, int id, Calendar day) {
        a.findViewById(id).performClick();
        // Pending fragment transactions are run so the picker dialog is attached before it is
        // looked up by tag. Running them again after OK lets the chosen date reach the field.
        a.getFragmentManager().executePendingTransactions();
        DatePickerDialog picker = (DatePickerDialog) a.getFragmentManager().findFragmentByTag("Datepickerdialog");
        picker.onDayOfMonthSelected(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getView().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        a.getFragmentManager().executePendingTransactions();
    }

    private static void pickTime(Activity a, int id, int hour, int minute) {
        a.findViewById(id).performClick();
        a.getFragmentManager().executePendingTransactions();
        TimePickerDialog picker = (TimePickerDialog) a.getFragmentManager().findFragmentByTag("Timepickerdialog");
        ((RadialPickerLayout) picker.getView().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_time_picker)).setTime(new Timepoint(hour, minute));
        picker.getView().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        a.getFragmentManager().executePendingTransactions();
    }

    /** Taps a picture button and picks a JPEG from the gallery. */
    private static void pick(Activity a, View button) throws Exception {
        // The cover is a real 40×30 JPEG in a temp file. Its path is served in the _data column of
        // a cursor registered for the picked URI. Hashing the file name gives each call its own
        // URI.
        button.performClick();
        ShadowActivity.IntentForResult pickIntent = shadowOf(a).getNextStartedActivityForResult();
        File file = File.createTempFile("cover", ".jpg");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", file);
        Uri uri = Uri.parse("content://gallery/images/" + file.getName().hashCode());
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Collections.singletonList("_data"));
        cursor.setResults(new Object[][]{{file.getAbsolutePath()}});
        shadowOf(a.getContentResolver()).setCursor(uri, cursor);
        shadowOf(a).receiveResult(pickIntent.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** Opens the event's "more" menu and chooses an entry. */
    private static void popup(EventActivity screen, String title) {
        // imageView2 opens the popup. Every entry whose text equals the title is clicked; if none
        // matches, nothing happens.
        screen.findViewById(R.id.imageView2).performClick();
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = (ListView) Views.find(window.getContentView(), ListView.class);
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (String.valueOf(items.getAdapter().getItem(i)).equals(title)) items.performItemClick(null, i, i);
    }

    private static String snackbar(Activity a) {
        // Returns null when no snackbar is showing.
        TextView t = a.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        return t == null ? null : t.getText().toString();
    }

    private static String text(Activity a, int id) {
        // Looks the view up inside the activity's content view.
        return text(a.findViewById(android.R.id.content), id);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }
}
