/*
 * Runs the pedometer and the camera pulse meter end to end. Made-up accelerometer events sent
 * through the shadow SensorManager reach StepService. The checks cover the step value it stores as
 * field 14 and its notification, id 200, then the step screen with its sensitivity bar, reset
 * dialog, restart after boot and switch-off. For the pulse meter, NV21 preview frames of a chosen
 * brightness go through the shadow Camera. The rate it measures returns to the entry screen as an
 * activity result and is stored as field 11. The helpers keep one sensor clock across bursts and
 * play the system's part in starting and binding the service.
 */
package com.soldevio.bodytracker;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.PowerManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.TestBilling;
import com.soldevio.bodytracker.accelerometer.StepService;
import com.soldevio.bodytracker.model.TrackerLab;
import com.soldevio.bodytracker.provider.ContractClass;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.IntUnaryOperator;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The pedometer (accelerometer readings through StepService) and the camera pulse meter. The pulse meter times
 * its frames with System.currentTimeMillis, which Robolectric moves with its clock only in instrumented classes.
 */
@Config(instrumentedPackages = "com.soldevio.bodytracker.HeartRateActivity")
public class SensorJobsTest extends AppTest {

    private SensorManager sensors;
    private Sensor accelerometer;
    /**
     * Sensor timestamps in nanoseconds. The field lives for the whole test, so each walk continues
     * where the last ended and timestamps never go back.
     */
    private long sensorTime = 1_000_000_000L;

    @Before
    public void phone() {
        sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        // Registered before every test so the service finds an accelerometer when it asks the
        // SensorManager.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
    }

    /** Accelerometer readings at 50 a second: two steps a second, each a swing of the given amplitude. */
    private void walk(float amplitude, int seconds) {
        // 50 readings per second, so walk(3f, 10) sends 500 readings 20 ms apart.
        for (int i = 0; i < seconds * 50; i++) {
            sensorTime += 20_000_000L;
            // z swings around gravity with a period of 25 readings, half a second, which makes two
            // swings a second. Ten seconds at amplitude 3 give the 20 steps the first test
            // expects; x and y stay fixed.
            float z = (float) (SensorManager.GRAVITY_EARTH + amplitude * Math.sin(2 * Math.PI * i / 25));
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[]{0.4f, 0.3f, z}).setTimestamp(sensorTime).build());
        }
    }

    /** The text of a view that a loader fills: its query runs on a background thread, so this waits for it. */
    private static String shown(Activity activity, int id, String expected) throws InterruptedException {
        // Polls up to 500 times, 10 ms apart, so about 5 s. It then returns whatever is shown, so
        // a failing assertion reports the actual text.
        for (int i = 0; i < 500 && !expected.equals(text(activity, id)); i++) {
            Thread.sleep(10);
            idle();
        }
        return text(activity, id);
    }

    private static String stored(String fieldId) {
        // Today's value of one field. Returns null when there is no row for it.
        Cursor cursor = app().getContentResolver().query(ContractClass.Values.CONTENT_URI, null, null,
                new String[]{TrackerLab.todayDateToStore(), fieldId}, null);
        String value = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex("field_value")) : null;
        cursor.close();
        return value;
    }

    private static String stepsNotification() {
        // Returns null once the service has removed its notification or never posted it.
        Notification notification = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(200);
        return notification == null ? null : shadowOf(notification).getContentTitle().toString();
    }

    private static String steps(String count, String km, String cal) {
        // The notification title: count, distance and calories, each followed by its unit string.
        return count + " " + app().getString(R.string.steps) + ", " + km + " " + app().getString(R.string.km) + ", "
                + cal + " " + app().getString(R.string.cal);
    }

    /** Main screen, drawer, Settings, then a tap on the pedometer switch. */
    private static void switchPedometer() {
        MainActivity main = mainScreen();
        click(main, R.id.drawer_item_settings);
        RecyclerView list = next(main).findViewById(R.id.recycler_view);
        // Only rows laid out in the RecyclerView are children, so the switch must be among the
        // visible rows. Its click flips the stored preference.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (app().getString(R.string.pref_pedometer_enable_title).equals(text(row, android.R.id.title))) {
                row.performClick();
            }
        }
        idle();
    }

    /** Runs the service the app asked to start, as the system would: running, and bound to whoever binds. */
    private static ServiceController<StepService> runStartedService() {
        // Takes the start request off the queue, so each call needs a fresh request from the app.
        Intent intent = shadowOf(app()).getNextStartedService();
        assertEquals(StepService.class.getName(), intent.getComponent().getClassName());
        // Flags 0 and start id 1, as a first start would get.
        ServiceController<StepService> service = Robolectric.buildService(StepService.class, intent).create()
                .startCommand(0, 1);
        // Lists the service as running in ActivityManager, for code that asks whether it already
        // runs. The reboot step empties this list again.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = intent.getComponent();
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        // A later bindService to StepService receives the binder of this very instance.
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), StepService.class), service.get().onBind(intent));
        return service;
    }

    private static void unlock() {
        // The product id is the package name and the monthly subscription string joined by a dot.
        // Without it the step button opens PremiumActivity, as the second test shows.
        TestBilling.subscribe(app().getPackageName() + "." + app().getString(R.string.subscription_monthly));
    }

    @Test
    public void pedometerCountsStepsShowsThemAndFollowsItsSwitch() throws Exception {
        switchPedometer();
        ServiceController<StepService> service = runStartedService();
        assertEquals(steps("0", "0", "0"), stepsNotification());
        // A 0.05 swing is too small to count, so no value is stored for today.
        walk(0.05f, 5);
        assertNull(stored("14"));
        walk(3f, 10);
        assertEquals("20", stored("14"));
        // 20 steps at the default 70 cm stride make 1400 cm, 0.014 km. The notification shows that
        // to two places as 0.01; the screen below shows 0.014.
        assertEquals(steps("20", "0.01", "1"), stepsNotification());

        // the step screen, from the button menu of an unlocked app
        unlock();
        MainActivity main = mainScreen();
        click(main, R.id.fab_menu);
        click(main, R.id.fab_step);
        UpdateStepActivity screen = next(main);
        assertEquals(app().getString(R.string.pedometer_on), screen.toolBarTitle.getText().toString());
        assertEquals("20", shown(screen, R.id.viewStep, "20"));
        assertEquals("0.014", text(screen, R.id.viewDistance));
        assertEquals("1", text(screen, R.id.viewCalories));
        // The sensitivity bar starts at 50.
        assertEquals("50", text(screen, R.id.viewSensitivity));

        // sensitivity: small swings count only at the top of the scale, walking counts none at its bottom
        SeekBar sensitivity = screen.findViewById(R.id.seekBar);
        walk(0.5f, 5);
        sensitivity.setProgress(100);
        walk(0.5f, 5);
        sensitivity.setProgress(0);
        walk(3f, 5);
        // Only one of the three bursts counted: the 0.5 swings at 100, ten steps in 5 s. That
        // takes the count from 20 to 30, while the 0.5 swings at 50 and the strong walk at 0 added
        // none.
        assertEquals("30", shown(screen, R.id.viewStep, "30"));
        assertEquals("0", text(screen, R.id.viewSensitivity));

        shadowOf(screen).clickMenuItem(R.id.action_menu_delete);
        // In the reset dialog btn_2 confirms. The other test presses btn_1, which keeps the value.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_2).performClick();
        idle();
        assertNull(stored("14"));
        assertEquals("0", shown(screen, R.id.viewStep, "0"));
        assertEquals(steps("0", "0", "0"), stepsNotification());

        // a reboot starts it again
        service.destroy();
        // Clears the running list, so the boot receiver sees no service running and asks for a new
        // start.
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.emptyList());
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        service = runStartedService();

        // turned off: the service stops, and with it the counting and its notification
        switchPedometer();
        // The second click on the switch turns it off, which asks for the service to stop.
        // Destroying it then unregisters its sensor listener and takes its notification away.
        assertFalse(prefs().getPedometerEnable());
        assertEquals(StepService.class.getName(),
                shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        assertNull(stepsNotification());
    }

    @Test
    public void stepScreenIsLockedForFreeUsersResetCanBeCancelledAndBootLeavesAnOffPedometer() throws Exception {
        MainActivity main = mainScreen();
        click(main, R.id.fab_menu);
        click(main, R.id.fab_step);
        // Without a subscription the step button leads to PremiumActivity instead of the step
        // screen.
        assertEquals(PremiumActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        // The pedometer was never switched on, so a boot starts no service.
        assertNull(shadowOf(app()).getNextStartedService());

        // Category 4 holds the step field 14, here with 1234 for today.
        storeValue(TrackerLab.todayDateToStore(), 14, "1234", 4);
        UpdateStepActivity screen = launch(new Intent(app(), UpdateStepActivity.class)
                .putExtra("date", TrackerLab.todayDateToStore()));
        assertEquals("1234", shown(screen, R.id.viewStep, "1234"));
        shadowOf(screen).clickMenuItem(R.id.action_menu_delete);
        // btn_1 cancels the reset, so the stored value stays.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_1).performClick();
        idle();
        assertEquals("1234", stored("14"));
    }

    /** Main screen, button menu, pulse: today's entry screen, run so that it can be paused and resumed. */
    private static ActivityController<UpdateActivity> pulseEntry() {
        MainActivity main = mainScreen();
        click(main, R.id.fab_menu);
        click(main, R.id.fab_pulse);
        // Built with a controller, not launched, so the tests can pause the entry screen while the
        // meter runs and resume it after.
        ActivityController<UpdateActivity> entry = Robolectric.buildActivity(UpdateActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        idle(1000);
        return entry;
    }

    /** Opens the pulse meter that the entry screen asked for; the system then creates its preview surface. */
    private static ActivityController<HeartRateActivity> pulseMeter(ActivityController<UpdateActivity> entry) {
        // The request the entry screen made for a result, which the meter receives as its starting
        // intent.
        Intent request = shadowOf(entry.get()).getNextStartedActivityForResult().intent;
        assertEquals(HeartRateActivity.class.getName(), request.getComponent().getClassName());
        // Paused as the system would when the meter covers it. The pulse test resumes it after
        // handing over the result.
        entry.pause();
        ActivityController<HeartRateActivity> meter = Robolectric.buildActivity(HeartRateActivity.class, request).setup();
        ShadowSurfaceView.FakeSurfaceHolder holder =
                shadowOf((SurfaceView) meter.get().findViewById(R.id.preview)).getFakeSurfaceHolder();
        // A fake surface holder does not call its callbacks by itself. This sends surfaceCreated
        // to each and then a 1080 by 1920 size change, the order a real surface goes through.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(0, 1080, 1920);
        return meter;
    }

    /** Preview frames at 25 a second from a lens covered by a finger: NV21, the brightness of frame i given. */
    private static void film(int frames, IntUnaryOperator luma) throws Exception {
        // The camera sits in a static field of the activity, so it is read by reflection with a
        // null instance.
        Field field = HeartRateActivity.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(null);
        Camera.Size size = camera.getParameters().getPreviewSize();
        for (int i = 0; i < frames; i++) {
            // An NV21 frame holds width × height luma bytes followed by half as many interleaved
            // chroma bytes, hence three halves.
            byte[] frame = new byte[size.width * size.height * 3 / 2];
            Arrays.fill(frame, 0, size.width * size.height, (byte) luma.applyAsInt(i));
            // 128 is the zero point of the U and V bytes, so each pixel's red level equals the
            // luma given for that frame.
            Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
            shadowOf(camera).invokePreviewCallback(frame);
            // 40 ms of clock per frame: 1000 / 25 = 40.
            idle(40);
        }
    }

    private static View overlay(HeartRateActivity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // The tutorial overlay is added as the decor view's last child. Null means it has been
        // closed.
        View last = decor.getChildAt(decor.getChildCount() - 1);
        return last instanceof MaterialShowcaseView ? last : null;
    }

    @Test
    public void pulseMeterCountsBeatsInCameraFramesAndTheEntryScreenStoresThePulse() throws Exception {
        ShadowChoreographer.setPaused(true);
        // Granted beforehand, so the entry screen opens the meter without asking; the next test
        // covers the request.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<UpdateActivity> entry = pulseEntry();
        click(entry.get(), R.id.btnAddHeartRate);
        ActivityController<HeartRateActivity> meter = pulseMeter(entry);
        HeartRateActivity heart = meter.get();
        idle(1000);
        // The tutorial has two steps: a tap moves it from the heart rate title to the done title,
        // and a second tap closes it.
        assertEquals(app().getString(R.string.tutorial_heart_rate_title), text(overlay(heart), R.id.tv_title));
        overlay(heart).performClick();
        idle();
        assertEquals(app().getString(R.string.tutorial_done_title), text(overlay(heart), R.id.tv_title));
        overlay(heart).performClick();
        idle();
        assertNull(overlay(heart));

        // the screen stays bright while the finger is on the lens
        PowerManager.WakeLock screen = ReflectionHelpers.getStaticField(HeartRateActivity.class, "wakeLock");
        assertTrue(screen.isHeld());
        // mFlags is the lock's private flag field; it must be exactly the bright-screen kind.
        assertEquals(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, (int) ReflectionHelpers.getField(screen, "mFlags"));
        // 60 beats a minute: the red level rises and falls once a second, for the 30.5 s of a measurement
        film(32 * 25, i -> 214 + (int) Math.round(3 * Math.sin(2 * Math.PI * i / 25)));
        // 32 × 25 = 800 frames, 32 s of film, longer than the measurement. Brightness 214 ± 3 with
        // a period of 25 frames is one beat a second, and the check allows 60 ± 3.
        String pulse = text(heart.getWindow().getDecorView(), R.id.textAverageHeartRate);
        assertEquals(60, Integer.parseInt(pulse), 3);
        click(heart, R.id.fab_done);
        assertTrue(heart.isFinishing());
        // Robolectric does not deliver the result on its own, so the meter's result code and
        // intent are passed to the entry screen by hand before the meter is torn down and the
        // entry screen resumed.
        shadowOf(entry.get()).receiveResult(heart.getIntent(), shadowOf(heart).getResultCode(),
                shadowOf(heart).getResultIntent());
        meter.pause().stop().destroy();
        entry.resume();
        idle();
        assertEquals(pulse, text(entry.get().getWindow().getDecorView(), R.id.edit_text_field));
        click(entry.get(), R.id.fab_done);
        // The value the meter found is what the entry screen shows and then stores for field 11.
        assertEquals(pulse, stored("11"));
    }

    @Test
    public void pulseMeterWaitsForTheCameraPermissionAndGivesNoValueWithoutABeat() throws Exception {
        ShadowChoreographer.setPaused(true);
        ActivityController<UpdateActivity> entry = pulseEntry();
        click(entry.get(), R.id.btnAddHeartRate);
        assertEquals(Manifest.permission.CAMERA,
                shadowOf(entry.get()).getLastRequestedPermission().requestedPermissions[0]);
        // The permission request appears both as the last requested permission and as a started
        // activity with the request-permissions action.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS,
                shadowOf(entry.get()).getNextStartedActivityForResult().intent.getAction());
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        // Request code 1 is the one the entry screen answers by opening the meter.
        entry.get().onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        HeartRateActivity heart = pulseMeter(entry).get();
        idle(1000);
        // Back closes the tutorial, not the screen
        heart.onBackPressed();
        assertNull(overlay(heart));
        // Back only closed the tutorial; the meter stays open.
        assertFalse(heart.isFinishing());

        // a steady red: a finger on the lens, but no pulse in it
        film(15 * 25, i -> 214);
        // 15 × 25 = 375 frames of a steady 214 contain no swing to count. Done then shows the
        // correct_fields toast and the meter stays open.
        click(heart, R.id.fab_done);
        assertEquals(app().getString(R.string.correct_fields), ShadowToast.getTextOfLatestToast());
        assertFalse(heart.isFinishing());
    }
}
