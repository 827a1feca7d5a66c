/*
 * Binds a list of image URI strings to square SimpleDraweeView cells loaded through Fresco. Each
 * ViewHolder owns its view and one controller listener. Binding builds a controller for the item's
 * URI, reusing the holder's previous controller, and the listener squares the cell once an image
 * arrives. Null or empty entries clear the image, so a recycled cell does not keep showing an
 * earlier picture.
 */
package esa.co.za.esa;

import android.graphics.drawable.Animatable;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;

import java.util.ArrayList;

class ImageGalleryAdapter extends RecyclerView.Adapter<ImageGalleryAdapter.ViewHolder> {

    /**
     * Held by the reference passed in, so item order and count follow the caller's list.
     */
    ArrayList<String> model;

    ImageGalleryAdapter(ArrayList<String> m){
        model = m;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.gallery_imageview,parent,false);
        // The layout's root view must itself be a SimpleDraweeView, or this cast throws.
        return new ViewHolder((SimpleDraweeView) v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The position is stored as the view's tag; nothing in this adapter reads it.
        holder.itemView.setTag(position);

        if (model.get(position) != null && !model.get(position).isEmpty()) {
            // Passing the old controller lets Fresco reuse it when a recycled cell is rebound. The
            // holder's listener resizes the cell when an intermediate or final image is set.
            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setUri(model.get(position))
                    .setOldController(holder.root.getController())
                    .setControllerListener(holder.listener)
                    .build();

            holder.root.setController(controller);
        } else {
            ((SimpleDraweeView) holder.itemView).setImageURI((String) null);
        }
    }

    @Override
    public int getItemCount() {
        return model.size();
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {

        SimpleDraweeView root;
        ControllerListener<ImageInfo> listener;

        public ViewHolder(final SimpleDraweeView itemView) {
            super(itemView);

            root = itemView;
            // The same grey colour is shown while loading and when loading fails.
            root.getHierarchy().setPlaceholderImage(R.color.defaultGrey);
            root.getHierarchy().setFailureImage(R.color.defaultGrey);

            listener = new ControllerListener<ImageInfo>() {
                @Override
                public void onSubmit(String id, Object callerContext) {

                }

                @Override
                public void onFinalImageSet(
                        String id,
                        @Nullable ImageInfo imageInfo,
                        @Nullable Animatable anim) {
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
         * Any non-null image info makes the cell square: height goes to WRAP_CONTENT and an aspect
         * ratio of 1 makes height follow width. The image's own dimensions are ignored, and a null
         * info leaves the size unchanged.
         */
        void updateViewSize(@Nullable ImageInfo mImageInfo) {
            if (mImageInfo != null) {
                root.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                root.setAspectRatio(1);
            }
        }
    }
}
