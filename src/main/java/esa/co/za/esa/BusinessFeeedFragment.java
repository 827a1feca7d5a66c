/*
 * Shows a scrolling feed of posts for one of five feed kinds (group, event, business, social,
 * profile), fetched as JSON from the app's REST API with Basic authentication. Each load builds a
 * URL from the stored employee ID and the feed kind, runs the request on a background task, and
 * posts every change to the shared post list onto the main thread, where the adapter reads it. A
 * swipe, a search or a new view starts a full load. Scrolling to the end appends one page, keyed
 * by the last post's ID. A 401 reply clears the "remember" setting and sends the user to the login
 * screen.
 */
package esa.co.za.esa;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import esa.co.za.helpers.SnackbarHelper;
import esa.co.za.models.PostOutputModel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Hosts the feed list and its pull-to-refresh container. It answers search queries through
 * HomeSearchInterface and refreshes through the swipe listener. The host activity must implement
 * OnFragmentInteractionListener, or attaching throws.
 */
public class BusinessFeeedFragment extends Fragment implements HomeSearchInterface, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Shared between background loads and main-thread callbacks, and handed by reference to each
     * FeedAdapter built here. While a page is loading its last entry is a null placeholder row.
     */
    private List<PostOutputModel> feedModel = new ArrayList<>();
    /**
     * Built lazily on the first finished load, on the background thread, then attached to feedList
     * on the main thread.
     */
    FeedAdapter adapter;
    RecyclerView feedList;
    View view;
    public SwipeRefreshLayout swipeContainer;
    private OnFragmentInteractionListener mListener;
    /**
     * Set by newInstance and overwritten by every loadData call. It decides which URL pattern is
     * used and whether empty results show a warning.
     */
    FeedType type;
    Long ID;
    BroadcastReceiver receiver;
    /**
     * Last term passed to loadData. onRefresh reuses it for business and social feeds so a refresh
     * keeps the current search.
     */
    String searchTerm;

    public BusinessFeeedFragment() {
        // Required empty public constructor
    }

    /**
     * Sets type and ID only on this instance, not in an arguments Bundle. A fragment recreated
     * through the empty constructor therefore has both null, and onCreateView starts no load.
     */
    public static BusinessFeeedFragment newInstance(FeedType type, Long ID) {
        BusinessFeeedFragment fragment = new BusinessFeeedFragment();
        fragment.type = type;
        fragment.ID = ID;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    /////////////
    //INTERFACE//
    /////////////
    @Override
    public boolean Search(String query)
    {
        // Reloads the current feed with the query as the search term and no user ID. It returns
        // false at once, before any results arrive.
        loadData(type, ID, query, null);
        return false;
    }

    /**
     * Group and event feeds reload their own ID with an empty term. Profile reloads through the
     * three-argument overload. Business and social reload from the top with ID -1 and the stored
     * term, and -1 is what makes loadData clear the old posts first.
     */
    @Override
    public void onRefresh() {
        //RELOAD FEED
        if (type == FeedType.GROUP ||
                type == FeedType.EVENT)
        {
            loadData(type, ID, "", null);
        }
        else if (type == FeedType.PROFILE)
        {
            loadData(type, ID, ID);
        }
        else
        {
            loadData(type, -1L, searchTerm, null);
        }

        //REMOVE PROPER NOTIFICATIONS
        Activity activity = getActivity();
        // Only business and social feeds clear stored notifications. Each deletes every row of its
        // notifications table and broadcasts the matching refresh action so listeners can update.
        if (activity != null && (type == FeedType.BUSINESS || type == FeedType.SOCIAL)) {
            Intent broadcastIntent = new Intent();
            if (type == FeedType.BUSINESS) {
                ((ESAApplication) activity.getApplication()).daoSession.getBusinessNotificationsDao().deleteAll();
                broadcastIntent.setAction(MyFirebaseMessagingService.actionBusinessRefresh);
            } else if (type == FeedType.SOCIAL) {
                ((ESAApplication) activity.getApplication()).daoSession.getSocialNotificationsDao().deleteAll();
                broadcastIntent.setAction(MyFirebaseMessagingService.actionSocialRefresh);
            }
            activity.sendBroadcast(broadcastIntent);
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    /**
     * Loads with an empty search term, which the business and social URLs encode as an empty path
     * segment.
     */
    public void loadData(final FeedType type, final long ID, final Long userID)
    {
        loadData(type, ID, "", userID);
    }

    /**
     * Stores the parameters in the fields first, so onRefresh and later page loads use them.
     * Network and parsing run on AsyncTask's shared executor. Every list and adapter change is
     * posted to loadHandle, and the main looper runs those posts in order. That order is why each
     * clear lands before the addAll that follows it.
     */
    public void loadData(final FeedType type, final long ID, final String searchterm, final Long userID)
    {
        this.type = type;
        this.ID = ID;
        this.searchTerm = searchterm;
        // Bound to the application context's main looper, so posted work runs on the UI thread
        // even from the background task.
        final Handler loadHandle = new Handler(ESAApplication.myContext.getMainLooper());
        // Posted only when this load created the adapter. Attaching a RecyclerView adapter must
        // happen on the main thread.
        final Runnable runner = new Runnable() {
            @Override
            public void run() {
                BusinessFeeedFragment.this.feedList.setAdapter(adapter);
            }
        };
        // Everything below runs off the main thread. Any exception, whether from the network, from
        // parsing or otherwise, falls to the outer catch.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ESAApplication.myContext);
                    URL url;
                    // The employee ID comes from default shared preferences and is -1 if it was
                    // never stored. Locale.ENGLISH keeps the %d digits ASCII. With employee ID 42
                    // and group ID 7 the group path is "api/feed/get/group/42/7/".
                    switch (type)
                    {
                        case GROUP:
                            url = new URL(ESAApplication.myContext.getString(R.string.api_url) + String.format(Locale.ENGLISH,"api/feed/get/group/%d/%d/",
                                    preferences.getLong("employeeID", -1), ID));
                            break;
                        case EVENT:
                            url = new URL(ESAApplication.myContext.getString(R.string.api_url) + String.format(Locale.ENGLISH,"api/feed/get/event/%d/%d/",
                                    preferences.getLong("employeeID", -1), ID));
                            break;
                        case BUSINESS:
                            // %b writes true for business and false for social. The search term
                            // goes into the path encoded as one segment, so an empty term gives a
                            // path such as "api/feed/get/42/true/-1//".
                            url = new URL(ESAApplication.myContext.getString(R.string.api_url) + String.format("api/feed/get/%d/%b/%d/%s/",
                                    preferences.getLong("employeeID", -1), true, ID, Uri.encode(searchTerm)));
                            break;
                        case SOCIAL:
                            // A non-null userID takes the place of ID in the cursor slot of the
                            // social path. Otherwise the value is the same as for business, except
                            // that %b writes false.
                            if (userID == null) {
                                url = new URL(ESAApplication.myContext.getString(R.string.api_url) + String.format("api/feed/get/%d/%b/%d/%s/",
                                        preferences.getLong("employeeID", -1), false, ID, Uri.encode(searchTerm)));
                            } else {
                                url = new URL(ESAApplication.myContext.getString(R.string.api_url) + String.format("api/feed/get/%d/%b/%d/%s/",
                                        preferences.getLong("employeeID", -1), false, userID, Uri.encode(searchTerm)));
                            }
                            break;
                        // Formats the employee ID and the ID parameter. The search term is not
                        // part of the profile path.
                        case PROFILE:
                            url = new URL(ESAApplication.myContext.getString(R.string.api_url) + String.format(Locale.ENGLISH,"api/feed/get/profile/%d/%d/",
                                    preferences.getLong("employeeID", -1), ID));
                            break;
                        // Each of the five FeedType values has its own case above, so this branch
                        // is reached by none of them.
                        default:
                            url = new URL(ESAApplication.myContext.getString(R.string.api_url) + String.format(Locale.ENGLISH,"api/feed/get/%d/%b/%d/",
                                    preferences.getLong("employeeID", -1), false,ID));
                            break;
                    }
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("GET");
                    // The credential is "employeeID:auth_key" encoded as Base64. NO_WRAP keeps the
                    // value free of line breaks, which a header value must not contain.
                    urlConnection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(
                            (preferences.getLong("employeeID", -1) + ":" +
                                    ESAApplication.myContext.getString(R.string.auth_key)).getBytes(),
                            Base64.NO_WRAP));
                    // On 401 the "remember" flag is cleared so the next launch does not sign in
                    // automatically. The task then returns without reading a body or stopping the
                    // refresh spinner.
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ESAApplication.myContext).edit();
                        editor.putBoolean("remember", false);
                        editor.apply();
                        loadHandle.post(new Runnable() {
                            @Override
                            public void run() {
                                // Built on the main thread through loadHandle, because a dialog
                                // needs the UI thread and an activity context from getActivity().
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setMessage("You are unauthorised! You will be logged out.")
                                        .setTitle("Authorisation Error").setPositiveButton("OK", null)
                                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialogInterface) {
                                                // The application context is not an activity, so
                                                // NEW_TASK is required to start an activity from it.
                                                // CLEAR_TOP and NO_HISTORY keep the login screen
                                                // from stacking over or under the feed.
                                                Intent intent = new Intent(ESAApplication.myContext, LoginActivity.class);
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                                startActivity(intent);
                                            }
                                        });
                                builder.show();
                            }
                        });
                        return;
                    }
                    // Reading the input stream is what actually performs the request. A non-2xx
                    // status other than 401 throws here and ends in the outer catch.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    final Type collectionType = new TypeToken<ArrayList<PostOutputModel>>() {
                    }.getType();
                    // Group, event and profile feeds always replace their contents, so the clear
                    // is queued before parsing. The size is captured before clear() so the removal
                    // notice covers every old row.
                    if (type == FeedType.EVENT || type == FeedType.GROUP || type == FeedType.PROFILE)
                    {
                        //REMOVE OLD DATA
                        loadHandle.post(new Runnable() {
                            @Override
                            public void run() {
                                final int size = feedModel.size();
                                feedModel.clear();
                                if (adapter != null) {
                                    adapter.notifyItemRangeRemoved(0, size);
                                }
                            }
                        });
                    }
                    // Dates are parsed as local timestamps without zone or fraction. The whole
                    // body is read as one JSON array of posts.
                    final List<PostOutputModel> list = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create().fromJson(reader, collectionType);
                    //CHECK IF IS REFRESH
                    if ((ID == -1 || !searchTerm.isEmpty()) && list.size() > 0)
                    {
                        //REMOVE OLD DATA
                        loadHandle.post(new Runnable() {
                            @Override
                            public void run() {
                                final int size = feedModel.size();
                                feedModel.clear();
                                if (adapter != null) {
                                    adapter.notifyItemRangeRemoved(0, size);
                                    adapter.setLoaded(false);
                                }
                            }
                        });
                    }
                    // feedModel is the list the adapter was built with. It is filled on the main
                    // thread, which reads it, together with the redraw.
                    loadHandle.post(new Runnable() {
                        @Override
                        public void run() {
                            feedModel.addAll(list);
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    });
                    // The connection is not disconnected explicitly. Only the reader is closed
                    // once parsing is done.
                    reader.close();
                    // Captured once, so the null check below and the posted work see the same
                    // value.
                    final Context context = ESAApplication.myContext;
                    swipeContainer.post(new Runnable() {
                        @Override
                        public void run() {
                            swipeContainer.setRefreshing(false);
                        }
                    });
                    // Only business and social feeds warn about an empty reply. An empty group,
                    // event or profile feed stays silent.
                    if (type != FeedType.GROUP && type != FeedType.EVENT && type != FeedType.PROFILE) {
                        if (list.size() == 0) {
                            loadHandle.post(new Runnable() {
                                @Override
                                public void run() {
                                    SnackbarHelper.CreateWarning(getView(), ESAApplication.myContext, "No results found");
                                }
                            });
                        }
                    }
                    // Checked on the background thread, so only a load that finds no adapter yet
                    // builds one. The adapter receives feedModel itself, not a copy, so the posted
                    // addAll above shows up in it.
                    if (adapter == null)
                    {
                        adapter = new FeedAdapter(feedModel, feedList, BusinessFeeedFragment.this);
                        loadHandle.post(runner);
                    }
                    if (context != null)
                    {
                        loadHandle.post(new Runnable() {
                            @Override
                            public void run() {
                                // Runs after the posted clear and addAll, so feedModel already
                                // holds this load's posts. Without a view or with no posts, no
                                // paging listener is set and the adapter is not reattached.
                                if (BusinessFeeedFragment.this.view != null && feedModel.size() > 0) {
                                    // Replaces any earlier listener on every successful load, so
                                    // paging always uses the newest type and search term.
                                    adapter.setOnLoadMoreListener(new OnLoadMoreListener() {
                                        @Override
                                        public void onLoadMore() {
                                            //Add loading item
                                            feedModel.add(null);
                                            // The null row is appended and announced before the
                                            // request starts, so the adapter can show it while the
                                            // page loads.
                                            adapter.notifyItemInserted(feedModel.size() - 1);
                                            // Each page request gets its own background task. Like
                                            // the first load, it changes the list only through
                                            // loadHandle.
                                            AsyncTask.execute(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ESAApplication.myContext);
                                                        URL url;
                                                        PostOutputModel model = null;
                                                        // The last entry is the null loading row, so size-2
                                                        // is the last real post, and its postID becomes the
                                                        // paging cursor. With 10 posts the size is 11 and
                                                        // index 9 is used, and with a single post index 0.
                                                        if (feedModel.size() > 1)
                                                        {
                                                            model = feedModel.get(feedModel.size() - 2);
                                                        }
                                                        // The cursor is the last real post's ID, or -1 when
                                                        // the list holds only the placeholder. Group and
                                                        // event page paths put that cursor where the first
                                                        // load put the group or event ID, and they carry no
                                                        // trailing slash.
                                                        switch (type) {
                                                            case GROUP:
                                                                url = new URL(ESAApplication.myContext.getString(R.string.api_url) +
                                                                        String.format(Locale.ENGLISH,"api/feed/get/group/%d/%d",
                                                                                preferences.getLong("employeeID", -1), model == null ? -1 : model.postID));
                                                                break;
                                                            case EVENT:
                                                                url = new URL(ESAApplication.myContext.getString(R.string.api_url) +
                                                                        String.format(Locale.ENGLISH,"api/feed/get/event/%d/%d",
                                                                                preferences.getLong("employeeID", -1), model == null ? -1 : model.postID));
                                                                break;
                                                            case BUSINESS:
                                                                url = new URL(ESAApplication.myContext.getString(R.string.api_url) +
                                                                        String.format("api/feed/get/%d/%b/%d/%s/",
                                                                                preferences.getLong("employeeID", -1), true, model == null ? -1 : model.postID, Uri.encode(searchterm)));
                                                                break;
                                                            case SOCIAL:
                                                                url = new URL(ESAApplication.myContext.getString(R.string.api_url) +
                                                                        String.format("api/feed/get/%d/%b/%d/%s/",
                                                                                preferences.getLong("employeeID", -1), false, model == null ? -1 : model.postID, Uri.encode(searchterm)));
                                                                break;
                                                            // The profile page path always uses -1 and never the
                                                            // cursor, so each page asks for the same profile
                                                            // request as the first load with ID -1.
                                                            case PROFILE:
                                                                url = new URL(ESAApplication.myContext.getString(R.string.api_url) + String.format(Locale.ENGLISH,"api/feed/get/profile/%d/%d/",
                                                                        preferences.getLong("employeeID", -1), -1));
                                                                break;
                                                            default:
                                                                url = new URL(ESAApplication.myContext.getString(R.string.api_url) +
                                                                        String.format(Locale.ENGLISH,"api/feed/get/%d/%b/%d",
                                                                                preferences.getLong("employeeID", -1), false, model == null ? -1 : model.postID));
                                                                break;
                                                        }
                                                        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                                                        urlConnection.setRequestMethod("GET");
                                                        urlConnection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(
                                                                (preferences.getLong("employeeID", -1) + ":" +
                                                                        ESAApplication.myContext.getString(R.string.auth_key)).getBytes(),
                                                                Base64.NO_WRAP));
                                                        if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ESAApplication.myContext).edit();
                                                            editor.putBoolean("remember", false);
                                                            editor.apply();
                                                            loadHandle.post(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                                                    builder.setMessage("You are unauthorised! You will be logged out.")
                                                                            .setTitle("Authorisation Error").setPositiveButton("OK", null)
                                                                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                                                @Override
                                                                                public void onDismiss(DialogInterface dialogInterface) {
                                                                                    Intent intent = new Intent(ESAApplication.myContext, LoginActivity.class);
                                                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                                                                    startActivity(intent);
                                                                                }
                                                                            });
                                                                    builder.show();
                                                                }
                                                            });
                                                            return;
                                                        }
                                                        BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                                                        final Type collectionType = new TypeToken<ArrayList<PostOutputModel>>() {
                                                        }.getType();
                                                        final List<PostOutputModel> info = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create().fromJson(reader, collectionType);
                                                        reader.close();
                                                        //ADD SLIGHT DELAY BEFORE SHOWING THE NEW DATA
                                                        loadHandle.postDelayed(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                //Remove loading item
                                                                if (feedModel.size() > 0) {
                                                                    // Runs 2000 ms after the reply. The placeholder is
                                                                    // assumed to be the last row and is removed without
                                                                    // a null check. With 10 posts plus the placeholder,
                                                                    // index 10 is removed and notifyItemRemoved(10) is
                                                                    // sent, because the size after removal equals the
                                                                    // removed index.
                                                                    feedModel.remove(feedModel.size() - 1);
                                                                    adapter.notifyItemRemoved(feedModel.size());
                                                                } //Add data to the list and refresh
                                                                for (PostOutputModel model : info) {
                                                                    feedModel.add(model);
                                                                    // Each post is announced at its own new index. A
                                                                    // page of 5 after 10 posts lands at indices 10 to
                                                                    // 14.
                                                                    adapter.notifyItemInserted(feedModel.size() - 1);
                                                                }
                                                                // An empty page passes true and any non-empty page
                                                                // passes false, so the adapter learns whether the
                                                                // last page came back with nothing.
                                                                adapter.setLoaded(info.size() == 0);
                                                            }
                                                        }, 2000);
                                                    } catch (Exception e) {
                                                        // Any failure of the page request, including a 4xx
                                                        // or 5xx status or bad JSON, comes here. Nothing is
                                                        // posted when the application context is gone.
                                                        if (ESAApplication.myContext != null) {
                                                            // Delayed as a page is, so that a list too short to
                                                            // scroll asks again no sooner.
                                                            loadHandle.postDelayed(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    //Remove loading item
                                                                    if (feedModel.size() > 0 && feedModel.get(feedModel.size() - 1) == null) {
                                                                        // Checks that the last row really is null before
                                                                        // removing it, since a full reload may have replaced
                                                                        // the list while the request was running.
                                                                        feedModel.remove(feedModel.size() - 1);
                                                                        adapter.notifyItemRemoved(feedModel.size());
                                                                    }
                                                                    // The adapter is set back to false so a later scroll
                                                                    // can ask for the page again.
                                                                    adapter.setLoaded(false);
                                                                    swipeContainer.setRefreshing(false);
                                                                    if (type != FeedType.GROUP && type != FeedType.EVENT && type != FeedType.PROFILE) {
                                                                        SnackbarHelper.CreateWarning_Connection(BusinessFeeedFragment.this.getView(), ESAApplication.myContext);
                                                                    }
                                                                }
                                                            }, 2000);
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                    });
                                    // Reattached after every successful load. A recreated view
                                    // then shows the adapter created for it in onCreateView.
                                    feedList.setAdapter(adapter);
                                    if (type != FeedType.GROUP && type != FeedType.EVENT && type != FeedType.PROFILE) {
                                        if (feedModel == null || feedModel.size() == 0) {
                                            SnackbarHelper.CreateWarning(BusinessFeeedFragment.this.getView(), ESAApplication.myContext, "No results found");
                                        }
                                    }
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    // Catches failures of the first load of any feed type. It stops the spinner,
                    // and for business, social and profile feeds it shows a connection warning.
                    // The list keeps its current contents, apart from any clear that was already
                    // posted.
                    if (ESAApplication.myContext != null) {
                        loadHandle.post(new Runnable() {
                            @Override
                            public void run() {
                                swipeContainer.setRefreshing(false);
                                if (type != FeedType.GROUP && type != FeedType.EVENT) {
                                    SnackbarHelper.CreateWarning_Connection(BusinessFeeedFragment.this.getView(), getContext());
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Business feeds never register. For other feed types a new receiver is created and registered
     * on each resume, so a post made elsewhere in the app appears at the top of the feed.
     */
    @Override
    public void onResume() {
        //RETRIEVE DATA POSTED BY USER IN THE POST DIALOG ASKER
        if (type != FeedType.BUSINESS)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction(PostFragment.POST);
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The post arrives as a JSON string in the "model" extra. A missing or
                    // JSON-null extra gives null and is ignored.
                    PostOutputModel model = new Gson().fromJson(intent.getStringExtra("model"), PostOutputModel.class);
                    if (model != null) {
                        // Without an adapter the post is still stored, and it shows once the
                        // adapter is built from feedModel.
                        feedModel.add(0, model);
                        if (adapter != null) {
                            adapter.notifyItemInserted(0);
                            feedList.scrollToPosition(0);
                        }
                    }
                }
            };
            getActivity().registerReceiver(receiver, filter);
        }
        super.onResume();
    }


    /**
     * Unregisters in the lifecycle step that mirrors the registration in onResume. The receiver
     * field is left set afterwards.
     */
    @Override
    public void onPause() {
        //STOP LISTENING FOR NEW POSTS WHILE PAUSED
        if (receiver != null) {
            getActivity().unregisterReceiver(receiver);
        }
        super.onPause();
    }

    /**
     * Runs again each time the view is recreated. A known type and ID start a fresh load with an
     * empty search and the spinner shown. Because type and ID survive in fields, returning to this
     * fragment reloads its feed.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_business_feeed, container, false);

        // The refresh layout is looked up in every new view, so a recreated view gets the listener
        // and the spinner.
        swipeContainer = view.findViewById(R.id.swipeContainer);

        // Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(this);

        //////////////////////////////
        //INITIAL INFORMATION GRABBER//
        //////////////////////////////
        feedList = view.findViewById(R.id.feed_list);
        // Built from the application context, so the layout manager does not hold a reference to
        // the activity.
        feedList.setLayoutManager(new LinearLayoutManager(ESAApplication.myContext));
        // A recreated view gets an adapter of its own around the same posts, since the adapter
        // pages from the list it was made with.
        if (adapter != null)
            adapter = new FeedAdapter(feedModel, feedList, BusinessFeeedFragment.this);

        if (type != null && ID != null) {
            swipeContainer.setRefreshing(true);
            loadData(type, ID, "", null);
        }

        return view;
    }

    /**
     * Forwards a URI to the host activity. It does nothing after onDetach has cleared the
     * listener.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * Fails fast at attach time when the host activity does not implement the listener, rather
     * than failing later at the first interaction.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Drops the host reference so the detached fragment does not keep the activity alive.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Only the comment screen's result code is handled here. Other codes go to the superclass. An
     * OK result with didComment set and a postID other than -1 marks that post as commented.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == CommentAdapter.COMMENT_RESULT)
        {
            if(resultCode == Activity.RESULT_OK){
                if (data != null)
                {
                    if (data.getBooleanExtra("didComment", false))
                    {
                        long postID = data.getLongExtra("postID", -1);
                        if (postID != -1)
                        {
                            // Scans the whole list without stopping at the first hit, so every
                            // entry with that post ID gets the extra comment counted.
                            for(int i = 0; i < feedModel.size(); i++)
                            {
                                PostOutputModel model = feedModel.get(i);
                                // Skips null entries, such as a loading placeholder at the end of
                                // the list.
                                if (model != null && model.postID == postID)
                                {
                                    model.totalComments += 1;
                                    model.youComment = true;
                                    feedList.getAdapter().notifyItemChanged(i);
                                }
                            }
                        }
                    }
                }
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Host activities implement this to receive URIs sent by onButtonPressed.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Picks the URL pattern, the reload behaviour and whether empty results warn. Group, event and
     * profile always replace their list, while business and social replace it only on a top or
     * search load.
     */
    public enum FeedType
    {
        GROUP, EVENT, BUSINESS, SOCIAL, PROFILE
    }
}
