/*
 * Callback that a step detector invokes once per detected step.
 */
package com.soldevio.bodytracker.accelerometer;

public interface StepListener {
    public void onStep();
}
