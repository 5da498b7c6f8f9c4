/*
 * Posts one reminder notification for each start, built from the id, title, comment and action
 * extras that AlarmReceiver sends, then stops itself. On O and later, onCreate registers the
 * high-importance channel the notification uses. It also enters the foreground with an empty
 * placeholder notification, as startForegroundService requires. onStartCommand then builds and
 * posts the real notification.
 */
package com.soldevio.bodytracker.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.soldevio.bodytracker.MainActivity;
import com.soldevio.bodytracker.R;

public class NotificationService extends Service {
    @Override
    public void onCreate() {
        super.onCreate();

        // From Android O, notifications need a channel, and a service started through
        // startForegroundService must call startForeground promptly or the system stops the app.
        // The foreground id is the current time modulo 10000 plus 10000, so it falls in 10000 to
        // 19999: never 0, which startForeground refuses, nor a reminder's or the pedometer's id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            String channelID = "CHANNEL_MAIN_ID";
            String title = getString(R.string.default_notification_channel_id);
            NotificationChannel notificationChannel = new NotificationChannel(
                    channelID,
                    title,
                    importance
            );
            notificationChannel.enableLights(true);
            notificationChannel.enableVibration(true);
            notificationChannel.setLightColor(Color.GREEN);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
            startForeground((int) (System.currentTimeMillis() % 10000) + 10000, new NotificationCompat.Builder(getApplicationContext(), channelID).build());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startNotification(intent);
        // Not sticky, because every start carries its own extras and the service has nothing to do
        // without them.
        return START_NOT_STICKY;
    }

    private void startNotification(Intent intent) {
        // The id becomes the notification id, so a later post with the same id replaces the
        // earlier one. When the extra is absent, 0 is used.
        int id = intent.getIntExtra("id", 0);
        String title = intent.getStringExtra("title");
        String comment = intent.getStringExtra("comment");

        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent contentIntent;
        // FLAG_IMMUTABLE exists only from M, so older versions pass no flags. Tapping the
        // notification opens MainActivity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            contentIntent = PendingIntent.getActivity(this, 0,
                    notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        else
            contentIntent = PendingIntent.getActivity(this, 0,
                    notificationIntent, 0);

        // Max priority and the alarm category decide how the notification is shown before O; from
        // O onward, the channel's importance decides instead.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "CHANNEL_MAIN_ID")
                .setContentTitle(title).setContentText(comment).setAutoCancel(true)
                .setCategory(Notification.CATEGORY_ALARM)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentIntent(contentIntent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            builder.setChannelId("CHANNEL_MAIN_ID");

        // The action picks the drawable used for both the small and the large icon.
        if (intent.getAction().equals("ALARM_ACTION_REMIND_SIZE")) {
            builder.setSmallIcon(R.drawable.ic_trending_up_white_24dp);
            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_trending_up_white_24dp));
        } else if (intent.getAction().equals("ALARM_ACTION_REMIND_WATER")) {
            builder.setSmallIcon(R.drawable.ic_water_empty_white_24dp);
            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_water_empty_white_24dp));
        }

        Notification notification = builder.build();
        // Defaults and flags are set on the built Notification, which versions before O use for
        // sound, vibration, lights and dismissal on tap.
        notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(id, notification);
            // The service stops after each post. Once it stops, the foreground placeholder from
            // onCreate goes away, while the posted notification, under its own id, remains.
            stopSelf();
        } else {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            notificationManager.notify(id, notification);
            stopSelf();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }
}
