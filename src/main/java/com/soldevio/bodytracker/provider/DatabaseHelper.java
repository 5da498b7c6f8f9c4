/*
 * Keeps the app's SQLite schema on the device: it creates the tables on first open, fills a
 * catalog of default tracked fields, and on upgrade moves readings from older
 * one-table-per-measurement tables into a single table of values keyed by date and field id.
 * SQLiteOpenHelper calls onCreate, onUpgrade or onDowngrade when the database is opened, and each
 * path runs its SQL scripts in a fixed order. The default field ids declared here link the two
 * newer tables: defaultFields stores them as catalog row ids and exportData writes them as
 * field_id on each migrated value. The stored Context is used to look up the localized field names
 * that go into the catalog.
 */
package com.soldevio.bodytracker.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.soldevio.bodytracker.R;
import com.soldevio.bodytracker.model.TrackerLab;

public class DatabaseHelper extends SQLiteOpenHelper {
	/**
	 * File name handed to SQLiteOpenHelper; the file is created in the app's database directory
	 * the first time the helper opens it.
	 */
	private static final String DATABASE_NAME = "database.db";
	/**
	 * When the version stored in the file is lower than this, onUpgrade runs with the stored value
	 * and this one; when it is higher, onDowngrade runs. After either call the helper stores this
	 * value as the file's version.
	 */
	private static final int DATABASE_VERSION = 4;

	/**
	 * Allows one value per field per date: a second insert with the same date text and field_id
	 * deletes the earlier row and keeps the new one, so two inserts for date D with field_id 1
	 * leave only the second. field_value is text so plain numbers and composite strings such as
	 * blood pressure share one column.
	 */
	public static final String DATABASE_CREATE_VALUES_SCRIPT = "create table if not exists fields_values (_id integer primary key autoincrement, date text not null, field_id integer not null, field_value text not null, field_category integer not null,  UNIQUE(date, field_id) ON CONFLICT REPLACE);";
	private static final String DATABASE_DROP_VALUES_SCRIPT = "DROP TABLE IF EXISTS fields_values";
	/**
	 * Catalog of fields. The default rows are inserted with an explicit _id, so each row's _id
	 * equals its *_DEFAULT_ID constant, and fields_values.field_id points back at it.
	 */
	public static final String DATABASE_CREATE_FIELDS_SCRIPT = "create table if not exists fields_names (_id integer primary key autoincrement, field_name text not null, field_type integer not null, field_category integer not null, field_description text, field_removable integer not null, field_archive integer not null, field_visible integer not null, field_order integer not null);";
    /**
     * Declares the same columns in the same order as fields_names; the copy script below uses
     * SELECT * without a column list, so the columns are matched by position, not by name.
     */
    private static final String DATABASE_CREATE_FIELDS_SCRIPT_2 = "create table if not exists fields_names_2 (_id integer primary key autoincrement, field_name text not null, field_type integer not null, field_category integer not null, field_description text, field_removable integer not null, field_archive integer not null, field_visible integer not null, field_order integer not null);";
    private static final String DATABASE_DROP_FIELDS_SCRIPT = "DROP TABLE IF EXISTS fields_names";
    /**
     * Must run while both fields_names and fields_names_2 exist, that is, before the drop script.
     */
    private static final String DATABASE_INSERT_FIELDS_SCRIPT = "INSERT INTO fields_names_2 SELECT * FROM fields_names";
    /**
     * Works only after the drop script, since a table already named fields_names would clash with
     * the new name.
     */
    private static final String DATABASE_RENAME_FIELDS_SCRIPT = "ALTER TABLE fields_names_2 RENAME TO fields_names";
	/**
	 * Legacy layout, read by exportData. Like the other legacy tables it has UNIQUE(date) with
	 * REPLACE, so each date appears at most once per table. Here weight is not null, so every row
	 * carries a value.
	 */
	private static final String DATABASE_CREATE_WEIGHTS_SCRIPT = "create table if not exists weights (_id integer primary key autoincrement, date text not null, weight real not null, UNIQUE(date) ON CONFLICT REPLACE);";
	private static final String DATABASE_DROP_WEIGHTS_SCRIPT = "DROP TABLE IF EXISTS weights";
	/**
	 * Unlike weights, every measurement column here can be null; exportData writes a value row
	 * only for the columns that hold a number.
	 */
	private static final String DATABASE_CREATE_SIZES_SCRIPT = "create table if not exists sizes (_id integer primary key autoincrement, date text not null, neck real,chest real,waist real,hips real,shoulders real,biceps real,forearm real,thigh real,calf real, UNIQUE(date) ON CONFLICT REPLACE);";
	private static final String DATABASE_DROP_SIZES_SCRIPT = "DROP TABLE IF EXISTS sizes";
	/**
	 * All three readings are nullable integers; exportData stores pulse on its own and folds the
	 * two pressure columns into one text value.
	 */
	private static final String DATABASE_CREATE_PULSES_SCRIPT = "create table if not exists pulses (_id integer primary key autoincrement, date text not null, pulse integer,pressure_systolic integer,pressure_diastolic integer, UNIQUE(date) ON CONFLICT REPLACE);";
	private static final String DATABASE_DROP_PULSES_SCRIPT = "DROP TABLE IF EXISTS pulses";
	/**
	 * water and step are both not null, so exportData writes one value row for each row of these
	 * tables.
	 */
	private static final String DATABASE_CREATE_WATERS_SCRIPT = "create table if not exists waters (_id integer primary key autoincrement, date text not null, water integer not null, UNIQUE(date) ON CONFLICT REPLACE);";
	private static final String DATABASE_DROP_WATERS_SCRIPT = "DROP TABLE IF EXISTS waters";
	private static final String DATABASE_CREATE_STEPS_SCRIPT = "create table if not exists steps (_id integer primary key autoincrement, date text not null, step integer not null, UNIQUE(date) ON CONFLICT REPLACE);";
	private static final String DATABASE_DROP_STEPS_SCRIPT = "DROP TABLE IF EXISTS steps";

    /**
     * Fixed ids of the default fields, used both as fields_names._id and as
     * fields_values.field_id. They run 1 through 25 with no gaps, and PULSE_SQUATS_DEFAULT_ID is
     * the highest, which bounds the loop in defaultFields. Renumbering one would make migrated
     * values point at a different catalog row.
     */
    public static final int WEIGHT_DEFAULT_ID = 1;
    public static final int WAIST_DEFAULT_ID = 2;
    public static final int HIPS_DEFAULT_ID = 3;
    public static final int CHEST_DEFAULT_ID = 4;
    public static final int BICEPS_DEFAULT_ID = 5;
    public static final int THIGH_DEFAULT_ID = 6;
    public static final int FOREARM_DEFAULT_ID = 7;
    public static final int CALF_DEFAULT_ID = 8;
    public static final int NECK_DEFAULT_ID = 9;
    public static final int SHOULDERS_DEFAULT_ID = 10;
    public static final int PULSE_DEFAULT_ID = 11;
    public static final int PRESSURE_DEFAULT_ID = 12;
    public static final int WATER_DEFAULT_ID = 13;
    public static final int STEP_DEFAULT_ID = 14;
    public static final int BODY_FAT_DEFAULT_ID = 15;
    public static final int PUSH_UPS_DEFAULT_ID = 16;
    public static final int PULL_UPS_DEFAULT_ID = 17;
    public static final int SQUATS_DEFAULT_ID = 18;
    public static final int LUNGES_DEFAULT_ID = 19;
    public static final int ABS_EXERCISE_DEFAULT_ID = 20;
    public static final int BICEPS_EXERCISE_DEFAULT_ID = 21;
    public static final int PLANK_DEFAULT_ID = 22;
    public static final int RUNNING_DEFAULT_ID = 23;
    public static final int SPRINTING_DEFAULT_ID = 24;
    public static final int PULSE_SQUATS_DEFAULT_ID = 25;

	/**
	 * Used only for getString lookups of field labels in defaultFields and updateFieldsTable.
	 */
	private Context mContext;
	
	/**
	 * Nothing is opened here; the file is opened or created on the first getWritableDatabase or
	 * getReadableDatabase call, which is when onCreate or onUpgrade runs. The null factory selects
	 * the default cursor type.
	 */
	public DatabaseHelper(Context context){
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
	}
	
	/**
	 * Builds a fresh schema at the current version. fields_names must exist before defaultFields
	 * inserts into it; the legacy tables are created empty and no export runs, since a new
	 * database has no readings to move.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DATABASE_CREATE_VALUES_SCRIPT);
		db.execSQL(DATABASE_CREATE_FIELDS_SCRIPT);
		defaultFields(db);
		db.execSQL(DATABASE_CREATE_WEIGHTS_SCRIPT);
		db.execSQL(DATABASE_CREATE_SIZES_SCRIPT);
		db.execSQL(DATABASE_CREATE_PULSES_SCRIPT);
		db.execSQL(DATABASE_CREATE_WATERS_SCRIPT);
		db.execSQL(DATABASE_CREATE_STEPS_SCRIPT);
	}

	/**
	 * newVersion is the DATABASE_VERSION passed in the constructor, so with that constant at 4
	 * only the newVersion == 4 branch runs; the branch taken then depends on oldVersion.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Moving to version 2 only adds the water and step tables; the "if not exists" scripts do
		// not fail if they are already there.
		if(newVersion == 2){
			db.execSQL(DATABASE_CREATE_WATERS_SCRIPT);
			db.execSQL(DATABASE_CREATE_STEPS_SCRIPT);
		}
		else if(newVersion == 3){
			// A version-1 database lacks waters and steps, because the newVersion == 2 branch is
			// what adds them. exportData's query names both tables, so they are created first or
			// the query would fail with a missing-table error.
			if(oldVersion == 1){
				db.execSQL(DATABASE_CREATE_WATERS_SCRIPT);
				db.execSQL(DATABASE_CREATE_STEPS_SCRIPT);
			}
			// The values and fields tables, and the default catalog rows, are put in place before
			// exportData writes value rows whose field_id refers to those catalog ids.
			db.execSQL(DATABASE_CREATE_VALUES_SCRIPT);
            db.execSQL(DATABASE_CREATE_FIELDS_SCRIPT);
            defaultFields(db);
			exportData(db);
		}
        else if(newVersion == 4){
            // A version-3 database already has fields_names with user data, so instead of
            // re-creating it the table is rebuilt through a copy and then the biceps default is
            // added back.
            if(oldVersion == 3)
            {
                // rebuild the fields table and restore the default biceps field
                db.execSQL(DATABASE_CREATE_FIELDS_SCRIPT_2);
                // The copy runs before the drop; in the other order every catalog row would be
                // lost.
                db.execSQL(DATABASE_INSERT_FIELDS_SCRIPT);
                // The biceps row goes into fields_names_2 while the table still has that name,
                // which is the name updateFieldsTable inserts into.
                updateFieldsTable(db);
                // Dropping comes before the rename so the name fields_names is free when the copy
                // takes it.
                db.execSQL(DATABASE_DROP_FIELDS_SCRIPT);
                db.execSQL(DATABASE_RENAME_FIELDS_SCRIPT);
            }
            else
            {
                // Any old version other than 3 takes the full migration path; of these, only
                // version 1 also needs the water and step tables created.
                if(oldVersion == 1){
                    db.execSQL(DATABASE_CREATE_WATERS_SCRIPT);
                    db.execSQL(DATABASE_CREATE_STEPS_SCRIPT);
                }
                db.execSQL(DATABASE_CREATE_VALUES_SCRIPT);
                db.execSQL(DATABASE_CREATE_FIELDS_SCRIPT);
                defaultFields(db);
                exportData(db);
            }
        }
	}

    /**
     * The base SQLiteOpenHelper.onDowngrade throws; this empty override lets a database with a
     * higher stored version open with its tables untouched, after which the helper stores 4 as its
     * version.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Inserts the default biceps catalog row into fields_names_2 with _id BICEPS_DEFAULT_ID and
     * the same column values as the biceps case in defaultFields, so the two need to change
     * together. SQLiteDatabase.insert returns -1 instead of throwing on a constraint failure, so
     * if the copied table already holds _id 5, that copied row stays and the transaction still
     * commits.
     */
    private void updateFieldsTable(SQLiteDatabase db) {
        ContentValues initialValues = new ContentValues();
        //biceps
        initialValues.put("_id", BICEPS_DEFAULT_ID);
        initialValues.put("field_name", mContext.getString(R.string.label_biceps));
        initialValues.put("field_type", TrackerLab.UNITS_SIZE);
        initialValues.put("field_category", 1);
        initialValues.put("field_removable", 1);
        initialValues.put("field_archive", 0);
        initialValues.put("field_visible", 1);
        initialValues.put("field_order", 3);
        initialValues.putNull("field_description");

        // This transaction nests inside the one SQLiteOpenHelper opens around onUpgrade; marking
        // it successful makes nothing permanent until the outer transaction ends successfully.
        db.beginTransaction();
        try{
            db.insert("fields_names_2", null, initialValues);
            db.setTransactionSuccessful();
        }
        finally{
            db.endTransaction();
        }
    }

    /**
     * Inserts the default catalog into fields_names, one row per id from 1 up to the highest
     * default id, all in one transaction. On upgrade paths the table may already exist, and insert
     * returns -1 for an _id that is already present, so existing rows are not overwritten. Labels
     * are read through mContext at insert time, so the stored names are fixed text in whichever
     * language is active when this runs.
     */
    public void defaultFields(SQLiteDatabase db) {
        db.beginTransaction();
        try{
            // One ContentValues is reused for every insert. Each inserting case puts all nine
            // columns, so no value from an earlier field carries over; a new case has to set every
            // column too.
            ContentValues initialValues = new ContentValues();
            // PULSE_SQUATS_DEFAULT_ID is the highest default id. A new default field with a
            // higher id needs this bound raised, or its case is never reached.
            for (int i = 1; i <= PULSE_SQUATS_DEFAULT_ID; i++) {
                // Each loop index that matches a default id inserts that row; an index with no
                // case falls to default and inserts nothing.
                switch (i) {
                    // field_order sets a field's position within its category; in category 0 the
                    // weight row takes order 0 and the body fat row takes order 1.
                    case WEIGHT_DEFAULT_ID:
                        //weight
                        initialValues.put("_id", WEIGHT_DEFAULT_ID);
                        initialValues.put("field_name", mContext.getString(R.string.label_weight));
                        initialValues.put("field_type", TrackerLab.UNITS_WEIGHT);
                        initialValues.put("field_category", 0);
                        initialValues.put("field_removable", 1);
                        initialValues.put("field_archive", 0);
                        initialValues.put("field_visible", 1);
                        initialValues.put("field_order", 0);
                        initialValues.putNull("field_description");
                        db.insert("fields_names", null, initialValues);
                        break;

                    // Category 1 rows take field_order 0 through 8 in id order, from waist up to
                    // shoulders.
                    case WAIST_DEFAULT_ID:
                        //waist
                        initialValues.put("_id", WAIST_DEFAULT_ID);
                        initialValues.put("field_name", mContext.getString(R.string.label_waist));
                        initialValues.put("field_type", TrackerLab.UNITS_SIZE);
                        initialValues.put("field_category", 1);
                        initialValues.put("field_removable", 1);
                        initialValues.put("field_archive", 0);
                        initialValues.put("field_visible", 1);
                        initialValues.put("field_order", 0);
                        initialValues.putNull("field_description");
                        db.insert("fields_names", null, initialValues);
                        break;

                    case HIPS_DEFAULT_ID:
                        //hips
                        initialValues.put("_id", HIPS_DEFAULT_ID);
                        initialValues.put("field_name", mContext.getString(R.string.label_hips));
                        initialValues.put("field_type", TrackerLab.UNITS_SIZE);
                        initialValues.put("field_category", 1);
                        initialValues.put("field_removable", 1);
                        initialValues.put("field_archive", 0);
                        initialValues.put("field_visible", 1);
                        initialValues.put("field_order", 1);
                        initialValues.putNull("field_description");
                        db.insert("fields_names", null, initialValues);
                        break;

                    case CHEST_DEFAULT_ID:
                        //chest
                        initialValues.put("_id", CHEST_DEFAULT_ID);
                        initialValues.put("field_name", mContext.getString(R.string.label_chest));
                        initialValues.put("field_type", TrackerLab.UNITS_SIZE);
                        initialValues.put("field_category", 1);
                        initialValues.put("field_removable", 1);
                        initialValues.put("field_archive", 0);
                        initialValues.put("field_visible", 1);
                        initialValues.put("field_order", 2);
                        initialValues.putNull("field_description");
                        db.insert("fields_names", null, initialValues);
                        break;

                    case BICEPS_DEFAULT_ID:
                        //biceps
                        initialValues.put("_id", BICEPS_DEFAULT_ID);
                        initialValues.put("field_name", mContext.getString(R.string.label_biceps));
                        initialValues.put("field_type", TrackerLab.UNITS_SIZE);
                        initialValues.put("field_category", 1);
                        initialValues.put("field_removable", 1);
                        initialValues.put("field_archive", 0);
                        initialValues.put("field_visible", 1);
                        initialValues.put("field_order", 3);
                        initialValues.putNull("field_description");
                        db.insert("fields_names", null, initialValues);
                        break;

                    case THIGH_DEFAULT_ID:
                        //thigh
                        initialValues.put("_id", THIGH_DEFAULT_ID);
                        initialValues.put("field_name", mContext.getString(R.string.label_thigh));
                        initialValues.put("field_type", TrackerLab.UNITS_SIZE);
                        initialValues.put("field_category", 1);
                        initialValues.put("field_removable", 1);
                        initialValues.put("field_archive", 0);
                        initialValues.put("field_visible", 1);
                        initialValues.put("field_order", 4);
                        initialValues.putNull("field_description");
                        db.insert("fields_names", null, initialValues);
                        break;

                    case FOREARM_DEFAULT_ID:
                        //forearm
                        initialValues.put("_id", FOREARM_DEFAULT_ID);
                        initialValues.put("field_name", mContext.getString(R.string.label_forearm));
                        initialValues.put("field_type", TrackerLab.UNITS_SIZE);
                        initialValues.put("field_category", 1);
                        initialValues.put("field_removable", 1);
                        initialValues.put("field_archive", 0);
                        initialValues.put("field_visible", 1);
                        initialValues.put("field_order", 5);
                        initialValues.putNull("field_description");
                        db.insert("fields_names", null, initialValues);
                        break;

                    case CALF_DEFAULT_ID:
                        //calf
                        initialValues.put("_id", CALF_DEFAULT_ID);
                        initialValues.put("field_name", mContext.getString(R.string.label_calf));
                        initialValues.put("field_type", TrackerLab.UNITS_SIZE);
                        initialValues.put("field_category", 1);
                        initialValues.put("field_removable", 1);
                        initialValues.put("field_archive", 0);
                        initialValues.put("field_visible", 1);
                        initialValues.put("field_order", 6);
                        initialValues.putNull("field_description");
                        db.insert("fields_names", null, initialValues);
                        break;

                    case NECK_DEFAULT_ID:
                        //neck
                        initialValues.put("_id", NECK_DEFAULT_ID);
                        initialValues.put("field_name", mContext.getString(R.string.label_neck));
                        initialValues.put("field_type", TrackerLab.UNITS_SIZE);
                        initialValues.put("field_category", 1);
                        initialValues.put("field_removable", 1);
                        initialValues.put("field_archive", 0);
                        initialValues.put("field_visible", 1);
                        initialValues.put("field_order", 7);
                        initialValues.putNull("field_description");
                        db.insert("fields_names", null, initialValues);
                        break;

                    case SHOULDERS_DEFAULT_ID:
                        //shoulders
                        initialValues.put("_id", SHOULDERS_DEFAULT_ID);
                        initialValues.put("field_name", mContext.getString(R.string.label_shoulders));
                        initialValues.put("field_type", TrackerLab.UNITS_SIZE);
                        initialValues.put("field_category", 1);
                        initialValues.put("field_removable", 1);
                        initialValues.put("field_archive", 0);
                        initialValues.put("field_visible", 1);
                        initialValues.put("field_order", 8);
                        initialValues.putNull("field_description");
                        db.insert("fields_names", null, initialValues);
                        break;

                    // Pulse, pressure and pulse squats share category 2 with orders 0, 1 and 2.
                    case PULSE_DEFAULT_ID:
                        //pulse
                        initialValues.put("_id", PULSE_DEFAULT_ID);
                        initialValues.put("field_name", mContext.getString(R.string.label_pulse));
                        initialValues.put("field_type", TrackerLab.UNITS_PULSE);
                        initialValues.put("field_category", 2);
                        initialValues.put("field_removable", 1);
                        initialValues.put("field_archive", 0);
                        initialValues.put("field_visible", 1);
                        initialValues.put("field_order", 0);
                        initialValues.putNull("field_description");
                        db.insert("fields_names", null, initialValues);
                        break;

                    case PRESSURE_DEFAULT_ID:
                        //pressure
                        initialValues.put("_id", PRESSURE_DEFAULT_ID);
                        initialValues.put("field_name", mContext.getString(R.string.label_pressure));
                        initialValues.put("field_type", TrackerLab.UNITS_PRESSURE);
                        initialValues.put("field_category", 2);
                        initialValues.put("field_removable", 1);
                        initialValues.put("field_archive", 0);
                        initialValues.put("field_visible", 1);
                        initialValues.put("field_order", 1);
                        initialValues.putNull("field_description");
                        db.insert("fields_names", null, initialValues);
                        break;

                    case WATER_DEFAULT_ID:
                        //water
                        initialValues.put("_id", WATER_DEFAULT_ID);
                        initialValues.put("field_name", mContext.getString(R.string.label_water));
                        initialValues.put("field_type", TrackerLab.UNITS_LIQUID);
                        initialValues.put("field_category", 3);
                        initialValues.put("field_removable", 1);
                        initialValues.put("field_archive", 0);
                        initialValues.put("field_visible", 1);
                        initialValues.put("field_order", 0);
                        initialValues.putNull("field_description");
                        db.insert("fields_names", null, initialValues);
                        break;

                    // Step is the only default field inserted with field_removable 0; every other
                    // default gets 1.
                    case STEP_DEFAULT_ID:
                        //step
                        initialValues.put("_id", STEP_DEFAULT_ID);
                        initialValues.put("field_name", mContext.getString(R.string.label_step));
                        initialValues.put("field_type", TrackerLab.UNITS_STEPS);
                        initialValues.put("field_category", 4);
                        initialValues.put("field_removable", 0);
                        initialValues.put("field_archive", 0);
                        initialValues.put("field_visible", 1);
                        initialValues.put("field_order", 0);
                        initialValues.putNull("field_description");
                        db.insert("fields_names", null, initialValues);
                        break;

                    case BODY_FAT_DEFAULT_ID:
                        //body fat
                        initialValues.put("_id", BODY_FAT_DEFAULT_ID);
                        initialValues.put("field_name", mContext.getString(R.string.label_body_fat));
                        initialValues.put("field_type", TrackerLab.UNITS_PERCENTS);
                        initialValues.put("field_category", 0);
                        initialValues.put("field_removable", 1);
                        initialValues.put("field_archive", 0);
                        initialValues.put("field_visible", 1);
                        initialValues.put("field_order", 1);
                        initialValues.putNull("field_description");
                        db.insert("fields_names", null, initialValues);
                        break;

                    // Category 5 orders are push-ups 0, squats 2, abs 4, biceps exercise 5, plank
                    // 6, running 7 and sprinting 8; the two skipped ids leave orders 1 and 3
                    // unused.
                    case PUSH_UPS_DEFAULT_ID:
                        //push-ups
                        initialValues.put("_id", PUSH_UPS_DEFAULT_ID);
                        initialValues.put("field_name", mContext.getString(R.string.label_push_ups));
                        initialValues.put("field_type", TrackerLab.UNITS_EXERCISE);
                        initialValues.put("field_category", 5);
                        initialValues.put("field_removable", 1);
                        initialValues.put("field_archive", 0);
                        initialValues.put("field_visible", 1);
                        initialValues.put("field_order", 0);
                        initialValues.putNull("field_description");
                        db.insert("fields_names", null, initialValues);
                        break;

                    // No row is written, so _id 17 stays free. Because explicit ids up to 25 are
                    // inserted into an AUTOINCREMENT table, the next id SQLite assigns itself is
                    // 26, so 17 and 19 are taken only by an insert that names them.
                    case PULL_UPS_DEFAULT_ID:
                        //pull-ups are not created by default
                        break;

                    case SQUATS_DEFAULT_ID:
                        //squats
                        initialValues.put("_id", SQUATS_DEFAULT_ID);
                        initialValues.put("field_name", mContext.getString(R.string.label_squats));
                        initialValues.put("field_type", TrackerLab.UNITS_EXERCISE);
                        initialValues.put("field_category", 5);
                        initialValues.put("field_removable", 1);
                        initialValues.put("field_archive", 0);
                        initialValues.put("field_visible", 1);
                        initialValues.put("field_order", 2);
                        initialValues.putNull("field_description");
                        db.insert("fields_names", null, initialValues);
                        break;

                    case LUNGES_DEFAULT_ID:
                        //lunges are not created by default
                        break;

                    case ABS_EXERCISE_DEFAULT_ID:
                        //abs exercise
                        initialValues.put("_id", ABS_EXERCISE_DEFAULT_ID);
                        initialValues.put("field_name", mContext.getString(R.string.label_abs_exercise));
                        initialValues.put("field_type", TrackerLab.UNITS_EXERCISE);
                        initialValues.put("field_category", 5);
                        initialValues.put("field_removable", 1);
                        initialValues.put("field_archive", 0);
                        initialValues.put("field_visible", 1);
                        initialValues.put("field_order", 4);
                        initialValues.putNull("field_description");
                        db.insert("fields_names", null, initialValues);
                        break;

                    case BICEPS_EXERCISE_DEFAULT_ID:
                        //biceps exercise
                        initialValues.put("_id", BICEPS_EXERCISE_DEFAULT_ID);
                        initialValues.put("field_name", mContext.getString(R.string.label_biceps_exercise));
                        initialValues.put("field_type", TrackerLab.UNITS_EXERCISE);
                        initialValues.put("field_category", 5);
                        initialValues.put("field_removable", 1);
                        initialValues.put("field_archive", 0);
                        initialValues.put("field_visible", 1);
                        initialValues.put("field_order", 5);
                        initialValues.putNull("field_description");
                        db.insert("fields_names", null, initialValues);
                        break;

                    case PLANK_DEFAULT_ID:
                        //plank
                        initialValues.put("_id", PLANK_DEFAULT_ID);
                        initialValues.put("field_name", mContext.getString(R.string.label_plank));
                        initialValues.put("field_type", TrackerLab.UNITS_TIME);
                        initialValues.put("field_category", 5);
                        initialValues.put("field_removable", 1);
                        initialValues.put("field_archive", 0);
                        initialValues.put("field_visible", 1);
                        initialValues.put("field_order", 6);
                        initialValues.putNull("field_description");
                        db.insert("fields_names", null, initialValues);
                        break;

                    case RUNNING_DEFAULT_ID:
                        //running
                        initialValues.put("_id", RUNNING_DEFAULT_ID);
                        initialValues.put("field_name", mContext.getString(R.string.label_running));
                        initialValues.put("field_type", TrackerLab.UNITS_LONG_DISTANCE);
                        initialValues.put("field_category", 5);
                        initialValues.put("field_removable", 1);
                        initialValues.put("field_archive", 0);
                        initialValues.put("field_visible", 1);
                        initialValues.put("field_order", 7);
                        initialValues.putNull("field_description");
                        db.insert("fields_names", null, initialValues);
                        break;

                    case SPRINTING_DEFAULT_ID:
                        //sprinting
                        initialValues.put("_id", SPRINTING_DEFAULT_ID);
                        initialValues.put("field_name", mContext.getString(R.string.label_sprinting));
                        initialValues.put("field_type", TrackerLab.UNITS_TIME);
                        initialValues.put("field_category", 5);
                        initialValues.put("field_removable", 1);
                        initialValues.put("field_archive", 0);
                        initialValues.put("field_visible", 1);
                        initialValues.put("field_order", 8);
                        initialValues.putNull("field_description");
                        db.insert("fields_names", null, initialValues);
                        break;

                    case PULSE_SQUATS_DEFAULT_ID:
                        //pulse squats
                        initialValues.put("_id", PULSE_SQUATS_DEFAULT_ID);
                        initialValues.put("field_name", mContext.getString(R.string.label_pulse_squats));
                        initialValues.put("field_type", TrackerLab.UNITS_PULSE);
                        initialValues.put("field_category", 2);
                        initialValues.put("field_removable", 1);
                        initialValues.put("field_archive", 0);
                        initialValues.put("field_visible", 1);
                        initialValues.put("field_order", 2);
                        initialValues.putNull("field_description");
                        db.insert("fields_names", null, initialValues);

                        break;

                    default:
                }
            }
            // Marked successful only after the whole loop; an exception from getString or
            // elsewhere leaves it unmarked, and endTransaction then rolls back every row inserted
            // here.
            db.setTransactionSuccessful();
        }
        finally{
            db.endTransaction();
        }
    }

    /**
     * Walks every row of fields_names reading its id and name, keeps neither value, then closes
     * the cursor.
     */
    private void test(int version, SQLiteDatabase db)
    {
        Cursor cursor = db.rawQuery("SELECT _id, field_name FROM fields_names", null);

        if(cursor != null && cursor.moveToFirst()){
            int idIndex = cursor.getColumnIndex("_id");
            int nameIndex = cursor.getColumnIndex("field_name");
            while(!cursor.isAfterLast()){
                cursor.getInt(idIndex);
                cursor.getString(nameIndex);

                cursor.moveToNext();
            }
        }
        cursor.close();
    }

    /**
     * Copies every legacy reading into fields_values as one row per non-null measurement, with the
     * date text copied as is, field_id from the default ids and field_category set to the same
     * value defaultFields gives that id. The caller must have created fields_values and all five
     * legacy tables first. All inserts run in one transaction, and an existing fields_values row
     * with the same date and field_id is replaced.
     */
    public void exportData(SQLiteDatabase db){
		// merge all legacy tables into one result set with identical columns
		String sqlQuery = "SELECT 'weights' AS table_name"
				+ ", date"
				+ ", weight"
				+ ", NULL AS waist"
				+ ", NULL AS hips"
				+ ", NULL AS chest"
				+ ", NULL AS biceps"
				+ ", NULL AS thigh"
				+ ", NULL AS forearm"
				+ ", NULL AS calf"
				+ ", NULL AS neck"
				+ ", NULL AS shoulders"
				+ ", NULL AS pulse"
				+ ", NULL AS pressure_systolic"
				+ ", NULL AS pressure_diastolic"
				+ ", NULL AS water"
				+ ", NULL AS step"
					+ " FROM weights"
				+ " UNION ALL SELECT 'sizes' AS table_name"
				+ ", date"
				+ ", NULL AS weight"
				+ ", waist"
				+ ", hips"
				+ ", chest"
				+ ", biceps"
				+ ", thigh"
				+ ", forearm"
				+ ", calf"
				+ ", neck"
				+ ", shoulders"
				+ ", NULL AS pulse"
				+ ", NULL AS pressure_systolic"
				+ ", NULL AS pressure_diastolic"
				+ ", NULL AS water"
				+ ", NULL AS step"
				+ " FROM sizes"
				+ " UNION ALL SELECT 'pulses' AS table_name"
				+ ", date"
				+ ", NULL AS date"
				+ ", NULL AS waist"
				+ ", NULL AS hips"
				+ ", NULL AS chest"
				+ ", NULL AS biceps"
				+ ", NULL AS thigh"
				+ ", NULL AS forearm"
				+ ", NULL AS calf"
				+ ", NULL AS neck"
				+ ", NULL AS shoulders"
				+ ", pulse"
				+ ", pressure_systolic"
				+ ", pressure_diastolic"
				+ ", NULL AS water"
				+ ", NULL AS step"
				+ " FROM pulses"
				+ " UNION ALL SELECT 'waters' AS table_name"
				+ ", date"
				+ ", NULL AS date"
				+ ", NULL AS waist"
				+ ", NULL AS hips"
				+ ", NULL AS chest"
				+ ", NULL AS biceps"
				+ ", NULL AS thigh"
				+ ", NULL AS forearm"
				+ ", NULL AS calf"
				+ ", NULL AS neck"
				+ ", NULL AS shoulders"
				+ ", NULL AS pulse"
				+ ", NULL AS pressure_systolic"
				+ ", NULL AS pressure_diastolic"
				+ ", water"
				+ ", NULL AS step"
				+ " FROM waters"
				+ " UNION ALL SELECT 'steps' AS table_name"
				+ ", date"
				+ ", NULL AS date"
				+ ", NULL AS waist"
				+ ", NULL AS hips"
				+ ", NULL AS chest"
				+ ", NULL AS biceps"
				+ ", NULL AS thigh"
				+ ", NULL AS forearm"
				+ ", NULL AS calf"
				+ ", NULL AS neck"
				+ ", NULL AS shoulders"
				+ ", NULL AS pulse"
				+ ", NULL AS pressure_systolic"
				+ ", NULL AS pressure_diastolic"
				+ ", NULL AS water"
				+ ", step"
				+ " FROM steps";
		
		// In a UNION ALL, SQLite takes the result column names from the first SELECT, and the
		// later SELECTs line up with it by position; each SELECT lists 17 columns, so the names
		// looked up below are the ones from the weights SELECT.
		Cursor cursor = db.rawQuery(sqlQuery, null);
		// An empty result makes moveToFirst false, so no transaction starts, nothing is inserted
		// and the cursor is simply closed.
		if(cursor != null){
			if (cursor.moveToFirst()){
				// Indexes are looked up once, since every row of the union has the same columns.
				int tableIndex = cursor.getColumnIndex("table_name");
				int dateIndex = cursor.getColumnIndex("date");
				int weightIndex = cursor.getColumnIndex("weight");
				int waistIndex = cursor.getColumnIndex("waist");
				int hipsIndex = cursor.getColumnIndex("hips");
				int chestIndex = cursor.getColumnIndex("chest");
				int bicepsIndex = cursor.getColumnIndex("biceps");
				int thighIndex = cursor.getColumnIndex("thigh");
				int forearmIndex = cursor.getColumnIndex("forearm");
				int calfIndex = cursor.getColumnIndex("calf");
				int neckIndex = cursor.getColumnIndex("neck");
				int shouldersIndex = cursor.getColumnIndex("shoulders");
				int pulseIndex = cursor.getColumnIndex("pulse");
				int pressureSystolicIndex = cursor.getColumnIndex("pressure_systolic");
				int pressureDiastolicIndex = cursor.getColumnIndex("pressure_diastolic");
				int waterIndex = cursor.getColumnIndex("water");
				int stepIndex = cursor.getColumnIndex("step");
				
				// Done as one transaction so a failure part way leaves none of the copied rows
				// behind.
				db.beginTransaction();
				try{
					while (!cursor.isAfterLast()) {
						// table_name is a literal in every SELECT, so it is never null and
						// equals() cannot throw here.
						String table = cursor.getString(tableIndex);
						// weight is not null in the source table, so each weights row gives one
						// value row; a stored 72.5 becomes the text "72.5".
						if(table.equals("weights")){
							ContentValues values = new ContentValues();
							values.put("date", cursor.getString(dateIndex));
							values.put("field_id", WEIGHT_DEFAULT_ID);
							values.put("field_value", Float.toString(cursor.getFloat(weightIndex)));
							values.put("field_category", 0);
							db.insert("fields_values", null, values);
						}
						else if(table.equals("sizes")){
							// Each non-null size column becomes its own value row. A sizes row
							// with waist 80, hips 95 and the rest null gives two rows: field_id 2
							// with "80.0" and field_id 3 with "95.0".
							if(!cursor.isNull(waistIndex)){
								ContentValues values = new ContentValues();
								values.put("date", cursor.getString(dateIndex));
								values.put("field_id", WAIST_DEFAULT_ID);
								values.put("field_value", Float.toString(cursor.getFloat(waistIndex)));
								values.put("field_category", 1);
								db.insert("fields_values", null, values);
							}
							if(!cursor.isNull(hipsIndex)){
								ContentValues values = new ContentValues();
								values.put("date", cursor.getString(dateIndex));
								values.put("field_id", HIPS_DEFAULT_ID);
								values.put("field_value", Float.toString(cursor.getFloat(hipsIndex)));
								values.put("field_category", 1);
								db.insert("fields_values", null, values);
							}
							if(!cursor.isNull(chestIndex)){
								ContentValues values = new ContentValues();
								values.put("date", cursor.getString(dateIndex));
								values.put("field_id", CHEST_DEFAULT_ID);
								values.put("field_value", Float.toString(cursor.getFloat(chestIndex)));
								values.put("field_category", 1);
								db.insert("fields_values", null, values);
							}
							if(!cursor.isNull(bicepsIndex)){
								ContentValues values = new ContentValues();
								values.put("date", cursor.getString(dateIndex));
								values.put("field_id", BICEPS_DEFAULT_ID);
								values.put("field_value", Float.toString(cursor.getFloat(bicepsIndex)));
								values.put("field_category", 1);
								db.insert("fields_values", null, values);
							}
							if(!cursor.isNull(thighIndex)){
								ContentValues values = new ContentValues();
								values.put("date", cursor.getString(dateIndex));
								values.put("field_id", THIGH_DEFAULT_ID);
								values.put("field_value", Float.toString(cursor.getFloat(thighIndex)));
								values.put("field_category", 1);
								db.insert("fields_values", null, values);
							}
							if(!cursor.isNull(forearmIndex)){
								ContentValues values = new ContentValues();
								values.put("date", cursor.getString(dateIndex));
								values.put("field_id", FOREARM_DEFAULT_ID);
								values.put("field_value", Float.toString(cursor.getFloat(forearmIndex)));
								values.put("field_category", 1);
								db.insert("fields_values", null, values);
							}
							if(!cursor.isNull(calfIndex)){
								ContentValues values = new ContentValues();
								values.put("date", cursor.getString(dateIndex));
								values.put("field_id", CALF_DEFAULT_ID);
								values.put("field_value", Float.toString(cursor.getFloat(calfIndex)));
								values.put("field_category", 1);
								db.insert("fields_values", null, values);
							}
							if(!cursor.isNull(neckIndex)){
								ContentValues values = new ContentValues();
								values.put("date", cursor.getString(dateIndex));
								values.put("field_id", NECK_DEFAULT_ID);
								values.put("field_value", Float.toString(cursor.getFloat(neckIndex)));
								values.put("field_category", 1);
								db.insert("fields_values", null, values);
							}
							if(!cursor.isNull(shouldersIndex)){
								ContentValues values = new ContentValues();
								values.put("date", cursor.getString(dateIndex));
								values.put("field_id", SHOULDERS_DEFAULT_ID);
								values.put("field_value", Float.toString(cursor.getFloat(shouldersIndex)));
								values.put("field_category", 1);
								db.insert("fields_values", null, values);
							}
						}
						else if(table.equals("pulses")){
							// Pulse is read as an integer, so a stored 64 becomes "64" with no
							// decimal part.
							if(!cursor.isNull(pulseIndex)){
								ContentValues values = new ContentValues();
								values.put("date", cursor.getString(dateIndex));
								values.put("field_id", PULSE_DEFAULT_ID);
								values.put("field_value", Integer.toString(cursor.getInt(pulseIndex)));
								values.put("field_category", 2);
								db.insert("fields_values", null, values);
							}
							// Systolic and diastolic become one value row under
							// PRESSURE_DEFAULT_ID, written when at least one of the two is
							// present; with both null nothing is written.
							if(!cursor.isNull(pressureSystolicIndex) || !cursor.isNull(pressureDiastolicIndex)){
								ContentValues values = new ContentValues();
								values.put("date", cursor.getString(dateIndex));
								values.put("field_id", PRESSURE_DEFAULT_ID);
								// The text is systolic, an "x", then diastolic, with a missing
								// side written as "0": 120 and 80 give "120x80", while 120 with a
								// null diastolic gives "120x0".
								String valueString = "";
								if(!cursor.isNull(pressureSystolicIndex))
									valueString += Integer.toString(cursor.getInt(pressureSystolicIndex));
								else
									valueString += "0";
								valueString += "x";
								if(!cursor.isNull(pressureDiastolicIndex))
									valueString += Integer.toString(cursor.getInt(pressureDiastolicIndex));
								else
									valueString += "0";
								values.put("field_value", valueString);
								values.put("field_category", 2);
								db.insert("fields_values", null, values);
							}
						}
						else if(table.equals("waters")){
							// water is an integer column but is read through getFloat, so 250
							// becomes "250.0", whereas steps below go through getInt and 8000
							// stays "8000".
							ContentValues values = new ContentValues();
							values.put("date", cursor.getString(dateIndex));
							values.put("field_id", WATER_DEFAULT_ID);
							values.put("field_value", Float.toString(cursor.getFloat(waterIndex)));
							values.put("field_category", 3);
							db.insert("fields_values", null, values);
						}
						else if(table.equals("steps")){
							ContentValues values = new ContentValues();
							values.put("date", cursor.getString(dateIndex));
							values.put("field_id", STEP_DEFAULT_ID);
							values.put("field_value", Integer.toString(cursor.getInt(stepIndex)));
							values.put("field_category", 4);
							db.insert("fields_values", null, values);
						}
						// Advances after each row is handled; the loop stops once the cursor
						// passes the last row.
						cursor.moveToNext();
					}
					// Reached only when every row was handled without an exception, so the copied
					// rows are kept together or not at all.
					db.setTransactionSuccessful();
				}
				finally{
					db.endTransaction();
	            }
			}
			// Closed after the transaction has ended.
			cursor.close();
		}
	}
}
