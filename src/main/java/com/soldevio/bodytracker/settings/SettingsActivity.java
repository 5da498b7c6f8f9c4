/*
 * Runs the settings screen. It inflates a preference fragment into a scroll container, fills in
 * the weekday choices and unit-based summaries, and sends clicks and value changes to dialogs,
 * other screens, alarms and the step service. A click on any of the three time rows sets the
 * shared flag field and then opens one time picker. That picker's confirm callback reads flag to
 * decide which TimePreference gets the chosen time. A SharedPreferences listener, registered only
 * between onStart and onStop, reacts to stored changes by rescheduling or stopping alarms,
 * starting or stopping StepService, and refreshing dependent summaries.
 */
package com.soldevio.bodytracker.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import androidx.core.widget.NestedScrollView;
import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import com.soldevio.bodytracker.BaseActivity;
import com.soldevio.bodytracker.ExportActivity;
import com.soldevio.bodytracker.ImportActivity;
import com.soldevio.bodytracker.MainActivity;
import com.soldevio.bodytracker.MessageActivity;
import com.soldevio.bodytracker.MyApp;
import com.soldevio.bodytracker.R;
import com.soldevio.bodytracker.accelerometer.StepService;
import com.soldevio.bodytracker.model.TrackerLab;
import com.soldevio.bodytracker.notification.AlarmReceiver;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.timepicker.MaterialTimePicker;
import com.google.android.material.timepicker.TimeFormat;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

public class SettingsActivity extends BaseActivity {

    /**
     * Tag under which the time picker is shown in the support fragment manager.
     */
    private static final String TIME_PICKER_DIALOG_TAG = "TIME_PICKER_DIALOG_TAG";

    /**
     * Values for flag, telling the open time picker which preference its result belongs to.
     */
    public static final int FLAG_MEASUREMENT_NOTIFICATION = 0;
    public static final int FLAG_WATER_NOTIFICATION_START = 1;
    public static final int FLAG_WATER_NOTIFICATION_FINISH = 2;

    private SettingsFragment settingsFragment;

    /**
     * aboutFormat prints at most one decimal and drops a zero fraction, so 170.0 gives "170" and
     * 170.5 gives "170.5"; integerFormat prints whole numbers only.
     */
    private DecimalFormat aboutFormat, integerFormat;
    /**
     * Holds one of the FLAG_ constants. The click listener sets it just before the picker opens,
     * and the picker's positive button reads it.
     */
    private int flag;

    /**
     * Captured once at creation and passed to ImportActivity as the app_category extra.
     */
    private int appCategory;

    @Override
    protected int getLayout() {
        return R.layout.activity_settings;
    }

    @Override
    protected int getActivityType() {
        return ACTIVITY_BACK;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initExtraParams();
        initLayout();
    }

    private void initExtraParams() {
        flag = FLAG_MEASUREMENT_NOTIFICATION;
        appCategory = MyApp.getCategoryType();
    }

    private void initLayout() {
        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        aboutFormat = new DecimalFormat("########0.#");
        integerFormat = new DecimalFormat("########0");

        inflateLayout(R.layout.content_settings);
        // Looked up after the content layout is inflated; every later findPreference call in this
        // class goes through this fragment.
        settingsFragment = (SettingsFragment) getSupportFragmentManager().findFragmentById(R.id.settingsFragment);

        // Entries must be filled before the summary is built, because getMultiSummary reads day
        // labels from them.
        setPreferenceData("PREF_NOTIFICATION_DAYS_WEEK");

        updatePreferenceSummary("PREF_NOTIFICATION_DAYS_WEEK");
        updatePreferenceSummary("PREF_MEASUREMENT_WEIGHT_TYPE");
        updatePreferenceSummary("PREF_MEASUREMENT_HEIGHT_TYPE");
        updatePreferenceSummary("PREF_MEASUREMENT_DISTANCE_TYPE");
        updatePreferenceSummary("PREF_MEASUREMENT_WATER_TYPE");

        // Results of findPreference are used without null checks, so each of these keys must exist
        // in the preference XML.
        Preference preference;

        preference = settingsFragment.findPreference("PREF_NOTIFICATION_DAYS_WEEK");
        preference.setOnPreferenceChangeListener(mOnPreferenceChangeListener);

        preference = settingsFragment.findPreference("PREF_NOTIFICATION_TIME_DAY");
        preference.setOnPreferenceClickListener(mOnPreferenceClickListener);

        preference = settingsFragment.findPreference("PREF_NOTIFICATION_WHITE_LIST");
        preference.setOnPreferenceClickListener(mOnPreferenceClickListener);

        preference = settingsFragment.findPreference("PREF_WATER_NOTIFICATION_START_TIME");
        preference.setOnPreferenceClickListener(mOnPreferenceClickListener);

        preference = settingsFragment.findPreference("PREF_WATER_NOTIFICATION_FINISH_TIME");
        preference.setOnPreferenceClickListener(mOnPreferenceClickListener);

        preference = settingsFragment.findPreference("PREF_BACKUP_EXPORT");
        preference.setOnPreferenceClickListener(mOnPreferenceClickListener);

        preference = settingsFragment.findPreference("PREF_BACKUP_IMPORT");
        preference.setOnPreferenceClickListener(mOnPreferenceClickListener);

        preference = settingsFragment.findPreference("PREF_IS_TUTORIAL");
        preference.setOnPreferenceClickListener(mOnPreferenceClickListener);

        // The battery white-list row is hidden on API levels below 23.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            settingsFragment.findPreference("PREF_NOTIFICATION_WHITE_LIST").setVisible(false);
        }
    }

    private void inflateLayout(int resId) {
        NestedScrollView scrollView = findViewById(R.id.dataContainer);
        LayoutInflater inflater = getLayoutInflater();

        // Passing true attaches the inflated content directly to the scroll view.
        inflater.inflate(resId, scrollView, true);
    }

    /**
     * Only acts on a MultiSelectListPreference. It builds seven localized day names with values
     * "1" to "7", then rotates them so the list starts on the locale's first day of the week.
     */
    private void setPreferenceData(String pref) {
        Preference preference = settingsFragment.findPreference(pref);

        if (preference instanceof MultiSelectListPreference) {
            CharSequence[] items = new CharSequence[7];
            CharSequence[] values = new CharSequence[7];

            Calendar calendar = Calendar.getInstance();
            // Moves to Sunday of the current week, so the loop yields Sunday through Saturday.
            // Values "1" to "7" therefore match Calendar.SUNDAY through Calendar.SATURDAY.
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY); //iteration in 7 days

            for (int i = 0; i < 7; i++) {
                items[i] = TrackerLab.dayOfWeekName(calendar.getTime());
                values[i] = Integer.toString(i+1);
                calendar.add(Calendar.DAY_OF_WEEK, 1); //add 1 day
            }

            CharSequence[] dowItems = new CharSequence[7];
            CharSequence[] dowValues = new CharSequence[7];

            int firstWeekDay = Calendar.getInstance().getFirstDayOfWeek();

            int k;
            // Rotates the arrays to start at firstWeekDay. With Monday (2) first, i runs 2..8:
            // i=2..7 copies items[1..6] (Monday..Saturday), and i=8 wraps to items[0] (Sunday),
            // with values "2".."7","1".
            for (int i = firstWeekDay; i < firstWeekDay+7; i++) {
                k = i - firstWeekDay;
                if (i > 7) {
                    dowItems[k] = items[i-8];
                    dowValues[k] = values[i-8];
                } else {
                    dowItems[k] = items[i-1];
                    dowValues[k] = values[i-1];
                }
            }

            ((MultiSelectListPreference)preference).setEntries(dowItems);
            ((MultiSelectListPreference)preference).setEntryValues(dowValues);
        }
    }

    /**
     * Sets a summary from the current stored value. Unit-based types are formatted in the unit
     * chosen in MainPreferences. Any other preference type, including a missing key, returns
     * without changing the summary.
     */
    private void updatePreferenceSummary(String pref) {
        Preference preference = settingsFragment.findPreference(pref);
        String summary = "";

        if (preference instanceof MultiSelectListPreference) {
            MultiSelectListPreference listPreference = (MultiSelectListPreference)preference;
            Set<String> values = listPreference.getValues();

            summary = getMultiSummary(listPreference, values);
        } else if (preference instanceof ListPreference) {
            // For list preferences the summary is just the label of the selected entry.
            summary = ((ListPreference)preference).getEntry().toString();
        } else if (preference instanceof HeightPreference) {
            int type = MainPreferences.getInstance(this).getHeightType();
            float value = ((HeightPreference)preference).getHeight();

            // Type 1 shows centimetres. Type 0 splits the height into whole feet plus the
            // remaining inches. Any other type leaves the summary empty.
            if (type == 1) {
                summary = aboutFormat.format(value) + " " + getString(R.string.cm);
            } else if (type == 0) {
                int foot = TrackerLab.cmToFoot(value);
                // Feet are left out when they format as "0", so a short value shows inches only.
                if (!integerFormat.format(foot).equals("0")) {
                    summary = integerFormat.format(foot) + getString(R.string.foot);
                }

                // Inches are what remains after taking away the whole feet, converted back to
                // centimetres.
                float inch = TrackerLab.cmToInch(value - TrackerLab.footToCm(foot, 0f));
                if (!aboutFormat.format(inch).equals("0")) {
                    // The separating space is added only when a feet part was written before it.
                    summary += foot > 0 ? " " : "";
                    summary += aboutFormat.format(inch) + getString(R.string.inch);
                }
            }
        } else if (preference instanceof CapacityPreference) {
            int type = MainPreferences.getInstance(this).getWaterType();
            int value = ((CapacityPreference)preference).getCapacity();

            // Type 1 shows millilitres; type 0 converts to fluid ounces and rounds to a whole
            // number.
            if (type == 1) {
                summary = integerFormat.format(value) + " " + getString(R.string.ml);
            } else if (type == 0) {
                summary = integerFormat.format(TrackerLab.mlToFloz(value)) + " " + getString(R.string.floz);
            }
        } else {
            return;
        }

        preference.setSummary(summary);
    }

    /**
     * Builds the text for selected weekdays. An empty set gives the "never" string, all seven
     * gives "everyday", and otherwise the chosen days' labels are joined with ", " in the locale's
     * week order.
     */
    private String getMultiSummary(MultiSelectListPreference listPreference, Set<String> values) {
        String summary;
        if (values.size() > 0) {
            if (values.size() == 7) {
                summary = getString(R.string.everyday);
            } else {
                List<CharSequence> dayList = new ArrayList<>();

                CharSequence[] entries = listPreference.getEntries();

                List<String> selectedValues = new ArrayList<>(values);

                int firstWeekDay = Calendar.getInstance().getFirstDayOfWeek();
                String value;
                // Walks the weekday values in the same rotated order as setPreferenceData. For
                // example, with Monday (2) first, i=8 maps back to "1" (Sunday) and comes last.
                for (int i = firstWeekDay; i < firstWeekDay+7; i++) {
                    if (i > 7) {
                        value = Integer.toString(i - 7);
                    } else {
                        value = Integer.toString(i);
                    }

                    if (selectedValues.contains(value)) {
                        // The label is looked up by value index, so it relies on the entries set
                        // by setPreferenceData.
                        dayList.add(entries[listPreference.findIndexOfValue(value)]);
                    }
                }

                summary = TextUtils.join(", ", dayList);
            }
        } else {
            summary = getString(R.string.never);
        }

        return summary;
    }

    /**
     * Shows a 12-hour time picker preset to the given time. Where the result goes is decided by
     * flag at the moment the positive button is pressed.
     */
    private void openTimePickerDialog(int hour, int minute) {
        final MaterialTimePicker materialTimePicker = new MaterialTimePicker.Builder()
                .setTimeFormat(TimeFormat.CLOCK_12H)
                .setHour(hour)
                .setMinute(minute)
                .build();

        materialTimePicker.addOnPositiveButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each branch hands the picked time to TimePreference.setValue, which persists it
                // and reschedules the matching alarm.
                if (flag == FLAG_MEASUREMENT_NOTIFICATION) {
                    TimePreference timePreference = settingsFragment.findPreference("PREF_NOTIFICATION_TIME_DAY");
                    timePreference.setValue(materialTimePicker.getHour(), materialTimePicker.getMinute());

                } else if (flag == FLAG_WATER_NOTIFICATION_START) {
                    TimePreference timePreference = settingsFragment.findPreference("PREF_WATER_NOTIFICATION_START_TIME");
                    timePreference.setValue(materialTimePicker.getHour(), materialTimePicker.getMinute());

                } else if (flag == FLAG_WATER_NOTIFICATION_FINISH) {
                    TimePreference timePreference = settingsFragment.findPreference("PREF_WATER_NOTIFICATION_FINISH_TIME");
                    timePreference.setValue(materialTimePicker.getHour(), materialTimePicker.getMinute());

                }
            }
        });

        materialTimePicker.show(getSupportFragmentManager(), TIME_PICKER_DIALOG_TAG);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Stored changes are only handled while the activity is started; registration is undone in
        // onStop.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
    }

    @Override
    protected void onStop() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);

        super.onStop();
    }

    /**
     * Handles the weekday set before it is stored. The summary is built from newValue because the
     * preference still holds the old set at this point. Returning true accepts the change.
     */
    private final Preference.OnPreferenceChangeListener mOnPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            String key = preference.getKey();

            if ("PREF_NOTIFICATION_DAYS_WEEK".equals(key)) {
                preference.setSummary(getMultiSummary((MultiSelectListPreference) preference, (Set<String>)newValue));
            }

            return true;
        }
    };

    /**
     * Routes clicks by key. Returning true marks each click as handled.
     */
    private final Preference.OnPreferenceClickListener mOnPreferenceClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            String key = preference.getKey();

            // The time rows record their target in flag first, then open the picker preset to
            // their cached hour and minute.
            if ("PREF_NOTIFICATION_TIME_DAY".equals(key) || "PREF_WATER_NOTIFICATION_START_TIME".equals(key) || "PREF_WATER_NOTIFICATION_FINISH_TIME".equals(key)) {
                if ("PREF_NOTIFICATION_TIME_DAY".equals(key)) {
                    flag = FLAG_MEASUREMENT_NOTIFICATION;
                } else if ("PREF_WATER_NOTIFICATION_START_TIME".equals(key)) {
                    flag = FLAG_WATER_NOTIFICATION_START;
                } else if ("PREF_WATER_NOTIFICATION_FINISH_TIME".equals(key)) {
                    flag = FLAG_WATER_NOTIFICATION_FINISH;
                }

                openTimePickerDialog(((TimePreference)preference).getHour(), ((TimePreference)preference).getMinute());
            } else if ("PREF_NOTIFICATION_WHITE_LIST".equals(key)) {
                Intent intent = new Intent(SettingsActivity.this, MessageActivity.class);
                intent.putExtra("id", 4);
                startActivity(intent);
            } else if ("PREF_BACKUP_EXPORT".equals(key)) {
                Intent intent = new Intent(SettingsActivity.this, ExportActivity.class);
                startActivity(intent);
            } else if ("PREF_BACKUP_IMPORT".equals(key)) {
                Intent intent = new Intent(SettingsActivity.this, ImportActivity.class);
                intent.putExtra("app_category", appCategory);
                startActivity(intent);
            } else if ("PREF_IS_TUTORIAL".equals(key)) {
                // Turns the tutorial flag on before opening MainActivity.
                MainPreferences.getInstance(SettingsActivity.this).setIsTutorial(true);
                Intent intent = new Intent(SettingsActivity.this, MainActivity.class);
                startActivity(intent);
            }

            return true;
        }
    };

    /**
     * Reacts to values already written to SharedPreferences. preference is null for keys that are
     * not on this screen; the instanceof test below then fails, so such keys only reach the
     * branches that match them by name.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener mOnSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            Preference preference = settingsFragment.findPreference(key);

            // Any change to the water reminder times reschedules the water alarms.
            if ("PREF_WATER_NOTIFICATION_TIMES".equals(key)) {
                AlarmReceiver.scheduleAlarmWaterNew(SettingsActivity.this);
            } else if ("PREF_NOTIFICATION_ENABLE".equals(key)) {
                if (MainPreferences.getInstance(SettingsActivity.this).getNotificationEnable()) {
                    // Turning reminders on schedules the size reminder at the stored time; turning
                    // them off cancels it with the same action and request code.
                    AlarmReceiver.scheduleAlarmNew(SettingsActivity.this, AlarmReceiver.ALARM_ACTION_REMIND_SIZE_ID, "ALARM_ACTION_REMIND_SIZE", MainPreferences.getInstance(SettingsActivity.this).getNotificationTime());
                } else {
                    AlarmReceiver.stopAlarmNew(SettingsActivity.this, "ALARM_ACTION_REMIND_SIZE", AlarmReceiver.ALARM_ACTION_REMIND_SIZE_ID);
                }
            } else if ("PREF_WATER_NOTIFICATION_ENABLE".equals(key)) {
                if (MainPreferences.getInstance(SettingsActivity.this).getWaterNotificationEnable()) {
                    AlarmReceiver.scheduleAlarmWaterNew(SettingsActivity.this);
                } else {
                    AlarmReceiver.stopAlarmWaterNew(SettingsActivity.this);
                }
            } else if ("PREF_PEDOMETER_ENABLE".equals(key)) {
                if (MainPreferences.getInstance(SettingsActivity.this).getPedometerEnable()) {
                    // Start or stop is only requested when it would change the service's running
                    // state.
                    if (!MainActivity.isServiceRunning(SettingsActivity.this, StepService.class)) {
                        // From API 26 on, the service must be started with startForegroundService.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            startForegroundService(new Intent(SettingsActivity.this, StepService.class));
                        } else {
                            startService(new Intent(SettingsActivity.this, StepService.class));
                        }
                    }
                } else {
                    if (MainActivity.isServiceRunning(SettingsActivity.this, StepService.class)) {
                        stopService(new Intent(SettingsActivity.this, StepService.class));
                    }
                }
            } else if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference)preference;

                // Reads the new stored string and shows its entry label. An unknown value gives
                // index -1, which leaves the summary unchanged.
                int prefIndex = listPreference.findIndexOfValue(sharedPreferences.getString(key, ""));
                if (prefIndex >= 0) {
                    preference.setSummary(listPreference.getEntries()[prefIndex]);
                }

                // Height and stride summaries are written in the height unit, so they are rebuilt
                // when that unit changes.
                if ("PREF_MEASUREMENT_HEIGHT_TYPE".equals(preference.getKey())) {
                    updatePreferenceSummary("PREF_PERSONAL_HEIGHT_VALUE");
                    updatePreferenceSummary("PREF_PEDOMETER_STRIDE_VALUE");
                }

                // The capacity summary depends on the water unit, so it is rebuilt when that unit
                // changes.
                if ("PREF_MEASUREMENT_WATER_TYPE".equals(preference.getKey())) {
                    updatePreferenceSummary("PREF_WATER_CAPACITY_VALUE");
                }
            }
        }
    };

}
