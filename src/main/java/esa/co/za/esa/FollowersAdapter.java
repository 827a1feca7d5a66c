/*
 * Backs a RecyclerView of people with one flat rows list, built from three sources: pending
 * requests, current friends and optional search results. Every view-type and binding decision
 * reads rows by position. So after any change to those lists, rows must be rebuilt and the adapter
 * notified. Cell buttons call a GET endpoint through call, which runs the request in the
 * background and hands a Boolean back on the main thread. Accepting moves a person from requests
 * to friends locally, without reloading. Tapping any person opens their profile.
 */
package esa.co.za.esa;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;

import esa.co.za.helpers.BroadcastEnums;
import esa.co.za.helpers.SnackbarHelper;
import esa.co.za.models.FollowersOutputModels;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Lists the follow requests (accept/decline) and the friends, each under a section header, or
 * while searching only the search results (follow).
 */
class FollowersAdapter extends RecyclerView.Adapter<FollowersAdapter.ViewHolder> {

    /**
     * View types from getItemViewType. HEADER uses the header layout; the other three share the
     * follower cell and differ only in which buttons are visible.
     */
    static final int HEADER = 0, REQUEST = 1, FRIEND = 2, RESULT = 3;

    /**
     * Replaced by the model's lists when a model is given; with a null model both stay empty, so
     * no rows are built.
     */
    ArrayList<FollowersOutputModels.FollowersModel> requests = new ArrayList<FollowersOutputModels.FollowersModel>();
    ArrayList<FollowersOutputModels.FollowersModel> friends = new ArrayList<FollowersOutputModels.FollowersModel>();
    /**
     * Null when not searching. Any non-null list, even an empty one, hides the requests and
     * friends.
     */
    ArrayList<FollowersOutputModels.FollowersSearchModel> results;
    /** Section titles (String), FollowersModel and FollowersSearchModel items, in display order. */
    ArrayList<Object> rows = new ArrayList<Object>();

    FollowersAdapter(FollowersOutputModels model) {
        if (model != null) {
            requests = model.requestedFriends;
            friends = model.myFriends;
        }
        // Built here so getItemCount is correct before the first layout.
        buildRows();
    }

    /** Shows only the given search results; null restores the requests and friends. */
    void Search(ArrayList<FollowersOutputModels.FollowersSearchModel> results) {
        this.results = results;
        buildRows();
        notifyDataSetChanged();
    }

    /**
     * While searching, rows hold only the results. Otherwise they hold the Requests header and
     * requests, then the Friends header and friends, and each header appears only when its list is
     * non-empty. For example, 2 requests and 3 friends give 7 rows: header, 2, header, 3.
     */
    void buildRows() {
        rows.clear();
        if (results != null) {
            rows.addAll(results);
            return;
        }
        if (requests.size() > 0) {
            rows.add("Requests");
            rows.addAll(requests);
        }
        if (friends.size() > 0) {
            rows.add("Friends");
            rows.addAll(friends);
        }
    }

    @Override
    public int getItemViewType(int position) {
        Object row = rows.get(position);
        if (row instanceof String) {
            return HEADER;
        } else if (row instanceof FollowersOutputModels.FollowersSearchModel) {
            return RESULT;
        }
        // A FollowersModel counts as REQUEST only while requests contains it (compared with
        // equals). Once an accept moves the same object to friends, it reads as FRIEND.
        return requests.contains(row) ? REQUEST : FRIEND;
    }

    @Override
    public FollowersAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Header cells inflate a different layout, so the follower fields of their holders are
        // null.
        if (viewType == HEADER) {
            return new ViewHolder(inflater.inflate(R.layout.cell_header, parent, false));
        }

        ViewHolder holder = new ViewHolder(inflater.inflate(R.layout.cell_follower, parent, false));
        // Button visibility is fixed per view type when the holder is created. RecyclerView reuses
        // a holder only for the same view type, so binding never has to reset it.
        holder.btnAccept.setVisibility(viewType == REQUEST ? View.VISIBLE : View.GONE);
        holder.btnDecline.setVisibility(viewType == REQUEST ? View.VISIBLE : View.GONE);
        holder.btnFollow.setVisibility(viewType == RESULT ? View.VISIBLE : View.GONE);
        return holder;
    }

    @Override
    public void onBindViewHolder(final FollowersAdapter.ViewHolder holder, int position) {
        Object row = rows.get(position);

        // Header rows only need their section title.
        if (row instanceof String) {
            holder.txtSection.setText((String) row);
            return;
        }

        // Filled from whichever model the row holds, so the shared picture, name and profile click
        // below work for both row kinds.
        final long employeeID;
        final String name, pic;
        if (row instanceof FollowersOutputModels.FollowersSearchModel) {
            final FollowersOutputModels.FollowersSearchModel result = (FollowersOutputModels.FollowersSearchModel) row;
            employeeID = result.employeeID;
            name = result.employeeName;
            pic = result.imgURL;

            holder.btnFollow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Requests to follow the result's employee. True means sent; false is reported
                    // as already requested or already friends.
                    call(holder, String.format(Locale.ENGLISH, "api/followers/request/%d/%d", myID(), result.employeeID), new Answer() {
                        @Override
                        public void done(boolean ok) {
                            if (ok) {
                                Snackbar.make(holder.itemView, "Follow request sent", Snackbar.LENGTH_LONG).show();
                            } else {
                                SnackbarHelper.CreateWarning(holder.itemView, holder.itemView.getContext(), "Already requested or already friends");
                            }
                        }
                    });
                }
            });
        } else {
            final FollowersOutputModels.FollowersModel follower = (FollowersOutputModels.FollowersModel) row;
            // The profile opens employeeFriendID, while the accept and decline URLs use friendID.
            employeeID = follower.employeeFriendID;
            name = follower.employeeFriendName;
            pic = follower.imageUrl;

            holder.btnAccept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    call(holder, String.format(Locale.ENGLISH, "api/followers/accept/%d/%d", myID(), follower.friendID), new Answer() {
                        @Override
                        public void done(boolean ok) {
                            if (ok) {
                                // Moves the same object from requests to the end of friends and
                                // clears its request flag. answered then rebuilds rows, so the
                                // person reappears under Friends and is typed FRIEND.
                                requests.remove(follower);
                                follower.isRequest = false;
                                friends.add(follower);
                                answered(holder);
                            }
                        }
                    });
                }
            });
            holder.btnDecline.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    call(holder, String.format(Locale.ENGLISH, "api/followers/decline/%d/%d", myID(), follower.friendID), new Answer() {
                        @Override
                        public void done(boolean ok) {
                            if (ok) {
                                // Decline only drops the person from requests. A false answer
                                // changes nothing for either button.
                                requests.remove(follower);
                                answered(holder);
                            }
                        }
                    });
                }
            });
        }

        holder.imgPerson.setImageURI(pic);
        holder.txtName.setText(name);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(holder.itemView.getContext(), ProfileTwoActivity.class);
                i.putExtra("employeeID", employeeID);
                i.putExtra("name", name);
                // A null picture URL is sent as an empty string, so the profile screen always
                // receives a String extra.
                i.putExtra("pic", pic == null ? "" : pic);
                holder.itemView.getContext().startActivity(i);
            }
        });
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    /** After an accept or decline: redraw and tell the chat list its friends changed. */
    void answered(ViewHolder holder) {
        // Rows are rebuilt before notifying because positions shift when a request leaves, and the
        // Requests header goes with the last one.
        buildRows();
        notifyDataSetChanged();
        // The same broadcast goes out after both accept and decline. It is sent through
        // LocalBroadcastManager, so only receivers registered there get it.
        LocalBroadcastManager.getInstance(holder.itemView.getContext()).sendBroadcast(new Intent(BroadcastEnums.FOLLOWER_ACCEPT));
    }

    static long myID() {
        // -1 when no employee ID is stored. The URLs and the auth value then carry -1.
        return PreferenceManager.getDefaultSharedPreferences(ESAApplication.myContext).getLong("employeeID", -1);
    }

    /**
     * Invoked on the main thread with the Boolean the server returned.
     */
    interface Answer {
        void done(boolean ok);
    }

    /** GETs path, reads a Boolean answer and hands it to answer on the main thread. */
    void call(final ViewHolder holder, final String path, final Answer answer) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // Taken from the cell so the dialog and the snackbar attach to the screen that
                // shows it.
                final Context context = holder.itemView.getContext();
                // Results are posted through a main-looper Handler because the adapter has no
                // activity of its own to run on.
                Handler mainHandler = new Handler(ESAApplication.myContext.getMainLooper());
                try {
                    URL url = new URL(ESAApplication.myContext.getString(R.string.api_url) + path);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    String key = myID() + ":" + ESAApplication.myContext.getString(R.string.auth_key);
                    connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(key.getBytes(), Base64.NO_WRAP));

                    // Same handling of 401 as the other screens: remember is cleared, a dialog is
                    // shown, and login opens on dismiss. The answer callback is not called.
                    if (connection.getResponseCode() == 401) {
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ESAApplication.myContext).edit();
                        editor.putBoolean("remember", false);
                        editor.apply();

                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                new AlertDialog.Builder(context)
                                        .setMessage("You are unauthorised! You will be logged out.")
                                        .setTitle("Authorisation Error")
                                        .setPositiveButton("OK", null)
                                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                                Intent intent = new Intent(ESAApplication.myContext, LoginActivity.class);
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                                context.startActivity(intent);
                                            }
                                        })
                                        .show();
                            }
                        });
                        return;
                    }

                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    // Read on the background thread into a final local so the posted runnable can
                    // capture it.
                    final boolean ok = new Gson().fromJson(reader, Boolean.class);
                    reader.close();

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            answer.done(ok);
                        }
                    });
                } catch (Exception e) {
                    // A network or parse failure shows the connection warning and skips the
                    // callback, so the lists stay as they were.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            SnackbarHelper.CreateWarning_Connection(holder.itemView, context);
                        }
                    });
                }
            }
        });
    }

    /**
     * Serves both layouts. Views missing from the inflated layout stay null, which is why the
     * picture setup is guarded.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView txtSection, txtName;
        SimpleDraweeView imgPerson;
        Button btnAccept, btnDecline, btnFollow;

        public ViewHolder(View view) {
            super(view);
            txtSection = view.findViewById(R.id.txtSection);
            txtName = view.findViewById(R.id.txtFollowerName);
            imgPerson = view.findViewById(R.id.imgFollower);
            btnAccept = view.findViewById(R.id.btnAccept);
            btnDecline = view.findViewById(R.id.btnDecline);
            btnFollow = view.findViewById(R.id.btnFollow);
            if (imgPerson != null) {
                // Shown when a picture fails to load, including a missing URL.
                imgPerson.getHierarchy().setFailureImage(R.drawable.ic_person_white_24dp);
            }
        }
    }
}
