// Stand-in for MPAndroidChart's XAxis: the horizontal axis, whose limits set the chart's x range.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
}
