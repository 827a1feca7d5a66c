/*
 * Shows the signed-in employee's followers in a RecyclerView and lets the user reload or search
 * them against the server. onCreate, the swipe listener from onCreateView and Refresh each send
 * the same authenticated GET on a background thread, parse the reply with Gson into the shared
 * model field and post a new FollowersAdapter to the main thread. Search sends a separate request
 * and passes the matches to the current adapter. Because the first load starts in onCreate, it may
 * finish before or after onCreateView, so both feed the list: onCreateView reads model, and the
 * loader sets the adapter only once feedList exists. A 401 reply clears the saved "remember" flag
 * and sends the user to LoginActivity.
 */
package esa.co.za.esa;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import esa.co.za.models.FollowersOutputModels;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link FollowersFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link FollowersFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FollowersFragment extends Fragment implements HomeSearchInterface {
    /**
     * Null until onCreateView runs; the background loaders check it before setting an adapter, so
     * a reply that arrives earlier is kept only in model.
     */
    RecyclerView feedList;
    /**
     * Assigned in onCreateView; the swipe and Refresh paths call setRefreshing(false) on it from
     * the main thread without a null check, so they expect the view to exist by then.
     */
    public SwipeRefreshLayout swipeContainer;
    /**
     * Last parsed follower list, written from background threads by every successful load and read
     * by onCreateView; it stays null until a load succeeds.
     */
    FollowersOutputModels model;
    /**
     * Takes no arguments, so the fragment carries no Bundle state and all of its data comes from
     * the network.
     */
    public static FollowersFragment newInstance() {
        return new FollowersFragment();
    }

    /**
     * Set in onAttach and cleared in onDetach; the interface declares no methods and this class
     * never calls it, so it only requires the host activity to implement it.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Public no-argument constructor, which the framework needs to recreate the fragment.
     */
    public FollowersFragment() {
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // AsyncTask.execute(Runnable) runs the request on a background thread, since Android
        // rejects network calls on the main thread.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ESAApplication.myContext);
                    // Locale.ENGLISH keeps %d in ASCII digits whatever the device language; with
                    // employeeID 42 the path is api_url + "api/followers/list/42", and a missing
                    // ID gives "list/-1".
                    HttpURLConnection con = (HttpURLConnection) new URL(ESAApplication.myContext.getString(R.string.api_url) + String.format(Locale.ENGLISH, "api/followers/list/%d", sp.getLong("employeeID", -1))).openConnection();
                    con.setRequestMethod("GET");
                    // The Basic credentials are the employee ID and the auth_key string joined by
                    // a colon, for example "42:" followed by the key, then Base64-encoded; NO_WRAP
                    // keeps line breaks out of the header value.
                    con.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((sp.getLong("employeeID", -1) + ":" + ESAApplication.myContext.getString(R.string.auth_key)).getBytes(), Base64.NO_WRAP));
                    // A Handler on the application's main looper lets UI work be posted without
                    // going through getActivity(), which can be null on this thread.
                    final Handler mainHandler = new Handler(ESAApplication.myContext.getMainLooper());
                    // getResponseCode blocks until the server answers; every status of 400 or more
                    // counts as failure, and only 401 gets a visible reaction here.
                    int status = con.getResponseCode();
                    if(status >= 400) {
                        if(status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ESAApplication.myContext).edit();
                            editor.putBoolean("remember", false);
                            // apply() writes asynchronously, so the preference is already false in
                            // memory by the time the dialog is shown.
                            editor.apply();
                            mainHandler.post(new Runnable() {
                                                 @Override
                                                 public void run() {
                                                     AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                                     // The dismiss listener fires whether the user taps
                                                     // OK or closes the dialog another way, so every way
                                                     // out of it leads to the login screen.
                                                     builder.setMessage("You are unauthorised! You will be logged out.").setTitle("Authorisation Error").setPositiveButton("OK", null).setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                         @Override
                                                         public void onDismiss(DialogInterface dialogInterface) {
                                                             Intent i = new Intent(ESAApplication.myContext, LoginActivity.class);
                                                             // CLEAR_TOP removes activities above an existing
                                                             // LoginActivity, and NO_HISTORY keeps LoginActivity
                                                             // off the back stack once the user leaves it.
                                                             i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                                             i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                                             startActivity(i);
                                                         }
                                                     });
                                                     builder.show();
                                                 }
                                             });
                        }
                    }else {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
                        // Dates in the reply are parsed as yyyy-MM-dd'T'HH:mm:ss with no zone; a
                        // reply in another format makes fromJson throw, and this path then ends
                        // with no change on screen.
                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
                        final FollowersOutputModels output = gson.fromJson(reader, FollowersOutputModels.class);
                        // Stored before posting, so a view created later starts with this list
                        // even if the posted runnable finds feedList still null.
                        model = output;
                        reader.close();
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (feedList != null) {
                                    feedList.setAdapter(new FollowersAdapter(output));
                                }
                            }
                        });
                    }

                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * A public reload used from outside the fragment. It sends the same request as onCreate, but
     * it posts the list through getActivity(), so the fragment has to be attached when the response
     * arrives. On success it also clears stored follower notifications.
     */
    public void Refresh(){
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ESAApplication.myContext);
                    HttpURLConnection con = (HttpURLConnection) new URL(ESAApplication.myContext.getString(R.string.api_url) + String.format(Locale.ENGLISH, "api/followers/list/%d", sp.getLong("employeeID", -1))).openConnection();
                    con.setRequestMethod("GET");
                    con.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((sp.getLong("employeeID", -1) + ":" + ESAApplication.myContext.getString(R.string.auth_key)).getBytes(), Base64.NO_WRAP));
                    int status = con.getResponseCode();
                    // The indicator is stopped through the main-looper Handler, which does not
                    // need an attached fragment, while the 401 dialog below goes through
                    // getActivity().
                    if(status >= 400) {
                        new Handler(ESAApplication.myContext.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                swipeContainer.setRefreshing(false);
                            }
                        });
                        if(status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ESAApplication.myContext).edit();
                            editor.putBoolean("remember", false);
                            editor.apply();
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setMessage("You are unauthorised! You will be logged out.").setTitle("Authorisation Error").setPositiveButton("OK", null).setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialogInterface) {
                                            Intent i = new Intent(ESAApplication.myContext, LoginActivity.class);
                                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                            i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                            startActivity(i);
                                        }
                                    });
                                    builder.show();
                                }
                            });
                        }
                    }else {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
                        final FollowersOutputModels output = gson.fromJson(reader, FollowersOutputModels.class);
                        model = output;
                        reader.close();
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(feedList != null){
                                    feedList.setAdapter(new FollowersAdapter(output));
                                }
                                swipeContainer.setRefreshing(false);
                                // The follower notifications are deleted only after the new
                                // adapter is set, and then a broadcast with the
                                // actionFollowerRefresh action is sent through the host activity.
                                Activity activity = getActivity();
                                ((ESAApplication)activity.getApplication()).daoSession.getFollowerNotificationsDao().deleteAll();
                                Intent intent = new Intent();
                                intent.setAction(MyFirebaseMessagingService.actionFollowerRefresh);
                                activity.sendBroadcast(intent);
                            }
                        });
                    }

                } catch (Exception e) {
                    // On any failure only the refresh indicator stops, and no message is shown.
                    // The main looper's Handler posts even when the fragment is no longer attached.
                    new Handler(ESAApplication.myContext.getMainLooper()).post(new Runnable() {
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
     * Builds the list from whatever model holds at this moment and wires the pull-to-refresh
     * gesture; the data itself always comes from a background request.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_followers, container, false);
        feedList = rootView.findViewById(R.id.feed_list);
        LinearLayoutManager layoutManager
                = new LinearLayoutManager(ESAApplication.myContext);
        feedList.setLayoutManager(layoutManager);
        // model may still be null here when the first load has not finished; the onCreate runnable
        // then replaces this adapter once the reply arrives.
        feedList.setAdapter(new FollowersAdapter(model));
        swipeContainer = rootView.findViewById(R.id.swipeContainer);
        // Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            // Sends the same request as onCreate, but every outcome (an error status, success or
            // an exception) posts setRefreshing(false), so the spinner always stops; unlike
            // Refresh it leaves stored notifications alone.
            @Override
            public void onRefresh() {
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ESAApplication.myContext);
                            HttpURLConnection con = (HttpURLConnection) new URL(ESAApplication.myContext.getString(R.string.api_url) + String.format(Locale.ENGLISH, "api/followers/list/%d", sp.getLong("employeeID", -1))).openConnection();
                            con.setRequestMethod("GET");
                            con.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((sp.getLong("employeeID", -1) + ":" + ESAApplication.myContext.getString(R.string.auth_key)).getBytes(), Base64.NO_WRAP));
                            final Handler mainHandler = new Handler(ESAApplication.myContext.getMainLooper());
                            int status = con.getResponseCode();
                            if (status >= 400) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        swipeContainer.setRefreshing(false);
                                    }
                                });
                                if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ESAApplication.myContext).edit();
                                    editor.putBoolean("remember", false);
                                    editor.apply();
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                            builder.setMessage("You are unauthorised! You will be logged out.").setTitle("Authorisation Error").setPositiveButton("OK", null).setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                @Override
                                                public void onDismiss(DialogInterface dialogInterface) {
                                                    Intent i = new Intent(ESAApplication.myContext, LoginActivity.class);
                                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                                    startActivity(i);
                                                }
                                            });
                                            builder.show();
                                        }
                                    });
                                }
                            } else {
                                BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
                                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
                                final FollowersOutputModels output = gson.fromJson(reader, FollowersOutputModels.class);
                                model = output;
                                reader.close();
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (feedList != null) {
                                            feedList.setAdapter(new FollowersAdapter(output));
                                        }
                                        swipeContainer.setRefreshing(false);
                                    }
                                });
                            }

                        } catch (Exception e) {
                            new Handler(ESAApplication.myContext.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    swipeContainer.setRefreshing(false);
                                }
                            });
                        }
                    }
                });
            }
        });

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement OnFragmentInteractionListener fails at once
        // with a RuntimeException naming that context.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Returns true for every term. A non-empty term sends GET
     * api/followers/search/{employeeID}/{term}, with the term appended as given; an empty term
     * sends no request and passes null to the current adapter's Search.
     */
    @Override
    public boolean Search(final String searchTerm) {
        if(!"".equals(searchTerm)){
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Preferences and api_url are read through getActivity(), so the fragment
                        // must be attached when the background task starts, not only when the
                        // reply arrives.
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        HttpURLConnection con = (HttpURLConnection) new URL(getActivity().getString(R.string.api_url) + String.format(Locale.ENGLISH, "api/followers/search/%d/", sp.getLong("employeeID", -1)) + searchTerm).openConnection();
                        con.setRequestMethod("GET");
                        con.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((sp.getLong("employeeID", -1) + ":" + ESAApplication.myContext.getString(R.string.auth_key)).getBytes(), Base64.NO_WRAP));
                        int status = con.getResponseCode();
                        if(status >= 400) {
                            if(status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ESAApplication.myContext).edit();
                                editor.putBoolean("remember", false);
                                editor.apply();
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                        builder.setMessage("You are unauthorised! You will be logged out.").setTitle("Authorisation Error").setPositiveButton("OK", null).setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialogInterface) {
                                                Intent i = new Intent(ESAApplication.myContext, LoginActivity.class);
                                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                                i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                                startActivity(i);
                                            }
                                        });
                                        builder.show();
                                    }
                                });
                            }

                        }else {
                            BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
                            // The TypeToken keeps the generic element type, so Gson builds
                            // FollowersSearchModel objects rather than maps; no date format is set
                            // for this reply.
                            Type type = new TypeToken<ArrayList<FollowersOutputModels.FollowersSearchModel>>() {}.getType();
                            final ArrayList<FollowersOutputModels.FollowersSearchModel> output = new Gson().fromJson(reader, type);
                            reader.close();
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (feedList != null) {
                                        // A non-empty result goes to the adapter's Search; the
                                        // cast holds because every adapter set in this class is a
                                        // FollowersAdapter. Zero matches show a warning snackbar
                                        // instead and leave the list as it is.
                                        if(output.size() > 0) {
                                            ((FollowersAdapter)feedList.getAdapter()).Search(output);
                                        }else{
                                            SnackbarHelper.CreateWarning_NoFollowers(getView(), getContext());
                                        }
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        // Unlike the loaders, a failed search shows an error dialog; the dialog is
                        // posted through getActivity(), so the fragment must still be attached.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setMessage("There was an error retrieving your contacts. (Exact error message will be displayed when server error codes are finalized)").setTitle("Contacts Error").setPositiveButton("OK", null);
                                builder.show();
                            }
                        });

                    }
                }
            });
        }else{
            ((FollowersAdapter)feedList.getAdapter()).Search(null);
        }
        return true;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment.
     */
    public interface OnFragmentInteractionListener {
    }
}
