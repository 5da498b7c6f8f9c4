/*
 * Static helpers for a body-tracking app. They convert between imperial and metric units, turn
 * step counts into distance and calories, and sort pulse, blood pressure and BMI into small result
 * indices. They also move dates and times between the storage forms "yyyy-MM-dd" and "HH:mm" and
 * localized display patterns. Unit labels come from string resources, with lbs or kg, in or cm, fl
 * oz or ml, and mile or km read from MainPreferences on each call, so a settings change shows up
 * at once. The class keeps no mutable state: each date or number formatter is created inside the
 * call that uses it. getSecondsFromString needs the shape that validateTime checks, and every
 * method taking a Format casts it to SimpleDateFormat.
 */
package com.soldevio.bodytracker.model;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;

import com.soldevio.bodytracker.MyApp;
import com.soldevio.bodytracker.R;
import com.soldevio.bodytracker.settings.MainPreferences;

import java.text.DecimalFormat;
import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.LocalDate;
import org.joda.time.Period;
import org.joda.time.PeriodType;

public class TrackerLab {

    /**
     * Constants of the sensitivity mapping. sensitivityToPercent computes round(((4 / (3·s/100 +
     * 1) − 1)·100) / 2.7), and percentToSensitivity uses the same form with 2.7 and 3 swapped.
     * Because of that swap and the rounding, the two are not exact inverses: 50 gives 22 percent,
     * and 22 percent gives back about 50.3.
     */
    private static final float percentKoef1 = 3.f;
    private static final float percentKoef2 = 2.7f;
    private static final float percentStep = 1.f;
    private static final float percentDel = 4.f;

    /**
     * Conversion factors, stored boxed and unboxed at each use. FOOT_CM_KOEF and INCH_CM_KOEF are
     * centimetres per foot and per inch, and CM_FOOT_KOEF is close to 1/30.48. POUND_KG_KOEF is
     * kilograms per pound, FLOZ_ML_KOEF millilitres per fluid ounce and KM_MILE_KOEF kilometres
     * per mile. The two step factors scale a height into a step length in heightToStep.
     */
    private static final Float FOOT_CM_KOEF = 30.48f;
    private static final Float CM_FOOT_KOEF = 0.0328084f;
    private static final Float INCH_CM_KOEF = 2.54f;
    private static final Float POUND_KG_KOEF = 0.45359236f;
    private static final Float FLOZ_ML_KOEF = 29.56f;
    private static final Float KM_MILE_KOEF = 1.60934f;
    private static final Float STEP_MALE_KOEF = 0.415f;
    private static final Float STEP_FEMALE_KOEF = 0.413f;

    /**
     * Unit-system values that getNameFromType compares with the MainPreferences getters; for each
     * quantity the imperial choice is 0 and the metric one is 1.
     */
    public static final int WEIGHT_TYPE_POUND = 0;
    public static final int WEIGHT_TYPE_KG = 1;

    public static final int HEIGHT_TYPE_FOOT = 0;
    public static final int HEIGHT_TYPE_CM = 1;

    public static final int WATER_TYPE_FLOZ = 0;
    public static final int WATER_TYPE_ML = 1;

    public static final int DISTANCE_TYPE_MILE = 0;
    public static final int DISTANCE_TYPE_KM = 1;

    /**
     * DecimalFormat patterns. "00" pads to at least two digits, so 7 prints as "07". The final "0"
     * before the point forces one integer digit, and ".##", ".###" or ".#" allow up to that many
     * fraction digits while dropping trailing zeros, so 2.50 prints as "2.5" under FULL_FORMAT.
     */
    public static final String TIME_FORMAT = "00";
    public static final String INTEGER_FORMAT = "########0";
    public static final String FULL_FORMAT = "########0.##";
    public static final String EXTRA_FORMAT = "########0.###";
    public static final String ABOUT_FORMAT = "########0.#";
    public static final String D_FORMAT = "d";

    public static final String CHART_INTEGER_FORMAT = "#";
    public static final String CHART_FLOAT_FORMAT = "#.#";
    /**
     * SimpleDateFormat patterns. Each formatter built from them uses the default locale, so month
     * and weekday names follow the device language. STORE_DATE_FORMAT, STORE_TIME_FORMAT and
     * STORE_MONTH_FORMAT are the storage forms that the parsing methods below read and write.
     */
    public static final String HISTORY_YEAR_FORMAT = "yyyy";
    private static final String DISPLAY_DATE_FORMAT = "d MMM yyyy";
    private static final String DISPLAY_MONTH_FORMAT = "MMM yyyy";
    private static final String LAST_MONTH_FORMAT = "d MMMM";
    private static final String LAST_YEAR_FORMAT = "d MMMM yyyy";
    private static final String HISTORY_MONTH_FORMAT = "MMMM";
    public static final String SHORT_MONTH_FORMAT = "MMM";
    public static final String OF_MONTH_FORMAT = "MMMM";
    private static final String HISTORY_DAY_FORMAT = "d";
    private static final String DAY_OF_WEEK_FORMAT = "EEEE";
    public static final String STORE_DATE_FORMAT = "yyyy-MM-dd";
    public static final String STORE_TIME_FORMAT = "HH:mm";
    private static final String STORE_MONTH_FORMAT = "yyyy-MM";

    /**
     * Output modes of getNameFromType. FULL joins the quantity name, the add_string separator and
     * the unit; UNIT gives the unit alone; NAME gives the quantity name alone.
     */
    public static final int TYPE_FORMAT_FULL = 0;
    public static final int TYPE_FORMAT_UNIT = 1;
    public static final int TYPE_FORMAT_NAME = 2;

    /**
     * Measurement type ids. getNameFromType switches on them, and the UNITS_ARRAY_* lists group
     * them by category.
     */
    public static final int UNITS_WEIGHT = 0;
    public static final int UNITS_SIZE = 1;
    public static final int UNITS_PULSE = 2;
    public static final int UNITS_PRESSURE = 3;
    public static final int UNITS_LIQUID = 4;
    public static final int UNITS_STEPS = 5;
    public static final int UNITS_MASS = 6;
    public static final int UNITS_TIME = 7;
    public static final int UNITS_DISTANCE = 8;
    public static final int UNITS_LONG_DISTANCE = 9;
    public static final int UNITS_SHORT_DISTANCE = 10;
    public static final int UNITS_CALORIES = 11;
    public static final int UNITS_PERCENTS = 12;
    public static final int UNITS_EXERCISE = 13;
    public static final int UNITS_NUMBER = 14;

    /**
     * Ids placed at 100 and above, apart from the 0–14 range. getNameFromType labels
     * UNITS_WEIGHT_AUTO_BMI with the BMI label and the coefficient unit. UNITS_LIQUID_AUTO_TOTAL
     * has no case there, so it yields an empty string.
     */
    public static final int UNITS_WEIGHT_AUTO_BMI = 100;
    public static final int UNITS_LIQUID_AUTO_TOTAL = 101;
    public static final int UNITS_STEPS_AUTO_DISTANCE = 102;
    public static final int UNITS_STEPS_AUTO_CALORIES = 103;

    /**
     * Type ids per category. getTypeIdsFromCategory returns these same array objects, so writing
     * into a returned array changes it for every later caller. The step category lists no types.
     */
    public static final int[] UNITS_ARRAY_WEIGHT = {UNITS_WEIGHT, UNITS_MASS, UNITS_PERCENTS, UNITS_CALORIES, UNITS_NUMBER};
    public static final int[] UNITS_ARRAY_SIZE = {UNITS_SIZE};
    public static final int[] UNITS_ARRAY_PULSE = {UNITS_PULSE, UNITS_PRESSURE};
    public static final int[] UNITS_ARRAY_WATER = {UNITS_LIQUID};
    public static final int[] UNITS_ARRAY_STEP = {};
    public static final int[] UNITS_ARRAY_EXERCISE = {UNITS_EXERCISE, UNITS_NUMBER, UNITS_MASS, UNITS_TIME, UNITS_LONG_DISTANCE, UNITS_SHORT_DISTANCE, UNITS_CALORIES};

    /**
     * The private constructor blocks instantiation from outside; every member is static.
     */
    private TrackerLab() {
    }

    //sensitivity
    public static int sensitivityToPercent(float sensitivity) {
        // Exactly 100 returns 0 directly, which is also what the formula gives (4/4 − 1 = 0).
        // Tracing 50: 3·0.5 + 1 = 2.5, 4/2.5 − 1 = 0.6, 60/2.7 = 22.2, rounded to 22. An input of
        // 0 gives 300/2.7, rounded to 111. Values above 100 turn negative, so 200 gives −16.
        if (sensitivity == 100) {
            return 0;
        } else {
            return Math.round(((percentDel / (percentKoef1 * sensitivity / 100 + percentStep) - percentStep) * 100) / percentKoef2);
        }
    }

    public static float percentToSensitivity(int percent) {
        // Zero returns 100, which matches the formula ((4 − 1)·100/3). Tracing 22 percent:
        // 2.7·0.22 + 1 = 1.594, 4/1.594 − 1 ≈ 1.509, ·100/3 ≈ 50.3. The result is not rounded.
        if (percent == 0) {
            return 100;
        } else {
            return ((percentDel / (percentKoef2 * percent / 100 + percentStep) - percentStep) * 100) / percentKoef1;
        }
    }

    /**
     * Step length is taken from height, minus 100 when isMale and minus 110 otherwise, then scaled
     * by 1.15/2. The result is round(steps · koef/100 · stepLength / 1000). Example: a male at 180
     * gives 80·1.15/2 = 46; 10000 steps with koef 50 then give 10000·0.5·46/1000 = 230. Heights at
     * or below the subtracted amount make the step length zero or negative, and the result
     * follows.
     */
    public static int getCalories(int steps, float koef, float height, boolean isMale) {
        float stepLength;
        if (isMale) {
            stepLength = height - 100;
        } else {
            stepLength = height - 110;
        }
        stepLength = (stepLength * 1.15f) / 2;
        return Math.round(((steps * (koef / 100)) * stepLength) / 1000);

    }

    /**
     * Scales height by a fixed factor, so the step length has the same unit as the height.
     * Example: 180 gives 74.7 for a male and 74.34 otherwise.
     */
    public static float heightToStep(float height, boolean isMale) {
        float koef;
        if (isMale) {
            koef = STEP_MALE_KOEF;
        } else {
            koef = STEP_FEMALE_KOEF;
        }
        return height * koef;
    }

    public static float poundToKg(float pound) {
        return pound * POUND_KG_KOEF;
    }

    public static float kgToPound(float kg) {
        // Divides by the same factor that poundToKg multiplies by, so the pair round-trips up to
        // float rounding.
        return kg / POUND_KG_KOEF;
    }

    /**
     * Takes feet and inches as separate parts and adds them: 5 ft 11 in gives 152.4 + 27.94 =
     * 180.34 cm.
     */
    public static float footToCm(float foot, float inch) {
        return (foot * FOOT_CM_KOEF) + (inch * INCH_CM_KOEF);
    }

    /**
     * The int cast truncates toward zero: 180 cm · 0.0328084 = 5.905 becomes 5.
     * formatShortDistanceToFootInch recovers the leftover as inches.
     */
    public static int cmToFoot(float cm) {
        return (int) (cm * CM_FOOT_KOEF);
    }

    /**
     * Same factor as cmToFoot, but the fractional feet are kept (180 cm gives about 5.905).
     */
    public static float cmToFootFloat(float cm) {
        return cm * CM_FOOT_KOEF;
    }

    public static float cmToInch(float cm) {
        return cm / INCH_CM_KOEF;
    }

    public static float inchToCm(float inch) {
        return inch * INCH_CM_KOEF;
    }

    /**
     * Rounds to the nearest whole ounce: 500 ml / 29.56 = 16.91 becomes 17.
     */
    public static int mlToFloz(int ml) {
        return Math.round(ml / FLOZ_ML_KOEF);
    }

    public static int mlToFloz(float mlFloat) {
        return Math.round(mlFloat / FLOZ_ML_KOEF);
    }

    /**
     * Also rounds, so conversions back and forth drift: 17 fl oz gives 502.52, which becomes 503.
     * A 500 ml value therefore comes back as 503.
     */
    public static int flozToMl(int floz) {
        return Math.round(floz * FLOZ_ML_KOEF);
    }

    /**
     * 10 km / 1.60934 gives about 6.21 miles.
     */
    public static float kmToMile(float km) {
        return km /  KM_MILE_KOEF;
    }

    public static float mileToKm(float mile) {
        return mile * KM_MILE_KOEF;
    }

    /**
     * The formula is weight / (height/100)², so it expects kilograms and centimetres. Example: 70
     * kg at 175 cm gives 70 / 1.75² = 22.86. A height of 0 divides by 0.0 and gives Infinity for a
     * positive weight, and bmiToStringIndex maps that to 7.
     */
    public static float getBmi(float weight, float height) {
        return (float) (weight / Math.pow(height / 100, 2));
    }

    /**
     * Returns the parsed value only when it is strictly positive. Zero, negatives, "NaN" and
     * unparsable text all give -1. Float.parseFloat ignores leading and trailing whitespace. A
     * null argument makes it throw NullPointerException, which this catch does not cover.
     */
    public static float checkFloat(String value) {
        try {
            float floatVal = Float.parseFloat(value);
            if (floatVal > 0) {
                return floatVal;
            }
        } catch (NumberFormatException e) {
            return -1;
        }
        return -1;
    }

    /**
     * Like checkFloat, but 0 is a valid result, so -1 stays the only failure marker.
     */
    public static float checkFloatWithZero(String value) {
        try {
            float floatVal = Float.parseFloat(value);
            if (floatVal >= 0) {
                return floatVal;
            }
        } catch (NumberFormatException e) {
            return -1;
        }
        return -1;
    }

    /**
     * Any text that parses as an int is returned, negatives included, so the text "-1" and
     * unparsable text give the same -1. Values outside the int range fail to parse and also give
     * -1.
     */
    public static int checkInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * The age in whole months picks an inclusive [min, max] pulse band, and getPulseCalc places
     * the pulse below (0), inside (1) or above (2) it. Example: a birthday 30 months ago falls in
     * the 24–48 band [90, 140], so pulse 95 gives 1 and 150 gives 2. A birthday in the future
     * gives a negative month count and lands in the first band.
     */
    public static int pulseToStringIndex(Date birthday, int pulse) {
        int month = getMonthsFromDate(birthday);
        if (month < 1) {
            return getPulseCalc(pulse, 110, 170);
        } else if (month >= 1 && month <= 12) {
            return getPulseCalc(pulse, 102, 162);
        } else if (month > 12 && month <= 24) {
            return getPulseCalc(pulse, 94, 154);
        } else if (month > 24 && month <= 48) {
            return getPulseCalc(pulse, 90, 140);
        } else if (month > 48 && month <= 72) {
            return getPulseCalc(pulse, 86, 126);
        } else if (month > 72 && month <= 96) {
            return getPulseCalc(pulse, 78, 118);
        } else if (month > 96 && month <= 120) {
            return getPulseCalc(pulse, 68, 108);
        } else if (month > 120 && month <= 144) {
            return getPulseCalc(pulse, 60, 100);
        } else if (month > 144 && month <= 180) {
            return getPulseCalc(pulse, 55, 95);
        } else if (month > 180 && month <= 600) {
            return getPulseCalc(pulse, 60, 80);
        } else if (month > 600 && month <= 720) {
            return getPulseCalc(pulse, 64, 84);
        } else {
            return getPulseCalc(pulse, 69, 89);
        }
    }

    /**
     * Both ends are inclusive, so a pulse equal to min or max gives 1.
     */
    private static int getPulseCalc(int pulse, int min, int max) {
        if (pulse < min) {
            return 0;
        } else if (pulse > max) {
            return 2;
        } else {
            return 1;
        }
    }

    /**
     * A Joda Period of type months counts whole months only and drops the leftover days: 23 months
     * and 20 days gives 23. Both dates are turned into LocalDate in the default time zone.
     */
    private static int getMonthsFromDate(Date birthday) {
        LocalDate birthdate = new LocalDate(birthday);
        LocalDate now = new LocalDate(new Date());
        Period age = new Period(birthdate, now, PeriodType.months());
        return age.getMonths();
    }

    /**
     * The low check runs first, so a mixed reading of 85 over 95 gives 0 even though the second
     * value is above 90. Exactly 140 over 90 gives 1.
     */
    public static int pressureToStringIndex(int sbp, int dbp) {
        if (sbp < 90 || dbp < 50) {
            return 0;
        } else if (sbp > 140 || dbp > 90) {
            return 2;
        } else {
            return 1;
        }
    }

    /**
     * Each band's upper bound is exclusive, except the first, which includes 15. So 18.5 gives 3
     * and 25 gives 4. Values of 40 and above give 7, and so does NaN, because no comparison holds
     * for it.
     */
    public static int bmiToStringIndex(float bmi) {
        if (bmi <= 15) {
            return 0;
        } else if (bmi > 15 && bmi < 16) {
            return 1;
        } else if (bmi >= 16 && bmi < 18.5) {
            return 2;
        } else if (bmi >= 18.5 && bmi < 25) {
            return 3;
        } else if (bmi >= 25 && bmi < 30) {
            return 4;
        } else if (bmi >= 30 && bmi < 35) {
            return 5;
        } else if (bmi >= 35 && bmi < 40) {
            return 6;
        } else {
            return 7;
        }
    }

    /**
     * Divides by 100000, so a step length in centimetres gives kilometres: 10000 steps of 74.7 cm
     * gives 7.47.
     */
    public static float getDistance(int steps, float stepLength) {
        return steps * stepLength / 100000;
    }

    /**
     * Gives today's date in storage form, in the default time zone; the result equals
     * todayDateToStore.
     */
    public static String todayFormat() {
        SimpleDateFormat sdf = new SimpleDateFormat(STORE_DATE_FORMAT);
        Date now = new Date();
        return sdf.format(now);
    }

    /**
     * Parses a stored date and reprints it with pattern, returning null when parsing fails.
     * SimpleDateFormat is lenient by default, so an out-of-range field such as month 13 rolls into
     * the next year instead of failing. Parsing starts at the beginning of the text and ignores
     * any trailing characters.
     */
    public static String dateFormatByPattern(String date, String pattern) {
        SimpleDateFormat sdfStore = new SimpleDateFormat(STORE_DATE_FORMAT);
        try {
            Date date1 = sdfStore.parse(date);
            SimpleDateFormat newSdf = new SimpleDateFormat(pattern);
            return newSdf.format(date1);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Same as the two-argument form, but the stored text is read with patternStore instead of the
     * storage date format.
     */
    public static String dateFormatByPattern(String date, String pattern, String patternStore) {
        SimpleDateFormat sdfStore = new SimpleDateFormat(patternStore);
        try {
            Date date1 = sdfStore.parse(date);
            SimpleDateFormat newSdf = new SimpleDateFormat(pattern);
            return newSdf.format(date1);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Only the pattern of format is reused, after a cast that throws ClassCastException for
     * anything other than SimpleDateFormat. The new formatter takes the default locale and time
     * zone, so settings on the passed formatter do not carry over. Returns null on a parse
     * failure.
     */
    public static String dateTimeFormat(String dateTime, Format format, String pattern) {
        String patternStore = ((SimpleDateFormat) format).toLocalizedPattern();
        SimpleDateFormat sdfStore = new SimpleDateFormat(patternStore);
        try {
            Date date1 = sdfStore.parse(dateTime);
            SimpleDateFormat newSdf = new SimpleDateFormat(pattern);
            return newSdf.format(date1);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Reads date with the pattern taken from format and returns null if it does not parse; the
     * cast rule of dateTimeFormat applies.
     */
    public static Date dateFromString(String date, Format format) {
        String patternStore = ((SimpleDateFormat) format).toLocalizedPattern();
        SimpleDateFormat sdfStore = new SimpleDateFormat(patternStore);
        try {
            return sdfStore.parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Turns a stored "yyyy-MM-dd" value into the pattern of the given formatter, or null if the
     * stored value does not parse.
     */
    public static String dateFormatToLocal(String date, Format format) {
        String pattern = ((SimpleDateFormat) format).toLocalizedPattern();
        SimpleDateFormat sdfStore = new SimpleDateFormat(STORE_DATE_FORMAT);
        try {
            Date date1 = sdfStore.parse(date);
            SimpleDateFormat newSdf = new SimpleDateFormat(pattern);
            return newSdf.format(date1);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * The reverse of dateFormatToLocal: it reads text in the formatter's pattern and writes
     * storage form. It returns null both for unparsable text and for a future date, so callers
     * cannot tell the two cases apart.
     */
    public static String dateFormatToStore(String date, Format format) {
        String pattern = ((SimpleDateFormat) format).toLocalizedPattern();
        SimpleDateFormat sdfStore = new SimpleDateFormat(pattern);
        try {
            Date date1 = sdfStore.parse(date);
            // The parsed value is midnight of the entered day and is compared with the current
            // instant. Today is therefore accepted, while tomorrow returns null.
            if (date1.after(new Date())) {
                return null;
            } else {
                SimpleDateFormat newSdf = new SimpleDateFormat(STORE_DATE_FORMAT);
                return newSdf.format(date1);
            }
        } catch (ParseException e) {
            return null;
        }

    }

    public static String todayDateToStore() {
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat(STORE_DATE_FORMAT);
        return sdf.format(date);
    }

    /**
     * The result is midnight local time of the stored day, or null if the text does not parse.
     */
    public static Date storeToDate(String value) {
        SimpleDateFormat sdfStore = new SimpleDateFormat(STORE_DATE_FORMAT);
        try {
            return sdfStore.parse(value);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * A "yyyy-MM" value parses to midnight on the first day of that month.
     */
    public static Date storeToMonth(String value) {
        SimpleDateFormat sdfStore = new SimpleDateFormat(STORE_MONTH_FORMAT);
        try {
            return sdfStore.parse(value);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Parses a stored date, then applies the year rule of the three-argument dateToString; returns
     * null on a parse failure.
     */
    public static String storeToString(String value, String format, Date curDate) {
        SimpleDateFormat sdfStore = new SimpleDateFormat(STORE_DATE_FORMAT);
        try {
            Date date = sdfStore.parse(value);
            return dateToString(date, format, curDate);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Dates on or before curDate get " yyyy" appended, and later dates keep the bare pattern.
     * Equal instants count as "on or before" because the test is !after. Example: with "d MMM" and
     * the cutoff from getYear, a date after that cutoff prints day and month only, while an
     * earlier date also shows its year.
     */
    public static String dateToString(Date source, String pattern, Date curDate) {
        String patternNew;
        if (!source.after(curDate)) {
            patternNew = pattern + " yyyy";
        } else {
            patternNew = pattern;
        }
        return dateToString(source, patternNew);
    }

    public static String dateToString(Date source, String pattern) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        // getTime() passes a Long through Format.format(Object), which DateFormat treats as epoch
        // milliseconds, so the output equals formatting the Date itself.
        return sdf.format(source.getTime());
    }

    public static String dateToStore(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat(STORE_DATE_FORMAT);
        return sdf.format(date);
    }

    public static String dateToMonth(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat(DISPLAY_MONTH_FORMAT);
        return sdf.format(date);
    }

    public static String dateToDay(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat(DISPLAY_DATE_FORMAT);
        return sdf.format(date);
    }

    public static String dateToDayOnly(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat(HISTORY_DAY_FORMAT);
        return sdf.format(date);
    }

    public static String dateToFormat(Date date, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(date);
    }

    /**
     * After curDate the full month name is shown; on or before it, only the year.
     */
    public static String dateToMonthOnly(Date source, Date curDate) {
        if (source.after(curDate)) {
            SimpleDateFormat sdf = new SimpleDateFormat(HISTORY_MONTH_FORMAT);
            return sdf.format(source);
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat(HISTORY_YEAR_FORMAT);
            return sdf.format(source);
        }
    }

    /**
     * After curDate the result shows day and full month name; on or before it, the year is added.
     */
    public static String dateToLastOnly(Date source, Date curDate) {
        if (source.after(curDate)) {
            SimpleDateFormat sdf = new SimpleDateFormat(LAST_MONTH_FORMAT);
            return sdf.format(source);
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat(LAST_YEAR_FORMAT);
            return sdf.format(source);
        }
    }

    /**
     * The full weekday name in the default locale.
     */
    public static String dayOfWeekName(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat(DAY_OF_WEEK_FORMAT);
        return sdf.format(date);
    }

    /**
     * Goes back six days and clears the time to midnight, so the range up to now covers seven
     * calendar days, today included.
     */
    public static Date getDateWeekAgo() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, -6);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * Goes back one month, then forward one day, at midnight. From the 15th this gives the 16th of
     * the previous month. Calendar.add clamps the day of month: from the 31st, when the previous
     * month has 30 days, it lands on the 30th, and the extra day moves it to the 1st of the
     * current month.
     */
    public static Date getDateMonthAgo() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, -1);
        cal.add(Calendar.DAY_OF_MONTH, +1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * Setting the day to 1 before subtracting 11 months avoids clamping, and gives the first of
     * the month that starts a span of twelve calendar months including the current one. The time
     * of day is not cleared and keeps the current clock values.
     */
    public static Date getDateYearAgo() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.add(Calendar.MONTH, -11);
        return cal.getTime();
    }

    /**
     * A new Calendar on the same day at midnight; the passed Date is not changed.
     */
    public static Calendar getDatePart(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    /**
     * A new Calendar at midnight on the first day of the date's month.
     */
    public static Calendar getMonthPart(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.DAY_OF_MONTH, 01);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    /**
     * December 31 of the previous year. The time of day is left at the current clock values, not
     * midnight.
     */
    public static Date getYear() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.MONTH, Calendar.DECEMBER);
        cal.set(Calendar.DAY_OF_MONTH, 31);
        cal.add(Calendar.YEAR, -1);
        return cal.getTime();
    }

    /**
     * True when no character is lowercase, so empty strings, digits and symbols all count as upper
     * case.
     */
    private static boolean isUpper(String s) {
        char[] cs = s.toCharArray();
        for (char c : cs) {
            if (Character.isLowerCase(c)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Splits on single whitespace characters. Any word with a lowercase letter is lowercased
     * entirely in the default locale, while words with no lowercase letter stay as they are, so
     * "Body Mass BMI" becomes "body mass BMI". Each piece is followed by one space, so tabs become
     * spaces and runs of whitespace become equal runs of spaces. The final trim removes the outer
     * ones.
     */
    public static String firstToLower(String s) {
        String[] strings = s.split("\\s");
        StringBuilder sb = new StringBuilder();
        for (String str : strings) {
            if (!isUpper(str)) {
                str = str.toLowerCase();
            }
            sb.append(str).append(" ");
        }
        return sb.toString().trim();
    }

    public static String convertEnglishToArabic(String str) {

        str = str.replaceAll("1", "\u0661");
        str = str.replaceAll("2", "\u0662");
        str = str.replaceAll("3", "\u0663");
        str = str.replaceAll("4", "\u0664");
        str = str.replaceAll("5", "\u0665");
        str = str.replaceAll("6", "\u0666");
        str = str.replaceAll("7", "\u0667");
        str = str.replaceAll("8", "\u0668");
        str = str.replaceAll("9", "\u0669");
        str = str.replaceAll("0", "\u0660");

        return str;
    }

    /**
     * The inverse of convertEnglishToArabic; characters outside the ten listed pass through
     * unchanged.
     */
    public static String convertNumberToEnglish(String number) {

        number = number.replaceAll("\u0661", "1");
        number = number.replaceAll("\u0662", "2");
        number = number.replaceAll("\u0663", "3");
        number = number.replaceAll("\u0664", "4");
        number = number.replaceAll("\u0665", "5");
        number = number.replaceAll("\u0666", "6");
        number = number.replaceAll("\u0667", "7");
        number = number.replaceAll("\u0668", "8");
        number = number.replaceAll("\u0669", "9");
        number = number.replaceAll("\u0660", "0");

        return number;
    }

    /**
     * Unknown category ids fall back to the weight name.
     */
    public static String getNameFromCategory(Context context, int category) {
        switch (category) {
            case MyApp.CATEGORY_WEIGHT:
                return context.getString(R.string.category_weight);
            case MyApp.CATEGORY_SIZE:
                return context.getString(R.string.category_size);
            case MyApp.CATEGORY_PULSE:
                return context.getString(R.string.category_pulse);
            case MyApp.CATEGORY_WATER:
                return context.getString(R.string.category_water);
            case MyApp.CATEGORY_STEP:
                return context.getString(R.string.category_step);
            case MyApp.CATEGORY_EXERCISE:
                return context.getString(R.string.category_exercise);
            default:
                return context.getString(R.string.category_weight);
        }
    }

    /**
     * Same category mapping as getNameFromCategory, using the track strings; unknown ids also fall
     * back to weight.
     */
    public static String getTrackFromCategory(Context context, int category) {
        switch (category) {
            case MyApp.CATEGORY_WEIGHT:
                return context.getString(R.string.track_weight);
            case MyApp.CATEGORY_SIZE:
                return context.getString(R.string.track_size);
            case MyApp.CATEGORY_PULSE:
                return context.getString(R.string.track_pulse);
            case MyApp.CATEGORY_WATER:
                return context.getString(R.string.track_water);
            case MyApp.CATEGORY_STEP:
                return context.getString(R.string.track_step);
            case MyApp.CATEGORY_EXERCISE:
                return context.getString(R.string.track_exercise);
            default:
                return context.getString(R.string.track_weight);
        }
    }

    /**
     * Picks the label by type, then by format; an unknown type or format gives "". The unit
     * preference is read afresh for each comparison. If a stored unit value matches neither
     * constant, unitName stays empty, so FULL ends with just the separator. In that case
     * UNITS_SIZE and the UNIT branch of UNITS_STEPS_AUTO_DISTANCE fall through to "".
     */
    public static String getNameFromType(Context context, int type, int format) {
        String unitName = "";
        switch (type) {
            case UNITS_WEIGHT:
                if (format == TYPE_FORMAT_FULL) {
                    if (MainPreferences.getInstance(context).getWeightType() == WEIGHT_TYPE_POUND) {
                        unitName = context.getString(R.string.lbs);
                    } else if (MainPreferences.getInstance(context).getWeightType() == WEIGHT_TYPE_KG) {
                        unitName = context.getString(R.string.kg);
                    }
                    return context.getString(R.string.type_weight) + context.getString(R.string.add_string) + unitName;
                } else if (format == TYPE_FORMAT_UNIT) {
                    if (MainPreferences.getInstance(context).getWeightType() == WEIGHT_TYPE_POUND) {
                        unitName = context.getString(R.string.lbs);
                    } else if (MainPreferences.getInstance(context).getWeightType() == WEIGHT_TYPE_KG) {
                        unitName = context.getString(R.string.kg);
                    }
                    return unitName;
                } else if (format == TYPE_FORMAT_NAME) {
                    return context.getString(R.string.type_weight);
                }
                return "";
            case UNITS_MASS:
                if (format == TYPE_FORMAT_FULL) {
                    if (MainPreferences.getInstance(context).getWeightType() == WEIGHT_TYPE_POUND) {
                        unitName = context.getString(R.string.lbs);
                    } else if (MainPreferences.getInstance(context).getWeightType() == WEIGHT_TYPE_KG) {
                        unitName = context.getString(R.string.kg);
                    }
                    return context.getString(R.string.type_mass) + context.getString(R.string.add_string) + unitName;
                } else if (format == TYPE_FORMAT_UNIT) {
                    if (MainPreferences.getInstance(context).getWeightType() == WEIGHT_TYPE_POUND) {
                        unitName = context.getString(R.string.lbs);
                    } else if (MainPreferences.getInstance(context).getWeightType() == WEIGHT_TYPE_KG) {
                        unitName = context.getString(R.string.kg);
                    }
                    return unitName;
                } else if (format == TYPE_FORMAT_NAME) {
                    return context.getString(R.string.type_mass);
                }
                return "";
            case UNITS_PERCENTS:
                if (format == TYPE_FORMAT_FULL) {
                    return context.getString(R.string.type_percents) + context.getString(R.string.add_string) + context.getString(R.string.percents);
                } else if (format == TYPE_FORMAT_UNIT) {
                    return context.getString(R.string.percents);
                } else if (format == TYPE_FORMAT_NAME) {
                    return context.getString(R.string.type_percents);
                }
                return "";
            case UNITS_CALORIES:
                if (format == TYPE_FORMAT_FULL) {
                    return context.getString(R.string.type_calories) + context.getString(R.string.add_string) + context.getString(R.string.cal);
                } else if (format == TYPE_FORMAT_UNIT) {
                    return context.getString(R.string.cal);
                } else if (format == TYPE_FORMAT_NAME) {
                    return context.getString(R.string.type_calories);
                }
                return "";
            case UNITS_NUMBER:
                if (format == TYPE_FORMAT_FULL) {
                    return context.getString(R.string.type_number) + context.getString(R.string.add_string) + context.getString(R.string.number);
                } else if (format == TYPE_FORMAT_UNIT) {
                    return context.getString(R.string.number);
                } else if (format == TYPE_FORMAT_NAME) {
                    return context.getString(R.string.type_number);
                }
                return "";
            // Size follows the height preference: inches under the foot setting, centimetres under
            // the cm setting.
            case UNITS_SIZE:
                if (format == TYPE_FORMAT_FULL) {
                    if (MainPreferences.getInstance(context).getHeightType() == HEIGHT_TYPE_FOOT) {
                        return context.getString(R.string.type_size) + context.getString(R.string.add_string) + context.getString(R.string.in);
                    } else if (MainPreferences.getInstance(context).getHeightType() == HEIGHT_TYPE_CM) {
                        return context.getString(R.string.type_size) + context.getString(R.string.add_string) + context.getString(R.string.cm);
                    }
                } else if (format == TYPE_FORMAT_UNIT) {
                    if (MainPreferences.getInstance(context).getHeightType() == HEIGHT_TYPE_FOOT) {
                        return context.getString(R.string.in);
                    } else if (MainPreferences.getInstance(context).getHeightType() == HEIGHT_TYPE_CM) {
                        return context.getString(R.string.cm);
                    }
                } else if (format == TYPE_FORMAT_NAME) {
                    return context.getString(R.string.type_size);
                }
                return "";
            case UNITS_PULSE:
                if (format == TYPE_FORMAT_FULL) {
                    return context.getString(R.string.type_pulse) + context.getString(R.string.add_string) + context.getString(R.string.bpm);
                } else if (format == TYPE_FORMAT_UNIT) {
                    return context.getString(R.string.bpm);
                } else if (format == TYPE_FORMAT_NAME) {
                    return context.getString(R.string.type_pulse);
                }
                return "";
            case UNITS_PRESSURE:
                if (format == TYPE_FORMAT_FULL) {
                    return context.getString(R.string.type_pressure) + context.getString(R.string.add_string) + context.getString(R.string.mmhg);
                } else if (format == TYPE_FORMAT_UNIT) {
                    return context.getString(R.string.mmhg);
                } else if (format == TYPE_FORMAT_NAME) {
                    return context.getString(R.string.type_pressure);
                }
                return "";
            case UNITS_LIQUID:
                if (format == TYPE_FORMAT_FULL) {
                    if (MainPreferences.getInstance(context).getWaterType() == WATER_TYPE_FLOZ) {
                        unitName = context.getString(R.string.floz);
                    } else if (MainPreferences.getInstance(context).getWaterType() == WATER_TYPE_ML) {
                        unitName = context.getString(R.string.ml);
                    }
                    return context.getString(R.string.type_liquid) + context.getString(R.string.add_string) + unitName;
                } else if (format == TYPE_FORMAT_UNIT) {
                    if (MainPreferences.getInstance(context).getWaterType() == WATER_TYPE_FLOZ) {
                        unitName = context.getString(R.string.floz);
                    } else if (MainPreferences.getInstance(context).getWaterType() == WATER_TYPE_ML) {
                        unitName = context.getString(R.string.ml);
                    }
                    return unitName;
                } else if (format == TYPE_FORMAT_NAME) {
                    return context.getString(R.string.type_liquid);
                }
                return "";
            case UNITS_STEPS:
                if (format == TYPE_FORMAT_FULL) {
                    return context.getString(R.string.type_step) + context.getString(R.string.add_string) + context.getString(R.string.number);
                } else if (format == TYPE_FORMAT_UNIT) {
                    return context.getString(R.string.number);
                } else if (format == TYPE_FORMAT_NAME) {
                    return context.getString(R.string.type_step);
                }
                return "";
            case UNITS_DISTANCE:
                if (format == TYPE_FORMAT_FULL) {
                    if (MainPreferences.getInstance(context).getDistanceType() == DISTANCE_TYPE_MILE) {
                        unitName = context.getString(R.string.mile);
                    } else if (MainPreferences.getInstance(context).getDistanceType() == DISTANCE_TYPE_KM) {
                        unitName = context.getString(R.string.km);
                    }
                    return context.getString(R.string.type_distance) + context.getString(R.string.add_string) + unitName;
                } else if (format == TYPE_FORMAT_UNIT) {
                    if (MainPreferences.getInstance(context).getDistanceType() == DISTANCE_TYPE_MILE) {
                        unitName = context.getString(R.string.mile);
                    } else if (MainPreferences.getInstance(context).getDistanceType() == DISTANCE_TYPE_KM) {
                        unitName = context.getString(R.string.km);
                    }
                    return unitName;
                } else if (format == TYPE_FORMAT_NAME) {
                    return context.getString(R.string.type_distance);
                }
                return "";
            case UNITS_LONG_DISTANCE:
                if (format == TYPE_FORMAT_FULL) {
                    if (MainPreferences.getInstance(context).getDistanceType() == DISTANCE_TYPE_MILE) {
                        unitName = context.getString(R.string.mile);
                    } else if (MainPreferences.getInstance(context).getDistanceType() == DISTANCE_TYPE_KM) {
                        unitName = context.getString(R.string.km);
                    }
                    return context.getString(R.string.type_long_distance) + context.getString(R.string.add_string) + unitName;
                } else if (format == TYPE_FORMAT_UNIT) {
                    if (MainPreferences.getInstance(context).getDistanceType() == DISTANCE_TYPE_MILE) {
                        unitName = context.getString(R.string.mile);
                    } else if (MainPreferences.getInstance(context).getDistanceType() == DISTANCE_TYPE_KM) {
                        unitName = context.getString(R.string.km);
                    }
                    return unitName;
                } else if (format == TYPE_FORMAT_NAME) {
                    return context.getString(R.string.type_long_distance);
                }
                return "";
            // Short distance also follows the height preference, but with feet or metres as the
            // unit.
            case UNITS_SHORT_DISTANCE:
                if (format == TYPE_FORMAT_FULL) {
                    if (MainPreferences.getInstance(context).getHeightType() == HEIGHT_TYPE_FOOT) {
                        unitName = context.getString(R.string.ft);
                    } else if (MainPreferences.getInstance(context).getHeightType() == HEIGHT_TYPE_CM) {
                        unitName = context.getString(R.string.m);
                    }
                    return context.getString(R.string.type_short_distance) + context.getString(R.string.add_string) + unitName;
                } else if (format == TYPE_FORMAT_UNIT) {
                    if (MainPreferences.getInstance(context).getHeightType() == HEIGHT_TYPE_FOOT) {
                        unitName = context.getString(R.string.ft);
                    } else if (MainPreferences.getInstance(context).getHeightType() == HEIGHT_TYPE_CM) {
                        unitName = context.getString(R.string.m);
                    }
                    return unitName;
                } else if (format == TYPE_FORMAT_NAME) {
                    return context.getString(R.string.type_short_distance);
                }
                return "";
            case UNITS_TIME:
                if (format == TYPE_FORMAT_FULL) {
                    return context.getString(R.string.type_time) + context.getString(R.string.add_string) + context.getString(R.string.time);
                } else if (format == TYPE_FORMAT_UNIT) {
                    return context.getString(R.string.time);
                } else if (format == TYPE_FORMAT_NAME) {
                    return context.getString(R.string.type_time);
                }
                return "";
            // The exercise unit is a composite, "set x repeat x" followed by the weight unit from
            // the weight preference.
            case UNITS_EXERCISE:
                if (format == TYPE_FORMAT_FULL) {
                    if (MainPreferences.getInstance(context).getWeightType() == WEIGHT_TYPE_POUND) {
                        unitName = context.getString(R.string.lbs);
                    } else if (MainPreferences.getInstance(context).getWeightType() == WEIGHT_TYPE_KG) {
                        unitName = context.getString(R.string.kg);
                    }
                    return context.getString(R.string.type_exercises) + context.getString(R.string.add_string) + context.getString(R.string.exercise_set) + " x " + context.getString(R.string.exercise_repeat) + " x " + unitName;
                } else if (format == TYPE_FORMAT_UNIT) {
                    if (MainPreferences.getInstance(context).getWeightType() == WEIGHT_TYPE_POUND) {
                        unitName = context.getString(R.string.lbs);
                    } else if (MainPreferences.getInstance(context).getWeightType() == WEIGHT_TYPE_KG) {
                        unitName = context.getString(R.string.kg);
                    }
                    return context.getString(R.string.exercise_set) + " x " + context.getString(R.string.exercise_repeat) + " x " + unitName;
                } else if (format == TYPE_FORMAT_NAME) {
                    return context.getString(R.string.type_exercises);
                }
                return "";
            // In NAME format the BMI type returns the BMI label rather than the weight type name
            // that FULL starts with.
            case UNITS_WEIGHT_AUTO_BMI:
                if (format == TYPE_FORMAT_FULL) {
                    return context.getString(R.string.type_weight) + context.getString(R.string.add_string) + context.getString(R.string.info_coefficient);
                } else if (format == TYPE_FORMAT_UNIT) {
                    return context.getString(R.string.info_coefficient);
                } else if (format == TYPE_FORMAT_NAME) {
                    return context.getString(R.string.label_bmi);
                }
                return "";
            case UNITS_STEPS_AUTO_DISTANCE:
                if (format == TYPE_FORMAT_FULL) {
                    if (MainPreferences.getInstance(context).getDistanceType() == DISTANCE_TYPE_MILE) {
                        unitName = context.getString(R.string.mile);
                    } else if (MainPreferences.getInstance(context).getDistanceType() == DISTANCE_TYPE_KM) {
                        unitName = context.getString(R.string.km);
                    }
                    return context.getString(R.string.type_distance) + context.getString(R.string.add_string) + unitName;
                } else if (format == TYPE_FORMAT_UNIT) {
                    if (MainPreferences.getInstance(context).getDistanceType() == DISTANCE_TYPE_MILE) {
                        return context.getString(R.string.mile);
                    } else if (MainPreferences.getInstance(context).getDistanceType() == DISTANCE_TYPE_KM) {
                        return context.getString(R.string.km);
                    }
                } else if (format == TYPE_FORMAT_NAME) {
                    return context.getString(R.string.type_distance);
                }
                return "";
            case UNITS_STEPS_AUTO_CALORIES:
                if (format == TYPE_FORMAT_FULL) {
                    return context.getString(R.string.type_calories) + context.getString(R.string.add_string) + context.getString(R.string.cal);
                } else if (format == TYPE_FORMAT_UNIT) {
                    return context.getString(R.string.cal);
                } else if (format == TYPE_FORMAT_NAME) {
                    return context.getString(R.string.type_calories);
                }
                return "";
            default:
                return "";
        }
    }

    /**
     * Unknown categories get the weight list. The returned array is the shared static field, not a
     * copy.
     */
    public static int[] getTypeIdsFromCategory(int category) {
        switch (category) {
            case MyApp.CATEGORY_WEIGHT:
                return UNITS_ARRAY_WEIGHT;
            case MyApp.CATEGORY_SIZE:
                return UNITS_ARRAY_SIZE;
            case MyApp.CATEGORY_PULSE:
                return UNITS_ARRAY_PULSE;
            case MyApp.CATEGORY_WATER:
                return UNITS_ARRAY_WATER;
            case MyApp.CATEGORY_STEP:
                return UNITS_ARRAY_STEP;
            case MyApp.CATEGORY_EXERCISE:
                return UNITS_ARRAY_EXERCISE;
            default:
                return UNITS_ARRAY_WEIGHT;
        }
    }

    /**
     * Requires exactly two-digit hours, minutes and seconds and three-digit milliseconds, as
     * "HH:MM:SS.mmm", with digits only. Ranges are not checked, so "99:99:99.999" passes.
     */
    public static boolean validateTime(String time) {
        Pattern pattern = Pattern.compile("[0-9][0-9]:[0-9][0-9]:[0-9][0-9]\\.[0-9][0-9][0-9]");
        Matcher matcher = pattern.matcher(time);
        return matcher.matches();
    }

    /**
     * The result is in milliseconds: "01:02:03.004" gives 3600000 + 120000 + 3000 + 4 = 3723004.
     * Under the validateTime shape the largest result is 362439999, which fits in an int. Text
     * without the "." or the two ":" separators throws IndexOutOfBoundsException.
     */
    public static int getSecondsFromString(String time) {
        ArrayList<String> parseArr = new ArrayList<String>(Arrays.asList(time.split("\\.")));
        ArrayList<String> timeArr = new ArrayList<String>(Arrays.asList(parseArr.get(0).split(":")));
        int hh = Integer.valueOf(timeArr.get(0)) * 60 * 60 * 1000;
        int mm = Integer.valueOf(timeArr.get(1)) * 60 * 1000;
        int ss = Integer.valueOf(timeArr.get(2)) * 1000;
        int mss = Integer.valueOf(parseArr.get(1));
        return hh + mm + ss + mss;
    }

    /**
     * A null or empty list gives an empty result.
     */
    public static ArrayList<String> integerListToStringList(ArrayList<Integer> intList) {
        ArrayList<String> result = new ArrayList<String>();
        if (canLoopList(intList)) {
            for (Integer value : intList) {
                result.add(Integer.toString(value));
            }
        }
        return result;
    }

    /**
     * Any entry that is not an int makes parseInt throw NumberFormatException, and the partial
     * result is lost. A null or empty list gives an empty result.
     */
    public static ArrayList<Integer> stringListToIntegerList(ArrayList<String> stringList) {
        ArrayList<Integer> result = new ArrayList<Integer>();
        if (canLoopList(stringList)) {
            for (String value : stringList) {
                result.add(Integer.parseInt(value));
            }
        }
        return result;
    }

    /**
     * Returns the text before the first "x": "12x3" gives "12", and text without an "x" is
     * returned whole.
     */
    public static String getFieldId(String fieldName) {
        ArrayList<String> parseArr = new ArrayList<String>(Arrays.asList(fieldName.split("x")));
        return parseArr.get(0);
    }

    /**
     * True only for a non-null list with at least one element.
     */
    public static boolean canLoopList(List<?> list) {
        if ((list != null) && (!list.isEmpty())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The first string is kept as is; every later one goes through firstToLower and follows the
     * delimiter. Example: "Weight" and "Body Fat" with ", " give "Weight, body fat". An empty list
     * gives "".
     */
    public static String stringListToString(ArrayList<String> stringList, String delimetr) {
        StringBuilder builder = new StringBuilder();
        boolean flag = true;
        for (String string : stringList) {
            if (flag) {
                flag = false;
                builder.append(string);
            } else
                builder.append(delimetr).append(TrackerLab.firstToLower(string));
        }
        return builder.toString();
    }

    /**
     * Copies the entries, sorts them by value in ascending order, and rebuilds a LinkedHashMap,
     * whose iteration order keeps that sort. Collections.sort is stable, so equal values keep the
     * order of the source map. Example: {a=3, b=1, c=2} becomes {b=1, c=2, a=3}. A null value
     * throws NullPointerException in compareTo. The source map is not modified.
     */
    public static <K extends Object, V extends Comparable<? super V>> Map<K, V> sortByValue(final Map<K, V> map) {
        List<Map.Entry<K, V>> list = new LinkedList<Map.Entry<K, V>>(map.entrySet());
        Collections.sort(list, new Comparator<Map.Entry<K, V>>() {
            public int compare(Map.Entry<K, V> o1, Map.Entry<K, V> o2) {
                return (o1.getValue()).compareTo(o2.getValue());
            }
        });
        Map<K, V> res = new LinkedHashMap<K, V>();
        for (Map.Entry<K, V> entry : list) {
            res.put(entry.getKey(), entry.getValue());
        }
        return res;
    }

    /**
     * Breaks milliseconds into hours, minutes, seconds and milliseconds, and joins only the
     * non-zero parts with single spaces. Example: 3723004 gives 1, 2, 3 and 4, each followed by
     * its resource label. Exactly 3600000 prints hours only. Zero returns "" at once, and negative
     * input also ends as "" because no part is above zero.
     */
    public static String formatTime(Context context, int ms) {
        String timeStr = "";

        if (ms == 0) return timeStr;

        //час
        int time_hh = ms / (60 * 60 * 1000);
        if (time_hh > 0) timeStr = Integer.toString(time_hh) + " " + context.getString(R.string.time_hh);
        //минута
        int time_mm = (ms % (60 * 60 * 1000)) / (60 * 1000);
        if (time_mm > 0) {
            if (!timeStr.equals("")) timeStr += " ";
            timeStr += Integer.toString(time_mm) + " " + context.getString(R.string.time_mm);
        }
        //секунда
        int time_ss = (ms % (60 * 1000)) / 1000;
        if (time_ss > 0) {
            if (!timeStr.equals("")) timeStr += " ";
            timeStr += Integer.toString(time_ss) + " " + context.getString(R.string.time_ss);
        }
        //милисекунда
        int time_ms = ms % 1000;
        if (time_ms > 0) {
            if (!timeStr.equals("")) timeStr += " ";
            timeStr += Integer.toString(time_ms) + " " + context.getString(R.string.time_ms);
        }

        return timeStr;
    }

    /**
     * Splits metres into whole feet and leftover inches. Example: 1.8 m gives 180 cm, then 5 ft;
     * 180 − 152.4 = 27.6 cm gives about 10.87 in, printed through dfInch. A zero part is left out,
     * so under one foot only inches show and 0 gives "".
     */
    public static String formatShortDistanceToFootInch(Context context, float mDistance, DecimalFormat dfFoot, DecimalFormat dfInch) {
        //перевод м. в дюймы и футы

        float cm = mDistance * 100;
        int foot = TrackerLab.cmToFoot(cm);
        float inch = TrackerLab.cmToInch(cm - TrackerLab.footToCm(foot, 0));

        String shortDistance = "";

        if (foot > 0) shortDistance = dfFoot.format(foot) + context.getString(R.string.foot);
        if (inch > 0) {
            if (!shortDistance.equals("")) shortDistance += " ";
            shortDistance += dfInch.format(inch) + context.getString(R.string.inch);
        }

        return shortDistance;
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package cannot be found, and that is
     * the only case mapped to false.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        boolean app_installed = false;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * Expects "HH:mm" and returns today at that time, with seconds and milliseconds zeroed;
     * "07:30" gives 07:30:00.000 today. The Calendar is lenient, so "25:00" becomes 01:00 the next
     * day. Text without ":" throws ArrayIndexOutOfBoundsException.
     */
    public static Calendar getTodayCalendarFromTimeString(String time) {
        String[] timeArr = time.split(":");
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeArr[0]));
        cal.set(Calendar.MINUTE, Integer.parseInt(timeArr[1]));
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    /**
     * "00" pads each field to two digits, so 7 and 5 give "07:05".
     */
    public static String getStringTimeFromCalendar(Calendar cal) {
        DecimalFormat df = new DecimalFormat(TIME_FORMAT);
        return df.format(cal.get(Calendar.HOUR_OF_DAY)) + ":" + df.format(cal.get(Calendar.MINUTE));
    }

    /**
     * Calendar.MONTH counts from 0, hence the +1, and the result reads "dd/MM/yyyy HH:mm". "00"
     * only sets a minimum width, so a four-digit year prints all its digits.
     */
    public static String getStringDateTimeFromCalendar(Calendar cal) {
        DecimalFormat df = new DecimalFormat(TIME_FORMAT);
        return df.format(cal.get(Calendar.DAY_OF_MONTH)) + "/" + df.format((cal.get(Calendar.MONTH) + 1)) + "/" + df.format(cal.get(Calendar.YEAR)) + " " + getStringTimeFromCalendar(cal);
    }

    /**
     * Chooses a plural form from the last digits: 1 gives single; 21 and 101 give endsOne; 2–4, 22
     * and 33 give endsFew; 11–14 and other endings give many, as do 0 and negatives.
     */
    public static String multiFormat(int val, String single, String many, String endsOne, String endsFew) {
        String strVal = Integer.toString(val);
        String strUnit;
        if (val > 1) {
            if (strVal.endsWith("1") && !strVal.endsWith("11")) {
                strUnit = endsOne;
            } else if ((strVal.endsWith("2") && !strVal.endsWith("12")) || (strVal.endsWith("3") && !strVal.endsWith("13")) || (strVal.endsWith("4") && !strVal.endsWith("14"))) {
                strUnit = endsFew;
            } else {
                strUnit = many;
            }
        } else if (val <= 0) {
            strUnit = many;
        } else {
            strUnit = single;
        }
        return strVal + " " + strUnit;
    }

    /**
     * Reads a time in the default locale's short localized form and returns "HH:mm". Null or empty
     * input gives null. Unparsable text throws DateTimeParseException, which is unchecked and not
     * caught here.
     */
    public static String storeTimeFormat(String timeStr) {
        String result = null;
        if (!TextUtils.isEmpty(timeStr)) {
            LocalTime localTime = LocalTime.parse(timeStr, DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT));
            result = localTime.format(DateTimeFormatter.ofPattern(STORE_TIME_FORMAT));
        }
        return result;
    }

    /**
     * java.time.LocalDate is written out in full because the Joda LocalDate is imported. The date
     * rules match storeTimeFormat: null or empty gives null, and bad text throws
     * DateTimeParseException.
     */
    public static String storeDateFormat(String dateStr) {
        String result = null;
        if (!TextUtils.isEmpty(dateStr)) {
            java.time.LocalDate localDate = java.time.LocalDate.parse(dateStr, DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT));
            result = localDate.format(DateTimeFormatter.ofPattern(STORE_DATE_FORMAT));
        }
        return result;
    }

    /**
     * The reverse of storeDateFormat: "yyyy-MM-dd" parts are read as numbers and printed in the
     * short localized form. Non-numeric parts throw NumberFormatException, and an impossible day
     * or month throws DateTimeException.
     */
    public static String localeDateFormat(String dateStr) {
        String[] dateArr = dateStr.split("\\-");
        java.time.LocalDate localDate = java.time.LocalDate.of(Integer.parseInt(dateArr[0]), Integer.parseInt(dateArr[1]), Integer.parseInt(dateArr[2]));
        return localDate.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT));
    }

    /**
     * Only the transport of the active network is checked: Wi-Fi or mobile, and on M and later
     * Wi-Fi or cellular. Other transports such as ethernet give false, and neither path tests
     * whether a host can be reached.
     */
    public static boolean isInternetConnection(Context context) {
        boolean result = false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // Before M only the legacy NetworkInfo API is used, and it must also report the
                // network as connected.
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                if (activeNetwork != null) {
                    result = activeNetwork.isConnected() &&
                            (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI ||
                                    activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE);
                }
            } else {
                Network network = cm.getActiveNetwork();
                if (network != null) {
                    NetworkCapabilities nwc = cm.getNetworkCapabilities(network);
                    // The network can drop between the two calls, and its capabilities are then null.
                    result = nwc != null && (nwc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                            nwc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI));
                }
            }
        }
        return result;
    }

    /**
     * Uses the default locale, whose display name is written in its own language, so its first
     * letter shows the script direction.
     */
    public static boolean isRTL() {
        return isRTL(Locale.getDefault());
    }

    /**
     * Only the first character of the display name is checked, for right-to-left or Arabic
     * right-to-left directionality. The name is rendered in the default display language, so the
     * result reflects the script of that rendering.
     */
    public static boolean isRTL(Locale locale) {
        final byte directionality = Character.getDirectionality(locale.getDisplayName()
                .charAt(0));
        return directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT ||
                directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC;
    }

    /**
     * applyDimension multiplies by the display density, and the cast truncates: 16 dp at density
     * 2.625 gives 42, and 10 dp at 1.5 gives 15.
     */
    public static int dpToPx(float dps, Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dps, context.getResources().getDisplayMetrics());
    }
}
