/*
 * Preference screen built from R.xml.preferences. It opens its own dialog fragments for height,
 * capacity and number-picker preferences and lets the library handle every other dialog type.
 */
package com.soldevio.bodytracker.settings;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.soldevio.bodytracker.R;

public class SettingsFragment extends PreferenceFragmentCompat {

    /**
     * Tag under which the custom preference dialogs are shown.
     */
    private static final String FRAGMENT_TAG_DIALOG = "android.support.v7.preference.PreferenceFragment.DIALOG";

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        DialogFragment dialogFragment = null;
        if (preference instanceof HeightPreference) {
            dialogFragment = HeightPreferenceDialog.getInstance(preference.getKey());
        } else if (preference instanceof CapacityPreference) {
            dialogFragment = CapacityPreferenceDialog.getInstance(preference.getKey());
        } else if (preference instanceof NumberPickerPreference) {
            dialogFragment = NumberPickerPreferenceDialog.getInstance(preference.getKey());
        }

        if (dialogFragment != null) {
            // The target fragment is set so the dialog can get back to this fragment and its
            // preference.
            dialogFragment.setTargetFragment(this, 0);
            dialogFragment.show(getFragmentManager(), FRAGMENT_TAG_DIALOG);
        } else {
            // Types without a custom dialog fall back to the library's default handling.
            super.onDisplayPreferenceDialog(preference);
        }
    }

}
