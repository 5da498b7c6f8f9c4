/*
 * Application subclass that initializes Joda-Time once when the process starts. It also holds the
 * constants shared across the app: intent extra keys, alarm actions, notification channel ids,
 * category codes and tab indices. getAppTitle maps a category code to its localized title. The
 * fixed getters tie this build to one category and one ad-resource slot.
 */
package com.soldevio.bodytracker;

import android.content.Context;

import androidx.multidex.MultiDexApplication;

import net.danlew.android.joda.JodaTimeAndroid;

public class MyApp extends MultiDexApplication {

    /**
     * Keys for intent extras, so the writer and the reader must use the same constant. For
     * example, PeriodActivity passes and returns its range as epoch milliseconds under
     * EXTRA_DATE_FROM and EXTRA_DATE_TO.
     */
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_DATE = "date";
    public static final String EXTRA_FLAG = "flag";
    public static final String EXTRA_ORDER = "order";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_COMMENT = "comment";
    public static final String EXTRA_CATEGORY = "category";
    public static final String EXTRA_VALUE = "value";
    public static final String EXTRA_DESCRIPTION = "description";
    public static final String EXTRA_NOTIFY = "notify";
    public static final String EXTRA_TIME = "time";
    public static final String EXTRA_ARCHIVED = "active";
    public static final String EXTRA_IS_CODE = "is_code";
    public static final String EXTRA_TYPE = "type";

    public static final String EXTRA_IS_SUB_1 = "is_sub_1";
    public static final String EXTRA_IS_SUB_2 = "is_sub_2";

    public static final String ALARM_ACTION_REMIND_SIZE = "ALARM_ACTION_REMIND_SIZE";
    public static final String ALARM_ACTION_REMIND_WATER = "ALARM_ACTION_REMIND_WATER";
    public static final String EXTRA_START = "start";

    public static final String EXTRA_DATE_FROM = "date_from";
    public static final String EXTRA_DATE_TO = "date_to";
    public static final String EXTRA_IS_UNLIMITED = "is_unlimited";

    public static final String HEIGHT_PERSON = "HEIGHT_PERSON";
    public static final String HEIGHT_STEP = "HEIGHT_STEP";

    public static final String CHANNEL_STEP_ID = "CHANNEL_STEP_ID";
    public static final String CHANNEL_MAIN_ID = "CHANNEL_MAIN_ID";

    /**
     * Category codes 0 to 5, which getAppTitle switches on.
     */
    public static final int CATEGORY_WEIGHT = 0;
    public static final int CATEGORY_SIZE = 1;
    public static final int CATEGORY_PULSE = 2;
    public static final int CATEGORY_WATER = 3;
    public static final int CATEGORY_STEP = 4;
    public static final int CATEGORY_EXERCISE = 5;

    public static final String EXTRA_APP_CATEGORY = "app_category";

    public static final String PACKAGE_NAME = ".pulse";

    /**
     * Returns 2, the value of CATEGORY_PULSE, which agrees with PACKAGE_NAME being ".pulse".
     */
    public static int getDefaultCategory() { return 2; }

    public static int getCategoryType() { return 2; }

    /**
     * PeriodActivity uses this value as an index into the ad_unit_ids and ad_interstitial_ids
     * string arrays. Both arrays therefore need at least four entries.
     */
    public static int getCategoryResourceId() { return 3; }

    /**
     * Any code outside 0 to 5 falls back to the weight title, so an unknown category still gets a
     * label rather than failing.
     */
    public static String getAppTitle(Context context, int category) {
        switch (category) {
            case CATEGORY_WEIGHT:
                return context.getString(R.string.category_weight);
            case CATEGORY_SIZE:
                return context.getString(R.string.category_size);
            case CATEGORY_PULSE:
                return context.getString(R.string.category_pulse);
            case CATEGORY_WATER:
                return context.getString(R.string.category_water);
            case CATEGORY_STEP:
                return context.getString(R.string.category_step);
            case CATEGORY_EXERCISE:
                return context.getString(R.string.category_exercise);
            default:
                return context.getString(R.string.category_weight);
        }
    }

    public static final String NEW_LINE = "\n";

    public static final int GALLERY_COLUMNS = 1;
    public static final int GALLERY_PADDING = 16;
    public static final boolean IS_GALLERY_SIDE_PADDING = true;

    public static final String PACKAGE_NAME_WEIGHT = ".weight";
    public static final String PACKAGE_NAME_SIZE = ".size";
    public static final String PACKAGE_NAME_PULSE = ".pulse";
    public static final String PACKAGE_NAME_WATER = ".water";
    public static final String PACKAGE_NAME_STEP = ".step";
    public static final String PACKAGE_NAME_EXERCISE = ".exercise";

    /**
     * Tab positions 0 to 2, with TAB_COUNT one past the last index. The private constructor stops
     * instantiation.
     */
    public static final class Tabs {
        public static final int TAB_ACTUAL = 0;
        public static final int TAB_CHART = 1;
        public static final int TAB_HISTORY = 2;
        public static final int TAB_COUNT = 3;

        private Tabs() {
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any activity is created, so Joda time classes are ready
        // for all screens.
        JodaTimeAndroid.init(this);
    }

}
