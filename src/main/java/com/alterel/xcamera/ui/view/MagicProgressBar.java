/*
 * A rounded horizontal progress bar that draws a background track and a fill proportional to a
 * percent clamped to 0..1. The starting percent, the two colors and the flat style come from XML
 * attributes, and each setter invalidates only when its value actually changes. setSmoothPercent
 * hands animation to a lazily created SmoothPercentHandler that holds this view weakly, and
 * setPercent passes every clamped value to that handler's syncPercent. onDraw shapes the fill in
 * one of three ways: a full pill, a growing rounded bar, or a flat bar built from a left cap, a
 * straight middle and a right cap.
 */
package com.alterel.xcamera.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.alterel.xcamera.StyleableAttrs;

import java.lang.ref.WeakReference;

public class MagicProgressBar extends View implements PercentView {

    private float percent;

    private int fillColor;
    private int backgroundColor;
    private boolean flat;

    /**
     * Replaced in initAttributes when attributes are read; the setters color whichever paint
     * instance is current at that time.
     */
    private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final RectF bounds = new RectF();

    private SmoothPercentHandler smoothHandler;

    public MagicProgressBar(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public MagicProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public MagicProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MagicProgressBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        // Without attrs nothing is read: colors stay 0, so onDraw draws nothing until a color is
        // set.
        if (context == null || attrs == null) return;

        TypedArray array = null;
        try {
            // Indexes 0 to 3 read percent, fill color, background color and flat, in the order of
            // the styleable array. The finally block releases the TypedArray even if a read
            // throws.
            array = context.obtainStyledAttributes(attrs, StyleableAttrs.PageIndicatorStyleable.MagicProgressBar);
            percent = array.getFloat(0, 0);
            fillColor = array.getColor(1, 0);
            backgroundColor = array.getColor(2, 0);
            flat = array.getBoolean(3, false);
        } finally {
            if (array != null) {
                array.recycle();
            }
        }

        // The paints are recreated so that they carry the colors just read.
        fillPaint = new Paint();
        fillPaint.setColor(fillColor);
        fillPaint.setAntiAlias(true);

        backgroundPaint = new Paint();
        backgroundPaint.setColor(backgroundColor);
        backgroundPaint.setAntiAlias(true);
    }

    public void setFillColor(int fillColor) {
        if (this.fillColor != fillColor) {
            this.fillColor = fillColor;
            fillPaint.setColor(fillColor);
            invalidate();
        }
    }

    @Override
    public void setBackgroundColor(int backgroundColor) {
        if (this.backgroundColor != backgroundColor) {
            this.backgroundColor = backgroundColor;
            backgroundPaint.setColor(backgroundColor);
            invalidate();
        }
    }

    public int getFillColor() {
        return fillColor;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    @Override
    public float getPercent() {
        return percent;
    }

    @Override
    public void setPercent(float percent) {
        // Clamped before it reaches either the handler or the field. For example, 1.3 becomes 1
        // and -0.2 becomes 0.
        percent = Math.max(0, Math.min(1, percent));
        if (smoothHandler != null) {
            smoothHandler.syncPercent(percent);
        }
        if (this.percent != percent) {
            this.percent = percent;
            invalidate();
        }
    }

    public void setSmoothPercent(float percent) {
        getSmoothHandler().smoothTo(percent);
    }

    /**
     * Created on first use. The weak reference keeps the handler from holding the view alive.
     */
    private SmoothPercentHandler getSmoothHandler() {
        if (smoothHandler == null) {
            smoothHandler = new SmoothPercentHandler(new WeakReference<PercentView>(this));
        }
        return smoothHandler;
    }

    public void setFlat(boolean isFlat) {
        if (this.flat != isFlat) {
            this.flat = isFlat;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float realPercent = percent;

        canvas.save();

        int drawableHeight = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        int drawableWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        // Example: a 200 px drawable width at 0.25 gives a 50 px fill.
        float fillWidth = drawableWidth * realPercent;

        // Half the height is the corner radius, which makes both ends of the bar semicircles.
        float halfHeight = drawableHeight / 2f;
        canvas.translate(getPaddingLeft(), getPaddingTop());
        bounds.left = 0;
        bounds.top = 0;
        bounds.right = drawableWidth;
        bounds.bottom = drawableHeight;

        // A color value of 0 counts as unset, so a fully transparent color skips this drawing
        // step.
        if (backgroundColor != 0) {
            canvas.drawRoundRect(bounds, halfHeight, halfHeight, backgroundPaint);
        }

        try {
            // The check !(fillWidth > 0) also returns for a NaN percent. Returning inside the try
            // still restores the canvas in the finally block.
            if (fillColor == 0 || !(fillWidth > 0)) return;
            if (fillWidth == drawableWidth) {
                // 满了
                bounds.right = fillWidth;
                canvas.drawRoundRect(bounds, halfHeight, halfHeight, fillPaint);
                return;
            }

            if (!flat) {
                // When the fill is no wider than the bar's height, a pill exactly as wide as the
                // height is drawn and clipped to the fill width, so the left cap grows in without
                // the corners collapsing. Example: with height 20 and fill 8, a 20 px pill is
                // drawn and only its left 8 px show.
                if (fillWidth <= halfHeight * 2) {
                    // 圆角矩形，fillWidth <= height
                    bounds.right = fillWidth;
                    canvas.clipRect(bounds);
                    bounds.right = halfHeight * 2;
                    canvas.drawRoundRect(bounds, halfHeight, halfHeight, fillPaint);
                } else {
                    bounds.right = fillWidth;
                    canvas.drawRoundRect(bounds, halfHeight, halfHeight, fillPaint);
                }
            } else {
                // This inner save lets the left-cap clip be dropped before the middle is drawn;
                // the outer save is restored in finally.
                canvas.save();

                // 前半部分
                bounds.right = fillWidth > halfHeight ? halfHeight : fillWidth;
                canvas.clipRect(bounds);
                bounds.right = halfHeight * 2;
                canvas.drawRoundRect(bounds, halfHeight, halfHeight, fillPaint);

                canvas.restore();

                if (fillWidth <= halfHeight) return;

                // 中间部分
                float rightClip = drawableWidth - halfHeight;
                float fillLeft, fillRight;

                fillLeft = halfHeight;
                fillRight = fillWidth > rightClip ? rightClip : fillWidth;

                bounds.left = fillLeft;
                bounds.right = fillRight;

                canvas.drawRect(bounds, fillPaint);

                if (fillWidth <= rightClip) return;

                // 后半部分
                fillLeft = rightClip - halfHeight;
                fillRight = fillWidth;

                bounds.left = fillLeft;
                bounds.right = fillRight;

                canvas.clipRect(bounds);
                bounds.right = drawableWidth;
                canvas.drawArc(bounds, -90, 180, true, fillPaint);
            }
        } finally {
            canvas.restore();
        }
    }

}
