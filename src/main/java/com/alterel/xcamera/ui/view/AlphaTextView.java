/*
 * Text button that halves its alpha while pressed and can paint a small filled circle at its
 * top-right corner. showNewMark and hideNewMark only flip a flag and redraw, and onDraw paints the
 * circle over the text.
 */
package com.alterel.xcamera.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text button that turns half transparent while pressed. It can draw a red "new" mark in its
 * right-top corner.
 */
@SuppressLint("AppCompatCustomView")
public class AlphaTextView extends TextView {

    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean newMark;

    public AlphaTextView(Context context) {
        this(context, null);
    }

    public AlphaTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        markPaint.setColor(Color.RED);
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        setAlpha(pressed ? 0.5f : 1.0f);
    }

    public void showNewMark() {
        newMark = true;
        invalidate();
    }

    public void hideNewMark() {
        newMark = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (newMark) {
            // The radius is 3dp, and the circle touches the top and right edges: at density 2 it
            // has a 6px radius, centred 6px in from the right edge and 6px down.
            float radius = 3 * getResources().getDisplayMetrics().density;
            canvas.drawCircle(getWidth() - radius, radius, radius, markPaint);
        }
    }
}
