/*
 * Shutter button that tells a tap from a hold. Touch down dims it and schedules a long-press step
 * after 250 ms, and touch up reports onLongPressEnd or onClick through TouchCallback. Drawing
 * stacks a filled arc inside ringBounds under a shadow ring, a ring and a progress arc over
 * arcBounds. setProgress sizes the fill during the first 5% of progress. setType clears the
 * geometry so the next draw rebuilds it for circle or rectangle mode, and setGifMode replaces the
 * fill with a fixed circle sized from the first measured width.
 */
package com.alterel.xcamera.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.alterel.mastercamera.R;
import com.alterel.xcamera.ui.LightStyleable;
import com.alterel.xcamera.util2.DensityUtil2;

public class TakeImageBtn extends View implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener, LightStyleable {

    /**
     * 5dp; the default stroke width of the rings.
     */
    public static final int margin = DensityUtil2.dpToPx(5);

    private Paint fillPaint;
    private Paint shadowPaint;
    private Paint progressPaint;
    private Paint ringPaint;

    private int width;
    private int height;
    private int initialWidth;

    private float progress;
    private RectF ringBounds;
    private RectF arcBounds;

    /**
     * Half the width less the stroke, e.g. width 200 and stroke 10 give 95; setProgress scales the
     * fill from it.
     */
    private float radius;
    private float strokeWidth;
    private float minSize;
    private float center;
    float offset;

    private TouchCallback callback;

    private long pressTime;

    private float initLeft;
    private float initTop;
    private float initRight;
    private float initBottom;

    private float curLeft;
    private float curTop;
    private float curRight;
    private float curBottom;

    /**
     * Runs 250 ms after touch down. It starts a long press only if the view is still pressed, a
     * state View's own touch handling keeps because onTouch returns false.
     */
    private Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            if (isPressed()) {
                longPressed = true;
                if (callback != null) {
                    callback.onLongPressStart();
                }
                setAlpha(1.0f);
            }
        }
    };

    private boolean longPressed = false;

    private boolean lowDensity = false;

    private RectF tempRect = new RectF();
    /**
     * -90 starts every arc at the top; arcs sweep clockwise from there.
     */
    float startAngle = -90;
    float sweepAngle = 360;

    private boolean circleMode = true;

    private boolean gifMode = false;

    public TakeImageBtn(Context context) {
        super(context, null);
        init();
    }

    public TakeImageBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // When disabled, the event is consumed without dimming or callbacks.
        if (!isEnabled()) {
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            pressTime = System.currentTimeMillis();
            setAlpha(0.5f);
            getHandler().postDelayed(longPressRunnable, 250);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // The long-press step fires at 250 ms, so removing it only matters for shorter
            // presses; on longer holds it has already run.
            if (System.currentTimeMillis() - pressTime < 1000) {
                getHandler().removeCallbacks(longPressRunnable);
            }
            // A hold that started a long press ends it; otherwise the release counts as a click.
            // longPressed is cleared so the next touch starts fresh.
            if (callback != null && longPressed) {
                longPressed = false;
                callback.onLongPressEnd();
            } else if (!longPressed && callback != null) {
                callback.onClick();
            }
            setAlpha(1.0f);
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            setAlpha(1.0f);
            if (System.currentTimeMillis() - pressTime < 1000) {
                getHandler().removeCallbacks(longPressRunnable);
            }
            // A cancel never reports a click; it only cancels a long press already under way.
            if (callback != null && longPressed) {
                longPressed = false;
                callback.onLongPressCancel();
            }
        }
        // Returning false passes the event on to View's onTouchEvent, which sets the pressed state
        // read by the long-press step and runs the click listeners.
        return false;
    }

    public void setCallback(TouchCallback callback) {
        this.callback = callback;
    }

    public TouchCallback getCallback() {
        return callback;
    }


    private void init() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int densityDpi = displayMetrics.densityDpi;
        // DENSITY_XHIGH is 320 dpi; below it, onDraw and setProgress use their low-density
        // variants.
        if (densityDpi < DisplayMetrics.DENSITY_XHIGH) {
            lowDensity = true;
        } else {
            lowDensity = false;
        }
        setOnClickListener(this);
        setOnLongClickListener(this);
        setOnTouchListener(this);
        strokeWidth = margin;
        minSize = DensityUtil2.dpToPx(100);
        initPaints();
    }

    /**
     * Only ringPaint takes the new width; the shadow and progress paints keep the width they were
     * built with. radius picks up the new width the next time ringBounds is rebuilt.
     */
    public void setCircleWidth(float w) {
        strokeWidth = w;
        if (ringPaint != null) {
            ringPaint.setStrokeWidth(strokeWidth);
        }
    }

    private void initPaints() {
        ringPaint = new Paint();
        ringPaint.setAntiAlias(true);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(strokeWidth);
        ringPaint.setColor(0xffffffff);

        shadowPaint = new Paint();
        shadowPaint.setAntiAlias(true);
        shadowPaint.setStyle(Paint.Style.STROKE);
        // 1dp wider than the ring, so it shows as an outline around it.
        shadowPaint.setStrokeWidth(strokeWidth + DensityUtil2.dpToPx(1));
        shadowPaint.setColor(getResources().getColor(R.color.black_translucence2));

        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setColor(Color.rgb(75, 214, 147));

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.rgb(75, 214, 147));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int mode = MeasureSpec.getMode(widthMeasureSpec);
        int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
        if (mode == MeasureSpec.EXACTLY) {
            width = sizeWidth;
        } else if (mode == MeasureSpec.AT_MOST) {
            // AT_MOST ignores the given limit and asks for twice minSize (200dp); UNSPECIFIED
            // keeps the previous width, which starts at 0.
            width = (int) (minSize * 2);
        }
        // Records the first non-zero width; gif mode sizes its fill from it even if the view is
        // later resized.
        if (initialWidth == 0) {
            initialWidth = width;
        }

        mode = MeasureSpec.getMode(heightMeasureSpec);
        int sizeHeight = MeasureSpec.getSize(heightMeasureSpec);
        if (mode == MeasureSpec.EXACTLY) {
            height = sizeHeight;
        } else if (mode == MeasureSpec.AT_MOST) {
            height = (int) (minSize * 2);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Built once, 5dp inside the size at the first draw, and not rebuilt afterwards.
        if (null == this.arcBounds) {
            this.arcBounds = new RectF(DensityUtil2.dpToPx(5), DensityUtil2.dpToPx(5), width - DensityUtil2.dpToPx(5), height - DensityUtil2.dpToPx(5));
        }

        if (ringBounds == null) {
            // Circle mode starts the fill as a zero-size rectangle at the centre; setProgress
            // grows it outward.
            if (circleMode) {
                radius = (width - strokeWidth) * 0.5f;
                center = width * 0.5f;
                ringBounds = new RectF(center, center, center, center);
            } else {
                // Rectangle mode insets by 16px plus half the stroke, so the stroke stays inside
                // the view.
                initLeft = curLeft = 16 + strokeWidth * 0.5f;
                initTop = curTop = 16 + strokeWidth * 0.5f;
                initRight = curRight = width - 16 - strokeWidth * 0.5f;
                initBottom = curBottom = height - 16 - strokeWidth * 0.5f;
                radius = (width - strokeWidth) * 0.5f;
                ringBounds = new RectF(curLeft, curTop, curRight, curBottom);
            }
        } else {
            // On low-density screens the fill shrinks by a further 15px on each side.
            if (lowDensity) {
                ringBounds.set(curLeft + 15, curTop + 15, curRight - 15, curBottom - 15);
            } else {
                ringBounds.set(curLeft, curTop, curRight, curBottom);
            }
        }

        if (!gifMode) {
            // At exactly full progress the fill is left out, and only the rings are drawn.
            if (progress != 1) {
                canvas.drawArc(ringBounds, startAngle, sweepAngle, false, fillPaint);
            }
        } else {
            if (ringBounds == null){
                ringBounds = new RectF();
            }
            // The gif fill is a square inset 12dp inside initialWidth on both axes, so it stays a
            // circle whatever the height.
            ringBounds.left = DensityUtil2.dpToPx(12);
            ringBounds.top = DensityUtil2.dpToPx(12);
            ringBounds.right = initialWidth - DensityUtil2.dpToPx(12);
            ringBounds.bottom = initialWidth - DensityUtil2.dpToPx(12);

            canvas.drawArc(ringBounds, startAngle, sweepAngle, false, fillPaint);
        }
        canvas.drawArc(arcBounds, startAngle, sweepAngle, false, shadowPaint);
        canvas.drawArc(arcBounds, startAngle, sweepAngle, false, ringPaint);
        // The sweep is progress times 360, e.g. 0.25 draws a quarter arc from the top.
        canvas.drawArc(arcBounds, startAngle, progress * sweepAngle, false, progressPaint);
    }

    /**
     * Clearing ringBounds and the current bounds makes onDraw rebuild the geometry for the new
     * mode on its next pass.
     */
    public void setType(boolean isCircle) {
        circleMode = isCircle;
        ringBounds = null;
        curBottom = curLeft = curRight = curTop = 0;
        postInvalidate();
    }

    public void setProgress(float progress) {
        // Negative values and values equal to the current one are ignored.
        if (progress < 0 || this.progress == progress) {
            return;
        }
        this.progress = progress;
        if (circleMode) {
            // Only the first 5% of progress moves the fill. For example, with radius 95 and
            // progress 0.025 the offset is 0.5 * 95 * 0.7 = 33.25, so the bounds are centre
            // ±33.25. At 0.05 the offset reaches 66.5 and stays there. Low density uses 0.8 in
            // place of 0.7.
            if (progress <= 0.05f) {
                if (lowDensity) {
                    offset = progress / 0.05f * radius * 0.8f;
                } else {
                    offset = progress / 0.05f * radius * 0.7f;
                }
                curLeft = center - offset;
                curTop = center - offset;
                curRight = center + offset;
                curBottom = center + offset;
            }
        } else {
            if (progress <= 0.05f) {
                // Rectangle mode shrinks the fill inward instead, by up to a quarter of radius,
                // e.g. 23.75px at 0.05 with radius 95.
                float offset = (progress / 0.05f) * radius / 4;
                curLeft = initLeft + offset;
                curTop = initTop + offset;
                curRight = initRight - offset;
                curBottom = initBottom - offset;
            }
        }
        // postInvalidate lets progress be pushed from a thread other than the UI thread.
        postInvalidate();
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public boolean onLongClick(View v) {
        return true;
    }

    @Override
    public void setLightStyle(boolean lightStyle) {
        if (lightStyle) {
            ringPaint.setColor(getResources().getColor(R.color.light_text_color));
        } else {
            ringPaint.setColor(Color.WHITE);
        }
        invalidate();
    }
    /**
     * Does not redraw; the new mode shows on the next draw.
     */
    public void setGifMode(boolean gif){
        gifMode = gif;
    }

    /**
     * Receives the outcome of each touch that onTouch handles.
     */
    public interface TouchCallback {
        void onLongPressStart();

        void onLongPressEnd();

        void onLongPressCancel();

        void onClick();
    }
}
