/*
 * Drives the ESS, Ideas and My Points screens with Robolectric and checks both what they show and
 * what reached the StandInServer's data. Each test gets a fresh server from Backend and signs in
 * employee 10001. It then builds HomeActivity, clicks a menu item and builds whatever activity
 * that click started (open, then next). next and enter call Backend.settle after setup or a click,
 * and every assertion on a screen comes after that. Reads and writes of server.data sit inside
 * synchronized (server.data). RecyclerView rows are reached through row, which forces a measure
 * and layout first, because an unlaid list has no view holders to read.
 */
package esa.co.za.esa;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import standin.Data;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EssIdeasPointsJobsTest {

    @Test
    public void essListsCategoriesThenSubCategoriesAndItemsFiltersSortsAndOpensAnItemByItsType() throws Exception {
        StandInServer server = Backend.server();
        Backend.signedIn(server, "10001");
        // Both items go into category 4 while the data lock is held. Category 4 is the one HR
        // Policies lists: its list later shows these two beside two entries already in the data.
        synchronized (server.data) {
            item(server, 4, "Bonus Policy", "files/bonus.pdf", "Doc");
            item(server, 4, "Staff Handbook", "files/handbook", "Doc");
        }
        Activity ess = open(R.id.menu_ess);
        RecyclerView list = ess.findViewById(R.id.ess_list);
        // The top-level categories come in this order. The first row's date field shows a count of
        // new items instead of a date.
        assertEquals("Welcome to the Company,Your First Week,Policies,News", names(list));
        assertEquals("2 new", text(row(list, 0), R.id.txt_date));

        // Row 2 is Policies. Its screen has its own subcategory list (ess_sub_list) above the
        // items that sit directly in that category.
        row(list, 2).performClick();
        Activity policies = next(ess);
        assertEquals("Policies", policies.getTitle().toString());
        RecyclerView subs = policies.findViewById(R.id.ess_sub_list);
        assertEquals("HR Policies,Health and Safety", names(subs));
        assertEquals("Code of Conduct", names(policies.findViewById(R.id.ess_list)));

        row(subs, 0).performClick();
        Activity hr = next(policies);
        assertEquals("HR Policies", hr.getTitle().toString());
        list = hr.findViewById(R.id.ess_list);
        // ess_za sorts descending. ess_doc then keeps only items whose content type is Doc, so the
        // audio item "Medical Aid Explained" drops out. The other three keep their Z-A order.
        shadowOf(hr).clickMenuItem(R.id.ess_za);
        assertEquals("Staff Handbook,Medical Aid Explained,Leave Policy,Bonus Policy", names(list));
        shadowOf(hr).clickMenuItem(R.id.ess_doc);
        assertEquals("Staff Handbook,Leave Policy,Bonus Policy", names(list));
        // ess_all clears the type filter before ess_az is applied, so all four items come back in
        // ascending order.
        shadowOf(hr).clickMenuItem(R.id.ess_all);
        shadowOf(hr).clickMenuItem(R.id.ess_az);
        assertEquals("Bonus Policy,Leave Policy,Medical Aid Explained,Staff Handbook", names(list));

        // In A-Z order, row 2 is the audio item. The click starts an intent that wraps a VIEW
        // intent in EXTRA_INTENT. That VIEW intent's data is baseUrl plus the item's URL, and its
        // MIME type follows the ".mp3" extension.
        row(list, 2).performClick();
        Intent view = shadowOf(hr).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(server.baseUrl() + "files/medical-aid.mp3", view.getData().toString());
        assertEquals("audio/mpeg", view.getType());
        row(list, 3).performClick();   // no extension: any application may try it
        view = shadowOf(hr).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/*", view.getType());

        // sorting keeps the filter and orders what it shows
        shadowOf(hr).clickMenuItem(R.id.ess_doc);
        shadowOf(hr).clickMenuItem(R.id.ess_za);
        assertEquals("Staff Handbook,Leave Policy,Bonus Policy", names(list));
        // The Doc filter stays on across both sorts, so only its three items are ever reordered.
        shadowOf(hr).clickMenuItem(R.id.ess_az);
        assertEquals("Bonus Policy,Leave Policy,Staff Handbook", names(list));
    }

    @Test
    public void ideasSendsAnOtpRefusesAWrongOneFillsTheFormAndSubmitsOnlyACompleteIdea() throws Exception {
        StandInServer server = Backend.server();
        Backend.signedIn(server, "10001");
        // Opening Ideas puts up an OTP dialog at once. The code the server sent by SMS is read
        // back from lastSms for the same employee number.
        Activity ideas = open(R.id.menu_ideas);
        AlertDialog otp = (AlertDialog) ShadowDialog.getLatestDialog();
        String sent;
        synchronized (server.data) {
            sent = server.data.lastSms("10001");
        }
        assertEquals(6, sent.length());
        // Adding one to the code as a number always gives a different value, even when the code is
        // all nines or starts with zero. The entry is therefore always wrong.
        enter(otp, otp.getButton(AlertDialog.BUTTON_POSITIVE), String.valueOf(Long.parseLong(sent) + 1));
        assertEquals("The entered OTP is invalid", ShadowToast.getTextOfLatestToast());
        // A wrong code leaves the dialog open for another try. Only the code that was sent closes
        // it.
        assertTrue(otp.isShowing());
        enter(otp, otp.getButton(AlertDialog.BUTTON_POSITIVE), sent);
        assertFalse(otp.isShowing());

        // Once the OTP passes, the form's name and employee number fields are already filled for
        // the signed-in employee.
        assertEquals("Thandi Mokoena", text(ideas, R.id.editText8));
        assertEquals("10001", text(ideas, R.id.editText7));
        Spinner type = ideas.findViewById(R.id.spinner), subType = ideas.findViewById(R.id.spinner2);
        // The type spinner starts with three entries and the sub-type spinner with two. Choosing
        // type 1 reloads the sub-types to one entry and fills the description in editText9.
        assertEquals(3, type.getAdapter().getCount());
        assertEquals(2, subType.getAdapter().getCount());
        select(type, 1);
        assertEquals(1, subType.getAdapter().getCount());
        assertEquals("Ideas that prevent injuries at work.", text(ideas, R.id.editText9));
        Spinner division = ideas.findViewById(R.id.spinner3), shop = ideas.findViewById(R.id.spinner4);
        // Choosing division 0 reveals container2 with a three-entry shop spinner. Shop position 1
        // is later submitted as ShopSectionID 2.
        select(division, 0);
        assertEquals(View.VISIBLE, ideas.findViewById(R.id.container2).getVisibility());
        assertEquals(3, shop.getAdapter().getCount());
        select(shop, 1);

        ((EditText) ideas.findViewById(R.id.editText11)).setText("Forklifts pass the paint shop door");
        ((EditText) ideas.findViewById(R.id.editText13)).setText("No collisions");
        // editText12, the proposed solution, is still empty. The tick marks it "Required", and the
        // server's submittedIdeas list must stay empty.
        shadowOf(ideas).clickMenuItem(R.id.tick);
        Backend.settle();
        assertEquals("Required", ((EditText) ideas.findViewById(R.id.editText12)).getError());
        synchronized (server.data) {
            assertTrue(server.data.submittedIdeas.isEmpty());
        }

        ((EditText) ideas.findViewById(R.id.editText12)).setText("Paint a walkway");
        // The two radio buttons choose the change area and the contact channel. The submitted JSON
        // records them as "Change Process" and "Email", with the employee's email address as
        // ComIdentification.
        ideas.findViewById(R.id.radioButton).performClick();
        ideas.findViewById(R.id.radioButton4).performClick();
        shadowOf(ideas).clickMenuItem(R.id.tick);
        Backend.settle();
        assertEquals("Idea has been received", ShadowToast.getTextOfLatestToast());
        assertTrue(ideas.isFinishing());
        synchronized (server.data) {
            assertEquals(1, server.data.submittedIdeas.size());
            // Each field of the one submitted idea is checked against the spinners, radio buttons
            // and text entered above. CreatorSAPNum comes back as the number 10001.
            JsonObject idea = server.data.submittedIdeas.get(0);
            assertEquals("Safety", idea.get("IdeaType").getAsString());
            assertEquals("Workplace Safety", idea.get("IdeaSubType").getAsString());
            assertEquals("Production", idea.get("AreaAffected").getAsString());
            assertEquals(2, idea.get("ShopSectionID").getAsLong());
            assertEquals("Change Process", idea.get("ChangeArea").getAsString());
            assertEquals("Email", idea.get("ComChannel").getAsString());
            assertEquals("thandi.mokoena@example.com", idea.get("ComIdentification").getAsString());
            assertEquals(10001, idea.get("CreatorSAPNum").getAsInt());
            assertEquals("Paint a walkway", idea.get("ProposedSolution").getAsString());
        }
    }

    @Test
    public void anIdeaAnswered401TakesDownItsProgressDialog() throws Exception {
        StandInServer server = Backend.server();
        Backend.signedIn(server, "10001");
        Activity ideas = open(R.id.menu_ideas);
        AlertDialog otp = (AlertDialog) ShadowDialog.getLatestDialog();
        String sent;
        synchronized (server.data) {
            sent = server.data.lastSms("10001");
        }
        enter(otp, otp.getButton(AlertDialog.BUTTON_POSITIVE), sent);
        // All three text fields are filled so that the tick gets past validation and really sends
        // the idea.
        describe(ideas);
        server.reset();   // the account is gone, so the submit is answered 401
        shadowOf(ideas).clickMenuItem(R.id.tick);
        // Taken straight after the tick, the latest dialog is the progress dialog. After settle it
        // must be hidden, and the logout alert must be the newest dialog.
        Dialog progress = ShadowDialog.getLatestDialog();
        Backend.settle();
        assertFalse(progress.isShowing());
        assertEquals("You are unauthorised! You will be logged out.", message(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void anIdeaFormThatFailedToLoadAsksForItsSapNumberInsteadOfCrashing() throws Exception {
        StandInServer server = Backend.server();
        Backend.signedIn(server, "10001");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Backend.settle();
        shadowOf(home).clickMenuItem(R.id.menu_ideas);
        // The server is offline only while the Ideas form is set up, so its initial load fails.
        // The finally block restores the server even if next throws.
        Backend.offline(server, true);
        Activity ideas;
        try {
            ideas = next(home);
        } finally {
            Backend.offline(server, false);
        }
        describe(ideas);
        shadowOf(ideas).clickMenuItem(R.id.tick);   // as after an OTP that came through while the form's load failed
        // The failed load left the employee number empty. Validation flags that field instead of
        // sending, and no progress dialog is left showing.
        assertEquals("Required", ((EditText) ideas.findViewById(R.id.editText7)).getError());
        assertFalse(Views.progressShowing());
    }

    @Test
    public void myPointsChecksTheOtpRedeemsForOneCategoryAndShowsTheHistoryOfAPeriod() throws Exception {
        StandInServer server = Backend.server();
        Backend.signedIn(server, "10001");
        // logging in sends the OTP that My Points asks for
        Backend.call(server, -1, "POST", "api/login", "{\"employeeNumber\":\"10001\",\"password\":\"secret1\"}");
        String sent;
        synchronized (server.data) {
            sent = server.data.lastSms("10001");
        }
        Activity points = open(R.id.menu_points);
        AlertDialog otp = (AlertDialog) ShadowDialog.getLatestDialog();
        // Cancelling the OTP dialog closes My Points, so the screen is opened a second time.
        otp.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(points.isFinishing());

        points = open(R.id.menu_points);
        otp = (AlertDialog) ShadowDialog.getLatestDialog();
        // "123" is too short to match the six-digit code and is refused with a toast, like any
        // wrong code.
        enter(otp, otp.getButton(AlertDialog.BUTTON_POSITIVE), "123");
        assertEquals("The entered OTP is invalid", ShadowToast.getTextOfLatestToast());
        assertTrue(otp.isShowing());
        enter(otp, otp.getButton(AlertDialog.BUTTON_POSITIVE), sent);
        assertFalse(otp.isShowing());
        assertFalse(points.isFinishing());

        RecyclerView list = points.findViewById(R.id.ess_list);
        row(list, 0).performClick();   // Redeem Points
        Backend.settle();
        AlertDialog redeem = (AlertDialog) ShadowDialog.getLatestDialog();
        // The redeem dialog's message puts the employee's name and current total on separate
        // lines. The total is 1500 before anything is redeemed.
        assertEquals("Thandi Mokoena\nTotal: 1500 points", message(redeem));
        Spinner category = (Spinner) Views.find(redeem.getWindow().getDecorView(), Spinner.class);
        // The category spinner has three entries. Position 1 is recorded as the transaction source
        // "Grocery Voucher".
        assertEquals(3, category.getAdapter().getCount());
        category.setSelection(1);
        // Redeeming 200 of 1500 leaves 1300. The new transaction is first in pointsHistory, with a
        // delta of -200.
        enter(redeem, redeem.getButton(AlertDialog.BUTTON_POSITIVE), "200");
        assertEquals("Your points have been redeemed. Your new total is 1300 points.", message(ShadowDialog.getLatestDialog()));
        synchronized (server.data) {
            Data.PointsTx tx = server.data.employee("10001").account.pointsHistory.get(0);
            assertEquals("Grocery Voucher", tx.source);
            assertEquals(-200, tx.delta);
        }
        row(list, 0).performClick();
        Backend.settle();
        redeem = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Thandi Mokoena\nTotal: 1300 points", message(redeem));
        // An empty amount is refused with a message dialog, and no transaction is recorded.
        enter(redeem, redeem.getButton(AlertDialog.BUTTON_POSITIVE), "");
        assertEquals("Please enter a number of points greater than zero.", message(ShadowDialog.getLatestDialog()));

        // A +300 transaction dated six months back is put at the head of the history, behind the
        // app's back, for the period filter to find.
        Calendar old = Calendar.getInstance();
        old.add(Calendar.MONTH, -6);
        synchronized (server.data) {
            Data.PointsTx tx = new Data.PointsTx();
            tx.date = old.getTime();
            tx.delta = 300;
            tx.source = "Safety award";
            tx.reason = "No incidents";
            server.data.employee("10001").account.pointsHistory.add(0, tx);
        }
        row(list, 1).performClick();   // Points History
        Activity history = next(points);
        // 1600 is 1300 plus the inserted +300, so the total shown follows the history rather than
        // the earlier dialog.
        assertEquals("1600", text(history, R.id.editText15));
        TableLayout table = history.findViewById(R.id.table);
        // Child 0 of the table is not a transaction: the newest transaction, Grocery Voucher, is
        // child 1. The six-month-old entry lies outside the default period, so only three children
        // show.
        assertEquals(3, table.getChildCount());
        assertEquals("Grocery Voucher", text(table.getChildAt(1), R.id.txt1));
        assertEquals("-200", text(table.getChildAt(1), R.id.txt6));

        // The start date moves to the 1st of the old entry's month. Months are 0-based here, as in
        // Calendar. button6 reloads, and the Safety award row becomes child 1.
        pick(history, R.id.textView30, old.get(Calendar.YEAR), old.get(Calendar.MONTH), 1);
        history.findViewById(R.id.button6).performClick();
        Backend.settle();
        assertEquals(4, table.getChildCount());
        assertEquals("Safety award", text(table.getChildAt(1), R.id.txt1));

        // An end date of 1 January of the year before comes before the start date. The screen
        // shows a toast and leaves the four-row table as it was.
        pick(history, R.id.textView31, old.get(Calendar.YEAR) - 1, 0, 1);
        history.findViewById(R.id.button6).performClick();
        Backend.settle();
        assertEquals("Start date must be before the end date", ShadowToast.getTextOfLatestToast());
        assertEquals(4, table.getChildCount());
    }

    /**
     * The caller must hold server.data's lock, as the first test does. Every item gets the same
     * fixed date string, and its content type is what the ESS Doc filter tests.
     */
    private static void item(StandInServer server, long category, String name, String url, String type) {
        Data.EssItem item = new Data.EssItem();
        item.categoryID = category;
        item.name = name;
        item.URL = url;
        item.date = "2018-02-01";
        item.contentType = type;
        server.data.essItems.add(item);
    }

    /** Fills the idea's situation, solution and benefit. */
    private static void describe(Activity ideas) {
        ((EditText) ideas.findViewById(R.id.editText11)).setText("Forklifts pass the paint shop door");
        ((EditText) ideas.findViewById(R.id.editText12)).setText("Paint a walkway");
        ((EditText) ideas.findViewById(R.id.editText13)).setText("No collisions");
    }

    /**
     * Settling after setup lets HomeActivity finish its start-up calls before the menu click.
     */
    private static Activity open(int menuItem) throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Backend.settle();
        shadowOf(home).clickMenuItem(menuItem);
        return next(home);
    }

    /**
     * The activity class is resolved from the started intent's component. It is built with that
     * same intent, so any extras reach the new screen as they would in the app.
     */
    private static Activity next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        Backend.settle();
        return activity;
    }

    private static void enter(Dialog dialog, View button, String text) throws Exception {
        ((EditText) Views.find(dialog.getWindow().getDecorView(), EditText.class)).setText(text);
        button.performClick();
        Backend.settle();
    }

    private static void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        // Idling the main looper runs the selection callback the spinner posts, so dependent
        // spinners and fields update before the test reads them.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static void pick(Activity activity, int field, int year, int month, int day) {
        activity.findViewById(field).performClick();
        // The looper is idled after the click so the date picker fragment is attached before it is
        // looked up by its tag. It is idled again after OK so the chosen date reaches the field.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) activity.getFragmentManager().findFragmentByTag("Datepickerdialog");
        picker.onDayOfMonthSelected(year, month, day);
        picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static String message(Dialog dialog) {
        // android.R.id.message is the text view where an AlertDialog shows its message.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static String names(RecyclerView list) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // The titles are joined with a comma and nothing before the first one. Two rows "A"
            // and "B" give "A,B".
            names.append(i == 0 ? "" : ",").append(text(row(list, i), R.id.txt_title));
        }
        return names.toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static View row(RecyclerView list, int position) {
        // The exact size of 1080 by 5000 lets the short lists in these tests lay out every row at
        // once. A position that is not laid out has no view holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
