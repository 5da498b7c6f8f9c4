/*
 * Holds an integer hour count shown in a dialog, persisted as an int under the preference key, and
 * keeps its summary text in step as "N hour" or "N hours". NumberPickerPreferenceDialog reads
 * getNumber() to seed its picker and calls setValue on confirm. setValue persists only after the
 * change listener accepts.
 */
package com.soldevio.bodytracker.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import com.soldevio.bodytracker.R;

import java.text.DecimalFormat;

public class NumberPickerPreference  extends DialogPreference {

    private static final int DEFAULT_VALUE = 2;
    private int number;
    private Context mContext;
    private DecimalFormat integerFormat;

    public NumberPickerPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initPreference(context);
    }

    public NumberPickerPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPreference(context);
    }

    public NumberPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPreference(context);
    }

    public NumberPickerPreference(Context context) {
        super(context);
        initPreference(context);
    }

    /**
     * Every constructor ends here. The dialog layout must contain the picker that
     * NumberPickerPreferenceDialog looks up, and the format prints plain digits with no grouping
     * separators.
     */
    private void initPreference(Context context) {
        mContext = context;
        setDefaultValue(DEFAULT_VALUE);
        integerFormat = new DecimalFormat("########0");

        setDialogLayoutResource(R.layout.number_picker_preference);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return super.onGetDefaultValue(a, index);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        // A null default restores the persisted int, falling back to 2. Otherwise the default is
        // cast to Integer, which throws ClassCastException for other types, and persisted when
        // allowed.
        if(defaultValue == null) {
            number = getPersistedInt(DEFAULT_VALUE);
        } else {
            number = (Integer) defaultValue;
            if (shouldPersist()) {
                persistInt(number);
            }
        }
        setSummaryString(number);
    }

    public void setValue(int number) {
        // The value is kept, persisted and the summary updated only when the change listener
        // accepts it.
        if (callChangeListener(number)) {
            this.number = number;
            persistInt(this.number);
            setSummaryString(this.number);
        }
    }

    private void setSummaryString(int number) {
        // Only values above 1 take the plural string: 2 gives "2 " plus R.string.hours, while 1, 0
        // and negatives use R.string.hour.
        if (number > 1) {
            setSummary(integerFormat.format(number) + " " + mContext.getString(R.string.hours));
        } else {
            setSummary(integerFormat.format(number) + " " + mContext.getString(R.string.hour));
        }
    }

    public int getNumber() {
        return number;
    }

}
