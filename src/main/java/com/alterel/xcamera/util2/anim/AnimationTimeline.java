package com.alterel.xcamera.util2.anim;

import android.os.SystemClock;

/**
 * A value that moves linearly from one end of a range to the other over a duration. Each update
 * hands the callback the current value; the callback may start the next stage from onEnd.
 */
public class AnimationTimeline {

    public interface TimelineCallback {
        void onStart();

        void onUpdate(float from, float to, float now);

        void onEnd();
    }

    private float from;
    private float to;
    private long duration = 1;
    private long startTime;
    private boolean finished = true;
    private TimelineCallback callback;

    public void setRange(float from, float to) {
        this.from = from;
        this.to = to;
    }

    public void setDuration(long duration) {
        this.duration = Math.max(1, duration);
    }

    public void setCallback(TimelineCallback callback) {
        this.callback = callback;
    }

    public void start() {
        startTime = SystemClock.uptimeMillis();
        finished = false;
        if (callback != null) {
            callback.onStart();
        }
    }

    public boolean isFinished() {
        return finished;
    }

    public void update() {
        if (finished) {
            return;
        }
        float progress = Math.min(1.0f, (SystemClock.uptimeMillis() - startTime) * 1.0f / duration);
        TimelineCallback current = callback;
        if (current != null) {
            current.onUpdate(from, to, from + (to - from) * progress);
        }
        if (progress >= 1.0f) {
            finished = true;
            if (current != null) {
                current.onEnd();
            }
        }
    }
}
