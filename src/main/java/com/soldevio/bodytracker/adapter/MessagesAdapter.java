/*
 * Lists Message objects in a RecyclerView, showing each title and text in fonts passed in by the
 * caller. Each bind copies the message's id and new flag into the holder and colors the row by
 * that flag. A tap reports the holder's current adapter position and the copied id to the
 * ClickListener.
 */
package com.soldevio.bodytracker.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.soldevio.bodytracker.R;
import com.soldevio.bodytracker.helper.Message;

import java.util.ArrayList;

public class MessagesAdapter extends RecyclerView.Adapter<MessagesAdapter.ViewHolder> {

    private ClickListener clickListener;
    private Context mContext;
    private int colorSecondary;
    private int colorHelp;
    private int colorHint;
    private Typeface fontBold;
    private Typeface fontLight;
    private ArrayList<Message> messages;

    public MessagesAdapter(Context context, Typeface fontBold, Typeface fontLight, ArrayList<Message> messages) {
        this.mContext = context;
        this.messages = messages;
        this.fontBold = fontBold;
        this.fontLight = fontLight;

        this.colorSecondary = ContextCompat.getColor(mContext, R.color.color_text_secondary);
        this.colorHelp = ContextCompat.getColor(mContext, R.color.color_text_help);
        this.colorHint = ContextCompat.getColor(mContext, R.color.color_text_hint);
    }

    /**
     * Only swaps the list reference. The caller must call a notify method for the rows to redraw,
     * and until then binds read the new list with the old count.
     */
    public void setMessages(ArrayList<Message> messages) {
        this.messages = messages;
    }

    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.recyclerview_item_message, parent, false);
        return new ViewHolder(view);
    }

    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.itemTitle.setText(messages.get(position).getTitle());
        holder.itemMessage.setText(messages.get(position).getMessage());
        holder.isNew = messages.get(position).getIsNew();
        holder.id = messages.get(position).getId();
        // New messages use the stronger pair, a secondary-colored title and help-colored text.
        // Read messages step down to a help-colored title and hint-colored text.
        if (holder.isNew) {
            holder.itemTitle.setTextColor(colorSecondary);
            holder.itemMessage.setTextColor(colorHelp);
        } else {
            holder.itemTitle.setTextColor(colorHelp);
            holder.itemMessage.setTextColor(colorHint);
        }
    }

    public int getItemCount() {
        return messages.size();
    }

    public void setOnItemClickListener(ClickListener clickListener) {
        // It must be set before the first tap.
        this.clickListener = clickListener;
    }

    public interface ClickListener {
        void onItemClick(int position, View v, int id);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView itemTitle;
        private TextView itemMessage;
        private boolean isNew;
        private int id;

        public ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            itemTitle = itemView.findViewById(R.id.itemTitle);
            itemTitle.setTypeface(fontBold);
            itemMessage = itemView.findViewById(R.id.itemMessage);
            itemMessage.setTypeface(fontLight);
        }

        /**
         * getAdapterPosition gives the row's current index even after moves. It returns
         * RecyclerView.NO_POSITION (-1) in some states, for example while the row is being
         * removed, so the listener may receive -1.
         */
        public void onClick(View v) {
            clickListener.onItemClick(getAdapterPosition(), v, id);
        }
    }

}
