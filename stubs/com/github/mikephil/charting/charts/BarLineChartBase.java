// Stand-in for MPAndroidChart's BarLineChartBase: what LineChart and BarChart share. It keeps the
// axes, legend and viewport offsets, and draws plainly: the value range from the data (or the
// axes' limits and spaces), the left axis' grid lines and labels when it is enabled, then the
// subclass' data in the plot area. It does not zoom, highlight or show markers.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;

import java.text.DecimalFormat;
import java.util.List;

public abstract class BarLineChartBase extends View {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float offsetLeft, offsetTop, offsetRight, offsetBottom;

    // Value range and plot area (pixels) of the drawing under way.
    protected float xMin, xMax, yMin, yMax;
    protected float left, top, right, bottom;

    public BarLineChartBase(Context context) {
        super(context);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The entries of each data set; empty when there is no data. */
    protected abstract List<List<? extends Entry>> getEntryLists();

    protected abstract void drawData(Canvas canvas, Paint paint);

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setViewPortOffsets(float left, float top, float right, float bottom) {
        offsetLeft = left;
        offsetTop = top;
        offsetRight = right;
        offsetBottom = bottom;
        invalidate();
    }

    // Not drawn by the stand-in.
    public void setDescription(Description description) {
    }

    public void setNoDataText(String text) {
    }

    public void setDrawGridBackground(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setMarker(MarkerView marker) {
    }

    public void highlightValues(Highlight[] highlights) {
    }

    /** Drops any zoom; the stand-in never zooms, so this only redraws. */
    public void fitScreen() {
        invalidate();
    }

    protected float toPixelX(float x) {
        return left + (x - xMin) / (xMax - xMin) * (right - left);
    }

    protected float toPixelY(float y) {
        return bottom - (y - yMin) / (yMax - yMin) * (bottom - top);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE;
        float minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (List<? extends Entry> entries : getEntryLists()) {
            for (Entry e : entries) {
                minX = Math.min(minX, e.getX());
                maxX = Math.max(maxX, e.getX());
                minY = Math.min(minY, e.getY());
                maxY = Math.max(maxY, e.getY());
            }
        }
        if (minX > maxX) return;

        xMin = xAxis.getAxisMinimum() != null ? xAxis.getAxisMinimum() : minX;
        xMax = xAxis.getAxisMaximum() != null ? xAxis.getAxisMaximum() : maxX;
        if (xMax <= xMin) {
            xMin -= 0.5f;
            xMax = xMin + 1f;
        }
        float range = maxY > minY ? maxY - minY : Math.max(Math.abs(maxY), 1f);
        yMin = axisLeft.getAxisMinimum() != null ? axisLeft.getAxisMinimum()
                : minY - range * axisLeft.getSpaceBottom() / 100f;
        yMax = axisLeft.getAxisMaximum() != null ? axisLeft.getAxisMaximum()
                : maxY + range * axisLeft.getSpaceTop() / 100f;
        if (yMax <= yMin) yMax = yMin + range;

        left = offsetLeft;
        top = offsetTop;
        right = getWidth() - offsetRight;
        bottom = getHeight() - offsetBottom;
        if (axisLeft.isEnabled()) drawLeftAxis(canvas);
        drawData(canvas, paint);
    }

    /** Evenly spaced grid lines across the plot area, each labelled left of it. */
    private void drawLeftAxis(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        IAxisValueFormatter formatter = axisLeft.getValueFormatter();
        DecimalFormat format = new DecimalFormat("#.#");
        int count = Math.max(axisLeft.getLabelCount(), 2);
        for (int i = 0; i < count; i++) {
            float value = yMin + (yMax - yMin) * i / (count - 1);
            float y = toPixelY(value);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(axisLeft.getGridColor());
            paint.setStrokeWidth(axisLeft.getGridLineWidth());
            paint.setPathEffect(axisLeft.getGridDashPathEffect());
            canvas.drawLine(left, y, right, y, paint);

            paint.setStyle(Paint.Style.FILL);
            paint.setPathEffect(null);
            paint.setColor(axisLeft.getTextColor());
            paint.setTextSize(axisLeft.getTextSize() * density);
            paint.setTypeface(axisLeft.getTypeface());
            paint.setTextAlign(Paint.Align.RIGHT);
            String label = formatter != null ? formatter.getFormattedValue(value, axisLeft) : format.format(value);
            canvas.drawText(label, left - axisLeft.getXOffset() * density, y + paint.getTextSize() / 3, paint);
        }
        paint.setTextAlign(Paint.Align.LEFT);
    }
}
