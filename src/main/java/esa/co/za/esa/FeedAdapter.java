/*
 * Binds a paged feed of posts into a RecyclerView, where each row is a plain post card, a
 * shared-post card that also shows the sharer's name, time and picture, or a progress-bar row for
 * a null entry. The constructor reads the employee ID and API base URL, then attaches a scroll
 * listener that calls the load-more callback once the last visible row is within five rows of the
 * end; the owner must call setLoaded before the next page can be requested. onBindViewHolder wires
 * the like, share, comment, report, read-more, media and map views for each post. Network calls
 * run on AsyncTask's background executor with a Basic Authorization header and post their view
 * updates back through a main-thread Handler to the same holder. A 401 from any of these calls
 * clears the "remember" preference and shows a dialog that leads to LoginActivity.
 */
package esa.co.za.esa;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.github.rtoshiro.view.video.FullscreenVideoLayout;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.stfalcon.frescoimageviewer.ImageViewer;

import esa.co.za.helpers.DateHelper;
import esa.co.za.helpers.OrientationManager;
import esa.co.za.helpers.OrientationUtils;
import esa.co.za.helpers.SnackbarHelper;
import esa.co.za.models.AbuseModel;
import esa.co.za.models.PostModels;
import esa.co.za.models.PostOutputModel;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Locale;

class FeedAdapter extends RecyclerView.Adapter<FeedAdapter.ViewHolder> {
    /**
     * Posts shown by the adapter, shared with the caller, which appends pages to it. A null entry
     * is rendered as the progress-bar row, and a null list counts as empty in getItemCount.
     */
    List<PostOutputModel> model;
    /**
     * Read once from default SharedPreferences, or -1 when the key is absent. Each request URL and
     * Basic credential built below embeds this value.
     */
    private final long employeeID;
    private final String API_URL;
    final Fragment fragment;
    /**
     * Bound to the main looper so background request code can hand view updates back to the UI
     * thread.
     */
    private final Handler mainHandler;
    /**
     * Tint for an active action button (liked, shared, commented); LIGHT_GREY_TEXT_2 below is the
     * inactive tint.
     */
    private final ColorStateList DARK_BLUE;
    private final ColorStateList LIGHT_GREY_TEXT_2;
    /**
     * Built once with the application context and the default locale, then called synchronously
     * during every bind to turn a post's coordinates into an address line.
     */
    private final Geocoder coder;
    /**
     * Number of rows from the end at which the next page is requested. With 20 items and the last
     * visible index at 15, 20 <= 15 + 5 holds, so loading starts.
     */
    private int visibleThreshold = 5;
    private int lastVisibleItem, totalItemCount;
    /**
     * loading blocks repeat triggers until setLoaded clears it; theEnd, once true, makes the
     * scroll listener return at once so no more pages are requested.
     */
    private boolean loading, theEnd = false;
    private OnLoadMoreListener onLoadMoreListener;
    /**
     * Stays null when the RecyclerView's layout manager is not a LinearLayoutManager. The
     * read-more handler also uses it to scroll a resized card back into place.
     */
    private LinearLayoutManager linearLayoutManager;

    /**
     * Requires a RecyclerView whose context is an Activity, because that context is cast to
     * Activity when location permission has to be requested.
     */
    FeedAdapter(List<PostOutputModel> model, RecyclerView view, Fragment fragment) {
        this.model = model;
        this.fragment = fragment;

        // The stored employee ID is read here once, so a later login under another ID needs a new
        // adapter to change the URLs and credentials.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(view.getContext());
        employeeID = settings.getLong("employeeID", -1);
        API_URL = view.getContext().getString(R.string.api_url);
        mainHandler = new Handler(view.getContext().getMainLooper());
        // The request is made only when neither fine nor coarse location is granted; with either
        // one granted the map can already enable the my-location layer.
        if (ActivityCompat.checkSelfPermission(view.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(view.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            askMapPermissions((Activity) view.getContext());
        }

        // Resolved once so every bind reuses the same two ColorStateList instances instead of
        // creating new ones per card.
        DARK_BLUE = ColorStateList.valueOf(view.getContext().getResources().getColor(R.color.darkBlue));
        LIGHT_GREY_TEXT_2 = ColorStateList.valueOf(view.getContext().getResources().getColor(R.color.lightGreyText2));
        coder = new Geocoder(view.getContext().getApplicationContext(), Locale.getDefault());
        // Paging works only with a LinearLayoutManager; with any other layout manager no scroll
        // listener is attached.
        if (view.getLayoutManager() instanceof LinearLayoutManager) {
            linearLayoutManager = (LinearLayoutManager) view.getLayoutManager();
            view.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    if (theEnd)
                        return;
                    // Recomputed on every scroll event, including small ones, so the check below
                    // always uses the current position and count.
                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                    if (!loading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                        // End has been reached
                        loading = true;
                        if (onLoadMoreListener != null) {
                            onLoadMoreListener.onLoadMore();
                        }
                    }
                }
            });
        }
    }

    /**
     * Asks for both location permissions with request code 300; the result is delivered to the
     * Activity's permission-result callback, not to this adapter.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void askMapPermissions(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]
                {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 300);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(viewType == 0 ? R.layout.card_feeds :
                        viewType == 2 ? R.layout.cell_card_feed_share :
                                R.layout.progressbar_item, parent, false);

        if (viewType == 0 || viewType == 2)
            return new ViewHolder((CardView) view);
        else
            return new ViewHolder((LinearLayout) view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // get the dataSet item for this position
        int type = getItemViewType(position);
        // depending on the type of dataSet being bound,
        // populate the row view differently
        if (type == 0 || type == 2) {
            // Captured as final so the click listeners and background runnables below work on this
            // exact post object, even after the holder is rebound.
            final PostOutputModel item = model.get(position);
            if (type == 2) {
                // A null URL clears the image so a recycled holder does not keep showing the
                // previous sharer's picture.
                if (item.sharerImageURL == null || item.sharerImageURL.isEmpty())
                    holder.imgProfileShare.setImageURI((String) null);
                else
                    holder.imgProfileShare.setImageURI(item.sharerImageURL);
                holder.txtNameShare.setText(item.sharerName);
                holder.txtTimeShare.setText(DateHelper.TimeAgoFull(holder.itemView.getContext(), item.sharerDate));
            }

            // Tint and label come from the cached youLike flag; the server result later replaces
            // both.
            holder.btnLike.setBackgroundTintList(item.youLike ? DARK_BLUE : LIGHT_GREY_TEXT_2);
            holder.txtLikeH.setText(item.youLike ? R.string.liked : R.string.like);
            holder.txtLike.setText(String.format(Locale.ENGLISH, "%d Like(s)", model.get(position).totalLikes));
            // Like handler: it flips the tint at once as feedback but leaves item.youLike alone,
            // so the server response or the error path can restore or confirm the real state.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (item.youLike)
                        holder.btnLike.setBackgroundTintList(LIGHT_GREY_TEXT_2);
                    else
                        holder.btnLike.setBackgroundTintList(DARK_BLUE);
                    // The request runs on AsyncTask's shared executor because network I/O is not
                    // allowed on the main thread; every view change afterwards goes through a
                    // Handler.
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // For employee 12 and post 345 this requests API_URL +
                                // "api/posts/like/12/345".
                                URL url = new URL(API_URL + String.format(Locale.ENGLISH, "api/posts/like/%d/%d", employeeID, item.postID));
                                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                                conn.setRequestMethod("GET");

                                // The credential is "employeeID:" plus the auth_key string
                                // resource, Base64 encoded with NO_WRAP so no line break ends up
                                // inside the header value.
                                String key = employeeID + ":" + ESAApplication.myContext.getString(R.string.auth_key);
                                String basic = Base64.encodeToString(key.getBytes(), Base64.NO_WRAP);
                                conn.setRequestProperty("Authorization", "Basic " + basic);

                                // getResponseCode sends the request and waits for the status line.
                                int responseCode = conn.getResponseCode();
                                // Every status of 400 or more stops here. Only 401 gets a dialog;
                                // other errors return silently and leave the optimistic tint as it
                                // is.
                                if (responseCode >= 400) {
                                    if (responseCode == 401) {
                                        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ESAApplication.myContext);
                                        SharedPreferences.Editor editor = settings.edit();
                                        // Clears the stored "remember" flag before the dialog
                                        // appears, using apply so the write happens in the
                                        // background.
                                        editor.putBoolean("remember", false);
                                        editor.apply();

                                        // The dialog has to be built and shown on the UI thread,
                                        // so it is posted to the main looper from this background
                                        // thread.
                                        new Handler(ESAApplication.myContext.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                AlertDialog.Builder dialog = new AlertDialog.Builder(holder.itemView.getContext());
                                                dialog.setMessage("You are unauthorised! You will be logged out.").setTitle("Authorisation Error")
                                                        .setPositiveButton("OK", null)
                                                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                            @Override
                                                            public void onDismiss(DialogInterface dialogInterface) {
                                                                // The intent targets LoginActivity; NEW_TASK lets it
                                                                // start from the application context, and CLEAR_TOP
                                                                // with NO_HISTORY keep the login screen off the back
                                                                // stack once it is left.
                                                                Intent intent = new Intent(ESAApplication.myContext, LoginActivity.class);
                                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                                                holder.itemView.getContext().startActivity(intent);
                                                            }
                                                        });
                                                dialog.show();
                                            }
                                        });
                                    }
                                    return;
                                }

                                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                                // Gson maps the JSON body onto LikeOutputModel; only its isLiked
                                // and likeCount fields are read below.
                                final PostModels.LikeOutputModel output = new Gson().fromJson(in, PostModels.LikeOutputModel.class);
                                in.close();

                                // Applies the server's answer rather than the optimistic flip and
                                // stores isLiked in the item, so a later rebind shows the
                                // confirmed state.
                                Runnable runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        if (output.isLiked) {
                                            holder.btnLike.setBackgroundTintList(DARK_BLUE);
                                            holder.txtLike.setText(String.format(Locale.ENGLISH, "%d Like(s)", output.likeCount));
                                            holder.txtLikeH.setText(R.string.liked);
                                        } else {
                                            holder.btnLike.setBackgroundTintList(LIGHT_GREY_TEXT_2);
                                            holder.txtLike.setText(String.format(Locale.ENGLISH, "%d Like(s)", output.likeCount));
                                            holder.txtLikeH.setText(R.string.like);
                                        }
                                        item.youLike = output.isLiked;
                                    }
                                };

                                mainHandler.post(runnable);
                            } catch (Exception ex) {
                                Runnable runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        if (item.youLike)
                                            holder.btnLike.setBackgroundTintList(DARK_BLUE);
                                        else
                                            holder.btnLike.setBackgroundTintList(LIGHT_GREY_TEXT_2);
                                        SnackbarHelper.CreateWarning_Connection(holder.itemView, holder.itemView.getContext());
                                    }
                                };
                                mainHandler.post(runnable);
                            }
                        }
                    });
                }
            };
            // The button and both labels share one handler so a tap on any of them toggles the
            // like.
            holder.btnLike.setOnClickListener(listener);
            holder.txtLike.setOnClickListener(listener);
            holder.txtLikeH.setOnClickListener(listener);

            holder.txtShare.setText(String.format(Locale.ENGLISH, "%d Share(s)", item.totalShares));

            holder.btnShare.setBackgroundTintList(item.youShare ? DARK_BLUE : LIGHT_GREY_TEXT_2);
            // Share handler: the button is tinted and disabled at once so a second tap cannot send
            // a second request while the first is running.
            View.OnClickListener shareListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.btnShare.setBackgroundTintList(DARK_BLUE);
                    holder.btnShare.setEnabled(false);
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // For employee 12 and post 345 this requests API_URL +
                                // "api/feed/share/12/345".
                                URL url = new URL(API_URL + String.format(Locale.ENGLISH, "api/feed/share/%d/%d", employeeID, item.postID));
                                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                                conn.setRequestMethod("GET");

                                String key = employeeID + ":" + ESAApplication.myContext.getString(R.string.auth_key);
                                String basic = Base64.encodeToString(key.getBytes(), Base64.NO_WRAP);
                                conn.setRequestProperty("Authorization", "Basic " + basic);

                                int responseCode = conn.getResponseCode();
                                if (responseCode >= 400) {
                                    if (responseCode == 401) {
                                        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ESAApplication.myContext);
                                        SharedPreferences.Editor editor = settings.edit();
                                        editor.putBoolean("remember", false);
                                        editor.apply();

                                        new Handler(ESAApplication.myContext.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {

                                                AlertDialog.Builder dialog = new AlertDialog.Builder(holder.itemView.getContext());
                                                dialog.setMessage("You are unauthorised! You will be logged out.").setTitle("Authorisation Error")
                                                        .setPositiveButton("OK", null)
                                                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                            @Override
                                                            public void onDismiss(DialogInterface dialogInterface) {

                                                                Intent intent = new Intent(ESAApplication.myContext, LoginActivity.class);
                                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                                                holder.itemView.getContext().startActivity(intent);
                                                            }
                                                        });
                                                dialog.show();
                                            }
                                        });
                                    }
                                    return;
                                }

                                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                                // The body is a bare JSON boolean: true when the share was made,
                                // false when the post was already shared.
                                final boolean output = new Gson().fromJson(in, Boolean.class);
                                in.close();

                                Runnable runnable = new Runnable() {
                                    @Override
                                    public void run() {

                                        // Only the views change here: the count shows totalShares
                                        // + 1 and all three share listeners are removed, while the
                                        // item's youShare and totalShares fields keep their
                                        // values.
                                        if (output) {
                                            holder.btnShare.setBackgroundTintList(DARK_BLUE);
                                            holder.txtShare.setText(String.format(Locale.ENGLISH, "%d Share(s)", item.totalShares + 1));
                                            holder.btnShare.setOnClickListener(null);
                                            holder.txtShare.setOnClickListener(null);
                                            holder.txtShareH.setOnClickListener(null);

                                            // The Snackbar is anchored to the tapped view and
                                            // restyled with a light background and black message
                                            // text.
                                            Snackbar mSnackbar = Snackbar.make(v, "Post has been shared to your timeline", Snackbar.LENGTH_LONG);
                                            View mView = mSnackbar.getView();
                                            mView.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.cardview_light_background));
                                            ((TextView) mView.findViewById(android.support.design.R.id.snackbar_text)).setTextColor(holder.itemView.getContext().getResources().getColor(R.color.black));
                                            mSnackbar.setAction("Action", null);
                                            mSnackbar.show();
                                            mSnackbar.show();
                                        } else {
                                            // The button stays disabled, so the post cannot be
                                            // shared again from this card.
                                            holder.btnShare.setEnabled(false);
                                            Snackbar mSnackbar = Snackbar.make(v, "Post has already been shared", Snackbar.LENGTH_LONG);
                                            View mView = mSnackbar.getView();
                                            mView.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.cardview_light_background));
                                            ((TextView) mView.findViewById(android.support.design.R.id.snackbar_text)).setTextColor(holder.itemView.getContext().getResources().getColor(R.color.black));
                                            mSnackbar.setAction("Action", null);
                                            mSnackbar.show();
                                            mSnackbar.show();
                                        }
                                    }
                                };

                                mainHandler.post(runnable);
                            } catch (Exception ex) {
                                // On failure the button is greyed and left disabled until the
                                // holder is bound again.
                                Runnable runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        holder.btnShare.setBackgroundTintList(ColorStateList.valueOf(holder.itemView.getContext().getResources().getColor(R.color.lightGreyText2)));
                                        holder.btnShare.setEnabled(false);
                                        SnackbarHelper.CreateWarning_Connection(holder.itemView, holder.itemView.getContext());
                                    }
                                };
                                mainHandler.post(runnable);
                            }
                        }
                    });
                }
            };
            // setEnabled(true) is needed because a recycled holder may have been disabled by a
            // share on another post; already-shared posts get no share listeners at all.
            if (!item.youShare) {
                holder.btnShare.setEnabled(true);
                holder.btnShare.setOnClickListener(shareListener);
                holder.txtShare.setOnClickListener(shareListener);
                holder.txtShareH.setOnClickListener(shareListener);
            } else {
                holder.btnShare.setOnClickListener(null);
                holder.txtShare.setOnClickListener(null);
                holder.txtShareH.setOnClickListener(null);
            }

            holder.btnComment.setBackgroundTintList(item.youComment ? DARK_BLUE : LIGHT_GREY_TEXT_2);
            // The count is formatted with Locale.ENGLISH so the digits stay Western whatever the
            // device locale.
            holder.txtComment.setText(String.format(Locale.ENGLISH, "%d Comments", item.totalComments));
            View.OnClickListener commentListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only the post ID is passed; CommentActivity loads the rest itself.
                    Intent intent = new Intent(holder.itemView.getContext(), CommentActivity.class);
                    intent.putExtra("postID", item.postID);
                    // Started through the fragment so the COMMENT_RESULT result goes to the
                    // fragment's onActivityResult, not to the Activity.
                    fragment.startActivityForResult(intent, CommentAdapter.COMMENT_RESULT);
                }
            };
            holder.btnComment.setOnClickListener(commentListener);
            holder.txtComment.setOnClickListener(commentListener);
            holder.txtCommentH.setOnClickListener(commentListener);

            // The dots menu opens the report dialog; the item listener does not check which menu
            // item was chosen.
            holder.btnDots.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu menu = new PopupMenu(holder.itemView.getContext(), v);
                    menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            // A fresh EditText is created on every menu click, so each report
                            // starts with an empty reason.
                            final EditText input = new EditText(holder.itemView.getContext());
                            input.setHint("Type reason here");
                            new AlertDialog.Builder(holder.itemView.getContext())
                                    .setTitle("Report Abusive Post")
                                    .setView(input)
                                    .setPositiveButton("Submit", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // An empty reason sends nothing; the dialog simply
                                            // closes.
                                            if (input.length() > 0) {
                                                AsyncTask.execute(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            // A POST with a JSON body; Content-Type and Accept
                                                            // both declare JSON and the Authorization header is
                                                            // built the same way as for likes and shares.
                                                            URL url = new URL(API_URL + "api/abuse/post");
                                                            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                                                            conn.setRequestMethod("POST");
                                                            conn.setRequestProperty("Content-Type", "application/json");
                                                            conn.setRequestProperty("Accept", "application/json");
                                                            conn.setRequestProperty("Expect", "100-continue");
                                                            String key = employeeID + ":" + ESAApplication.myContext.getString(R.string.auth_key);
                                                            String basic = Base64.encodeToString(key.getBytes(), Base64.NO_WRAP);
                                                            conn.setRequestProperty("Authorization", "Basic " + basic);
                                                            // The body serialises AbuseModel from the employee
                                                            // ID, the post ID and the typed reason.
                                                            String jsonData = new Gson().toJson(new AbuseModel(employeeID, item.postID, input.getText().toString()));
                                                            // The body is written and the stream closed before
                                                            // getResponseCode, which then reads the server's
                                                            // status.
                                                            OutputStream os = conn.getOutputStream();
                                                            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                                                            writer.write(jsonData);
                                                            writer.flush();
                                                            writer.close();
                                                            os.close();

                                                            int responseCode = conn.getResponseCode();
                                                            if (responseCode >= 400) {
                                                                if (responseCode == 401) {
                                                                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ESAApplication.myContext);
                                                                    SharedPreferences.Editor editor = settings.edit();
                                                                    editor.putBoolean("remember", false);
                                                                    editor.apply();

                                                                    new Handler(ESAApplication.myContext.getMainLooper()).post(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            AlertDialog.Builder dialog = new AlertDialog.Builder(holder.itemView.getContext());
                                                                            dialog.setMessage("You are unauthorised! You will be logged out.").setTitle("Authorisation Error")
                                                                                    .setPositiveButton("OK", null)
                                                                                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                                                        @Override
                                                                                        public void onDismiss(DialogInterface dialogInterface) {

                                                                                            Intent intent = new Intent(ESAApplication.myContext, LoginActivity.class);
                                                                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                                                                            holder.itemView.getContext().startActivity(intent);
                                                                                        }
                                                                                    });
                                                                            dialog.show();
                                                                        }
                                                                    });
                                                                }
                                                                return;
                                                            }

                                                            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                                                            // true means the report was recorded; false means
                                                            // this user had already reported the post.
                                                            final boolean output = new Gson().fromJson(in, Boolean.class);
                                                            in.close();

                                                            Runnable runnable = new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    // The input is cleared on the UI thread whether the
                                                                    // report succeeded or not.
                                                                    input.getText().clear();
                                                                    if (output) {
                                                                        Snackbar mSnackbar = Snackbar.make(v, "Post has been reported", Snackbar.LENGTH_LONG);
                                                                        View mView = mSnackbar.getView();
                                                                        mView.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.cardview_light_background));
                                                                        ((TextView) mView.findViewById(android.support.design.R.id.snackbar_text)).setTextColor(holder.itemView.getContext().getResources().getColor(R.color.black));
                                                                        mSnackbar.setAction("Action", null);
                                                                        mSnackbar.show();
                                                                        mSnackbar.show();
                                                                    } else {
                                                                        Snackbar mSnackbar = Snackbar.make(v, "You have already reported this post", Snackbar.LENGTH_LONG);
                                                                        View mView = mSnackbar.getView();
                                                                        mView.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.cardview_light_background));
                                                                        ((TextView) mView.findViewById(android.support.design.R.id.snackbar_text)).setTextColor(holder.itemView.getContext().getResources().getColor(R.color.black));
                                                                        mSnackbar.setAction("Action", null);
                                                                        mSnackbar.show();
                                                                        mSnackbar.show();
                                                                    }
                                                                }
                                                            };

                                                            mainHandler.post(runnable);
                                                        } catch (Exception ex) {
                                                            Runnable runnable = new Runnable() {
                                                                // Failure handler for the report request: it clears
                                                                // the input, changes the share button's tint and
                                                                // state, and shows the connection warning.
                                                                @Override
                                                                public void run() {
                                                                    input.getText().clear();
                                                                    holder.btnShare.setBackgroundTintList(LIGHT_GREY_TEXT_2);
                                                                    holder.btnShare.setEnabled(false);
                                                                    SnackbarHelper.CreateWarning_Connection(holder.itemView, holder.itemView.getContext());
                                                                }
                                                            };
                                                            mainHandler.post(runnable);
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    })
                                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .show();
                            // Returning true marks the menu click as handled.
                            return true;
                        }
                    });
                    // The menu resource is inflated before show so the popup has its items to
                    // display.
                    menu.inflate(R.menu.menu_dots);
                    menu.show();
                }
            });

            holder.txtName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only posts with a groupID open GroupActivity; needsLoad=true is passed along
                    // with the ID.
                    if (item.groupID != null) {
                        Intent intent = new Intent(holder.itemView.getContext(), GroupActivity.class);
                        intent.putExtra("groupID", item.groupID);
                        intent.putExtra("needsLoad", true);
                        holder.itemView.getContext().startActivity(intent);
                    }
                }
            });

            // The bind position is stored on the video view; the background check below compares
            // it with getAdapterPosition so a late result is not loaded into a holder that now
            // shows another post.
            holder.vidPost.setTag(position);

            // The first attachment's file name decides the media type. String.valueOf turns a null
            // guess into the text "null", which routes unknown types to the else branch.
            if (item.attachedMedia != null && item.attachedMedia.size() != 0) {
                final String url = item.attachedMedia.get(0).url;
                if (String.valueOf(URLConnection.guessContentTypeFromName(url)).startsWith("image")) {
                    // Images: a new horizontal adapter over all attachments is created on each
                    // bind and replaces the one left by the previous post.
                    holder.imgSlide.setAdapter(new RecyclerView.Adapter<SimpleDraweeViewHolder>() {
                        // Create new views (invoked by the layout manager)
                        @Override
                        public SimpleDraweeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                            SimpleDraweeView v = (SimpleDraweeView) LayoutInflater.from(parent.getContext())
                                    .inflate(R.layout.drawee, parent, false);
                            // A single image keeps the layout's width; 2 to 4 images split the
                            // screen (1080 px / 3 = 360 px each); 5 or more take 25% each (270
                            // px), so the strip scrolls.
                            if (item.attachedMedia.size() > 1) {
                                if (item.attachedMedia.size() < 5)
                                    v.getLayoutParams().width = v.getContext().getResources().getDisplayMetrics().widthPixels / item.attachedMedia.size();
                                else
                                    v.getLayoutParams().width = (int) (v.getContext().getResources().getDisplayMetrics().widthPixels * 0.25);
                            }
                            // The click handler reads vh.position, which onBindViewHolder updates
                            // each time this drawee is rebound, so the viewer opens at the tapped
                            // image.
                            final SimpleDraweeViewHolder vh = new SimpleDraweeViewHolder(v);
                            v.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        // The full-screen viewer pages through every attachment,
                                        // using each one's url as the image source; any exception
                                        // it throws is swallowed.
                                        new ImageViewer.Builder<>(holder.itemView.getContext(), item.attachedMedia)
                                                .setFormatter(new ImageViewer.Formatter<PostOutputModel.MediaOutputModel>() {
                                                    @Override
                                                    public String format(PostOutputModel.MediaOutputModel customImage) {
                                                        return customImage.url;
                                                    }
                                                })
                                                .setStartPosition(vh.position)
                                                .show();
                                    } catch (Exception ex) {

                                    }
                                }
                            });
                            return vh;
                        }

                        // Replace the contents of a view (invoked by the layout manager)
                        @Override
                        public void onBindViewHolder(SimpleDraweeViewHolder holder, int position) {
                            // Kept in sync so the click handler above can give the viewer its
                            // start position.
                            holder.position = position;
                            holder.root.setImageURI(item.attachedMedia.get(position).url);
                        }

                        // Return the size of your dataset (invoked by the layout manager)
                        @Override
                        public int getItemCount() {
                            return item.attachedMedia.size();
                        }
                    });
                    holder.imgSlide.setVisibility(View.VISIBLE);
                    holder.vidPostCont.setVisibility(View.GONE);
                } else {
                    // Both media views are hidden first; the video container becomes visible only
                    // after the type check confirms a video.
                    holder.imgSlide.setAdapter(null);
                    holder.imgSlide.setVisibility(View.GONE);
                    holder.vidPostCont.setVisibility(View.GONE);
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // A null guess throws here and lands in the empty catch, leaving
                                // both media views hidden.
                                if (URLConnection.guessContentTypeFromName(url).startsWith("video")) {
                                    Runnable runnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            // Reset clears any video loaded for the post bound to
                                            // this holder before.
                                            holder.vidPost.reset();
                                            // Skips loading when the holder has since been rebound
                                            // to another position, because vidPost's tag then no
                                            // longer matches.
                                            if ((int) holder.vidPost.getTag() == holder.getAdapterPosition()) {
                                                try {
                                                    holder.vidPost.setVideoURI(Uri.parse(url));
                                                } catch (IOException ex) {
                                                    holder.vidPostCont.setVisibility(View.GONE);
                                                }
                                                holder.vidPostCont.setVisibility(View.VISIBLE);
                                                // Orientation follows the player: unlocked while
                                                // fullscreen, locked to portrait inline. Both steps
                                                // run only when the view's context is an Activity,
                                                // and any exception is ignored.
                                                holder.vidPost.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                                                    @Override
                                                    public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
                                                        try {
                                                            if (holder.vidPost.isFullscreen()) {
                                                                if (holder.vidPost.getContext() instanceof Activity)
                                                                    OrientationUtils.unlockOrientation((Activity) holder.vidPost.getContext());
                                                            } else {
                                                                if (holder.vidPost.getContext() instanceof Activity)
                                                                    OrientationUtils.lockOrientationPortrait((Activity) holder.vidPost.getContext());
                                                            }
                                                        } catch (Exception ex) {

                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    };
                                    mainHandler.post(runnable);
                                }
                            } catch (Exception ex) {

                            }
                        }
                    });
                }
            } else {
                holder.imgSlide.setAdapter(null);
                holder.imgSlide.setVisibility(View.GONE);
                holder.vidPostCont.setVisibility(View.GONE);
            }

            // The orientation sensor is switched off on every bind.
            holder.orientationManager.disable();
            // Tag 0 means collapsed and 1 means expanded; it is reset on every bind so recycled
            // holders always start collapsed.
            holder.btnReadMore.setTag(0);
            holder.btnReadMore.setText(R.string.read_more);
            holder.btnReadMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if ((int) holder.btnReadMore.getTag() == 0) {
                        holder.btnReadMore.setTag(1);
                        holder.txtDesc.setText(item.description);
                        holder.btnReadMore.setText(R.string.read_less);
                    } else {
                        holder.btnReadMore.setTag(0);
                        // Collapsing shows the first 89 characters followed by "...". This branch
                        // runs only after an expand, which needs the button, which is shown only
                        // for descriptions of 90 or more characters.
                        holder.txtDesc.setText(String.format("%s...", item.description.substring(0, 89)));
                        holder.btnReadMore.setText(R.string.read_more);
                    }
                    // Expanding or collapsing changes the card's height, so the list scrolls back
                    // to this card to keep it on screen.
                    linearLayoutManager.scrollToPosition(holder.getAdapterPosition());
                }
            });

            holder.txtName.setText(item.title);
            holder.txtTime.setText(item.dateCreated);
            holder.txtDesc.setVisibility(View.VISIBLE);
            // A 60-character description is shown whole; a 120-character one shows its first 89
            // characters, with no ellipsis until the first collapse.
            holder.txtDesc.setText(item.description.length() < 90 ? item.description : item.description.substring(0, 89));
            // The button's visibility depends only on the description length; the check is posted
            // to run after the current bind returns.
            holder.txtDesc.post(new Runnable() {
                @Override
                public void run() {
                    if (item.description.length() < 90) {
                        holder.btnReadMore.setVisibility(View.GONE);
                    } else {
                        holder.btnReadMore.setVisibility(View.VISIBLE);
                    }
                }
            });

            // Cleared first because the address and tags below are appended to whatever text is
            // present.
            holder.txtLocationTags.setText("");
            try {
                // At most one result is asked for. Null coordinates fail when unboxed, and that
                // exception, like a geocoder failure, is swallowed, leaving the address empty.
                List<Address> addressList = coder.getFromLocation(item.latLocationGeo, item.longLocationGeo, 1);
                if (addressList != null && addressList.size() > 0) {
                    Address address = addressList.get(0);
                    // The first address line is shown with an "@" prefix.
                    holder.txtLocationTags.setText(String.format("@%s", address.getAddressLine(0)));
                }
            } catch (Exception ex) {

            }

            // The map stays hidden unless both coordinates exist, the map loads and location
            // permission is granted.
            holder.mapLocation.setVisibility(View.GONE);
            if (item.latLocationGeo != null && item.longLocationGeo != null) {
                holder.mapLocation.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        // Without either location permission the callback returns early and the
                        // map stays hidden.
                        if (ActivityCompat.checkSelfPermission(holder.itemView.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(holder.itemView.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                        googleMap.setMyLocationEnabled(true);
                        // Scroll gestures are turned off so a drag on the small map does not pan
                        // it.
                        googleMap.getUiSettings().setScrollGesturesEnabled(false);
                        LatLng latLng = new LatLng(item.latLocationGeo, item.longLocationGeo);
                        // Zoom level 14 centres the camera on the post's coordinates.
                        CameraUpdate center = CameraUpdateFactory.newLatLngZoom(latLng, 14);
                        googleMap.animateCamera(center);
                        MarkerOptions markerOptions = new MarkerOptions();
                        markerOptions.position(latLng);
                        googleMap.addMarker(markerOptions);
                        holder.mapLocation.setVisibility(View.VISIBLE);
                        // The MapView's lifecycle is driven by hand here: onCreate is called in
                        // the ViewHolder constructor and onResume once the map has content.
                        holder.mapLocation.onResume();
                    }
                });
            }

            // Each tag appends " #" plus the employee name after any address, giving text like
            // "@<address> #<name> #<name>". The loop needs tags to be non-null.
            for (PostOutputModel.TagOutputModel tag : model.get(position).tags) {
                holder.txtLocationTags.setText(holder.txtLocationTags.getText() + " #" + tag.employeeName);
            }

            // A null or empty icon URL clears the image, so Fresco shows the grey placeholder
            // instead of a recycled icon.
            if (item.groupIcon == null || item.groupIcon.isEmpty())
                holder.imgProfile.setImageURI((String) null);
            else
                holder.imgProfile.setImageURI(item.groupIcon);
        } else {
            // Progress rows only need their spinner set to indeterminate; vwLoader is null if the
            // layout lacks progressBar1.
            if (holder.vwLoader != null) {
                holder.vwLoader.setIndeterminate(true);
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null model list counts as zero rows.
        return model == null ? 0 : model.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Positions past the end of the list and null entries give type 1 (loader); an entry with
        // a sharerName gives 2 (shared card); any other entry gives 0 (plain card).
        return model.size() > position && model.get(position) != null ?
                (model.get(position).sharerName == null ? 0 : 2) : 1;
    }

    /**
     * Must be called after each page finishes loading; otherwise loading stays true and the scroll
     * listener never requests again. Passing true stops paging for good.
     */
    void setLoaded(boolean theEnd) {
        this.loading = false;
        this.theEnd = theEnd;
    }

    /**
     * The callback invoked from the scroll listener; when none is set, reaching the threshold only
     * sets loading to true.
     */
    void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    /**
     * Holds either a card's views or a progress row's views; the fields of the other kind stay
     * null.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        CardView mCard;
        LinearLayout mLinear;
        //Main Card
        MapView mapLocation;
        FloatingActionButton btnLike;
        TextView txtLike, txtLikeH;
        FloatingActionButton btnShare;
        TextView txtShare, txtShareH;
        FloatingActionButton btnComment;
        TextView txtComment, txtCommentH;
        ImageView btnDots;
        //Card Content
        public TextView txtName;
        RecyclerView imgSlide;
        FullscreenVideoLayout vidPost;
        FrameLayout vidPostCont;
        TextView txtDesc;
        Button btnReadMore;
        public TextView txtTime;
        OrientationManager orientationManager;
        //Location and tags
        TextView txtLocationTags;
        SimpleDraweeView imgProfile;
        //Shared by
        TextView txtNameShare, txtTimeShare;
        SimpleDraweeView imgProfileShare;
        //Progressbar
        ProgressBar vwLoader;


        /**
         * Card constructor, used for both post layouts: it looks up every view once and sets up
         * the media strip, the map and the placeholders.
         */
        public ViewHolder(CardView view) {
            super(view);
            mCard = view;
            mapLocation = mCard.findViewById(R.id.mapView2);
            // onCreate(null) must be called before getMapAsync, which onBindViewHolder uses.
            mapLocation.onCreate(null);
            btnLike = mCard.findViewById(R.id.btnLike);
            txtLike = mCard.findViewById(R.id.txtLike);
            txtLikeH = mCard.findViewById(R.id.txtLikeH);
            btnShare = mCard.findViewById(R.id.btnShare);
            txtShare = mCard.findViewById(R.id.txtShare);
            txtShareH = mCard.findViewById(R.id.txtShareH);
            btnComment = mCard.findViewById(R.id.btnComment);
            txtComment = mCard.findViewById(R.id.txtComment);
            txtCommentH = mCard.findViewById(R.id.txtCommentH);
            btnDots = mCard.findViewById(R.id.btnDots);

            txtName = mCard.findViewById(R.id.txtName);
            imgSlide = mCard.findViewById(R.id.img_pager);
            // Horizontal orientation lays the attached images out side by side.
            imgSlide.setLayoutManager(new LinearLayoutManager(mCard.getContext(), LinearLayoutManager.HORIZONTAL, false));
            vidPost = mCard.findViewById(R.id.videoView);
            vidPostCont = mCard.findViewById(R.id.videoViewCont);

            txtDesc = mCard.findViewById(R.id.txtDesc);
            btnReadMore = mCard.findViewById(R.id.btnReadMore);
            txtTime = mCard.findViewById(R.id.txtTime);

            txtLocationTags = mCard.findViewById(R.id.textView34);
            imgProfile = mCard.findViewById(R.id.profile_image);
            // Grey placeholder and failure images give a uniform look while an icon loads or
            // fails.
            imgProfile.getHierarchy().setPlaceholderImage(R.color.defaultGrey);
            imgProfile.getHierarchy().setFailureImage(R.color.defaultGrey);

            txtNameShare = mCard.findViewById(R.id.txtName_Share);
            txtTimeShare = mCard.findViewById(R.id.txtTime_Share);
            imgProfileShare = mCard.findViewById(R.id.profile_image_Share);
            // The share views exist only in the shared-post layout, so for plain cards these
            // fields are null; onBindViewHolder touches them only for type 2.
            if (imgProfileShare != null) {
                imgProfileShare.getHierarchy().setPlaceholderImage(R.color.defaultGrey);
                imgProfileShare.getHierarchy().setFailureImage(R.color.defaultGrey);
            }

            // Created with a null listener at normal sensor delay; onBindViewHolder disables it on
            // each bind.
            orientationManager = new OrientationManager(mCard.getContext(),
                    SensorManager.SENSOR_DELAY_NORMAL, null);
        }

        /**
         * Progress-row constructor: only the loader view is looked up, so every card field stays
         * null.
         */
        public ViewHolder(LinearLayout view) {
            super(view);
            mLinear = view;
            vwLoader = view.findViewById(R.id.progressBar1);
        }
    }

    /**
     * Holder for one image in a post's horizontal strip; root is the drawee view itself.
     */
    private static class SimpleDraweeViewHolder extends RecyclerView.ViewHolder {
        SimpleDraweeView root;
        /**
         * Index of the image this holder currently shows, updated on each bind and read when the
         * viewer is opened.
         */
        public int position = 0;

        SimpleDraweeViewHolder(SimpleDraweeView view) {
            super(view);
            root = view;
        }
    }
}
