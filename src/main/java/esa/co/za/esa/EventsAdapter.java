/*
 * Feeds a RecyclerView with two sections of event cards, upcoming then past, each under its own
 * header row, from an EventOutputModel. Every position calculation uses searchModel when a title
 * search is active and the full model otherwise, so binding, counting and view types always agree
 * on the same lists. Upcoming cards let the signed-in employee attend or decline through a
 * background HTTP GET with Basic authentication. Results are posted back to the main thread to
 * restyle the two buttons and update the item's flags. A 401 clears the "remember" preference and
 * sends the user to LoginActivity. Tapping any card opens EventActivity with the event's details
 * as extras.
 */
package esa.co.za.esa;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import esa.co.za.helpers.ResultEnums;
import esa.co.za.helpers.SnackbarHelper;
import esa.co.za.models.EventOutputModel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

class EventsAdapter extends RecyclerView.Adapter<EventsAdapter.ViewHolder> {
    /**
     * Full data set, package-visible. It is read on every bind and count and is never replaced
     * here, so its upcomingEvents and pastEvents lists must be non-null.
     */
    EventOutputModel model;
    /**
     * Null means no search is active. When set, it holds new lists that reference the same
     * EventModel objects as model, so flag changes made by attend or decline show up in both
     * views.
     */
    private EventOutputModel searchModel;
    /**
     * Keeps the given model by reference. Later changes to its lists are only shown after a notify
     * call.
     */
    EventsAdapter(EventOutputModel model){
        this.model = model;
    }
    /**
     * viewType comes from getItemViewType: 0 is a section header and anything else is an event
     * card. The matching ViewHolder constructor is chosen by the layout's class.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(viewType == 0){
            // Header rows use the ConstraintLayout constructor, which leaves imgCover, txtDate and
            // listener null. This is why onBindViewHolder must never treat a header position as a
            // card.
            ConstraintLayout layout = (ConstraintLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_header_margin, parent, false);
            ViewHolder holder = new ViewHolder(layout);
            layout.setBackgroundColor(Color.WHITE);
            return holder;
        }
        CardView layout = (CardView) LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_event, parent, false);
        return new ViewHolder(layout);
    }
    /**
     * Positions are laid out as header, U upcoming cards, header, then P past cards. With U=3 and
     * P=2, position 0 is a header, 1 to 3 are upcoming indexes 0 to 2, 4 is a header, and 5 to 6
     * are past indexes 0 to 1.
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Position 0 and the position right after the upcoming events are section headers
        if(position == 0){
            TextView txtSection = holder.itemView.findViewById(R.id.txtSection);
            txtSection.setText(R.string.upcoming_events);
        }else if((searchModel == null && position == model.upcomingEvents.size() + 1) || (searchModel != null && position == searchModel.upcomingEvents.size() + 1)){
            TextView txtSection = holder.itemView.findViewById(R.id.txtSection);
            txtSection.setText(R.string.past_events);
        }else{
            // containerButtons holds the attend and decline buttons. textView26 and textView27
            // receive the title and the address.
            final LinearLayout layout = holder.itemView.findViewById(R.id.containerButtons);
            final TextView txtTitle = holder.itemView.findViewById(R.id.textView26);
            final TextView txtAddress = holder.itemView.findViewById(R.id.textView27);
            // Any position below U+1 that is not 0 is an upcoming card. Its list index is
            // position-1 because one header precedes it.
            if((searchModel == null && position < model.upcomingEvents.size() + 1) || (searchModel != null && position < searchModel.upcomingEvents.size() + 1)){
                final EventOutputModel.EventModel item = (searchModel == null) ? model.upcomingEvents.get(position - 1) : searchModel.upcomingEvents.get(position - 1);
                // The cover is cleared first so a recycled card does not briefly show the previous
                // event's image. The new controller reuses the holder's old one and reports sizes
                // to holder.listener.
                holder.imgCover.setImageURI((String)null);
                AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setUri(item.url)
                        .setOldController(holder.imgCover.getController())
                        .setControllerListener(holder.listener)
                        .build();
                holder.imgCover.setController(controller);
                // Events the user owns get a trailing " *" after the title, in both sections.
                if(item.isOwner){
                    txtTitle.setText(String.format("%s *", item.title));
                }else
                    txtTitle.setText(item.title);
                txtAddress.setText(item.address);
                // Shows only the start day, as a two-digit day, an English three-letter month and
                // a four-digit year, with no time.
                SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy", Locale.US);
                holder.txtDate.setText(sdf.format(item.dateFrom));
                // The stored employeeID defaults to -1 when absent. The null check must come
                // first, because the == comparison with a long unboxes employeeOwnerID, and a null
                // would throw.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(holder.itemView.getContext());
                // The owner of an event gets no attend or decline buttons; everyone else has them
                // made visible again, since a recycled card may have had them hidden.
                if(item.employeeOwnerID != null && item.employeeOwnerID == prefs.getLong("employeeID", -1)){
                    layout.setVisibility(View.GONE);
                }else
                    layout.setVisibility(View.VISIBLE);
                // button3 acts as attend and button2 as decline throughout this bind.
                final Button btnAttend = holder.itemView.findViewById(R.id.button3);
                final Button btnDecline = holder.itemView.findViewById(R.id.button2);
                // Both listeners are rebuilt on every bind so they capture this position's item
                // and buttons. They are stored on the holder so each success handler can re-arm
                // the opposite button.
                holder.clickAttend = new View.OnClickListener(){
                    @Override
                    public void onClick(final View v) {
                        // The request runs off the main thread, since Android refuses network
                        // calls on it. All view changes are posted back through a main-looper
                        // Handler.
                        Runnable r = new Runnable() {
                            @Override
                            public void run() {
                                try{
                                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(holder.itemView.getContext());
                                    // The path carries employee ID, event ID and the answer. For
                                    // example, employee 12 and event 7 give
                                    // "api/events/response/12/7/true" appended to api_url.
                                    // Locale.ENGLISH keeps the digits and "true" in ASCII.
                                    URL url = new URL(holder.itemView.getContext().getString(R.string.api_url) + String.format(Locale.ENGLISH, "api/events/response/%d/%d/%b", prefs.getLong("employeeID", -1), item.eventID, true));
                                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                                    conn.setRequestMethod("GET");
                                    // Basic credentials are "employeeID:auth_key" in Base64.
                                    // NO_WRAP keeps a line break out of the header value.
                                    String encoded = Base64.encodeToString((prefs.getLong("employeeID", -1) + ":" + ESAApplication.myContext.getString(R.string.auth_key)).getBytes(), Base64.NO_WRAP);
                                    conn.setRequestProperty("Authorization", "Basic " + encoded);
                                    // Only 401 is singled out here. Any other status goes on to
                                    // read the body, and HttpURLConnection.getInputStream throws
                                    // for error statuses, which lands in the catch below.
                                    if(conn.getResponseCode() == 401){
                                        // Turning off "remember" stops the login screen from
                                        // signing in again automatically with the rejected
                                        // identity.
                                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ESAApplication.myContext).edit();
                                        editor.putBoolean("remember", false);
                                        editor.apply();
                                        new Handler(ESAApplication.myContext.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                AlertDialog.Builder dial = new AlertDialog.Builder(holder.itemView.getContext());
                                                dial.setMessage("You are unauthorised! You will be logged out.")
                                                        .setTitle("Authorisation Error").setPositiveButton("OK", null).setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                    @Override
                                                    public void onDismiss(DialogInterface dialog) {
                                                        // NEW_TASK is needed when starting from a
                                                        // non-activity context, and CLEAR_TOP drops the
                                                        // screens above login. With NO_HISTORY, login does
                                                        // not stay in the back stack once left.
                                                        Intent intent = new Intent(ESAApplication.myContext, LoginActivity.class);
                                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                                        holder.itemView.getContext().startActivity(intent);
                                                    }
                                                });
                                                dial.show();
                                            }
                                        });
                                    }else{
                                        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
                                        // The body must be a bare JSON boolean. A JSON null fails
                                        // the unboxing to boolean, and that exception is handled
                                        // by the catch.
                                        final boolean result = gson.fromJson(reader, Boolean.class);
                                        reader.close();
                                        if(result){
                                            new Handler(holder.itemView.getContext().getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Attending disables the attend button by removing
                                                    // its listener and re-arms decline with
                                                    // holder.clickDecline. The item flags are updated so
                                                    // a later rebind shows the same state without
                                                    // another request.
                                                    btnAttend.setOnClickListener(null);
                                                    btnAttend.setBackgroundColor(holder.itemView.getContext().getResources().getColor(R.color.greenEntryField));
                                                    btnAttend.setText(R.string.attending);
                                                    btnDecline.setBackgroundColor(holder.itemView.getContext().getResources().getColor(R.color.white));
                                                    btnDecline.setOnClickListener(holder.clickDecline);
                                                    btnDecline.setText(R.string.decline);
                                                    item.isPending = false;
                                                    item.isAttending = true;
                                                    try{
                                                        // Offers to add the event to a calendar, prefilled
                                                        // with its times, title, description and place. Any
                                                        // failure, such as no app handling the intent, is
                                                        // ignored so the attend result still shows.
                                                        Intent intent = new Intent(Intent.ACTION_EDIT);
                                                        intent.setType("vnd.android.cursor.item/event");

                                                        intent.putExtra("beginTime", item.dateFrom.getTime());
                                                        intent.putExtra("endTime", item.dateTill.getTime());
                                                        intent.putExtra("allDay", false);

                                                        intent.putExtra("title", item.title);
                                                        intent.putExtra("description", item.description);
                                                        intent.putExtra("eventLocation", item.address);
                                                        holder.itemView.getContext().startActivity(intent);
                                                    }catch(Exception ignored){

                                                    }
                                                    // The snackbar is anchored to the tapped button v,
                                                    // with a light background and black text.
                                                    Snackbar snackbar = Snackbar.make(v, "You are now attending this event", Snackbar.LENGTH_LONG);
                                                    View sbView = snackbar.getView();
                                                    sbView.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.cardview_light_background));
                                                    TextView textView = sbView.findViewById(R.id.snackbar_text);
                                                    textView.setTextColor(holder.itemView.getContext().getResources().getColor(R.color.black));
                                                    snackbar.setAction("Action", null).show();
                                                    snackbar.show();
                                                }
                                            });
                                        }else{
                                            // A false answer leaves the buttons and flags
                                            // unchanged and only shows the connection warning.
                                            new Handler(holder.itemView.getContext().getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    SnackbarHelper.CreateWarning_Connection(holder.itemView, holder.itemView.getContext());
                                                }
                                            });
                                        }
                                    }
                                }catch(Exception ex){
                                    // Any exception, from a malformed URL through I/O to JSON
                                    // parsing, ends in this dialog. It is built with the clicked
                                    // view's context.
                                    new Handler(holder.itemView.getContext().getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            AlertDialog.Builder dial = new AlertDialog.Builder(v.getContext());
                                            dial.setMessage("There was an error attending this event. (Exact error message will be displayed when server error codes are finalized)").setTitle("Event Attend Error").setPositiveButton("OK", null);
                                            dial.show();
                                        }
                                    });
                                }
                            }
                        };
                        // AsyncTask.execute runs the Runnable on AsyncTask's default serial
                        // executor, so taps from different cards are sent one after another.
                        AsyncTask.execute(r);
                    }
                };
                // Mirrors clickAttend with the answer false in the URL. It checks status codes
                // before touching the body, as described below.
                holder.clickDecline = new View.OnClickListener(){
                    @Override
                    public void onClick(final View v) {
                        Runnable r = new Runnable() {
                            @Override
                            public void run() {
                                try{
                                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(holder.itemView.getContext());
                                    URL url = new URL(holder.itemView.getContext().getString(R.string.api_url) + String.format(Locale.ENGLISH, "api/events/response/%d/%d/%b", prefs.getLong("employeeID", -1), item.eventID, false));
                                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                                    conn.setRequestMethod("GET");
                                    String encoded = Base64.encodeToString((prefs.getLong("employeeID", -1) + ":" + ESAApplication.myContext.getString(R.string.auth_key)).getBytes(), Base64.NO_WRAP);
                                    conn.setRequestProperty("Authorization", "Basic " + encoded);
                                    // Decline handles error statuses before reading the body. A
                                    // 401 logs out as with attend. Other 400+ statuses leave the
                                    // buttons unchanged and show the connection warning.
                                    if(conn.getResponseCode() >= 400){
                                        if(conn.getResponseCode() == 401){
                                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ESAApplication.myContext).edit();
                                            editor.putBoolean("remember", false);
                                            editor.apply();
                                            new Handler(ESAApplication.myContext.getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    AlertDialog.Builder dial = new AlertDialog.Builder(holder.itemView.getContext());
                                                    dial.setMessage("You are unauthorised! You will be logged out.")
                                                            .setTitle("Authorisation Error").setPositiveButton("OK", null).setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                        @Override
                                                        public void onDismiss(DialogInterface dialog) {
                                                            Intent intent = new Intent(ESAApplication.myContext, LoginActivity.class);
                                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                                            holder.itemView.getContext().startActivity(intent);
                                                        }
                                                    });
                                                    dial.show();
                                                }
                                            });
                                        }else{
                                            new Handler(holder.itemView.getContext().getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    SnackbarHelper.CreateWarning_Connection(holder.itemView, holder.itemView.getContext());
                                                }
                                            });
                                        }
                                    }else{
                                        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
                                        final boolean result = gson.fromJson(reader, Boolean.class);
                                        reader.close();
                                        // A true answer marks the event declined. It is never
                                        // marked pending again.
                                        if(result){
                                            new Handler(holder.itemView.getContext().getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Declining disables the decline button and turns it
                                                    // red. Attend is re-armed with holder.clickAttend so
                                                    // the user can change their mind.
                                                    btnDecline.setOnClickListener(null);
                                                    btnDecline.setBackgroundColor(holder.itemView.getContext().getResources().getColor(R.color.notificationRed));
                                                    btnDecline.setText(R.string.declined);
                                                    btnAttend.setBackgroundColor(holder.itemView.getContext().getResources().getColor(R.color.white));
                                                    btnAttend.setOnClickListener(holder.clickAttend);
                                                    btnAttend.setText(R.string.attend);
                                                    item.isPending = false;
                                                    item.isAttending = false;
                                                    Snackbar snackbar = Snackbar.make(v, "You have declined this event", Snackbar.LENGTH_LONG);
                                                    View sbView = snackbar.getView();
                                                    sbView.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.cardview_light_background));
                                                    TextView textView = sbView.findViewById(R.id.snackbar_text);
                                                    textView.setTextColor(holder.itemView.getContext().getResources().getColor(R.color.black));
                                                    snackbar.setAction("Action", null).show();
                                                    snackbar.show();
                                                }
                                            });
                                        }else{
                                            new Handler(holder.itemView.getContext().getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    SnackbarHelper.CreateWarning_Connection(holder.itemView, holder.itemView.getContext());
                                                }
                                            });
                                        }
                                    }
                                }catch(Exception ex){
                                    new Handler(holder.itemView.getContext().getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            AlertDialog.Builder dial = new AlertDialog.Builder(v.getContext());
                                            dial.setMessage("There was an error declining this event. (Exact error message will be displayed when server error codes are finalized)").setTitle("Event Decline Error").setPositiveButton("OK", null);
                                            dial.show();
                                        }
                                    });
                                }
                            }
                        };
                        AsyncTask.execute(r);
                    }
                };
                // A null isAttending counts as not attending, so attend stays clickable.
                if(item.isAttending != null && item.isAttending){
                    btnAttend.setOnClickListener(null);
                    btnAttend.setBackgroundColor(holder.itemView.getContext().getResources().getColor(R.color.greenEntryField));
                    btnAttend.setText(R.string.attending);
                }else{
                    btnAttend.setBackgroundColor(holder.itemView.getContext().getResources().getColor(R.color.white));
                    btnAttend.setOnClickListener(holder.clickAttend);
                    btnAttend.setText(R.string.attend);
                }
                // Decline stays clickable while the answer is pending or the user is attending.
                // Only when both flags are false or null is the card shown as already declined.
                // For example, pending true with attending null leaves both buttons armed.
                if((item.isPending != null && item.isPending) || (item.isAttending != null && item.isAttending)){
                    btnDecline.setBackgroundColor(holder.itemView.getContext().getResources().getColor(R.color.white));
                    btnDecline.setOnClickListener(holder.clickDecline);
                    btnDecline.setText(R.string.decline);
                }else{
                    btnDecline.setOnClickListener(null);
                    btnDecline.setBackgroundColor(holder.itemView.getContext().getResources().getColor(R.color.notificationRed));
                    btnDecline.setText(R.string.declined);
                }
                // The card context must be an Activity for the cast below. EventActivity is
                // started for a result with ResultEnums.BACK_RESULT so the caller can react when
                // it returns.
                holder.itemView.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        SimpleDateFormat sdf = new SimpleDateFormat("EEE dd MMM yyyy HH:mm", Locale.US);
                        Intent intent = new Intent(holder.itemView.getContext(), EventActivity.class);
                        intent.putExtra("coverURL", item.url);
                        intent.putExtra("title", item.title);
                        // The range is sent already formatted, as a weekday, day, month, year and
                        // 24-hour time for each end, joined by " - ". The raw times follow as
                        // startDate and endDate.
                        intent.putExtra("date", sdf.format(item.dateFrom) + " - " + sdf.format(item.dateTill));
                        intent.putExtra("location", item.address);
                        intent.putExtra("description", item.description);
                        intent.putExtra("ownerID", item.employeeOwnerID);
                        intent.putExtra("isAttending", item.isAttending);
                        intent.putExtra("isPending", item.isPending);
                        intent.putExtra("eventID", item.eventID);
                        intent.putExtra("isPast", false);
                        intent.putExtra("isOwner", item.isOwner);
                        intent.putExtra("attendingCount", item.attendingCount);
                        intent.putExtra("startDate", item.dateFrom.getTime());
                        intent.putExtra("endDate", item.dateTill.getTime());
                        ((Activity) holder.itemView.getContext()).startActivityForResult(intent, ResultEnums.BACK_RESULT);
                    }
                });
            }else {
                // Past indexes subtract both headers and all upcoming cards. With U=3, position 5
                // gives 5-2-3 = 0.
                final EventOutputModel.EventModel item;
                if(searchModel == null){
                    item = model.pastEvents.get((position - 2) - model.upcomingEvents.size());
                }else
                    item = searchModel.pastEvents.get((position - 2) - searchModel.upcomingEvents.size());
                // Past events never show attend or decline buttons, so no button listeners are
                // bound on this path.
                if(layout != null)
                    layout.setVisibility(View.GONE);
                holder.imgCover.setImageURI((String)null);
                AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setUri(item.url)
                        .setOldController(holder.imgCover.getController())
                        .setControllerListener(holder.listener)
                        .build();
                holder.imgCover.setController(controller);
                if(item.isOwner){
                    txtTitle.setText(String.format("%s *", item.title));
                }else
                    txtTitle.setText(item.title);
                txtAddress.setText(item.address);
                SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy", Locale.US);
                holder.txtDate.setText(sdf.format(item.dateFrom));
                holder.itemView.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        SimpleDateFormat sdf = new SimpleDateFormat("EEE dd MMM yyyy HH:mm", Locale.US);
                        Intent intent = new Intent(holder.itemView.getContext(), EventActivity.class);
                        intent.putExtra("coverURL", item.url);
                        intent.putExtra("title", item.title);
                        intent.putExtra("date", sdf.format(item.dateFrom) + " - " + sdf.format(item.dateTill));
                        intent.putExtra("location", item.address);
                        intent.putExtra("description", item.description);
                        intent.putExtra("ownerID", item.employeeOwnerID);
                        // Past cards send isPast true and no isPending extra.
                        intent.putExtra("isAttending", item.isAttending);
                        intent.putExtra("eventID", item.eventID);
                        intent.putExtra("isPast", true);
                        intent.putExtra("isOwner", item.isOwner);
                        intent.putExtra("attendingCount", item.attendingCount);
                        intent.putExtra("startDate", item.dateFrom.getTime());
                        intent.putExtra("endDate", item.dateTill.getTime());
                        ((Activity) holder.itemView.getContext()).startActivityForResult(intent, ResultEnums.BACK_RESULT);
                    }
                });
            }
        }
    }
    /**
     * The count is both lists plus the two header rows. For U=3 and P=2 it is 7, and it is never
     * below 2.
     */
    @Override
    public int getItemCount() {
        if(searchModel == null)
            return model.pastEvents.size() + model.upcomingEvents.size() + 2;
        return searchModel.pastEvents.size() + searchModel.upcomingEvents.size() + 2;
    }

    /**
     * Uses the same boundaries as onBindViewHolder, 0 and U+1, so headers always get the header
     * layout and every other position gets a card.
     */
    @Override
    public int getItemViewType(int position) {
        if((searchModel == null && (position == 0 || position == model.upcomingEvents.size() + 1)) || (searchModel != null && (position == 0 || position == searchModel.upcomingEvents.size() + 1)))
            return 0;
        else
            return 1;
    }
    /**
     * Only the CardView constructor fills imgCover, txtDate and listener. Header holders keep them
     * null.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ConstraintLayout mHeader;
        CardView mEvent;
        SimpleDraweeView imgCover;
        TextView txtDate;
        /**
         * Set per bind by onBindViewHolder for upcoming cards. Each refers to the other through
         * the holder when re-arming a button.
         */
        View.OnClickListener clickAttend, clickDecline;
        ControllerListener<ImageInfo> listener;
        public ViewHolder(ConstraintLayout v) {
            super(v);
            mHeader = v;
            clickAttend = null;
            clickDecline = null;
        }
        public ViewHolder(CardView v){
            super(v);
            mEvent = v;
            imgCover = v.findViewById(R.id.imageView3);
            txtDate = v.findViewById(R.id.textView45);
            // Both intermediate and final images resize the view, so a progressive image keeps the
            // right shape while it loads. Failures and releases are ignored.
            listener = new ControllerListener<ImageInfo>() {
                @Override
                public void onSubmit(String id, Object callerContext) {

                }

                @Override
                public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, Animatable anim) {
                    updateViewSize(imageInfo);
                }

                @Override
                public void onIntermediateImageSet(String id, @Nullable ImageInfo imageInfo) {
                    updateViewSize(imageInfo);
                }

                @Override
                public void onIntermediateImageFailed(String id, Throwable throwable) {
                }

                @Override
                public void onFailure(String id, Throwable throwable) {
                }

                @Override
                public void onRelease(String id) {
                }
            };
        }
        /**
         * Sets the width to the decoded image's pixel width and lets the height wrap. The aspect
         * ratio makes the drawee derive its height; an 800x400 image gives ratio 2.0, so the view
         * is 800 wide and 400 tall.
         */
        void updateViewSize(@Nullable ImageInfo imageInfo) {
            if(imageInfo != null){
                imgCover.getLayoutParams().width = imageInfo.getWidth();
                imgCover.getLayoutParams().height = ConstraintLayout.LayoutParams.WRAP_CONTENT;
                imgCover.setAspectRatio((float)imageInfo.getWidth()/(float)imageInfo.getHeight());
            }
        }
    }
    /**
     * Case-insensitive substring match on titles only, run over both sections and keeping their
     * order. An empty query matches every title. v is the anchor for the "No results found"
     * warning.
     */
    public void Search(String query, View v){
        query = query.toLowerCase();
        // A fresh model is built for each search, so an earlier search never narrows a later one.
        searchModel = new EventOutputModel();
        searchModel.upcomingEvents = new ArrayList<>();
        searchModel.pastEvents = new ArrayList<>();
        for(EventOutputModel.EventModel item : this.model.upcomingEvents){
            if(item.title.toLowerCase().contains(query)){
                searchModel.upcomingEvents.add(item);
            }
        }
        for(EventOutputModel.EventModel item : this.model.pastEvents){
            if(item.title.toLowerCase().contains(query)){
                searchModel.pastEvents.add(item);
            }
        }
        // When nothing matches, searchModel is reset to null, the full lists are shown again and a
        // warning is shown.
        if(searchModel.upcomingEvents.size() == 0 && searchModel.pastEvents.size() == 0){
            searchModel = null;
            notifyDataSetChanged();
            SnackbarHelper.CreateWarning(v, v.getContext(), "No results found");
        }else
            notifyDataSetChanged();
    }
    /**
     * Clears only searchModel's own lists, which were built in Search, so model keeps its items.
     * It does nothing when no search is active.
     */
    void ClearSearch(){
        if(searchModel != null){
            searchModel.pastEvents.clear();
            searchModel.upcomingEvents.clear();
            searchModel = null;
            notifyDataSetChanged();
        }
    }
}
