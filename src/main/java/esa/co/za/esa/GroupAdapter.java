/*
 * Lists groups in two sections, business then social, each under its own header row. The rows come
 * from a filtered copy made by Search when one exists, otherwise from the full model. With B
 * business and S social groups, position 0 is the business header, 1..B are business groups, B+1
 * is the social header and B+2..B+S+1 are social groups. getItemCount, getItemViewType,
 * onBindViewHolder and the click handlers all depend on this mapping. Tapping a group opens
 * GroupActivity with its details. Social rows have a remove button that, once confirmed, calls the
 * server's delete endpoint on a background thread and, on success, drops the group from both lists
 * on the main thread.
 */
package esa.co.za.esa;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;

import esa.co.za.helpers.SnackbarHelper;
import esa.co.za.models.GroupListOutputModel;
import esa.co.za.models.GroupModels;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

class GroupAdapter extends RecyclerView.Adapter<GroupAdapter.ViewHolder> {
    /**
     * Non-null only while a search has matches; every index calculation then reads this instead of
     * model, and null means the full lists are shown.
     */
    private GroupListOutputModel searchModel;
    /**
     * Both businessGroups and socialGroups must be non-null, since every count and index reads
     * them.
     */
    GroupListOutputModel model;

    GroupAdapter(GroupListOutputModel model) {
        this.model = model;
    }

    @Override
    public GroupAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 0 from getItemViewType marks a header row. Both layouts are cast to
        // ConstraintLayout, so each layout's root must be one.
        if( viewType == 0 ) {
            ConstraintLayout view = (ConstraintLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cell_header, parent, false);

            return new GroupAdapter.ViewHolder(view);
        }
        else {
            // create a new view
            ConstraintLayout view = (ConstraintLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cell_group, parent, false);

            return new GroupAdapter.ViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(final GroupAdapter.ViewHolder holder, final int position) {
        // Position 0 gets the business label. Position B+1 gets the social label; for example,
        // with 3 business groups, position 4 is the social header.
        if(position == 0)
            ((TextView)holder.mCard.findViewById(R.id.txtSection)).setText(R.string.business);
        else if( searchModel == null && position == model.businessGroups.size() + 1 || searchModel != null && position == searchModel.businessGroups.size() + 1)
            ((TextView)holder.mCard.findViewById(R.id.txtSection)).setText(R.string.social);
        else {
            // The listener is set again on every bind, and the row's position is resolved when the
            // click happens.
            holder.mCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(v.getContext(), GroupActivity.class);
                    int groupPos = holder.getAdapterPosition();

                    GroupModels group;

                    if( searchModel == null ) {
                        // The header rows shift the indexes. For example, with B=3, positions 1..3
                        // map to businessGroups 0..2, and position 5 maps to socialGroups 5-3-2=0.
                        if (groupPos <= model.businessGroups.size()) {
                            group = model.businessGroups.get(groupPos - 1);
                        } else
                            group = model.socialGroups.get(groupPos - model.businessGroups.size() - 2);
                    }
                    else {
                        if (groupPos <= searchModel.businessGroups.size()) {
                            group = searchModel.businessGroups.get(groupPos - 1);
                        } else
                            group = searchModel.socialGroups.get(groupPos - searchModel.businessGroups.size() - 2);
                    }


                    // The group's fields go to GroupActivity as extras, so it can show the group
                    // without loading it again.
                    intent.putExtra("groupID", group.groupID);
                    intent.putExtra("title", group.title);
                    intent.putExtra("description", group.description);
                    intent.putExtra("isBusiness", group.isBusiness);
                    intent.putExtra("logoURL", group.logoURL);
                    intent.putExtra("coverURL", group.coverImageURL);
                    intent.putExtra("isOwner", group.isOwner);
                    intent.putExtra("memberCount", group.memberCount);

                    v.getContext().startActivity(intent);
                }
            });

            final SimpleDraweeView imgGroup = holder.mCard.findViewById(R.id.floatingActionButton3);
            final TextView tGroup = holder.mCard.findViewById(R.id.txtName);

            // Uses the same B boundary as the click handler: positions 1..B are business rows, and
            // every later non-header position is a social row.
            if( searchModel == null && position <= model.businessGroups.size() || searchModel != null && position <= searchModel.businessGroups.size()) {
                GroupModels group;

                if( searchModel == null)
                    group = model.businessGroups.get( position - 1);
                else
                    group = searchModel.businessGroups.get( position - 1);

                imgGroup.getHierarchy().setPlaceholderImage(R.drawable.menu_business);
                imgGroup.getHierarchy().setFailureImage(R.drawable.menu_business);

                // The placeholder and failure images set just above stand in while the logo loads
                // or if it fails to load.
                imgGroup.setImageURI(group.logoURL);

                // Owned groups get a trailing " *", so "Sales" shows as "Sales *".
                if(group.isOwner)
                    tGroup.setText(String.format("%s *", group.title));
                else
                    tGroup.setText(group.title);

                FloatingActionButton btnRemove = holder.mCard.findViewById(R.id.floatingActionButton5);
                // INVISIBLE hides the button but keeps its space. The call is needed because a
                // recycled social row may have shown it.
                btnRemove.setVisibility(View.INVISIBLE);
            }
            else {
                final GroupModels group;

                if( searchModel == null)
                    group = model.socialGroups.get( position - model.businessGroups.size() - 2);
                else
                    group = searchModel.socialGroups.get( position - searchModel.businessGroups.size() - 2);

                imgGroup.getHierarchy().setPlaceholderImage(R.drawable.menu_social);
                imgGroup.getHierarchy().setFailureImage(R.drawable.menu_social);

                imgGroup.setImageURI(group.logoURL);

                if(group.isOwner)
                    tGroup.setText(String.format("%s *", group.title));
                else
                    tGroup.setText(group.title);

                final FloatingActionButton btnRemove = holder.mCard.findViewById(R.id.floatingActionButton5);
                // Shown explicitly because a recycled business row may have hidden it.
                btnRemove.show();
                btnRemove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(btnRemove.getContext());

                        builder.setTitle("Remove Group")
                                .setMessage("Are you sure?");

                        builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The position and the group are worked out again when the user
                                // confirms, so the group removed is the one at this row now, not
                                // the one bound earlier.
                                final int groupPos = holder.getAdapterPosition();

                                final GroupModels group;

                                if( searchModel == null)
                                    group = model.socialGroups.get( groupPos - model.businessGroups.size() - 2);
                                else
                                    group = searchModel.socialGroups.get( groupPos - searchModel.businessGroups.size() - 2);

                                // The delete request blocks, so it runs off the main thread like
                                // the friend list request.
                                AsyncTask.execute(new Runnable() {//THREADING! THIS IS A LONG CONNECTION
                                    @Override
                                    public void run() {
                                        try {
                                            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(btnRemove.getContext());

                                            URL url;
                                            HttpURLConnection urlConnection;
                                            // The path holds the employee ID and then the group
                                            // ID; the employee ID is -1 if none was stored.
                                            url = new URL( btnRemove.getContext().getString(R.string.api_url) + String.format(Locale.ENGLISH, "api/groups/delete/%1d/%1d", pref.getLong("employeeID", -1), group.groupID));
                                            urlConnection = (HttpURLConnection) url.openConnection();
                                            urlConnection.setRequestMethod("GET");
                                            urlConnection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((pref.getLong("employeeID", -1) + ":" + ESAApplication.myContext.getString(R.string.auth_key)).getBytes(), Base64.NO_WRAP));

                                            // Created before the status check so every branch
                                            // below can post UI work back to the main thread.
                                            Handler handler = new Handler(imgGroup.getContext().getMainLooper());

                                            int code = urlConnection.getResponseCode();
                                            // Any status of 400 or above ends the task. A 401 also
                                            // clears "remember" and shows the logout dialog; other
                                            // codes give no feedback.
                                            if(code >= 400)
                                            {
                                                if(code == 401)
                                                {
                                                    SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(ESAApplication.myContext).edit();
                                                    edit.putBoolean("remember", false);
                                                    edit.apply();

                                                    handler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            AlertDialog.Builder builder = new AlertDialog.Builder(holder.itemView.getContext());
                                                            builder.setMessage("You are unauthorised! You will be logged out.")
                                                                    .setTitle("Authorisation Error")
                                                                    .setPositiveButton("OK", null)
                                                                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                                        @Override
                                                                        public void onDismiss(DialogInterface dialog) {
                                                                            Intent intent = new Intent(ESAApplication.myContext, LoginActivity.class);
                                                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                                                                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                                                            holder.itemView.getContext().startActivity(intent);
                                                                        }
                                                                    });

                                                            builder.show();
                                                        }
                                                    });

                                                }

                                                return;
                                            }

                                            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                                            // The body is read as a single JSON boolean: true
                                            // means the group was removed, and false shows the
                                            // connection warning.
                                            final Boolean output = new Gson().fromJson(bufferedReader, Boolean.class);
                                            bufferedReader.close();

                                            if( output )
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // searchModel's lists hold the same objects that
                                                        // Search copied from model, so remove(Object) finds
                                                        // the group in both. notifyDataSetChanged then
                                                        // redraws everything, because the social header and
                                                        // every later position may have shifted.
                                                        model.socialGroups.remove(group);
                                                        if( searchModel != null)
                                                            searchModel.socialGroups.remove(group);

                                                        notifyDataSetChanged();

                                                        // The snackbar gets a light background and black
                                                        // text.
                                                        Snackbar mySnackbar = Snackbar.make(btnRemove, "Group has been successfully removed", Snackbar.LENGTH_LONG);
                                                        View view = mySnackbar.getView();
                                                        view.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.cardview_light_background));
                                                        TextView tv = view.findViewById(R.id.snackbar_text);
                                                        tv.setTextColor( holder.itemView.getContext().getResources().getColor(R.color.black));
                                                        mySnackbar.setAction("Action", null).show();
                                                        mySnackbar.show();
                                                    }
                                                });
                                            else
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        SnackbarHelper.CreateWarning_Connection(holder.itemView, holder.itemView.getContext());
                                                    }
                                                });
                                        } catch ( final Exception e ) {//***CATCHES CONNECTION EXCEPTION ***
                                            Handler handler = new Handler(imgGroup.getContext().getMainLooper());
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    AlertDialog.Builder builder = new AlertDialog.Builder(btnRemove.getContext());
                                                    builder.setMessage("There was an error removing this group. (Exact error message will be displayed when server error codes are finalized)")
                                                            .setTitle("Remove Group Error")
                                                            .setPositiveButton("OK", null);

                                                    builder.show();
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                        });

                        // Cancelling only dismisses the dialog; no request is sent.
                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                        builder.show();
                    }
                });
            }
        }
    }

    @Override
    public int getItemCount() {
        // The +2 counts the two headers, so with empty lists the adapter still shows two rows,
        // both headers.
        if( searchModel == null )
            return model.businessGroups.size() + model.socialGroups.size() + 2;//biz + social + header for each
        else
            return searchModel.businessGroups.size() + searchModel.socialGroups.size() + 2;//biz + social + header for each
    }

    @Override
    public int getItemViewType(int position){
        // Header positions are 0 and B+1, taken from whichever list is shown.
        if( searchModel == null && (position == 0 || position == model.businessGroups.size() + 1) )
            return 0;//header
        else if( searchModel != null && (position == 0 || position == searchModel.businessGroups.size() + 1) )
            return 0;
        else
            return 1;//groups
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ConstraintLayout mCard;

        public ViewHolder(ConstraintLayout card) {
            super(card);
            mCard = card;
        }
    }

    /**
     * Keeps the groups whose title contains the search text, ignoring case and keeping their
     * order; an empty search matches every group. If nothing matches, searchModel goes back to
     * null, the full lists show again and "No results found" is displayed.
     */
    public void Search( String search, View view)
    {
        search = search.toLowerCase();

        searchModel = new GroupListOutputModel();
        searchModel.businessGroups = new ArrayList<>();
        searchModel.socialGroups = new ArrayList<>();

        for( GroupModels temp : model.businessGroups )
            if( temp.title.toLowerCase().contains(search))
                searchModel.businessGroups.add(temp);

        for( GroupModels temp : model.socialGroups )
            if( temp.title.toLowerCase().contains(search))
                searchModel.socialGroups.add(temp);

        if( searchModel.businessGroups.size() == 0 && searchModel.socialGroups.size()== 0) {
            searchModel = null;
            notifyDataSetChanged();

            SnackbarHelper.CreateWarning(view, view.getContext(), "No results found");
        }
        else
            notifyDataSetChanged();
    }

    /**
     * Does nothing when no search is active. Clearing the filtered lists does not touch model,
     * because they are separate ArrayLists that only share the group objects.
     */
    void ClearSearch()
    {
        if( searchModel != null ) {
            searchModel.businessGroups.clear();
            searchModel.socialGroups.clear();
            searchModel = null;
            notifyDataSetChanged();
        }
    }
}
