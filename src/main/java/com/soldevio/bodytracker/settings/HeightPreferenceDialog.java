/*
 * Dialog that edits a HeightPreference in the unit chosen in MainPreferences: it shows either one
 * centimetre field or a feet field and an inch field, filled from the stored centimetres, and on
 * confirmation converts valid input back to centimetres and hands it to the preference.
 * getInstance puts the key in the arguments; onCreateDialogView prepares the formatters before the
 * layout is inflated, onBindDialogView picks the visible fields and records the unit in
 * heightType, and onDialogClosed reads only the fields bound for that unit.
 */
package com.soldevio.bodytracker.settings;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.LinearLayout;

import androidx.preference.DialogPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceDialogFragmentCompat;

import com.soldevio.bodytracker.R;
import com.soldevio.bodytracker.model.TrackerLab;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class HeightPreferenceDialog extends PreferenceDialogFragmentCompat implements DialogPreference.TargetFragment{

    private DecimalFormat aboutFormat, integerFormat;
    private Context mContext;
    /**
     * Only the fields for the unit chosen at bind time are looked up; the others stay null.
     */
    private TextInputEditText heightCm, heightFoot, heightInch;
    private LinearLayout heightCmContainer;
    private LinearLayout  heightFootContainer;
    private int heightType;

    public static HeightPreferenceDialog getInstance(String key){
        HeightPreferenceDialog preferenceDialog = new HeightPreferenceDialog();
        final Bundle args = new Bundle(1);
        args.putString(ARG_KEY, key);
        preferenceDialog.setArguments(args);
        return preferenceDialog;
    }

    @Override
    protected View onCreateDialogView(Context context) {
        mContext = context;
        // Forcing '.' as the separator makes the prefilled text match what Float.parseFloat
        // accepts on close, whatever the device locale.
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        dfs.setDecimalSeparator('.');
        aboutFormat = new DecimalFormat("########0.#");
        aboutFormat.setDecimalFormatSymbols(dfs);
        integerFormat = new DecimalFormat("########0");
        integerFormat.setDecimalFormatSymbols(dfs);
        return super.onCreateDialogView(context);
    }

    @Override
    protected void onBindDialogView(View view) {
        heightType = MainPreferences.getInstance(mContext).getHeightType();
        heightCmContainer = view.findViewById(R.id.heightCmContainer);
        heightFootContainer = view.findViewById(R.id.heightFootContainer);
        Typeface typeface = Typeface.createFromAsset(mContext.getAssets(), getString(R.string.custom_font_light));
        Float height = getHeightPreference().getHeight();
        // height type: 1 = centimetres, 0 = feet and inches
        if(heightType == TrackerLab.HEIGHT_TYPE_CM){
            heightCmContainer.setVisibility(View.VISIBLE);
            heightFootContainer.setVisibility(View.GONE);
            heightCm = view.findViewById(R.id.edit_text_field_cm);
            heightCm.setText(aboutFormat.format(height));
            heightCm.setTypeface(typeface);
            // Decimal input is allowed so centimetres can carry a fraction.
            heightCm.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            TextInputLayout textInputLayout = view.findViewById(R.id.text_input_field_cm);
            textInputLayout.setTypeface(typeface);
        }
        else if(heightType == TrackerLab.HEIGHT_TYPE_FOOT){
            heightFootContainer.setVisibility(View.VISIBLE);
            heightCmContainer.setVisibility(View.GONE);
            heightFoot = view.findViewById(R.id.edit_text_field_foot);
            heightInch = view.findViewById(R.id.edit_text_field_inch);
            // The stored height is split the same way as in the preference summary: whole feet,
            // then the leftover centimetres in inches.
            int foot = TrackerLab.cmToFoot(height);
            // A part that formats as 0 leaves its field empty rather than showing 0.
            if(!integerFormat.format(foot).equals("0")) heightFoot.setText(integerFormat.format(foot));
            float inch = TrackerLab.cmToInch(height - TrackerLab.footToCm(foot, 0));
            if(!aboutFormat.format(inch).equals("0")) heightInch.setText(aboutFormat.format(inch));
            heightFoot.setTypeface(typeface);
            heightInch.setTypeface(typeface);
            heightFoot.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            heightInch.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            TextInputLayout textInputLayoutFoot = view.findViewById(R.id.text_input_field_foot);
            textInputLayoutFoot.setTypeface(typeface);
            TextInputLayout textInputLayoutInch = view.findViewById(R.id.text_input_field_inch);
            textInputLayoutInch.setTypeface(typeface);
        }

        super.onBindDialogView(view);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        // positiveResult is true only for the positive button. Every early return leaves the
        // stored height untouched.
        if(positiveResult){
            Float height = 0.0f;
            if (heightType == TrackerLab.HEIGHT_TYPE_CM) {
                if(!heightCm.getText().toString().equals("") && TrackerLab.checkFloat(heightCm.getText().toString()) != -1) {
                    // Centimetres are stored as entered, without rounding to the one digit shown.
                    height = Float.parseFloat(heightCm.getText().toString());
                }
                else return;
            }
            else if(heightType == TrackerLab.HEIGHT_TYPE_FOOT){
                // && binds tighter than ||, so this returns when both fields are empty or when
                // either field has text that checkFloatWithZero rejects with -1; one empty field
                // is allowed and counts as 0.
                if(heightFoot.getText().toString().equals("") && heightInch.getText().toString().equals("") ||
                        !heightFoot.getText().toString().equals("") && TrackerLab.checkFloatWithZero(heightFoot.getText().toString()) == -1 ||
                        !heightInch.getText().toString().equals("") && TrackerLab.checkFloatWithZero(heightInch.getText().toString()) == -1) return;
                Float foot = 0.0f, inch = 0.0f;
                if(!heightFoot.getText().toString().equals("")) foot = Float.parseFloat(heightFoot.getText().toString());
                if(!heightInch.getText().toString().equals("")) inch = Float.parseFloat(heightInch.getText().toString());
                // A lone 0, or 0 in both fields, passes the check above but still stores nothing,
                // e.g. foot "0" with inch empty.
                if(foot == 0 && inch == 0) return;
                // For example, foot "5" with inch empty gives footToCm(5, 0).
                height = TrackerLab.footToCm(foot, inch);
            }
            // setValue still lets the preference's change listener veto the value.
            getHeightPreference().setValue(height);
        }
    }

    private HeightPreference getHeightPreference(){
        return (HeightPreference) getPreference();
    }

    /**
     * Answers any key with this dialog's own preference.
     */
    @Override
    public Preference findPreference(CharSequence key) {
        return getPreference();
    }
}
