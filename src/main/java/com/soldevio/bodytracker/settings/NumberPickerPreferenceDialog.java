/*
 * Edits a NumberPickerPreference in a dialog. getInstance stores the preference key in the
 * arguments for the base class to resolve, onBindDialogView seeds an hour picker from the
 * preference's current number, and onDialogClosed writes the picked value back only when the
 * dialog is confirmed.
 */
package com.soldevio.bodytracker.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;

import androidx.preference.DialogPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceDialogFragmentCompat;

import com.soldevio.bodytracker.R;

import java.text.DecimalFormat;

public class NumberPickerPreferenceDialog extends PreferenceDialogFragmentCompat
        implements DialogPreference.TargetFragment {

    private NumberPicker numberPicker;
    private Context mContext;
    private DecimalFormat integerFormat;

    public static NumberPickerPreferenceDialog getInstance(String key) {
        NumberPickerPreferenceDialog fragment = new NumberPickerPreferenceDialog();
        Bundle bundle = new Bundle(1);
        bundle.putString(ARG_KEY, key);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected View onCreateDialogView(Context context) {
        mContext = context;
        integerFormat = new DecimalFormat("########0");
        return super.onCreateDialogView(context);
    }

    @Override
    protected void onBindDialogView(View view) {

        int number = getNumberPickerPreference().getNumber();

        numberPicker = view.findViewById(R.id.numberPicker);
        // Wrapping is turned off before setValue, so a stored number outside 1 to 24, such as 0,
        // is shown at the nearest bound.
        numberPicker.setMinValue(1);
        numberPicker.setMaxValue(24);
        numberPicker.setWrapSelectorWheel(false);
        numberPicker.setValue(number);

        // The picker is set up before the super call, which then binds the rest of the standard
        // dialog content.
        super.onBindDialogView(view);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        // Dismissing or cancelling leaves the preference untouched. A confirmed value goes through
        // the preference's change listener.
        if (positiveResult) {
            getNumberPickerPreference().setValue(numberPicker.getValue());
        }
    }

    private NumberPickerPreference getNumberPickerPreference() {
        // Throws ClassCastException if the key resolves to a preference of any other type.
        return (NumberPickerPreference) getPreference();
    }

    @Override
    public Preference findPreference(CharSequence key) {
        return getPreference();
    }
}
