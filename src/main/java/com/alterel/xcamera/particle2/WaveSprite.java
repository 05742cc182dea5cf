/*
 * Animates a sprite that sinks from just above the top edge while zig-zagging sideways around its
 * start x, drawn at a fixed -19 rotation and with a random frame from 0 to 2. update flips the
 * horizontal direction once per mPeriod seconds and recomputes the swing within the current
 * period.
 */
package com.alterel.xcamera.particle2;

import jp.co.cyberagent.android.gpuimage.b.MvpTransform;

public class WaveSprite extends MovingSprite {

    private float mPhase = 0.0f;
    private float mPeriod = 0.0f;

    private float mDirection = 0f;
    private float mAmplitude = 0f;

    private final int mIndex;

    public WaveSprite(int index, int width, int height) {
        super(width, height);
        mIndex = index;
        reset();
    }

    @Override
    public void reset() {
        super.reset();

        mFrame = mRandom.nextInt(3);

        mDuration = 8000;
        initOffsets();

        mScaleX = 40.0f * mAspect;
        mScaleY = mScaleX;

        mSpeedX = (0.8f + 0.27f * mRandom.nextFloat()) * (float)Math.sqrt(mAspect);
        // The downward speed is 0.45 to 0.79 times the aspect per second, so over the 8000 ms life
        // the sprite sinks 3.6 to 6.3 times the aspect below its start.
        mSpeedY = -(0.45f + 0.34f * mRandom.nextFloat()) * mAspect;

        mPhase = 0f;
        mPeriod = 0.8f + 0.4f * mRandom.nextFloat(); // 0.8f ～ 1.2f
        mDirection = -1f;

        mAmplitude = mSpeedX * mPeriod / 2f;
    }

    @Override
    public void update(MvpTransform matrix) {
        float time = getElapsedSec();
        if (time - mPhase > mPeriod) {
            mPhase += mPeriod;
            mDirection *= -1;
        }
        float t = time - mPhase;
        // The swing returns to mX at the end of every period because mAmplitude equals mSpeedX ×
        // mPeriod / 2; it advances at most one period per call.
        float x = mX + mDirection * (mAmplitude * t - mSpeedX * t * t / 2f);

        matrix.a(x, mY + mSpeedY * time, 0);
        matrix.b(mScaleX, mScaleY, 0);
        matrix.a(-19, 0, 0, 1);
    }

    private void initOffsets() {
        if (mIndex % 2 == 0) {
            mX = (0.426f + 0.568f * mRandom.nextFloat()) * mAspect;
        } else {
            mX = -(0.284f + 0.568f * mRandom.nextFloat()) * mAspect;
        }
        mY = getUnitHeight() + 0.1f;
    }
}
