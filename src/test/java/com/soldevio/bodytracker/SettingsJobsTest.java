/*
 * Drives the settings screen through its preferences and dialogs and checks what each choice does.
 * Unit choices change the summaries and how the entry screen shows a weight. The height, stride,
 * glass, hours and time dialogs store converted values, and refuse an empty or zero height. Day
 * and water reminders arm AlarmManager alarms that a boot arms again. Export and import move the
 * fields and values tables through a semicolon-separated CSV file. Since the receiver only asks
 * for NotificationService to start, the alarm helper runs that service itself to get the
 * notification.
 */
package com.soldevio.bodytracker;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.timepicker.MaterialTimePicker;
import com.soldevio.bodytracker.model.TrackerLab;
import com.soldevio.bodytracker.notification.AlarmReceiver;
import com.soldevio.bodytracker.notification.NotificationService;
import com.soldevio.bodytracker.provider.ContractClass;
import com.soldevio.bodytracker.settings.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 10: the settings screen, the reminders it arms, and export and import of the data. The reminder service
 * reads System.currentTimeMillis, which Robolectric moves with its clock only in instrumented classes.
 */
@Config(instrumentedPackages = "com.soldevio.bodytracker.notification.NotificationService")
public class SettingsJobsTest extends AppTest {

    /**
     * The header line written before the fields rows: each column name quoted, separated by
     * semicolons, ending in a newline. Import tests build files by joining these headers with
     * rows; export checks trim the newline before comparing with a read line.
     */
    private static final String FIELDS_HEADER = "\"_id\";\"field_name\";\"field_type\";\"field_category\";"
            + "\"field_description\";\"field_removable\";\"field_archive\";\"field_visible\";\"field_order\"\n";
    private static final String VALUES_HEADER = "\"_id\";\"date\";\"field_id\";\"field_value\";\"field_category\"\n";

    @Before
    public void tasksRunAtOnce() {
        // the export and import tasks run on the main thread; their dialogs come with idle()
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static SettingsActivity settings() {
        MainActivity main = mainScreen();
        click(main, R.id.drawer_item_settings);
        return next(main);
    }

    /**
     * Preferences live in the fragment inside R.id.settingsFragment and are found there by key.
     */
    private static Preference pref(SettingsActivity settings, String key) {
        return ((PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(R.id.settingsFragment)).findPreference(key);
    }

    private static String summary(SettingsActivity settings, String key) {
        return pref(settings, key).getSummary().toString();
    }

    /** Taps a preference and returns the dialog it opens. */
    private static AlertDialog tap(SettingsActivity settings, String key) {
        // The cast assumes the latest dialog is an appcompat AlertDialog, which the list, text and
        // number dialogs here all are.
        pref(settings, key).performClick();
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void choose(AlertDialog dialog, int position) {
        // The view may be null here. In a multi-select list each click toggles the item, so
        // clicking one position twice unticks it.
        dialog.getListView().performItemClick(null, position, position);
        idle();
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void type(AlertDialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    /** Taps a time preference, sets the picker it opens (the hour it showed is returned) and taps OK. */
    private static int pickTime(SettingsActivity settings, String key, int hour, int minute) {
        pref(settings, key).performClick();
        idle();
        // The picker is a fragment found by its tag. Its hour is read before any change, so
        // callers can check the default it offered: 21 for the day reminder, 8 for the first water
        // reminder.
        MaterialTimePicker picker = (MaterialTimePicker) settings.getSupportFragmentManager().findFragmentByTag("TIME_PICKER_DIALOG_TAG");
        int shown = picker.getHour();
        picker.setHour(hour);
        picker.setMinute(minute);
        picker.getDialog().findViewById(com.google.android.material.R.id.material_timepicker_ok_button).performClick();
        idle();
        return shown;
    }

    private static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static ShadowAlarmManager alarmManager() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    private static List<ScheduledAlarm> alarms(String action) {
        List<ScheduledAlarm> found = new ArrayList<>();
        for (ScheduledAlarm alarm : alarmManager().getScheduledAlarms()) {
            // Alarms are told apart by the action of the intent they carry, one action per kind of
            // reminder.
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                found.add(alarm);
            }
        }
        return found;
    }

    /** Fires the alarm and runs the service its receiver starts; null when none was started. */
    private static Notification fire(ScheduledAlarm alarm) {
        alarmManager().fireAlarm(alarm);
        idle();
        // The receiver started no service when the reminder is off or today is not one of its
        // days. In that case the helper returns null.
        Intent service = shadowOf((Application) app()).getNextStartedService();
        if (service == null) {
            return null;
        }
        // the service stops itself once it has posted, and the system then destroys it
        Robolectric.buildService(NotificationService.class, service).create().startCommand(0, 1).destroy();
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id comes from the intent's "id" extra; -1 when it is missing, which
        // finds no notification.
        return shadowOf(manager).getNotification(service.getIntExtra("id", -1));
    }

    private static String text(Notification notification, String key) {
        return notification.extras.getCharSequence(key).toString();
    }

    /** Stores a row as the screens do; values come in name, value pairs. */
    private static Uri insert(Uri uri, Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            // Every value is put as a String via toString, so numbers arrive as text, the way the
            // screens store them.
            values.put((String) pairs[i], pairs[i + 1].toString());
        }
        return app().getContentResolver().insert(uri, values);
    }

    private static List<String> rows(Uri uri) {
        List<String> rows = new ArrayList<>();
        Cursor cursor = app().getContentResolver().query(uri, null, null, null, null);
        while (cursor.moveToNext()) {
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                // StringBuilder appends a null column as the text null, which is why the imported
                // field row reads 11;Heart;2;2;null;….
                row.append(i > 0 ? ";" : "").append(cursor.getString(i));
            }
            rows.add(row.toString());
        }
        cursor.close();
        return rows;
    }

    private static void grant(Activity activity, String permission, int requestCode) {
        // Checks the screen asked for this very permission before granting it. The callback then
        // gets the request code the screen uses for it: 1 for export, 2 for import.
        assertEquals(permission, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf((Application) app()).grantPermissions(permission);
        activity.onRequestPermissionsResult(requestCode, new String[]{permission}, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
    }

    @Test
    public void settingsAreStoredShownInTheirUnitsAndUsedByTheEntryScreen() {
        // a weight field of the pulse category holding 80 kg today, as the field and entry screens store them
        Uri field = insert(ContractClass.Fields.CONTENT_URI, "field_name", "Body weight", "field_type", 0, "field_category", 2,
                "field_removable", 1, "field_visible", 1, "field_order", 5, "field_archive", 0);
        // getLastPathSegment of the inserted field's URI is its new id, which the value row refers
        // to.
        insert(ContractClass.Values.CONTENT_URI, "date", TrackerLab.todayDateToStore(), "field_id", field.getLastPathSegment(),
                "field_value", "80", "field_category", 2);

        MainActivity main = mainScreen();
        click(main, R.id.drawer_item_settings);
        SettingsActivity settings = next(main);
        assertEquals("Never", summary(settings, "PREF_NOTIFICATION_DAYS_WEEK"));

        // Position 0 in each units list is the imperial unit: pounds, miles, feet and inches,
        // fluid ounces.
        choose(tap(settings, "PREF_MEASUREMENT_WEIGHT_TYPE"), 0);
        choose(tap(settings, "PREF_MEASUREMENT_DISTANCE_TYPE"), 0);
        choose(tap(settings, "PREF_MEASUREMENT_HEIGHT_TYPE"), 0);
        choose(tap(settings, "PREF_MEASUREMENT_WATER_TYPE"), 0);
        assertEquals("Pounds (lb)", summary(settings, "PREF_MEASUREMENT_WEIGHT_TYPE"));
        assertEquals("Miles (mi)", summary(settings, "PREF_MEASUREMENT_DISTANCE_TYPE"));
        assertEquals(0, prefs().getWeightType());
        assertEquals(0, prefs().getDistanceType());
        // 175 cm and 70 cm in feet and inches, 250 ml in fluid ounces
        assertEquals("5′ 8.9″", summary(settings, "PREF_PERSONAL_HEIGHT_VALUE"));
        // 175 / 2.54 = 68.9 inches, 5 feet 8.9; 70 / 2.54 = 27.6 inches, 2 feet 3.6; 250 ml is
        // about 8.45 fl oz, shown as 8.
        assertEquals("2′ 3.6″", summary(settings, "PREF_PEDOMETER_STRIDE_VALUE"));
        assertEquals("8 fl oz", summary(settings, "PREF_WATER_CAPACITY_VALUE"));

        AlertDialog height = tap(settings, "PREF_PERSONAL_HEIGHT_VALUE");
        type(height, R.id.edit_text_field_foot, "6");
        type(height, R.id.edit_text_field_inch, "2");
        ok(height);
        // 6 feet 2 inches is 74 inches, and 74 × 2.54 = 187.96 cm.
        assertEquals(187.96f, prefs().getHeightValue(), 0.001f);
        assertEquals("6′ 2″", summary(settings, "PREF_PERSONAL_HEIGHT_VALUE"));

        // confirmed unchanged, 8 fl oz keeps 250 ml
        AlertDialog glass = tap(settings, "PREF_WATER_CAPACITY_VALUE");
        // An unchanged 8 is not turned back into ml; 8 fl oz would be about 237 ml.
        ok(glass);
        assertEquals(250, prefs().getCapacityValue());
        glass = tap(settings, "PREF_WATER_CAPACITY_VALUE");
        type(glass, R.id.edit_text_field, "10");
        ok(glass);
        // 10 fl oz is about 295.7 ml, rounded to 296.
        assertEquals(296, prefs().getCapacityValue());
        assertEquals("10 fl oz", summary(settings, "PREF_WATER_CAPACITY_VALUE"));

        // Friday then Monday are ticked; the summary names them in week order
        MultiSelectListPreference days = (MultiSelectListPreference) pref(settings, "PREF_NOTIFICATION_DAYS_WEEK");
        AlertDialog daysDialog = tap(settings, "PREF_NOTIFICATION_DAYS_WEEK");
        // The stored values are Calendar day numbers, 6 for Friday and 2 for Monday;
        // findIndexOfValue turns each into its position in the list.
        choose(daysDialog, days.findIndexOfValue("6"));
        choose(daysDialog, days.findIndexOfValue("2"));
        ok(daysDialog);
        assertEquals("Monday, Friday", summary(settings, "PREF_NOTIFICATION_DAYS_WEEK"));
        assertTrue(prefs().isNotificationDay(Calendar.MONDAY) && prefs().isNotificationDay(Calendar.FRIDAY));
        assertFalse(prefs().isNotificationDay(Calendar.SUNDAY));

        AlertDialog hours = tap(settings, "PREF_WATER_NOTIFICATION_TIMES");
        ((NumberPicker) hours.findViewById(R.id.numberPicker)).setValue(3);
        ok(hours);
        assertEquals(3, prefs().getWaterNotificationTimes());
        assertEquals("3 hours", summary(settings, "PREF_WATER_NOTIFICATION_TIMES"));

        // The day reminder's picker opened at 21. The time is stored as two-digit hours and
        // minutes.
        assertEquals(21, pickTime(settings, "PREF_NOTIFICATION_TIME_DAY", 18, 5));
        assertEquals("18:05", prefs().getNotificationTime());
        assertEquals("18:05", summary(settings, "PREF_NOTIFICATION_TIME_DAY"));

        // the entry screen shows the weight in pounds
        settings.finish();
        // The entry screen opens on top of the main screen again once settings are finished.
        click(main, R.id.fab_menu);
        click(main, R.id.fab_pulse);
        UpdateActivity entry = next(main);
        ViewGroup fields = entry.findViewById(R.id.fieldsContainer);
        // The new field has field_order 5, above the defaults' highest order of 2, so it is laid
        // out last.
        View weight = fields.getChildAt(fields.getChildCount() - 1);
        assertEquals("Body weight", ((TextView) weight.findViewById(R.id.nameField)).getText().toString());
        assertEquals("lb", ((TextInputLayout) weight.findViewById(R.id.text_input_field)).getHint().toString());
        // 80 kg is about 176.37 lb, so only the start of the shown number is checked.
        assertTrue(((TextView) weight.findViewById(R.id.edit_text_field)).getText().toString().startsWith("176.3"));
    }

    @Test
    public void heightDialogsRefuseAnEmptyOrZeroHeight() {
        SettingsActivity settings = settings();
        AlertDialog height = tap(settings, "PREF_PEDOMETER_STRIDE_VALUE");
        // The stride dialog offers the default 70 cm.
        assertEquals("70", ((TextView) height.findViewById(R.id.edit_text_field_cm)).getText().toString());
        type(height, R.id.edit_text_field_cm, "");
        ok(height);
        height = tap(settings, "PREF_PEDOMETER_STRIDE_VALUE");
        type(height, R.id.edit_text_field_cm, "0");
        ok(height);
        // An empty field and a 0 are both refused, so the stride stays 70.
        assertEquals(70f, prefs().getStepValue(), 0f);
        assertEquals("70 cm", summary(settings, "PREF_PEDOMETER_STRIDE_VALUE"));

        choose(tap(settings, "PREF_MEASUREMENT_HEIGHT_TYPE"), 0);
        height = tap(settings, "PREF_PERSONAL_HEIGHT_VALUE");
        type(height, R.id.edit_text_field_foot, "0");
        type(height, R.id.edit_text_field_inch, "");
        ok(height);
        // With feet and inches, 0 feet and no inches is refused too, and the height stays at 175
        // cm.
        assertEquals(175f, prefs().getHeightValue(), 0f);
        assertEquals("5′ 8.9″", summary(settings, "PREF_PERSONAL_HEIGHT_VALUE"));
    }

    @Test
    public void dayReminderFiresOnAChosenDayOpensTheAppAndStopsWhenTurnedOff() throws Exception {
        SettingsActivity settings = settings();
        AlertDialog days = tap(settings, "PREF_NOTIFICATION_DAYS_WEEK");
        for (int i = 0; i < 7; i++) {
            // Clicking all seven items ticks each day once, so the summary becomes Every day.
            choose(days, i);
        }
        ok(days);
        assertEquals("Every day", summary(settings, "PREF_NOTIFICATION_DAYS_WEEK"));

        // the switch is on from the start: off, then on again
        pref(settings, "PREF_NOTIFICATION_ENABLE").performClick();
        // The first click turns the switch off and cancels the alarm; the second turns it on and
        // arms one alarm again.
        idle();
        assertTrue(alarms("ALARM_ACTION_REMIND_SIZE").isEmpty());
        pref(settings, "PREF_NOTIFICATION_ENABLE").performClick();
        idle();
        List<ScheduledAlarm> armed = alarms("ALARM_ACTION_REMIND_SIZE");
        assertEquals(1, armed.size());
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, 21);
        at.set(Calendar.MINUTE, 0);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        // The alarm is due at 21:00 today, or 21:00 tomorrow when that time has passed. For
        // example, at 22:30 the expected time moves 24 hours ahead.
        if (at.before(Calendar.getInstance())) {
            at.add(Calendar.HOUR_OF_DAY, 24);
        }
        assertEquals(at.getTimeInMillis(), armed.get(0).triggerAtTime);
        // what SDK 31 and later accept: an immutable PendingIntent, and exact alarms granted at install from SDK 33
        assertTrue(shadowOf(armed.get(0).operation).isImmutable());
        // The manifest must ask for USE_EXACT_ALARM.
        assertTrue(Arrays.asList(app().getPackageManager().getPackageInfo(app().getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions).contains(Manifest.permission.USE_EXACT_ALARM));

        // fired when the clock's last four digits are the reminder's id
        idle(10_000 - ShadowSystem.currentTimeMillis() % 10_000 + AlarmReceiver.ALARM_ACTION_REMIND_SIZE_ID);
        // The idle before this moves the clock to the next multiple of 10 000 ms and on by the
        // reminder's id. From 123 456 789 it waits 10 000 − 6 789 plus the id, ending at 123 460
        // 000 plus the id.
        Notification notification = fire(armed.get(0));
        assertEquals("Pulse", text(notification, Notification.EXTRA_TITLE));
        assertEquals("Time to measure your pulse", text(notification, Notification.EXTRA_TEXT));
        // The notification's content intent, launched, opens MainActivity.
        assertTrue(launch(shadowOf(notification.contentIntent).getSavedIntent()) instanceof MainActivity);
        // armed again for the next day
        assertEquals(1, alarms("ALARM_ACTION_REMIND_SIZE").size());

        pref(settings, "PREF_NOTIFICATION_ENABLE").performClick();
        idle();
        // Turning the switch off cancels the alarm that firing armed again.
        assertTrue(alarms("ALARM_ACTION_REMIND_SIZE").isEmpty());
    }

    @Test
    public void dayReminderSkipsOtherDaysAndEachReminderEndsWhenItIsTurnedOff() {
        SettingsActivity settings = settings();
        // only tomorrow is chosen
        String tomorrow = Integer.toString(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) % 7 + 1);
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so modulo 7 plus 1 gives the next
        // day. Saturday's 7 wraps to 1, Sunday.
        AlertDialog days = tap(settings, "PREF_NOTIFICATION_DAYS_WEEK");
        choose(days, ((MultiSelectListPreference) pref(settings, "PREF_NOTIFICATION_DAYS_WEEK")).findIndexOfValue(tomorrow));
        ok(days);
        pref(settings, "PREF_NOTIFICATION_ENABLE").performClick();
        // Two clicks with no idle between them turn the reminder off and on again, so it is armed
        // with only tomorrow chosen.
        pref(settings, "PREF_NOTIFICATION_ENABLE").performClick();
        idle();
        assertNull(fire(alarms("ALARM_ACTION_REMIND_SIZE").get(0)));
        // Today is not chosen, so firing posts nothing, and the reminder is still armed once.
        assertEquals(1, alarms("ALARM_ACTION_REMIND_SIZE").size());

        // a reminder that is off, while the other is on: the alarms a boot arms for it post nothing and arm nothing again
        pref(settings, "PREF_WATER_NOTIFICATION_ENABLE").performClick();
        idle();
        assertTrue(alarms("ALARM_ACTION_REMIND_WATER").isEmpty());
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app().getPackageName()));
        idle();
        int water = alarms("ALARM_ACTION_REMIND_WATER").size();
        // The boot armed water alarms even though the switch is off. Firing one posts nothing and
        // does not arm it again, so the count drops by one.
        assertNull(fire(alarms("ALARM_ACTION_REMIND_WATER").get(0)));
        assertEquals(water - 1, alarms("ALARM_ACTION_REMIND_WATER").size());

        pref(settings, "PREF_NOTIFICATION_ENABLE").performClick();
        // These clicks turn the day reminder off and the water reminder back on.
        pref(settings, "PREF_WATER_NOTIFICATION_ENABLE").performClick();
        idle();
        assertTrue(alarms("ALARM_ACTION_REMIND_SIZE").isEmpty());
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app().getPackageName()));
        idle();
        assertNull(fire(alarms("ALARM_ACTION_REMIND_SIZE").get(0)));
        // The day alarm that the boot armed while the day reminder is off posts nothing when
        // fired, and none is armed after it.
        assertTrue(alarms("ALARM_ACTION_REMIND_SIZE").isEmpty());
    }

    @Test
    public void waterRemindersEveryNHoursFromStartToEndAndAgainAfterABoot() {
        SettingsActivity settings = settings();
        AlertDialog hours = tap(settings, "PREF_WATER_NOTIFICATION_TIMES");
        ((NumberPicker) hours.findViewById(R.id.numberPicker)).setValue(3);
        ok(hours);
        // the first reminder moves from 08:00 to 09:00
        assertEquals(8, pickTime(settings, "PREF_WATER_NOTIFICATION_START_TIME", 9, 0));
        // The picker opened at 8, and the summary shows the new start time.
        assertEquals("09:00", summary(settings, "PREF_WATER_NOTIFICATION_START_TIME"));
        List<String> times = new ArrayList<>();
        for (ScheduledAlarm alarm : alarms("ALARM_ACTION_REMIND_WATER")) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            times.add(intent.getIntExtra("id", 0) + " " + intent.getStringExtra("time"));
        }
        // Sorting the strings orders them by id, since each id is a single digit.
        times.sort(null);
        // Every 3 hours from 09:00, five alarms up to 21:00.
        assertEquals(Arrays.asList("1 09:00", "2 12:00", "3 15:00", "4 18:00", "5 21:00"), times);

        Notification notification = fire(alarms("ALARM_ACTION_REMIND_WATER").get(0));
        assertEquals("Water", text(notification, Notification.EXTRA_TITLE));
        assertEquals("Time to drink a glass of water", text(notification, Notification.EXTRA_TEXT));

        // a reboot clears every alarm; the boot broadcast arms the day reminder and the water ones again
        for (ScheduledAlarm alarm : alarmManager().getScheduledAlarms()) {
            ((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
        }
        // Every alarm was cancelled by hand, so whatever is armed now comes from the boot
        // broadcast: one day alarm and five water alarms.
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app().getPackageName()));
        idle();
        assertEquals(1, alarms("ALARM_ACTION_REMIND_SIZE").size());
        assertEquals(5, alarms("ALARM_ACTION_REMIND_WATER").size());
    }

    @Test
    public void exportWritesFieldsAndValuesToACsvInTheBackupFolder() throws Exception {
        insert(ContractClass.Values.CONTENT_URI, "date", "2026-03-07", "field_id", 11, "field_value", "64", "field_category", 2);
        SettingsActivity settings = settings();
        pref(settings, "PREF_BACKUP_EXPORT").performClick();
        // The export preference opens a screen of its own, and the export waits for the storage
        // permission.
        Activity export = next(settings);
        click(export, R.id.btnExport);
        grant(export, Manifest.permission.WRITE_EXTERNAL_STORAGE, 1);
        assertEquals("Your data was saved to the folder\n\n/BodyTracker/Backups", message());

        File[] files = new File(Environment.getExternalStorageDirectory(), "BodyTracker/Backups").listFiles();
        assertEquals(1, files.length);
        // The name is backup_, a four-digit number and then five numbers of one or two digits,
        // separated by underscores, and .csv.
        assertTrue(files[0].getName().matches("backup_\\d{4}(_\\d{1,2}){5}\\.csv"));
        List<String> lines = Files.readAllLines(files[0].toPath());
        assertEquals(FIELDS_HEADER.trim(), lines.get(0));
        // Field 11 with every value quoted, except the null description, which is left empty
        // between two semicolons.
        assertTrue(lines.contains("\"11\";\"Pulse\";\"2\";\"2\";;\"1\";\"0\";\"1\";\"0\""));
        assertTrue(lines.contains(VALUES_HEADER.trim()));
        // The stored value is the last line, with its id before the part checked here.
        assertTrue(lines.get(lines.size() - 1).endsWith(";\"2026-03-07\";\"11\";\"64\";\"2\""));

        // a file where the folder should be: the folder can't be written
        File backups = files[0].getParentFile();
        assertTrue(files[0].delete() && backups.delete());
        // With the backups folder deleted and an empty file of the same name in its place, the
        // next export fails.
        Files.write(backups.toPath(), new byte[0]);
        click(export, R.id.btnExport);
        assertEquals("Could not save your data", message());
    }

    private static ImportActivity importScreen() {
        SettingsActivity settings = settings();
        pref(settings, "PREF_BACKUP_IMPORT").performClick();
        return next(settings);
    }

    /** Picks the file through the screen's chooser, then taps Import. */
    private static void importFile(ImportActivity screen, String content) throws Exception {
        // The file sits in the app's cache folder and is handed over as a file URI, as a picker
        // result would be.
        File file = new File(app().getCacheDir(), "mine.csv");
        Files.write(file.toPath(), content.getBytes());
        click(screen, R.id.edit_text_field);
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The result of the chooser carries the file's URI, and the screen shows it in its field
        // before Import is tapped.
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
        assertEquals(Uri.fromFile(file).toString(), ((TextView) screen.findViewById(R.id.edit_text_field)).getText().toString());
        click(screen, R.id.btnImport);
    }

    @Test
    public void importReplacesFieldsAndValuesWithTheFilesPulseRowsAndKeepsOtherCategories() throws Exception {
        insert(ContractClass.Values.CONTENT_URI, "date", "2026-03-07", "field_id", 14, "field_value", "1000", "field_category", 4);
        List<String> others = new ArrayList<>();
        for (String field : rows(ContractClass.Fields.CONTENT_URI)) {
            // Column 3 is field_category. Every field outside category 2 is kept to compare after
            // the import.
            if (!field.split(";")[3].equals("2")) others.add(field);
        }
        ImportActivity screen = importScreen();
        // The file has field 11 in category 2 and field 1 in category 0, then a value for each of
        // them.
        importFile(screen, FIELDS_HEADER + "\"11\";\"Heart\";\"2\";\"2\";;\"1\";\"0\";\"1\";\"0\"\n"
                + "\"1\";\"Weight\";\"0\";\"0\";;\"1\";\"0\";\"1\";\"0\"\n"
                + VALUES_HEADER + "\"5\";\"2026-03-01\";\"11\";\"64\";\"2\"\n\"6\";\"2026-03-01\";\"1\";\"80\";\"0\"\n");
        grant(screen, Manifest.permission.READ_EXTERNAL_STORAGE, 2);
        assertEquals("Your data was restored", message());
        List<String> fields = rows(ContractClass.Fields.CONTENT_URI);
        assertTrue(fields.remove("11;Heart;2;2;null;1;0;1;0"));
        // Once the renamed field 11 is taken out, the fields match the ones kept before. Category
        // 2 now holds only the file's field 11, and the file's category-0 row changed nothing.
        assertEquals(others, fields);
        // The category-4 value stays as row 1 and the file's category-2 value comes in with its id
        // 5. The file's category-0 value is not taken.
        assertEquals(Arrays.asList("1;2026-03-07;14;1000;4", "5;2026-03-01;11;64;2"), rows(ContractClass.Values.CONTENT_URI));
    }

    @Test
    public void importWithoutAFileOrWithoutRowsChangesNothing() throws Exception {
        insert(ContractClass.Values.CONTENT_URI, "date", "2026-03-07", "field_id", 11, "field_value", "64", "field_category", 2);
        ImportActivity screen = importScreen();
        List<String> fields = rows(ContractClass.Fields.CONTENT_URI);
        click(screen, R.id.btnImport);
        // Tapping Import before a file is picked only shows a toast.
        assertEquals("Please fill in the required fields", ShadowToast.getTextOfLatestToast());

        importFile(screen, FIELDS_HEADER + VALUES_HEADER);
        grant(screen, Manifest.permission.READ_EXTERNAL_STORAGE, 2);
        // A file with both headers but no rows is refused, and both tables stay as they were.
        assertEquals("Could not restore data from this file", message());
        assertEquals(fields, rows(ContractClass.Fields.CONTENT_URI));
        assertEquals(1, rows(ContractClass.Values.CONTENT_URI).size());
    }
}
