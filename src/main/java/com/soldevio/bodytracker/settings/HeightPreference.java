/*
 * Keeps a height in centimetres as a persisted float, either a person's height or a step length
 * depending on the heightType attribute, and shows it in the summary as centimetres or as feet and
 * inches according to the unit in MainPreferences. The attribute is read only by the two-argument
 * constructor, before initPreference picks the matching default of 175 or 70. onSetInitialValue
 * loads or seeds the value, setValue takes later changes from HeightPreferenceDialog, and
 * getHeight returns the value to that dialog.
 */
package com.soldevio.bodytracker.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import com.soldevio.bodytracker.R;
import com.soldevio.bodytracker.model.TrackerLab;

import java.text.DecimalFormat;

public class HeightPreference extends DialogPreference {

    private static final float DEFAULT_VALUE_PERSON = 175;
    private static final float DEFAULT_VALUE_STEP = 70;
    private DecimalFormat aboutFormat, integerFormat;
    private float height;
    /**
     * Either "HEIGHT_PERSON" or "HEIGHT_STEP" from the layout attribute; any other value sets no
     * default.
     */
    private String heightType;
    private Context mContext;

    public HeightPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initPreference(context);
    }

    public HeightPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPreference(context);
    }

    public HeightPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HeightPreference,
                0, 0);
        heightType = a.getString(R.styleable.HeightPreference_heightType);
        a.recycle();
        initPreference(context);
    }

    public HeightPreference(Context context) {
        super(context);
        initPreference(context);
    }

    private void initPreference(Context context){
        mContext = context;
        if("HEIGHT_PERSON".equals(heightType)) setDefaultValue(DEFAULT_VALUE_PERSON);
        else if("HEIGHT_STEP".equals(heightType)) setDefaultValue(DEFAULT_VALUE_STEP);

        // At most one fraction digit, e.g. 172.66 shows as 172.7; integerFormat drops the fraction
        // entirely.
        aboutFormat = new DecimalFormat("########0.#");
        integerFormat = new DecimalFormat("########0");
        setDialogLayoutResource(R.layout.height_preference);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return super.onGetDefaultValue(a, index);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        // Null means a value is already stored, so the stored float is read, with the default for
        // this height kind as fallback.
        if(defaultValue == null){
            if("HEIGHT_PERSON".equals(heightType)) height = getPersistedFloat(DEFAULT_VALUE_PERSON);
            else if("HEIGHT_STEP".equals(heightType)) height = getPersistedFloat(DEFAULT_VALUE_STEP);
        }
        else{
            height = (Float)defaultValue;
            if(shouldPersist()){
                persistFloat(height);
            }
        }
        setSummaryString(height);
    }

    public void setValue(Float height) {
        if(callChangeListener(height)){
            this.height = height;
            persistFloat(this.height);
            setSummaryString(this.height);
        }
    }

    private void setSummaryString(Float height){
        int unitType = MainPreferences.getInstance(mContext).getHeightType();
        // height type: 1 = centimetres, 0 = feet and inches
        if(unitType == TrackerLab.HEIGHT_TYPE_CM){
            setSummary(aboutFormat.format(height) + " " + mContext.getString(R.string.cm));
        }
        else if(unitType == TrackerLab.HEIGHT_TYPE_FOOT){
            // Whole feet first; the inches are what remains after taking those feet back off in
            // centimetres.
            int foot = TrackerLab.cmToFoot(height);
            String output = "";
            // A part that formats as 0 is left out, and the space appears only when both parts are
            // present, e.g. 5 feet and 10.2 inches give 5, the foot label, a space, 10.2 and the
            // inch label.
            if(!integerFormat.format(foot).equals("0")) {
                output += integerFormat.format(foot);
                output += mContext.getString(R.string.foot);
            }
            float inch = TrackerLab.cmToInch(height - TrackerLab.footToCm(foot, 0));
            if(!aboutFormat.format(inch).equals("0")){
                if(foot > 0) output += " ";
                output += aboutFormat.format(inch);
                output += mContext.getString(R.string.inch);
            }
            setSummary(output);
        }
    }

    public Float getHeight() {
        return height;
    }
}
