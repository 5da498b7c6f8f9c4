/*
 * A click listener bound to one FieldsSelectAdapter and one of its holders; on click it turns the
 * holder's id into a string, and its type too when the type is 100 or more.
 */
package com.soldevio.bodytracker.adapter;

import android.view.View;

class FieldsSelectClickListener implements View.OnClickListener {

    final FieldsSelectAdapter adapter;
    final FieldsSelectAdapter.ViewHolder holder;

    FieldsSelectClickListener(FieldsSelectAdapter adapter, FieldsSelectAdapter.ViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    public void onClick(View view) {
        Integer.toString(holder.id);
        if (holder.type >= 100) {
            Integer.toString(holder.type);
        }
    }
}
