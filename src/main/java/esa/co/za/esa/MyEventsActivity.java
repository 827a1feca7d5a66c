/*
 * Lists the employee's events in a RecyclerView, reloading them from the events list endpoint each
 * time the activity resumes while an indeterminate progress dialog covers the screen. loadData
 * makes the Basic-auth GET on a background thread and hands the parsed EventOutputModel to a new
 * EventsAdapter on the UI thread, and each of its outcomes dismisses the dialog. The toolbar
 * search box forwards submitted queries to that adapter and clears the search on close or
 * collapse, so searching does something only after a successful load.
 */
package esa.co.za.esa;

import android.app.ProgressDialog;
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
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import esa.co.za.helpers.ResultEnums;
import esa.co.za.helpers.SnackbarHelper;
import esa.co.za.models.EventOutputModel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class MyEventsActivity extends AppCompatActivity {
    /**
     * Holds whatever EventsAdapter the last successful load set; the search callbacks read it back
     * from here and treat null as not loaded yet.
     */
    RecyclerView eventsList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_events);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        eventsList = findViewById(R.id.eventsList);

        LinearLayoutManager llm = new LinearLayoutManager(this);
        eventsList.setLayoutManager(llm);
    }

    /**
     * Loading in onResume rather than onCreate means that coming back from CreateEventActivity or
     * EventActivity fetches the list again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadData();
    }

    private void loadData() {
        // A new dialog per load; the background task captures this instance and dismisses it on
        // the 401, other-error, success and exception paths alike.
        final ProgressDialog prog = new ProgressDialog(this);
        prog.setIndeterminate(true);
        prog.setMessage("Loading...");
        prog.show();

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyEventsActivity.this);
                    // With employeeID 7 stored the path is api/events/list/7, or
                    // api/events/list/-1 when no ID is stored.
                    URL url = new URL(getString(R.string.api_url) + String.format(Locale.ENGLISH, "api/events/list/%d", prefs.getLong("employeeID", -1)));
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("GET");
                    String auth = prefs.getLong("employeeID", -1) + ":" + ESAApplication.myContext.getString(R.string.auth_key);
                    byte[] data = auth.getBytes();
                    urlConnection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(data, Base64.NO_WRAP));
                    // Here every error status gets feedback: 401 leads to the logout dialog and
                    // any other code of 400 or more to a connection warning.
                    if (urlConnection.getResponseCode() >= 400) {
                        if (urlConnection.getResponseCode() == 401) {
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ESAApplication.myContext).edit();
                            editor.putBoolean("remember", false);
                            editor.apply();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    prog.dismiss();
                                    AlertDialog.Builder dialog = new AlertDialog.Builder(MyEventsActivity.this);
                                    dialog.setMessage("You are unauthorised! You will be logged out.")
                                            .setTitle("Authorisation Error")
                                            .setPositiveButton("OK", null).setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            Intent intent = new Intent(ESAApplication.myContext, LoginActivity.class);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                                    | Intent.FLAG_ACTIVITY_NEW_TASK);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                            startActivity(intent);
                                        }
                                    });
                                    dialog.show();
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    prog.dismiss();
                                    SnackbarHelper.CreateWarning_Connection(eventsList, MyEventsActivity.this);
                                }
                            });
                        }
                    } else {
                        BufferedReader breader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
                        // The body is one EventOutputModel object rather than a list, so a class
                        // literal is enough for Gson; date fields use the same no-zone pattern as
                        // elsewhere.
                        final EventOutputModel output = gson.fromJson(breader, EventOutputModel.class);
                        breader.close();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                EventsAdapter adapter = new EventsAdapter(output);
                                eventsList.setAdapter(adapter);
                                prog.dismiss();
                            }
                        });
                    }
                } catch (final Exception ex) {
                    // Network and parse failures both end here, with the dialog dismissed before
                    // the warning is shown on the list view.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            prog.dismiss();
                            SnackbarHelper.CreateWarning_Connection(eventsList, MyEventsActivity.this);
                        }
                    });
                }
            }
        });
    }

    /**
     * Inflates home_nonot and wires its app_bar_search action view; onQueryTextChange returns
     * false, so the list is filtered only when a query is submitted.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.home_nonot, menu);
        final MenuItem myActionMenuItem = menu.findItem( R.id.app_bar_search);
        final SearchView searchView = (SearchView) myActionMenuItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // The cast assumes eventsList only ever holds an EventsAdapter, which is all
                // loadData sets.
                EventsAdapter adapter = (EventsAdapter)eventsList.getAdapter();
                if (adapter != null)
                    adapter.Search(query, searchView);
                else {
                    // With no adapter yet, the search is abandoned by iconifying the view and
                    // collapsing its menu item.
                    if (!searchView.isIconified()) {
                        searchView.setIconified(true);
                    }
                    myActionMenuItem.collapseActionView();
                }
                // Returning false lets SearchView carry out its default submit action after the
                // adapter has been told about the query.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        // Closing the search box restores the unfiltered list when an adapter exists; returning
        // false lets SearchView close as usual.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                EventsAdapter adapter = (EventsAdapter)eventsList.getAdapter();
                if (adapter != null)
                    adapter.ClearSearch();
                return false;
            }
        });

        MenuItemCompat.setOnActionExpandListener(myActionMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Return true to allow the action view to expand
                return true;
            }

            // Collapse clears the search too, since collapsing the menu item can hide the box
            // without calling onClose.
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // When the action view is collapsed, reset the query
                EventsAdapter adapter = (EventsAdapter)eventsList.getAdapter();
                if (adapter != null)
                    adapter.ClearSearch();
                return true;
            }
        });
        return true;
    }

    /**
     * Opens CreateEventActivity for result under ResultEnums.BACK_RESULT; the result is not read,
     * and the list is refreshed by onResume when this activity returns to the front.
     */
    public void clickAddGroup(View view) {
        Intent intent = new Intent(this, CreateEventActivity.class);
        startActivityForResult(intent, ResultEnums.BACK_RESULT);
    }

    /**
     * Results are ignored here; the reload in onResume runs on return in any case.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * Starts EventActivity without extras, so nothing about a chosen event is passed along from
     * here.
     */
    public void selectGroup(View view) {
        Intent intent = new Intent(this, EventActivity.class);
        startActivity(intent);
    }
}
