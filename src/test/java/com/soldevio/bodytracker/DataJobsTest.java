/*
 * Drives the app through its screens with the AppTest helpers and checks what is stored and shown.
 * Each test stores rows through the provider before the main screen starts, so the first loads
 * already see them. It then clicks through entry, period and field-list screens, handing results
 * back with returnTo and waiting on loaders with settle. stored() reads every Values row for
 * comparison, and pick temporarily changes the default time zone, just as one test changes the
 * default locale; both are restored in finally blocks.
 */
package com.soldevio.bodytracker;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.google.android.material.datepicker.DateSelector;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.soldevio.bodytracker.fragment.ActualFragment;
import com.soldevio.bodytracker.fragment.ChartFragment;
import com.soldevio.bodytracker.fragment.HistoryFragment;
import com.soldevio.bodytracker.provider.ContractClass;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 7: entering values, and the Actual, Chart and History tabs that show them.
 */
public class DataJobsTest extends AppTest {

    /**
     * Every stored date and every expected day count is relative to this single value.
     */
    private static final LocalDate TODAY = LocalDate.now();

    /** The main screen over stored pulse category values, each "days ago, field id, value". */
    private static MainActivity mainScreenWith(Object... values) throws InterruptedException {
        // The values are read in triples; for example, (2, 11, "75") stores "75" for field 11 two
        // days before TODAY, in category 2.
        for (int i = 0; i < values.length; i += 3) {
            storeValue(TODAY.minusDays((Integer) values[i]).toString(), (Integer) values[i + 1], (String) values[i + 2], 2);
        }
        prefs().setIsFieldsTutorial(false);
        MainActivity main = mainScreen();
        // Waits for the tabs' first queries, so the stored values are displayed before the test
        // reads anything.
        settle();
        return main;
    }

    /** Stored values as "days ago field value", as the export reads them. */
    private static List<String> stored() {
        List<String> rows = new ArrayList<>();
        // With no selection arguments, the provider finds no prepared statement for Values and
        // runs a plain table query with this projection. This returns the rows of every category,
        // including the pedometer's category 4.
        try (Cursor c = app().getContentResolver().query(ContractClass.Values.CONTENT_URI,
                ContractClass.Values.ALL_COLUMNS_PROJECTION, null, null, null)) {
            while (c.moveToNext()) {
                // For example, "72" stored today for field 11 gives "0 11 72".
                rows.add(ChronoUnit.DAYS.between(LocalDate.parse(c.getString(c.getColumnIndex("date"))), TODAY) + " "
                        + c.getInt(c.getColumnIndex("field_id")) + " " + c.getString(c.getColumnIndex("field_value")));
            }
        }
        // Sorting is by string, so the expected lists do not depend on insertion order. Note that
        // a 10-day-old row would sort before a 3-day-old one.
        Collections.sort(rows);
        return rows;
    }

    private static String shortDate(LocalDate day) {
        // The expected text uses the current default locale's short format, so it follows any
        // Locale.setDefault made by the test.
        return day.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT));
    }

    private static <T extends Activity> T nextSettled(Activity from) throws InterruptedException {
        T activity = next(from);
        settle();
        return activity;
    }

    /** Hands the finished screen's result to the one that started it. */
    private static void returnTo(Activity caller, Activity finished) throws InterruptedException {
        // The finished screen must already be finishing. Its result code and data are then
        // delivered to the caller as the system would, followed by a settle for the reloads they
        // cause.
        assertTrue(finished.isFinishing());
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        settle();
    }

    private static void tab(MainActivity main, int index) throws InterruptedException {
        ((ViewGroup) ((ViewGroup) main.findViewById(R.id.tabLayout)).getChildAt(0)).getChildAt(index).performClick();
        settle();
    }

    private static View tabView(MainActivity main, Class<? extends Fragment> type) {
        // Returns the view of the first attached fragment of that type; if none is found, it fails
        // with an AssertionError naming the class.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return fragment.getView();
        }
        throw new AssertionError(type);
    }

    /**
     * field is the child position in fieldsContainer: in these tests, 0 is pulse, 1 is blood
     * pressure (whose second number goes in edit_text_add_1) and 3 is the added Height field.
     */
    private static void type(Activity update, int field, int id, String text) {
        ((TextView) ((ViewGroup) update.findViewById(R.id.fieldsContainer)).getChildAt(field).findViewById(id)).setText(text);
    }

    private static UpdateActivity pulseEntry(MainActivity main) throws InterruptedException {
        // The pulse action is only reachable after the floating menu opens, and the entry screen
        // it starts is taken with next.
        click(main, R.id.fab_menu);
        click(main, R.id.fab_pulse);
        return nextSettled(main);
    }

    /**
     * Opens the date picker of the field and confirms the day, given as the picker gives it: UTC
     * midnight. The default zone is west of UTC meanwhile, where that instant is still the day before.
     */
    @SuppressWarnings("unchecked")
    private static void pick(AppCompatActivity activity, int field, LocalDate day) {
        activity.findViewById(field).performClick();
        idle();
        MaterialDatePicker<Long> picker = (MaterialDatePicker<Long>) activity.getSupportFragmentManager()
                .findFragmentByTag("DATE_PICKER_DIALOG_TAG");
        // The day is set on the picker's selector directly, through its private field, instead of
        // by tapping the calendar.
        ReflectionHelpers.<DateSelector<Long>>getField(picker, "dateSelector")
                .select(day.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli());
        TimeZone zone = TimeZone.getDefault();
        // The zone change is undone in finally, so a failing click cannot leak it into later
        // tests.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"));
        try {
            picker.getDialog().findViewById(com.google.android.material.R.id.confirm_button).performClick();
        } finally {
            TimeZone.setDefault(zone);
        }
        idle();
    }

    /** Chooses the field at the position of the list that the tab's field name opens. */
    private static void choose(MainActivity main, View tab, int position) throws InterruptedException {
        tab.findViewById(R.id.spinnerLayout).performClick();
        Activity select = nextSettled(main);
        RecyclerView fields = select.findViewById(R.id.recyclerView);
        // A view holder exists only for a row that has been laid out, so the list is scrolled
        // there and idled first; otherwise the lookup could return null.
        fields.scrollToPosition(position);
        idle();
        fields.findViewHolderForAdapterPosition(position).itemView.performClick();
        returnTo(main, select);
    }

    private static RecyclerView history(MainActivity main) {
        return tabView(main, HistoryFragment.class).findViewById(R.id.recyclerView);
    }

    private static View historyRow(MainActivity main, int position) {
        RecyclerView list = history(main);
        list.scrollToPosition(position);
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The points of each line the chart was given, as "x:y" strings. */
    private static List<String> lines(View chartTab) {
        // The chart keeps its data in a private field, read here by reflection.
        LineData data = ReflectionHelpers.getField(chartTab.findViewById(R.id.chartLine), "data");
        List<String> lines = new ArrayList<>();
        for (ILineDataSet set : data.getDataSets()) {
            StringBuilder line = new StringBuilder();
            // x and y are truncated to int; for example, 72.0 becomes "72".
            for (Entry e : set.getValues()) line.append(" ").append((int) e.getX()).append(":").append((int) e.getY());
            lines.add(line.toString().trim());
        }
        return lines;
    }

    @Test
    public void enterValuesForTodayAnEarlierDateThenEditAndDeleteFromHistory() throws Exception {
        MainActivity main = mainScreenWith();
        UpdateActivity update = pulseEntry(main);
        assertEquals(shortDate(TODAY), text(update, R.id.edit_text_date));
        type(update, 0, R.id.edit_text_field, "72");
        type(update, 1, R.id.edit_text_field, "120");
        type(update, 1, R.id.edit_text_add_1, "80");
        // a step the pedometer stores meanwhile leaves what was typed
        storeValue(TODAY.toString(), 14, "1", 4);
        settle();
        assertEquals("72", text(update.findViewById(R.id.fieldsContainer), R.id.edit_text_field));
        click(update, R.id.fab_done);
        assertTrue(update.isFinishing());
        // The two pressure boxes are stored as one value joined by x, and the pedometer's row
        // stays alongside.
        assertEquals(Arrays.asList("0 11 72", "0 12 120x80", "0 14 1"), stored());
        settle();
        assertEquals("72", text(tabView(main, ActualFragment.class), R.id.itemData1));

        update = pulseEntry(main);
        pick(update, R.id.edit_text_date, TODAY.minusDays(3));
        assertEquals(shortDate(TODAY.minusDays(3)), text(update, R.id.edit_text_date));
        type(update, 0, R.id.edit_text_field, "66");
        type(update, 1, R.id.edit_text_field, "110");
        type(update, 1, R.id.edit_text_add_1, "70");
        click(update, R.id.fab_done);
        assertEquals(Arrays.asList("0 11 72", "0 12 120x80", "0 14 1", "3 11 66", "3 12 110x70"), stored());

        tab(main, 2);
        // History is newest first, so row 1 is the date three days ago.
        historyRow(main, 1).performClick();
        update = nextSettled(main);
        assertEquals("66", text(update.findViewById(R.id.fieldsContainer), R.id.edit_text_field));
        type(update, 0, R.id.edit_text_field, "64");
        click(update, R.id.fab_done);
        assertTrue(update.isFinishing());
        assertEquals(Arrays.asList("0 11 72", "0 12 120x80", "0 14 1", "3 11 64", "3 12 110x70"), stored());

        historyRow(main, 0).performClick();
        update = nextSettled(main);
        click(update, R.id.bottom_delete);
        // btn_2 confirms the deletion. Both of today's pulse-category values go, the category-4
        // step row stays, and History is left with one date.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_2).performClick();
        idle();
        assertTrue(update.isFinishing());
        assertEquals(Arrays.asList("0 14 1", "3 11 64", "3 12 110x70"), stored());
        settle();
        assertEquals(1, history(main).getAdapter().getItemCount());
    }

    @Test
    public void entryRefusesHalfPressureAndNonNumbers() throws Exception {
        UpdateActivity update = pulseEntry(mainScreenWith());
        type(update, 0, R.id.edit_text_field, "72");
        type(update, 1, R.id.edit_text_field, "120");
        click(update, R.id.fab_done);
        assertEquals(app().getString(R.string.required_fields), ShadowToast.getTextOfLatestToast());
        // "8o" contains a letter, so it fails the number check instead of the required-field
        // check.
        type(update, 1, R.id.edit_text_add_1, "8o");
        click(update, R.id.fab_done);
        assertEquals(app().getString(R.string.correct_fields), ShadowToast.getTextOfLatestToast());
        assertFalse(update.isFinishing());
        assertTrue(stored().isEmpty());
    }

    @Test
    public void actualTabShowsTheChosenFieldOverThePeriod() throws Exception {
        // Pulse values 60, 70, 75 and 72 are stored 20, 5, 2 and 0 days ago. The default period
        // leaves out the 20-day one, so max is 75, min 70, average 217/3 = 72, and progress 72 −
        // 70 = 2.
        MainActivity main = mainScreenWith(20, 11, "60", 5, 11, "70", 2, 11, "75", 0, 11, "72",
                5, 12, "120x80", 2, 12, "125x90", 0, 12, "120x85");
        View actual = tabView(main, ActualFragment.class);
        assertEquals("Pulse", text(actual, R.id.spinnerText));
        assertEquals("72", text(actual, R.id.itemData1));
        assertEquals("2", text(actual, R.id.itemProgress));
        assertEquals(Arrays.asList("75 bpm", "70 bpm", "72 bpm"), Arrays.asList(text(actual, R.id.txtMaxValue),
                text(actual, R.id.txtMinValue), text(actual, R.id.txtAvgValue)));

        choose(main, actual, 1);
        assertEquals("Blood pressure", text(actual, R.id.spinnerText));
        // Pressure averages come out as systolic 365/3 = 121 and diastolic 255/3 = 85. The change
        // from 80 to 85 appears as 5 dia; with no systolic change, itemProgress is gone.
        assertEquals("120/85", text(actual, R.id.itemData1));
        assertEquals("5 dia", text(actual, R.id.itemProgressAdd));
        assertEquals(View.GONE, actual.findViewById(R.id.itemProgress).getVisibility());
        assertEquals(Arrays.asList("125/90 mmHg", "120/80 mmHg", "121/85 mmHg"), Arrays.asList(
                text(actual, R.id.txtMaxValue), text(actual, R.id.txtMinValue), text(actual, R.id.txtAvgValue)));

        choose(main, actual, 0);
        actual.findViewById(R.id.radioPeriod2).performClick();
        settle();
        // The longer period includes the 20-day-old 60, so progress becomes 72 − 60 = 12 and the
        // minimum 60.
        assertEquals("12", text(actual, R.id.itemProgress));
        assertTrue(actual.findViewById(R.id.itemProgress).isShown());
        assertEquals("60 bpm", text(actual, R.id.txtMinValue));
    }

    @Test
    public void entryStoresFeetAndInchesInMetresOnThePickedDayWhateverTheDateFormat() throws Exception {
        // With order 3, Height is the fourth row, index 3, in the entry form; heightType 0 makes
        // the form take feet and inches.
        storeField("Height", 10, 3);
        prefs().setHeightType(0);
        MainActivity main = mainScreenWith();
        Locale locale = Locale.getDefault();
        // dates shown in a format other than that of the app's configuration
        Locale.setDefault(Locale.UK);
        try {
            UpdateActivity update = pulseEntry(main);
            pick(update, R.id.edit_text_date, LocalDate.of(2026, 12, 18));
            type(update, 3, R.id.edit_text_field, "5");
            type(update, 3, R.id.edit_text_add_1, "10");
            click(update, R.id.fab_done);
            assertTrue(update.isFinishing());

            tab(main, 2);
            historyRow(main, 0).performClick();
            update = nextSettled(main);
            assertEquals("18/12/2026", text(update, R.id.edit_text_date));
            View height = ((ViewGroup) update.findViewById(R.id.fieldsContainer)).getChildAt(3);
            assertEquals(Arrays.asList("5", "10"), Arrays.asList(text(height, R.id.edit_text_field),
                    text(height, R.id.edit_text_add_1)));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void actualTabClearsWhatTheFieldBeforeShowedAndKeepsCaloriesWhole() throws Exception {
        // Orders 3, 4 and 5 put these fields at positions 3, 4 and 5 of the field list that choose
        // opens.
        int press = storeField("Bench press", 13, 3);
        int waist = storeField("Waist", 1, 4);
        int food = storeField("Food", 11, 5);
        prefs().setHeightType(0);
        MainActivity main = mainScreenWith(5, press, "3x10x50", 0, press, "3x12x55", 0, waist, "80",
                5, food, "2000", 0, food, "2500");
        View actual = tabView(main, ActualFragment.class);
        choose(main, actual, 3);
        // 12 is the repetition count of today's 3x12x55.
        assertEquals("12", text(actual, R.id.itemData2));

        // inches carry their sign in the value; the sets, weight and their unit are gone
        choose(main, actual, 4);
        // 80 divided by 2.54 is 31.496, shown with one decimal.
        assertEquals("31.5″", text(actual, R.id.itemData1));
        assertEquals(Arrays.asList("", "", "", "", ""), Arrays.asList(text(actual, R.id.itemUnion1),
                text(actual, R.id.itemData2), text(actual, R.id.itemUnion2), text(actual, R.id.itemData3),
                text(actual, R.id.itemUnits)));

        choose(main, actual, 5);
        // The progress shows the whole difference 2500 − 2000 = 500, while the line holds 2500 as
        // 2.5.
        assertEquals("500", text(actual, R.id.itemProgress));
        assertTrue(actual.findViewById(R.id.itemProgress).isShown());
        List<Float> points = new ArrayList<>();
        LineData chart = ReflectionHelpers.getField(actual.findViewById(R.id.chartLine), "data");
        for (Entry e : chart.getDataSets().get(0).getValues()) points.add(e.getY());
        assertTrue(points.contains(2.5f));
    }

    @Test
    public void chartTabDrawsTheChosenFieldsOverThePeriod() throws Exception {
        MainActivity main = mainScreenWith(5, 11, "70", 2, 11, "75", 0, 11, "72", 5, 12, "120x80");
        tab(main, 1);
        View chart = tabView(main, ChartFragment.class);
        assertEquals("Pulse", text(chart, R.id.spinnerText));
        // In the default seven-day span, today is x 6, so days 5, 2 and 0 ago map to 1, 4 and 6.
        // The pressure value is not drawn while only pulse is chosen.
        assertEquals(Arrays.asList("1:70 4:75 6:72"), lines(chart));
        chart.findViewById(R.id.radioTypeBar).performClick();
        settle();
        List<String> bars = new ArrayList<>();
        for (BarEntry bar : ((BarChart) chart.findViewById(R.id.chartBar)).getBarData().getDataSets().get(0).getValues()) {
            bars.add((int) bar.getX() + ":" + (int) bar.getY());
        }
        // The bar chart fills every day without a value with a zero bar.
        assertEquals(Arrays.asList("0:0", "1:70", "2:0", "3:0", "4:75", "5:0", "6:72"), bars);
        chart.findViewById(R.id.radioTypeLine).performClick();

        chart.findViewById(R.id.radioPeriod3).performClick();
        PeriodActivity period = nextSettled(main);
        pick(period, R.id.edit_text_date_from, TODAY.minusDays(1));
        // A start date later than the end date is refused with correct_fields, and the period
        // screen stays open.
        pick(period, R.id.edit_text_date_to, TODAY.minusDays(6));
        click(period, R.id.fab_done);
        assertEquals(app().getString(R.string.correct_fields), ShadowToast.getTextOfLatestToast());
        assertFalse(period.isFinishing());
        pick(period, R.id.edit_text_date_from, TODAY.minusDays(7));
        // This span runs from 7 to 2 days ago, so 5 and 2 days ago map to x 2 and 5, and today's
        // 72 falls outside.
        pick(period, R.id.edit_text_date_to, TODAY.minusDays(2));
        click(period, R.id.fab_done);
        returnTo(main, period);
        assertTrue(((CompoundButton) chart.findViewById(R.id.radioPeriod3)).isChecked());
        assertEquals(Arrays.asList("2:70 5:75"), lines(chart));

        chart.findViewById(R.id.spinnerLayout).performClick();
        Activity select = nextSettled(main);
        ((RecyclerView) select.findViewById(R.id.recyclerView)).findViewHolderForAdapterPosition(1).itemView.performClick();
        click(select, R.id.fab_done);
        returnTo(main, select);
        assertEquals("Pulse, blood pressure", text(chart, R.id.spinnerText));
        // Pressure is drawn as two lines, systolic and diastolic, with points only on the day it
        // was stored.
        assertEquals(Arrays.asList("2:70 5:75", "2:120", "2:80"), lines(chart));
    }

    @Test
    public void historyTabListsDatesNewestFirstWithTheirChanges() throws Exception {
        int press = storeField("Bench press", 13, 3);
        MainActivity main = mainScreenWith(400, 11, "70", 2, 11, "75", 0, 11, "72", 2, 12, "120x80", 0, 12, "130x80",
                2, press, "25", 0, press, "3x10x");
        tab(main, 2);
        // The rows from 400, 2 and 0 days ago give three dates.
        assertEquals(3, history(main).getAdapter().getItemCount());
        View today = historyRow(main, 0);
        View pulse = ((ViewGroup) today.findViewById(R.id.fieldsContainer)).getChildAt(0);
        View pressure = ((ViewGroup) today.findViewById(R.id.fieldsContainer)).getChildAt(1);
        assertEquals(TODAY.format(DateTimeFormatter.ofPattern("d MMMM")), text(today, R.id.itemDate));
        // The pulse change expected here is 3, from 75 two days ago to 72 today.
        assertEquals(Arrays.asList("Pulse", "72 bpm", "3"), Arrays.asList(text(pulse, R.id.itemName),
                text(pulse, R.id.itemValue), text(pulse, R.id.itemProgress)));
        // Only the systolic number changed, from 120 to 130, so the change appears as 10 sys and
        // itemProgress is gone.
        assertEquals(Arrays.asList("130/80 mmHg", "10 sys"), Arrays.asList(text(pressure, R.id.itemValue),
                text(pressure, R.id.itemProgressAdd)));
        assertEquals(View.GONE, pressure.findViewById(R.id.itemProgress).getVisibility());
        // one set of 25 before, three of 10 now
        View exercise = ((ViewGroup) today.findViewById(R.id.fieldsContainer)).getChildAt(2);
        assertEquals("5", text(exercise, R.id.itemProgressAdd));
        View older = ((ViewGroup) historyRow(main, 1).findViewById(R.id.fieldsContainer)).getChildAt(0);
        // The older pulse change is 5, from 70 four hundred days ago to 75.
        assertEquals(Arrays.asList("75 bpm", "5"), Arrays.asList(text(older, R.id.itemValue), text(older, R.id.itemProgress)));
        // Today's date is expected without a year, while the row from 400 days ago ends with its
        // year.
        assertTrue(text(historyRow(main, 2), R.id.itemDate).endsWith(" " + TODAY.minusDays(400).getYear()));

        historyRow(main, 1).performClick();
        // Tapping a history row opens the entry screen on that row's date.
        assertEquals(shortDate(TODAY.minusDays(2)), text(nextSettled(main), R.id.edit_text_date));
    }
}
