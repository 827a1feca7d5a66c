/*
 * Merges every stored notification of seven kinds into one list for a RecyclerView, newest first.
 * The constructor loads all rows from each DAO of the app's session once, copies title, message
 * and sentTime into a common Row, and sorts them, so later database changes appear only in a new
 * adapter. onCreateViewHolder inflates a cell whose ViewHolder caches its three text views, and
 * onBindViewHolder fills them from the row at that position.
 */
package esa.co.za.esa;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import esa.co.za.greendao.DaoSession;
import esa.co.za.grendao.BusinessNotifications;
import esa.co.za.grendao.ChatNotifications;
import esa.co.za.grendao.CommentNotifications;
import esa.co.za.grendao.EventNotifications;
import esa.co.za.grendao.FollowerNotifications;
import esa.co.za.grendao.GroupNotification;
import esa.co.za.grendao.SocialNotifications;
import esa.co.za.helpers.DateHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

class NotificationsAdapter extends RecyclerView.Adapter<NotificationsAdapter.ViewHolder> {
    /**
     * Filled only in the constructor and never changed afterwards, so getItemCount and
     * onBindViewHolder always see the same list.
     */
    private ArrayList<Row> rows = new ArrayList<>();

    NotificationsAdapter(ESAApplication app) {
        DaoSession daoSession = app.daoSession;
        for (SocialNotifications n : daoSession.getSocialNotificationsDao().loadAll())
            rows.add(new Row(n.getTitle(), n.getMessage(), n.getSentTime()));
        for (BusinessNotifications n : daoSession.getBusinessNotificationsDao().loadAll())
            rows.add(new Row(n.getTitle(), n.getMessage(), n.getSentTime()));
        for (ChatNotifications n : daoSession.getChatNotificationsDao().loadAll())
            rows.add(new Row(n.getTitle(), n.getMessage(), n.getSentTime()));
        for (EventNotifications n : daoSession.getEventNotificationsDao().loadAll())
            rows.add(new Row(n.getTitle(), n.getMessage(), n.getSentTime()));
        for (GroupNotification n : daoSession.getGroupNotificationDao().loadAll())
            rows.add(new Row(n.getTitle(), n.getMessage(), n.getSentTime()));
        for (CommentNotifications n : daoSession.getCommentNotificationsDao().loadAll())
            rows.add(new Row(n.getTitle(), n.getMessage(), n.getSentTime()));
        for (FollowerNotifications n : daoSession.getFollowerNotificationsDao().loadAll())
            rows.add(new Row(n.getTitle(), n.getMessage(), n.getSentTime()));

        // The comparator puts b before a, giving descending order: a row sent at 11:00 comes
        // before one sent at 10:00, whichever table each came from.
        Collections.sort(rows, new Comparator<Row>() {
            @Override
            public int compare(Row a, Row b) {
                return b.sentTime.compareTo(a.sentTime);
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent with false uses its layout params without attaching the view;
        // RecyclerView adds it itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_notification, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Row row = rows.get(position);
        holder.txtTitle.setText(row.title);
        holder.txtMessage.setText(row.message);
        // The time text comes from DateHelper.TimeAgoFull for the row's sentTime, using the item
        // view's context.
        holder.txtTime.setText(DateHelper.TimeAgoFull(holder.itemView.getContext(), row.sentTime));
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView txtTitle, txtMessage, txtTime;

        ViewHolder(View v) {
            super(v);
            txtTitle = v.findViewById(R.id.txtTitle);
            txtMessage = v.findViewById(R.id.txtMessage);
            txtTime = v.findViewById(R.id.txtTime);
        }
    }

    /**
     * A common shape that lets the seven unrelated entity types share one list and one sort.
     */
    private static class Row {
        String title, message;
        Date sentTime;

        Row(String title, String message, Date sentTime) {
            this.title = title;
            this.message = message;
            this.sentTime = sentTime;
        }
    }
}
