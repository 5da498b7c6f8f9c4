/*
 * Chart pop-up that shows a date and a value for the highlighted entry, taken from string lists
 * given to setXValuesArray rather than from the entry itself. The entry's x position picks the row
 * in the date list and in a value list. The highlight's data set index picks which value list is
 * used. The marker is drawn centred horizontally above the touched point.
 */
package com.soldevio.bodytracker.chart;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import com.soldevio.bodytracker.R;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

import java.util.ArrayList;
import java.util.List;

public class CustomMarkerView extends MarkerView {

    private TextView txtDate;
    private TextView txtValue;

    private ArrayList<String> xDatesArray;
    private List<ArrayList<String>> xValuesArray;


    /**
     * Fonts come from asset paths kept in string resources: the value uses the regular font and
     * the date the light one. Both lists start empty, so refreshContent changes no text until data
     * is supplied.
     */
    public CustomMarkerView(Context context, int layoutResource) {
        super(context, layoutResource);
        // Указываем шрифт, связанный с открытием файла шрифтов ttf.
        Typeface fontText = Typeface.createFromAsset(context.getApplicationContext()
                        .getAssets(),
                context.getString(R.string.custom_font));

        Typeface fontLight = Typeface.createFromAsset(context.getApplicationContext()
                        .getAssets(),
                context.getString(R.string.custom_font_light));

        txtValue = findViewById(R.id.txtValue);
        txtValue.setTypeface(fontText);
        txtDate = findViewById(R.id.txtDate);
        txtDate.setTypeface(fontLight);
        xValuesArray = new ArrayList<>();
        xDatesArray = new ArrayList<>();
    }


    /**
     * The dates replace the current list by reference. Each value list is instead inserted at
     * position i of the existing list, so a later call puts its lists ahead of those already
     * stored.
     */
    public void setXValuesArray(ArrayList<String> xDates, List<ArrayList<String>> xValues) {
        this.xDatesArray = xDates;

        for (int i = 0; i < xValues.size(); i++) {
            xValuesArray.add(i, xValues.get(i));
        }
    }


    @Override
    public void refreshContent(Entry e, Highlight highlight) {

        // The fraction is dropped after taking the absolute value: x = 3.0 gives row 3, and x =
        // -2.7 gives row 2.
        int index = (int) Math.abs(e.getX());

        int dataSetIndex = highlight.getDataSetIndex();

        // If either index is outside its list, both texts keep what the previous highlight set.
        if (xDatesArray.size() > index && xValuesArray.size() > dataSetIndex) {
            txtDate.setText("" + xDatesArray.get(index));
            txtValue.setText("" + xValuesArray.get(dataSetIndex).get(index));
        }
        super.refreshContent(e, highlight);
    }

    @Override
    public MPPointF getOffsetForDrawingAtPoint(float xpos, float ypos) {
        // Integer division centres the marker: a width of 121 and a height of 40 give an offset of
        // (-60, -40), so its bottom centre sits on the point.
        return new MPPointF(-(getWidth() / 2), -getHeight());
    }
}
