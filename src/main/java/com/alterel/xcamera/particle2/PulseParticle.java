/*
 * Slowly drifting sprite placed by DriftParticle that lives 4000 to 9999 ms. It stays opaque until
 * midTime, then fades linearly to zero. It also draws 1.5 times larger on the update call that
 * follows each pulsePeriod of 800 to 1599 ms.
 */
package com.alterel.xcamera.particle2;

public class PulseParticle extends DriftParticle {
    private int midTime;
    private int lastStep = 0;
    private int pulsePeriod = 0;

    public PulseParticle(int mWidth, int mHeight) {
        super(mWidth, mHeight);
        reset();
    }

    @Override
    public void reset() {
        super.reset();

        mDuration = 4000 + mRandom.nextInt(6000);
        midTime = mDuration / 2;
        initPosition();

        // One draw in five gets the large size, 16 to 24 times mAspect; the rest get 6 to 16.
        if (mRandom.nextInt(5) % 5 == 0) {
            mScaleX = (16.0f + mRandom.nextFloat() * 8) * mAspect;
        } else {
            mScaleX = (6.0f + mRandom.nextFloat() * 10) * mAspect;
        }

        mScaleY = mScaleX;
        mSpeedX = ((mRandom.nextFloat() - 0.5f) * 0.0426f) * mAspect;
        mSpeedY = ((mRandom.nextFloat() - 0.5f) * 0.0426f) * mAspect;

        // Zeroed so the first pulse of the new lifetime comes once elapsed time exceeds
        // pulsePeriod, not relative to an old timestamp.
        lastStep = 0;
        pulsePeriod = 800 + mRandom.nextInt(800);
    }

    @Override
    public float getAlpha() {
        int playTime = getElapsedMs();

        if (playTime > midTime) {
            // Writes the fade into mAlpha. Example: mDuration 8000, midTime 4000 and playTime 6000
            // give 0.5.
            mAlpha = 1.0f - (playTime - midTime) * 1.0f
                    / ((mDuration - midTime) * 1.0f);
        } else {
            mAlpha = 1.0f;
        }

        return mAlpha;
    }

    @Override
    public void update(jp.co.cyberagent.android.gpuimage.b.MvpTransform transform) {
        int playtime = getElapsedMs();
        float elapsed = getElapsedSec();
        float posX = mX + elapsed * mSpeedX;
        float posY = mY + elapsed * mSpeedY;
        transform.a(posX, posY, 0);

        float scale = 1.0f;
        // Example: with a period of 1000, calls at 990 and 1010 ms draw normal and then enlarged,
        // and the next pulse waits until past 2010 ms.
        if (pulsePeriod < (playtime - lastStep)) {
            lastStep = playtime;
            scale = 1.5f;
        }

        transform.b(mScaleX * scale, mScaleY * scale, 0);
    }
}
