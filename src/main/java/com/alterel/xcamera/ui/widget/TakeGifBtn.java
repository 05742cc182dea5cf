package com.alterel.xcamera.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;

import com.alterel.xcamera.util2.DensityUtil2;

/**
 * Emoji (GIF) shutter: a TakeImageBtn in gif mode whose progress arc runs for the 10 s of a
 * recording once startRecording is called. Taps and long presses come through the
 * TakeGifListener given to setCallback.
 */
public class TakeGifBtn extends TakeImageBtn {

    private static final long RECORD_MS = 10000;

    private ValueAnimator progressAnimator;
    private ProgressCallback progressCallback;
    private AnimLifeCallback lifeCallback;

    public TakeGifBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGifMode(true);
    }

    public void setUpdateProgressCallback(ProgressCallback progressCallback) {
        this.progressCallback = progressCallback;
    }

    public void setAnimLifeCallback(AnimLifeCallback lifeCallback) {
        this.lifeCallback = lifeCallback;
    }

    /**
     * The arc fills from 0 to 1 over RECORD_MS. The life callback hears the start, and the end
     * whether the run finished or was cancelled by resetProgress.
     */
    public void startRecording() {
        progressAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        progressAnimator.setInterpolator(new LinearInterpolator());
        progressAnimator.setDuration(RECORD_MS);
        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (progressCallback != null) {
                    progressCallback.onProgressUpdate(animation);
                }
                setProgress((float) animation.getAnimatedValue());
            }
        });
        progressAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (lifeCallback != null) {
                    lifeCallback.onStart(animation);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (lifeCallback != null) {
                    lifeCallback.onEnd(animation);
                }
            }
        });
        progressAnimator.start();
    }

    public boolean isPulseRunning() {
        return progressAnimator != null && progressAnimator.isRunning();
    }

    public void resetProgress() {
        if (progressAnimator != null) {
            progressAnimator.cancel();
        }
        setProgress(0);
    }

    /**
     * A bold ring is 2 dp wider than the normal 5 dp one.
     */
    public void setBoldStyle(boolean bold) {
        setCircleWidth(DensityUtil2.dpToPx(bold ? 7 : 5));
        postInvalidate();
    }

    public interface TakeGifListener extends TouchCallback {
    }

    public interface ProgressCallback {
        void onProgressUpdate(ValueAnimator animation);
    }

    public interface AnimLifeCallback {
        void onStart(Animator animation);

        void onEnd(Animator animation);
    }
}
