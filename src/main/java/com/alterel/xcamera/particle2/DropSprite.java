/*
 * Animates a drop that starts just above the top edge, in the right half for even indices or the
 * left half for odd ones. It falls with constant acceleration until mFallTime and then slows down
 * with the same acceleration reversed.
 */
package com.alterel.xcamera.particle2;

import jp.co.cyberagent.android.gpuimage.b.MvpTransform;

public class DropSprite extends MovingSprite {

    private float mFallTime = 0f;
    private int mIndex;

    public DropSprite(int index, int width, int height) {
        super(width, height);
        mIndex = index;
        reset();
    }

    @Override
    public void reset() {
        super.reset();

        mDuration = (int)((850 + mRandom.nextInt(1200)) / Math.sqrt(mAspect));
        mFallTime = mDuration * 21 / 40;

        initDrop();

        if (mRandom.nextInt(4) == 0) {
            mScaleX = (50f + mRandom.nextFloat() * 7f) * mAspect;
        } else {
            mScaleX = (35f + mRandom.nextFloat() * 14f) * mAspect;
        }
        mScaleY = mScaleX;

        mSpeedX = 0.0f;

        // For 2000 ms and unit height 1 this gives 6.7 × 1.2 / 4 = 2.01 units per second squared.
        mSpeedY = 6.7f * (getUnitHeight() + 0.2f) / (mDuration / 1000f * mDuration / 1000f);
    }

    @Override
    public void update(MvpTransform matrix) {
        int time_ms = getElapsedMs();

        float time = getElapsedSec();

        float yOffset = 0f;
        if (time_ms < mFallTime) {
            yOffset = mSpeedY * time * time / 2f;
            matrix.a(mX, mY - yOffset, 0);
        } else {
            float fallTime = mFallTime / 1000f;
            // After mFallTime the offset continues from the same position and speed, but with the
            // acceleration reversed; for 2000 ms (mFallTime 1050) the offset is about 1.11 at the
            // switch and about 2.21 at the end, taking mY from 1.1 to about -1.11.
            yOffset = mSpeedY * (2 * fallTime * time - fallTime * fallTime - time * time / 2f);
            matrix.a(mX, mY - yOffset, 0);
        }

        matrix.b(mScaleX, mScaleY, 0);
    }

    private void initDrop() {

        if (mIndex % 2 == 0) {
            mX = mRandom.nextFloat() * mAspect;
        } else {
            mX = -(mRandom.nextFloat() * mAspect);
        }
        mY = getUnitHeight() + 0.1f;
    }
}
