// Stand-in for MPAndroidChart's BarEntry: one bar at x with height y.
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {

    public BarEntry(float x, float y) {
        super(x, y);
    }

    /** A bar stacked from vals; its height is their sum, 0 when vals is null (a day without a value). */
    public BarEntry(float x, float[] vals) {
        super(x, sum(vals));
    }

    private static float sum(float[] vals) {
        float sum = 0;
        if (vals != null) {
            for (float val : vals) sum += val;
        }
        return sum;
    }
}
