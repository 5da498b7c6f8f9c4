/*
 * Tests the app's content provider through the ContentResolver: the database a start creates, the
 * field URIs, the value URIs, and a batch that deletes and then inserts. Queries pass their
 * arguments as selectionArgs with a null selection. The field routes return different rows for
 * one, two or three arguments, so the provider picks its statement by how many arrive. The rows
 * helper turns a result into one comma-joined string, so most checks compare a single string.
 */
package com.soldevio.bodytracker;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.soldevio.bodytracker.provider.ContractClass;
import com.soldevio.bodytracker.provider.DatabaseHelper;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ProviderTest extends AppTest {

    private static ContentResolver resolver() {
        return app().getContentResolver();
    }

    /** The _id, or else the first column, of every row, joined with commas. */
    private static String rows(Uri uri, String... args) {
        // The selection is null and the arguments go in as selectionArgs, so the provider alone
        // decides how to use them. Try-with-resources closes the cursor on every path.
        try (Cursor cursor = resolver().query(uri, null, null, args, null)) {
            ArrayList<String> rows = new ArrayList<>();
            while (cursor.moveToNext()) {
                // getColumnIndex gives -1 when the result has no _id column, and Math.max turns
                // that into column 0. So a route without _id yields its first column instead: the
                // Values query by date and field yields the value itself, and ValuesPeriodSelect
                // yields dates.
                rows.add(cursor.getString(Math.max(0, cursor.getColumnIndex("_id"))));
            }
            // With no rows the list is empty and String.join returns "", which the last check of
            // the value test relies on.
            return String.join(",", rows);
        }
    }

    @Test
    public void startCreatesTheDatabaseWithTheDefaultFields() {
        startApp();
        // Opens the database through the helper directly, below the provider, so the check sees
        // the raw default rows that startApp left behind.
        SQLiteDatabase db = new DatabaseHelper(app()).getReadableDatabase();
        try (Cursor cursor = db.rawQuery("SELECT _id, field_name, field_type FROM fields_names"
                + " WHERE field_category = ? ORDER BY field_order", new String[]{"2"})) {
            // Category 2 holds three default fields. The first by field_order has id 11 and the
            // pulse label, and the second has field_type 3.
            assertEquals(3, cursor.getCount());
            cursor.moveToFirst();
            assertEquals(11, cursor.getInt(0));
            assertEquals(app().getString(R.string.label_pulse), cursor.getString(1));
            cursor.moveToNext();
            assertEquals(3, cursor.getInt(2));
        }
        try (Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM fields_names", null)) {
            cursor.moveToFirst();
            // The defaults of every category together come to 23 rows.
            assertEquals(23, cursor.getInt(0));
        }
    }

    @Test
    public void fieldRoutesPickTheirStatementByTheArguments() {
        // These three routes each take only the category. For category 2 they give the default id
        // 11, a count of 3 fields, and a highest field_order of 2.
        assertEquals("11", rows(ContractClass.FieldsDefaultId.CONTENT_URI, "2"));
        assertEquals("3", rows(ContractClass.FieldsNumber.CONTENT_URI, "2"));
        assertEquals("2", rows(ContractClass.FieldsMaxOrder.CONTENT_URI, "2"));

        ContentValues archived = new ContentValues();
        archived.put("field_archive", 1);
        // The plain Fields route also serves update, with an ordinary selection; field 12 is
        // archived before the reads below.
        resolver().update(ContractClass.Fields.CONTENT_URI, archived, "_id == ?", new String[]{"12"});
        // visible fields of the category, archived last; then only the ones not archived
        assertEquals("11,25,12", rows(ContractClass.Fields.CONTENT_URI, "2"));
        // Three arguments (category, then "0" and "1") drop the archived field 12: the result goes
        // from 11,25,12 to 11,25.
        assertEquals("11,25", rows(ContractClass.Fields.CONTENT_URI, "2", "0", "1"));
        // all categories, this one first
        String all = rows(ContractClass.Fields.CONTENT_URI, "2", "2");
        // The whole list is passed as the assertion message, so a failure prints what came back.
        // The first fields must belong to this category and come before field 1 of another.
        assertTrue(all, all.startsWith("11,25,1,") && !all.contains(",12,"));
        // Six arguments, the category and two ids given twice, return exactly those two fields of
        // the category.
        assertEquals("11,25", rows(ContractClass.FieldsListSelect.CONTENT_URI, "2", "11", "25", "2", "11", "25"));

        resolver().delete(ContractClass.Fields.CONTENT_URI, "_id == ?", new String[]{"25"});
        // Before the delete the count was 3 with the archived 12 among them, so it now drops to 2:
        // archived fields still count.
        assertEquals("2", rows(ContractClass.FieldsNumber.CONTENT_URI, "2"));
    }

    @Test
    public void valueRoutesReadByDateCategoryAndPeriod() throws Exception {
        // Field 11 gets two values on the later day, 80 and then 78. The checks below show only
        // one of them survives as a row.
        storeValue("2026-12-01", 11, "72", 2);
        storeValue("2026-12-05", 11, "80", 2);
        storeValue("2026-12-05", 12, "120x80", 2);
        storeValue("2026-12-05", 11, "78", 2);

        // Two arguments, a date and a field id, give that field's value on that day; the
        // later-stored 78 comes back, not 80.
        assertEquals("78", rows(ContractClass.Values.CONTENT_URI, "2026-12-05", "11"));
        // With the category alone there is one row per date, two here, the latest date first. Its
        // field_value joins that day's values with ContractClass.SPLIT, so 78 and 120x80 come back
        // and 80 does not.
        try (Cursor cursor = resolver().query(ContractClass.Values.CONTENT_URI, null, null, new String[]{"2"}, null)) {
            assertEquals(2, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("2026-12-05", cursor.getString(cursor.getColumnIndex("date")));
            assertEquals(Arrays.asList("78", "120x80"), Arrays.asList(
                    cursor.getString(cursor.getColumnIndex("field_value")).split(ContractClass.SPLIT)));
        }
        // The last two arguments are the first and last date and the ones before them are field
        // ids. Two ids over the whole range give three rows, one per stored value that remains.
        assertEquals("2026-12-01,2026-12-05,2026-12-05",
                rows(ContractClass.ValuesPeriodSelect.CONTENT_URI, "11", "12", "2026-11-29", "2026-12-05"));
        // One id with a range that starts after the earlier day leaves out that day's 72.
        assertEquals("2026-12-05", rows(ContractClass.ValuesPeriodSelect.CONTENT_URI, "11", "2026-12-02", "2026-12-05"));
        // A date and a category list every field of the category with its value on that day, or
        // null when it has none. Field 11 has 72 on the earlier day and the next field has
        // nothing.
        try (Cursor cursor = resolver().query(ContractClass.FieldsDateValues.CONTENT_URI, null, null,
                new String[]{"2026-12-01", "2"}, null)) {
            cursor.moveToFirst();
            assertEquals("72", cursor.getString(cursor.getColumnIndex("field_value")));
            cursor.moveToNext();
            assertTrue(cursor.isNull(cursor.getColumnIndex("field_value")));
        }

        // a batch runs in order and tells the open cursors
        boolean[] told = {false};
        // The cursor stays open until the batch has run, so its observer can be told. A
        // ContentObserver with a null Handler runs onChange directly instead of posting it.
        Cursor watched = resolver().query(ContractClass.Values.CONTENT_URI, null, null, new String[]{"2"}, null);
        watched.registerContentObserver(new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                told[0] = true;
            }
        });
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        // The delete clears all category-2 values of the later day before the insert adds one.
        // Since applyBatch runs the list in order, the new 90 is the only row left.
        batch.add(ContentProviderOperation.newDelete(ContractClass.Values.CONTENT_URI)
                .withSelection("date == ? AND field_category == ?", new String[]{"2026-12-05", "2"}).build());
        batch.add(ContentProviderOperation.newInsert(ContractClass.Values.CONTENT_URI).withValue("date", "2026-12-05")
                .withValue("field_id", 11).withValue("field_value", "90").withValue("field_category", 2).build());
        resolver().applyBatch(ContractClass.AUTHORITY, batch);
        // Lets the provider's change notification reach the observer before told is checked.
        idle();
        assertTrue(told[0]);
        watched.close();
        assertEquals("90", rows(ContractClass.Values.CONTENT_URI, "2026-12-05", "11"));
        // Field 12's value on that day went with the delete and nothing replaced it, so no row
        // comes back and rows gives "".
        assertEquals("", rows(ContractClass.Values.CONTENT_URI, "2026-12-05", "12"));
    }
}
