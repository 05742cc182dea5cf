/*
 * Moves a sprite that starts between -1.5 and -0.5 vertically and drifts upward and sideways,
 * while its alpha fades linearly from 1 to a random end value and its scale grows with time. The
 * constructor does not call reset, so the fields keep their defaults until reset runs.
 */
package com.alterel.xcamera.particle2;

import jp.co.cyberagent.android.gpuimage.b.MvpTransform;

public class FadeSprite extends MovingSprite {

    private float mStartAlpha;
    private float mEndAlpha;
    private float mAlphaSpeed;

    public FadeSprite(int width, int height) {
        super(width, height);
    }

    @Override
    public void reset() {
        super.reset();

        mDuration = 2000 + mRandom.nextInt(5000);
        mX = randomX();
        mY = randomY();

        mStartAlpha = 1.0f;
        mEndAlpha = mRandom.nextFloat() * 0.25f; // 0.0 - 0.25

        mSpeedX = (-0.5f + mRandom.nextFloat()) * 0.3f;
        mSpeedY = (0.2f + mRandom.nextFloat()) * 0.6f;

        mAlphaSpeed = (0.1f + mRandom.nextFloat()) * 0.4f;

        mScaleX = mScaleY = 2.0f * mAspect;
    }

    @Override
    public float getAlpha() {
        int elapsed = getElapsedMs();
        float ratio = (float)elapsed / (float)mDuration;
        // The ratio stays between 0 and 1 because elapsed time is capped at mDuration; with
        // mEndAlpha 0.2 the alpha is 0.6 at half-life.
        mAlpha = mStartAlpha + (mEndAlpha - mStartAlpha) * ratio;
        return mAlpha;
    }

    @Override
    public void update(MvpTransform matrix) {
        float time = getElapsedSec();
        matrix.a(mX + mSpeedX * time, mY + mSpeedY * time, 0);
        // mAlphaSpeed is used here as a per-second growth added to the base scale of 2 × aspect.
        matrix.b(mScaleX + mAlphaSpeed * time, mScaleY + mAlphaSpeed * time, 1);
    }

    private float randomX() {
        return (mRandom.nextFloat() - 0.5f) * 2f * mAspect;
    }

    private float randomY() {
        return (-1.5f + mRandom.nextFloat() * 1.0f);
    }
}
