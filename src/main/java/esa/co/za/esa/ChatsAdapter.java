package esa.co.za.esa;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import esa.co.za.helpers.DateHelper;
import esa.co.za.models.ChatModel;

import java.util.ArrayList;

/**
 * The messages of one conversation. Own messages (written by employeeID) are shown on the right,
 * the friend's on the left. InChatActivity adds sent messages to model itself.
 */
class ChatsAdapter extends RecyclerView.Adapter<ChatsAdapter.ViewHolder> {

    static final int FRIEND = 0, MINE = 1;

    long employeeID;
    ArrayList<ChatModel> model;

    ChatsAdapter(long employeeID, ArrayList<ChatModel> model) {
        this.employeeID = employeeID;
        this.model = model == null ? new ArrayList<ChatModel>() : model;
    }

    @Override
    public int getItemViewType(int position) {
        return model.get(position).employeeID == employeeID ? MINE : FRIEND;
    }

    @Override
    public ChatsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(viewType == MINE ? R.layout.cell_chat_mine : R.layout.cell_chat_friend, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ChatsAdapter.ViewHolder holder, int position) {
        ChatModel chat = model.get(position);
        holder.txtChat.setText(chat.message);
        holder.txtTime.setText(DateHelper.TimeAgoFull(holder.itemView.getContext(), chat.date));
    }

    @Override
    public int getItemCount() {
        return model.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView txtChat, txtTime;

        public ViewHolder(View view) {
            super(view);
            txtChat = view.findViewById(R.id.txtChat);
            txtTime = view.findViewById(R.id.txtTime);
        }
    }
}
