/*
 * Formats Y-axis labels with at most one decimal and three trailing spaces, so 70.0 becomes "70
 * " and 72.46 becomes "72.5   ".
 */
package com.soldevio.bodytracker.chart;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.text.DecimalFormat;

public class MyYAxisValueFormatter implements IAxisValueFormatter {

    private DecimalFormat mFormat = new DecimalFormat("########0.#");

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        return mFormat.format(value) + "   ";
    }
}
