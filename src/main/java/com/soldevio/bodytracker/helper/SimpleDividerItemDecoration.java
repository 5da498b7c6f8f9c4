/*
 * Draws a divider after the children have been drawn, so it lies over the items. No item offsets
 * are reserved, so the line covers the top of whatever is below it.
 */
package com.soldevio.bodytracker.helper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws a drawable as a line under every row but the last, indented by offset pixels on both
 * sides.
 */
public class SimpleDividerItemDecoration extends RecyclerView.ItemDecoration {

    private Drawable mDivider;
    private int offset;

    public SimpleDividerItemDecoration(Context context, int drawableId, int offset) {
        this.mDivider = ContextCompat.getDrawable(context, drawableId);
        this.offset = offset;
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // The left and right bounds are the same for every line; only the vertical position
        // changes per row.
        int left = parent.getPaddingLeft() + offset;
        int right = parent.getWidth() - parent.getPaddingRight() - offset;
        int childCount = parent.getChildCount();
        // getChildCount covers only the attached, visible views, so the row skipped is the last
        // one on screen, not necessarily the adapter's last item.
        for (int i = 0; i < childCount - 1; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The line starts below the child's bottom margin and is as tall as the drawable's
            // intrinsic height.
            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + mDivider.getIntrinsicHeight();
            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }
}
