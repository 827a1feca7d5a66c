/*
 * Hosts the main screen: a four-tab pager, a toolbar menu with search and navigation, and the link
 * between push notifications and the tabs. Broadcasts from the messaging service become either
 * refresh broadcasts carrying the stored notification count or an abuse-report dialog. Search text
 * goes to the visible tab's fragment when that fragment supports searching. A preference listener
 * redraws the menu when the ESS count changes. Logout tells the server, clears the remember flag
 * and returns to login. The receivers and listener registered in onCreate are released in
 * onDestroy.
 */
package esa.co.za.esa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;

import esa.co.za.greendao.DaoSession;
import esa.co.za.models.LogoutModel;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class HomeActivity extends AppCompatActivity implements
        BusinessFeeedFragment.OnFragmentInteractionListener,
        SocialFeedFragment.OnFragmentInteractionListener,
        PostFragment.OnFragmentInteractionListener,
        FollowersFragment.OnFragmentInteractionListener,
        MyChatsFragment.OnFragmentInteractionListener,
        SharedPreferences.OnSharedPreferenceChangeListener {

    public HashMap<String, Long> myTagList;
    private ViewPager viewPager;
    private BroadcastReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        viewPager = findViewById(R.id.pager);
        // Four pages; their titles are set below by index, so this count and the four getTabAt
        // calls must match.
        viewPager.setAdapter(new HomePagerAdapter(getSupportFragmentManager(), 4, this));

        TabLayout tabLayout = findViewById(R.id.tabs);
        // setupWithViewPager creates the tabs from the adapter, so titles can only be set after
        // this call.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.getTabAt(0).setText(R.string.business);
        tabLayout.getTabAt(1).setText(R.string.social);
        tabLayout.getTabAt(2).setText(R.string.contacts);
        tabLayout.getTabAt(3).setText("Chats");

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each notification action rebroadcasts a refresh with the current row count of
                // its own table. For example, three stored social notifications send
                // SOCIAL_REFRESH with count 3.
                DaoSession daoSession = ((ESAApplication) getApplication()).daoSession;
                String action = intent.getAction();
                if (MyFirebaseMessagingService.actionBusiness.equals(action)) {
                    sendRefresh("BUSINESS_REFRESH", daoSession.getBusinessNotificationsDao().count());
                } else if (MyFirebaseMessagingService.actionSocial.equals(action)) {
                    sendRefresh("SOCIAL_REFRESH", daoSession.getSocialNotificationsDao().count());
                } else if (MyFirebaseMessagingService.actionFollower.equals(action)) {
                    sendRefresh("FOLLOWER_REFRESH", daoSession.getFollowerNotificationsDao().count());
                } else if (MyFirebaseMessagingService.actionAbuses.equals(action)) {
                    // Abuse reports show the "message" extra in a dialog instead of triggering a
                    // refresh.
                    AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
                    builder.setMessage(intent.getStringExtra("message"))
                            .setTitle("Abuse Report")
                            .setPositiveButton("OK", null);
                    builder.show();
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(MyFirebaseMessagingService.actionBusiness);
        filter.addAction(MyFirebaseMessagingService.actionSocial);
        filter.addAction(MyFirebaseMessagingService.actionFollower);
        filter.addAction(MyFirebaseMessagingService.actionAbuses);
        // Registered on the activity context, not with LocalBroadcastManager, so only global
        // broadcasts with these actions reach it.
        registerReceiver(receiver, filter);
        // Keeps the ESS title current while this screen lives; the matching unregister is in
        // onDestroy.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        ((HomePagerAdapter) viewPager.getAdapter()).unregisterReceivers();
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    /** The new ESS count that the start fetches in the background shows on the menu once stored. */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
        if ("newCount".equals(key)) {
            // Makes onCreateOptionsMenu run again and reread newCount.
            invalidateOptionsMenu();
        }
    }

    private void sendRefresh(String action, long count) {
        // Sent as a global broadcast with the count as a long extra.
        Intent intent = new Intent(action);
        intent.putExtra("count", count);
        sendBroadcast(intent);
    }

    private void search(String term) {
        // Builds the page tag from the pager ID and the current index, in the form
        // FragmentPagerAdapter gives its pages, to reach the visible fragment. A fragment that is
        // not found, or does not implement HomeSearchInterface, gets no search.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(
                "android:switcher:" + viewPager.getId() + ":" + viewPager.getCurrentItem());
        if (fragment instanceof HomeSearchInterface) {
            ((HomeSearchInterface) fragment).Search(term);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home, menu);
        int newCount = PreferenceManager.getDefaultSharedPreferences(this).getInt("newCount", 0);
        // The count shows only when positive: newCount 5 gives "ESS (5)", and 0 gives "ESS".
        menu.findItem(R.id.menu_ess).setTitle(newCount > 0 ? "ESS (" + newCount + ")" : "ESS");
        final SearchView searchView = (SearchView) menu.findItem(R.id.app_bar_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                search(s);
                // Returning false leaves the SearchView's default submit handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Clearing the text resets the current tab with an empty search; other edits wait
                // for submit.
                if (s.isEmpty()) {
                    search("");
                }
                return false;
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Closing also resets with an empty term, and returning false keeps the default
                // close behaviour.
                search("");
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_profile:
                startActivity(new Intent(this, ProfileActivity.class));
                return true;
            case R.id.menu_groups:
                startActivity(new Intent(this, MyGroupsActivity.class));
                return true;
            case R.id.menu_events:
                startActivity(new Intent(this, MyEventsActivity.class));
                return true;
            case R.id.menu_ess:
                startActivity(new Intent(this, ESSActivity.class));
                return true;
            case R.id.menu_ideas:
                startActivity(new Intent(this, IdeasActivity.class));
                return true;
            case R.id.menu_points:
                startActivity(new Intent(this, MyPointsActivity.class));
                return true;
            case R.id.menu_notifications:
                startActivity(new Intent(this, TrueNotificationsActivity.class));
                return true;
            case R.id.menu_account:
                startActivity(new Intent(this, AccountActivity.class));
                return true;
            case R.id.menu_logout:
                logout();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void logout() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(HomeActivity.this);
                try {
                    long employeeID = pref.getLong("employeeID", -1);
                    // POSTs the employee ID, the messaging token and the platform name as JSON,
                    // authenticated the same way as the other calls.
                    HttpURLConnection connection = (HttpURLConnection) new URL(getString(R.string.api_url) + "api/logout").openConnection();
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setRequestProperty("Accept", "application/json");
                    connection.setRequestProperty("Expect", "100-continue");
                    connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(
                            (employeeID + ":" + ESAApplication.myContext.getString(R.string.auth_key)).getBytes(), Base64.NO_WRAP));

                    String data = new Gson().toJson(new LogoutModel(employeeID, FirebaseInstanceId.getInstance().getToken(), "android"));

                    OutputStream os = connection.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(data);
                    writer.flush();
                    writer.close();
                    os.close();

                    // Reading the response code completes the request; the answer itself is not
                    // used.
                    connection.getResponseCode();
                } catch (Exception e) {
                }

                // Reached after both success and failure because the catch is empty, so the local
                // logout still happens.
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("remember", false);
                editor.apply();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(HomeActivity.this, LoginActivity.class);
                        // Clearing the top and finishing this activity stop the back button from
                        // returning to the home screen.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();
                    }
                });
            }
        });
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
    }
}
