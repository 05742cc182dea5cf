/*
 * Animates one bubble that appears at a random spot, grows from 30% to full size over the first
 * half of its life, shrinks back to 30% over the second half and spins. reset picks the duration,
 * position, size and spin direction. update turns elapsed time into the position, the scale and an
 * accumulated spin angle.
 */
package com.alterel.xcamera.particle2;

import jp.co.cyberagent.android.gpuimage.b.MvpTransform;

public class BubbleSprite extends MovingSprite {

    private int mHalfDuration;

    private float mWobble = 0f;
    private float mWobbleSpeed = 0f;

    public BubbleSprite(int width, int height) {
        super(width, height);
        reset();
    }

    @Override
    public void reset() {
        super.reset();

        mDuration = 4000 + mRandom.nextInt(4000);
        // Integer half of the duration; for an odd duration the second half is 1 ms longer, which
        // update handles by dividing by mDuration - mHalfDuration.
        mHalfDuration = mDuration / 2;

        // 初始化位置
        initPosition();

        // 初始化尺寸
        if (mRandom.nextInt(2) == 0) {
            mScaleX = (60f + 40f * mRandom.nextFloat()) * mAspect;
        } else {
            mScaleX = (40f + 30f * mRandom.nextFloat()) * mAspect;
        }
        mScaleY = mScaleX;

        mWobble = 0f;
        // 随机旋转方向
        if (mRandom.nextInt(2) == 0) {
            mWobbleSpeed = 10f + mRandom.nextFloat() * 10f;
        } else {
            mWobbleSpeed = -(10f + mRandom.nextFloat() * 10f);
        }
    }

    @Override
    public void update(MvpTransform matrix) {
        int elapsed = getElapsedMs();

        matrix.a(mX, mY, 0);

        if (elapsed < mHalfDuration) {
            float scale = 0.3f + 0.7f * (float)elapsed / (float)mHalfDuration;
            matrix.b(mScaleX * scale, mScaleY * scale, 0);
        } else {
            int remained = mDuration - elapsed;
            float scale = 0.3f + 0.7f * (float)remained / (float)(mDuration - mHalfDuration);
            matrix.b(mScaleX * scale, mScaleY * scale, 0);
        }
        if (!mPaused) {
            // The spin advances by a fixed step per update call rather than per elapsed time, and
            // it stops while the sprite is paused.
            mWobble = (mWobble + mWobbleSpeed) % 360;
        }
        matrix.a(mWobble, 0, 0, 1);
    }

    protected void initPosition() {
        mX = randomOffset();
        mY = curveOffset(mX);
    }

    private float randomOffset() {
        int base = 1; // 1 ~ 2
        // The value 0 to 20 maps to a band: 0 gives 0, 1 and 2 keep 1, 3 to 5 give 2, 6 to 9 give
        // 3, 10 to 14 give 4 and 15 to 20 give 5, so outer bands are picked more often.
        int border = mRandom.nextInt(21); // area border
        if (border < 1) { // 0
            base = 0;
        } else if (border < 1 || border >= 3) {
            if (border >= 3 && border < 6) { // 3 ~ 5
                base = 2;
            } else if (border >= 6 && border < 10) { // 6 ~ 9
                base = 3;
            } else if (border >= 10 && border < 15) { // 10 ~ 14
                base = 4;
            } else { // 15 ~ 20
                base = 5;
            }
        }

        // The sign of rate picks the side; for base 2 and rate 0.5 the result is 2.5 × 0.167 ×
        // aspect, about 0.42 × aspect.
        float rate = (mRandom.nextFloat() - 0.5f) * 2.0f;
        if (rate > 0) {
            return (base + rate) * 0.167f * mAspect;
        } else {
            return (-base + rate) * 0.167f * mAspect;
        }
    }

    private float curveOffset(float x) {
        double border = 0.75f * mAspect;
        float rate = 0f;
        // Within 0.75 × aspect of the center, y is kept outside an ellipse: at x = 0, yDelta is
        // 0.75, so y falls in 0.75 to 1 or -1 to -0.75. Farther out, y can be anywhere from -1 to
        // 1.
        if (Math.abs(x) > border) {
            rate = (mRandom.nextFloat() - 0.5f) * 2.0f;
        } else {
            double yDelta = Math.sqrt(1 - (Math.abs(x) / border) * (Math.abs(x) / border)) * 0.75;
            rate = (mRandom.nextFloat() - 0.5f) * 2.0f;
            if (rate > 0) {
                rate = (float)(yDelta + rate * (1.0f - yDelta));
            } else {
                rate = (float)(-yDelta + rate * (1.0f - yDelta));
            }
        }
        return rate;
    }
}
