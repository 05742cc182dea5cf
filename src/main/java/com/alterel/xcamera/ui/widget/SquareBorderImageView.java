/*
 * onDraw paints the image, then the border only while borderShown is set; showSelectedBorder and
 * showNormalBorder toggle the flag and redraw.
 */
package com.alterel.xcamera.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Picture that draws a green border inside its edges while selected. The border is a square;
 * subclasses draw other shapes in drawBorder.
 */
@SuppressLint("AppCompatCustomView")
public class SquareBorderImageView extends ImageView {

    /**
     * The paint is shared with subclasses through drawBorder. Its stroke width stays 0 until
     * setBorderWidth is called, and Paint draws width 0 as a hairline.
     */
    protected final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean borderShown;

    public SquareBorderImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.rgb(75, 207, 144));
    }

    public void setBorderWidth(int width) {
        borderPaint.setStrokeWidth(width);
        invalidate();
    }

    public void showSelectedBorder() {
        borderShown = true;
        invalidate();
    }

    public void showNormalBorder() {
        borderShown = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (borderShown) {
            drawBorder(canvas);
        }
    }

    protected void drawBorder(Canvas canvas) {
        // The rectangle is inset by half the stroke because a stroke is centred on the shape's
        // edge. A width of 6 gives a rectangle from 3 to width − 3, keeping all 6 px inside the
        // view.
        float half = borderPaint.getStrokeWidth() / 2;
        canvas.drawRect(half, half, getWidth() - half, getHeight() - half, borderPaint);
    }
}
