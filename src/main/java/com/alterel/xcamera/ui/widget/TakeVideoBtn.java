/*
 * Draws a record button around a fixed centre 40dp from the top-left: a ring, a filled disc, an
 * optional square bitmap and a progress arc. It also runs a staged recording animation.
 * startAnimations posts four steps at 0, 154, 308 and 616 ms: fade the disc, pulse the ring
 * outward, grow the square, then a 10 s progress sweep. Each step checks animToken as captured at
 * start. reset increments the token and cancels running animators, so steps still pending from an
 * earlier start do nothing. Progress uses a 0..10000 scale and is reported through
 * ProgressCallback and AnimLifeCallback.
 */
package com.alterel.xcamera.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.alterel.mastercamera.R;
import com.alterel.xcamera.util2.DensityUtil2;

public class TakeVideoBtn extends View {
    private Paint ringPaint;
    private Paint fillPaint;
    private Paint bitmapPaint;
    private Paint progressPaint;

    private Bitmap squareBitmap;

    /**
     * 70dp; half of it minus 2dp is the resting ring radius.
     */
    private int outerRadius;
    /**
     * 40dp, used as both x and y of every shape, so drawing expects an 80dp square view.
     */
    private int center;
    private ProgressCallback progressCallback;
    private AnimLifeCallback lifeCallback;

    private ValueAnimator fadeAnimator;
    private ValueAnimator pulseAnimator;
    private ValueAnimator squareAnimator;
    private ValueAnimator progressAnimator;

    private boolean showSquare;
    private float progress;
    private Rect squareSrc = new Rect();
    private Rect squareDst = new Rect();

    private RectF progressBounds = new RectF();

    public TakeVideoBtn(Context context) {
        super(context, null);
        init();
    }

    public TakeVideoBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Reflects only the fade step, which lasts 230 ms; later steps can still be running when this
     * returns false.
     */
    public boolean isAnimating() {
        return (fadeAnimator != null && fadeAnimator.isStarted());
    }

    public void setUpdateProgressCallback(ProgressCallback progressCallback) {
        this.progressCallback = progressCallback;
    }

    public void setAnimLifeCallback(AnimLifeCallback lifeCallback) {
        this.lifeCallback = lifeCallback;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            setAlpha(1.0f);
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            setAlpha(0.5f);
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            setAlpha(1.0f);
        } else if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            setAlpha(1.0f);
        }
        return super.onTouchEvent(event);
    }

    private boolean recording = false;

    private int spare = 0;

    /**
     * Extra ring radius in pixels, driven from 0 up to 5dp by the pulse step.
     */
    private int pulseOffset = 0;

    /**
     * Generation counter: startAnimations captures it and reset increments it, so delayed steps
     * from an earlier start are skipped.
     */
    private int animToken = 0;

    private void init() {
        outerRadius = DensityUtil2.dpToPx(70);
        center = DensityUtil2.dpToPx(40);
        ringPaint = new Paint();
        ringPaint.setColor(Color.parseColor("#CCEAEAEA"));
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(DensityUtil2.dpToPx(4));
        ringPaint.setAntiAlias(true);

        fillPaint = new Paint();
        fillPaint.setColor(Color.parseColor("#FF6666"));
        fillPaint.setAntiAlias(true);

        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);

        squareBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_record_video_btn_red_square);
        squareSrc.set(0, 0, squareBitmap.getWidth(), squareBitmap.getHeight());
        // Centres the square using the bitmap width for both sides; startSquare later overwrites
        // it with its own size.
        squareDst.set(center - squareBitmap.getWidth() / 2,
                center - squareBitmap.getWidth() / 2,
                center + squareBitmap.getWidth() / 2,
                center + squareBitmap.getWidth() / 2
        );

        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
        progressPaint.setStrokeWidth(DensityUtil2.dpToPx(4));
        progressPaint.setColor(Color.parseColor("#FF6666"));
        progressPaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // E.g. at density 2 the radius is 140 / 2 - 4 = 66px at rest, and up to 76px once the
        // pulse has run.
        canvas.drawCircle(center, center, outerRadius / 2 - DensityUtil2.dpToPx(2) + pulseOffset, ringPaint);
        canvas.drawCircle(center, center, DensityUtil2.dpToPx(30), fillPaint);
        if (showSquare) {
            canvas.drawBitmap(squareBitmap, squareSrc, squareDst, bitmapPaint);
        }
        // Nothing is drawn while progress is 0, the value reset restores.
        if (progress > 0) {
            // The arc radius is 38dp, 2dp inside the 40dp half-size, so the 4dp stroke fits.
            progressBounds.set(
                    center - DensityUtil2.dpToPx(40) + DensityUtil2.dpToPx(2),
                    center - DensityUtil2.dpToPx(40) + DensityUtil2.dpToPx(2),
                    center + DensityUtil2.dpToPx(40) - DensityUtil2.dpToPx(2),
                    center + DensityUtil2.dpToPx(40) - DensityUtil2.dpToPx(2)
            );
            // progress is on a 0..10000 scale, e.g. 5000 gives a 180° arc.
            canvas.drawArc(progressBounds, -90, 360 * progress / 10000, false, progressPaint);
        }
    }

    public void reset() {
        animToken++;
        pulseOffset = 0;
        progress = 0;
        fillPaint.setAlpha(255);
        // The redraw runs later on the UI thread, so it also sees showSquare cleared below.
        this.postInvalidate();
        showSquare = false;
        if (null != fadeAnimator) {
            fadeAnimator.cancel();
        }
        if (null != pulseAnimator) {
            pulseAnimator.cancel();
        }
        if (null != squareAnimator) {
            squareAnimator.cancel();
        }
        if (null != progressAnimator) {
            // Cancelling a ValueAnimator also calls onAnimationEnd, so lifeCallback gets
            // onAnimationEnd2 here if the progress sweep was running.
            progressAnimator.cancel();
        }
    }

    public void startAnimations() {
        final int token = animToken;
        // Even the 0 ms step runs in a later message, after this method returns.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (token == animToken) {
                    startFade();
                }
            }
        }, 0);
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (token == animToken) {
                    startPulse();
                }
            }
        }, 154);
        // The square appears 308 ms in, when the pulse is halfway; the progress sweep follows at
        // 616 ms.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (token == animToken) {
                    startSquare();
                }
            }
        }, 308);
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (token == animToken) {
                    startProgress();
                }
            }
        }, 616);
    }

    private void startFade() {
        fadeAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        fadeAnimator.setInterpolator(new LinearInterpolator());
        fadeAnimator.setDuration(200 + 30);
        fadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float progress = (float) animation.getAnimatedValue();
                // Skips the update once the alpha would reach 0.
                if (255 - 255 * progress > 0) {
                    fillPaint.setAlpha((int) (255 - 255 * progress));
                }
                postInvalidate();
            }
        });
        fadeAnimator.start();
    }

    private void startPulse() {
        // Hides the disc as the pulse begins, 154 ms in, while the 230 ms fade is still running.
        fillPaint.setAlpha(0);
        pulseAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        pulseAnimator.setInterpolator(new LinearInterpolator());
        pulseAnimator.setDuration(308);
        pulseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float progress = (float) animation.getAnimatedValue();
                pulseOffset = (int) (DensityUtil2.dpToPx(5) * progress);
                postInvalidate();
            }
        });
        pulseAnimator.start();
    }

    private void startSquare() {
        showSquare = true;
        squareAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        squareAnimator.setInterpolator(new LinearInterpolator());
        squareAnimator.setDuration(308);
        squareAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float progress = (float) animation.getAnimatedValue();
                // Grows from a zero-size rect to a 20dp square at the centre, e.g. halfway through
                // it extends 5dp each side.
                squareDst.left = (int) (center - DensityUtil2.dpToPx(10) * progress);
                squareDst.top = (int) (center - DensityUtil2.dpToPx(10) * progress);
                squareDst.right = (int) (center + DensityUtil2.dpToPx(10) * progress);
                squareDst.bottom = (int) (center + DensityUtil2.dpToPx(10) * progress);
                postInvalidate();
            }
        });
        squareAnimator.start();
    }

    private void startProgress() {
        progressAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        progressAnimator.setInterpolator(new LinearInterpolator());
        progressAnimator.setDuration(10000);
        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float progress1 = (float) animation.getAnimatedValue();
                if (progressCallback != null) {
                    // The callback gets the animator itself, before this frame updates the
                    // progress field.
                    progressCallback.onProgressUpdate(animation);
                }
                // Maps the 0..1 fraction to the 0..10000 scale onDraw expects.
                progress = progress1 * 10000;
                postInvalidate();
            }
        });
        progressAnimator.addListener(new AnimatorListenerAdapter() {
            // Fires when the 10 s sweep ends on its own and also when reset cancels it.
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (lifeCallback != null) {
                    lifeCallback.onAnimationEnd2(animation);
                }
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                if (lifeCallback != null) {
                    lifeCallback.onAnimationStart2(animation);
                }
            }
        });
        progressAnimator.start();
    }

    /**
     * Uses the same 0..10000 scale; while the sweep runs, its next frame overwrites this value.
     */
    public void setProgress(int newProgress) {
        progress = newProgress;
        postInvalidate();
    }

    public interface ProgressCallback {
        void onProgressUpdate(ValueAnimator animation);
    }

    public interface AnimLifeCallback {
        void onAnimationStart2(Animator animation);

        void onAnimationEnd2(Animator animation);
    }
}
