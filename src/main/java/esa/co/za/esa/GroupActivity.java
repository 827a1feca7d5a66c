/*
 * Shows one group's header (title, cover image, logo, member count and a collapsible description)
 * above a post composer fragment and a group feed fragment, with a popup menu for editing the
 * group, listing members, or deleting or unfollowing it. The header is filled either straight from
 * the launching intent's extras, when "needsLoad" is false, or from an authenticated GET to the
 * groups API run on a background thread, whose parsed GroupModels result is applied on the UI
 * thread. The fields groupID, isOwner and isBusiness are shared by setup, the popup menu and
 * onActivityResult: they start from intent extras, may be overwritten by the server response, and
 * the menu is rebuilt from them on every tap. Child screens are started with request code 999, and
 * when one returns RESULT_OK for a non-business group the details are fetched again and the feed
 * reloaded. Each of the three network calls treats a 401 by clearing the "remember" preference and
 * sending the user to LoginActivity after an alert.
 */
package esa.co.za.esa;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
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

import esa.co.za.helpers.SnackbarHelper;
import esa.co.za.models.GroupModels;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Implements both fragments' interaction listeners so the hosted PostFragment and
 * BusinessFeeedFragment can call back into it; the only callback body here, onFragmentInteraction,
 * does nothing.
 */
public class GroupActivity extends AppCompatActivity implements BusinessFeeedFragment.OnFragmentInteractionListener, PostFragment.OnFragmentInteractionListener {

    /**
     * Group identifier taken from the "groupID" extra, -1 when absent; it is inserted into every
     * API URL and handed to child activities and both fragments.
     */
    private long groupID = -1;
    /**
     * Decides whether "Edit Group Details" appears and whether menu item 3 reads "Delete Group" or
     * "Unfollow Group"; overwritten by the server's isOwner after a successful load.
     */
    private boolean isOwner = false;
    /**
     * Defaults to true, which hides menu item 3 and makes onActivityResult ignore results, until
     * an extra or the server response sets it to false.
     */
    private boolean isBusiness = true;

    /**
     * Wires the header views and menus, reads the extras, then either starts a background load or
     * fills the header from extras; in both cases the feed fragment is pointed at this group.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, otherwise every lookup
        // returns null.
        setContentView(R.layout.activity_group);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Intent intent = getIntent();

        // Views are captured as final locals so the anonymous listeners and background callbacks
        // further down can reach them.
        final SimpleDraweeView imgCover = findViewById(R.id.imageView25);
        final SimpleDraweeView imgLogo = findViewById(R.id.floatingActionButton3);
        final TextView txtDescription = findViewById(R.id.textView27);
        final Button btnReadMore = findViewById(R.id.btnReadMore);
        final TextView txtMembers = findViewById(R.id.textMembers);
        // Tapping the member count opens the same members screen as menu item 2, with the same
        // request code 999, so its result goes through the same reload path in onActivityResult.
        txtMembers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(GroupActivity.this, MembersActivity.class);
                intent.putExtra("groupID", groupID);
                startActivityForResult(intent, 999);

            }
        });
        final ImageView btnMore = findViewById(R.id.imageMore);

        // The listeners registered above read groupID, isOwner and isBusiness when clicked, not
        // when registered, so filling the fields here still reaches them.
        groupID = intent.getLongExtra("groupID", -1);
        isOwner = intent.getBooleanExtra("isOwner", false);
        isBusiness = intent.getBooleanExtra("isBusiness", true);
        // The count extra is used only on the extras path; a server load replaces it with the
        // response's memberCount.
        int members = intent.getIntExtra("memberCount", 0);

        // The same id, R.id.include, is later looked up as the PostFragment, so hiding this view
        // hides the post composer.
        final View postView = findViewById(R.id.include);

        ActionBar ab = getSupportActionBar();
        // The action bar can be absent depending on the theme, so the up arrow is enabled only
        // when one exists.
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button stays disabled only while the popup is being built; show() does not
                // block, so it is re-enabled right after.
                view.setEnabled(false);

                PopupMenu popup = new PopupMenu(GroupActivity.this, btnMore);

                Menu popupMenu = popup.getMenu();
                // Item ids double as display order: 1 edit (owners only), 2 members (always), 3
                // delete or unfollow (non-business only). For example, the owner of a non-business
                // group sees all three, while a non-owner of a business group sees only "Group
                // Members".
                if (isOwner)
                    popupMenu.add(0, 1, 1, "Edit Group Details");
                popupMenu.add(0, 2, 2, "Group Members");
                if (!isBusiness)
                    popupMenu.add(0, 3, 3, isOwner ? "Delete Group" : "Unfollow Group");
                //registering popup with OnMenuItemClickListener
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    // Returns true for every item, including unknown ids, so the popup always
                    // treats the click as handled.
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case 1:
                                // Started with 999 so a RESULT_OK from the edit screen makes
                                // onActivityResult refetch the group and refresh the header.
                                Intent intent = new Intent(GroupActivity.this, EditGroupActivity.class);
                                intent.putExtra("groupID", groupID);
                                startActivityForResult(intent, 999);

                                break;
                            case 2:

                                Intent membersIntent = new Intent(GroupActivity.this, MembersActivity.class);
                                membersIntent.putExtra("groupID", groupID);
                                startActivityForResult(membersIntent, 999);

                                break;
                            case 3:

                                // Deletion or unfollowing only happens after the user confirms;
                                // the title mirrors the menu label chosen from isOwner.
                                AlertDialog.Builder builder = new AlertDialog.Builder(GroupActivity.this);
                                // Add the buttons
                                builder.setTitle(isOwner ? "Delete Group" : "Unfollow Group")
                                        .setMessage("Are you sure?");
                                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // The HTTP call runs on AsyncTask's shared background
                                        // executor because network access on the main thread is
                                        // not allowed; every UI change from it is posted back with
                                        // runOnUiThread.
                                        AsyncTask.execute(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    // The employee ID comes from the default shared
                                                    // preferences, -1 if none was stored, and is used
                                                    // both in the URL path and in the credentials.
                                                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(GroupActivity.this);

                                                    // Builds the endpoint from the api_url string
                                                    // resource, the employee ID and groupID;
                                                    // Locale.ENGLISH keeps the numbers in ASCII digits
                                                    // whatever the device language.
                                                    HttpURLConnection conn = (HttpURLConnection) new URL(getString(R.string.api_url) + String.format(Locale.ENGLISH, "api/groups/delete/%1d/%1d", preferences.getLong("employeeID", -1), groupID)).openConnection();
                                                    conn.setRequestMethod("GET");
                                                    // Basic credentials are "employeeID:auth_key"
                                                    // Base64-encoded, e.g. employee 42 sends the
                                                    // encoding of "42:" followed by the key; NO_WRAP
                                                    // keeps the encoded value free of line breaks, which
                                                    // a header value cannot contain.
                                                    conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((preferences.getLong("employeeID", -1) + ":" + ESAApplication.myContext.getString(R.string.auth_key)).getBytes(), Base64.NO_WRAP));

                                                    // getResponseCode sends the request; connection
                                                    // failures throw here and end in the catch block
                                                    // below.
                                                    int responseCode = conn.getResponseCode();
                                                    // Any status below 400, including redirects, counts
                                                    // as success and the body is read.
                                                    if (responseCode < HttpURLConnection.HTTP_BAD_REQUEST) {
                                                        BufferedReader responseStreamReader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                                                        // The body is expected to be a bare JSON boolean; if
                                                        // Gson yields null, the unboxing throws and the
                                                        // catch block shows the removal error dialog.
                                                        boolean deleted = (new Gson().fromJson(responseStreamReader, Boolean.class));
                                                        responseStreamReader.close();
                                                        // A true result closes this screen on the UI thread,
                                                        // since the group is no longer available to the
                                                        // user.
                                                        if (deleted) {
                                                            runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    GroupActivity.this.finish();
                                                                }
                                                            });
                                                        } else {
                                                            // A false result keeps the screen open and shows the
                                                            // connection warning snackbar anchored to the member
                                                            // count view.
                                                            runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    SnackbarHelper.CreateWarning_Connection(txtMembers, GroupActivity.this);

                                                                }
                                                            });
                                                        }
                                                    } else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                                        // 401 path; status codes of 400 and above other than
                                                        // 401 get no branch and produce no feedback. The
                                                        // stored "remember" flag is cleared before the
                                                        // logout prompt.
                                                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ESAApplication.myContext).edit();
                                                        editor.putBoolean("remember", false);
                                                        editor.apply();
                                                        runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                // Navigation is attached to dismissal rather than to
                                                                // the OK button, so closing the dialog any way leads
                                                                // to the login screen.
                                                                AlertDialog.Builder builder = new AlertDialog.Builder(GroupActivity.this);
                                                                builder.setMessage("You are unauthorised! You will be logged out.").setTitle("Authorisation Error").setPositiveButton("OK", null).setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                                    @Override
                                                                    public void onDismiss(DialogInterface dialog) {
                                                                        Intent intent = new Intent(ESAApplication.myContext, LoginActivity.class);
                                                                        // CLEAR_TOP drops activities above an existing
                                                                        // LoginActivity in the task, NEW_TASK is set because
                                                                        // the intent is built on the application context,
                                                                        // and NO_HISTORY keeps the login screen out of the
                                                                        // back stack once the user leaves it.
                                                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                                                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                                                        startActivity(intent);
                                                                    }
                                                                });
                                                                builder.show();
                                                            }
                                                        });

                                                    }
                                                } catch (Exception e) {
                                                    // Any exception in the request, the parsing or the
                                                    // unboxing lands here, and the error dialog is shown
                                                    // on the UI thread because this code runs on a
                                                    // worker.
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            AlertDialog.Builder builder = new AlertDialog.Builder(GroupActivity.this);
                                                            builder.setMessage("There was an error removing this group.").setTitle("Remove Group Error").setPositiveButton("OK", null);
                                                            builder.show();
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                    }
                                });
                                // "No" only cancels the dialog; no request is made.
                                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                                builder.show();

                                break;
                        }
                        return true;
                    }
                });

                // The listener must be registered before show so the first selection is delivered.
                popup.show();//showing popup menu
                view.setEnabled(true);
            }
        });//closing the setOnClickListener method

        // The default of true means a server load happens unless the caller explicitly passes
        // needsLoad=false together with the header extras.
        if (intent.getBooleanExtra("needsLoad", true)) {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(GroupActivity.this);

                        // Same URL, locale and credential scheme as the delete call, against the
                        // get endpoint.
                        HttpURLConnection conn = (HttpURLConnection) new URL(getString(R.string.api_url) + String.format(Locale.ENGLISH, "api/groups/get/%d/%d", preferences.getLong("employeeID", -1), groupID)).openConnection();
                        conn.setRequestMethod("GET");
                        conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((preferences.getLong("employeeID", -1) + ":" + ESAApplication.myContext.getString(R.string.auth_key)).getBytes(), Base64.NO_WRAP));

                        int responseCode = conn.getResponseCode();
                        if (responseCode < HttpURLConnection.HTTP_BAD_REQUEST) {
                            BufferedReader responseStreamReader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                            // The response body is parsed directly from the stream into
                            // GroupModels; a JSON null body yields null, handled on the UI thread
                            // below.
                            final GroupModels output = new Gson().fromJson(responseStreamReader, GroupModels.class);
                            responseStreamReader.close();

                            // All view changes are posted to the main thread because views may
                            // only be touched there.
                            GroupActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A null result is shown as a permission error, and confirming
                                    // the dialog closes the screen.
                                    if (output == null) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(GroupActivity.this);
                                        builder.setMessage("You are not authorised to view this group").setTitle("Group Error").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                GroupActivity.this.finish();
                                            }
                                        });
                                        builder.show();
                                    } else {
                                        setTitle(output.title);
                                        // Storing the server's flags here means the next tap on
                                        // the menu button builds items from the loaded group, not
                                        // from the extras.
                                        isOwner = output.isOwner;
                                        isBusiness = output.isBusiness;
                                        // A missing or empty URL is replaced with "." instead of
                                        // being passed to the view unchanged.
                                        imgCover.setImageURI(output.coverImageURL == null || output.coverImageURL.isEmpty() ? "." : output.coverImageURL);
                                        imgLogo.setImageURI(output.logoURL == null || output.logoURL.isEmpty() ? "." : output.logoURL);
                                        // Locale.ENGLISH keeps the count in ASCII digits, e.g. 12
                                        // becomes "12 group members".
                                        txtMembers.setText(String.format(Locale.ENGLISH, "%d group members", output.memberCount));
                                        String description = output.description;
                                        // The description view is shown only when the server sends
                                        // one, starting collapsed at three lines with a trailing
                                        // ellipsis.
                                        if (description != null) {
                                            txtDescription.setVisibility(View.VISIBLE);
                                            txtDescription.setText(description);
                                            txtDescription.setMaxLines(3);
                                            txtDescription.setEllipsize(TextUtils.TruncateAt.END);
                                            // The toggle uses the current maximum line count as
                                            // its state: 3 means collapsed, so a tap expands to
                                            // unlimited lines without ellipsis and relabels the
                                            // button "read less"; any other value collapses back
                                            // to 3.
                                            btnReadMore.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    if (txtDescription.getMaxLines() == 3) {
                                                        txtDescription.setMaxLines(Integer.MAX_VALUE);
                                                        txtDescription.setEllipsize(null);
                                                        btnReadMore.setText(R.string.read_less);
                                                    } else {
                                                        txtDescription.setMaxLines(3);
                                                        txtDescription.setEllipsize(TextUtils.TruncateAt.END);
                                                        btnReadMore.setText(R.string.read_more);
                                                    }
                                                }
                                            });
                                            // The check is posted so it runs after layout, when
                                            // getLayout is available. A zero ellipsis count on the
                                            // last laid-out line means the whole text fits: a
                                            // two-line description hides the button, while a
                                            // five-line one ellipsizes line three and shows it.
                                            txtDescription.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (txtDescription.getLayout().getEllipsisCount(txtDescription.getLineCount() - 1) == 0) {
                                                        btnReadMore.setVisibility(View.GONE);
                                                    } else {
                                                        btnReadMore.setVisibility(View.VISIBLE);
                                                    }
                                                }
                                            });
                                        }
                                        // Business groups get no composer, so its container is
                                        // hidden.
                                        if (output.isBusiness) {
                                            postView.setVisibility(View.GONE);
                                        }
                                        // The composer fragment needs the group id so new posts
                                        // are created for this group.
                                        PostFragment fragment = ((PostFragment) getSupportFragmentManager().findFragmentById(R.id.include));
                                        if (fragment != null) {
                                            fragment.setGroupID(groupID);
                                        }
                                        // The feed fragment may hold a refresh container from
                                        // elsewhere; its listener is detached, its spinner stopped
                                        // and it is disabled, so only this activity's swipeRoot
                                        // triggers refreshes.
                                        BusinessFeeedFragment feedFragment = ((BusinessFeeedFragment) getSupportFragmentManager().findFragmentById(R.id.fragment5));
                                        if (feedFragment != null) {
                                            if (feedFragment.swipeContainer != null) {
                                                feedFragment.swipeContainer.setOnRefreshListener(null);
                                                feedFragment.swipeContainer.setRefreshing(false);
                                                feedFragment.swipeContainer.setEnabled(false);
                                            }
                                            // The activity's swipeRoot is assigned before loadData
                                            // so the spinner shown during the load is this
                                            // screen's.
                                            feedFragment.swipeContainer = findViewById(R.id.swipeRoot);
                                            feedFragment.swipeContainer.setOnRefreshListener(feedFragment);
                                            feedFragment.swipeContainer.setRefreshing(true);
                                            // Starts loading the group-type feed for groupID.
                                            feedFragment.loadData(BusinessFeeedFragment.FeedType.GROUP, groupID, "", null);
                                        }
                                    }
                                }
                            });
                        } else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                            // Same logout handling as the delete call: clear "remember", alert,
                            // then open LoginActivity on dismissal.
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ESAApplication.myContext).edit();
                            editor.putBoolean("remember", false);
                            editor.apply();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(GroupActivity.this);
                                    builder.setMessage("You are unauthorised! You will be logged out.").setTitle("Authorisation Error").setPositiveButton("OK", null).setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            Intent intent = new Intent(ESAApplication.myContext, LoginActivity.class);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                            startActivity(intent);
                                        }
                                    });
                                    builder.show();
                                }
                            });

                        }
                    } catch (Exception e) {
                        // Network or parse failures show the connection warning snackbar, anchored
                        // to the composer container.
                        GroupActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                SnackbarHelper.CreateWarning_Connection(postView, GroupActivity.this);
                            }
                        });
                    }
                }
            });
        } else {
            // Extras path: title and image URLs are applied as given, without the empty-URL
            // substitution the server path uses.
            setTitle(intent.getStringExtra("title"));
            imgCover.setImageURI(intent.getStringExtra("coverURL"));
            imgLogo.setImageURI(intent.getStringExtra("logoURL"));
            // members comes from the "memberCount" extra, 0 when absent, so a missing extra shows
            // "0 group members".
            txtMembers.setText(String.format(Locale.ENGLISH, "%d group members", members));
            String description = intent.getStringExtra("description");
            // Same three-line collapse and read-more toggle as the server path, driven by the
            // "description" extra.
            if (description != null) {
                txtDescription.setVisibility(View.VISIBLE);
                txtDescription.setText(description);
                txtDescription.setMaxLines(3);
                txtDescription.setEllipsize(TextUtils.TruncateAt.END);
                btnReadMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (txtDescription.getMaxLines() == 3) {
                            txtDescription.setMaxLines(Integer.MAX_VALUE);
                            txtDescription.setEllipsize(null);
                            btnReadMore.setText(R.string.read_less);
                        } else {
                            txtDescription.setMaxLines(3);
                            txtDescription.setEllipsize(TextUtils.TruncateAt.END);
                            btnReadMore.setText(R.string.read_more);
                        }
                    }
                });
                // Deferred until after layout for the same reason as in the server path: only then
                // can the ellipsis on the last visible line be measured.
                txtDescription.post(new Runnable() {
                    @Override
                    public void run() {
                        if (txtDescription.getLayout().getEllipsisCount(txtDescription.getLineCount() - 1) == 0) {
                            btnReadMore.setVisibility(View.GONE);
                        } else {
                            btnReadMore.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
            // Reads the "isBusiness" extra again, defaulting to true, so the composer is hidden
            // unless the caller passed false.
            if (intent.getBooleanExtra("isBusiness", true)) {
                postView.setVisibility(View.GONE);
            }
            // Both fragments receive groupID exactly as on the server path, so the feed loads
            // without a details request.
            PostFragment fragment = ((PostFragment) getSupportFragmentManager().findFragmentById(R.id.include));
            if (fragment != null) {
                fragment.setGroupID(groupID);
            }
            // Same container swap as the server path: the old refresh container is released before
            // swipeRoot takes over and the group feed is requested.
            BusinessFeeedFragment feedFragment = ((BusinessFeeedFragment) getSupportFragmentManager().findFragmentById(R.id.fragment5));
            if (feedFragment != null) {
                if (feedFragment.swipeContainer != null) {
                    feedFragment.swipeContainer.setOnRefreshListener(null);
                    feedFragment.swipeContainer.setRefreshing(false);
                    feedFragment.swipeContainer.setEnabled(false);
                }
                feedFragment.swipeContainer = findViewById(R.id.swipeRoot);
                feedFragment.swipeContainer.setOnRefreshListener(feedFragment);
                feedFragment.swipeContainer.setRefreshing(true);
                feedFragment.loadData(BusinessFeeedFragment.FeedType.GROUP, groupID, "", null);
            }
            // The flag is written into this activity's own intent, so a later onCreate that
            // receives this same intent object fetches from the server instead of reusing the
            // extras.
            intent.putExtra("needsLoad", true);
        }
    }

    /**
     * Only request code 999 for non-business groups is handled here; everything else, including
     * 999 for business groups, goes to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 999 && !isBusiness) {
            // Results other than RESULT_OK for request 999 are dropped without a refetch.
            if (resultCode == RESULT_OK) {

                // The views are looked up again because the onCreate locals are out of scope here.
                final SimpleDraweeView imgCover = findViewById(R.id.imageView25);
                final SimpleDraweeView imgLogo = findViewById(R.id.floatingActionButton3);
                final TextView txtDescription = findViewById(R.id.textView27);
                final Button btnReadMore = findViewById(R.id.btnReadMore);
                final TextView txtMembers = findViewById(R.id.textMembers);
                final View postView = findViewById(R.id.include);

                // Repeats the onCreate fetch so edits or membership changes made in the child
                // screen appear in the header.
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(GroupActivity.this);

                            // Same get endpoint, locale and Basic credentials as the initial load.
                            HttpURLConnection conn = (HttpURLConnection) new URL(getString(R.string.api_url) + String.format(Locale.ENGLISH, "api/groups/get/%d/%d", preferences.getLong("employeeID", -1), groupID)).openConnection();
                            conn.setRequestMethod("GET");
                            conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((preferences.getLong("employeeID", -1) + ":" + ESAApplication.myContext.getString(R.string.auth_key)).getBytes(), Base64.NO_WRAP));

                            int responseCode = conn.getResponseCode();
                            if (responseCode < HttpURLConnection.HTTP_BAD_REQUEST) {
                                BufferedReader responseStreamReader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                                final GroupModels output = new Gson().fromJson(responseStreamReader, GroupModels.class);
                                responseStreamReader.close();

                                GroupActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A null body is again treated as lost permission: the
                                        // user is told and the screen closes on OK.
                                        if (output == null) {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(GroupActivity.this);
                                            builder.setMessage("You are not authorised to view this group").setTitle("Group Error").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    GroupActivity.this.finish();
                                                }
                                            });
                                            builder.show();
                                        } else {
                                            setTitle(output.title);
                                            isOwner = output.isOwner;
                                            try {
                                                // The cached image for the URL is evicted first, so
                                                // an image replaced on the server under the same URL
                                                // is downloaded again instead of being served from
                                                // cache.
                                                if (output.coverImageURL != null)
                                                    Fresco.getImagePipeline().evictFromCache(Uri.parse(output.coverImageURL));
                                                // A null or empty URL is turned into an empty Uri;
                                                // the surrounding try keeps a parse or load failure
                                                // from stopping the rest of the header update.
                                                imgCover.setImageURI(Uri.parse(output.coverImageURL == null || output.coverImageURL.isEmpty() ? "" : output.coverImageURL));
                                            } catch (Exception ignore) {
                                            }
                                            try {
                                                // Same eviction and reload as the cover, guarded
                                                // separately so one failing image does not skip the
                                                // other.
                                                if (output.logoURL != null)
                                                    Fresco.getImagePipeline().evictFromCache(Uri.parse(output.logoURL));
                                                imgLogo.setImageURI(Uri.parse(output.logoURL == null || output.logoURL.isEmpty() ? "" : output.logoURL));
                                            } catch (Exception ignore) {
                                            }
                                            // The refreshed count from the response replaces the
                                            // text shown earlier.
                                            txtMembers.setText(String.format(Locale.ENGLISH, "%d group members", output.memberCount));
                                            String description = output.description;
                                            // The description is rebound with a fresh toggle
                                            // listener and collapsed back to three lines, whatever
                                            // state it was in before.
                                            if (description != null) {
                                                txtDescription.setVisibility(View.VISIBLE);
                                                txtDescription.setText(description);
                                                txtDescription.setMaxLines(3);
                                                txtDescription.setEllipsize(TextUtils.TruncateAt.END);
                                                btnReadMore.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        if (txtDescription.getMaxLines() == 3) {
                                                            txtDescription.setMaxLines(Integer.MAX_VALUE);
                                                            txtDescription.setEllipsize(null);
                                                            btnReadMore.setText(R.string.read_less);
                                                        } else {
                                                            txtDescription.setMaxLines(3);
                                                            txtDescription.setEllipsize(TextUtils.TruncateAt.END);
                                                            btnReadMore.setText(R.string.read_more);
                                                        }
                                                    }
                                                });
                                                // Recomputes whether the read-more button is needed,
                                                // since the new description may fit where the old
                                                // one did not.
                                                txtDescription.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (txtDescription.getLayout().getEllipsisCount(txtDescription.getLineCount() - 1) == 0) {
                                                            btnReadMore.setVisibility(View.GONE);
                                                        } else {
                                                            btnReadMore.setVisibility(View.VISIBLE);
                                                        }
                                                    }
                                                });
                                            }
                                            if (output.isBusiness) {
                                                postView.setVisibility(View.GONE);
                                            }
                                            // The composer and feed fragments are rebound exactly
                                            // as in onCreate, and the feed restarts with its
                                            // spinner showing.
                                            PostFragment fragment = ((PostFragment) getSupportFragmentManager().findFragmentById(R.id.include));
                                            if (fragment != null) {
                                                fragment.setGroupID(groupID);
                                            }
                                            // The feed's previous refresh container is released
                                            // before swipeRoot is attached again and the group
                                            // feed is requested.
                                            BusinessFeeedFragment feedFragment = ((BusinessFeeedFragment) getSupportFragmentManager().findFragmentById(R.id.fragment5));
                                            if (feedFragment != null) {
                                                if (feedFragment.swipeContainer != null) {
                                                    feedFragment.swipeContainer.setOnRefreshListener(null);
                                                    feedFragment.swipeContainer.setRefreshing(false);
                                                    feedFragment.swipeContainer.setEnabled(false);
                                                }
                                                feedFragment.swipeContainer = findViewById(R.id.swipeRoot);
                                                feedFragment.swipeContainer.setOnRefreshListener(feedFragment);
                                                feedFragment.swipeContainer.setRefreshing(true);
                                                feedFragment.loadData(BusinessFeeedFragment.FeedType.GROUP, groupID, "", null);
                                            }
                                        }
                                    }
                                });
                            } else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                // The 401 path matches onCreate: clear "remember", show the alert,
                                // go to LoginActivity on dismissal.
                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ESAApplication.myContext).edit();
                                editor.putBoolean("remember", false);
                                editor.apply();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(GroupActivity.this);
                                        builder.setMessage("You are unauthorised! You will be logged out.").setTitle("Authorisation Error").setPositiveButton("OK", null).setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                                Intent intent = new Intent(ESAApplication.myContext, LoginActivity.class);
                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                                startActivity(intent);
                                            }
                                        });
                                        builder.show();
                                    }
                                });

                            }
                        } catch (Exception e) {
                            // Failures during the refetch only show the connection snackbar; the
                            // header keeps its previous values.
                            GroupActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    SnackbarHelper.CreateWarning_Connection(postView, GroupActivity.this);
                                }
                            });
                        }
                    }
                });
            }
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns true without adding items, so the toolbar shows an empty options menu and only the
     * up arrow acts on it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Required by both fragment listener interfaces; interactions reported through it are ignored
     * here.
     */
    @Override
    public void onFragmentInteraction(Uri uri) {

    }
}
