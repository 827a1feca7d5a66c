/*
 * Shows the members of a group or of an event in a searchable list loaded from the web API, and
 * lets the user save that list back by tapping a tick action. onCreate picks the mode from the
 * launching intent. onResume starts loaddata, which fetches and parses the JSON on a background
 * thread, then on the UI thread stores the result in model or modelE, installs the matching
 * adapter and shows or hides the tick. onCreateOptionsMenu wires search to whichever adapter is
 * installed, and onOptionsItemSelected posts the stored model and closes the screen once the
 * server answers true. All four requests treat a 401 the same way: they clear the remembered login
 * and send the user to LoginActivity.
 */
package esa.co.za.esa;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import esa.co.za.helpers.SnackbarHelper;
import esa.co.za.models.EventMembersModel;
import esa.co.za.models.GroupMembersModel;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class MembersActivity extends AppCompatActivity {

    /**
     * The list whose adapter is replaced on every load; the search handlers read its adapter to
     * tell whether data has arrived yet.
     */
    RecyclerView memberList;

    /**
     * Decides the URLs, the model field and the adapter type used everywhere below, so the group
     * and event branches must always agree with it.
     */
    boolean isGroup = true;

    /**
     * Last group response. The same instance is handed to GroupMembersAdapter and later serialized
     * by the tick save, and it stays null until the first group load completes.
     */
    GroupMembersModel model;
    /**
     * Event counterpart of model, filled only when isGroup is false and posted by the event save.
     */
    EventMembersModel modelE;

    /**
     * Tick action item, null until onCreateOptionsMenu runs. A load that finishes before then
     * skips setting its visibility, so the item keeps whatever the menu resource gives it.
     */
    MenuItem tick;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_members);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The field's default of true is overwritten here: an intent without "groupID" is treated
        // as an event screen, which then reads "eventID".
        isGroup = getIntent().hasExtra("groupID");
        setTitle(isGroup ? "Group Members" : "Event Members");

        memberList = findViewById(R.id.groupList);
        // A RecyclerView lays out nothing without a layout manager, so this must be set before
        // loaddata installs an adapter.
        LinearLayoutManager llm = new LinearLayoutManager(this);
        memberList.setLayoutManager(llm);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Loading here rather than in onCreate fetches the list again each time the screen returns
        // to the foreground, replacing model or modelE and the adapter.
        loaddata();
    }

    private void loaddata() {
        // AsyncTask.execute runs the runnable off the main thread, where network access is not
        // allowed. Every view change inside it goes back through runOnUiThread.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MembersActivity.this);

                    if (isGroup) {
                        // For example, employeeID 12 and groupID 7 give
                        // "api/group/members/get/12/7" after api_url, and a missing value puts -1
                        // in the path. Locale.ENGLISH keeps the digits ASCII whatever the device
                        // locale.
                        URL url = new URL(getString(R.string.api_url) + String.format(Locale.ENGLISH, "api/group/members/get/%d/%d", sharedPref.getLong("employeeID", -1), getIntent().getLongExtra("groupID", -1)));
                        // The credentials are "<employeeID>:<auth_key>", so for employee 12 the
                        // encoded text starts from "12:". NO_WRAP keeps Base64 from adding a line
                        // break inside the header value.
                        String basicAuth = "Basic " + Base64.encodeToString((sharedPref.getLong("employeeID", -1) + ":" + ESAApplication.myContext.getString(R.string.auth_key)).getBytes(), Base64.NO_WRAP);
                        HttpURLConnection client = (HttpURLConnection) url.openConnection();
                        client.setRequestMethod("GET");
                        client.setRequestProperty("Authorization", basicAuth);

                        // getResponseCode sends the request and blocks until the status line
                        // arrives, so everything after it runs with a known status.
                        int code = client.getResponseCode();

                        // Any status of 400 or above ends the task without touching the list. Only
                        // 401 gets a visible response; other error codes leave the screen as it
                        // was.
                        if (code >= 400) {
                            if (code == 401) {
                                // The "remember" flag is set to false before the user is sent to
                                // the login screen.
                                final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ESAApplication.myContext).edit();
                                editor.putBoolean("remember", false);
                                editor.apply();

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The dialog is built on the UI thread. Because navigation
                                        // is tied to dismissal, pressing OK, pressing back or
                                        // tapping outside all lead to LoginActivity.
                                        AlertDialog.Builder builder = new AlertDialog.Builder(MembersActivity.this);

                                        builder
                                                .setMessage("You are unauthorised! You will be logged out.")
                                                .setTitle("Authorisation Error")
                                                .setPositiveButton("OK", null)
                                                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                    @Override
                                                    public void onDismiss(DialogInterface dialog) {
                                                        Intent login = new Intent(ESAApplication.myContext, LoginActivity.class);
                                                        // CLEAR_TOP removes any activities above an existing
                                                        // LoginActivity in the task, and NO_HISTORY keeps
                                                        // the login screen off the back stack once the user
                                                        // leaves it.
                                                        login.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        login.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                                        startActivity(login);
                                                    }
                                                });
                                        builder.show();
                                    }
                                });
                            }
                            return;
                        }

                        // Reached only for statuses below 400; the reader decodes the body with
                        // the platform default charset.
                        BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream()));

                        final GroupMembersModel output = new Gson().fromJson(reader, GroupMembersModel.class);

                        reader.close();

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The field and the adapter are set together on the UI thread, so
                                // a later save posts the same object that the list displays.
                                model = output;
                                memberList.setAdapter(new GroupMembersAdapter(output));
                                // The tick is shown only while owner.invited is true. The catch
                                // swallows failures such as a null owner, which leaves the tick's
                                // current visibility unchanged.
                                if (tick != null) {
                                    try {
                                        if (output.owner.invited) {
                                            tick.setVisible(true);
                                        } else {
                                            tick.setVisible(false);
                                        }
                                    } catch (Exception ignored) {

                                    }
                                }
                            }
                        });
                    } else {
                        // Event counterpart of the group load, for example
                        // "api/events/members/get/12/9" for employee 12 and event 9, with the same
                        // status handling.
                        URL url = new URL(getString(R.string.api_url) + String.format(Locale.ENGLISH, "api/events/members/get/%d/%d", sharedPref.getLong("employeeID", -1), getIntent().getLongExtra("eventID", -1)));
                        String basicAuth = "Basic " + Base64.encodeToString((sharedPref.getLong("employeeID", -1) + ":" + ESAApplication.myContext.getString(R.string.auth_key)).getBytes(), Base64.NO_WRAP);
                        HttpURLConnection client = (HttpURLConnection) url.openConnection();
                        client.setRequestMethod("GET");
                        client.setRequestProperty("Authorization", basicAuth);

                        int code = client.getResponseCode();

                        if (code >= 400) {
                            if (code == 401) {
                                final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ESAApplication.myContext).edit();
                                editor.putBoolean("remember", false);
                                editor.apply();

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(MembersActivity.this);

                                        builder
                                                .setMessage("You are unauthorised! You will be logged out.")
                                                .setTitle("Authorisation Error")
                                                .setPositiveButton("OK", null)
                                                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                    @Override
                                                    public void onDismiss(DialogInterface dialog) {
                                                        Intent login = new Intent(ESAApplication.myContext, LoginActivity.class);
                                                        login.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        login.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                                        startActivity(login);
                                                    }
                                                });
                                        builder.show();
                                    }
                                });
                            }
                            return;
                        }

                        BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream()));

                        final EventMembersModel output = new Gson().fromJson(reader, EventMembersModel.class);

                        reader.close();

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Stored so the event save can post it back.
                                modelE = output;
                                memberList.setAdapter(new EventMembersAdapter(output));
                                if (tick != null) {
                                    try {
                                        // For events the tick follows owner.attending instead of
                                        // owner.invited.
                                        if (output.owner.attending) {
                                            tick.setVisible(true);
                                        } else {
                                            tick.setVisible(false);
                                        }
                                    } catch (Exception ignored) {

                                    }
                                }
                            }
                        });
                    }
                } catch (final Exception ex) {
                    // Any exception from URL building, connecting, reading or parsing ends up here
                    // and shows a connection warning anchored on memberList instead of crashing
                    // the background thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            SnackbarHelper.CreateWarning_Connection(memberList, MembersActivity.this);
                        }
                    });
                }
            }
        });
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_sub_search, menu);

        // Captured so that later loads can set the tick's visibility. Loads that finished before
        // this point never set it.
        tick = menu.findItem(R.id.tick);

        // The two branches differ only in the adapter class they cast to, which must match the one
        // loaddata installs for the same isGroup value.
        if (isGroup) {
            final MenuItem myActionMenuItem = menu.findItem(R.id.app_bar_search);
            final SearchView searchView = (SearchView) myActionMenuItem.getActionView();
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // A null adapter means no load has succeeded yet, so the search is closed and
                    // collapsed instead of being run.
                    GroupMembersAdapter adapter = (GroupMembersAdapter) memberList.getAdapter();
                    if (adapter != null) {
                        adapter.Search(query, searchView);
                    } else {
                        if (!searchView.isIconified()) {
                            searchView.setIconified(true);
                        }
                        myActionMenuItem.collapseActionView();
                    }
                    // Returning false leaves the submit to SearchView's default handling after the
                    // adapter has filtered.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String s) {
                    return false;
                }
            });
            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    // Closing the search view restores the unfiltered list.
                    GroupMembersAdapter adapter = (GroupMembersAdapter) memberList.getAdapter();
                    if (adapter != null) {
                        adapter.ClearSearch();
                    }
                    return false;
                }
            });
            MenuItemCompat.setOnActionExpandListener(myActionMenuItem, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    // Collapsing also clears the filter, so leaving search by the back button
                    // restores the full list as well. Returning true lets the collapse go ahead.
                    GroupMembersAdapter adapter = (GroupMembersAdapter) memberList.getAdapter();
                    if (adapter != null) {
                        adapter.ClearSearch();
                    }
                    return true;
                }

                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    // Returning true allows the search field to expand.
                    return true;
                }
            });
        } else {
            // Event mirror of the group search wiring, using EventMembersAdapter.
            final MenuItem myActionMenuItem = menu.findItem(R.id.app_bar_search);
            final SearchView searchView = (SearchView) myActionMenuItem.getActionView();
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Null until an event load has succeeded; then the search view is closed
                    // instead.
                    EventMembersAdapter adapter = (EventMembersAdapter) memberList.getAdapter();
                    if (adapter != null) {
                        adapter.Search(query, searchView);
                    } else {
                        if (!searchView.isIconified()) {
                            searchView.setIconified(true);
                        }
                        myActionMenuItem.collapseActionView();
                    }
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String s) {
                    return false;
                }
            });
            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    // Clears the event filter when the search view closes.
                    EventMembersAdapter adapter = (EventMembersAdapter) memberList.getAdapter();
                    if (adapter != null) {
                        adapter.ClearSearch();
                    }
                    return false;
                }
            });
            MenuItemCompat.setOnActionExpandListener(myActionMenuItem, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    // Collapsing restores the full event list, and returning true lets it happen.
                    EventMembersAdapter adapter = (EventMembersAdapter) memberList.getAdapter();
                    if (adapter != null) {
                        adapter.ClearSearch();
                    }
                    return true;
                }

                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    return true;
                }
            });
        }

        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {

        // The save runs on a background thread, and the handler returns true at once without
        // waiting for the response.
        if (item.getItemId() == R.id.tick) {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MembersActivity.this);
                        if (isGroup) {
                            // The save URL carries only the group ID, for example
                            // "api/group/members/save/7"; the employee identity travels in the
                            // Authorization header.
                            URL url = new URL(getString(R.string.api_url) + String.format(Locale.ENGLISH, "api/group/members/save/%d", getIntent().getLongExtra("groupID", -1)));
                            String basicAuth = "Basic " + Base64.encodeToString((sharedPref.getLong("employeeID", -1) + ":" + ESAApplication.myContext.getString(R.string.auth_key)).getBytes(), Base64.NO_WRAP);
                            HttpURLConnection client = (HttpURLConnection) url.openConnection();
                            client.setRequestMethod("POST");
                            client.setRequestProperty("Content-Type", "application/json");
                            client.setRequestProperty("Accept", "application/json");
                            client.setRequestProperty("Expect", "100-continue");
                            client.setRequestProperty("Authorization", basicAuth);


                            // Posts whatever model currently holds, which is null if no group load
                            // has completed.
                            String output = new Gson().toJson(model);

                            // Asking for the output stream makes the POST send a body. The body
                            // must be fully written and closed before getResponseCode reads the
                            // reply.
                            OutputStream os = client.getOutputStream();
                            BufferedWriter writer = new BufferedWriter(
                                    new OutputStreamWriter(os, "UTF-8"));
                            writer.write(output);

                            // flush and close push the buffered JSON onto the connection; the
                            // status cannot be read until the body has gone out.
                            writer.flush();
                            writer.close();
                            os.close();

                            int code = client.getResponseCode();

                            // Same rule as the load: 401 logs the user out, and any other status
                            // of 400 or above ends silently.
                            if (code >= 400) {
                                if (code == 401) {
                                    final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ESAApplication.myContext).edit();
                                    editor.putBoolean("remember", false);
                                    editor.apply();

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(MembersActivity.this);

                                            builder
                                                    .setMessage("You are unauthorised! You will be logged out.")
                                                    .setTitle("Authorisation Error")
                                                    .setPositiveButton("OK", null)
                                                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                        @Override
                                                        public void onDismiss(DialogInterface dialog) {
                                                            Intent login = new Intent(ESAApplication.myContext, LoginActivity.class);
                                                            login.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                                            login.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                                            startActivity(login);
                                                        }
                                                    });
                                            builder.show();
                                        }
                                    });
                                }
                                return;
                            }

                            BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream()));

                            // The date format plays no part in reading a lone boolean; the body is
                            // expected to be JSON true or false.
                            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();

                            // Unboxing into a primitive means a JSON null body throws here and is
                            // reported by the outer catch as a generic error.
                            final boolean saved = gson.fromJson(reader, Boolean.class);

                            reader.close();

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Only true closes the screen with RESULT_OK. False leaves it
                                    // open with no message shown.
                                    if (saved) {
                                        setResult(RESULT_OK, null);
                                        finish();
                                    }
                                }
                            });
                        } else {
                            // Event save, for example "api/events/members/save/9", with the same
                            // headers and flow as the group save.
                            URL url = new URL(getString(R.string.api_url) + String.format(Locale.ENGLISH, "api/events/members/save/%d", getIntent().getLongExtra("eventID", -1)));
                            String basicAuth = "Basic " + Base64.encodeToString((sharedPref.getLong("employeeID", -1) + ":" + ESAApplication.myContext.getString(R.string.auth_key)).getBytes(), Base64.NO_WRAP);
                            HttpURLConnection client = (HttpURLConnection) url.openConnection();
                            client.setRequestMethod("POST");
                            client.setRequestProperty("Content-Type", "application/json");
                            client.setRequestProperty("Accept", "application/json");
                            client.setRequestProperty("Expect", "100-continue");
                            client.setRequestProperty("Authorization", basicAuth);

                            // Posts the event model, null if no event load has completed.
                            String output = new Gson().toJson(modelE);

                            OutputStream os = client.getOutputStream();
                            BufferedWriter writer = new BufferedWriter(
                                    new OutputStreamWriter(os, "UTF-8"));
                            writer.write(output);

                            // The JSON has to be flushed and the streams closed before the status
                            // is read.
                            writer.flush();
                            writer.close();
                            os.close();

                            int code = client.getResponseCode();

                            if (code >= 400) {
                                if (code == 401) {
                                    final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ESAApplication.myContext).edit();
                                    editor.putBoolean("remember", false);
                                    editor.apply();

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(MembersActivity.this);

                                            builder
                                                    .setMessage("You are unauthorised! You will be logged out.")
                                                    .setTitle("Authorisation Error")
                                                    .setPositiveButton("OK", null)
                                                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                        @Override
                                                        public void onDismiss(DialogInterface dialog) {
                                                            Intent login = new Intent(ESAApplication.myContext, LoginActivity.class);
                                                            login.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                                            login.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                                            startActivity(login);
                                                        }
                                                    });
                                            builder.show();
                                        }
                                    });
                                }
                                return;
                            }

                            BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream()));

                            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();

                            // The reply is parsed as a boolean, as in the group save.
                            final boolean saved = gson.fromJson(reader, Boolean.class);

                            reader.close();

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Only a true reply closes the screen with RESULT_OK.
                                    if (saved) {
                                        setResult(RESULT_OK, null);
                                        finish();
                                    }
                                }
                            });
                        }
                    } catch (final Exception ex) {
                        // Save failures show a blocking dialog, while load failures only show a
                        // snackbar.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder builder = new AlertDialog.Builder(MembersActivity.this);

                                builder
                                        .setMessage("There was an error.")
                                        .setTitle("Error")
                                        .setPositiveButton("OK", null);
                                builder.show();
                            }
                        });
                    }
                }
            });
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            // The up arrow always reports RESULT_OK, so the caller gets OK whether or not a save
            // happened.
            setResult(RESULT_OK, null);
            finish();
        }

        // Other items, and home after finish has been called, go to the default handling.
        return super.onOptionsItemSelected(item);
    }

}
