/*
 * Schedules daily reminders through AlarmManager and turns each firing into a notification. A
 * body-size reminder uses a fixed request code, while water reminders fill a window between two
 * preference times at an hourly interval, numbered from 1. Every alarm is one-shot, so onReceive
 * re-arms the same id and time for the next day and then passes title, text and id to
 * NotificationService. Cancelling matches an alarm by its action plus request code, so both must
 * equal the ones used when scheduling.
 */
package com.soldevio.bodytracker.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.soldevio.bodytracker.MyApp;
import com.soldevio.bodytracker.R;
import com.soldevio.bodytracker.model.TrackerLab;
import com.soldevio.bodytracker.settings.MainPreferences;

import java.util.Calendar;

public class AlarmReceiver extends BroadcastReceiver {

    public static final int ALARM_ACTION_REMIND_SIZE_ID = 100;

    /**
     * FLAG_NO_CREATE returns the existing PendingIntent or null, so nothing is created just to be
     * cancelled. Extras play no part in PendingIntent matching, so this bare intent finds an alarm
     * scheduled with id and time extras when action and request code match.
     */
    public static void stopAlarmNew(Context context, String action, int id) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(action);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent;
        pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);

        if (pendingIntent != null) {
            am.cancel(pendingIntent);
            pendingIntent.cancel();
        }
    }

    public static void stopAlarmWaterNew(Context context) {
        // Clears request codes 0 through 24 inclusive, 25 in all. Code 0 is what onReceive falls
        // back to for a water alarm without a time, and scheduleAlarmWaterNew numbers its alarms
        // from 1.
        int numberOfIds = 24;

        for (int k = 0; k <= numberOfIds; k++) {
            AlarmReceiver.stopAlarmNew(context, "ALARM_ACTION_REMIND_WATER", k);
        }
    }

    public static void scheduleAlarmNew(Context context, int id, String action, String time) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(action);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent;
        // The old PendingIntent is cancelled first because, without FLAG_UPDATE_CURRENT,
        // getBroadcast would return the existing one with its old extras and the new time would be
        // lost.
        pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);


        if (pendingIntent != null) {
            am.cancel(pendingIntent);
            pendingIntent.cancel();
        }

        intent.setAction(action);
        intent.putExtra("id", id);
        intent.putExtra("time", time);
        pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_IMMUTABLE);
        final Calendar cal = TrackerLab.getTodayCalendarFromTimeString(time);
        // A time earlier than now moves 24 hours ahead. For example, 07:30 requested at 09:00
        // fires at 07:30 the next day, which is how onReceive's re-arm with the same time lands on
        // the following day.
        if (cal.before(Calendar.getInstance())) {
            cal.add(Calendar.HOUR_OF_DAY, 24);
        }

        {
            // From M, setExactAndAllowWhileIdle still fires in Doze. Lollipop uses an alarm-clock
            // alarm, KitKat uses setExact, and older versions use set, which is exact there. Each
            // is one-shot.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
            else
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AlarmManager.AlarmClockInfo alarmClockInfo = new AlarmManager.AlarmClockInfo(cal.getTimeInMillis(), pendingIntent);
                am.setAlarmClock(alarmClockInfo, pendingIntent);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                am.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
            else
                am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
        }
    }

    public static void scheduleAlarmWaterNew(Context context) {
        int id;

        Calendar calendarStart;
        Calendar calendarFinish;

        // when set, the finish time itself also gets an alarm
        boolean includeFinish = false;

        Calendar now = Calendar.getInstance();
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);

        calendarStart = getAlarmTime(now, MainPreferences.getInstance(context).getWaterNotificationStart());
        calendarFinish = getAlarmTime(now, MainPreferences.getInstance(context).getWaterNotificationFinish());
        int timeIntervalBetweenAlarms = MainPreferences.getInstance(context).getWaterNotificationTimes();

        // Start before finish keeps the finish alarm. Start after finish is an overnight window,
        // so finish moves to tomorrow and is kept: 22:00 to 02:00 every 2 hours gives 22:00, 00:00
        // and 02:00 as ids 1 to 3. Equal times span a full day with finish excluded, so 09:00 to
        // 09:00 every 6 hours gives 09:00, 15:00, 21:00 and 03:00.
        if (!calendarStart.before(calendarFinish)) {
            includeFinish = calendarStart.after(calendarFinish);
            calendarFinish.add(Calendar.HOUR_OF_DAY, 24);
        } else {
            includeFinish = true;
        }

        // Old water alarms are cleared first so a shorter window or longer interval leaves no
        // stale ids behind.
        AlarmReceiver.stopAlarmWaterNew(context);

        if (includeFinish) {
            id = 1;
            while (!calendarStart.after(calendarFinish)) {
                AlarmReceiver.scheduleAlarmNew(context, id, "ALARM_ACTION_REMIND_WATER", TrackerLab.getStringTimeFromCalendar(calendarStart));
                calendarStart.add(Calendar.HOUR, timeIntervalBetweenAlarms);
                id++;
            }
        } else {
            id = 1;
            while (calendarStart.before(calendarFinish)) {
                AlarmReceiver.scheduleAlarmNew(context, id, "ALARM_ACTION_REMIND_WATER", TrackerLab.getStringTimeFromCalendar(calendarStart));
                calendarStart.add(Calendar.HOUR, timeIntervalBetweenAlarms);
                id++;
            }
        }
    }

    /**
     * Returns now's date at the hour and minute of an "H:M" string, with seconds and millis
     * zeroed. A string without a colon, or with non-numeric parts, throws.
     */
    private static Calendar getAlarmTime(Calendar now, String hourMinute) {
        final String[] parts = hourMinute.split(":");
        final Calendar alarm;
        alarm = Calendar.getInstance();
        alarm.set(Calendar.YEAR, now.get(Calendar.YEAR));
        alarm.set(Calendar.MONTH, now.get(Calendar.MONTH));
        alarm.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH));
        alarm.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0]));
        alarm.set(Calendar.MINUTE, Integer.parseInt(parts[1]));
        alarm.set(Calendar.SECOND, 0);
        alarm.set(Calendar.MILLISECOND, 0);
        return alarm;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String text;
        String comment;
        Intent intentService;

        // A reminder that is off is not re-armed, which ends its chain.
        if (intent.getAction().equals("ALARM_ACTION_REMIND_SIZE")
                ? !(MainPreferences.getInstance(context).getNotificationEnable())
                : !(MainPreferences.getInstance(context).getWaterNotificationEnable()))
            return;

        int type = MyApp.getCategoryType();

        if (intent.getAction().equals("ALARM_ACTION_REMIND_SIZE")) {

            // The time comes from scheduleAlarmNew's extras, with the preference as a fallback.
            // The alarm is re-armed before the weekday check, so the chain keeps running through
            // days on which no notification is shown.
            String time = intent.getExtras().getString("time");
            if (time == null)
                time = MainPreferences.getInstance(context).getNotificationTime();
            AlarmReceiver.scheduleAlarmNew(context, ALARM_ACTION_REMIND_SIZE_ID,
                    "ALARM_ACTION_REMIND_SIZE", time);

            if (MainPreferences.getInstance(context).isNotificationDay(Calendar.getInstance().get(Calendar.DAY_OF_WEEK))) {
                intentService = new Intent(context, NotificationService.class);
                intentService.setAction("ALARM_ACTION_REMIND_SIZE");
                intentService.putExtra("id", ALARM_ACTION_REMIND_SIZE_ID);
                intentService.putExtra("type", type);
                text = MyApp.getAppTitle(context, type);
                comment = context.getString(R.string.notify_text);
                intentService.putExtra("title", text);
                intentService.putExtra("comment", comment);
                // From O, a background start must use startForegroundService; NotificationService
                // calls startForeground in onCreate to meet that requirement.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intentService);
                } else {
                    context.startService(intentService);
                }
            }

        } else if (intent.getAction().equals("ALARM_ACTION_REMIND_WATER")) {

            int id = intent.getExtras().getInt("id");
            String time = intent.getExtras().getString("time");
            // Without a time extra, the alarm is re-armed under id 0 at the current minute, so it
            // repeats daily from now; stopAlarmWaterNew clears id 0 as well.
            if (time == null) {
                id = 0;
                Calendar now = Calendar.getInstance();
                now.set(Calendar.SECOND, 0);
                now.set(Calendar.MILLISECOND, 0);
                time = TrackerLab.getStringTimeFromCalendar(now);
            }
            AlarmReceiver.scheduleAlarmNew(context, id, "ALARM_ACTION_REMIND_WATER", time);

            intentService = new Intent(context, NotificationService.class);
            intentService.setAction("ALARM_ACTION_REMIND_WATER");
            // The alarm id doubles as the notification id, so each water slot replaces only its
            // own earlier notification.
            intentService.putExtra("id", id);
            intentService.putExtra("type", MyApp.CATEGORY_WATER);
            text = context.getString(R.string.category_water);
            comment = context.getString(R.string.notify_water_text);
            intentService.putExtra("title", text);
            intentService.putExtra("comment", comment);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intentService);
            } else {
                context.startService(intentService);
            }

        }

    }

}
