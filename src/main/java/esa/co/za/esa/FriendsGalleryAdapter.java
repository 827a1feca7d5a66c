/*
 * Binds a list of friends to grid cells, each showing a Fresco image and a name. Tapping either
 * view opens ProfileTwoActivity with that friend's ID, name and picture URL. Entries that are null
 * or have no imageUrl are bound with both views hidden. Each ViewHolder keeps one
 * ControllerListener, and when an intermediate or final image arrives, the listener makes the
 * image square.
 */
package esa.co.za.esa;

import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;

import esa.co.za.models.FollowersOutputModels;

import java.util.ArrayList;

class FriendsGalleryAdapter extends RecyclerView.Adapter<FriendsGalleryAdapter.ViewHolder> {
    /**
     * Held by reference as passed to the constructor; getItemCount reads its size, so it must not
     * be null.
     */
    ArrayList<FollowersOutputModels.FollowersModel> model;

    FriendsGalleryAdapter(ArrayList<FollowersOutputModels.FollowersModel> model) {
        this.model = model;
    }

    @Override//Create our view to insert into
    public FriendsGalleryAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        LinearLayout view = (LinearLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.gallery_friendview, parent, false);

        return new FriendsGalleryAdapter.ViewHolder(view);
    }

    @Override//Used to fill it with data!
    public void onBindViewHolder(final FriendsGalleryAdapter.ViewHolder holder, final int position) {
        // Tags the cell with its bound position; nothing in this adapter reads the tag.
        holder.itemView.setTag(position);

        // Both the entry and its imageUrl must be non-null. Otherwise the cell still takes a grid
        // slot but shows neither a picture nor a name.
        if(model.get(position) != null && model.get(position).imageUrl != null)
        {
            // Set to VISIBLE on every bind because a recycled holder may have been hidden by the
            // else branch below.
            holder.imgFriend.setVisibility(View.VISIBLE);
            holder.txtFriend.setVisibility(View.VISIBLE);

            Uri u = Uri.parse(model.get(position).imageUrl);
            // Evicting on every bind forces a fresh fetch, so a changed picture at the same URL
            // shows up, at the cost of reloading each time a cell is rebound.
            Fresco.getImagePipeline().evictFromCache(u);//always load the current picture

            // Passing the old controller lets Fresco reuse it instead of allocating a new one for
            // every bind.
            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setUri(u) // first set your Uri
                    .setOldController(holder.imgFriend.getController()) // then pass current controller
                    .setControllerListener(holder.listener)
                    .build(); // finally, this creates a new controller (or reuses an old one from pool)

            holder.imgFriend.setController(controller);
            holder.txtFriend.setText(model.get(position).employeeFriendName);

            // The image and the name share one listener, so tapping either opens the same profile.
            View.OnClickListener openProfile = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time rather than captured at bind time, so it
                    // follows later moves of this row.
                    int friendPos = holder.getAdapterPosition();
                    Intent i = new Intent(holder.itemView.getContext(), ProfileTwoActivity.class);
                    i.putExtra("employeeID", FriendsGalleryAdapter.this.model.get(friendPos).employeeFriendID);
                    i.putExtra("name", FriendsGalleryAdapter.this.model.get(friendPos).employeeFriendName);
                    i.putExtra("pic", FriendsGalleryAdapter.this.model.get(friendPos).imageUrl);
                    holder.itemView.getContext().startActivity(i);
                }
            };

            holder.imgFriend.setOnClickListener(openProfile);
            holder.txtFriend.setOnClickListener(openProfile);
        }
        else {
            // GONE collapses the views so they take no space inside the cell.
            holder.imgFriend.setVisibility(View.GONE);
            holder.txtFriend.setVisibility(View.GONE);

            // Clears any picture left from an earlier bind of this recycled holder; the cast picks
            // the String overload of setImageURI.
            holder.imgFriend.setImageURI((String)null);
        }
    }

    @Override//Returns number of items, according to array, not group number
    public int getItemCount() {
        return model.size();
    }

    /**
     * Looks up the cell's views once, sets their grey placeholder and failure images, and creates
     * the image listener shared by every bind of this holder.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout root;
        SimpleDraweeView imgFriend;
        TextView txtFriend;
        ControllerListener<ImageInfo> listener;

        public ViewHolder( LinearLayout root) {
            super(root);
            this.root = root;
            imgFriend = root.findViewById(R.id.imageView26);
            imgFriend.getHierarchy().setPlaceholderImage(R.color.defaultGrey);
            imgFriend.getHierarchy().setFailureImage(R.color.defaultGrey);
            txtFriend = root.findViewById(R.id.textView38);
            // Only the two image-set callbacks do anything; submit, failure and release are
            // ignored.
            listener = new ControllerListener<ImageInfo>() {
                @Override
                public void onSubmit(String id, Object callerContext) {
                }
                @Override
                public void onFinalImageSet( String id, @Nullable ImageInfo imageInfo, @Nullable Animatable animatable) {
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
         * A null ImageInfo leaves the view unchanged. Otherwise a WRAP_CONTENT height with an
         * aspect ratio of 1 makes the height equal the width, so every cell is square whatever the
         * source size; the image's own dimensions are not used.
         */
        void updateViewSize(@Nullable ImageInfo imageInfo) {
            if (imageInfo == null) {
                return;
            }

            //Use aspect ratio to keep image proportions
            imgFriend.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            imgFriend.setAspectRatio(1);
        }
    }
}
