/*
 * Binds a list of ChatListModel entries to chat rows showing an avatar, a name, the last message,
 * a relative time and an unread badge. Tapping a row opens InChatActivity through the hosting
 * fragment, so the result comes back to that fragment rather than to its activity.
 */
package esa.co.za.esa;

import android.content.Intent;
import android.graphics.Color;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.readystatesoftware.viewbadger.BadgeView;

import esa.co.za.helpers.DateHelper;
import esa.co.za.models.ChatListModel;

import java.util.ArrayList;
import java.util.Locale;

class MyChatsAdapter extends RecyclerView.Adapter<MyChatsAdapter.ViewHolder> {

    /**
     * Holds the reference it was given rather than a copy; it may be null, which getItemCount
     * treats as empty.
     */
    ArrayList<ChatListModel> model;
    /**
     * Used to start the chat screen so the fragment receives the result.
     */
    Fragment fragment;

    MyChatsAdapter(ArrayList<ChatListModel> model, Fragment fragment) {
        this.model = model;
        this.fragment = fragment;
    }

    // Usually involves inflating a layout from XML and returning the holder.
    @Override
    public MyChatsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with attachToRoot false leaves attaching to the RecyclerView. The cast
        // requires cell_mychat's root to be a ConstraintLayout.
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Inflate the custom layout
        View contactView = inflater.inflate(R.layout.cell_mychat, parent, false);
        // Return a new holder instance
        return new ViewHolder((ConstraintLayout) contactView);
    }

    // Involves populating data into the item through holder.
    @Override
    public void onBindViewHolder(final MyChatsAdapter.ViewHolder holder, int position) {
        // Get the data model based on position
        final ChatListModel item = model.get(position);

        // The listener is replaced on every bind, so it always opens the chat for the item now
        // shown in this row. Request code 511 is what the fragment's onActivityResult receives.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(holder.itemView.getContext(), InChatActivity.class);
                intent.putExtra("employeeFriendID", item.employeeFriendID);
                intent.putExtra("name", item.name);
                fragment.startActivityForResult(intent, 511);
            }
        });

        // For example, unread 3 shows a blue "3" in the centre. Because rows are recycled, the
        // badge must be hidden explicitly when the count is zero or below, or a previous row's
        // count would remain.
        if (item.unread > 0) {
            holder.badge.setText(String.format(Locale.ENGLISH, "%d", item.unread));
            holder.badge.setBadgeBackgroundColor(Color.BLUE);
            holder.badge.setBadgePosition(BadgeView.POSITION_CENTER);
            holder.badge.show();
        } else {
            holder.badge.hide();
        }

        holder.imgProfile.setImageURI(item.imageURL);
        holder.txtName.setText(item.name);
        // A null chat means there is no last message; both texts are cleared so a recycled row
        // does not keep another chat's message and time.
        if (item.chat != null){
            holder.txtChat.setText(item.chat.message);
            holder.txtTime.setText(DateHelper.TimeAgoFull(holder.itemView.getContext(), item.chat.date));
        }else{
            holder.txtChat.setText("");
            holder.txtTime.setText("");
        }
    }

    // Returns the total count of items in the list
    @Override
    public int getItemCount() {
        return model == null ? 0 : model.size();
    }

    // Provide a direct reference to each of the views within a data item
    // Used to cache the views within the item layout for fast access
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ConstraintLayout mChat;

        public TextView txtName;
        SimpleDraweeView imgProfile;
        TextView txtChat;
        public TextView txtTime;
        BadgeView badge;

        public ViewHolder(ConstraintLayout mChat) {
            super(mChat);
            this.mChat = mChat;
            txtName = this.mChat.findViewById(R.id.txtName);
            txtChat = this.mChat.findViewById(R.id.txtChat);
            txtTime = this.mChat.findViewById(R.id.txtTime);
            // When the image at imageURL fails to load, the person icon is shown in its place.
            imgProfile = mChat.findViewById(R.id.floatingActionButton3);
            imgProfile.getHierarchy().setFailureImage(R.drawable.ic_person_white_24dp);

            // BadgeView draws the unread count over the floatingActionButton5 view within the row;
            // onBindViewHolder shows or hides it.
            badge = new BadgeView(mChat.getContext(), mChat.findViewById(R.id.floatingActionButton5));
        }
    }
}
