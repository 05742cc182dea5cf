/*
 * Base for time-driven sprites. reset stamps the start time and clears position, scale, speed,
 * frame and duration so subclasses can fill them in. Elapsed time is counted from that stamp minus
 * all paused time. Subclasses read it through getElapsedMs or getElapsedSec in update, and
 * isFinished compares it with mDuration.
 */
package com.alterel.xcamera.particle2;

import android.os.SystemClock;

import java.util.Random;

import jp.co.cyberagent.android.gpuimage.b.MvpTransform;

public abstract class MovingSprite {

    private static int sCount = 0;

    /**
     * The static counter is added to the seed so that sprites created within the same nanosecond
     * still get different random sequences.
     */
    protected final Random mRandom = new Random(System.nanoTime() + sCount++);
    protected final float mAspect;

    protected long mStartTime;
    protected int mDuration;
    protected int mFrame;

    protected float mX, mY, mAlpha;
    protected float mSpeedX, mSpeedY;
    protected float mScaleX, mScaleY;

    private long mPauseStart;
    private long mPausedTotal;
    protected boolean mPaused = false;

    public MovingSprite() {
        mAspect = 1f;
    }

    public MovingSprite(int width, int height) {
        if (width == 0 || height == 0) {
            throw new IllegalArgumentException("Invalid parameter. displayWidth = " + width + ", displayHeight = " + height);
        }
        // Subclasses use this as the horizontal extent, while getUnitHeight gives the vertical
        // one; a zero width or height is rejected above so the ratio is never zero or infinite.
        mAspect = (float) width / (float) height;
    }

    public void reset() {
        // While paused, the new life starts at the pause point, so the pause bookkeeping stays consistent.
        mStartTime = SystemClock.elapsedRealtime();

        mDuration = 0;
        mX = mY = 0.0f;
        mScaleX = mScaleY = 0.0f;
        mAlpha = 1.0f;

        mFrame = 0;
        mSpeedX = mSpeedY = 0.0f;
        mPausedTotal = 0;
        mPauseStart = mPaused ? mStartTime : 0;
    }

    public abstract void update(MvpTransform matrix);

    public boolean isFinished() {
        long now = mPaused ? mPauseStart : SystemClock.elapsedRealtime();
        // Uses the uncapped elapsed time, unlike getElapsedMs.
        return (now - mPausedTotal - mStartTime) >= mDuration;
    }

    public float getAlpha() {
        return mAlpha;
    }

    public int getFrame() {
        return mFrame;
    }

    public void setPaused(boolean paused) {
        mPaused = paused;
        if (paused) {
            mPauseStart = SystemClock.elapsedRealtime();
        } else {
            // Example: started at 1000, paused at 3000 and resumed at 5000 gives mPausedTotal
            // 2000, so at 6000 the elapsed time is 3000 ms.
            mPausedTotal += SystemClock.elapsedRealtime() - mPauseStart;
        }
    }

    protected int getElapsedMs() {
        long now = mPaused ? mPauseStart : SystemClock.elapsedRealtime();
        int elapsed = (int) (now - mPausedTotal - mStartTime);
        // Capped at mDuration so the position formulas never run past the end of the sprite's
        // life.
        return elapsed > mDuration ? mDuration : elapsed;
    }

    protected float getElapsedSec() {
        return getElapsedMs() / 1000.0f;
    }

    protected float getAspect() {
        return mAspect;
    }

    protected float getUnitHeight() {
        return 1;
    }
}
