/*
 * Shows cursor-backed field rows with check boxes so the user can pick fields, and keeps the
 * picked keys in the ids list given to the constructor. setCursor supplies the rows. Each bind
 * builds a string key from the row's id and type, checks the box when that key is in ids, and
 * attaches a click handler to the row layout. A tap toggles the key in ids, updates the box,
 * reports the change to the ClickListener and plays a bounce animation on the box. Archived rows
 * show unchecked and ignore taps.
 */
package com.soldevio.bodytracker.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.soldevio.bodytracker.R;
import com.soldevio.bodytracker.helper.BounceInterpolator;
import com.soldevio.bodytracker.model.TrackerLab;

import java.util.ArrayList;

public class FieldsSelectAdapter extends RecyclerView.Adapter<FieldsSelectAdapter.ViewHolder> {

    private ClickListener clickListener;
    private Context mContext;
    private Cursor mCursor;
    private Typeface fontLight;
    private Typeface fontBold;
    private int category;
    private int colorSecondary;
    private int colorDisabled;
    private ArrayList<String> ids;
    private BounceInterpolator interpolator;
    private Animation animationCheckBox;

    /**
     * ids is kept by reference and changed in place on every tap, so the caller's list holds the
     * current selection. category decides which rows get the normal text color.
     */
    public FieldsSelectAdapter(Context context, int category, ArrayList<String> ids) {
        this.mContext = context;
        this.category = category;
        this.ids = ids;
        this.fontLight = Typeface.createFromAsset(mContext.getApplicationContext().getAssets(), mContext.getString(R.string.custom_font_light));
        this.fontBold = Typeface.createFromAsset(mContext.getApplicationContext().getAssets(), mContext.getString(R.string.custom_font_bold));
        this.colorSecondary = ContextCompat.getColor(context, R.color.color_text_secondary);
        this.colorDisabled = ContextCompat.getColor(context, R.color.color_text_disabled);
        this.interpolator = new BounceInterpolator(0.2, 20);
        this.animationCheckBox = AnimationUtils.loadAnimation(context, R.anim.bounce);
        this.animationCheckBox.setInterpolator(interpolator);
    }

    /**
     * Replacing the cursor rebinds every row, and null shows an empty list.
     */
    public void setCursor(Cursor cursor) {
        this.mCursor = cursor;
        notifyDataSetChanged();
    }

    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.recyclerview_select_field, parent, false);
        return new ViewHolder(view);
    }

    public void onBindViewHolder(ViewHolder holder, final int position) {
        if (mCursor != null) {
            int idIndex = mCursor.getColumnIndex("_id");
            int nameIndex = mCursor.getColumnIndex("field_name");
            int categoryIndex = mCursor.getColumnIndex("field_category");
            int orderIndex = mCursor.getColumnIndex("field_order");
            int typeIndex = mCursor.getColumnIndex("field_type");
            int archiveIndex = mCursor.getColumnIndex("field_archive");
            // Columns are read by name after the shared cursor is positioned. The holder keeps
            // copies so that the click handler does not depend on where the cursor points later.
            mCursor.moveToPosition(position);
            holder.id = mCursor.getInt(idIndex);
            holder.order = mCursor.getInt(orderIndex);
            holder.type = mCursor.getInt(typeIndex);
            holder.name = mCursor.getString(nameIndex);
            holder.itemName.setText(holder.name);

            String itemString;
            holder.cat = mCursor.getInt(categoryIndex);
            String categoryName = TrackerLab.getNameFromCategory(mContext, holder.cat);
            String unit = TrackerLab.getNameFromType(mContext, holder.type, TrackerLab.TYPE_FORMAT_UNIT);
            // The label is the category name, the add_string separator, then the unit name derived
            // from the type. An empty unit leaves the category name alone.
            if (!unit.equals("")) itemString = categoryName + mContext.getString(R.string.add_string) + unit;
            else itemString = categoryName;
            holder.itemType.setText(itemString);

            // The selection key is the id alone for types below 100, and id, then x, then type for
            // types of 100 and above. For example, id 7 with type 42 gives "7", and id 7 with type
            // 105 gives "7x105". Keys in ids must use this exact form to match.
            holder.fieldId = Integer.toString(holder.id);
            if (holder.type >= 100) {
                holder.fieldId = holder.fieldId + "x" + Integer.toString(holder.type);
            }
            // Archived rows are shown unchecked even when their key is in ids, and the key is left
            // in ids.
            if (mCursor.getInt(archiveIndex) == 1) {
                holder.itemLock.setVisibility(View.GONE);
                holder.itemName.setTextColor(colorDisabled);
                holder.itemType.setTextColor(colorDisabled);
                holder.checkBox.setChecked(false);
                // a recycled holder keeps the listener of the row it showed before
                holder.selectLayout.setOnClickListener(null);
            } else {
                // Rows from another category are greyed but stay selectable; only archived rows
                // lose the click handler.
                if (holder.cat != category) {
                    holder.itemName.setTextColor(colorDisabled);
                    holder.itemType.setTextColor(colorDisabled);
                } else {
                    holder.itemName.setTextColor(colorSecondary);
                    holder.itemType.setTextColor(colorSecondary);
                }
                holder.itemLock.setVisibility(View.GONE);
                if (ids.contains(holder.fieldId)) {
                    holder.checkBox.setChecked(true);
                } else {
                    holder.checkBox.setChecked(false);
                }
                // The handler reads holder.fieldId at tap time. That is the key of the row the
                // holder currently shows, because each bind overwrites both the key and the
                // handler.
                holder.selectLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The contents of ids, not the check box, decide which branch runs, so the
                        // box and the list stay in step. remove(Object) drops one matching key.
                        if (ids.contains(holder.fieldId)) {
                            ids.remove(holder.fieldId);
                            holder.checkBox.setChecked(false);
                            clickListener.onItemClick(false, holder.fieldId);
                        } else {
                            ids.add(holder.fieldId);
                            holder.checkBox.setChecked(true);
                            clickListener.onItemClick(true, holder.fieldId);
                        }
                        holder.checkBox.startAnimation(holder.animationCheckBox);
                    }
                });
            }
        }
    }

    public int getItemCount() {
        if (mCursor == null) {
            return 0;
        }
        return mCursor.getCount();
    }

    public void setOnItemClickListener(ClickListener clickListener) {
        // It must be set before the first tap.
        this.clickListener = clickListener;
    }

    public interface ClickListener {
        void onItemClick(boolean selected, String id);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        int id;
        int type;
        private RelativeLayout selectLayout;
        private CheckBox checkBox;
        private TextView itemName;
        private TextView itemType;
        private ImageView itemLock;
        private String fieldId;
        private int order;
        private String name;
        private Animation animationCheckBox;
        private int cat;

        public ViewHolder(View view) {
            super(view);
            selectLayout = view.findViewById(R.id.selectLayout);
            checkBox = view.findViewById(R.id.checkBox);
            // The box itself ignores taps so that clicks reach selectLayout, whose handler is the
            // only place where the selection changes.
            checkBox.setClickable(false);
            itemName = view.findViewById(R.id.itemName);
            itemName.setTypeface(fontBold);
            itemType = view.findViewById(R.id.itemType);
            itemType.setTypeface(fontLight);
            itemLock = view.findViewById(R.id.itemLock);
            // Each holder loads its own animation instance that shares the adapter's interpolator,
            // so boxes in different rows can bounce at the same time.
            animationCheckBox = AnimationUtils.loadAnimation(mContext, R.anim.bounce);
            animationCheckBox.setInterpolator(interpolator);
        }
    }
}
