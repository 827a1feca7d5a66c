/*
 * Shows an event's people in a sectioned list: an owner row, then attending, pending and declined
 * members, plus a fifth contacts section only when the owner is attending. Each member section
 * shows at most five rows until its footer flips that section's flag, and the footer appears only
 * when the list has more than five entries. Search builds a filtered copy, searchModel, which
 * replaces model as the row source for counts, footers and binding while it is non-null;
 * ClearSearch drops it. Item holders get their section as the view type and, when the owner
 * attends, a checkbox whose listener writes attending and pending flags onto the bound member
 * object.
 */
package esa.co.za.esa;

import android.graphics.Color;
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
import esa.co.za.models.EventGroupFriendExtModel;
import esa.co.za.models.EventMembersModel;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Type arguments are, in order, the header, item and footer holders; sections 0 to 4 are owner,
 * attending, pending, declined and contacts throughout the adapter.
 */
class EventMembersAdapter extends SectionedRecyclerViewAdapter<EventMembersAdapter.ViewHolderHeader, EventMembersAdapter.ViewHolder, EventMembersAdapter.ViewHolderFooter> {
    /**
     * One collapse flag for each of sections 1 to 4: true limits the section to five rows. They
     * start true, are flipped only by footer clicks, and are not reset by Search or ClearSearch.
     */
    private boolean showA=true,showB=true,showC=true,showD=true;
    /**
     * Full data; owner must be non-null because getSectionCount, item binding and holder creation
     * all read owner.attending.
     */
    EventMembersModel model;
    /**
     * Null means no filter is active; otherwise it holds the rows that matched the last Search.
     */
    private EventMembersModel searchModel;
    EventMembersAdapter(EventMembersModel model) {
        this.model = model;
    }

    @Override
    protected int getSectionCount() {
        // With the owner not attending the count is 4, so section 4 (contacts) is never asked for
        // and contacts never appear.
        return model.owner.attending?5:4;
    }

    @Override
    protected int getItemCountForSection(int section) {
        // Section 0 always has one row, the owner, which onBindItemViewHolder draws from
        // model.owner.
        switch (section){
            case 0:
                return 1;
            case 1:
                // Example: 12 attendees with showA true gives 5 rows; after a footer tap sets
                // showA false it gives 12; with 3 attendees it gives 3 whatever the flag.
                if(showA&&(searchModel==null?model.attendees.size():searchModel.attendees.size())>5){
                    return 5;
                }
                return searchModel==null?model.attendees.size():searchModel.attendees.size();
            case 2:
                if(showB&&(searchModel==null?model.pending.size():searchModel.pending.size())>5){
                    return 5;
                }
                return searchModel==null?model.pending.size():searchModel.pending.size();
            case 3:
                if(showC&&(searchModel==null?model.declined.size():searchModel.declined.size())>5){
                    return 5;
                }
                return searchModel==null?model.declined.size():searchModel.declined.size();
            case 4:
                if(showD&&(searchModel==null?model.contacts.size():searchModel.contacts.size())>5){
                    return 5;
                }
                return searchModel==null?model.contacts.size():searchModel.contacts.size();
            default:
                return 0;
        }
    }

    @Override
    protected boolean hasFooterInSection(int section) {
        switch (section){
            case 0:
                return false;
            case 1:
                // Uses the same source as the row counts, so a search that leaves five or fewer
                // matches also hides the toggle.
                return searchModel==null?model.attendees.size()>5:searchModel.attendees.size()>5;
            case 2:
                return searchModel==null?model.pending.size()>5:searchModel.pending.size()>5;
            case 3:
                return searchModel==null?model.declined.size()>5:searchModel.declined.size()>5;
            case 4:
                return searchModel==null?model.contacts.size()>5:searchModel.contacts.size()>5;
            default:
                return false;
        }
    }

    @Override
    protected ViewHolderHeader onCreateSectionHeaderViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the view itself; the cast requires
        // the layout's root to be a ConstraintLayout.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_header_members, parent, false);
        return new ViewHolderHeader((ConstraintLayout) view);
    }

    @Override
    protected ViewHolderFooter onCreateSectionFooterViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_footer_members, parent, false);
        return new ViewHolderFooter((ConstraintLayout) view);
    }

    @Override
    protected ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_friend_members, parent, false);
        // viewType is the section, from getSectionItemViewType, so each holder fixes its checkbox
        // behaviour once; RecyclerView reuses a holder only for the same view type, so that
        // section stays correct.
        return new ViewHolder((ConstraintLayout) view, model.owner.attending,viewType);
    }

    @Override
    protected void onBindSectionHeaderViewHolder(ViewHolderHeader holder, int section) {
        switch (section){
            case 0:
                holder.header.setText(R.string.owner);
                break;
            case 1:
                // Counts come from the full model, so headers keep showing unfiltered totals while
                // a search is active.
                holder.header.setText(String.format(Locale.ENGLISH,"%d attending",model.attendees.size()));
                break;
            case 2:
                holder.header.setText(String.format(Locale.ENGLISH,"%d pending",model.pending.size()));
                break;
            case 3:
                holder.header.setText(String.format(Locale.ENGLISH,"%d declined",model.declined.size()));
                break;
            case 4:
                holder.header.setText(R.string.contacts);
                break;
        }
    }

    @Override
    protected void onBindSectionFooterViewHolder(ViewHolderFooter holder, int section) {
        switch (section){
            case 1:
                // The label reads "Show Everyone" while collapsed. A new listener is set on every
                // bind because footer holders are reused across sections; notifyDataSetChanged
                // rebinds everything so both the row count and this label follow the new flag.
                holder.footer.setText(showA?"Show Everyone":"Show Less");
                holder.footer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showA=!showA;
                        notifyDataSetChanged();
                    }
                });
                break;
            case 2:
                holder.footer.setText(showB?"Show Everyone":"Show Less");
                holder.footer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showB=!showB;
                        notifyDataSetChanged();
                    }
                });
                break;
            case 3:
                holder.footer.setText(showC?"Show Everyone":"Show Less");
                holder.footer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showC=!showC;
                        notifyDataSetChanged();
                    }
                });
                break;
            case 4:
                holder.footer.setText(showD?"Show Everyone":"Show Less");
                holder.footer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showD=!showD;
                        notifyDataSetChanged();
                    }
                });
                break;
        }
    }

    @Override
    protected void onBindItemViewHolder(ViewHolder holder, int section, int position) {
        // Section 0 has no member entry, so member stays null and the else branch renders the owner
        // instead.
        EventGroupFriendExtModel member=null;
        switch (section){
            case 1:
                // position is the index within the section, taken from whichever source the row
                // counts used.
                member=(searchModel==null?model:searchModel).attendees.get(position);
                break;
            case 2:
                member=(searchModel==null?model:searchModel).pending.get(position);
                break;
            case 3:
                member=(searchModel==null?model:searchModel).declined.get(position);
                break;
            case 4:
                member=(searchModel==null?model:searchModel).contacts.get(position);
                break;
        }
        // Set before any setChecked call below, so a change event the listener handles is applied
        // to the member now shown, not the one this holder showed before.
        holder.item=member;
        if(member!=null){
            holder.name.setText(member.name);
            holder.image.setImageURI(member.imgUrl);
            // A null flag counts as unchecked: attending rows are ticked when attending is TRUE,
            // and pending and contacts rows when pending is TRUE.
            if(model.owner.attending){
                holder.check.setVisibility(View.VISIBLE);
                switch (section){
                    case 1:
                        holder.check.setChecked(member.attending!=null&&member.attending);
                        break;
                    case 2:
                        holder.check.setChecked(member.pending!=null&&member.pending);
                        break;
                    case 3:
                        // Declined rows never show a checkbox.
                        holder.check.setVisibility(View.GONE);
                        break;
                    case 4:
                        holder.check.setChecked(member.pending!=null&&member.pending);
                        break;
                }
            }else{
                holder.check.setVisibility(View.GONE);
            }
        }else{
            // Only the owner row reaches here; its holder was created with section 0, so its
            // checkbox is already hidden.
            holder.image.setImageURI(model.owner.imgUrl);
            holder.name.setText(model.owner.name);
        }
    }

    public void Search(String query, View view) {
        // Lower-casing both sides makes matching a case-insensitive substring test; an empty query
        // matches every name.
        query=query.toLowerCase();
        // Fresh lists on each call replace earlier results instead of adding to them. They hold
        // the same member objects as model, so checkbox changes made during a search land on the
        // originals.
        searchModel=new EventMembersModel();
        searchModel.attendees=new ArrayList<>();
        searchModel.pending=new ArrayList<>();
        searchModel.declined=new ArrayList<>();
        searchModel.contacts=new ArrayList<>();
        // A null source list is skipped, leaving its filtered list empty.
        if(model.attendees!=null){
            for (EventGroupFriendExtModel r:model.attendees) {
                if(r.name.toLowerCase().contains(query)){
                    searchModel.attendees.add(r);
                }
            }
        }
        if(model.pending!=null){
            for (EventGroupFriendExtModel r:model.pending) {
                if(r.name.toLowerCase().contains(query)){
                    searchModel.pending.add(r);
                }
            }
        }
        if(model.declined!=null){
            for (EventGroupFriendExtModel r:model.declined) {
                if(r.name.toLowerCase().contains(query)){
                    searchModel.declined.add(r);
                }
            }
        }
        if(model.contacts!=null){
            for (EventGroupFriendExtModel r:model.contacts) {
                if(r.name.toLowerCase().contains(query)){
                    searchModel.contacts.add(r);
                }
            }
        }
        // When nothing matches, the filter is dropped and the full lists are shown again, with a
        // warning.
        if(searchModel.attendees.size()==0&&searchModel.pending.size()==0&&searchModel.declined.size()==0&&searchModel.contacts.size()==0){
            // Example: query "zz" matching nobody in any list sets searchModel back to null, so
            // every section shows model again before the warning appears.
            searchModel=null;
            notifyDataSetChanged();
            SnackbarHelper.CreateWarning(view,view.getContext(),"No results found");
        }else{
            notifyDataSetChanged();
        }
    }
    void ClearSearch() {
        if(searchModel!=null){
            // Does nothing when no search is active, so it triggers no needless full refresh.
            searchModel.attendees.clear();
            searchModel.pending.clear();
            searchModel.declined.clear();
            searchModel.contacts.clear();
            searchModel=null;
            notifyDataSetChanged();
        }
    }

    // The section index doubles as the item view type so item holders know their section.
    @Override
    protected int getSectionItemViewType(int section, int position) {
        return section;
    }

    /**
     * Looks up txtSection inside the header layout.
     */
    static class ViewHolderHeader extends RecyclerView.ViewHolder{
        TextView header;
        ViewHolderHeader(ConstraintLayout view) {
            super(view);
            header=view.findViewById(R.id.txtSection);
        }
    }
    /**
     * The footer layout also uses the id txtSection for its clickable label.
     */
    static class ViewHolderFooter extends RecyclerView.ViewHolder {
        TextView footer;
        ViewHolderFooter(ConstraintLayout view) {
            super(view);
            footer=view.findViewById(R.id.txtSection);
        }
    }
    /**
     * Holds one member row; item is the member currently bound, and the checkbox listener reads it
     * on every change.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView name;
        SimpleDraweeView image;
        public CheckBox check;
        public EventGroupFriendExtModel item;

        public ViewHolder(ConstraintLayout view, boolean attending, final  int section) {
            super(view);
            name = view.findViewById(R.id.txtName);
            // Name text is set to black in code, whatever colour the layout gives it.
            name.setTextColor(Color.BLACK);
            image = view.findViewById(R.id.floatingActionButton3);
            check = view.findViewById(R.id.checkBox2);
            // The listener exists only when the owner attends and the row is not the owner;
            // otherwise the checkbox stays hidden for this holder's whole life.
            if(attending&&section!=0){
                check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Changes are ignored while no member is bound.
                        if(item!=null){
                            switch (section){
                                case 1:
                                    // In the attending section, ticking marks the member attending
                                    // and not pending; unticking sets both flags to null.
                                    if(isChecked) {
                                        item.attending = true;
                                        item.pending=false;
                                    } else {
                                        item.attending = null;
                                        item.pending = null;
                                    }
                                    break;
                                // Pending and contacts rows behave alike: ticking marks the member
                                // pending with attending null, and unticking sets both to null.
                                // Section 3 has no case here, so nothing is written for declined
                                // rows.
                                case 2:
                                    if(isChecked) {
                                        item.attending = null;
                                        item.pending = true;
                                    } else {
                                        item.attending = null;
                                        item.pending = null;
                                    }
                                    break;
                                case 4:
                                    if(isChecked) {
                                        item.attending = null;
                                        item.pending = true;
                                    } else {
                                        item.attending = null;
                                        item.pending = null;
                                    }
                                    break;
                            }
                        }

                    }
                });
            }else{
                check.setVisibility(View.GONE);
            }
        }
    }
}
