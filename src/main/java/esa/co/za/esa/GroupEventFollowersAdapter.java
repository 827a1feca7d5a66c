/*
 * Shows a list of followers as rows with a picture, a name and a checkbox, and lets the user mark
 * each one as invited. The checkbox writes straight into the `invited` field of the follower
 * objects in the list passed to the constructor, so the caller reads the choices from its own
 * list.
 */
package esa.co.za.esa;

import android.net.Uri;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import esa.co.za.models.EventGroupFriendModel;

import java.util.ArrayList;

public class GroupEventFollowersAdapter extends RecyclerView.Adapter<GroupEventFollowersAdapter.ViewHolder>{
    /**
     * This is the same list reference the caller passed in, so checkbox changes land on the
     * caller's objects.
     */
    private ArrayList<EventGroupFriendModel> followers;

    GroupEventFollowersAdapter(ArrayList<EventGroupFriendModel> followers) {
        this.followers = followers;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View inflatedView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_friend, parent, false);
        return new ViewHolder((ConstraintLayout) inflatedView);
    }

    @Override
    public void onBindViewHolder(esa.co.za.esa.GroupEventFollowersAdapter.ViewHolder holder, int position) {
        final EventGroupFriendModel follower = followers.get(position);

        holder.imgProfile.setTag(position);
        // A null URL is swapped for an empty string so that `Uri.parse` is never given null.
        holder.imgProfile.setImageURI(Uri.parse(follower.imgUrl == null ? "" : follower.imgUrl));


            holder.txtName.setText(follower.name);
            // The listener is removed first because `setChecked` fires it. On a recycled holder,
            // the old listener would otherwise write this row's value into the follower the holder
            // showed before.
            holder.chkAttending.setOnCheckedChangeListener(null);
            holder.chkAttending.setChecked(follower.invited);
            holder.chkAttending.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    follower.invited = isChecked;
                }
            });

    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows instead of failing.
        return followers == null ? 0 :followers.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder{
        ConstraintLayout mFriend;
        SimpleDraweeView imgProfile;
        TextView txtName;
        CheckBox chkAttending;

        public ViewHolder(ConstraintLayout v) {
            super(v);
            mFriend = v;
            imgProfile = v.findViewById(R.id.floatingActionButton3);
            txtName = v.findViewById(R.id.txtName);
            chkAttending = v.findViewById(R.id.checkBox2);
        }
    }


}
