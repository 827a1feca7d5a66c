/*
 * Walks through registration, login, remembered login, forgotten password, password change,
 * log-out and the 401 path by driving the screens as a user would. It types into editText2 and
 * editText3, clicks buttons by their text, and builds each next activity from the intent the
 * previous one started. Every test makes its own server with Backend.server() and its accounts
 * with Backend.account or Backend.signedIn. It then checks both sides: dialog messages, field
 * errors, toasts and default SharedPreferences in the app, and employee and account records in
 * server.data, read under its lock. Backend.settle() follows each action that talks to the server,
 * before its result is asserted.
 */
package esa.co.za.esa;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {

    @Test
    public void firstRegistrationWithTheSentPinSetsAPasswordAndOpensHomeWithTheEmployeeStored() throws Exception {
        StandInServer server = Backend.server();
        Backend.account(server, "10001", "secret1");
        // Employee 10003 has a PIN on the server but no account yet; that PIN is what registration
        // is checked against.
        String pin;
        synchronized (server.data) {
            pin = server.data.employee("10003").pin;
        }

        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, "Register");
        // The Register button on the login screen must start RegisterActivity; open asserts that
        // class and builds it.
        Activity register = open(login, RegisterActivity.class);
        Activity reset = register(register, "10003", pin);
        // No progress indicator may still be showing once the password screen is open.
        assertFalse(Views.progressShowing());
        // The password screen gets the new account's employeeID as an extra; -1 would mean the
        // extra is missing.
        long id = reset.getIntent().getLongExtra("employeeID", -1);
        synchronized (server.data) {
            assertEquals(server.data.employee("10003").account.employeeID, id);
        }

        // Five characters fail the length rule on the first field, and the mismatched pair that
        // follows fails on the second field.
        type(reset, "abc12", "abc12");
        click(reset, "Set password");
        assertEquals("Must be at least 6 characters.", error(reset, R.id.editText2));
        type(reset, "secret3", "secret4");
        click(reset, "Set password");
        assertEquals("Must match", error(reset, R.id.editText3));
        Backend.settle();
        // Neither refused attempt may start a screen or store a password on the server.
        assertNull(started(reset));
        synchronized (server.data) {
            assertNull(server.data.employee("10003").account.password);
        }

        type(reset, "secret3", "secret3");
        click(reset, "Set password");
        Backend.settle();
        // Only a matching pair of at least six characters sets the password; a dialog confirms it
        // and Home opens.
        assertEquals("Successfully Set Password", message());
        open(reset, HomeActivity.class);
        // The signed-in employee's details land in default preferences, including the picture
        // value the server reports for that employee.
        SharedPreferences pref = prefs();
        assertEquals(id, pref.getLong("employeeID", -1));
        assertEquals("10003", pref.getString("employeeNumber", null));
        assertEquals("Ayesha", pref.getString("name", null));
        assertEquals("Patel", pref.getString("surname", null));
        assertEquals("Financial Analyst", pref.getString("position", null));
        synchronized (server.data) {
            assertEquals(server.data.picture(server.data.employee("10003")), pref.getString("pic", null));
            assertEquals("secret3", server.data.employee("10003").account.password);
        }

        // A fresh RegisterActivity checks two refusals: the number just registered, and 10002 with
        // another employee's PIN, which must not create an account for 10002.
        register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        refused(register, "10003", pin, "This employee number is already registered.");
        refused(register, "10002", pin, "Incorrect PIN.");
        synchronized (server.data) {
            assertNull(server.data.employee("10002").account);
        }
    }

    @Test
    public void loginWithThePasswordOpensHomeAndRefusesAWrongOneOrEmptyFields() throws Exception {
        StandInServer server = Backend.server();
        Backend.account(server, "10001", "secret1");
        long pieter = Backend.account(server, "10002", "pieter22");

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With both fields empty, each gets the Required error.
        click(login, "Login");
        assertEquals("Required", error(login, R.id.editText2));
        assertEquals("Required", error(login, R.id.editText3));

        // A wrong password brings the dialog and starts nothing.
        assertEquals("Incorrect employee number or password.", logIn(login, "10002", "secret1"));
        assertNull(started(login));

        // The right password brings no dialog, opens Home, finishes the login screen and stores
        // remember as true.
        assertNull(logIn(login, "10002", "pieter22"));
        open(login, HomeActivity.class);
        assertTrue(login.isFinishing());
        assertEquals(pieter, prefs().getLong("employeeID", -1));
        assertEquals("Pieter", prefs().getString("name", null));
        assertTrue(prefs().getBoolean("remember", false));
    }

    @Test
    public void aRememberedLoginStartsAtHomeUntilACallIsAnswered401() throws Exception {
        StandInServer server = Backend.server();
        Backend.account(server, "10001", "secret1");
        Backend.signedIn(server, "10002");

        Activity start = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // After signedIn, the login screen finishes as soon as it is set up and starts Home.
        assertTrue(start.isFinishing());
        Activity home = open(start, HomeActivity.class);
        Backend.settle();
        assertTrue(prefs().getBoolean("remember", false));

        // After server.reset(), the password change must clear remember and leave no progress
        // indicator showing.
        server.reset();
        assertTrue(shadowOf(home).clickMenuItem(R.id.menu_account));
        Activity account = open(home, AccountActivity.class);
        type(account, "secret9", "secret9");
        click(account, "Change password");
        Backend.settle();
        assertFalse(prefs().getBoolean("remember", true));
        assertFalse(Views.progressShowing());

        start = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With remember off, the login screen stays open, starts nothing and shows its password
        // field.
        assertFalse(start.isFinishing());
        assertNull(started(start));
        assertNotNull(start.findViewById(R.id.editText3));
    }

    @Test
    public void forgotPasswordSendsANewPinThatReRegistersWithANewPassword() throws Exception {
        StandInServer server = Backend.server();
        Backend.account(server, "10001", "secret1");
        long sipho = Backend.account(server, "10004", "oldpass4");

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Only the employee number is typed; the forgot-password screen must receive it in its own
        // editText2.
        type(login, "10004", "");
        click(login, "Forgot password");
        Activity forgot = open(login, ForgotPasswordActivity.class);
        assertEquals("10004", ((TextView) forgot.findViewById(R.id.editText2)).getText().toString());
        click(forgot, "Request PIN");
        Backend.settle();
        // The toast confirms the request, and the server's last SMS for 10004 must be that
        // employee's current PIN.
        assertEquals("An SMS containing your new PIN will be sent shortly.", ShadowToast.getTextOfLatestToast());
        String pin;
        synchronized (server.data) {
            pin = server.data.lastSms("10004");
            assertEquals(server.data.employee("10004").pin, pin);
        }

        ((TextView) forgot.findViewById(R.id.editText3)).setText(pin);
        // With the PIN in editText3, Continue leads to the password screen with the account's own
        // employeeID.
        click(forgot, "Continue");
        Backend.settle();
        Activity reset = open(forgot, ResetPasswordActivity.class);
        assertFalse(Views.progressShowing());
        assertEquals(sipho, reset.getIntent().getLongExtra("employeeID", -1));
        type(reset, "newpass4", "newpass4");
        click(reset, "Set password");
        Backend.settle();
        open(reset, HomeActivity.class);
        assertEquals(sipho, prefs().getLong("employeeID", -1));

        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Afterwards the old password is refused and the new one logs in.
        assertEquals("Incorrect employee number or password.", logIn(login, "10004", "oldpass4"));
        assertNull(logIn(login, "10004", "newpass4"));
        open(login, HomeActivity.class);
    }

    @Test
    public void changingThePasswordInAccountMakesItTheOneForTheNextLogin() throws Exception {
        StandInServer server = Backend.server();
        // Account 10002 also uses secret1, so the later refusal of 10001 with secret1 shows that
        // passwords are kept per employee.
        Backend.account(server, "10002", "secret1");
        Backend.signedIn(server, "10001");

        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Backend.settle();
        assertTrue(shadowOf(home).clickMenuItem(R.id.menu_account));
        Activity account = open(home, AccountActivity.class);
        type(account, "changed1", "changed1");
        click(account, "Change password");
        Backend.settle();
        assertEquals("Successfully Set Password", message());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The OK click takes effect once the main looper runs, and it finishes AccountActivity.
        ShadowLooper.idleMainLooper();
        assertTrue(account.isFinishing());

        // remember is cleared directly so the next login screen stays open instead of starting
        // Home.
        prefs().edit().putBoolean("remember", false).commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("Incorrect employee number or password.", logIn(login, "10001", "secret1"));
        assertNull(logIn(login, "10001", "changed1"));
        open(login, HomeActivity.class);
    }

    @Test
    public void logOutFromHomesMenuForgetsTheDeviceAndTheNextStartShowsLogin() throws Exception {
        StandInServer server = Backend.server();
        Backend.account(server, "10001", "secret1");
        Backend.signedIn(server, "10003");
        synchronized (server.data) {
            // The account's deviceID is set to this device's Firebase token, so log-out can be
            // seen to clear it on the server.
            server.data.employee("10003").account.deviceID = FirebaseInstanceId.getInstance().getToken();
        }
        Activity home = open(Robolectric.buildActivity(LoginActivity.class).setup().get(), HomeActivity.class);
        Backend.settle();

        // clickMenuItem returns true only if the item was handled.
        assertTrue(shadowOf(home).clickMenuItem(R.id.menu_logout));
        Backend.settle();
        open(home, LoginActivity.class);
        // Log-out starts LoginActivity, finishes Home, turns remember off and clears the stored
        // device id on the server.
        assertTrue(home.isFinishing());
        assertFalse(prefs().getBoolean("remember", true));
        synchronized (server.data) {
            assertNull(server.data.employee("10003").account.deviceID);
        }
        Activity start = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertFalse(start.isFinishing());
        assertNull(started(start));
    }

    @Test
    public void aCallAnswered401ShowsAuthorisationErrorAndOkOpensLogin() throws Exception {
        StandInServer server = Backend.server();
        Backend.signedIn(server, "10004");
        // After server.reset(), Home's first calls bring the Authorisation Error dialog; remember
        // is already off before OK is pressed.
        server.reset();
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Backend.settle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("You are unauthorised! You will be logged out.", message());
        assertEquals("Authorisation Error", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertFalse(prefs().getBoolean("remember", true));
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Pressing OK and running the main looper makes Home start LoginActivity.
        ShadowLooper.idleMainLooper();
        open(home, LoginActivity.class);
    }

    // ------------------------------------------------------------------ helpers

    /** The next screen started, passing over the framework's permission requests. */
    private static Intent started(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Each skipped intent is taken off the queue, so a later call sees only what came after;
        // null means no screen was started.
        while (intent != null && intent.getComponent() == null) {
            intent = shadowOf(from).getNextStartedActivity();
        }
        return intent;
    }

    private static SharedPreferences prefs() {
        // Default shared preferences of the application, where the sign-in state checked in these
        // tests is kept.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Registers on the screen; returns the password screen it opens. */
    private static Activity register(Activity register, String number, String pin) throws Exception {
        type(register, number, pin);
        click(register, "Register");
        Backend.settle();
        return open(register, ResetPasswordActivity.class);
    }

    /**
     * Tries to register, expects the given dialog message, and checks that no screen was started.
     */
    private static void refused(Activity register, String number, String pin, String message) throws Exception {
        type(register, number, pin);
        click(register, "Register");
        Backend.settle();
        assertEquals(message, message());
        assertNull(started(register));
    }

    /** Logs in on the screen; returns the error dialog's message, or null if none came. */
    private static String logIn(Activity login, String number, String password) throws Exception {
        // The dialog from before is kept so that an old dialog from an earlier step is not taken
        // for a new refusal; only a new AlertDialog counts.
        Dialog before = ShadowDialog.getLatestDialog();
        type(login, number, password);
        click(login, "Login");
        Backend.settle();
        Dialog after = ShadowDialog.getLatestDialog();
        return after instanceof AlertDialog && after != before ? message() : null;
    }

    /**
     * Every screen here uses editText2 and editText3 for its two inputs: number and PIN, number
     * and password, or password and confirmation.
     */
    private static void type(Activity activity, String first, String second) {
        ((TextView) activity.findViewById(R.id.editText2)).setText(first);
        ((TextView) activity.findViewById(R.id.editText3)).setText(second);
    }

    private static String error(Activity activity, int id) {
        CharSequence error = ((TextView) activity.findViewById(id)).getError();
        // Null when no error is set on the field.
        return error == null ? null : error.toString();
    }

    private static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Clicks the button with that text, as its XML onClick joins it. */
    private static void click(Activity activity, String text) {
        Button button = button(activity.getWindow().getDecorView(), text);
        // The button text is the failure message, so a missing button names itself.
        assertNotNull(text, button);
        // performClick returns true only if a click listener ran.
        assertTrue(button.performClick());
    }

    private static Button button(View view, String text) {
        // Depth-first search of the view tree, where the first button whose text equals the string
        // is returned.
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Builds the activity the given one started last, which must be of that class. */
    private static <T extends Activity> T open(Activity from, Class<T> type) {
        // started skips intents without a component first; the class must match exactly, and the
        // activity is built with that intent so its extras arrive.
        Intent intent = started(from);
        assertNotNull("nothing started, expected " + type.getSimpleName(), intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
