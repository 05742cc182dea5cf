/*
 * Animates a sprite that sinks from just above the top edge while zig-zagging sideways around its
 * start x, drawn at a fixed -19 rotation. update flips the horizontal direction once per mPeriod
 * seconds and recomputes the swing within the current period.
 */
package com.alterel.xcamera.particle2;

import jp.co.cyberagent.android.gpuimage.b.MvpTransform;

public class FloatSprite extends MovingSprite {

    private float mPhase = 0.0f;
    private float mPeriod = 0.0f;

    private float mDirection = 0f;
    private float mAmplitude = 0f;

    private final int mIndex;

    public FloatSprite(int index, int width, int height) {
        super(width, height);
        mIndex = index;
        reset();
    }

    @Override
    public void reset() {
        super.reset();

        int cycle = mIndex % 4;
        // cycle 1, 2 -> frame 1
        if (cycle == 0 || cycle == 3) {
            mFrame = 0;
        } else {
            mFrame = 1;
        }

        mDuration = 8000;
        initOffsets();

        mScaleX = 32.0f * mAspect;
        mScaleY = mScaleX;

        mSpeedX = (0.8f + 0.27f * mRandom.nextFloat()) * (float) Math.sqrt(mAspect);
        mSpeedY = -(0.4f + 0.22f * mRandom.nextFloat()) * mAspect;

        mPhase = 0f;
        mPeriod = 0.8f + 0.4f * mRandom.nextFloat(); // 0.8f ～ 1.2f
        mDirection = -1f;

        // With this amplitude the offset in each period, direction × (mAmplitude·t −
        // mSpeedX·t²/2), is zero at t = 0 and at t = mPeriod and peaks at mSpeedX·mPeriod²/8; for
        // mSpeedX 1 and mPeriod 1 the peak is 0.125.
        mAmplitude = mSpeedX * mPeriod / 2f;
    }

    @Override
    public void update(MvpTransform matrix) {
        float time = getElapsedSec();
        // The phase moves forward at most one period per call, so after a long gap between calls
        // it catches up over several calls.
        if (time - mPhase > mPeriod) {
            mPhase += mPeriod;
            mDirection *= -1;
        }
        float t = time - mPhase;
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
