/*
 * Wraps the app's default SharedPreferences in one process-wide instance with typed getters and
 * setters for tutorial flags, reminder and water notifications, pedometer options, measurement
 * units, chart and "actual" view selections, and the gates for rate, unlimited and ads prompts.
 * Each getter supplies its own fallback when its key has never been written, and each setter
 * writes through apply(). Unit types are kept as numeric strings and parsed back to int. The
 * prompt gates combine a per-prompt flag, the stored launch count, the install timestamp and a
 * remind timestamp, all measured against the current clock.
 */
package com.soldevio.bodytracker.settings;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.soldevio.bodytracker.MyApp;
import com.soldevio.bodytracker.model.TrackerLab;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class MainPreferences {

    public static final int MAX_PARAMETERS = 10;
    public static final long PREF_TIME_ACTIVITY_OPEN_VALUE = 10;

    public static final float PREF_HEIGHT_DEFAULT = 175;
    public static final float PREF_STEP_DEFAULT = 70;
    public static final int PREF_WATER_CAPACITY_DEFAULT = 250;
    public static final int PREF_WATER_NOTIFICATION_TIMES_DEFAULT = 2;
    public static final String PREF_NOTIFICATION_TIME_DAY_DEFAULT = "21:00";
    public static final String PREF_WATER_NOTIFICATION_START_TIME_DEFAULT = "08:00";
    public static final String PREF_WATER_NOTIFICATION_FINISH_TIME_DEFAULT = "22:00";

    public static final String PREF_CHART_TYPE = "PREF_CHART_TYPE";
    public static final String PREF_CHART_PERIOD = "PREF_CHART_PERIOD";
    public static final String PREF_CHART_DATE_TO = "PREF_CHART_DATE_TO";
    public static final String PREF_CHART_DATE_FROM = "PREF_CHART_DATE_FROM";
    /**
     * Indexed by category number 0 to 5 in this order; a category outside that range throws
     * ArrayIndexOutOfBoundsException in getChartCase2 and setChartCase.
     */
    public static final String[] PREF_CHART_CASE_VARS = { "PREF_CHART_CASE_WEIGHT_NEW",
                "PREF_CHART_CASE_SIZE_NEW", "PREF_CHART_CASE_PULSE_NEW", "PREF_CHART_CASE_WATER_NEW",
                "PREF_CHART_CASE_STEP_NEW", "PREF_CHART_CASE_EXERCISE_NEW" };

    public static final String PREF_ACTUAL_PERIOD = "PREF_ACTUAL_PERIOD";
    /**
     * Same category order as PREF_ACTUAL_TYPE and PREF_CHART_CASE_VARS, so one category index
     * selects the matching key in each array.
     */
    public static final String[] PREF_ACTUAL_CASE = {"PREF_ACTUAL_CASE_WEIGHT", "PREF_ACTUAL_CASE_SIZE", "PREF_ACTUAL_CASE_PULSE", "PREF_ACTUAL_CASE_WATER", "PREF_ACTUAL_CASE_STEP", "PREF_ACTUAL_CASE_EXERCISE"};
    public static final String[] PREF_ACTUAL_TYPE = {"PREF_ACTUAL_TYPE_WEIGHT", "PREF_ACTUAL_TYPE_SIZE","PREF_ACTUAL_TYPE_PULSE","PREF_ACTUAL_TYPE_WATER", "PREF_ACTUAL_TYPE_STEP", "PREF_ACTUAL_TYPE_EXERCISE" };
    public static final String PREF_IS_RATE_DIALOG = "PREF_IS_RATE_DIALOG";
    public static final String PREF_IS_UNLIMITED_DIALOG = "PREF_IS_UNLIMITED_DIALOG";
    public static final String PREF_REMIND_RATE_INTERVAL = "PREF_REMIND_RATE_INTERVAL";
    public static final String PREF_LAST_OPEN_CATEGORY = "PREF_LAST_OPEN_CATEGORY";

    public static final String BACKUP_STORAGE_FOLDER = "/BodyTracker/Backups";

    /**
     * Thresholds for the prompt gates: launch values are compared with the stored launch count,
     * and day values are compared with elapsed time since a stored timestamp. A 0 day threshold
     * passes whenever that timestamp is not later than now.
     */
    private static final long PREF_REMIND_INTERVAL_VALUE = 1; //by days
    private static final long PREF_LAUNCH_TIMES_RATE_DIALOG = 0;
    private static final long PREF_INSTALL_DAYS_RATE_DIALOG = 0; //by days
    private static final long PREF_LAUNCH_TIMES_RATE_MESSAGE = 0;
    private static final long PREF_INSTALL_DAYS_RATE_MESSAGE = 1; //by days
    private static final long PREF_LAUNCH_TIMES_UNLIMITED_MESSAGE = 0;
    private static final long PREF_INSTALL_DAYS_UNLIMITED_MESSAGE = 2; //by days
    private static final long PREF_LAUNCH_TIMES_ADS_VALUE = 0;
    private static final long PREF_INSTALL_DAYS_ADS_VALUE = 0; //by days

    private static final String PREF_INSTALL_DATE = "PREF_INSTALL_DATE";
    private static final String PREF_LAUNCH_TIMES = "PREF_LAUNCH_TIMES";

    /**
     * Package-private so other classes in this package can use the same key strings that the
     * getters below read.
     */
    static final String PREF_WEIGHT_BMI  = "PREF_WEIGHT_BMI";
    static final String PREF_NOTIFICATION_ENABLE = "PREF_NOTIFICATION_ENABLE";
    static final String PREF_NOTIFICATION_TIME_DAY = "PREF_NOTIFICATION_TIME_DAY";
    static final String PREF_NOTIFICATION_DAYS_WEEK = "PREF_NOTIFICATION_DAYS_WEEK";
    static final String PREF_WATER_NOTIFICATION_ENABLE = "PREF_WATER_NOTIFICATION_ENABLE";
    static final String PREF_WATER_NOTIFICATION_START_TIME = "PREF_WATER_NOTIFICATION_START_TIME";
    static final String PREF_WATER_NOTIFICATION_FINISH_TIME = "PREF_WATER_NOTIFICATION_FINISH_TIME";
    static final String PREF_WATER_NOTIFICATION_TIMES = "PREF_WATER_NOTIFICATION_TIMES";
    static final String PREF_WATER_CAPACITY_VALUE = "PREF_WATER_CAPACITY_VALUE";
    static final String PREF_PEDOMETER_ENABLE = "PREF_PEDOMETER_ENABLE";
    static final String PREF_PEDOMETER_SENSITIVITY_VALUE = "PREF_PEDOMETER_SENSITIVITY_VALUE";
    static final String PREF_PEDOMETER_STRIDE_VALUE = "PREF_PEDOMETER_STRIDE_VALUE";
    static final String PREF_PEDOMETER_SETTINGS_ENABLE = "PREF_PEDOMETER_SETTINGS_ENABLE";
    static final String PREF_PEDOMETER_WAKE_ENABLE = "PREF_PEDOMETER_WAKE_ENABLE";
    static final String PREF_PEDOMETER_DISTANCE = "PREF_PEDOMETER_DISTANCE";
    static final String PREF_PEDOMETER_CALORIES = "PREF_PEDOMETER_CALORIES";
    static final String PREF_MEASUREMENT_WEIGHT_TYPE = "PREF_MEASUREMENT_WEIGHT_TYPE";
    static final String PREF_MEASUREMENT_HEIGHT_TYPE = "PREF_MEASUREMENT_HEIGHT_TYPE";
    static final String PREF_MEASUREMENT_WATER_TYPE = "PREF_MEASUREMENT_WATER_TYPE";
    static final String PREF_MEASUREMENT_DISTANCE_TYPE = "PREF_MEASUREMENT_DISTANCE_TYPE";
    static final String PREF_PERSONAL_HEIGHT_VALUE = "PREF_PERSONAL_HEIGHT_VALUE";
    static final String PREF_PERSONAL_SEX = "PREF_PERSONAL_SEX";
    static final String PREF_BACKUP_IMPORT = "PREF_BACKUP_IMPORT";
    static final String PREF_BACKUP_EXPORT = "PREF_BACKUP_EXPORT";
    static final String PREF_IS_UNLIMITED = "PREF_IS_UNLIMITED";
    static final String PREF_NOTIFICATION_WHITE_LIST  = "PREF_NOTIFICATION_WHITE_LIST";

    static final String PREF_IS_TUTORIAL = "PREF_IS_TUTORIAL";
    static final String PREF_IS_PULSE_TUTORIAL  = "PREF_IS_PULSE_TUTORIAL";
    static final String PREF_IS_FIELDS_TUTORIAL   = "PREF_IS_FIELDS_TUTORIAL";
    static final String PREF_IS_STEP_FIELDS_TUTORIAL   = "PREF_IS_STEP_FIELDS_TUTORIAL";

    static final String PREF_IS_BOTTOM_PANEL = "PREF_IS_BOTTOM_PANEL";

    static final String APP_FIRST_RUN  = "APP_FIRST_RUN";

    /**
     * Bound to the default preferences file of the context passed to the first getInstance call.
     */
    private final SharedPreferences mSharedPrefs;
    private static MainPreferences INSTANCE = null;

    /**
     * Synchronized so two threads racing on the first call still create only one instance. Later
     * calls ignore their context argument.
     */
    public static synchronized MainPreferences getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new MainPreferences(context);
        }
        return INSTANCE;
    }

    private MainPreferences(Context ctx) {
        // This is the default file that androidx preference screens write to, so keys here must
        // match the keys those screens use.
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    public void setIsTutorial(boolean isTutorial) {
        mSharedPrefs.edit().putBoolean(PREF_IS_TUTORIAL, isTutorial).apply();
    }

    public boolean getIsTutorial() {
        // Defaults to true, so the flag reads as set until setIsTutorial(false) is stored. The
        // other tutorial flags below follow the same rule.
        return mSharedPrefs.getBoolean(PREF_IS_TUTORIAL, true);
    }

    public void setIsPulseTutorial(boolean isTutorial) {
        mSharedPrefs.edit().putBoolean(PREF_IS_PULSE_TUTORIAL, isTutorial).apply();
    }

    public boolean getIsPulseTutorial() {
        return mSharedPrefs.getBoolean(PREF_IS_PULSE_TUTORIAL, true);
    }

    public void setIsFieldsTutorial(boolean isTutorial) {
        mSharedPrefs.edit().putBoolean(PREF_IS_FIELDS_TUTORIAL, isTutorial).apply();
    }

    public boolean getIsFieldsTutorial() {
        return mSharedPrefs.getBoolean(PREF_IS_FIELDS_TUTORIAL, true);
    }

    public void setIsStepFieldsTutorial(boolean isTutorial) {
        mSharedPrefs.edit().putBoolean(PREF_IS_STEP_FIELDS_TUTORIAL, isTutorial).apply();
    }

    public boolean getIsStepFieldsTutorial() {
        return mSharedPrefs.getBoolean(PREF_IS_STEP_FIELDS_TUTORIAL, true);
    }

    public void setIsUnlimited(boolean isUnlimited) {
        mSharedPrefs.edit().putBoolean(PREF_IS_UNLIMITED, isUnlimited).apply();
    }

    public boolean getIsUnlimited() {
        // Unlike most flags here, this one defaults to false when never written.
        return mSharedPrefs.getBoolean(PREF_IS_UNLIMITED, false);
    }

    public boolean getFirstRun() {
        return  mSharedPrefs.getBoolean(APP_FIRST_RUN, true);
    }

    public void setFirstRun(boolean isFirstRun) {
        mSharedPrefs.edit().putBoolean(APP_FIRST_RUN, isFirstRun).apply();
    }

    public void setBottomPanel(boolean isPanel) {
        mSharedPrefs.edit().putBoolean(PREF_IS_BOTTOM_PANEL, isPanel).apply();
    }

    public boolean getBottomPanel() {
        return  mSharedPrefs.getBoolean(PREF_IS_BOTTOM_PANEL, true);
    }

    public boolean getNotificationEnable() {
        return  mSharedPrefs.getBoolean(PREF_NOTIFICATION_ENABLE, true);
    }

    public String getNotificationTime() {
        return mSharedPrefs.getString(PREF_NOTIFICATION_TIME_DAY, PREF_NOTIFICATION_TIME_DAY_DEFAULT);
    }

    public boolean getWeightBmi() {
        return  mSharedPrefs.getBoolean(PREF_WEIGHT_BMI, true);
    }

    public boolean getWaterNotificationEnable() {
        return  mSharedPrefs.getBoolean(PREF_WATER_NOTIFICATION_ENABLE, true);
    }

    public String getWaterNotificationStart() {
        return mSharedPrefs.getString(PREF_WATER_NOTIFICATION_START_TIME, PREF_WATER_NOTIFICATION_START_TIME_DEFAULT);
    }

    public String getWaterNotificationFinish() {
        return mSharedPrefs.getString(PREF_WATER_NOTIFICATION_FINISH_TIME, PREF_WATER_NOTIFICATION_FINISH_TIME_DEFAULT);
    }

    public int getWaterNotificationTimes() {
        return mSharedPrefs.getInt(PREF_WATER_NOTIFICATION_TIMES, PREF_WATER_NOTIFICATION_TIMES_DEFAULT);
    }

    /**
     * The stored set holds day numbers as strings, and each is parsed and compared with day. For
     * example, with {"2","4"} stored, day 4 gives true and day 3 gives false. An absent set gives
     * false for every day, and a non-numeric entry throws NumberFormatException.
     */
    public boolean isNotificationDay(int day) {
        Set<String> days = mSharedPrefs.getStringSet(PREF_NOTIFICATION_DAYS_WEEK, null);
        if (days != null) {
            for (String str : days) {
                int value = Integer.parseInt(str);
                if (value == day) {
                    return true;
                }
            }
        }
        return false;
    }

    public int getCapacityValue() {
        return mSharedPrefs.getInt(PREF_WATER_CAPACITY_VALUE, PREF_WATER_CAPACITY_DEFAULT);
    }

    public boolean getStepSettingsEnable() {
        return  mSharedPrefs.getBoolean(PREF_PEDOMETER_SETTINGS_ENABLE, true);
    }

    public void setStepSettingsEnable(boolean isEnable) {
        mSharedPrefs.edit().putBoolean(PREF_PEDOMETER_SETTINGS_ENABLE, isEnable).apply();
    }

    public boolean getPedometerEnable() {
        return  mSharedPrefs.getBoolean(PREF_PEDOMETER_ENABLE, false);
    }

    public void setPedometerEnable(boolean isEnable) {
        mSharedPrefs.edit().putBoolean(PREF_PEDOMETER_ENABLE, isEnable).apply();
    }

    public boolean getWakeAggressively() {
        return  mSharedPrefs.getBoolean(PREF_PEDOMETER_WAKE_ENABLE, false);
    }

    public void setWakeAggressively(boolean isEnable) {
        mSharedPrefs.edit().putBoolean(PREF_PEDOMETER_WAKE_ENABLE, isEnable).apply();
    }

    public boolean getPedometerDistance() {
        return  mSharedPrefs.getBoolean(PREF_PEDOMETER_DISTANCE, true);
    }

    public boolean getPedometerCalories() {
        return  mSharedPrefs.getBoolean(PREF_PEDOMETER_CALORIES, true);
    }

    /**
     * The boxed Float is unboxed for putFloat, so passing null throws NullPointerException.
     */
    public void setSensitivityValue(Float value) {
        mSharedPrefs.edit().putFloat(PREF_PEDOMETER_SENSITIVITY_VALUE, value).apply();
    }

    public float getSensitivityValue() {
        return mSharedPrefs.getFloat(PREF_PEDOMETER_SENSITIVITY_VALUE, (float) 23.4);
    }

    public float getStepValue() {
        return mSharedPrefs.getFloat(PREF_PEDOMETER_STRIDE_VALUE, PREF_STEP_DEFAULT);
    }

    public int getWeightType() {
        // The unit type is stored as a string and parsed here, with "1" as the fallback. A
        // non-numeric stored string throws NumberFormatException, and the height, water and
        // distance getters behave the same way.
        return Integer.parseInt(mSharedPrefs.getString(PREF_MEASUREMENT_WEIGHT_TYPE, "1"));
    }

    public void setHeightType(int value) {
        // Writes a string rather than an int so getHeightType's parse reads it back in the same
        // format.
        mSharedPrefs.edit().putString(PREF_MEASUREMENT_HEIGHT_TYPE, Integer.toString(value)).apply();
    }

    public int getHeightType() {
        return Integer.parseInt(mSharedPrefs.getString(PREF_MEASUREMENT_HEIGHT_TYPE, "1"));
    }

    public void setWaterType(int value) {
        mSharedPrefs.edit().putString(PREF_MEASUREMENT_WATER_TYPE, Integer.toString(value)).apply();
    }

    public int getWaterType() {
        return Integer.parseInt(mSharedPrefs.getString(PREF_MEASUREMENT_WATER_TYPE, "1"));
    }

    public int getDistanceType() {
        return Integer.parseInt(mSharedPrefs.getString(PREF_MEASUREMENT_DISTANCE_TYPE, "1"));
    }

    public float getHeightValue() {
        return mSharedPrefs.getFloat(PREF_PERSONAL_HEIGHT_VALUE, PREF_HEIGHT_DEFAULT);
    }

    public boolean getSex() {
        // True when the stored string is "1" or the key is absent; any other stored string gives
        // false.
        return (mSharedPrefs.getString(PREF_PERSONAL_SEX, "1").equals("1"));
    }

    public int getLastOpenCategory() {
        // The fallback comes from MyApp.getDefaultCategory() and is evaluated on every call, not
        // cached.
        return mSharedPrefs.getInt(PREF_LAST_OPEN_CATEGORY, MyApp.getDefaultCategory());
    }

    public void setLastOpenCategory(int cat) {
        mSharedPrefs.edit().putInt(PREF_LAST_OPEN_CATEGORY, cat).apply();
    }

    public boolean isPreferencesExists(String key) {
        return mSharedPrefs.contains(key);
    }

    /**
     * Builds the list of selected chart series for a category, dropping "0" entries. If the key is
     * absent, the fallback set is {value}, so value 3 gives ["3"] and value 0 gives []. A stored
     * empty set takes the else branch, adding value only if it is positive. A stored {"0","2"}
     * gives ["2"]. Order follows the set's iteration, so it is not guaranteed.
     */
    public ArrayList<String> getChartCase2(int cat, int value) {
        ArrayList<String> pref = new ArrayList<>();
        Set<String> prefSet = mSharedPrefs.getStringSet(PREF_CHART_CASE_VARS[cat], new HashSet<>(Arrays.asList(Integer.toString(value))));
        if (prefSet.size() > 0) {
            for (String str : prefSet) {
                if (!str.equals("0"))
                    pref.add(str);
            }
        } else {
            if (value > 0)
                pref.add(Integer.toString(value));
        }
        return pref;
    }

    /**
     * Copies the list into a new set, so duplicate entries collapse into one and list order is not
     * preserved.
     */
    public void setChartCase(int cat, ArrayList<String> array) {
        Set<String> set = new HashSet<>();
        for (String str : array) {
            set.add(str);
        }
        mSharedPrefs.edit().putStringSet(PREF_CHART_CASE_VARS[cat], set).apply();
    }

    public int getChartType() {
        return mSharedPrefs.getInt(PREF_CHART_TYPE, 0);
    }

    public void setChartType(int value) {
        mSharedPrefs.edit().putInt(PREF_CHART_TYPE, value).apply();
    }

    public int getChartPeriod() {
        return mSharedPrefs.getInt(PREF_CHART_PERIOD, 0);
    }

    public void setChartPeriod(int value) {
        mSharedPrefs.edit().putInt(PREF_CHART_PERIOD, value).apply();
    }

    /**
     * The caller supplies the fallback as epoch milliseconds, and the Date is built from the
     * stored value or that fallback.
     */
    public Date getChartPeriodTo(long defaultValue) {
        return new Date(mSharedPrefs.getLong(PREF_CHART_DATE_TO, defaultValue));
    }

    public void setChartPeriodTo(long value) {
        mSharedPrefs.edit().putLong(PREF_CHART_DATE_TO, value).apply();
    }

    public Date getChartPeriodFrom(long defaultValue) {
        return new Date(mSharedPrefs.getLong(PREF_CHART_DATE_FROM, defaultValue));
    }

    public void setChartPeriodFrom(long value) {
        mSharedPrefs.edit().putLong(PREF_CHART_DATE_FROM, value).apply();
    }

    public int getActualPeriod() {
        return mSharedPrefs.getInt(PREF_ACTUAL_PERIOD, 0);
    }

    /**
     * Returns the caller's value whenever nothing is stored for this category.
     */
    public int getActualCase(int cat, int value) {
        return mSharedPrefs.getInt(PREF_ACTUAL_CASE[cat], value);
    }

    /**
     * Each branch reads a separate visibility preference on every call, and only the stored type
     * is tested, never the fallback. For example, with BMI display off and UNITS_WEIGHT_AUTO_BMI
     * stored, the caller's value comes back instead.
     */
    public int getActualType(int cat, int value) {
        int storedType = mSharedPrefs.getInt(PREF_ACTUAL_TYPE[cat], value);
        // Fall back to the default when the stored type is hidden in settings (BMI, distance, calories)
        if (!getWeightBmi() && storedType == TrackerLab.UNITS_WEIGHT_AUTO_BMI) {
            return value;
        } else if (!getPedometerDistance() && storedType == TrackerLab.UNITS_STEPS_AUTO_DISTANCE) {
            return value;
        } else if(!getPedometerCalories() && storedType == TrackerLab.UNITS_STEPS_AUTO_CALORIES) {
            return value;
        }
        return storedType;
    }

    // Rate dialog --------------------------------------------
    public boolean isRateDialog() {
        // All four checks must pass: the prompt flag is still true, launches are at least 0, the
        // install was at least 0 days ago, and the last remind was at least 1 day ago. With &=,
        // every check still runs even after one fails. An unset remind timestamp reads as 0, which
        // passes.
        boolean ret = getIsDialog(PREF_IS_RATE_DIALOG);
        ret &= isOverLaunchTimes(PREF_LAUNCH_TIMES_RATE_DIALOG);
        ret &= isOverInstallDate(PREF_INSTALL_DAYS_RATE_DIALOG);
        ret &= isOverRemindDate(PREF_REMIND_RATE_INTERVAL);
        return ret;
    }

    // Rate dialog --------------------------------------------
    public boolean isRateMail() {
        // Same flag as isRateDialog but a one-day install threshold and no remind check, so it can
        // be true while isRateDialog is false.
        boolean ret = getIsDialog(PREF_IS_RATE_DIALOG);
        ret &= isOverLaunchTimes(PREF_LAUNCH_TIMES_RATE_MESSAGE);
        ret &= isOverInstallDate(PREF_INSTALL_DAYS_RATE_MESSAGE);
        return ret;
    }

    // Rate dialog --------------------------------------------
    public boolean isRateMessage() {
        // Ignores the prompt flag, so clearing PREF_IS_RATE_DIALOG does not turn this off.
        boolean ret = isOverLaunchTimes(PREF_LAUNCH_TIMES_RATE_MESSAGE);
        ret &= isOverInstallDate(PREF_INSTALL_DAYS_RATE_MESSAGE);
        return ret;
    }

    // Unlimited dialog --------------------------------------------
    public boolean isUnlimitedMail(boolean isUnlimited) {
        // When isUnlimited is true, && skips reading the flag, but the launch and install checks
        // still run. The install must be at least 2 days old.
        boolean ret = !isUnlimited && getIsDialog(PREF_IS_UNLIMITED_DIALOG);
        ret &= isOverLaunchTimes(PREF_LAUNCH_TIMES_UNLIMITED_MESSAGE);
        ret &= isOverInstallDate(PREF_INSTALL_DAYS_UNLIMITED_MESSAGE);
        return ret;
    }

    // Unlimited dialog --------------------------------------------
    public boolean isUnlimitedMessage(boolean isUnlimited) {
        // Like isUnlimitedMail without the PREF_IS_UNLIMITED_DIALOG flag.
        boolean ret = !isUnlimited;
        ret &= isOverLaunchTimes(PREF_LAUNCH_TIMES_UNLIMITED_MESSAGE);
        ret &= isOverInstallDate(PREF_INSTALL_DAYS_UNLIMITED_MESSAGE);
        return ret;
    }

    // Ads ----------------------------------------------------
    public boolean isAdsPeriod() {
        // Both thresholds are 0, so this is true once the launch count is not negative and the
        // install timestamp is not later than now.
        boolean ret = isOverLaunchTimes(PREF_LAUNCH_TIMES_ADS_VALUE);
        ret &= isOverInstallDate(PREF_INSTALL_DAYS_ADS_VALUE);
        return ret;
    }

    /**
     * Accepts any key, and an unwritten key counts as true, so a prompt stays enabled until
     * setIsDialog(key, false) is stored.
     */
    public boolean getIsDialog(String property) {
        return mSharedPrefs.getBoolean(property, true);
    }

    public void setIsDialog(String property, boolean value) {
        mSharedPrefs.edit().putBoolean(property, value).apply();
    }

    private boolean isOverLaunchTimes(long value) {
        return getLaunchTimes() >= value;
    }

    private boolean isOverInstallDate(long value) {
        final long installDate = getInstallDate();
        return isOverDate(installDate, value);
    }

    /**
     * The remind timestamp defaults to 0 when unset, so a prompt that was never deferred passes
     * this check.
     */
    private boolean isOverRemindDate(String type) {
        final long remindDate = getRemindInterval(type);
        return isOverDate(remindDate, PREF_REMIND_INTERVAL_VALUE);
    }

    /**
     * The day threshold is converted to milliseconds: 1 day is 24*60*60*1000 = 86,400,000 ms. A
     * target of 0 makes the difference equal to the current epoch time, so any realistic threshold
     * passes. A target later than now gives a negative difference, which fails even a 0 threshold.
     */
    private static boolean isOverDate(long targetDate, long minimumDay) {
        final Date now = new Date();
        final long convert = 24L * 60L * 60L * 1000L;
        final long different = now.getTime() - targetDate;

        return different >= minimumDay * convert;
    }

    public void setInstallDate() {
        // Each call overwrites the stored time with now, which restarts every install-day
        // threshold. Before the first call the date reads as 0.
        mSharedPrefs.edit().putLong(PREF_INSTALL_DATE, new Date().getTime()).apply();
    }

    private long getInstallDate() {
        return mSharedPrefs.getLong(PREF_INSTALL_DATE, 0);
    }

    /**
     * Returns 0 until a count is stored under PREF_LAUNCH_TIMES.
     */
    public int getLaunchTimes() {
        return mSharedPrefs.getInt(PREF_LAUNCH_TIMES, 0);
    }

    /**
     * Returns the epoch-millisecond timestamp stored under type by setRemindInterval, or 0 if none
     * is stored.
     */
    public long getRemindInterval(String type) {
        return mSharedPrefs.getLong(type, 0);
    }

    public void setRemindInterval(String type) {
        // Stamping now makes isRateDialog false for the next 24 hours when called with
        // PREF_REMIND_RATE_INTERVAL.
        mSharedPrefs.edit().putLong(type, new Date().getTime()).apply();
    }
    // ---------------------------------------------------------

}
