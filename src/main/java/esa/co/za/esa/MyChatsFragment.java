/*
 * Shows the signed-in employee's chats in a RecyclerView, fetched as JSON from the chats list
 * endpoint of the API named by R.string.api_url. The same Basic-auth GET runs on a background
 * thread in three places: once when the view is built, whenever a local CHAT_REFRESH or
 * FOLLOWER_ACCEPT broadcast arrives, and through onRefresh on a swipe, an activity-registered chat
 * broadcast or a returning activity result. Each successful fetch replaces the adapter, while a
 * 401 clears the stored remember flag and, once the alert is dismissed, opens LoginActivity. The
 * local receiver lives from onCreateView to onDestroyView, the activity one from onStart to
 * onStop.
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
import android.support.v4.content.LocalBroadcastManager;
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

import esa.co.za.helpers.BroadcastEnums;
import esa.co.za.helpers.SnackbarHelper;
import esa.co.za.models.ChatListModel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The fragment is its own SwipeRefreshLayout listener, so pulling the list down calls onRefresh
 * directly.
 */
public class MyChatsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, HomeSearchInterface {
    RecyclerView chatsList;
    SwipeRefreshLayout swipeContainer;
    /**
     * Created and registered with the host activity in each onStart and unregistered in onStop;
     * its only job is to call onRefresh when a chat broadcast arrives.
     */
    BroadcastReceiver receiver;
    /**
     * Registered with LocalBroadcastManager in onCreateView and unregistered in onDestroyView, so
     * it lasts exactly as long as the view whose list it fills.
     */
    BroadcastReceiver listReceiver;

    /**
     * Takes no arguments; the employee ID is read from default shared preferences at each fetch
     * instead of from a Bundle.
     */
    public static MyChatsFragment newInstance() {
        return new MyChatsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds the list and starts the first fetch at once instead of waiting for onStart, then
     * registers the local receiver that repeats the same fetch; view is final so the background
     * error path can post to it.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_my_chats, container, false);

        chatsList = view.findViewById(R.id.chats_list);
        swipeContainer = view.findViewById(R.id.swipeRoot);
        swipeContainer.setOnRefreshListener(this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(ESAApplication.myContext);
        chatsList.setLayoutManager(layoutManager);
        // AsyncTask.execute runs the Runnable on the shared background executor, keeping the
        // blocking HttpURLConnection work off the main thread; UI changes are posted back through
        // a main-looper Handler.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ESAApplication.myContext);
                    // With employeeID 42 stored, the URL is api_url followed by api/chats/list/42;
                    // with none stored, getLong falls back to -1 and the path ends in /-1.
                    // Locale.ENGLISH keeps %d as ASCII digits on any device locale.
                    URL url = new URL(ESAApplication.myContext.getString(R.string.api_url) + String.format(Locale.ENGLISH, "api/chats/list/%d", prefs.getLong("employeeID", -1)));
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("GET");
                    // The Basic credential is the employee ID and the auth_key resource joined by
                    // a colon, then Base64 encoded; NO_WRAP keeps the encoded value free of line
                    // breaks, which a header value cannot contain.
                    String auth = prefs.getLong("employeeID", -1) + ":" + ESAApplication.myContext.getString(R.string.auth_key);
                    byte[] data = auth.getBytes();
                    urlConnection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(data, Base64.NO_WRAP));
                    // Bound to the main looper so the dialog and the adapter swap below run on the
                    // UI thread.
                    final Handler handler = new Handler(ESAApplication.myContext.getMainLooper());
                    // getResponseCode sends the request; a status of 400 or above skips parsing
                    // entirely, and only 401 triggers a reaction, so other error codes leave the
                    // current list in place without a message.
                    if (urlConnection.getResponseCode() >= 400) {
                        if (urlConnection.getResponseCode() == 401) {
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ESAApplication.myContext).edit();
                            // The flag is cleared before the dialog is even shown, so it stays
                            // false whether or not the user ever dismisses the alert.
                            editor.putBoolean("remember", false);
                            editor.apply();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                                    dialog.setMessage("You are unauthorised! You will be logged out.")
                                            .setTitle("Authorisation Error")
                                            .setPositiveButton("OK", null).setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            Intent intent = new Intent(ESAApplication.myContext, LoginActivity.class);
                                            // CLEAR_TOP with NEW_TASK removes activities above an
                                            // existing LoginActivity in its task, and NO_HISTORY
                                            // keeps LoginActivity off the back stack once the user
                                            // leaves it.
                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                                    | Intent.FLAG_ACTIVITY_NEW_TASK);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                            startActivity(intent);
                                        }
                                    });
                                    dialog.show();
                                }
                            });
                        }
                    } else {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                        // The anonymous TypeToken subclass captures the generic
                        // ArrayList<ChatListModel> type, which a class literal cannot express, so
                        // Gson builds ChatListModel objects rather than maps.
                        Type listType = new TypeToken<ArrayList<ChatListModel>>() {
                        }.getType();
                        // Dates must be seconds-precision timestamps with a literal T and no zone
                        // or fraction; any other shape makes fromJson throw, which lands in the
                        // catch below.
                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
                        // For an empty body Gson returns null, and that null is passed on to
                        // MyChatsAdapter as is.
                        final List<ChatListModel> output = gson.fromJson(reader, listType);
                        reader.close();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // A fresh adapter is built on every fetch rather than updating the
                                // old one, so the whole list resets; the cast holds because the
                                // TypeToken asked Gson for an ArrayList.
                                MyChatsAdapter adapter = new MyChatsAdapter((ArrayList<ChatListModel>)output, MyChatsFragment.this);
                                chatsList.setAdapter(adapter);
                            }
                        });
                    }
                } catch (final Exception ex) {
                    // Any failure, network or parsing, posts a connection warning through the root
                    // view; isDetached is checked when the post runs on the UI thread, not when
                    // the error happens.
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!isDetached()) {
                                SnackbarHelper.CreateWarning_Connection(view, ESAApplication.myContext);
                            }
                        }
                    });
                }
            }
        });

        // Both actions, CHAT_REFRESH and FOLLOWER_ACCEPT, lead to the same fetch as at view
        // creation; no spinner is shown for this path.
        IntentFilter filter = new IntentFilter("CHAT_REFRESH");
        filter.addAction(BroadcastEnums.FOLLOWER_ACCEPT);
        listReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, Intent intent) {
                // onReceive runs on the main thread, so the network call is moved to the
                // background executor again.
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ESAApplication.myContext);
                            URL url = new URL(ESAApplication.myContext.getString(R.string.api_url) + String.format(Locale.ENGLISH, "api/chats/list/%d", prefs.getLong("employeeID", -1)));
                            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                            urlConnection.setRequestMethod("GET");
                            String auth = prefs.getLong("employeeID", -1) + ":" + ESAApplication.myContext.getString(R.string.auth_key);
                            byte[] data = auth.getBytes();
                            urlConnection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(data, Base64.NO_WRAP));
                            final Handler handler = new Handler(ESAApplication.myContext.getMainLooper());
                            if (urlConnection.getResponseCode() >= 400) {
                                if (urlConnection.getResponseCode() == 401) {
                                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ESAApplication.myContext).edit();
                                    editor.putBoolean("remember", false);
                                    editor.apply();
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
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
                                }
                            } else {
                                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                                Type listType = new TypeToken<ArrayList<ChatListModel>>() {
                                }.getType();
                                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
                                final List<ChatListModel> output = gson.fromJson(reader, listType);
                                reader.close();
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        MyChatsAdapter adapter = new MyChatsAdapter((ArrayList<ChatListModel>) output, MyChatsFragment.this);
                                        chatsList.setAdapter(adapter);
                                    }
                                });
                            }
                        } catch (final Exception ex) {
                            // Once the fragment is no longer added to its activity, the warning is
                            // skipped instead of being shown on a stale view.
                            if (!(isAdded())) {
                                return;
                            }
                            SnackbarHelper.CreateWarning_Connection(view, ESAApplication.myContext);
                        }
                    }
                });
            }
        };
        LocalBroadcastManager.getInstance(ESAApplication.myContext).registerReceiver(listReceiver, filter);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView, so a recreated view does not leave the old
        // receiver writing into a discarded chatsList.
        LocalBroadcastManager.getInstance(ESAApplication.myContext).unregisterReceiver(listReceiver);
    }

    @Override
    public void onStart() {
        // A new receiver object is created on every start and stored in receiver, which onStop
        // then unregisters; each actionChat broadcast it hears runs onRefresh with its spinner.
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction(MyFirebaseMessagingService.actionChat);
        receiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                onRefresh();
            }
        };
        getActivity().registerReceiver(receiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; catching it keeps onStop from failing in that case.
        try {
            getActivity().unregisterReceiver(receiver);
        } catch (IllegalArgumentException ex) {

        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a context that does not implement OnFragmentInteractionListener fails
        // immediately with a RuntimeException naming that context.
        if (!(context instanceof OnFragmentInteractionListener)) {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Hosts must implement this, as onAttach enforces, though nothing in this fragment calls
     * onFragmentInteraction.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Same fetch as in onCreateView, but it drives the swipe spinner, resolves context through
     * getActivity, and on success also deletes all stored chat notifications and broadcasts
     * actionChatRefresh.
     */
    @Override
    public void onRefresh() {
        // Setting refreshing here makes the spinner appear for callers other than a swipe, such as
        // the activity receiver and onActivityResult.
        swipeContainer.setRefreshing(true);
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // getActivity is used for context here, so this runs only while the fragment
                    // is attached; the other two fetches use the application context instead.
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    URL url = new URL(getActivity().getString(R.string.api_url) + String.format(Locale.ENGLISH, "api/chats/list/%d", prefs.getLong("employeeID", -1)));
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("GET");
                    String auth = prefs.getLong("employeeID", -1) + ":" + ESAApplication.myContext.getString(R.string.auth_key);
                    byte[] data = auth.getBytes();
                    urlConnection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(data, Base64.NO_WRAP));
                    // On any error status the spinner is stopped before the 401 check, so every
                    // error code ends the refresh whether or not a dialog follows.
                    if (urlConnection.getResponseCode() >= 400) {
                        new Handler(ESAApplication.myContext.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                swipeContainer.setRefreshing(false);
                            }
                        });
                        if (urlConnection.getResponseCode() == 401) {
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ESAApplication.myContext).edit();
                            editor.putBoolean("remember", false);
                            editor.apply();
                            // runOnUiThread does the job the main-looper Handler does in the other
                            // two fetches.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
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
                        }
                    } else {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                        Type listType = new TypeToken<ArrayList<ChatListModel>>() {
                        }.getType();
                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
                        final List<ChatListModel> output = gson.fromJson(reader, listType);
                        reader.close();
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MyChatsAdapter adapter = new MyChatsAdapter((ArrayList<ChatListModel>)output, MyChatsFragment.this);
                                chatsList.setAdapter(adapter);
                                // The spinner stops only after the new adapter is in place, so the
                                // user never sees an empty list with no indicator.
                                swipeContainer.setRefreshing(false);

                                // After a successful load every row in the ChatNotifications DAO
                                // of the application's daoSession is deleted.
                                final Activity activity = getActivity();
                                ((ESAApplication) activity.getApplication()).daoSession.getChatNotificationsDao().deleteAll();

                                // Sent with the activity's sendBroadcast, so it reaches
                                // context-registered receivers, not the LocalBroadcastManager
                                // receiver in onCreateView.
                                Intent intent = new Intent();
                                intent.setAction(MyFirebaseMessagingService.actionChatRefresh);
                                activity.sendBroadcast(intent);
                            }
                        });
                    }
                } catch (final Exception ex) {
                    // getActivity returns null once the fragment is no longer added, so the error
                    // path returns before it would need the activity.
                    if (!(isAdded())) {
                        return;
                    }

                    // The warning is created from the background thread here, while the spinner
                    // reset is handed to the UI thread.
                    SnackbarHelper.CreateWarning_Connection(getView(), ESAApplication.myContext);
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            swipeContainer.setRefreshing(false);
                        }
                    });
                }
            }
        });
    }

    /**
     * Every returning result first broadcasts actionChat through the activity, which the receiver
     * registered in onStart also listens for, so onRefresh can also be reached through that
     * broadcast.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Intent intent = new Intent();
        intent.setAction(MyFirebaseMessagingService.actionChat);
        getActivity().sendBroadcast(intent);
        // Only request code 511 with RESULT_OK forces a refresh here; any other result relies on
        // the broadcast above.
        if (resultCode == Activity.RESULT_OK && requestCode == 511) {
            swipeContainer.setRefreshing(true);
            onRefresh();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Always returns false, so a search aimed at this fragment is left unhandled.
     */
    @Override
    public boolean Search(String query) {
        return false;
    }
}
