/*
 * Finds the app's launcher activity and builds it under Robolectric. While the built activity
 * finishes during onCreate, the loop follows the intent it started, so the picture shows the first
 * activity that stays open. That activity goes through start, postCreate, resume and visible. The
 * main looper is then drained, and the decor view is drawn into a bitmap that is written out as a
 * PNG.
 */
package com.soldevio.bodytracker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start: launches the manifest's launcher activity under Robolectric and saves the window as
 * target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The package manager resolves the activity the manifest marks as launcher, and the
        // intent's component names the class that is built below.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity;
        while (true) {
            // as the system does: an activity that finishes in onCreate is not started nor resumed
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).create();
            activity = controller.get();
            if (!activity.isFinishing()) {
                controller.start().postCreate(null).resume().visible();
                break;
            }
            // The finishing activity's first started intent becomes the next one to build, so the
            // activity must have started another before finishing.
            intent = shadowOf(activity).getNextStartedActivity();
        }
        // Runs work posted to the main thread, such as callbacks queued through a main-looper
        // Handler, so that the drawing shows their results.
        shadowOf(Looper.getMainLooper()).idle();
        View window = activity.getWindow().getDecorView();
        // The size comes from the decor view's layout after visible(). ARGB_8888 keeps full colour
        // and transparency.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
