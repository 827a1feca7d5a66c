/*
 * Shows content items in a RecyclerView, each with a placeholder icon chosen by content type, a
 * name and a date, and opens a tapped item's URL in an app the user picks. A second list,
 * searchModel, holds the items of one content type once filter runs. While it is non-null, binding
 * and item count read it instead of model, and clearFiler sets it back to null. sortAlphaetical
 * reorders both lists by name and refreshes the view.
 */
package esa.co.za.esa;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import esa.co.za.models.ESSItemModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

class ESSItemAdapter extends RecyclerView.Adapter<ESSItemAdapter.ViewHolder> {

    ArrayList<ESSItemModel> model;
    /**
     * Null means no filter is active; when set, it holds references to the same ESSItemModel
     * objects as model, not copies.
     */
    private ArrayList<ESSItemModel> searchModel;

    ESSItemAdapter(ArrayList<ESSItemModel> model) {
        this.model = model;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {
        LinearLayout v =
                (LinearLayout) LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.cell_ess_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        ESSItemModel item = null;

        // Position indexes whichever list getItemCount reported, so both methods must choose the
        // list the same way.
        if (searchModel != null)
            item = searchModel.get(position);
        else
            item = model.get(position);

        holder.item = item;

        // Image view
        switch (item.contentType) {
            case "Image":
                holder.imgESS.getHierarchy().setPlaceholderImage(R.drawable.ess_image);
                break;
            case "Video":
                holder.imgESS.getHierarchy().setPlaceholderImage(R.drawable.ess_video);
                break;
            case "Audio":
                holder.imgESS.getHierarchy().setPlaceholderImage(R.drawable.ess_audio);
                break;
            case "Doc":
                holder.imgESS.getHierarchy().setPlaceholderImage(R.drawable.ess_doc);
                break;
        }

        // Text name
        holder.txtName.setText(item.name);

        // Text date
        holder.txtDate.setText(item.date);
    }

    @Override
    public int getItemCount() {
        if (searchModel != null)
            return searchModel.size();
        else
            return model.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * Set on every bind so the click listener, created once per holder, acts on the item
         * currently shown.
         */
        ESSItemModel item;

        SimpleDraweeView imgESS;
        TextView txtName;
        TextView txtDate;

        public ViewHolder(LinearLayout v) {

            super(v);

            imgESS = v.findViewById(R.id.img_ess);
            txtName = v.findViewById(R.id.txt_title);
            txtDate = v.findViewById(R.id.txt_date);

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Uri uri = Uri.parse(item.URL);

                    // For a URL ending in "/a.mp4" the extension is "mp4";
                    // getMimeTypeFromExtension returns null for extensions it does not know.
                    String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
                    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

                    if (extension.equalsIgnoreCase("") || mimeType == null) {
                        // if there is no extension or there is no definite mimetype, still try to open the file
                        intent.setDataAndType(uri, "application/*");
                    } else {
                        intent.setDataAndType(uri, mimeType);
                    }

                    // The chooser title ends with the extension, or with nothing when none was
                    // found.
                    view.getContext().startActivity(Intent.createChooser(intent, "Choose an Application: for " + extension));
                }
            });
        }
    }

    /**
     * Both comparators use String.compareTo, which is case-sensitive, so ascending order puts
     * "Zeta" before "apple".
     */
    void sortAlphaetical(final boolean ascending) {
        Comparator<ESSItemModel> order;
        if (ascending) {
            order = (lhs, rhs) -> {
                // implement compare method to sort according to name (ascending)
                return lhs.name.compareTo(rhs.name);
            };
        } else {
            order = (lhs, rhs) -> {
                // implement compare method to sort according to name (descending)
                return rhs.name.compareTo(lhs.name);
            };
        }
        // Both lists take the order: the filtered one on screen, and model, so it stays after clearFiler.
        Collections.sort(model, order);
        if (searchModel != null)
            Collections.sort(searchModel, order);

        this.notifyDataSetChanged();
    }

    public void filter(String contentType) {
        // The removal is reported using the size of the list shown before searchModel is replaced.
        this.notifyItemRangeRemoved(0, getItemCount());
        searchModel = new ArrayList<ESSItemModel>();
        for (ESSItemModel inst : model) {
            // Matching is exact and case-sensitive; with no matches the filtered list is empty and
            // nothing is shown, rather than falling back to model.
            if (inst.contentType.equals(contentType)) {
                searchModel.add(inst);
            }
        }

        this.notifyDataSetChanged();
    }

    /**
     * Shows model again, in any order that sortAlphaetical applied while the filter was active.
     */
    void clearFiler() {
        searchModel = null;
        this.notifyDataSetChanged();
    }
}
