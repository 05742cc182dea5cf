/*
 * Animates a sprite that falls from the top edge along a straight slanted path while rotating,
 * either spinning continuously or rocking like a pendulum. reset picks the mode and its speeds.
 * update stores the current position in mSwayX and mSwayY, which isFinished also checks, so the
 * sprite ends when it leaves the area or its duration runs out.
 */
package com.alterel.xcamera.particle2;

import jp.co.cyberagent.android.gpuimage.b.MvpTransform;

public class SwingSprite extends MovingSprite {

    private float mSwayX = 0f;
    private float mSwayY = 0f;

    private float mAngle = 0f;
    private float mMaxAngle = 0f;
    private float mAngleStep = 0f;
    private int mSwingMode;

    private int mIndex;

    public SwingSprite(int index, int width, int height) {
        super(width, height);
        mSwingMode = 0;
        mIndex = index;
        reset();
    }

    @Override
    public void reset() {
        super.reset();

        mFrame = mRandom.nextInt(2);

        // A wider aspect gives a shorter life; at aspect 0.5 this is 28000 ms.
        mDuration = (int)(14000 / mAspect);

        initPosition();
        // Seeding the sway position with the start point keeps isFinished meaningful before the
        // first update.
        mSwayX = mX;
        mSwayY = mY;

        // set scale
        if (mRandom.nextInt(2) == 0) {
            mScaleX = (30f + mRandom.nextFloat() * 10f) * mAspect;
        } else {
            mScaleX = (24f + mRandom.nextFloat() * 10f) * mAspect;
        }
        mScaleY = mScaleX;

        // 2种动画模式
        mSwingMode = mRandom.nextInt(2);
        if (mSwingMode == 0) {
            setupSwing();
        } else {
            setupPendulum();
        }
    }

    @Override
    public boolean isFinished() {
        // The bounds allow a 15% overshoot past the horizontal and vertical extents before the
        // sprite counts as finished.
        boolean outBoundsX = Math.abs(mSwayX) > getAspect() * 1.15f;
        boolean outBoundsY = Math.abs(mSwayY) > getUnitHeight() * 1.15f;
        return outBoundsX || outBoundsY || super.isFinished();
    }

    @Override
    public void update(MvpTransform matrix) {
        float time = getElapsedSec();

        mSwayX = mX + mSpeedX * time;
        mSwayY = mY + mSpeedY * time;
        matrix.a(mSwayX, mSwayY, 0);
        matrix.b(mScaleX, mScaleY, 0);

        if (!mPaused) {
            // The angle changes by a fixed step per update call, not per elapsed time, and stays
            // fixed while the sprite is paused.
            mAngle = (mAngle + mAngleStep) % 360;
            if (mSwingMode == 1) {
                // In pendulum mode the angle is clamped to ±mMaxAngle and the step is reversed;
                // with mMaxAngle 50 and step 1.5, the angle goes to 49.5, then 51 is clamped to 50
                // and the step becomes -1.5.
                if (Math.abs(mAngle) >= mMaxAngle) {
                    mAngle = mAngle > 0 ? mMaxAngle : -mMaxAngle;
                    mAngleStep *= -1;
                }
            }
        }
        matrix.a(mAngle, 0, 0, 1);
    }

    private void initPosition() {
        if (mIndex % 2 == 0) {
            mX = mRandom.nextFloat() * mAspect;
        } else {
            mX = -(mRandom.nextFloat() * mAspect);
        }
        mY = getUnitHeight();
    }

    private void setupSwing() {
        if (mRandom.nextFloat() < 0.5f) {
            mSpeedX = (0.2f + mRandom.nextFloat()) * 0.213f * mAspect;
        } else {
            mSpeedX = -(0.2f + mRandom.nextFloat()) * 0.213f * mAspect;
        }

        mSpeedY = -(0.15f + mRandom.nextFloat() * 0.2f) * mAspect;

        mAngle = 0;
        if (mRandom.nextFloat() < 0.5f) {
            // Spin mode turns by 1.2 to 4 degrees per call, in either direction.
            mAngleStep = 4f * (0.3f + mRandom.nextFloat() * 0.7f);
        } else {
            mAngleStep = -4f * (0.3f + mRandom.nextFloat() * 0.7f);
        }
    }

    private void setupPendulum() {
        if (mRandom.nextFloat() < 0.5f) {
            mSpeedX = (0.2f + mRandom.nextFloat()) * 0.213f * mAspect;
        } else {
            mSpeedX = -(0.2f + mRandom.nextFloat()) * 0.213f * mAspect;
        }

        mSpeedY = -(0.15f + mRandom.nextFloat() * 0.2f) * mAspect;

        mAngle = 0;
        mMaxAngle = 45f + mRandom.nextFloat() * 15f;
        if (mRandom.nextFloat() < 0.5f) {
            // Pendulum mode turns more slowly, 1.5 to 2 degrees per call, between limits of 45 to
            // 60 degrees.
            mAngleStep = 5f * (0.3f + mRandom.nextFloat() * 0.1f);
        } else {
            mAngleStep = -5f * (0.3f + mRandom.nextFloat() * 0.1f);
        }
    }
}
