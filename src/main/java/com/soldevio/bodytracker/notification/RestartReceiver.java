/*
 * Rebuilds both reminder alarm chains from current preferences. When the pedometer is enabled and
 * its service isn't running, it also starts that service, in foreground form from O. Both chains
 * are armed even when their reminders are disabled; AlarmReceiver.onReceive then drops such an
 * alarm without re-arming it.
 */
package com.soldevio.bodytracker.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.soldevio.bodytracker.MainActivity;
import com.soldevio.bodytracker.accelerometer.StepService;
import com.soldevio.bodytracker.settings.MainPreferences;

public class RestartReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        AlarmReceiver.scheduleAlarmNew(context, AlarmReceiver.ALARM_ACTION_REMIND_SIZE_ID, "ALARM_ACTION_REMIND_SIZE",
                MainPreferences.getInstance(context).getNotificationTime());
        AlarmReceiver.scheduleAlarmWaterNew(context);

        if (MainPreferences.getInstance(context).getPedometerEnable()) {
            // Checked first so a step service that is already running is not started a second
            // time.
            if (!MainActivity.isServiceRunning(context, StepService.class)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(new Intent(context, StepService.class));
                } else {
                    context.startService(new Intent(context, StepService.class));
                }
            }
        }
    }

}
