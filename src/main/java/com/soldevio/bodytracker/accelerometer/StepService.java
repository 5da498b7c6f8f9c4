/*
 * Counts steps from the accelerometer and shows the running daily total in an ongoing
 * notification. Sensor events go to a StepDetector, which calls StepDisplayer.onStep; the
 * displayer updates the stored count and calls mStepListener, which rebuilds the notification
 * text. A screen-off receiver replaces the wake lock and, unless aggressive waking is on,
 * re-registers the detector. Bound clients reach the instance through StepBinder to reload
 * sensitivity or push a reset value.
 */
package com.soldevio.bodytracker.accelerometer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.soldevio.bodytracker.MainActivity;
import com.soldevio.bodytracker.R;
import com.soldevio.bodytracker.model.TrackerLab;
import com.soldevio.bodytracker.settings.MainPreferences;

import java.text.DecimalFormat;

public class StepService extends Service {
    /**
     * Used by startForeground, by every notify and by the cancel, so all of them address the same
     * notification.
     */
    private final int NOTIFICATION_ID = 200;
    private static final String TAG = "MYAPP:TRACKER_TAG";

    private SensorManager mSensorManager;
    private Sensor mSensor;
    private StepDetector mStepDetector;
    private StepDisplayer mStepDisplayer;

    private final IBinder mBinder = new StepBinder();

    private PowerManager.WakeLock wakeLock;
    private NotificationManagerCompat nm;
    private Notification notification;
    private NotificationCompat.Builder builder;
    private DecimalFormat fullFormat;

    @Override
    public void onCreate() {
        super.onCreate();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "CHANNEL_STEP_ID";
            NotificationChannel notificationChannel = new NotificationChannel(
                    CHANNEL_ID, getString(R.string.default_notification_step_id),
                    NotificationManager.IMPORTANCE_HIGH);

            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);

            // Started under NOTIFICATION_ID, so the step updates replace this empty notification.
            startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID).build());
        }

        // Prints up to two fraction digits and drops trailing zeros, e.g. 3.5 shows as "3.5" and
        // 2.0 as "2".
        fullFormat = new DecimalFormat("########0.##");

        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        registerReceiver(mReceiver, filter);

        // Called with false, so no earlier lock is released and the detector is not touched;
        // wakeLock is non-null from here on, which onDestroy relies on.
        acquireWakeLock(false);

        // Must run before registerDetector, because sendNotification does nothing while builder is
        // null and the initial count would not be shown.
        initNotification();
        registerDetector();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelNotification();
        unregisterReceiver(mReceiver);
        unregisterDetector();

        if (wakeLock.isHeld())
            wakeLock.release();

        super.onDestroy();
    }

    private void registerDetector() {
        // Each call builds a new detector and displayer; the screen-off path calls this again
        // after unregistering the old detector.
        mStepDetector = new StepDetector();
        mStepDetector.setSensitivity(MainPreferences.getInstance(this).getSensitivityValue());

        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mSensorManager.registerListener(mStepDetector, mSensor, SensorManager.SENSOR_DELAY_NORMAL);

        mStepDisplayer = new StepDisplayer(this);
        mStepDisplayer.addListener(mStepListener);
        // Shows today's stored count right away instead of waiting for the first step.
        sendNotification(mStepDisplayer.getCurrentSteps(TrackerLab.todayDateToStore()));

        // Hooked up last, so steps reach the displayer only once its notification listener is in
        // place.
        mStepDetector.addStepListener(mStepDisplayer);
    }

    private void unregisterDetector() {
        mSensorManager.unregisterListener(mStepDetector);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Returned from onBind so a bound client in the same process can call reloadSettings and
     * resetValues on this instance.
     */
    public class StepBinder extends Binder {
        public StepService getService() {
            return StepService.this;
        }
    }

    public interface ICallback {
        void stepsChanged(int value);
    }

    private StepDisplayer.Listener mStepListener = new StepDisplayer.Listener() {
        @Override
        public void stepsChanged(int value) {
            sendNotification(value);
        }
    };

    public void reloadSettings() {
        // Only changes sensitivity on the current detector; the preference is read again each time
        // registerDetector builds a new one.
        if (mStepDetector != null)
            mStepDetector.setSensitivity(MainPreferences.getInstance(this).getSensitivityValue());
    }

    public void resetValues(int value) {
        // Only updates the listeners, i.e. the notification; nothing is written through the
        // content resolver here.
        mStepDisplayer.setSteps(value);
    }

    /**
     * Replaces the wake lock: with aggressive waking it takes a dim-screen lock that also wakes
     * the device, otherwise a partial lock that keeps only the CPU running. On screen-off the held
     * lock is released first, and without aggressive waking the detector is unregistered and then
     * rebuilt after the new lock is taken.
     */
    private void acquireWakeLock(boolean isScreenOff) {
        boolean wakeAggressively = MainPreferences.getInstance(this).getWakeAggressively();
        if (isScreenOff) {
            if (!wakeAggressively)
                unregisterDetector();

            if (wakeLock.isHeld())
                wakeLock.release();
        }

        int flags = PowerManager.PARTIAL_WAKE_LOCK;
        if (wakeAggressively)
            flags = PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP;

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(flags, TAG);
        // A freshly created lock is not held yet, so this acquires it on every call; without a
        // timeout it stays held until the next screen-off or onDestroy releases it.
        if (!wakeLock.isHeld())
            wakeLock.acquire();

        if (isScreenOff && !wakeAggressively)
            registerDetector();
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
                acquireWakeLock(true);
        }
    };

    private void initNotification() {
        nm = NotificationManagerCompat.from(this);
        Intent notificationIntent = new Intent(this, MainActivity.class);

        // FLAG_IMMUTABLE exists from API 23; earlier versions get no flags.
        int flag = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            flag = PendingIntent.FLAG_IMMUTABLE;

        PendingIntent appIntent = PendingIntent.getActivity(this, 0, notificationIntent, flag);

        // The channel id must match the one created in onCreate for the notification to show on
        // API 26 and later.
        this.builder = new NotificationCompat.Builder(getApplicationContext(), "CHANNEL_STEP_ID")
                .setContentText(getString(R.string.category_step))
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setAutoCancel(false)
                .setSmallIcon(R.drawable.ic_foot_white_24dp)
                .setContentIntent(appIntent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("CHANNEL_STEP_ID");
        }
    }

    private void sendNotification(int value) {
        // builder is null until initNotification runs, so calls made before that show nothing.
        if (this.builder != null) {
            String result = TrackerLab.multiFormat(value, getString(R.string.step), getString(R.string.steps),
                    getString(R.string.steps_ex_1), getString(R.string.steps_ex_2));

            if (MainPreferences.getInstance(this).getPedometerDistance()) {
                float distance = TrackerLab.getDistance(value, MainPreferences.getInstance(this).getStepValue());
                String suffix;
                // A distance type of 0 shows miles, converted from the kilometre result; any other
                // value keeps kilometres.
                if (MainPreferences.getInstance(this).getDistanceType() == 0) {
                    distance = TrackerLab.kmToMile(distance);
                    suffix = getString(R.string.mile);
                } else {
                    suffix = getString(R.string.km);
                }
                result += ", " + fullFormat.format(distance) + " " + suffix;
            }

            if (MainPreferences.getInstance(this).getPedometerCalories()) {
                int calories = TrackerLab.getCalories(value, MainPreferences.getInstance(this).getStepValue(),
                        MainPreferences.getInstance(this).getHeightValue(), MainPreferences.getInstance(this).getSex());
                // calories is an int, so the two-digit pattern prints it without a fraction.
                result += ", " + fullFormat.format(calories) + " " + getString(R.string.cal);
            }

            this.builder.setContentTitle(result);

            this.notification = this.builder.build();

            // FLAG_NO_CLEAR keeps the notification from being removed by the user's clear-all
            // action.
            this.notification.flags = this.notification.flags | Notification.FLAG_NO_CLEAR;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager = (NotificationManager) getApplicationContext()
                        .getSystemService(Context.NOTIFICATION_SERVICE);

                notificationManager.notify(NOTIFICATION_ID, this.notification);
            } else {
                NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, this.notification);
            }
        }
    }

    private void cancelNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopSelf();
        }

        if (nm != null) {
            // nm is set to null so a second call does not cancel again.
            nm.cancel(NOTIFICATION_ID);
            nm = null;
        }
    }
}
