// Stand-in for MPAndroidChart's AxisBase: an axis' range limits, label formatter, label count and
// grid style. A limit left unset (null) is taken from the data.
package com.github.mikephil.charting.components;

import android.graphics.Color;
import android.graphics.DashPathEffect;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public abstract class AxisBase extends ComponentBase {
    private Float axisMinimum;
    private Float axisMaximum;
    private IAxisValueFormatter valueFormatter;
    private int labelCount = 6;
    private int gridColor = Color.GRAY;
    private float gridLineWidth = 1f;
    private DashPathEffect gridDashPathEffect;

    public Float getAxisMinimum() {
        return axisMinimum;
    }

    public void setAxisMinimum(float min) {
        axisMinimum = min;
    }

    public Float getAxisMaximum() {
        return axisMaximum;
    }

    public void setAxisMaximum(float max) {
        axisMaximum = max;
    }

    public IAxisValueFormatter getValueFormatter() {
        return valueFormatter;
    }

    public void setValueFormatter(IAxisValueFormatter formatter) {
        valueFormatter = formatter;
    }

    public int getLabelCount() {
        return labelCount;
    }

    /** The stand-in always spreads the labels evenly from the axis' minimum to its maximum. */
    public void setLabelCount(int count, boolean force) {
        labelCount = count;
    }

    public int getGridColor() {
        return gridColor;
    }

    public void setGridColor(int color) {
        gridColor = color;
    }

    public float getGridLineWidth() {
        return gridLineWidth;
    }

    public void setGridLineWidth(float width) {
        gridLineWidth = width;
    }

    public DashPathEffect getGridDashPathEffect() {
        return gridDashPathEffect;
    }

    public void enableGridDashedLine(float lineLength, float spaceLength, float phase) {
        gridDashPathEffect = new DashPathEffect(new float[]{lineLength, spaceLength}, phase);
    }

    // The stand-in draws no axis line.
    public void setDrawAxisLine(boolean enabled) {
    }
}
