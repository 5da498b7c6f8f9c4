// Stand-in for MPAndroidChart's YAxis: a vertical axis, with the space left above and below the
// data in percent of the data's range.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    private float spaceTop = 10f;
    private float spaceBottom = 10f;

    public float getSpaceTop() {
        return spaceTop;
    }

    public void setSpaceTop(float percent) {
        spaceTop = percent;
    }

    public float getSpaceBottom() {
        return spaceBottom;
    }

    public void setSpaceBottom(float percent) {
        spaceBottom = percent;
    }

    // The stand-in draws no zero line.
    public void setDrawZeroLine(boolean enabled) {
    }
}
