/*
 * Short-lived drifting sprite placed by DriftParticle that lives 1000 to 2499 ms. Its alpha rises
 * from 0.4 to 1 over the first third, holds, and falls to zero over the last third. Its scale
 * grows from 1x at start to 2x at peakTime, three fifths in, and shrinks back to 1x at mDuration.
 */
package com.alterel.xcamera.particle2;

public class WaveParticle extends DriftParticle {
    private int peakTime;
    private int fadeTime;

    public WaveParticle(int mWidth, int mHeight) {
        super(mWidth, mHeight);
        reset();
    }

    @Override
    public void reset() {
        super.reset();
        mDuration = 1000 + mRandom.nextInt(1500);
        // Integer division: mDuration 2000 gives peakTime 1200 and fadeTime 666.
        peakTime = mDuration * 3 / 5;
        fadeTime = mDuration / 3;

        initPosition();

        if (mRandom.nextInt(5) % 5 == 0) {
            mScaleX = (8.0f + 4.0f * mRandom.nextFloat()) * mAspect;
        } else {
            mScaleX = (6.0f + 2.0f * mRandom.nextFloat()) * mAspect;
        }

        mScaleY = mScaleX;
        mSpeedX = ((mRandom.nextFloat() - 0.5f) * 0.142f) * mAspect;
        mSpeedY = ((mRandom.nextFloat() - 0.5f) * 0.142f) * mAspect;
    }

    @Override
    public float getAlpha() {
        int playTime = getElapsedMs();

        if (playTime < fadeTime) {
            // With mDuration 2000, playTime 600 gives 0.4 + 0.6 * 600/666 ≈ 0.94, and playTime
            // 1600 gives 1 - 266/666 ≈ 0.6.
            mAlpha = (0.4f + 0.6f * (playTime * 1.0f) / (fadeTime * 1.0f));
        } else if (playTime > (mDuration - fadeTime)) {
            mAlpha = 1.0f - (playTime - (mDuration - fadeTime)) * 1.0f / (fadeTime * 1.0f);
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

        if (playtime < peakTime) {
            float scale = (1.0f + (playtime * 1.0f) / (peakTime * 1.0f));
            transform.b(mScaleX * scale, mScaleY * scale, 0);
        } else {
            // At playtime == peakTime this branch gives exactly 2, matching where the rising
            // branch ends. Example: mDuration 2000 and playtime 1600 give 1 + 400/800 = 1.5.
            float scale = (1.0f + (mDuration - playtime) * 1.0f / ((mDuration - peakTime) * 1.0f));
            transform.b(mScaleX * scale, mScaleY * scale, 0);
        }
    }
}
