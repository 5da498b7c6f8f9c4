package com.soldevio.bodytracker.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Provider behind ContractClass. Callers pass no selection string on reads, only selection
 * arguments, so the statement is picked by route and by the number of arguments. Cursors watch
 * the authority root and every write notifies a URI below it, which is how the tabs and screens
 * refresh. The entry screen's FieldsDateValues cursor watches its own URI instead: a write to
 * Values does not notify it, so values being typed there are not reloaded, while a write to
 * Fields does.
 */
public class TrackerProvider extends ContentProvider {

    private static final Uri ROOT_URI = Uri.parse("content://" + ContractClass.AUTHORITY);

    private static final int FIELDS = 1;
    private static final int VALUES = 2;
    private static final int FIELDS_DATE_VALUES = 3;
    private static final int VALUES_PERIOD_SELECT = 4;
    private static final int FIELDS_LIST_SELECT = 5;
    private static final int FIELDS_DEFAULT_ID = 6;
    private static final int FIELDS_NUMBER = 7;
    private static final int FIELDS_MAX_ORDER = 8;

    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sUriMatcher.addURI(ContractClass.AUTHORITY, ContractClass.Fields.PATH, FIELDS);
        sUriMatcher.addURI(ContractClass.AUTHORITY, ContractClass.Values.PATH, VALUES);
        sUriMatcher.addURI(ContractClass.AUTHORITY, ContractClass.FieldsDateValues.PATH, FIELDS_DATE_VALUES);
        sUriMatcher.addURI(ContractClass.AUTHORITY, ContractClass.ValuesPeriodSelect.PATH, VALUES_PERIOD_SELECT);
        sUriMatcher.addURI(ContractClass.AUTHORITY, ContractClass.FieldsListSelect.PATH, FIELDS_LIST_SELECT);
        sUriMatcher.addURI(ContractClass.AUTHORITY, ContractClass.FieldsDefaultId.PATH, FIELDS_DEFAULT_ID);
        sUriMatcher.addURI(ContractClass.AUTHORITY, ContractClass.FieldsNumber.PATH, FIELDS_NUMBER);
        sUriMatcher.addURI(ContractClass.AUTHORITY, ContractClass.FieldsMaxOrder.PATH, FIELDS_MAX_ORDER);
    }

    private DatabaseHelper dbHelper;

    @Override
    public boolean onCreate() {
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int n = selectionArgs == null ? 0 : selectionArgs.length;
        String sql = null;
        switch (sUriMatcher.match(uri)) {
            case FIELDS:
                // 1 arg: category; 2: category twice; 3: category, archive, visible
                if (n == 1) {
                    sql = ContractClass.Fields.SELECT_FIELDS_LIST_BY_CATEGORY;
                } else if (n == 2) {
                    sql = ContractClass.Fields.SELECT_FIELDS_LIST_ALL;
                } else if (n == 3) {
                    sql = ContractClass.Fields.SELECT_FIELDS_LIST_BY_CATEGORY_2;
                }
                break;
            case VALUES:
                // 1 arg: category; 2: date, field id
                if (n == 1) {
                    sql = ContractClass.Values.SELECT_DATA_CATEGORY;
                } else if (n == 2) {
                    sql = ContractClass.Values.SELECT_DATE_VALUE;
                }
                break;
            case FIELDS_DATE_VALUES:
                sql = ContractClass.FieldsDateValues.SELECT_FIELDS_CATEGORY;
                break;
            case VALUES_PERIOD_SELECT:
                // args: id1..idn, from, to
                sql = String.format(ContractClass.ValuesPeriodSelect.SELECT_QUERY, marks(n - 2));
                break;
            case FIELDS_LIST_SELECT:
                // args: category, id1..idn, category, id1..idn
                String ids = marks((n - 2) / 2);
                sql = String.format(ContractClass.FieldsListSelect.SELECT_QUERY, ids, ids);
                break;
            case FIELDS_DEFAULT_ID:
                sql = ContractClass.FieldsDefaultId.SELECT_DEFAULT_ID;
                break;
            case FIELDS_NUMBER:
                sql = ContractClass.FieldsNumber.SELECT_PARAMETERS_NUMBER;
                break;
            case FIELDS_MAX_ORDER:
                sql = ContractClass.FieldsMaxOrder.SELECT_MAX_ORDER;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = sql != null
                ? db.rawQuery(sql, selectionArgs)
                : db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(),
                sUriMatcher.match(uri) == FIELDS_DATE_VALUES ? uri : ROOT_URI);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = dbHelper.getWritableDatabase().insert(table(uri), null, values);
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = dbHelper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
        notifyChange(uri);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = dbHelper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
        notifyChange(uri);
        return count;
    }

    /**
     * Runs the operations in list order inside one transaction: a failing one rolls back all.
     * Each operation notifies through insert, delete or update.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    // Only Fields and Values are tables
    private static String table(Uri uri) {
        switch (sUriMatcher.match(uri)) {
            case FIELDS:
                return ContractClass.Fields.TABLE_NAME;
            case VALUES:
                return ContractClass.Values.TABLE_NAME;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    // count comma-joined "?" for an id list, e.g. 3 gives "?,?,?"
    private static String marks(int count) {
        return TextUtils.join(",", Collections.nCopies(count, "?"));
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(sUriMatcher.match(uri) == VALUES
                ? uri : ContractClass.FieldsDateValues.CONTENT_URI, null);
    }
}
