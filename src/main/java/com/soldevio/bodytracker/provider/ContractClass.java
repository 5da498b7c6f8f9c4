/*
 * Defines the contract for the app's content provider: one authority and, for each table or named
 * query, a nested class with its URI, MIME types, column names, projections, sort orders or raw
 * SQL. Five measurement classes (Steps, Waters, Pulses, Sizes, Weights) share one layout: a dated
 * table with value columns, a collection URI, and an item URI base whose id segment sits at
 * ID_PATH_POSITION. Fields and Values describe field definitions and their dated values. Classes
 * holding only PATH, CONTENT_URI, CONTENT_TYPE and a SQL string name read-only query endpoints
 * over those two tables. Their ? arguments bind in the order they appear, some %s slots must be
 * filled with String.format first, and grouped queries join several values into one cell with
 * SEPARATOR.
 */
package com.soldevio.bodytracker.provider;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Holds constants only; the final modifier and the private constructor keep it from being extended
 * or created.
 */
public final class ContractClass {

    public static final String AUTHORITY = "com.soldevio.bodytracker.pulse.provider.ContractClass";
    /**
     * Used by the query-only classes, Values and Fields; each measurement class declares its own
     * private copy with the same text, which shadows this one inside it.
     */
    private static final String SCHEME = "content://";
    // Joins values in GROUP_CONCAT results; SPLIT is the same separator as a regex
    public static final String SEPARATOR = "|SEPARATOR|";
    public static final String UNION = "x";
    /**
     * The pipes are escaped because a bare | means alternation in a regex, and the unescaped
     * pattern would also match the empty string; "3|SEPARATOR|5".split(SPLIT) gives ["3", "5"].
     */
    public static final String SPLIT = "\\|SEPARATOR\\|";

    private ContractClass() {}

    /**
     * Contract for the steps table: each row holds a date and a step value, with _ID supplied by
     * BaseColumns.
     */
    public static final class Steps implements BaseColumns {
        private Steps() {}
        // Constants for the Name table of the provider database
        public static final String TABLE_NAME = "steps";
        /**
         * Has a different value from TABLE_NAME, so the two are not interchangeable.
         */
        public static final String BACKUP_NAME = "pedometer";
        /**
         * The URI path equals the table name, so changing TABLE_NAME also moves CONTENT_URI and
         * CONTENT_ID_URI_BASE.
         */
        public static final String PATH = TABLE_NAME;
        private static final String SCHEME = "content://";

        public static final String COLUMN_STEP_NAME = "step";
        public static final String COLUMN_DATE_NAME = "date";
        /**
         * Collection URI addressing the whole table.
         */
        public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY + "/" + PATH);
        /**
         * CONTENT_URI plus a trailing slash, so appending a row id gives .../steps/42, whose path
         * segments are [steps, 42].
         */
        public static final Uri CONTENT_ID_URI_BASE = Uri.parse(SCHEME + AUTHORITY + "/" + PATH + "/");

        public static final String[] ALL_COLUMNS_PROJECTION = new String[] {
                _ID,
                COLUMN_DATE_NAME,
                COLUMN_STEP_NAME
        };

        /**
         * Leaves out _ID, so rows read through it carry only the date and the step count.
         */
        public static final String[] BACKUP_COLUMNS_PROJECTION = new String[] {
                COLUMN_DATE_NAME,
                COLUMN_STEP_NAME
        };

        /**
         * Index of the id among the path segments of an item URI; for .../steps/42 the segments
         * are [steps, 42], so index 1 holds 42.
         */
        public static final int ID_PATH_POSITION = 1;

        /**
         * The vendor part is a fixed string that differs from AUTHORITY; only PATH makes each
         * type distinct.
         */
        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + "vnd"
                        + "." + "com.soldevio.pulse" + "." + PATH;
        /**
         * Same vendor part as CONTENT_TYPE; only the base type differs, item for a single row
         * instead of dir for a set.
         */
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + "vnd"
                        + "." + "com.soldevio.pulse" + "." + PATH;
        /**
         * Newest row first by date.
         */
        public static final String ALL_SORT_ORDER =
                COLUMN_DATE_NAME + " DESC";

        /**
         * Oldest row first by date.
         */
        public static final String ALL_ASORT_ORDER =
                COLUMN_DATE_NAME + " ASC";

        /**
         * Carries its own LIMIT, so it only works where the sort string is placed last in the SQL
         * after ORDER BY; it then yields the single newest row, or none when the table is empty.
         */
        public static final String LAST_ONE_SORT_ORDER =
                COLUMN_DATE_NAME + " DESC LIMIT 1";
    }


    /**
     * Same layout as Steps for the waters table, with the value in the water column.
     */
    public static final class Waters implements BaseColumns {
        private Waters() {}
        // Constants for the Name table of the provider database
        public static final String TABLE_NAME = "waters";
        public static final String BACKUP_NAME = "water";
        public static final String PATH = TABLE_NAME;
        private static final String SCHEME = "content://";

        public static final String COLUMN_WATER_NAME = "water";
        public static final String COLUMN_DATE_NAME = "date";

        public static final Uri CONTENT_URI = Uri.parse(
                SCHEME + AUTHORITY + "/" + PATH);

        /**
         * Appending a row id to this base gives .../waters/42.
         */
        public static final Uri CONTENT_ID_URI_BASE =
                Uri.parse(SCHEME + AUTHORITY + "/" + PATH + "/");

        public static final String[] ALL_COLUMNS_PROJECTION = new String[] {
                _ID,
                COLUMN_DATE_NAME,
                COLUMN_WATER_NAME
        };

        /**
         * Date and value only, with no _ID.
         */
        public static final String[] BACKUP_COLUMNS_PROJECTION = new String[] {
                COLUMN_DATE_NAME,
                COLUMN_WATER_NAME
        };

        /**
         * For .../waters/42 the segments are [waters, 42], so the id is at index 1.
         */
        public static final int ID_PATH_POSITION = 1;

        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + "vnd"
                        + "." + "com.soldevio.pulse" + "." + PATH;
        /**
         * Single-row counterpart of CONTENT_TYPE, differing only in the base type.
         */
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + "vnd"
                + "." + "com.soldevio.pulse" + "." + PATH;
        public static final String ALL_SORT_ORDER =
                COLUMN_DATE_NAME + " DESC";

        public static final String ALL_ASORT_ORDER =
                COLUMN_DATE_NAME + " ASC";

        /**
         * Newest water row only; an empty table gives an empty cursor.
         */
        public static final String LAST_ONE_SORT_ORDER =
                COLUMN_DATE_NAME + " DESC LIMIT 1";
    }


    /**
     * Same layout as Steps for pulses: each dated row holds a pulse value and two pressure values,
     * systolic and diastolic.
     */
    public static final class Pulses implements BaseColumns {
        private Pulses() {}
        // Constants for the Name table of the provider database
        public static final String TABLE_NAME = "pulses";
        public static final String BACKUP_NAME = "pulse";
        public static final String PATH = TABLE_NAME;
        private static final String SCHEME = "content://";


        public static final String COLUMN_PULSE_NAME = "pulse";
        public static final String COLUMN_PRESSURE_SYSTOLIC_NAME = "pressure_systolic";
        public static final String COLUMN_PRESSURE_DIASTOLIC_NAME = "pressure_diastolic";
        public static final String COLUMN_DATE_NAME = "date";

        public static final Uri CONTENT_URI = Uri.parse(
                SCHEME + AUTHORITY + "/" + PATH);

        public static final Uri CONTENT_ID_URI_BASE =
                Uri.parse(SCHEME + AUTHORITY + "/" + PATH + "/");

        public static final String[] ALL_COLUMNS_PROJECTION = new String[] {
                _ID,
                COLUMN_DATE_NAME,
                COLUMN_PULSE_NAME,
                COLUMN_PRESSURE_SYSTOLIC_NAME,
                COLUMN_PRESSURE_DIASTOLIC_NAME
        };

        /**
         * The four value columns in the same order as ALL_COLUMNS_PROJECTION without _ID, so every
         * column index is one lower than in that projection.
         */
        public static final String[] BACKUP_COLUMNS_PROJECTION = new String[] {
                COLUMN_DATE_NAME,
                COLUMN_PULSE_NAME,
                COLUMN_PRESSURE_SYSTOLIC_NAME,
                COLUMN_PRESSURE_DIASTOLIC_NAME
        };

        /**
         * For .../pulses/42 the id is path segment 1.
         */
        public static final int ID_PATH_POSITION = 1;

        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + "vnd"
                        + "." + "com.soldevio.pulse" + "." + PATH;
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + "vnd"
                        + "." + "com.soldevio.pulse" + "." + PATH;
        public static final String ALL_SORT_ORDER =
                COLUMN_DATE_NAME + " DESC";

        public static final String ALL_ASORT_ORDER =
                COLUMN_DATE_NAME + " ASC";

        /**
         * Newest pulse row only, or none when the table is empty.
         */
        public static final String LAST_ONE_SORT_ORDER =
                COLUMN_DATE_NAME + " DESC LIMIT 1";
    }

    /**
     * Same layout as Steps for the sizes table: one dated row with nine measurement columns, neck
     * through calf.
     */
    public static final class Sizes implements BaseColumns {
        private Sizes() {}
        // Constants for the Name table of the provider database
        public static final String TABLE_NAME = "sizes";
        public static final String BACKUP_NAME = "size";
        public static final String PATH = TABLE_NAME;
        private static final String SCHEME = "content://";

        public static final String COLUMN_NECK_NAME = "neck";
        public static final String COLUMN_SHOULDERS_NAME = "shoulders";
        public static final String COLUMN_CHEST_NAME = "chest";
        public static final String COLUMN_WAIST_NAME = "waist";
        public static final String COLUMN_HIPS_NAME = "hips";
        public static final String COLUMN_BICEPS_NAME = "biceps";
        public static final String COLUMN_FOREARM_NAME = "forearm";
        public static final String COLUMN_THIGH_NAME = "thigh";
        public static final String COLUMN_CALF_NAME = "calf";
        public static final String COLUMN_DATE_NAME = "date";

        public static final Uri CONTENT_URI = Uri.parse(
                SCHEME + AUTHORITY + "/" + PATH);

        public static final Uri CONTENT_ID_URI_BASE =
                Uri.parse(SCHEME + AUTHORITY + "/" + PATH + "/");

        /**
         * Eleven columns, _ID, date, then the nine measurements in the order declared above; code
         * that reads cursor columns by position depends on this order.
         */
        public static final String[] ALL_COLUMNS_PROJECTION = new String[] {
                _ID,
                COLUMN_DATE_NAME,
                COLUMN_NECK_NAME,
                COLUMN_SHOULDERS_NAME,
                COLUMN_CHEST_NAME,
                COLUMN_WAIST_NAME,
                COLUMN_HIPS_NAME,
                COLUMN_BICEPS_NAME,
                COLUMN_FOREARM_NAME,
                COLUMN_THIGH_NAME,
                COLUMN_CALF_NAME
        };

        /**
         * Ten columns, the same list without _ID.
         */
        public static final String[] BACKUP_COLUMNS_PROJECTION = new String[] {
                COLUMN_DATE_NAME,
                COLUMN_NECK_NAME,
                COLUMN_SHOULDERS_NAME,
                COLUMN_CHEST_NAME,
                COLUMN_WAIST_NAME,
                COLUMN_HIPS_NAME,
                COLUMN_BICEPS_NAME,
                COLUMN_FOREARM_NAME,
                COLUMN_THIGH_NAME,
                COLUMN_CALF_NAME
        };

        /**
         * For .../sizes/42 the id is path segment 1.
         */
        public static final int ID_PATH_POSITION = 1;

        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + "vnd"
                        + "." + "com.soldevio.pulse" + "." + PATH;
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + "vnd"
                        + "." + "com.soldevio.pulse" + "." + PATH;
        public static final String ALL_SORT_ORDER =
                COLUMN_DATE_NAME + " DESC";

        public static final String ALL_ASORT_ORDER =
                COLUMN_DATE_NAME + " ASC";

        /**
         * Newest sizes row only, or none when the table is empty.
         */
        public static final String LAST_ONE_SORT_ORDER =
                COLUMN_DATE_NAME + " DESC LIMIT 1";
    }

    /**
     * Same layout as Steps, holding one weight value per dated row.
     */
    public static final class Weights implements BaseColumns {
        private Weights() {}
        // Constants for the Name table of the provider database
        public static final String TABLE_NAME = "weights";
        public static final String BACKUP_NAME = "weight";
        public static final String PATH = TABLE_NAME;
        private static final String SCHEME = "content://";

        public static final String COLUMN_WEIGHT_NAME = "weight";
        public static final String COLUMN_DATE_NAME = "date";

        public static final Uri CONTENT_URI = Uri.parse(
                SCHEME + AUTHORITY + "/" + PATH);

        public static final Uri CONTENT_ID_URI_BASE =
                Uri.parse(SCHEME + AUTHORITY + "/" + PATH + "/");

        public static final String[] ALL_COLUMNS_PROJECTION = new String[] {
                _ID,
                COLUMN_DATE_NAME,
                COLUMN_WEIGHT_NAME
        };

        /**
         * Date and weight only, with no _ID.
         */
        public static final String[] BACKUP_COLUMNS_PROJECTION = new String[] {
                COLUMN_DATE_NAME,
                COLUMN_WEIGHT_NAME
        };

        /**
         * For .../weights/42 the id is path segment 1.
         */
        public static final int ID_PATH_POSITION = 1;

        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + "vnd"
                        + "." + "com.soldevio.pulse" + "." + PATH;
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + "vnd"
                        + "." + "com.soldevio.pulse" + "." + PATH;
        public static final String ALL_SORT_ORDER =
                COLUMN_DATE_NAME + " DESC";

        public static final String ALL_ASORT_ORDER =
                COLUMN_DATE_NAME + " ASC";

        /**
         * Newest weight row only, or none when the table is empty.
         */
        public static final String LAST_ONE_SORT_ORDER =
                COLUMN_DATE_NAME + " DESC LIMIT 1";
    }

    /**
     * Read-only endpoint with a PATH, a URI, a dir type and one SQL string, but no item URI or
     * columns of its own; TABLE_NAME just repeats PATH.
     */
    public static final class ValuesPeriodSelect implements BaseColumns {
        private ValuesPeriodSelect() {}
        // Constants for the Name table of the provider database
        public static final String PATH = "values_period_select";
        public static final String TABLE_NAME = PATH;

        public static final Uri CONTENT_URI = Uri.parse(
                SCHEME + AUTHORITY + "/" + PATH);

        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + "vnd"
                        + "." + "com.soldevio.pulse" + "." + PATH;

        /**
         * Returns each value of the listed fields whose date falls in a range, joined with the
         * field's type and name, oldest first. Before use, %s is replaced with a comma list of
         * field ids, so String.format(SELECT_QUERY, "3,5") gives IN (3,5); the two ? take the
         * start and end date, and BETWEEN includes both ends. The WHERE tests on t2 drop values
         * that have no matching field, because a NULL field_visible fails == 1, so only values of
         * visible, non-archived fields come back.
         */
        public static final String SELECT_QUERY =
                "SELECT t1.date, t1.field_id, t1.field_value, t2.field_type, t2.field_name"
                        + " FROM " + Values.TABLE_NAME + " AS t1"
                        + " LEFT JOIN " + Fields.TABLE_NAME + " AS t2"
                        + " ON t1." + Values.COLUMN_FIELD_ID_NAME + " = t2." + _ID
                        + " WHERE t2." + Fields.COLUMN_FIELD_VISIBLE_NAME + " == 1"
                        + " AND t2." + Fields.COLUMN_FIELD_ARCHIVE_NAME + " == 0"
                        + " AND t1." + Values.COLUMN_FIELD_ID_NAME + " IN (%s)"
                        + " AND t1." + Values.COLUMN_DATE_NAME
                        + " BETWEEN ? AND ?"
                        + " ORDER BY t1." + Values.COLUMN_DATE_NAME + " ASC";
    }

    /**
     * Endpoint listing chosen visible, non-archived fields; both queries take an id list spliced
     * in through %s.
     */
    public static final class FieldsListSelect implements BaseColumns {
        private FieldsListSelect() {}
        // Constants for the Name table of the provider database
        public static final String PATH = "fields_list_select";
        public static final String TABLE_NAME = PATH;

        public static final Uri CONTENT_URI = Uri.parse(
                SCHEME + AUTHORITY + "/" + PATH);

        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + "vnd"
                        + "." + "com.soldevio.pulse" + "." + PATH;
        /**
         * Variant with a single %s for the id list and no ? arguments, sorted by category and then
         * by field_order within each category.
         */
        public static final String _SELECT_QUERY =
                "SELECT _id, field_name, field_type"
                        + " FROM " + Fields.TABLE_NAME
                        + " WHERE " + Fields.COLUMN_FIELD_VISIBLE_NAME + " == 1"
                        + " AND " + Fields.COLUMN_FIELD_ARCHIVE_NAME + " == 0"
                        + " AND _id IN (%s)"
                        + " ORDER BY " + Fields.COLUMN_FIELD_CATEGORY_TYPE_NAME
                        + ", " + Fields.COLUMN_FIELD_ORDER_NAME + " ASC";

        /**
         * Puts one category ahead of the rest. The first SELECT takes fields of the bound category
         * and labels them -1; the second takes all other categories and labels them with their own
         * category value; rows then sort on that label and on field_order. Binding 2 with fields
         * in categories 1, 2 and 3 gives category 2 first, then 1, then 3, as long as category
         * values are above -1. Both ? take the same category, and the string holds two %s, so
         * String.format needs the id list passed twice.
         */
        public static final String SELECT_QUERY =
                "SELECT -1 AS field_category_order, _id, field_name, field_type, field_order"
                        + " FROM " + Fields.TABLE_NAME
                        + " WHERE " + Fields.COLUMN_FIELD_VISIBLE_NAME + " == 1"
                        + " AND " + Fields.COLUMN_FIELD_ARCHIVE_NAME + " == 0"
                        + " AND " + Fields.COLUMN_FIELD_CATEGORY_TYPE_NAME + " == ?"
                        + " AND _id IN (%s)"
                        + " UNION ALL"
                        + " SELECT " + Fields.COLUMN_FIELD_CATEGORY_TYPE_NAME + " AS field_category_order,"
                        + " _id, field_name, field_type, field_order"
                        + " FROM " + Fields.TABLE_NAME
                        + " WHERE " + Fields.COLUMN_FIELD_VISIBLE_NAME + " == 1"
                        + " AND " + Fields.COLUMN_FIELD_ARCHIVE_NAME + " == 0"
                        + " AND " + Fields.COLUMN_FIELD_CATEGORY_TYPE_NAME + " <> ?"
                        + " AND _id IN (%s)"
                        + " ORDER BY "
                        + "field_category_order, "
                        + Fields.COLUMN_FIELD_ORDER_NAME + " ASC";
    }

    /**
     * Endpoint returning the value history of one field, with one row per date.
     */
    public static final class FieldsData implements BaseColumns {
        private FieldsData() {}
        // Constants for the Name table of the provider database
        public static final String PATH = "fields_data";
        public static final String TABLE_NAME = PATH;

        public static final Uri CONTENT_URI = Uri.parse(
                SCHEME + AUTHORITY + "/" + PATH);

        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + "vnd"
                        + "." + "com.soldevio.pulse" + "." + PATH;

        /**
         * The inner query picks every value of the field whose _id is bound to ?, provided it is
         * visible and not archived; the outer query groups those rows by date, joins each column's
         * values with SEPARATOR and lists newest dates first. A reader splits each cell with
         * SPLIT, so field_value "70|SEPARATOR|71" yields 70 and 71 for one date. GROUP_CONCAT
         * skips NULLs, so a NULL value leaves its cell with fewer pieces than field_id, and a
         * value containing the separator text splits into extra pieces.
         */
        public static final String SELECT_DATA_IDS =
                "SELECT date,"
                        + " GROUP_CONCAT(field_id, '" + SEPARATOR + "') AS field_id,"
                        + " GROUP_CONCAT(field_value, '" + SEPARATOR + "') AS field_value,"
                        + " GROUP_CONCAT(field_type, '" + SEPARATOR + "') AS field_type,"
                        + " GROUP_CONCAT(field_name, '" + SEPARATOR + "') AS field_name"
                        + " FROM ("
                        + "SELECT t1.date, t1.field_id, t1.field_value, t2.field_type, t2.field_name"
                        + " FROM " + Values.TABLE_NAME + " AS t1"
                        + " LEFT JOIN " + Fields.TABLE_NAME + " AS t2"
                        + " ON t1."+ Values.COLUMN_FIELD_ID_NAME + " = t2." + _ID
                        + " WHERE t2." + Fields.COLUMN_FIELD_VISIBLE_NAME + " == 1"
                        + " AND t2." + Fields.COLUMN_FIELD_ARCHIVE_NAME + " == 0"
                        + " AND t2._id == ?"
                        + " ORDER BY t2." + Fields.COLUMN_FIELD_ORDER_NAME + " ASC)"
                        + " AS t3"
                        + " GROUP BY t3." + Values.COLUMN_DATE_NAME
                        + " ORDER BY t3." + Values.COLUMN_DATE_NAME + " DESC";
    }

    /**
     * Endpoint that finds the first field of a category.
     */
    public static final class FieldsDefaultId implements BaseColumns {
        private FieldsDefaultId() {}
        // Constants for the Name table of the provider database
        public static final String PATH = "fields_default_id";
        public static final String TABLE_NAME = PATH;

        public static final Uri CONTENT_URI = Uri.parse(
                SCHEME + AUTHORITY + "/" + PATH);

        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + "vnd"
                        + "." + "com.soldevio.pulse" + "." + PATH;

        /**
         * Returns the _id of the visible, non-archived field with the smallest field_order in the
         * bound category; the cursor is empty when the category has no such field.
         */
        public static final String SELECT_DEFAULT_ID =
                "SELECT _id"
                        + " FROM " + Fields.TABLE_NAME
                        + " WHERE " + Fields.COLUMN_FIELD_VISIBLE_NAME + " == 1"
                        + " AND " + Fields.COLUMN_FIELD_ARCHIVE_NAME + " == 0"
                        + " AND " + Fields.COLUMN_FIELD_CATEGORY_TYPE_NAME + " == ?"
                        + " ORDER BY " + Fields.COLUMN_FIELD_ORDER_NAME + " ASC LIMIT 1";
    }

    /**
     * Endpoint that counts the fields of a category.
     */
    public static final class FieldsNumber implements BaseColumns {
        private FieldsNumber() {}
        // Constants for the Name table of the provider database
        public static final String PATH = "fields_number";
        public static final String TABLE_NAME = PATH;

        public static final Uri CONTENT_URI = Uri.parse(
                SCHEME + AUTHORITY + "/" + PATH);

        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + "vnd"
                        + "." + "com.soldevio.pulse" + "." + PATH;

        /**
         * COUNT always returns one row, so a category with no visible fields gives fields_number 0
         * rather than an empty cursor; field_archive is not tested, so archived fields count as
         * long as they are visible.
         */
        public static final String SELECT_PARAMETERS_NUMBER =
                "SELECT COUNT(" + _ID + ") AS fields_number"
                        + " FROM " + Fields.TABLE_NAME
                        + " WHERE " + Fields.COLUMN_FIELD_VISIBLE_NAME + " == 1"
                        + " AND " + Fields.COLUMN_FIELD_CATEGORY_TYPE_NAME + " == ?";
    }

    /**
     * Endpoint returning the highest field_order in a category.
     */
    public static final class FieldsMaxOrder implements BaseColumns {
        private FieldsMaxOrder() {}
        // Constants for the Name table of the provider database
        public static final String PATH = "fields_max_order";
        public static final String TABLE_NAME = PATH;

        public static final Uri CONTENT_URI = Uri.parse(
                SCHEME + AUTHORITY + "/" + PATH);

        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + "vnd"
                        + "." + "com.soldevio.pulse" + "." + PATH;

        /**
         * Checks every field in the bound category regardless of visibility or archive state; an
         * aggregate without GROUP BY always yields one row, so an empty category gives a NULL
         * field_order rather than zero, and callers must handle that before doing arithmetic on
         * it.
         */
        public static final String SELECT_MAX_ORDER =
                "SELECT MAX(" + Fields.COLUMN_FIELD_ORDER_NAME + ") AS " + Fields.COLUMN_FIELD_ORDER_NAME
                        + " FROM " + Fields.TABLE_NAME
                        + " WHERE " + Fields.COLUMN_FIELD_CATEGORY_TYPE_NAME + " == ?";
    }

    /**
     * Endpoint pairing a category's fields with their values on one date.
     */
    public static final class FieldsDateValues implements BaseColumns {
        private FieldsDateValues() {}
        // Constants for the Name table of the provider database
        public static final String PATH = "fields_date_values";
        public static final String TABLE_NAME = PATH;

        public static final Uri CONTENT_URI = Uri.parse(
                SCHEME + AUTHORITY + "/" + PATH);

        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + "vnd"
                        + "." + "com.soldevio.pulse" + "." + PATH;

        /**
         * Lists every visible field in a category with its value on one date; the first ? is the
         * date and the second is the category. Filtering values by date inside the subquery,
         * before the LEFT JOIN, keeps fields with no entry on that date, and those come back with
         * a NULL field_value. Archived fields sort after active ones. Table and column names are
         * written out here instead of taken from Fields and Values, so renaming those constants
         * does not change this string.
         */
        public static final String SELECT_FIELDS_CATEGORY =
                "SELECT t1._id, t1.field_name, t1.field_type, t2.field_value, t1.field_archive"
                        + " FROM fields_names AS t1"
                        + " LEFT JOIN ("
                        + " SELECT field_id, field_value FROM fields_values WHERE date == ?"
                        + " ) AS t2"
                        + " ON t1._id = t2.field_id"
                        + " WHERE t1.field_visible == 1 AND t1.field_category == ?"
                        + " ORDER BY t1.field_archive, field_order ASC";
    }

    /**
     * Contract for fields_values, which holds one row per value of a field on a date; its URI is
     * nested under the fields_names path.
     */
    public static final class Values implements BaseColumns {
        private Values() {}
        // Constants for the Name table of the provider database
        public static final String PATH = Fields.TABLE_NAME + "/" + "fields_values";
        public static final String TABLE_NAME = "fields_values";

        public static final String COLUMN_FIELD_ID_NAME = "field_id";
        public static final String COLUMN_FIELD_VALUE_NAME = "field_value";
        /**
         * Same text as Fields.COLUMN_FIELD_CATEGORY_TYPE_NAME, so both tables have a
         * field_category column and joined queries must qualify it with a table alias.
         */
        public static final String COLUMN_FIELD_CATEGORY_TYPE_NAME = "field_category";
        public static final String COLUMN_DATE_NAME = "date";

        public static final Uri CONTENT_URI = Uri.parse(
                SCHEME + AUTHORITY + "/" + PATH);

        public static final Uri CONTENT_ID_URI_BASE =
                Uri.parse(SCHEME + AUTHORITY + "/" + PATH + "/");

        public static final String[] ALL_COLUMNS_PROJECTION = new String[] {
                _ID,
                COLUMN_DATE_NAME,
                COLUMN_FIELD_ID_NAME,
                COLUMN_FIELD_VALUE_NAME,
                COLUMN_FIELD_CATEGORY_TYPE_NAME
        };

        /**
         * For .../fields_names/fields_values/9 the segments are [fields_names, fields_values, 9],
         * so the id is at index 2.
         */
        public static final int ID_PATH_POSITION = 2;

        /**
         * Built from TABLE_NAME, not PATH, so the type ends in .fields_values and contains no
         * slash.
         */
        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + "vnd"
                        + "." + "com.soldevio.pulse" + "." + TABLE_NAME;
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + "vnd"
                        + "." + "com.soldevio.pulse" + "." + TABLE_NAME;

        /**
         * Fetches the values stored for one field on one date: bind the date first and the field
         * id second. The cursor is empty when nothing is stored.
         */
        public static final String SELECT_DATE_VALUE =
                "SELECT " + COLUMN_FIELD_VALUE_NAME
                        + " FROM " + TABLE_NAME
                        + " WHERE " + ContractClass.Values.COLUMN_DATE_NAME
                        + " == ? AND " + COLUMN_FIELD_ID_NAME
                        + " == ?";

        /**
         * Same grouping as FieldsData.SELECT_DATA_IDS, but the inner query takes every visible,
         * non-archived field of the category bound to ?. Each result row therefore holds all of
         * that category's values for one date, joined with SEPARATOR; field_id "3|SEPARATOR|5"
         * pairs piece by piece with field_value "70|SEPARATOR|120". Dates come newest first.
         */
        public static final String SELECT_DATA_CATEGORY =
                "SELECT date,"
                        + " GROUP_CONCAT(" + COLUMN_FIELD_ID_NAME + ", '" + SEPARATOR + "') AS " + COLUMN_FIELD_ID_NAME + ","
                        + " GROUP_CONCAT(" + COLUMN_FIELD_VALUE_NAME + ", '" + SEPARATOR + "') AS " + COLUMN_FIELD_VALUE_NAME + ","
                        + " GROUP_CONCAT(field_type, '" + SEPARATOR + "') AS field_type,"
                        + " GROUP_CONCAT(field_name, '" + SEPARATOR + "') AS field_name"
                        + " FROM ("
                        + "SELECT t1." + COLUMN_DATE_NAME + ", t1." + COLUMN_FIELD_ID_NAME + ", t1." + COLUMN_FIELD_VALUE_NAME + ", t2.field_type, t2.field_name"
                        + " FROM " + TABLE_NAME + " AS t1"
                        + " LEFT JOIN " + Fields.TABLE_NAME + " AS t2"
                        + " ON t1." + COLUMN_FIELD_ID_NAME + " = t2." + _ID
                        + " WHERE t2." + Fields.COLUMN_FIELD_VISIBLE_NAME + " == 1"
                        + " AND t2." + Fields.COLUMN_FIELD_ARCHIVE_NAME + " == 0"
                        + " AND t2." + Fields.COLUMN_FIELD_CATEGORY_TYPE_NAME + " == ?"
                        + " ORDER BY t2." + Fields.COLUMN_FIELD_ORDER_NAME + " ASC)"
                        + " AS t3"
                        + " GROUP BY t3." + COLUMN_DATE_NAME
                        + " ORDER BY t3." + COLUMN_DATE_NAME + " DESC";
    }

    /**
     * Declares a fields_names_2 table with the same column names as Fields, minus
     * field_category_order, and only a collection URI; it carries no projection, MIME types or
     * queries.
     */
    public static final class Fields2 implements BaseColumns {
        private Fields2() {}
        // Constants for the Name table of the provider database
        public static final String PATH = "fields_names_2";
        public static final String TABLE_NAME = PATH;

        public static final String COLUMN_FIELD_NAME = "field_name";
        public static final String COLUMN_FIELD_CATEGORY_TYPE_NAME = "field_category";
        public static final String COLUMN_FIELD_DESCRIPTION_NAME = "field_description";
        public static final String COLUMN_FIELD_UNIT_TYPE_NAME = "field_type";
        public static final String COLUMN_FIELD_ORDER_NAME = "field_order";
        public static final String COLUMN_FIELD_REMOVABLE_NAME = "field_removable";
        public static final String COLUMN_FIELD_ARCHIVE_NAME = "field_archive";
        public static final String COLUMN_FIELD_VISIBLE_NAME = "field_visible";

        public static final Uri CONTENT_URI = Uri.parse(
                SCHEME + AUTHORITY + "/" + PATH);
    }

    /**
     * Contract for fields_names, the field definitions: name, unit type, category, description,
     * order and three flags. Values rows point at these rows through field_id.
     */
    public static final class Fields implements BaseColumns {
        private Fields() {}
        // Constants for the Name table of the provider database
        public static final String PATH = "fields_names";
        public static final String TABLE_NAME = PATH;

        public static final String COLUMN_FIELD_NAME = "field_name";
        public static final String COLUMN_FIELD_CATEGORY_TYPE_NAME = "field_category";
        /**
         * Not among the stored columns in ALL_COLUMNS_PROJECTION; it is the alias computed for
         * sorting by SELECT_FIELDS_LIST_ALL and FieldsListSelect.SELECT_QUERY.
         */
        public static final String COLUMN_FIELD_CATEGORY_ORDER_NAME = "field_category_order";
        public static final String COLUMN_FIELD_DESCRIPTION_NAME = "field_description";
        public static final String COLUMN_FIELD_UNIT_TYPE_NAME = "field_type";
        public static final String COLUMN_FIELD_ORDER_NAME = "field_order";
        public static final String COLUMN_FIELD_REMOVABLE_NAME = "field_removable";
        public static final String COLUMN_FIELD_ARCHIVE_NAME = "field_archive";
        public static final String COLUMN_FIELD_VISIBLE_NAME = "field_visible";

        public static final Uri CONTENT_URI = Uri.parse(
                SCHEME + AUTHORITY + "/" + PATH);

        public static final Uri CONTENT_ID_URI_BASE =
                Uri.parse(SCHEME + AUTHORITY + "/" + PATH + "/");

        public static final String[] ALL_COLUMNS_PROJECTION = new String[] {
                _ID,
                COLUMN_FIELD_NAME,
                COLUMN_FIELD_UNIT_TYPE_NAME,
                COLUMN_FIELD_CATEGORY_TYPE_NAME,
                COLUMN_FIELD_DESCRIPTION_NAME,
                COLUMN_FIELD_REMOVABLE_NAME,
                COLUMN_FIELD_ARCHIVE_NAME,
                COLUMN_FIELD_VISIBLE_NAME,
                COLUMN_FIELD_ORDER_NAME
        };

        /**
         * Visible fields of the bound category, archived ones included, with active fields
         * (field_archive 0) first and each group in field_order.
         */
        public static final String SELECT_FIELDS_LIST_BY_CATEGORY =
                "SELECT _id, "
                        + COLUMN_FIELD_NAME + ", "
                        + COLUMN_FIELD_CATEGORY_TYPE_NAME + ", "
                        + COLUMN_FIELD_DESCRIPTION_NAME + ", "
                        + COLUMN_FIELD_UNIT_TYPE_NAME + ", "
                        + COLUMN_FIELD_ORDER_NAME + ", "
                        + COLUMN_FIELD_REMOVABLE_NAME + ", "
                        + COLUMN_FIELD_ARCHIVE_NAME + ", "
                        + COLUMN_FIELD_VISIBLE_NAME
                        + " FROM " + Fields.TABLE_NAME
                        + " WHERE " + Fields.COLUMN_FIELD_VISIBLE_NAME + " == 1"
                        + " AND " + Fields.COLUMN_FIELD_CATEGORY_TYPE_NAME + " == ?"
                        + " ORDER BY " + Fields.COLUMN_FIELD_ARCHIVE_NAME + ", "
                        + Fields.COLUMN_FIELD_ORDER_NAME + " ASC";

        /**
         * Three ? bound in the order category, archive flag, visible flag, so {"2", "0", "1"}
         * selects active visible fields of category 2. Because the filter fixes the archive flag,
         * the rows in effect come in field_order alone.
         */
        public static final String SELECT_FIELDS_LIST_BY_CATEGORY_2 =
                "SELECT _id, "
                        + COLUMN_FIELD_NAME + ", "
                        + COLUMN_FIELD_CATEGORY_TYPE_NAME + ", "
                        + COLUMN_FIELD_DESCRIPTION_NAME + ", "
                        + COLUMN_FIELD_UNIT_TYPE_NAME + ", "
                        + COLUMN_FIELD_ORDER_NAME + ", "
                        + COLUMN_FIELD_REMOVABLE_NAME + ", "
                        + COLUMN_FIELD_ARCHIVE_NAME + ", "
                        + COLUMN_FIELD_VISIBLE_NAME
                        + " FROM " + Fields.TABLE_NAME
                        + " WHERE " + Fields.COLUMN_FIELD_CATEGORY_TYPE_NAME + " == ?"
                        + " AND " + Fields.COLUMN_FIELD_ARCHIVE_NAME + " == ?"
                        + " AND " + Fields.COLUMN_FIELD_VISIBLE_NAME + " == ?"
                        + " ORDER BY " + Fields.COLUMN_FIELD_ARCHIVE_NAME + ", "
                        + Fields.COLUMN_FIELD_ORDER_NAME + " ASC";

        /**
         * Every non-archived field, hidden ones included, with the bound category first: its rows
         * are labelled -1, the others carry their category as field_category_order, and each block
         * is then sorted by field_order. Both ? take the same category. Binding 1 with fields in
         * categories 0, 1 and 2 gives 1, then 0, then 2.
         */
        public static final String SELECT_FIELDS_LIST_ALL =
                "SELECT -1 AS field_category_order, _id, "
                        + COLUMN_FIELD_NAME + ", "
                        + COLUMN_FIELD_CATEGORY_TYPE_NAME + ", "
                        + COLUMN_FIELD_DESCRIPTION_NAME + ", "
                        + COLUMN_FIELD_UNIT_TYPE_NAME + ", "
                        + COLUMN_FIELD_ORDER_NAME + ", "
                        + COLUMN_FIELD_REMOVABLE_NAME + ", "
                        + COLUMN_FIELD_ARCHIVE_NAME + ", "
                        + COLUMN_FIELD_VISIBLE_NAME
                        + " FROM " + Fields.TABLE_NAME
                        + " WHERE " + Fields.COLUMN_FIELD_ARCHIVE_NAME + " == 0"
                        + " AND " + Fields.COLUMN_FIELD_CATEGORY_TYPE_NAME + " == ?"
                        + " UNION ALL"
                        + " SELECT " + Fields.COLUMN_FIELD_CATEGORY_TYPE_NAME + " AS field_category_order, _id, "
                        + COLUMN_FIELD_NAME + ", "
                        + COLUMN_FIELD_CATEGORY_TYPE_NAME + ", "
                        + COLUMN_FIELD_DESCRIPTION_NAME + ", "
                        + COLUMN_FIELD_UNIT_TYPE_NAME + ", "
                        + COLUMN_FIELD_ORDER_NAME + ", "
                        + COLUMN_FIELD_REMOVABLE_NAME + ", "
                        + COLUMN_FIELD_ARCHIVE_NAME + ", "
                        + COLUMN_FIELD_VISIBLE_NAME
                        + " FROM " + Fields.TABLE_NAME
                        + " WHERE " + Fields.COLUMN_FIELD_ARCHIVE_NAME + " == 0"
                        + " AND " + Fields.COLUMN_FIELD_CATEGORY_TYPE_NAME + " <> ?"
                        + " ORDER BY field_category_order, " + Fields.COLUMN_FIELD_ORDER_NAME + " ASC";

        /**
         * Item URIs look like .../fields_names/12, so path segment 1 holds the id.
         */
        public static final int ID_PATH_POSITION = 1;

        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + "vnd"
                        + "." + "com.soldevio.pulse" + "." + PATH;
        /**
         * Single-row counterpart of CONTENT_TYPE.
         */
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + "vnd"
                        + "." + "com.soldevio.pulse" + "." + PATH;
    }
}
