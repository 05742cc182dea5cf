/*
 * Moving sprite like the flake particle that may also spin. reset first runs initLifetime for
 * lifetime, start point and alpha, then picks a frame whose value chooses initSpinMotion or
 * initSimpleMotion. update moves the sprite linearly by elapsed seconds and hands position and
 * scale to transform. It advances angle by spinSpeed on every unpaused call, so the spin rate
 * follows the call rate, not elapsed time. getAlpha and isFinished use the same linear fade and
 * bounds check as the flake particle.
 */
package com.alterel.xcamera.particle2;

public class SpinParticle extends MovingSprite {
    private float posX = 0;
    private float posY = 0;
    private float angle = 0;
    private float spinSpeed = 0;
    private int fadeStartTime;

    public SpinParticle(int mWidth, int mHeight) {
        super(mWidth, mHeight);
        reset();
    }

    @Override
    public void reset() {
        super.reset();

        initLifetime();

        // Frame 0 has chance 1/2 and frames 1, 2 and 3 each 1/6, so 5/6 of particles take the
        // spinning motion and frame 3 takes the simple one.
        if (mRandom.nextInt(2) == 0) {
            mFrame = 0;
        } else {
            mFrame = mRandom.nextInt(3) + 1;
        }

        if (mFrame < 3) {
            initSpinMotion();
        } else {
            initSimpleMotion();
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
            curAlpha = (1.0f - (playTime - fadeStartTime) * 1.0f
                    / ((mDuration - fadeStartTime) * 1.0f))
                    * mAlpha;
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
        if (!mPaused) {
            // Float % keeps the sign of the left operand, so angle stays within (-360, 360): 355 +
            // 10 becomes 5, and -355 - 10 becomes -5.
            angle = (angle + spinSpeed) % 360.0f;
        }
        transform.a(angle, 0, 0, 1);
    }

    private void initVelocity() {
        mX = ((mRandom.nextFloat() - 0.5f) * 2.0f) * mAspect;
        mY = getUnitHeight();
    }

    private void initLifetime() {
        mDuration = (int)(mRandom.nextInt(13500) / mAspect);
        // Integer math: mDuration 10000 with a draw of 7 starts the fade at 7000, and a draw of 0
        // fades over the whole life.
        fadeStartTime = mDuration * mRandom.nextInt(10) / 10;
        initVelocity();
        // Resetting these keeps isFinished from reading the last position of the previous life.
        posX = mX;
        posY = mY;

        if (mRandom.nextInt(3) % 3 == 0) {
            mAlpha = 0.2f + mRandom.nextFloat() * 0.8f;
        } else {
            mAlpha = 1.0f;
        }
    }

    private void initSpinMotion() {
        mScaleX = (6.0f + 10.0f * mRandom.nextFloat()) * mAspect;
        mScaleY = mScaleX;

        mSpeedX = ((mRandom.nextFloat() - 0.5f) * 0.426f) * mAspect;

        if (mRandom.nextInt(10) % 10 == 0) {
            mSpeedY = (0.24f + 0.48f * mRandom.nextFloat()) * (-mAspect);
        } else {
            mSpeedY = (0.13f + 0.2f * mRandom.nextFloat()) * (-mAspect);
        }

        angle = 0.0f;
        // One draw in five spins fast, up to ±90 per update call; the rest spin up to ±10.
        if (mRandom.nextInt(5) % 5 == 0) {
            spinSpeed = (mRandom.nextFloat() - 0.5f) * 2.0f * 90;
        } else {
            spinSpeed = (mRandom.nextFloat() - 0.5f) * 2.0f * 10;
        }
    }

    private void initSimpleMotion() {
        mScaleX = (2.0f + 5.0f * mRandom.nextFloat()) * mAspect;
        mScaleY = mScaleX;

        mSpeedX = ((mRandom.nextFloat() - 0.5f) * 0.426f) * mAspect;
        // Has no one-in-ten fast band, and the sprite is 2 to 7 times mAspect. angle and spinSpeed
        // are zeroed, so update always passes angle 0.
        mSpeedY = (0.13f + 0.2f * mRandom.nextFloat()) * (-mAspect);

        angle = 0.0f;
        spinSpeed = 0.0f;
    }
}
