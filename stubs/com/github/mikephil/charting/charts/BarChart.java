// Stand-in for MPAndroidChart's BarChart: draws a rectangle per entry in its set's colour, the
// bar width wide and centred on the entry's x, from the bottom of the range (or 0) up to its y.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.ArrayList;
import java.util.List;

public class BarChart extends BarLineChartBase {
    private BarData data;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(BarData data) {
        this.data = data;
        invalidate();
    }

    public BarData getBarData() {
        return data;
    }

    /** Places the data sets' bars side by side, see BarData.groupBars. */
    public void groupBars(float fromX, float groupSpace, float barSpace) {
        data.groupBars(fromX, groupSpace, barSpace);
        invalidate();
    }

    @Override
    protected List<List<? extends Entry>> getEntryLists() {
        List<List<? extends Entry>> lists = new ArrayList<>();
        if (data != null) {
            for (IBarDataSet set : data.getDataSets()) lists.add(set.getValues());
        }
        return lists;
    }

    @Override
    protected void drawData(Canvas canvas, Paint paint) {
        float half = data.getBarWidth() / 2;
        float base = toPixelY(Math.max(yMin, 0));
        paint.setStyle(Paint.Style.FILL);
        for (IBarDataSet set : data.getDataSets()) {
            paint.setColor(set.getColor());
            for (BarEntry e : set.getValues()) {
                canvas.drawRect(toPixelX(e.getX() - half), toPixelY(e.getY()), toPixelX(e.getX() + half), base, paint);
            }
        }
    }
}
