package com.soldevio.bodytracker.helper;

import android.view.animation.Interpolator;

/**
 * Damped bounce: -e^(-t / amplitude) * cos(frequency * t) + 1. It starts at 0, swings around 1
 * and settles there; a smaller amplitude damps faster, a larger frequency bounces more often.
 */
public class BounceInterpolator implements Interpolator {

    private double amplitude;
    private double frequency;

    public BounceInterpolator(double amplitude, double frequency) {
        this.amplitude = amplitude;
        this.frequency = frequency;
    }

    @Override
    public float getInterpolation(float time) {
        return (float) (-1 * Math.pow(Math.E, -time / amplitude) * Math.cos(frequency * time) + 1);
    }
}
