/*
 * Drives a sprite that starts on the line y = getUnitHeight() and moves in a straight line with a
 * negative y speed when mAspect is positive. reset picks a frame, a lifetime, a fade start, a
 * velocity and a base alpha. update moves the sprite by elapsed seconds, and getAlpha fades it
 * linearly to zero between fadeStartTime and mDuration. isFinished also ends the particle once
 * posX or posY leaves the aspect-by-unit-height box.
 */
package com.alterel.xcamera.particle2;

public class FlakeParticle extends MovingSprite {
    private float posX = 0;
    private float posY = 0;
    private int fadeStartTime;

    public FlakeParticle(int mWidth, int mHeight) {
        super(mWidth, mHeight);
        reset();
    }

    @Override
    public void reset() {
        super.reset();

        // Frames 0 and 3 each have chance 7/20, frame 1 has 4/20 and frame 2 has 2/20.
        final int FRAME_SAMPLES[] = {
            0, 0, 0, 0, 0, 0, 0,
            1, 1, 1, 1,
            2, 2,
            3, 3, 3, 3, 3, 3, 3,
        };

        int index = mRandom.nextInt(FRAME_SAMPLES.length);
        mFrame = FRAME_SAMPLES[index];

        mDuration = (int)(mRandom.nextInt(13500) / mAspect);
        // Multiplying before dividing keeps integer precision: mDuration 8000 and a draw of 3 give
        // 2400.
        fadeStartTime = mDuration * mRandom.nextInt(10) / 10;

        initVelocity();
        // Copying the new start into posX/posY stops isFinished from judging a reset particle by
        // its previous position. The start is not finished, since |mY| equals getUnitHeight()
        // rather than exceeding it.
        posX = mX;
        posY = mY;

        mScaleX = 25.0f * mAspect;
        mScaleY = mScaleX;

        mSpeedX = ((mRandom.nextFloat() - 0.5f) * 0.426f) * mAspect;

        // One draw in ten picks the fast band of 0.24 to 0.72, and the rest get 0.13 to 0.33, both
        // times -mAspect.
        if (mRandom.nextInt(10) % 10 == 0) {
            mSpeedY = (0.24f + 0.48f * mRandom.nextFloat()) * (-mAspect);
        } else {
            mSpeedY = (0.13f + 0.2f * mRandom.nextFloat()) * (-mAspect);
        }

        if (mRandom.nextInt(3) % 3 == 0) {
            mAlpha = 0.2f + mRandom.nextFloat() * 0.8f;
        } else {
            mAlpha = 1.0f;
        }
    }

    @Override
    public boolean isFinished() {
        if (Math.abs(posX) > getAspect() || Math.abs(posY) > getUnitHeight()) {
            return true;
        }

        return super.isFinished();
    }

    @Override
    public float getAlpha() {
        int playTime = getElapsedMs();
        float curAlpha = mAlpha;

        if (playTime > fadeStartTime) {
            // Example: with fadeStartTime 2400, mDuration 8000 and playTime 5200, the result is (1
            // - 2800/5600) * mAlpha = 0.5 * mAlpha.
            curAlpha = (1.0f - (playTime - fadeStartTime) * 1.0f / ((mDuration - fadeStartTime) * 1.0f)) * mAlpha;
        }

        return curAlpha;
    }

    @Override
    public void update(jp.co.cyberagent.android.gpuimage.b.MvpTransform transform) {
        float elapsed = getElapsedSec();
        posX = mX + elapsed * mSpeedX;
        posY = mY + elapsed * mSpeedY;

        transform.a(posX, posY, 0);
        transform.b(mScaleX, mScaleY, 0);
    }

    private void initVelocity() {
        mX = ((mRandom.nextFloat() - 0.5f) * 2.0f) * mAspect;
        mY = getUnitHeight();
    }
}
