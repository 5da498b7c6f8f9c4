/*
 * Robolectric tests that drive the field screens by tapping views and toolbar menu items, then
 * check what the screens show and what the content provider holds. Each test starts on the main
 * screen and follows the screens one by one with next. A finished form's result is passed back by
 * hand with result before the screen that opened it can react. Shown views reload asynchronously,
 * so checks on them go through assertShown, which polls while running the main looper. Provider
 * checks read storedFields and storedValue at once; each stored field is flattened into one string
 * so a whole category compares in one assertEquals.
 */
package com.soldevio.bodytracker;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.TestBilling;
import com.google.android.material.tabs.TabLayout;
import com.soldevio.bodytracker.fragment.HistoryFragment;
import com.soldevio.bodytracker.model.TrackerLab;
import com.soldevio.bodytracker.provider.ContractClass;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Custom fields: adding, editing, archiving and deleting them, and the free version's limit of ten. */
public class FieldJobsTest extends AppTest {

    @Test
    public void addFieldFromEntryScreen() {
        UpdateActivity entry = entryScreen(mainScreen());
        menu(entry, R.id.action_add_field);
        UpdateFieldActivity form = next(entry);
        // Tapping the type box opens a picker; its row 0 is the type that the form then shows as
        // "Pulse, bpm".
        click(form, R.id.edit_text_type);
        FieldTypeActivity types = next(form);
        tapRow(types, 0);
        // The picked type reaches the form only once the picker's result is handed over here.
        result(form, types);
        assertEquals("Pulse, bpm", text(form, R.id.edit_text_type));

        // Saving with the name still empty must be refused with the required_fields toast and
        // leave category 2 at its three stored fields.
        click(form, R.id.fab_done);
        assertEquals(app().getString(R.string.required_fields), ShadowToast.getTextOfLatestToast());
        assertEquals(3, storedFields(2).size());

        ((TextView) form.findViewById(R.id.edit_text_name)).setText("Morning pulse");
        click(form, R.id.fab_done);
        // The saved field gets id 26, type 2 from the picker and order 3, one past the existing
        // orders 0 to 2, and once the entry screen receives the form's result it lists the field
        // fourth.
        result(entry, form);
        assertEquals("26 Morning pulse type 2 order 3 archive 0 removable 1", storedFields(2).get(3));
        assertShown(Arrays.asList("Pulse", "Blood pressure", "Pulse after 20 squats", "Morning pulse"), () -> fieldNames(entry));

        // The new field is row index 3 on the entry screen, so the value typed there is stored for
        // today under field id 26.
        valueBox(entry, 3).setText("64");
        click(entry, R.id.fab_done);
        assertEquals("64", storedValue(26));
    }

    @Test
    public void editArchiveAndDeleteFields() {
        MainActivity main = mainScreen();
        UpdateActivity first = entryScreen(main);
        // Values go into rows 0 and 2, fields 11 and 25, so the history tab has a row naming the
        // third field and the later delete has a stored value to remove.
        valueBox(first, 0).setText("72");
        valueBox(first, 2).setText("95");
        click(first, R.id.fab_done);
        assertShown(true, () -> texts(history(main).getView()).contains("Pulse after 20 squats"));

        UpdateActivity entry = entryScreen(main);
        menu(entry, R.id.action_edit_fields);
        UpdateFieldsActivity list = next(entry);
        // Row 1 of the edit list is field 12; renaming it must keep its type 3 and order 1.
        tapRow(list, 1);
        UpdateFieldActivity form = next(list);
        ((TextView) form.findViewById(R.id.edit_text_name)).setText("Pressure AM");
        click(form, R.id.fab_done);

        tapRow(list, 2);
        form = next(list);
        // Turning the display switch off archives field 25: the edit list still returns it with
        // archive 1, but it leaves the entry screen and the history tab.
        click(form, R.id.switchDisplay);
        click(form, R.id.fab_done);
        assertEquals(Arrays.asList("11 Pulse type 2 order 0 archive 0 removable 1",
                "12 Pressure AM type 3 order 1 archive 0 removable 1",
                "25 Pulse after 20 squats type 2 order 2 archive 1 removable 1"), storedFields(2));
        assertShown(Arrays.asList("Pulse", "Pressure AM"), () -> fieldNames(entry));
        assertShown(false, () -> texts(history(main).getView()).contains("Pulse after 20 squats"));

        tapRow(list, 0);
        form = next(list);
        // Delete asks for confirmation and btn_2 confirms; afterwards the form finishes, field 11
        // and its stored value are gone, and field 25 keeps its value 95.
        menu(form, R.id.action_menu_delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_2).performClick();
        idle();
        assertTrue(form.isFinishing());
        assertFalse(String.join(",", storedFields(2)).contains("11 Pulse"));
        assertNull(storedValue(11));
        assertEquals("95", storedValue(25));
        assertShown(Arrays.asList("Pressure AM"), () -> fieldNames(entry));

        // with no fields left, the list says so
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        // Fields 12 and the archived 25 remain, so row 0 is deleted twice; before each tap the
        // list must show 2, then 1 rows.
        for (int left = 2; left > 0; left--) {
            final int shown = left;
            // the list has reloaded without the field deleted before
            assertShown(shown, () -> rows.getAdapter().getItemCount());
            tapRow(list, 0);
            form = next(list);
            menu(form, R.id.action_menu_delete);
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_2).performClick();
            idle();
        }
        // With no fields left, the placeholder is visible and its only text is the no-fields
        // string, followed by the newline texts adds after each TextView.
        View none = list.findViewById(R.id.noneContainer);
        assertShown(View.VISIBLE, none::getVisibility);
        assertEquals(app().getString(R.string.layout_no_fields) + "\n", texts(none));
    }

    @Test
    public void stepsFieldStaysNonRemovable() {
        // Category 4 is reached with a monthly subscription active, and field 14 holds today's
        // count so history row 0 has a day to open.
        TestBilling.subscribe(app().getPackageName() + "." + app().getString(R.string.subscription_monthly));
        prefs().setLastOpenCategory(4);
        // a day's count as the pedometer stores it
        storeValue(TrackerLab.todayDateToStore(), 14, "1000", 4);
        MainActivity main = mainScreen();
        tapRow(history(main).getView(), 0);
        UpdateActivity entry = next(main);
        click(entry, R.id.bottom_edit);
        UpdateFieldsActivity list = next(entry);
        tapRow(list, 0);
        UpdateFieldActivity form = next(list);
        // Field 14, stored with removable 0, offers no delete item and a disabled type box, yet
        // its name can still change while removable stays 0.
        assertNull(toolbar(form).getMenu().findItem(R.id.action_menu_delete));
        assertFalse(form.findViewById(R.id.edit_text_type).isEnabled());

        ((TextView) form.findViewById(R.id.edit_text_name)).setText("Daily steps");
        click(form, R.id.fab_done);
        assertEquals("14 Daily steps type 5 order 0 archive 0 removable 0", storedFields(4).get(0));
    }

    @Test
    public void tooManyFieldsOpenTheLimitScreen() {
        // Eight extra fields on top of the three stock ones make eleven in category 2, one over
        // the limit of ten.
        addFields(8);
        // an archived field is still counted, and it can't be chosen to keep
        ContentValues archived = new ContentValues();
        archived.put("field_archive", 1);
        app().getContentResolver().update(ContractClass.Fields.CONTENT_URI, archived, "_id == ?", new String[]{"25"});
        MainActivity main = mainScreen();
        // Over the limit, the main screen finishes at once and opens the limit screen, which leads
        // either to Premium or to choosing the fields to keep.
        assertTrue(main.isFinishing());
        // the closing screen builds no tabs
        assertEquals(View.VISIBLE, main.findViewById(R.id.waitContainer).getVisibility());
        InfoSubscriptionOverActivity over = next(main);
        click(over, R.id.button_know_more);
        assertEquals(PremiumActivity.class.getName(), shadowOf(over).getNextStartedActivity().getComponent().getClassName());

        click(over, R.id.button_select_fields);
        SelectFieldsActivity select = next(over);
        // Saving with nothing selected is refused with the correct_fields toast.
        click(select, R.id.fab_done);
        assertEquals(app().getString(R.string.correct_fields), ShadowToast.getTextOfLatestToast());
        // Rows 0 and 2 are kept, which the final check shows are fields 11 and 26; row 1 stays
        // unselected.
        tapRow(select, 0);
        tapRow(select, 2);
        // scrolled down, the archived row gets a holder that showed a row above
        RecyclerView rows = select.findViewById(R.id.recyclerView);
        // Ten scrolls of 200 pixels bring row 10, the archived field, into view so tapRow can find
        // its holder.
        for (int i = 0; i < 10; i++) {
            rows.scrollBy(0, 200);
            idle();
        }
        tapRow(select, 10);
        click(select, R.id.fab_done);
        result(over, select);
        // Only the two kept fields remain listed, field 26 with its order 3 unchanged, and with
        // two fields the main screen opened next stays open.
        assertEquals(Arrays.asList("11 Pulse type 2 order 0 archive 0 removable 1",
                "26 Extra 1 type 2 order 3 archive 0 removable 1"), storedFields(2));
        MainActivity again = next(over);
        idle(1000);
        assertFalse(again.isFinishing());
    }

    @Test
    public void tenFieldsOpenTheAppButTakeNoMore() {
        // Seven extras bring category 2 to exactly ten: the app opens, but the new-field form
        // finishes itself and opens the limit screen, which back simply closes.
        addFields(7);
        MainActivity main = mainScreen();
        assertFalse(main.isFinishing());
        UpdateActivity entry = entryScreen(main);
        click(entry, R.id.bottom_new);
        UpdateFieldActivity form = next(entry);
        assertShown(true, form::isFinishing);
        InfoSubscriptionOverActivity over = next(form);
        over.onBackPressed();
        assertTrue(over.isFinishing());
    }

    /** Fields of category 2, stored as UpdateFieldActivity stores a new one. */
    private static void addFields(int count) {
        // The last argument 2 + i gives Extra 1 order 3, right after the stock fields, as the
        // limit test reads back.
        for (int i = 1; i <= count; i++) {
            storeField("Extra " + i, 2, 2 + i);
        }
    }

    /** The pulse entry screen, from the main screen's add menu. */
    private static UpdateActivity entryScreen(MainActivity main) {
        // fab_pulse is clicked after fab_menu, which the main-screen test shows is what makes it
        // visible.
        click(main, R.id.fab_menu);
        click(main, R.id.fab_pulse);
        return next(main);
    }

    /**
     * Selects tab index 2, lets it attach, and returns the first HistoryFragment among the
     * activity's fragments, failing the test when none is found.
     */
    private static HistoryFragment history(MainActivity main) {
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(2).select();
        idle();
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof HistoryFragment) {
                return (HistoryFragment) fragment;
            }
        }
        throw new AssertionError("no history tab");
    }

    /** Hands what a finished screen set as its result to the screen that started it. */
    private static void result(Activity to, Activity from) {
        // receiveResult matches the result to a start request by the intent the finished screen
        // was started with; idle then runs what the receiving screen does with it.
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        idle();
    }

    private static Toolbar toolbar(Activity activity) {
        return activity.findViewById(R.id.toolbar);
    }

    /**
     * Runs the toolbar item as if it were chosen, without opening the overflow, then lets the main
     * looper settle.
     */
    private static void menu(Activity activity, int id) {
        toolbar(activity).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    private static void tapRow(Activity activity, int position) {
        tapRow(activity.getWindow().getDecorView(), position);
    }

    /**
     * A RecyclerView has holders only for laid-out rows, so this waits until the row at position
     * is bound before clicking its item view.
     */
    private static void tapRow(View screen, int position) {
        RecyclerView rows = screen.findViewById(R.id.recyclerView);
        assertShown(true, () -> rows.findViewHolderForAdapterPosition(position) != null);
        rows.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    /**
     * Collects the text of every TextView under view, depth first, each followed by a newline;
     * other leaf views add nothing, so one TextView reading "A" yields "A\n".
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }

    /**
     * Reads the nameField label of each row in fieldsContainer in the order the rows appear.
     */
    private static List<String> fieldNames(UpdateActivity entry) {
        ViewGroup fields = entry.findViewById(R.id.fieldsContainer);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < fields.getChildCount(); i++) {
            names.add(((TextView) fields.getChildAt(i).findViewById(R.id.nameField)).getText().toString());
        }
        return names;
    }

    /**
     * Waits until the entry screen has built more than index rows, then returns that row's edit
     * box.
     */
    private static TextView valueBox(UpdateActivity entry, int index) {
        assertShown(true, () -> fieldNames(entry).size() > index);
        return ((ViewGroup) entry.findViewById(R.id.fieldsContainer)).getChildAt(index).findViewById(R.id.edit_text_field);
    }

    /** Runs the main looper until a screen shows the expected, as its loaders reload in the background. */
    private static <T> void assertShown(T expected, Supplier<T> shown) {
        // Polls up to 500 times, parking 10 ms and idling each time, about five seconds in all,
        // before the final assertEquals reports any mismatch; expected must not be null.
        for (int i = 0; i < 500 && !expected.equals(shown.get()); i++) {
            LockSupport.parkNanos(10_000_000);
            idle();
        }
        assertEquals(expected, shown.get());
    }

    /** The category's visible fields, as its edit list reads them. */
    private static List<String> storedFields(int category) {
        List<String> rows = new ArrayList<>();
        // The category is passed only as the selection argument, with no selection clause.
        try (Cursor c = app().getContentResolver().query(ContractClass.Fields.CONTENT_URI, null, null,
                new String[]{"" + category}, null)) {
            while (c.moveToNext()) {
                rows.add(c.getInt(c.getColumnIndex("_id")) + " " + c.getString(c.getColumnIndex("field_name"))
                        + " type " + c.getInt(c.getColumnIndex("field_type"))
                        + " order " + c.getInt(c.getColumnIndex("field_order"))
                        + " archive " + c.getInt(c.getColumnIndex("field_archive"))
                        + " removable " + c.getInt(c.getColumnIndex("field_removable")));
            }
        }
        return rows;
    }

    /** Today's value of a field, as the entry screen reads it. */
    private static String storedValue(int fieldId) {
        // Today's stored date and the field id are the two selection arguments; column 0 of the
        // first row is the value, and no row gives null.
        try (Cursor c = app().getContentResolver().query(ContractClass.Values.CONTENT_URI, null, null,
                new String[]{TrackerLab.todayDateToStore(), "" + fieldId}, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
