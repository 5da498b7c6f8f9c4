package com.soldevio.bodytracker.accelerometer;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import java.util.ArrayList;

/**
 * Finds steps in accelerometer readings. A step is one swing of the acceleration magnitude: a rise
 * of more than the threshold above the last low, then a fall of more than the threshold below the
 * peak. Steps closer than MIN_STEP_INTERVAL to the previous one are ignored.
 * The threshold in m/s^2 is sensitivity / 10, so the default 23.4 needs a swing of about 2.3 m/s^2
 * and a smaller sensitivity counts smaller swings.
 */
public class StepDetector implements SensorEventListener {

    // Event timestamps are in nanoseconds; 250 ms allows up to four steps a second
    private static final long MIN_STEP_INTERVAL = 250000000L;

    private final ArrayList<StepListener> mStepListeners = new ArrayList<>();
    private float threshold = 2.34f;
    private float low = Float.NaN;
    private float high;
    private boolean isRising;
    private long lastStepTime;

    public void setSensitivity(float sensitivity) {
        threshold = sensitivity / 10;
    }

    public void addStepListener(StepListener listener) {
        mStepListeners.add(listener);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        float magnitude = (float) Math.sqrt(x * x + y * y + z * z);
        if (Float.isNaN(low)) {
            low = magnitude;
        }
        if (!isRising) {
            low = Math.min(low, magnitude);
            if (magnitude - low > threshold) {
                isRising = true;
                high = magnitude;
            }
        } else {
            high = Math.max(high, magnitude);
            if (high - magnitude > threshold) {
                isRising = false;
                low = magnitude;
                if (event.timestamp - lastStepTime >= MIN_STEP_INTERVAL) {
                    lastStepTime = event.timestamp;
                    for (StepListener listener : mStepListeners) {
                        listener.onStep();
                    }
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
