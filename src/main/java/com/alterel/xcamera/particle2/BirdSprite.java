/*
 * Animates one bird along a thrown arc: update derives the position from elapsed time and the
 * fields set in reset, and getFrame cycles through four animation frames. Indices below 5 start in
 * one of five horizontal bands just below the bottom edge. Any other index starts at x = aspect /
 * 2, drifts left over time and is drawn with a 10 degree tilt.
 */
package com.alterel.xcamera.particle2;

import jp.co.cyberagent.android.gpuimage.b.MvpTransform;

public class BirdSprite extends MovingSprite {

    private int mLastFrameTime = 0;

    private float mSwing;
    private float mVerticalSpeed;
    private float mTilt;

    private int mIndex;

    public BirdSprite(int index, int width, int height) {
        super(width, height);

        mIndex = index;
        reset();
    }

    @Override
    public void reset() {
        super.reset();

        if (mIndex < 5) {
            mDuration = (int)((1425 + mRandom.nextInt(675)) / (float) Math.sqrt(mAspect));

            mLastFrameTime = 0;
            initFlight();

            mScaleX = (32f + 29f * mRandom.nextFloat()) * mAspect;
            mScaleY = mScaleX;

            mSpeedX = 0.0f;
            mSpeedY = 1.42f * mAspect;

            mSwing = 0f;
            // The initial upward speed equals the downward pull times half the duration, so the
            // height peaks at mid-life and returns to the start at the end; for aspect 1, 2000 ms
            // and mSpeedY 1.42, the peak at 1 s is 0.71 above mY, which is -0.39.
            mVerticalSpeed = mSpeedY * mDuration / 2f / 1000f;

            mTilt = 0f;
        } else {
            mDuration = (int)(1200 / Math.sqrt(mAspect));

            mLastFrameTime = 0;
            mX = (getAspect() / 2f);
            mY = -(getUnitHeight() + 0.1f);

            mScaleX = 79f * mAspect;
            mScaleY = mScaleX;

            mSpeedX = 0.0f;
            mSpeedY = 2.64f * mAspect;

            mSwing = 0.852f * mAspect;
            mVerticalSpeed = mSpeedY * mDuration / 2f / 1000f;

            mTilt = 10f;
        }
    }

    @Override
    public int getFrame() {
        int time_ms = getElapsedMs();
        // Advances the frame only after more than 50 ms of elapsed life, wrapping through frames 0
        // to 3.
        if (time_ms - mLastFrameTime > 50) {
            mLastFrameTime = time_ms;
            mFrame = (mFrame + 1) % 4;
        }
        return mFrame;
    }

    @Override
    public void update(MvpTransform matrix) {
        float time = getElapsedSec();

        float swing = mSwing * time;
        float rise = mVerticalSpeed * time - mSpeedY * time * time / 2f;

        matrix.a(mX - swing, mY + rise, 0);
        matrix.b(mScaleX, mScaleY, 0);
        matrix.a(mTilt, 0, 0, 1);
    }

    private void initFlight() {
        float bandWidth = 2f / 5f;
        // The range -1 to 1 is split into five bands of width 0.4; index 0 centers on -0.8 and
        // index 2 on 0, and the start x varies up to half a band either side before it is scaled
        // by the aspect.
        float base = -1f + bandWidth * mIndex + bandWidth / 2f;

        mX = (base + (mRandom.nextFloat() - 0.5f) * bandWidth) * getAspect();
        mY = -(getUnitHeight() + 0.1f);
    }
}
