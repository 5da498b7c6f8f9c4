package com.soldevio.bodytracker;

import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.TestBilling;
import com.soldevio.bodytracker.provider.ContractClass;
import com.soldevio.bodytracker.settings.MainPreferences;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric the way the system would: from the launcher intent, following what each screen
 * starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void freshInstall() throws Exception {
        // the preferences singleton outlives the application of an earlier test
        Field instance = MainPreferences.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
        TestBilling.reset();
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Stores a field's value for a date the way the entry screen does. */
    protected static void storeValue(String date, int fieldId, String value, int category) {
        ContentValues row = new ContentValues();
        row.put("date", date);
        row.put("field_id", fieldId);
        row.put("field_value", value);
        row.put("field_category", category);
        app().getContentResolver().insert(ContractClass.Values.CONTENT_URI, row);
    }

    /** Adds a visible field of the pulse category the way the field form stores one; returns its id. */
    protected static int storeField(String name, int type, int order) {
        ContentValues row = new ContentValues();
        row.put("field_name", name);
        row.put("field_type", type);
        row.put("field_category", 2);
        row.put("field_description", "");
        row.put("field_removable", 1);
        row.put("field_visible", 1);
        row.put("field_order", order);
        row.put("field_archive", 0);
        return (int) ContentUris.parseId(app().getContentResolver().insert(ContractClass.Fields.CONTENT_URI, row));
    }

    protected static MainPreferences prefs() {
        return MainPreferences.getInstance(app());
    }

    /** Runs the main looper's due tasks, then those that come due within the given time. */
    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static void idle() {
        idle(0);
    }

    /** Idles until the loaders' background queries are done and their results delivered. */
    protected static void settle() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int quiet = 0; quiet < 5; ) {
            idle();
            Thread.sleep(20);
            quiet = pool.getActiveCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
        }
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** Starts the activity of the intent; one that finishes in onCreate hands on to what it started. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T launch(Intent intent) {
        while (true) {
            try {
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).create();
                Activity activity = controller.get();
                if (!activity.isFinishing()) {
                    controller.start().postCreate(null).resume().visible();
                    idle();
                    return (T) activity;
                }
                intent = shadowOf(activity).getNextStartedActivity();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the screen that the given one started last. */
    protected static <T extends Activity> T next(Activity from) {
        return launch(shadowOf(from).getNextStartedActivity());
    }

    protected static <T extends Activity> T startApp() {
        return launch(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
    }

    /** The main screen of an app whose intro and tutorial were seen, once billing has answered. */
    protected static MainActivity mainScreen() {
        prefs().setFirstRun(false);
        prefs().setIsTutorial(false);
        MainActivity main = startApp();
        idle(1000);
        return main;
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }
}
