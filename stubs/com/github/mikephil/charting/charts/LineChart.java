// Stand-in for MPAndroidChart's LineChart: draws each data set as straight segments through its
// points in the set's colour and line width, with filled circles on the points when the set has
// them.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Passes its sets' entries to the base class, which calls drawData only when an entry exists, so
 * data is then non-null.
 */
public class LineChart extends BarLineChartBase {
    private LineData data;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    @Override
    protected List<List<? extends Entry>> getEntryLists() {
        List<List<? extends Entry>> lists = new ArrayList<>();
        if (data != null) {
            for (ILineDataSet set : data.getDataSets()) lists.add(set.getValues());
        }
        return lists;
    }

    @Override
    protected void drawData(Canvas canvas, Paint paint) {
        for (ILineDataSet set : data.getDataSets()) {
            List<Entry> entries = set.getValues();
            Path path = new Path();
            for (int i = 0; i < entries.size(); i++) {
                float x = toPixelX(entries.get(i).getX());
                float y = toPixelY(entries.get(i).getY());
                if (i == 0) path.moveTo(x, y);
                else path.lineTo(x, y);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(set.getColor());
            // Line width and circle radius are used as pixels here, unlike MPAndroidChart, which
            // takes them in dp.
            paint.setStrokeWidth(set.getLineWidth());
            canvas.drawPath(path, paint);

            if (set.isDrawCirclesEnabled()) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getCircleColor());
                for (Entry e : entries) {
                    canvas.drawCircle(toPixelX(e.getX()), toPixelY(e.getY()), set.getCircleRadius(), paint);
                }
            }
        }
    }
}
