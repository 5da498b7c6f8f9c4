/*
 * Shows database field rows from a Cursor in a RecyclerView, one row per cursor row. setCursor
 * swaps the data and redraws, and until a cursor is set the list is empty. Each bind moves the
 * cursor to the row's position, copies its columns into the holder, and sets the name, type label
 * and color. A tap passes every copied column to the ClickListener, so the listener never has to
 * touch the cursor. onItemMove lets a drag helper animate reordering.
 */
package com.soldevio.bodytracker.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.soldevio.bodytracker.R;
import com.soldevio.bodytracker.model.TrackerLab;

public class FieldsDataAdapter extends RecyclerView.Adapter<FieldsDataAdapter.ViewHolder> {

    private ClickListener clickListener;
    private Context mContext;
    private Cursor mCursor;
    private Typeface fontLight;
    private Typeface fontBold;
    private int category;
    private int colorSecondary;
    private int colorDisabled;

    public FieldsDataAdapter(Context context, int category) {
        this.mContext = context;
        this.category = category;
        this.fontLight = Typeface.createFromAsset(mContext.getApplicationContext().getAssets(), mContext.getString(R.string.custom_font_light));
        this.fontBold = Typeface.createFromAsset(mContext.getApplicationContext().getAssets(), mContext.getString(R.string.custom_font_bold));
        this.colorSecondary = ContextCompat.getColor(context, R.color.color_text_secondary);
        this.colorDisabled = ContextCompat.getColor(context, R.color.color_text_disabled);
    }

    /**
     * Replacing the cursor rebinds every row. Passing null empties the list, because getItemCount
     * then returns 0 and onBindViewHolder skips its body.
     */
    public void setCursor(Cursor cursor) {
        this.mCursor = cursor;
        notifyDataSetChanged();
    }

    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.recyclerview_item_field, parent, false);
        return new ViewHolder(view);
    }

    public void onBindViewHolder(ViewHolder holder, int position) {
        if (mCursor != null) {
            // Column indexes are looked up by name on each bind, so the query must select these
            // exact column names. getColumnIndex returns -1 for a missing column, and the getter
            // that follows then fails.
            int idIndex = mCursor.getColumnIndex("_id");
            int nameIndex = mCursor.getColumnIndex("field_name");
            int descriptionIndex = mCursor.getColumnIndex("field_description");
            int typeIndex = mCursor.getColumnIndex("field_type");
            int removableIndex = mCursor.getColumnIndex("field_removable");
            int archiveIndex = mCursor.getColumnIndex("field_archive");
            int orderIndex = mCursor.getColumnIndex("field_order");
            // All rows share one cursor, so it must be positioned before every read. The holder
            // keeps copies because by the time of a click the cursor may point at another row.
            mCursor.moveToPosition(position);
            holder.position = position;
            holder.id = mCursor.getInt(idIndex);
            holder.type = mCursor.getInt(typeIndex);
            holder.name = mCursor.getString(nameIndex);
            holder.description = mCursor.getString(descriptionIndex);
            // Flags are stored as integers: only 1 counts as true, so 0 or any other value gives
            // false.
            holder.removable = mCursor.getInt(removableIndex) == 1;
            holder.archived = mCursor.getInt(archiveIndex) == 1;
            holder.order = mCursor.getInt(orderIndex);
            holder.itemName.setText(mCursor.getString(nameIndex));
            // The second line shows the full-format type name from TrackerLab, not the raw type
            // number.
            holder.itemType.setText(TrackerLab.getNameFromType(mContext, mCursor.getInt(typeIndex), TrackerLab.TYPE_FORMAT_FULL));
            // Archived rows are greyed with the disabled color but stay clickable.
            if (holder.archived) {
                holder.itemName.setTextColor(colorDisabled);
                holder.itemType.setTextColor(colorDisabled);
            } else {
                holder.itemName.setTextColor(colorSecondary);
                holder.itemType.setTextColor(colorSecondary);
            }
            holder.itemLock.setVisibility(View.GONE);
        }
    }

    public int getItemCount() {
        if (mCursor == null) {
            return 0;
        }
        return mCursor.getCount();
    }

    /**
     * Only tells the RecyclerView that a row moved so that it animates; the cursor is not
     * reordered here.
     */
    public void onItemMove(int fromPosition, int toPosition) {
        notifyItemMoved(fromPosition, toPosition);
    }

    public void setOnItemClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public interface ClickListener {
        void onItemClick(int position, View v, int id, int type, boolean removable, boolean archived, int order, String name, String description);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private int position;
        private int id;
        private int type;
        private boolean removable;
        private boolean archived;
        private int order;
        private String name;
        private String description;
        private TextView itemName;
        private TextView itemType;
        private ImageView itemLock;

        public ViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            itemName = view.findViewById(R.id.itemName);
            itemName.setTypeface(fontBold);
            itemType = view.findViewById(R.id.itemType);
            itemType.setTypeface(fontLight);
            itemLock = view.findViewById(R.id.itemLock);
        }

        /**
         * Besides the copied columns, the callback gets the tapped view and the bound position.
         * clickListener must be set first, or this call fails on null.
         */
        public void onClick(View v) {
            clickListener.onItemClick(position, v, id, type, removable, archived, order, name, description);
        }
    }
}
