/*
 * Lists content categories in a RecyclerView, each cell loading its icon from a URL and showing
 * its name; tapping a cell opens ESSActivity for that category. It uses the same cell layout and
 * the same model/searchModel switch as the item adapter. searchModel is private and never assigned
 * here, so model is always what is shown.
 */
package esa.co.za.esa;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import esa.co.za.models.ESSCategotyModel;

import java.util.ArrayList;

class ESSItemSubAdapter extends RecyclerView.Adapter<ESSItemSubAdapter.ViewHolder> {

    ArrayList<ESSCategotyModel> model;
    private ArrayList<ESSCategotyModel> searchModel;

    ESSItemSubAdapter(ArrayList<ESSCategotyModel> model) {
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


        ESSCategotyModel item = null;

        if (searchModel != null)
            item = searchModel.get(position);
        else
            item = model.get(position);

        // Kept on the holder so the click listener knows which category was tapped.
        holder.item = item;

        // Image view
        holder.imgESS.setImageURI(item.iconURL);

        // Text name
        holder.txtName.setText(item.name);
    }

    @Override
    public int getItemCount() {
        if (searchModel != null)
            return searchModel.size();
        else
            return model.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        ESSCategotyModel item;

        SimpleDraweeView imgESS;
        TextView txtName;

        public ViewHolder(LinearLayout v) {

            super(v);

            imgESS = v.findViewById(R.id.img_ess);
            txtName = v.findViewById(R.id.txt_title);

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {


                    Intent i = new Intent(view.getContext(), ESSActivity.class);
                    i.putExtra("categoryID", item.contentCategoryID);
                    // Sends the name as the TextView's CharSequence, the text shown in the tapped
                    // cell.
                    i.putExtra("categoryName", txtName.getText());
                    // The same category ID is sent under both the category and parent keys.
                    i.putExtra("parentCategoryID", item.contentCategoryID);
                    view.getContext().startActivity(i);
                }
            });
        }
    }
}
