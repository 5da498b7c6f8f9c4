// Stand-in for MPAndroidChart's DataSet: the entries of one line or bar series and its colour.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.List;

public abstract class DataSet<T extends Entry> {
    private final List<T> values;
    private int color = Color.BLACK;

    public DataSet(List<T> values, String label) {
        this.values = values;
    }

    public List<T> getValues() {
        return values;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    // The stand-in never writes values beside the points.
    public void setDrawValues(boolean enabled) {
    }
}
