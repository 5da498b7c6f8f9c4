/*
 * Keeps a whole-number capacity in millilitres as a persisted int and shows it in the summary, in
 * millilitres or fluid ounces according to the water unit set in MainPreferences. Each constructor
 * runs initPreference, which sets the default of 250 and the dialog layout. The framework calls
 * onSetInitialValue to load or seed the value, later changes arrive through setValue, as from
 * CapacityPreferenceDialog, and getCapacity hands the current value back to that dialog.
 */
package com.soldevio.bodytracker.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import com.soldevio.bodytracker.R;
import com.soldevio.bodytracker.model.TrackerLab;

import java.text.DecimalFormat;

public class CapacityPreference extends DialogPreference {

    private static final int DEFAULT_VALUE = 250;
    private DecimalFormat integerFormat;
    /**
     * Held in millilitres; fluid ounces appear only in the summary text.
     */
    private int capacity;
    private Context mContext;

    public CapacityPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initPreference(context);
    }

    public CapacityPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPreference(context);
    }

    public CapacityPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPreference(context);
    }

    public CapacityPreference(Context context) {
        super(context);
        initPreference(context);
    }

    private void initPreference(Context context){
        mContext = context;
        setDefaultValue(DEFAULT_VALUE);
        // No fraction digits, so a converted ounce value is rounded for display, e.g. 8.45 shows
        // as 8.
        integerFormat = new DecimalFormat("########0");
        setDialogLayoutResource(R.layout.capacity_preference);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return super.onGetDefaultValue(a, index);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        // The library passes null when a value is already stored, so the stored int is read;
        // otherwise the default is taken and written out.
        if(defaultValue == null){
            capacity = getPersistedInt(DEFAULT_VALUE);
        }
        else{
            capacity = (Integer)defaultValue;
            if(shouldPersist()){
                persistInt(capacity);
            }
        }
        setSummaryString(capacity);
    }

    public void setValue(int capacity) {
        // A listener that returns false vetoes the change, and then nothing is stored and the
        // summary stays as it was.
        if(callChangeListener(capacity)){
            this.capacity = capacity;
            persistInt(this.capacity);
            setSummaryString(this.capacity);
        }
    }

    private void setSummaryString(int capacity){
        int waterType = MainPreferences.getInstance(mContext).getWaterType();
        // water type: 1 = millilitres, 0 = fluid ounces
        if(waterType == TrackerLab.WATER_TYPE_ML){
            setSummary(integerFormat.format(capacity) + " " + mContext.getString(R.string.ml));
        }
        else if(waterType == TrackerLab.WATER_TYPE_FLOZ){
            setSummary(integerFormat.format(TrackerLab.mlToFloz(capacity)) + " " + mContext.getString(R.string.floz));
        }
    }

    public int getCapacity() {
       return capacity;
    }

}
