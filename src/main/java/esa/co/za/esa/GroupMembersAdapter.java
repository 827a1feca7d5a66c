/*
 * Shows a group's members in up to three sections: the owner, the invited members, and the
 * contacts. The contacts section appears only when the owner's `invited` flag is true. The invited
 * and contacts sections show at most five rows while collapsed, and a footer toggles them to their
 * full length. `Search` builds a filtered `searchModel` that counting and binding read instead of
 * `model`, until `ClearSearch` or an empty result drops it. Row checkboxes write `invited` onto
 * the member objects. They are hidden for the owner row and whenever the owner is not invited.
 */
package esa.co.za.esa;

import android.graphics.Color;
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
import com.truizlop.sectionedrecyclerview.SectionedRecyclerViewAdapter;

import esa.co.za.helpers.SnackbarHelper;
import esa.co.za.models.EventGroupFriendModel;
import esa.co.za.models.GroupMembersModel;

import java.util.ArrayList;
import java.util.Locale;

class GroupMembersAdapter
        extends SectionedRecyclerViewAdapter<GroupMembersAdapter.ViewHolderHeader, GroupMembersAdapter.ViewHolder, GroupMembersAdapter.ViewHolderFooter> {
    GroupMembersModel model;
    private GroupMembersModel searchModel;
    /**
     * When true, the matching section is collapsed to five rows. Both flags start collapsed and
     * are flipped by the footers.
     */
    private boolean showA = true;
    private boolean showB = true;
    @Override
    protected int getSectionCount() {
        // With the owner not invited, only sections 0 and 1 exist, so contacts are never shown.
        return model.owner.invited ? 3 : 2;
    }

    @Override
    protected int getItemCountForSection(int section) {
        switch (section) {
            case 0:
                return 1;
            case 1:
                // For example, 8 invited with `showA` true gives 5 rows; after the footer flips
                // `showA` it gives 8. A list of 3 gives 3 either way.
                return (showA && (searchModel == null ? model : searchModel).invited.size() > 5) ? 5 : (searchModel == null ? model : searchModel).invited.size();
            case 2:
                return (showB && (searchModel == null ? model : searchModel).contacts.size() > 5) ? 5 : (searchModel == null ? model : searchModel).contacts.size();
        }
        return 0;
    }

    @Override
    protected boolean hasFooterInSection(int section) {
        switch (section) {
            case 0:
                return false;
            case 1:
                // The footer depends only on the list having more than five entries, not on the
                // collapse flag, so "Show Less" stays reachable after expanding.
                return searchModel == null ? model.invited.size() > 5 : searchModel.invited.size() > 5;
            case 2:
                return searchModel == null ? model.contacts.size() > 5 : searchModel.contacts.size() > 5;
        }
        return false;
    }

    @Override
    protected ViewHolderHeader onCreateSectionHeaderViewHolder(ViewGroup parent, int viewType) {
        View inflatedView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_header_members, parent, false);
        return new ViewHolderHeader((ConstraintLayout) inflatedView);
    }

    @Override
    protected ViewHolderFooter onCreateSectionFooterViewHolder(ViewGroup parent, int viewType) {
        View inflatedView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_footer_members, parent, false);
        return new ViewHolderFooter((ConstraintLayout) inflatedView);
    }

    @Override
    protected ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        View inflatedView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_friend_members, parent, false);
        // `viewType` here is the section number (see `getSectionItemViewType`), which the holder
        // uses to hide the checkbox on the owner row.
        return new ViewHolder((ConstraintLayout) inflatedView, model.owner.invited, viewType);
    }

    @Override
    protected void onBindSectionHeaderViewHolder(ViewHolderHeader holder, int section) {
        switch (section) {
            case 0:
                holder.header.setText(R.string.owner);
                break;
            case 1:
                // The count comes from the full `model`, so during a search it still shows the
                // total number invited rather than the number of matches.
                holder.header.setText(String.format(Locale.ENGLISH, "%d Invited", model.invited.size()));
                break;
            case 2:
                holder.header.setText(R.string.contacts);
                break;
        }
    }

    @Override
    protected void onBindSectionFooterViewHolder(ViewHolderFooter holder, int section) {
        switch (section) {
            case 1:
                // The label names the action a click will take. The click flips the flag and
                // rebinds every row, which changes both the row count and the label.
                holder.footer.setText(showA ? "Show Everyone" : "Show Less");
                holder.footer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showA = !showA;
                        notifyDataSetChanged();
                    }
                });
                break;
            case 2:
                holder.footer.setText(showB ? "Show Everyone" : "Show Less");
                holder.footer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showB = !showB;
                        notifyDataSetChanged();
                    }
                });
                break;
        }
    }

    @Override
    protected void onBindItemViewHolder(GroupMembersAdapter.ViewHolder holder, int section, int position) {
        // Stays null for any section other than 0 to 2, and the check below skips binding in that
        // case.
        EventGroupFriendModel member = null;
        switch (section) {
            case 0:
                member = model.owner;
                break;
            case 1:
                member = (searchModel == null ? model : searchModel).invited.get(position);
                break;
            case 2:
                member = (searchModel == null ? model : searchModel).contacts.get(position);
                break;
        }
        // item is set before setChecked because the holder's listener writes the checked state
        // into item. In this order it writes the same value back into the same member.
        holder.item = member;
        if (member != null) {
            holder.pic.setImageURI(Uri.parse(member.imgUrl == null ? "" : member.imgUrl));
            holder.name.setText(member.name);
            // When the checkbox is visible, this fires the holder's listener. Because of the order
            // above, it only writes the member's own value back.
            holder.check.setChecked(member.invited);
        }
    }

    /**
     * Matching is a case-insensitive substring test on names. When nothing matches in either list,
     * searchModel is reset to null, the full lists are shown again and a warning is shown.
     */
    public void Search(String query, View view) {
        // The query is lowercased once so each name needs only one lowercase conversion.
        query = query.toLowerCase();
        // Each call starts a new filter from the full `model`, so one search does not narrow the
        // previous one. The filtered lists hold the same member objects, so checkbox changes still
        // reach `model`.
        searchModel = new GroupMembersModel();
        searchModel.invited = new ArrayList<>();
        searchModel.contacts = new ArrayList<>();
        if (model.invited != null)
            for (EventGroupFriendModel invited : model.invited)
                if (invited.name.toLowerCase().contains(query))
                    searchModel.invited.add(invited);
        if (model.contacts != null)
            for (EventGroupFriendModel contact : model.contacts)
                if (contact.name.toLowerCase().contains(query))
                    searchModel.contacts.add(contact);
        // With no matches in either list, the adapter returns to showing the full lists instead of
        // empty sections.
        if (searchModel.invited.size() == 0 && searchModel.contacts.size() == 0) {
            searchModel = null;
            notifyDataSetChanged();
            SnackbarHelper.CreateWarning(view, view.getContext(), "No results found");
        } else {
            notifyDataSetChanged();
        }
    }

    /**
     * Does nothing when no search is active. Only the filtered lists built by `Search` are
     * cleared; `model`'s own lists are left intact.
     */
    void ClearSearch() {
        if (searchModel != null) {
            searchModel.invited.clear();
            searchModel.contacts.clear();
            searchModel = null;
            notifyDataSetChanged();
        }
    }

    @Override
    protected int getSectionItemViewType(int section, int position) {
        // Using the section as the view type keeps owner, invited and contact rows in separate
        // recycle pools. This matters because a holder's checkbox visibility is fixed when it is
        // created.
        return section;
    }

    GroupMembersAdapter(GroupMembersModel model) {
        this.model = model;
    }

    /**
     * Header and footer both look up `txtSection`, but each in its own layout.
     */
    static class ViewHolderFooter extends RecyclerView.ViewHolder {
        TextView footer;

        ViewHolderFooter(ConstraintLayout itemView) {
            super(itemView);
            footer = itemView.findViewById(R.id.txtSection);
        }
    }

    static class ViewHolderHeader extends RecyclerView.ViewHolder {
        TextView header;

        ViewHolderHeader(ConstraintLayout itemView) {
            super(itemView);
            header = itemView.findViewById(R.id.txtSection);
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public EventGroupFriendModel item;
        public SimpleDraweeView pic;
        public TextView name;
        public CheckBox check;

        /**
         * `invited` is the owner's flag at creation time. If the owner is not invited, or the row
         * is the owner's, the checkbox is hidden and gets no listener, so it can never change a
         * member.
         */
        public ViewHolder(ConstraintLayout itemView, boolean invited, final int section) {
            super(itemView);
            pic = itemView.findViewById(R.id.floatingActionButton3);
            // A grey fill is shown while the image loads and if loading fails.
            pic.getHierarchy().setPlaceholderImage(R.color.defaultGrey);
            pic.getHierarchy().setFailureImage(R.color.defaultGrey);
            name = itemView.findViewById(R.id.txtName);
            name.setTextColor(Color.BLACK);
            check = itemView.findViewById(R.id.checkBox2);
            if (!invited || section == 0) {
                check.setVisibility(View.GONE);
            } else {
                check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // `item` is null until the first bind, so an early check event is ignored.
                        if (item != null) item.invited = isChecked;
                    }
                });
            }
        }
    }
}
