package com.alterel.xcamera.util2.anim;

import android.os.SystemClock;

/**
 * Progress from 0 to 1 over a duration, counted from construction or the last start/reset.
 */
public class AnimationTimer {
    private long duration = 1;
    private long startTime = SystemClock.uptimeMillis();

    public void setDuration(long duration) {
        this.duration = Math.max(1, duration);
    }

    public void start() {
        startTime = SystemClock.uptimeMillis();
    }

    public void reset() {
        start();
    }

    public float getProgress() {
        return Math.min(1.0f, (SystemClock.uptimeMillis() - startTime) * 1.0f / duration);
    }
}
