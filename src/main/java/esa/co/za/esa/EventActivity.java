/*
 * Shows one event, first from the extras of the launching Intent and then from a fresh server
 * fetch that overwrites the same views. onCreate wires two RSVP buttons whose shared listeners,
 * clickAttend and clickDecline, call the events API on a background thread and then flip the
 * buttons between their active and answered states on the main thread. It also hands the event id
 * to the embedded post fragment and points the feed fragment at this screen's swipe container
 * before loading the event feed. The overflow popup opens the edit or members screen with request
 * code 999 or deletes the event, and onActivityResult refetches the event when either of those
 * screens returns RESULT_OK. Each request sends Basic auth built from the stored employeeID, and a
 * 401 turns off the "remember" preference and shows a dialog whose dismissal opens LoginActivity.
 */
package esa.co.za.esa;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import esa.co.za.helpers.SnackbarHelper;
import esa.co.za.models.EventOutputModel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Both fragments' interaction interfaces are implemented, but onFragmentInteraction below is
 * empty, so their callbacks change nothing on this screen.
 */
public class EventActivity extends AppCompatActivity implements BusinessFeeedFragment.OnFragmentInteractionListener,
        PostFragment.OnFragmentInteractionListener {

    /**
     * Holds the id read from the "eventID" extra in onCreate, and stays -1 when that extra is
     * absent. The popup's edit and members intents and the delete URL read this field, while the
     * RSVP and fetch requests read the extra again.
     */
    private long eventID = -1;

    /**
     * Returns true without inflating a menu, so the toolbar shows no options of its own. Event
     * actions come from the popup behind the image button instead.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The Intent is final so the anonymous listeners and runnables below can read its extras
        // (eventID, startDate, endDate, title and so on) long after onCreate has returned.
        final Intent intent = getIntent();
        toolbar.setTitle(intent.getStringExtra("title"));

        // The title goes on the toolbar and on the activity, because once setSupportActionBar has
        // run the action bar title follows setTitle. The server fetch later replaces it with
        // output.title.
        setTitle(intent.getStringExtra("title"));
        ActionBar ab = getSupportActionBar();

        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        // RESULT_OK is set before anything else, so the caller sees success on every exit,
        // including back navigation and the finish after a successful delete.
        setResult(RESULT_OK, null);

        eventID = intent.getLongExtra("eventID", -1);

        final TextView txtMembers = findViewById(R.id.textMembers);
        // Tapping the attendee count opens MembersActivity with request code 999, the same code
        // onActivityResult treats as a reason to reload the event.
        txtMembers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EventActivity.this, MembersActivity.class);
                intent.putExtra("eventID", eventID);
                startActivityForResult(intent, 999);
            }
        });
        // The count comes from the attendingCount extra and defaults to 0. For example, 12 renders
        // as "12 attendees" until the server fetch writes its own count.
        txtMembers.setText(String.format(Locale.ENGLISH, "%d attendees", intent.getIntExtra("attendingCount", 0)));

        // This image view acts as the overflow button for the event actions, and its icon is
        // forced to the horizontal-dots drawable.
        final ImageView btnEdit = findViewById(R.id.imageView2);

        btnEdit.setImageResource(R.drawable.ic_more_horiz_black_24dp);
        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled while the popup is built and is enabled again at the end
                // of this same click. PopupMenu.show returns without waiting for a choice, so the
                // button is usable again before any item is picked.
                v.setEnabled(false);

                final PopupMenu editEventsPopup = new PopupMenu(EventActivity.this, btnEdit);
                Menu opMenu = editEventsPopup.getMenu();

                // Ownership is read from the launching Intent at click time. It defaults to false,
                // so a non-owner sees only the "Group Members" entry.
                final boolean isOwner = getIntent().getBooleanExtra("isOwner", false);

                // Each item id equals its display order, and those ids are what the switch below
                // dispatches on: 1 edit, 2 members, 3 delete.
                if(isOwner)
                    opMenu.add(Menu.NONE, 1, 1, "Edit Event Details");

                opMenu.add(Menu.NONE, 2, 2, "Group Members");

                if(isOwner)
                    opMenu.add(Menu.NONE, 3, 3, "Delete Event");

                editEventsPopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        // An id outside 1 to 3 matches no case but still returns true, so the
                        // click counts as handled.
                        switch (item.getItemId()) {
                            case 1:
                                // Request code 999 means a RESULT_OK from the edit screen makes
                                // onActivityResult refetch and redraw the event.
                                Intent intent = new Intent(EventActivity.this, EditEventActivity.class);
                                intent.putExtra("eventID", eventID);
                                startActivityForResult(intent, 999);
                                break;
                            case 2:
                                // This reuses the intent local declared under case 1. Java switch
                                // cases share one scope, so the name is visible here even though
                                // the case-1 initialiser never ran, and it is assigned before use.
                                intent = new Intent(EventActivity.this, MembersActivity.class);
                                intent.putExtra("eventID", eventID);
                                startActivityForResult(intent, 999);
                                break;
                            case 3:
                                // Delete shows a Yes/No confirmation first, and only the Yes
                                // handler sends the request.
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(EventActivity.this);
                                alertDialogBuilder.setTitle("Delete Event")
                                        .setMessage("Are you sure?");

                                alertDialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The request runs on AsyncTask's shared executor, because
                                        // Android refuses network calls on the main thread. Each
                                        // UI change is posted back with runOnUiThread.
                                        AsyncTask.execute(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(EventActivity.this);

                                                    // The URL is api_url followed by
                                                    // api/events/delete/{employeeID}/{eventID}. Width 1
                                                    // in %1d formats like plain %d, so employee 5 and
                                                    // event 42 give ".../api/events/delete/5/42". A
                                                    // missing employeeID preference becomes -1.
                                                    URL url = new URL(EventActivity.this.getString(R.string.api_url) + String.format(Locale.ENGLISH, "api/events/delete/%1d/%1d", pref.getLong("employeeID", -1), eventID));

                                                    HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                                                    httpURLConnection.setRequestMethod("GET");
                                                    // The Basic credential is "employeeID:auth_key" in
                                                    // Base64. NO_WRAP keeps a line break out of the
                                                    // header value. Every request in this class builds
                                                    // the same header.
                                                    httpURLConnection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((pref.getLong("employeeID", -1) + ":" + ESAApplication.myContext.getString(R.string.auth_key)).getBytes(), Base64.NO_WRAP));

                                                    // getResponseCode sends the request. A 401 is
                                                    // handled before the body is read, because
                                                    // HttpURLConnection.getInputStream throws for error
                                                    // statuses and would otherwise fall into the generic
                                                    // error dialog below.
                                                    if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ESAApplication.myContext).edit();
                                                        // The flag is saved with apply, which commits
                                                        // asynchronously, so this background thread does not
                                                        // wait for the disk write.
                                                        editor.putBoolean("remember", false);
                                                        editor.apply();

                                                        EventActivity.this.runOnUiThread(new Runnable() {
                                                            public void run() {
                                                                // The dialog has to be built on the UI thread. Its
                                                                // dismiss listener runs whether the user taps OK or
                                                                // dismisses it another way, so every path out of the
                                                                // dialog starts LoginActivity.
                                                                AlertDialog.Builder dlg = new AlertDialog.Builder(EventActivity.this);
                                                                dlg.setMessage("You are unauthorised! You will be logged out.")
                                                                        .setTitle("Authorisation Error")
                                                                        .setPositiveButton("OK", null)
                                                                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                                            @Override
                                                                            public void onDismiss(DialogInterface dialog) {
                                                                                Intent intent = new Intent(ESAApplication.myContext, LoginActivity.class);
                                                                                // CLEAR_TOP removes activities stacked above an
                                                                                // existing LoginActivity in its task, and NO_HISTORY
                                                                                // keeps LoginActivity off the back stack once the
                                                                                // user leaves it.
                                                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                                                                startActivity(intent);
                                                                            }
                                                                        });
                                                                dlg.show();
                                                            }
                                                        });
                                                        // Returning here skips body parsing, so neither the
                                                        // success nor the failure path runs after a 401.
                                                        return;
                                                    }

                                                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));

                                                    // The body must be a bare JSON boolean. A body of
                                                    // null unboxes into a NullPointerException, and
                                                    // malformed JSON throws from Gson. Both land in the
                                                    // catch below and show the removal error dialog.
                                                    boolean result = new Gson().fromJson(bufferedReader, Boolean.class);
                                                    bufferedReader.close();

                                                    // On true the activity finishes, and its result is
                                                    // already RESULT_OK. On false a connection warning
                                                    // appears, anchored to the overflow button.
                                                    if (result) {
                                                        EventActivity.this.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                EventActivity.this.finish();
                                                            }
                                                        });
                                                    } else {
                                                        EventActivity.this.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                SnackbarHelper.CreateWarning_Connection(btnEdit, EventActivity.this);
                                                            }
                                                        });
                                                    }
                                                } catch (final Exception e) {

                                                    // Any failure in building the URL, connecting,
                                                    // reading or parsing ends up here, and the user sees
                                                    // a generic removal error dialog.
                                                    EventActivity.this.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {

                                                            AlertDialog.Builder dlg = new AlertDialog.Builder(EventActivity.this);
                                                            dlg.setMessage("There was an error removing this event.")
                                                                    .setTitle("Remove Event Error")
                                                                    .setPositiveButton("OK", null);
                                                            dlg.show();
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                    }
                                });

                                alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Cancelling just dismisses the confirmation, and nothing
                                        // is sent.
                                        dialog.cancel();
                                    }
                                });
                                alertDialogBuilder.show();
                                break;
                        }
                        return true;
                    }
                });

                editEventsPopup.show();

                // This runs right after show, not after a menu choice, so the overflow button is
                // never left disabled.
                v.setEnabled(true);
            }
        });

        final SimpleDraweeView imgCover = findViewById(R.id.imageView25);
        String url = intent.getStringExtra("coverURL");

        // A null or empty cover URL is skipped, leaving whatever the layout shows. The server
        // fetch may still set a cover later.
        if (url != null && !url.isEmpty()) {
            imgCover.setImageURI(url);
        }

        final TextView txtTimeFrame = findViewById(R.id.textView14);
        final TextView txtLocation = findViewById(R.id.textView12);
        final TextView txtDescription = findViewById(R.id.textView11);

        // These texts come straight from the extras and stay visible only until the server fetch
        // replaces them with freshly formatted values.
        txtTimeFrame.setText(intent.getStringExtra("date"));
        txtLocation.setText(intent.getStringExtra("location"));
        txtDescription.setText(intent.getStringExtra("description"));

        final Button btnNegative = findViewById(R.id.button4);
        final Button btnPositive = findViewById(R.id.button5);

        // pref is final so the listeners can read the stored employeeID whenever they run.
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        // The owner sees no RSVP buttons. The defaults differ (-2 against -1), so when both values
        // are missing the ids never match and the buttons stay visible.
        if (intent.getLongExtra("ownerID", -2) == pref.getLong("employeeID", -1)) {
            btnPositive.setVisibility(View.GONE);
            btnNegative.setVisibility(View.GONE);
        } else {
            btnPositive.setVisibility(View.VISIBLE);
            btnNegative.setVisibility(View.VISIBLE);
        }

        // clickAttend is stored in a field rather than a local, because decline's success handler
        // re-attaches it to the positive button. Both listener fields must be assigned before the
        // state setup further down attaches them.
        clickAttend = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Builds api/events/response/{employeeID}/{eventID}/true, so employee
                            // 5 and event 42 give ".../response/5/42/true". The event id is read
                            // from the extra again, with -1 as its default.
                            URL url = new URL(EventActivity.this.getString(R.string.api_url) + String.format(Locale.ENGLISH, "api/events/response/%d/%d/%b", pref.getLong("employeeID", -1), intent.getLongExtra("eventID", -1), true));

                            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                            httpURLConnection.setRequestMethod("GET");
                            httpURLConnection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((pref.getLong("employeeID", -1) + ":" + ESAApplication.myContext.getString(R.string.auth_key)).getBytes(), Base64.NO_WRAP));

                            if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ESAApplication.myContext).edit();
                                editor.putBoolean("remember", false);
                                editor.apply();

                                EventActivity.this.runOnUiThread(new Runnable() {
                                    public void run() {
                                        AlertDialog.Builder dlg = new AlertDialog.Builder(EventActivity.this);
                                        dlg.setMessage("You are unauthorised! You will be logged out.")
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
                                        dlg.show();
                                    }
                                });
                                return;
                            }

                            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                            // The response is parsed as a boxed Boolean. A JSON null makes the if
                            // below throw on unboxing, which falls into the catch and shows the
                            // attend error dialog.
                            Boolean result = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create().fromJson(bufferedReader, Boolean.class);
                            bufferedReader.close();

                            if (result) {
                                // Posting to a Handler on the main looper does the same job as
                                // runOnUiThread: button and snackbar changes must happen on the UI
                                // thread.
                                new Handler(EventActivity.this.getMainLooper())
                                        .post(new Runnable() {

                                                  @Override
                                                  public void run() {
                                                      // After a successful attend, the positive button
                                                      // loses its listener so further taps do nothing, and
                                                      // it turns green as "attending". The negative button
                                                      // is reset to an active white "decline" wired to
                                                      // clickDecline, so the user can still change their
                                                      // answer.
                                                      btnPositive.setOnClickListener(null);
                                                      btnPositive.setBackgroundColor(getResources().getColor(R.color.greenEntryField));
                                                      btnPositive.setText(R.string.attending);

                                                      btnNegative.setBackgroundColor(getResources().getColor(R.color.white));
                                                      btnNegative.setOnClickListener(clickDecline);
                                                      btnNegative.setText(R.string.decline);

                                                      try {
                                                          // Offers to add the event to a calendar through an
                                                          // ACTION_EDIT intent for a calendar event item.
                                                          // startDate and endDate are passed as the begin and
                                                          // end times in epoch milliseconds, with -1 when the
                                                          // extra is absent.
                                                          Intent calendarIntent = new Intent(Intent.ACTION_EDIT);
                                                          calendarIntent.setType("vnd.android.cursor.item/event");
                                                          calendarIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, intent.getLongExtra("startDate", -1));
                                                          calendarIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, intent.getLongExtra("endDate", -1));
                                                          calendarIntent.putExtra(CalendarContract.Events.ALL_DAY, false);
                                                          calendarIntent.putExtra(CalendarContract.Events.TITLE, intent.getStringExtra("title"));
                                                          calendarIntent.putExtra(CalendarContract.Events.DESCRIPTION, intent.getStringExtra("description"));
                                                          calendarIntent.putExtra(CalendarContract.Events.EVENT_LOCATION, intent.getStringExtra("location"));

                                                          // Any exception from starting the calendar intent is
                                                          // swallowed, for example ActivityNotFoundException
                                                          // when no app handles it. The confirmation snackbar
                                                          // below still shows.
                                                          EventActivity.this.startActivity(calendarIntent);
                                                      } catch (Exception e) {
                                                      }

                                                      // The snackbar is anchored to the tapped button and
                                                      // restyled to a light background, with its message
                                                      // text found through the design library's
                                                      // snackbar_text id and coloured black.
                                                      Snackbar snackbar = Snackbar.make(v, "You are now attending this event", Snackbar.LENGTH_LONG);
                                                      View snackbarView = snackbar.getView();
                                                      snackbarView.setBackgroundColor(ContextCompat.getColor(EventActivity.this, R.color.cardview_light_background));
                                                      TextView textView = snackbarView.findViewById(android.support.design.R.id.snackbar_text);
                                                      textView.setTextColor(getResources().getColor(R.color.black));
                                                      snackbar.setAction("Action", null).show();
                                                      snackbar.show();
                                                  }
                                              }
                                        );
                            } else {
                                // A false reply leaves both buttons unchanged and shows a
                                // connection warning anchored to the tapped button.
                                new Handler(EventActivity.this.getMainLooper())
                                        .post(new Runnable() {

                                                  @Override
                                                  public void run() {
                                                      SnackbarHelper.CreateWarning_Connection(v, EventActivity.this);
                                                  }
                                              }
                                        );
                            }
                        } catch (final Exception e) {
                            // An exception in the request, the read or the unboxing shows an error
                            // dialog built from the tapped view's context, on the main thread.
                            new Handler(EventActivity.this.getMainLooper())
                                    .post(new Runnable() {

                                              @Override
                                              public void run() {
                                                  AlertDialog.Builder dlg = new AlertDialog.Builder(v.getContext());
                                                  dlg.setMessage("There was an error attending this event. (Exact error message will be displayed when server error codes are finalized)")
                                                          .setTitle("Event Attend Error")
                                                          .setPositiveButton("OK", null);
                                                  dlg.show();
                                              }
                                          }
                                    );
                        }
                    }
                });
            }
        };

        // Mirrors clickAttend with false as the last path segment. Its success handler re-attaches
        // clickAttend, so the two listeners hand the buttons back and forth.
        clickDecline = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // For employee 5 and event 42 this gives ".../response/5/42/false".
                            URL url = new URL(EventActivity.this.getString(R.string.api_url) + String.format(Locale.ENGLISH, "api/events/response/%d/%d/%b", pref.getLong("employeeID", -1), intent.getLongExtra("eventID", -1), false));

                            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                            httpURLConnection.setRequestMethod("GET");
                            httpURLConnection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((pref.getLong("employeeID", -1) + ":" + ESAApplication.myContext.getString(R.string.auth_key)).getBytes(), Base64.NO_WRAP));

                            if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ESAApplication.myContext).edit();
                                editor.putBoolean("remember", false);
                                editor.apply();

                                EventActivity.this.runOnUiThread(new Runnable() {
                                    public void run() {
                                        AlertDialog.Builder dlg = new AlertDialog.Builder(EventActivity.this);
                                        dlg.setMessage("You are unauthorised! You will be logged out.")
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
                                        dlg.show();
                                    }
                                });
                                return;
                            }

                            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                            Boolean result = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create().fromJson(bufferedReader, Boolean.class);
                            bufferedReader.close();

                            if (result) {
                                new Handler(EventActivity.this.getMainLooper())
                                        .post(new Runnable() {

                                                  @Override
                                                  public void run() {

                                                      // After a successful decline, the negative button
                                                      // ignores taps and shows a red "declined". The
                                                      // positive button goes back to an active white
                                                      // "attend" wired to clickAttend. Unlike attending,
                                                      // declining opens no calendar intent.
                                                      btnNegative.setOnClickListener(null);
                                                      btnNegative.setBackgroundColor(getResources().getColor(R.color.notificationRed));
                                                      btnNegative.setText(R.string.declined);

                                                      btnPositive.setBackgroundColor(getResources().getColor(R.color.white));
                                                      btnPositive.setOnClickListener(clickAttend);
                                                      btnPositive.setText(R.string.attend);

                                                      Snackbar snackbar = Snackbar.make(v, "You have declined this event", Snackbar.LENGTH_LONG);
                                                      View snackbarView = snackbar.getView();
                                                      snackbarView.setBackgroundColor(ContextCompat.getColor(EventActivity.this, R.color.cardview_light_background));
                                                      TextView textView = snackbarView.findViewById(android.support.design.R.id.snackbar_text);
                                                      textView.setTextColor(getResources().getColor(R.color.black));
                                                      snackbar.setAction("Action", null).show();
                                                      snackbar.show();
                                                  }

                                              }
                                        );
                            } else {
                                new Handler(EventActivity.this.getMainLooper())
                                        .post(new Runnable() {

                                                  @Override
                                                  public void run() {
                                                      SnackbarHelper.CreateWarning_Connection(v, EventActivity.this);
                                                  }

                                              }
                                        );
                            }
                        } catch (final Exception e) {
                            new Handler(EventActivity.this.getMainLooper())
                                    .post(new Runnable() {

                                              @Override
                                              public void run() {
                                                  AlertDialog.Builder dlg = new AlertDialog.Builder(v.getContext());
                                                  dlg.setMessage("There was an error declining this event. (Exact error message will be displayed when server error codes are finalized)")
                                                          .setTitle("Event Decline Error")
                                                          .setPositiveButton("OK", null);
                                                  dlg.show();
                                              }

                                          }
                                    );
                        }
                    }
                });
            }
        };

        // The initial button state comes from the extras. When the extra says attending, the
        // positive button is already green and ignores taps.
        if (intent.getBooleanExtra("isAttending", false)) {

            btnPositive.setOnClickListener(null);
            btnPositive.setBackgroundColor(getResources().getColor(R.color.greenEntryField));
            btnPositive.setText(R.string.attending);

        } else {
            btnPositive.setBackgroundColor(getResources().getColor(R.color.white));
            btnPositive.setOnClickListener(clickAttend);
            btnPositive.setText(R.string.attend);
        }

        // Decline stays active while the answer is pending or the user is attending, and isPending
        // defaults to true when missing. It shows red "declined" only when both flags are false.
        // For example, pending false and attending true leaves decline active so the user can
        // withdraw.
        if (intent.getBooleanExtra("isPending", true) || intent.getBooleanExtra("isAttending", false)) {
            btnNegative.setBackgroundColor(getResources().getColor(R.color.white));
            btnNegative.setOnClickListener(clickDecline);
            btnNegative.setText(R.string.decline);
        } else {
            btnNegative.setOnClickListener(null);
            btnNegative.setBackgroundColor(getResources().getColor(R.color.notificationRed));
            btnNegative.setText(R.string.declined);
        }

        // A past event keeps both buttons in their current look but disables them. The server
        // fetch applies the same rule again from dateFrom.
        if (intent.getBooleanExtra("isPast", false)) {
            btnPositive.setEnabled(false);
            btnNegative.setEnabled(false);
        }

        // The post fragment is found by its container id in this layout and is given the event id
        // read from the extras.
        PostFragment postFragment = (PostFragment) getSupportFragmentManager().findFragmentById(R.id.include);
        postFragment.setEventID(intent.getLongExtra("eventID", -1));

        final BusinessFeeedFragment fragment = (BusinessFeeedFragment) getSupportFragmentManager().findFragmentById(R.id.fragment5);

        // The feed fragment's previous swipe container, if any, has its listener removed and is
        // disabled and stopped first, so only this screen's swipeRoot triggers refreshes from now
        // on.
        if (fragment.swipeContainer != null) {
            fragment.swipeContainer.setOnRefreshListener(null);
            fragment.swipeContainer.setRefreshing(false);
            fragment.swipeContainer.setEnabled(false);
        }

        fragment.swipeContainer = findViewById(R.id.swipeRoot);
        fragment.swipeContainer.setOnRefreshListener(fragment);
        // The spinner is turned on before loadData is called.
        fragment.swipeContainer.setRefreshing(true);

        // The inner getLongExtra is the default for the outer one, so both read "eventID" and the
        // value falls back to -1 when the extra is missing. The empty string and null are passed
        // through to loadData as given.
        fragment.loadData(BusinessFeeedFragment.FeedType.EVENT, intent.getLongExtra("eventID", intent.getLongExtra("eventID", -1)), "", null);

        // The event is fetched again from the server while the extras-based view is already
        // showing. The views above are final locals so this runnable can update them.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(EventActivity.this);

                    // Builds api/events/get/{employeeID}/{eventID}. Here the event id defaults to
                    // 0, not -1 as in the other requests.
                    URL url = new URL(EventActivity.this.getString(R.string.api_url) + String.format(Locale.ENGLISH, "api/events/get/%d/%d", pref.getLong("employeeID", -1), getIntent().getLongExtra("eventID", 0)));

                    HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                    httpURLConnection.setRequestMethod("GET");
                    httpURLConnection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((pref.getLong("employeeID", -1) + ":" + ESAApplication.myContext.getString(R.string.auth_key)).getBytes(), Base64.NO_WRAP));

                    if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ESAApplication.myContext).edit();
                        editor.putBoolean("remember", false);
                        editor.apply();

                        EventActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                AlertDialog.Builder dlg = new AlertDialog.Builder(EventActivity.this);
                                dlg.setMessage("You are unauthorised! You will be logged out.")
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
                                dlg.show();
                            }
                        });
                        return;
                    }

                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));

                    // A TypeToken subclass captures the generic ArrayList<EventModel> type, which
                    // Gson needs to deserialise the JSON array. Only the first element is used. An
                    // empty array makes get(0) throw, and that lands in the catch and shows the
                    // connection warning.
                    Type type = new TypeToken<ArrayList<EventOutputModel.EventModel>>() {
                    }.getType();
                    // The date format matches timestamps with a literal T and no zone or
                    // fractional seconds, and it is parsed in the device's default time zone.
                    final EventOutputModel.EventModel output = ((ArrayList<EventOutputModel.EventModel>) new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create().fromJson(bufferedReader, type)).get(0);
                    bufferedReader.close();

                    EventActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            // Any exception from parsing or setting the cover URL is swallowed.
                            // The current cover stays and the text fields below still update.
                            try {
                                imgCover.setImageURI(Uri.parse(output.url));
                            } catch (Exception e) {
                            }

                            EventActivity.this.setTitle(output.title);
                            txtMembers.setText(String.format(Locale.ENGLISH, "%d attendees", output.attendingCount));
                            txtLocation.setText(output.address);
                            txtDescription.setText(output.description);

                            // Both ends of the range use the same pattern, joined by " - ". US
                            // locale keeps the day and month names in English whatever the device
                            // language is.
                            SimpleDateFormat sdf = new SimpleDateFormat("EEE dd MMM yyyy HH:mm", Locale.US);
                            txtTimeFrame.setText(sdf.format(output.dateFrom) + " - " + sdf.format(output.dateTill));

                            // isAttending is a nullable Boolean. The null check comes first, so a
                            // missing value counts as not attending and the positive button goes
                            // active.
                            if (output.isAttending != null && output.isAttending) {
                                btnPositive.setOnClickListener(null);
                                btnPositive.setBackgroundColor(getResources().getColor(R.color.greenEntryField));
                                btnPositive.setText(R.string.attending);
                            } else {
                                btnPositive.setBackgroundColor(getResources().getColor(R.color.white));
                                btnPositive.setOnClickListener(clickAttend);
                                btnPositive.setText(R.string.attend);
                            }

                            // A null on either flag counts as undecided and keeps decline active.
                            // Red "declined" appears only when both flags are known and false.
                            // This is the same rule used for the extras above.
                            if (output.isPending == null || output.isAttending == null || output.isPending || output.isAttending) {
                                btnNegative.setBackgroundColor(getResources().getColor(R.color.white));
                                btnNegative.setOnClickListener(clickDecline);
                                btnNegative.setText(R.string.decline);
                            } else {
                                btnNegative.setOnClickListener(null);
                                btnNegative.setBackgroundColor(getResources().getColor(R.color.notificationRed));
                                btnNegative.setText(R.string.declined);
                            }

                            // Both buttons are disabled once the start time is before the current
                            // time. Nothing here enables them again.
                            if (output.dateFrom.before(Calendar.getInstance().getTime())) {
                                btnPositive.setEnabled(false);
                                btnNegative.setEnabled(false);
                            }

                            // The null check runs before unboxing employeeOwnerID, so a missing
                            // owner id leaves the buttons visible instead of throwing. A match
                            // with the stored employeeID hides both buttons.
                            if (output.employeeOwnerID != null && output.employeeOwnerID == pref.getLong("employeeID", -1)) {
                                btnPositive.setVisibility(View.GONE);
                                btnNegative.setVisibility(View.GONE);
                            } else {
                                btnPositive.setVisibility(View.VISIBLE);
                                btnNegative.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                } catch (Exception e) {
                    // Any failure in the fetch, a 401 aside, shows a connection warning anchored
                    // to the cover image. The extras-based view stays on screen.
                    EventActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            SnackbarHelper.CreateWarning_Connection(imgCover, EventActivity.this);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 999 is shared by the members screen and the edit screen. Only a RESULT_OK from them
        // triggers a reload, a 999 with any other result does nothing, and other codes go to the
        // superclass.
        if (requestCode == 999) {
            if (resultCode == RESULT_OK) {
                // The views are looked up again because onCreate's locals are out of reach here.
                final SimpleDraweeView imgCover = findViewById(R.id.imageView25);
                final TextView txtTimeFrame = findViewById(R.id.textView14);
                final TextView txtLocation = findViewById(R.id.textView12);
                final TextView txtDescription = findViewById(R.id.textView11);
                final TextView txtMembers = findViewById(R.id.textMembers);

                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(EventActivity.this);

                            // This is the same request as in onCreate's fetch, including the
                            // default event id of 0.
                            URL url = new URL(EventActivity.this.getString(R.string.api_url) + String.format(Locale.ENGLISH, "api/events/get/%d/%d", pref.getLong("employeeID", -1), getIntent().getLongExtra("eventID", 0)));

                            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                            httpURLConnection.setRequestMethod("GET");
                            httpURLConnection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((pref.getLong("employeeID", -1) + ":" + ESAApplication.myContext.getString(R.string.auth_key)).getBytes(), Base64.NO_WRAP));

                            if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ESAApplication.myContext).edit();
                                editor.putBoolean("remember", false);
                                editor.apply();

                                EventActivity.this.runOnUiThread(new Runnable() {
                                    public void run() {
                                        AlertDialog.Builder dlg = new AlertDialog.Builder(EventActivity.this);
                                        dlg.setMessage("You are unauthorised! You will be logged out.")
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
                                        dlg.show();
                                    }
                                });
                                return;
                            }

                            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));

                            Type type = new TypeToken<ArrayList<EventOutputModel.EventModel>>() {
                            }.getType();
                            final EventOutputModel.EventModel output = ((ArrayList<EventOutputModel.EventModel>) new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create().fromJson(bufferedReader, type)).get(0);
                            bufferedReader.close();

                            EventActivity.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        // The cached cover is evicted first, so an image replaced
                                        // on the server under the same URL is downloaded again. A
                                        // null URL is turned into an empty Uri instead.
                                        if (output.url != null)
                                            Fresco.getImagePipeline().evictFromCache(Uri.parse(output.url));
                                        imgCover.setImageURI(Uri.parse(output.url == null ? "" : output.url));
                                    } catch (Exception e) {
                                    }

                                    // Only the title, the count and the texts are refreshed here.
                                    // Button states and visibility keep what onCreate or the RSVP
                                    // handlers last set.
                                    EventActivity.this.setTitle(output.title);
                                    txtMembers.setText(String.format(Locale.ENGLISH, "%d attendees", output.attendingCount));
                                    txtLocation.setText(output.address);
                                    txtDescription.setText(output.description);

                                    SimpleDateFormat sdf = new SimpleDateFormat("EEE dd MMM yyyy HH:mm", Locale.US);
                                    txtTimeFrame.setText(sdf.format(output.dateFrom) + " - " + sdf.format(output.dateTill));
                                }
                            });
                        } catch (Exception e) {
                            EventActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    SnackbarHelper.CreateWarning_Connection(imgCover, EventActivity.this);
                                }
                            });
                        }
                    }
                });
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Assigned once in onCreate. Each one's success handler installs the other on the opposite
     * button, so an answered state can always be reversed.
     */
    View.OnClickListener clickAttend;
    View.OnClickListener clickDecline;

    /**
     * Required by both fragment listener interfaces. Left empty, so interactions sent from the
     * fragments are ignored.
     */
    @Override
    public void onFragmentInteraction(Uri uri) {

    }
}
