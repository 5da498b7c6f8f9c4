/*
 * Dialog that edits a CapacityPreference: it shows the stored millilitres in the current water
 * unit and writes a valid entry back through the preference. getInstance passes the preference key
 * in the arguments, and the framework then calls onCreateDialogView, onBindDialogView and, when
 * the dialog closes, onDialogClosed in that order. The unit is read once at bind time and kept in
 * waterType, so input is converted with the same unit the field was filled in.
 */
package com.soldevio.bodytracker.settings;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;

import androidx.preference.DialogPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceDialogFragmentCompat;

import com.soldevio.bodytracker.R;
import com.soldevio.bodytracker.model.TrackerLab;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.text.DecimalFormat;

public class CapacityPreferenceDialog extends PreferenceDialogFragmentCompat implements DialogPreference.TargetFragment{

    private TextInputEditText editText;
    private DecimalFormat integerFormat;
    private Context mContext;
    /**
     * Unit captured at bind time; onDialogClosed relies on it rather than reading the setting
     * again.
     */
    private int waterType;

    /**
     * The base class reads the key under ARG_KEY to find the preference it edits, so the arguments
     * must be set before the dialog is shown.
     */
    public static CapacityPreferenceDialog getInstance(String key){
        CapacityPreferenceDialog preferenceDialog = new CapacityPreferenceDialog();
        final Bundle args = new Bundle(1);
        args.putString(ARG_KEY, key);
        preferenceDialog.setArguments(args);
        return preferenceDialog;
    }

    @Override
    protected View onCreateDialogView(Context context) {
        mContext = context;
        // Built here because onBindDialogView, which runs after this, formats with it.
        integerFormat = new DecimalFormat("########0");
        return super.onCreateDialogView(context);
    }

    @Override
    protected void onBindDialogView(View view) {
        waterType = MainPreferences.getInstance(mContext).getWaterType();
        int capacity = getCapacityPreference().getCapacity();

        Typeface typeface = Typeface.createFromAsset(mContext.getAssets(), getString(R.string.custom_font_light));
        TextInputLayout textInputLayout = view.findViewById(R.id.text_input_field);
        textInputLayout.setTypeface(typeface);
        editText = view.findViewById(R.id.edit_text_field);
        editText.setTypeface(typeface);

        // water type: 1 = millilitres, 0 = fluid ounces
        if(waterType == TrackerLab.WATER_TYPE_ML){
            textInputLayout.setHint(getString(R.string.ml));
            editText.setText(integerFormat.format(capacity));
        }
        else if(waterType == TrackerLab.WATER_TYPE_FLOZ){
            textInputLayout.setHint(getString(R.string.floz));
            // Ounces are shown rounded to whole numbers, so the field can differ slightly from the
            // stored millilitres.
            editText.setText(integerFormat.format(TrackerLab.mlToFloz(capacity)));
        }

        super.onBindDialogView(view);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        // positiveResult is true only for the positive button. Empty text or a checkInt result of
        // -1 leaves the stored value unchanged.
        if(positiveResult){
            if(!editText.getText().toString().equals("") && TrackerLab.checkInt(editText.getText().toString()) != -1){
                int value = Integer.parseInt(editText.getText().toString());
                int capacity = getCapacityPreference().getCapacity();
                // Fluid ounces are turned back into millilitres, so the persisted value always
                // uses one unit. Unchanged ounces keep the stored millilitres, which the rounded
                // ounces would not give back.
                if(waterType == TrackerLab.WATER_TYPE_FLOZ) value = value == TrackerLab.mlToFloz(capacity) ? capacity : TrackerLab.flozToMl(value);
                getCapacityPreference().setValue(value);
            }
        }
    }

    private CapacityPreference getCapacityPreference(){
        return (CapacityPreference) getPreference();
    }

    /**
     * Answers any key with this dialog's own preference.
     */
    @Override
    public Preference findPreference(CharSequence key) {
        return getPreference();
    }
}
