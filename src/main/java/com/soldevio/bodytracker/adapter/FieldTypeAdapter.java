/*
 * Shows a list of field types as RecyclerView rows built from five parallel lists that share one
 * index, so entry i of ids, names, units, enables and categories describes row i. The constructor
 * loads the two fonts and text colors once. onCreateViewHolder inflates a row, and its holder
 * applies the fonts. onBindViewHolder copies the row's id, category and enabled flag into the
 * holder and sets its text. A tap on a row hands those copied values to the ClickListener set
 * through setOnItemClickListener.
 */
package com.soldevio.bodytracker.adapter;

import android.content.Context;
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

import java.util.ArrayList;

public class FieldTypeAdapter extends RecyclerView.Adapter<FieldTypeAdapter.ViewHolder> {

    private ClickListener clickListener;
    private final Context mContext;
    private Typeface fontBold;
    private Typeface fontLight;
    private ArrayList<Integer> ids;
    private ArrayList<String> names;
    private ArrayList<String> units;
    private ArrayList<Boolean> enables;
    private ArrayList<Integer> categories;
    private int colorSecondary;
    private int appCategory;
    private int colorDisabled;

    /**
     * The five lists are kept by reference and must have the same length. getItemCount counts only
     * ids, while binding reads every list at the same position, so a shorter list throws
     * IndexOutOfBoundsException.
     */
    public FieldTypeAdapter(Context mContext, ArrayList<Integer> ids, ArrayList<String> names, ArrayList<String> units,ArrayList<Boolean> enables, ArrayList<Integer> categories) {
        this.mContext = mContext;
        this.ids = ids;
        this.names = names;
        this.units = units;
        this.enables = enables;
        this.categories = categories;
        // Font file paths come from string resources and are read from the app's assets once per
        // adapter rather than once per row.
        this.fontBold = Typeface.createFromAsset(mContext.getApplicationContext().getAssets(), mContext.getString(R.string.custom_font_bold));
        this.fontLight = Typeface.createFromAsset(mContext.getApplicationContext().getAssets(), mContext.getString(R.string.custom_font_light));
        this.colorSecondary = ContextCompat.getColor(mContext, R.color.color_text_secondary);
        this.colorDisabled = ContextCompat.getColor(mContext, R.color.color_text_disabled);
    }

    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.recyclerview_item_field, parent, false);
        return new ViewHolder(view);
    }

    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.position = position;
        holder.id = ids.get(position);
        holder.category = categories.get(position);
        holder.enabled = enables.get(position);
        holder.itemName.setText(names.get(position));
        String itemString;
        String category = TrackerLab.getNameFromCategory(mContext, categories.get(position));
        String unit = units.get(position);
        // The second line joins the category name, the add_string separator and the unit. For
        // example, a category named Body with unit kg gives Body, then the separator, then kg. An
        // empty unit leaves only the category name, and a null unit throws here.
        if (!unit.equals("")) itemString = category + mContext.getString(R.string.add_string) + unit;
        else itemString = category;
        holder.itemType.setText(itemString);
        // Disabled rows differ only in text color; the lock icon is hidden in both branches.
        if (holder.enabled) {
            holder.itemLock.setVisibility(View.GONE);
            holder.itemName.setTextColor(colorSecondary);
            holder.itemType.setTextColor(colorSecondary);
        } else {
            holder.itemLock.setVisibility(View.GONE);
            holder.itemName.setTextColor(colorDisabled);
            holder.itemType.setTextColor(colorDisabled);
        }
    }

    public int getItemCount() {
        return ids.size();
    }

    /**
     * Each adapter keeps its own listener.
     */
    public void setOnItemClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public interface ClickListener {
        void onItemClick(int position, View v, int id, int category, boolean enabled);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private int id;
        private int position;
        private int category;
        private boolean enabled;
        private TextView itemName;
        private TextView itemType;
        private ImageView itemLock;

        public ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            itemName = itemView.findViewById(R.id.itemName);
            itemName.setTypeface(fontBold);
            itemType = itemView.findViewById(R.id.itemType);
            itemType.setTypeface(fontLight);
            itemLock = itemView.findViewById(R.id.itemLock);
        }

        /**
         * The values sent are the ones copied at the last bind, including the bound position, so
         * the listener needs no access to the lists. A tap made before a listener is set calls a
         * null reference.
         */
        public void onClick(View v) {
            clickListener.onItemClick(position, v, id, category, enabled);
        }
    }
}
