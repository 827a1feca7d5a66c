/*
 * Feeds a RecyclerView with comment rows of three kinds: header rows, top-level comments and
 * replies, picked from each model's isHeader and isChild flags. getItemViewType turns those flags
 * into a type number, onCreateViewHolder inflates the matching layout, and onBindViewHolder fills
 * the shared text and image views and wires the buttons. Toggling a like sends an authenticated
 * GET on a background thread, then posts the result back to the main thread, where it updates the
 * button tint and writes the new state into the shared model list. The reply and read-more buttons
 * open CommentActivity for a result under COMMENT_RESULT, so the hosting Activity can react when
 * that screen returns.
 */
package esa.co.za.esa;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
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

import esa.co.za.helpers.DateHelper;
import esa.co.za.helpers.SnackbarHelper;
import esa.co.za.models.CommentModel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**Used to display a list of comment models*/
class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.ViewHolder> {

    /**
     * Request code passed to startActivityForResult by both the reply and read-more buttons; the
     * host Activity gets it back in onActivityResult.
     */
    static int COMMENT_RESULT = 256;

    /**
     * Every layout inflated in onCreateViewHolder must hold these IDs. imgPerson is dereferenced
     * here, and onBindViewHolder sets the image, name, comment and time views for every row type,
     * headers included.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ConstraintLayout mComment; // mComment is the constraint layout
        TextView txtName, txtChat, txtTime, txtLike, txtReply;
        public ViewHolder(ConstraintLayout mComment) {
            super(mComment);
            this.mComment = mComment;

            imgPerson = this.mComment.findViewById(R.id.floatingActionButton3); // Gets the image of the employee
            // Shown when the image URI given in onBindViewHolder fails to load.
            imgPerson.getHierarchy().setFailureImage(R.drawable.ic_person_white_24dp);

            txtName = this.mComment.findViewById(R.id.txtName);
            txtChat = this.mComment.findViewById(R.id.txtChat); // Gets the comment text
            txtTime = this.mComment.findViewById(R.id.txtTime); // Gets how long ago the comment was made
            btnReadMore = this.mComment.findViewById(R.id.btnReadMore);
            btnLike = this.mComment.findViewById(R.id.floatingActionButton6); // Gets the like button
            txtLike = this.mComment.findViewById(R.id.textView22);
            btnReply = this.mComment.findViewById(R.id.floatingActionButton7);
            txtReply = this.mComment.findViewById(R.id.textView23);
        }

        FloatingActionButton btnLike, btnReply;
        Button btnReadMore;
        SimpleDraweeView imgPerson;
    }

    /**
     * Built once in the constructor and reused to tint the like button: dark blue for liked, grey
     * for not liked.
     */
    private ColorStateList DARK_BLUE, LIGHT_GREY_TEXT_2;
    /**
     * The caller's own list, not a copy: rows read it at bind time and the like callback writes
     * youLiked back into its entries.
     */
    ArrayList<CommentModel.CommentOutputModel> model;

    /**Constructor used to initialise the class and get the colours to UI elements*/
    CommentAdapter(ArrayList<CommentModel.CommentOutputModel> myDataset, RecyclerView rv) {
        model = myDataset;
        // The RecyclerView is used only to reach a Context for resolving the two colours.
        DARK_BLUE = ColorStateList.valueOf(rv.getContext().getResources().getColor(R.color.darkBlue));
        LIGHT_GREY_TEXT_2 = ColorStateList.valueOf(rv.getContext().getResources().getColor(R.color.lightGreyText2));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Create a new View
        View v;
        // viewType comes from getItemViewType: 2 is a header, 0 a top-level comment, 1 a reply.
        if (viewType == 2) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cell_comment_header, parent, false);
        } else {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(viewType == 0 ? R.layout.cell_comment_firstlayer : R.layout.cell_comment_secondlayer, parent, false);
        }

        // The root of each of the three layouts must be a ConstraintLayout, or this cast throws
        // ClassCastException.
        return new ViewHolder((ConstraintLayout) v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The image, name, comment and relative time are set for every row type before the
        // type-specific wiring below.
        final CommentModel.CommentOutputModel comment = model.get(position);

        holder.imgPerson.setImageURI(comment.imageURL);
        holder.txtName.setText(comment.employeeName);
        holder.txtChat.setText(comment.comment);
        holder.txtTime.setText(DateHelper.TimeAgoFull(holder.itemView.getContext(),comment.dateCreated));

        // A reply's read-more passes its parent's ID, while a top-level comment's reply button
        // passes its own commentID. A reply with parentCommentID 7 and comment 7's reply button
        // therefore both open the same thread.
        if (comment.isChild) {
            holder.btnReadMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(holder.itemView.getContext(), CommentActivity.class);
                    intent.putExtra("postID", comment.postID);
                    intent.putExtra("parentCommentID", comment.parentCommentID);

                    ((Activity)holder.itemView.getContext()).startActivityForResult(intent, COMMENT_RESULT);
                }
            });
        } else {
            // Header rows get no like or reply listeners. Listeners set on each bind replace those
            // left from an earlier binding of a recycled holder.
            if (!comment.isHeader) {
                // The starting tint comes from the model, so the like state survives scrolling and
                // rebinding.
                if (comment.youLiked) {
                    holder.btnLike.setBackgroundTintList(DARK_BLUE);
                } else {
                    holder.btnLike.setBackgroundTintList(LIGHT_GREY_TEXT_2);
                }

                // One listener serves both the like button and its label, so tapping either one
                // toggles the like.
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {

                        // The button goes dark blue at once as feedback. Both views are disabled
                        // so that a second tap can't send another toggle while this request is
                        // still running.
                        holder.btnLike.setBackgroundColor(holder.itemView.getContext().getResources().getColor(R.color.darkBlue));
                        holder.btnLike.setEnabled(false);
                        holder.txtLike.setEnabled(false);

                        // Runs the network call off the main thread, where Android would reject it
                        // with NetworkOnMainThreadException.
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                HttpURLConnection urlConnection;
                                try {
                                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(holder.itemView.getContext());

                                    // Builds api_url +
                                    // "api/comment/togglelike/{employeeID}/{commentID}", for
                                    // example ".../togglelike/12/345". Locale.ENGLISH keeps the
                                    // digits ASCII, and a missing employeeID falls back to -1.
                                    URL url = new URL(
                                            holder.itemView.getContext().getString(R.string.api_url) + String.format(Locale.ENGLISH, "api/comment/togglelike/%d/%d", sp.getLong("employeeID", -1), comment.commentID));
                                    urlConnection = (HttpURLConnection) url.openConnection();
                                    urlConnection.setRequestMethod("GET");
                                    // The Basic credential is the Base64 of "employeeID:auth_key",
                                    // for example "12:" followed by the key. NO_WRAP keeps the
                                    // header value on a single line.
                                    String basic = Base64.encodeToString((sp.getLong("employeeID", -1) + ":" + ESAApplication.myContext.getString(R.string.auth_key)).getBytes(), Base64.NO_WRAP);
                                    urlConnection.setRequestProperty("Authorization", "Basic " + basic);

                                    // getResponseCode sends the request. A 401 clears the
                                    // "remember" preference, shows a dialog and returns without
                                    // reading the body.
                                    if(urlConnection.getResponseCode() == 401){
                                        final SharedPreferences.Editor spEditor = PreferenceManager.getDefaultSharedPreferences(ESAApplication.myContext).edit();
                                        spEditor.putBoolean("remember", false);
                                        spEditor.apply();

                                        // The dialog must be built on the main thread, so it is
                                        // posted to the main looper.
                                        Handler mainHandler = new Handler(ESAApplication.myContext.getMainLooper());

                                        Runnable runnableCode = new Runnable() {
                                            @Override
                                            public void run() {
                                                AlertDialog.Builder builder = new AlertDialog.Builder(holder.itemView.getContext());
                                                builder.setMessage("You are unauthorised! You will be logged out.")
                                                        .setTitle("Authorisation Error")
                                                        .setPositiveButton("OK", null).setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                    @Override
                                                    public void onDismiss(DialogInterface dialog) {
                                                        Intent intent = new Intent(ESAApplication.myContext, LoginActivity.class);

                                                        // NEW_TASK lets the login screen start from the
                                                        // application Context, CLEAR_TOP drops activities
                                                        // above an existing login screen, and NO_HISTORY
                                                        // keeps the login screen off the back stack once the
                                                        // user leaves it.
                                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                                                        holder.itemView.getContext().startActivity(intent);
                                                    }
                                                });
                                                builder.show();
                                            }
                                        };
                                        mainHandler.post(runnableCode);

                                        return;
                                    }

                                    // For other error statuses, getInputStream throws an
                                    // IOException, which the catch below handles.
                                    BufferedReader r = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                                    Gson gson = new Gson();

                                    // The response body must be a JSON true or false holding the
                                    // comment's new like state after the toggle.
                                    final Boolean isLiked = gson.fromJson(r, Boolean.class);
                                    r.close();

                                    Handler mainHandler = new Handler(holder.itemView.getContext().getMainLooper());

                                    Runnable runnableCode = new Runnable() {
                                        @Override
                                        public void run() {
                                            // Storing the server's answer in the shared model lets
                                            // a later rebind of this row show the right tint.
                                            comment.youLiked = isLiked;

                                            if (isLiked) {
                                                holder.btnLike.setBackgroundTintList(DARK_BLUE);
                                            } else {
                                                holder.btnLike.setBackgroundTintList(LIGHT_GREY_TEXT_2);
                                            }
                                            holder.btnLike.setEnabled(true);
                                            holder.txtLike.setEnabled(true);

                                            // The Snackbar is anchored to the tapped view, either
                                            // the button or its label.
                                            Snackbar mySnackbar = Snackbar.make(v, "Comment Liked", Snackbar.LENGTH_LONG);
                                            mySnackbar.getView().setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.cardview_light_background));
                                            TextView textView = mySnackbar.getView().findViewById(android.support.design.R.id.snackbar_text);
                                            textView.setTextColor(holder.itemView.getContext().getResources().getColor(R.color.black));
                                            mySnackbar.setAction("Action", null).show();
                                            mySnackbar.show();
                                        }
                                    };
                                    mainHandler.post(runnableCode);

                                } catch (final Exception e) {
                                    // Any failure, such as a network error, an error status or
                                    // unparseable JSON, lands here. The button's colour is
                                    // cleared, both views are enabled again and a connection
                                    // warning is shown on the main thread.
                                    Handler mainHandler = new Handler(holder.itemView.getContext().getMainLooper());

                                    Runnable runnableCode = new Runnable() {
                                        @Override
                                        public void run() {

                                            holder.btnLike.setBackgroundColor(0);
                                            holder.btnLike.setEnabled(true);
                                            holder.txtLike.setEnabled(true);

                                            SnackbarHelper.CreateWarning_Connection(holder.itemView, holder.itemView.getContext());
                                        }
                                    };
                                    mainHandler.post(runnableCode);
                                }
                            }
                        });
                    }
                };

                holder.btnLike.setOnClickListener(listener);
                holder.txtLike.setOnClickListener(listener);

                // The listener variable is reused for the reply actions once the like listener has
                // been attached.
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(holder.itemView.getContext(), CommentActivity.class);
                        intent.putExtra("postID", comment.postID);
                        // Passes this comment's own ID as the parent, so CommentActivity opens the
                        // replies to this comment.
                        intent.putExtra("parentCommentID", comment.commentID);

                        ((Activity)holder.itemView.getContext()).startActivityForResult(intent, COMMENT_RESULT);
                    }
                };

                holder.btnReply.setOnClickListener(listener);
                holder.txtReply.setOnClickListener(listener);
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list is shown as an empty list rather than throwing.
        if (model == null)
            return 0;

        return model.size();
    }

    @Override
    public int getItemViewType(int position) {
        // isChild is checked before isHeader, so a model with both flags set is shown as a reply
        // (type 1).
        if (model.get(position).isChild) {
            return 1;
        } else if (model.get(position).isHeader) {
            return 2;
        }
        return 0;
    }
}
