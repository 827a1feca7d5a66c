/*
 * Shows the list of groups that the server returns for the employee ID stored in default shared
 * preferences, and lets the user open the screen that creates a group. Every onResume shows a
 * progress dialog and fetches api/groups/list/{employeeID} on a background thread with Basic
 * authentication. The JSON reply is parsed into a GroupListOutputModel and handed to a new
 * GroupAdapter on the UI thread. A 401 reply clears the stored remember flag and sends the user to
 * LoginActivity once the alert is dismissed, and any other failure shows a connection warning
 * snackbar. The toolbar search view passes the query to the current adapter's Search when the user
 * submits, and calls ClearSearch when the view closes or collapses.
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

import esa.co.za.helpers.ResultEnums;
import esa.co.za.helpers.SnackbarHelper;
import esa.co.za.models.GroupListOutputModel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class MyGroupsActivity extends AppCompatActivity {

    /**
     * Written on the UI thread each time a load succeeds; the search listeners read its current
     * adapter, which is null until the first load succeeds.
     */
    RecyclerView groupList;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_groups);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        groupList = findViewById(R.id.groupList);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        groupList.setLayoutManager(manager);
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Reloading on every resume refreshes the list when the user comes back from
        // CreateGroupActivity, but it also replaces the adapter and so drops any active search
        // filter.
        loaddata();
    }

    private void loaddata()
    {

        // The callbacks below capture this dialog, and every way out of the background task
        // dismisses it on the UI thread.
        final ProgressDialog prog = new ProgressDialog(this);
        prog.setIndeterminate(true);
        prog.setMessage("Loading...");
        prog.show();
        // The request runs off the main thread because Android throws NetworkOnMainThreadException
        // for network I/O on the UI thread.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try
                {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyGroupsActivity.this);
                    // A missing employeeID falls back to -1, giving a path such as
                    // api/groups/list/-1; Locale.ENGLISH keeps the digits ASCII whatever the
                    // device locale.
                    HttpURLConnection con = (HttpURLConnection) new URL(getString(R.string.api_url) + String.format(Locale.ENGLISH, "api/groups/list/%d", prefs.getLong("employeeID", -1))).openConnection();
                    con.setRequestMethod("GET");
                    // The credentials are "employeeID:auth_key" in Base64; NO_WRAP stops Base64
                    // adding a trailing newline, which would break the header value.
                    con.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(
                            (prefs.getLong("employeeID", -1) + ":" + ESAApplication.myContext.getString(R.string.auth_key)).getBytes(), Base64.NO_WRAP));
                    int code = con.getResponseCode();
                    // Any status of 400 or more ends the load here and no list is shown.
                    if (code >= 400) {
                        if (code == 401) {
                            // Setting remember to false happens before the alert, so the flag is
                            // already cleared even if the user never dismisses it.
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ESAApplication.myContext).edit();
                            editor.putBoolean("remember", false);
                            editor.apply();
                            MyGroupsActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    prog.dismiss();

                                    AlertDialog.Builder builder = new AlertDialog.Builder(MyGroupsActivity.this);
                                    builder.setMessage("You are unauthorised! You will be logged out.")
                                            .setTitle("Authorisation Error")
                                            .setPositiveButton("OK", null)
                                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                @Override
                                                public void onDismiss(DialogInterface dialogInterface) {
                                                    Intent intent = new Intent(ESAApplication.myContext, LoginActivity.class);
                                                    // CLEAR_TOP removes the activities above an existing
                                                    // LoginActivity, NEW_TASK lets the intent start from
                                                    // the application context's intent, and NO_HISTORY
                                                    // keeps the login screen out of the back stack once
                                                    // the user leaves it.
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                                    startActivity(intent);
                                                }
                                            });
                                    builder.show();

                                }
                            });
                        }
                        else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    prog.dismiss();
                                    SnackbarHelper.CreateWarning_Connection(groupList, MyGroupsActivity.this);
                                }
                            });
                        }
                        // Returning here skips reading the body, because getInputStream throws an
                        // IOException for error statuses.
                        return;
                    }
                    BufferedReader rd = new BufferedReader(new InputStreamReader(con.getInputStream()));
                    // Gson reads straight from the stream; output is final so that the UI-thread
                    // Runnable can capture it.
                    final GroupListOutputModel output = new Gson().fromJson(rd, GroupListOutputModel.class);
                    rd.close();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            groupList.setAdapter(new GroupAdapter(output));
                            prog.dismiss();
                        }
                    });
                }
                catch(Exception e)
                {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            prog.dismiss();
                            SnackbarHelper.CreateWarning_Connection(groupList, MyGroupsActivity.this);
                        }
                    });
                }

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home_nonot, menu);
        final MenuItem myActionMenuItem = menu.findItem( R.id.app_bar_search);
        final SearchView searchView = (SearchView) myActionMenuItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener(){
            @Override
            public boolean onQueryTextSubmit(String s) {
                GroupAdapter adapter = (GroupAdapter)groupList.getAdapter();
                if(adapter != null) {
                    adapter.Search(s, searchView);
                }
                else {
                    if (! searchView.isIconified()) {
                        searchView.setIconified(true);
                    }
                    myActionMenuItem.collapseActionView();
                }
                // Returning false lets the SearchView carry out its default submit behaviour after
                // the adapter has filtered.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {

                return false;
            }
        });

        // Both closing the view and collapsing the menu item call ClearSearch, so the full list
        // comes back however the user leaves the search.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                GroupAdapter adapter = (GroupAdapter)groupList.getAdapter();
                if(adapter != null) {
                    adapter.ClearSearch();
                }
                return false;
            }
        });
        MenuItemCompat.setOnActionExpandListener(myActionMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                // Returning true allows the action view to expand.
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                GroupAdapter adapter = (GroupAdapter)groupList.getAdapter();
                if(adapter != null) {
                    adapter.ClearSearch();
                }
                // Returning true allows the collapse to go ahead.
                return true;
            }
        });
        return true;
    }

    public void clickAddGroup(View view){
        Intent intent = new Intent(this, CreateGroupActivity.class);
        // The list is refreshed by onResume when this activity comes back to the front after
        // CreateGroupActivity.
        startActivityForResult(intent, ResultEnums.BACK_RESULT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {

    }
}
