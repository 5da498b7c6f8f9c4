/*
 * Preference that stores a time of day as an "HH:mm" string and keeps the hour and minute cached
 * as ints for the picker. On attach it loads the persisted value or persists the XML default.
 * setValue formats, persists and summarises a new time, then reschedules the alarm named by its
 * alarmAction attribute.
 */
package com.soldevio.bodytracker.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.Preference;

import com.soldevio.bodytracker.R;
import com.soldevio.bodytracker.notification.AlarmReceiver;

import java.text.DecimalFormat;

public class TimePreference extends Preference {

    /**
     * Used when nothing has been persisted and no XML default is given.
     */
    private static final String DEFAULT_VALUE = "00:00";
    /**
     * Two-digit pattern, so 9 formats as "09".
     */
    private static final String TIME_FORMAT = "00";

    private int hour;
    private int minute;

    private String alarmAction;
    private DecimalFormat timeFormat;

    private Context mContext;

    public TimePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        timeFormat = new DecimalFormat(TIME_FORMAT);

        mContext = context;
    }

    public TimePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        timeFormat = new DecimalFormat(TIME_FORMAT);

        mContext = context;
    }

    public TimePreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Reads the alarmAction XML attribute, which chooses the alarm that setValue reschedules.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TimePreference, 0, 0);

        alarmAction = a.getString(R.styleable.TimePreference_alarmAction);

        a.recycle();

        timeFormat = new DecimalFormat(TIME_FORMAT);

        mContext = context;
    }

    public TimePreference(Context context) {
        super(context);

        timeFormat = new DecimalFormat(TIME_FORMAT);

        mContext = context;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The XML default is read as a plain "HH:mm" string.
        return a.getString(index);
    }

    /**
     * With a null default the stored string is used, or "00:00" if none is stored. A non-null
     * default is persisted if persistence is on. Either way the cached hour and minute are parsed
     * from the result.
     */
    @Override
    protected void onSetInitialValue(Object defaultValue) {
        String time;

        if (defaultValue == null) {
            time = getPersistedString(DEFAULT_VALUE);
        } else {
            time = defaultValue.toString();
            if (shouldPersist()) {
                persistString(time);
            }
        }

        this.hour = hourFromTime(time);
        this.minute = minuteFromTime(time);

        setSummary(time);
    }

    public String getTime() {
        return (String.valueOf(hour) + ":" + String.valueOf(minute));
    }

    /**
     * Updates the cache first, then asks any change listener. Only if the change is accepted are
     * the summary and stored string updated and the alarm rescheduled, e.g. (9, 5) is stored as
     * "09:05".
     */
    public void setValue(int hour, int minute) {
        this.hour = hour;
        this.minute = minute;

        String time = timeToString(hour, minute);

        if (callChangeListener(time)) {
            setSummary(time);
            persistString(time);

            if (alarmAction.equals("ALARM_ACTION_REMIND_SIZE")) {
                // This request code matches the one SettingsActivity uses to schedule and stop this
                // reminder.
                AlarmReceiver.scheduleAlarmNew(mContext, AlarmReceiver.ALARM_ACTION_REMIND_SIZE_ID, alarmAction, MainPreferences.getInstance(mContext).getNotificationTime());
            } else if (alarmAction.equals("ALARM_ACTION_REMIND_WATER")) {
                AlarmReceiver.scheduleAlarmWaterNew(mContext);
            }
        }
    }

    private String timeToString(int hour, int minute) {
        return timeFormat.format(hour) + ":" + timeFormat.format(minute);
    }

    /**
     * Takes the part before the colon, so "07:30" gives 7 and minuteFromTime gives 30. The input
     * must contain a colon and numeric parts.
     */
    private int hourFromTime(String time) {
        return Integer.parseInt(time.split(":")[0]);
    }

    private int minuteFromTime(String time) {
        return Integer.parseInt(time.split(":")[1]);
    }

    public int getHour() {
        return this.hour;
    }

    public int getMinute() {
        return this.minute;
    }

}
