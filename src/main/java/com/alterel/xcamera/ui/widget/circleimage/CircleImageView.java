/*
 * Clips everything the parent class draws to the largest circle centred in the view. It also
 * replaces the border with a circle inset by half the stroke width, so the whole stroke falls
 * inside that clip.
 */
package com.alterel.xcamera.ui.widget.circleimage;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import com.alterel.xcamera.ui.widget.SquareBorderImageView;

/**
 * Picture clipped to a circle. While selected it draws a ring inside its edge, green unless
 * setBorderColor chose another colour.
 */
public class CircleImageView extends SquareBorderImageView {

    private final Path clipPath = new Path();

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBorderColor(int color) {
        borderPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        clipPath.reset();
        // The path is rebuilt on every draw, so the circle follows size changes. Its diameter is
        // the shorter side, so a non-square view gets a centred circle.
        clipPath.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        // Save and restore limit the clip to the parent's drawing, so it does not stay on the
        // canvas afterwards.
        canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restore();
    }

    @Override
    protected void drawBorder(Canvas canvas) {
        // Example: a 200-pixel view with an 8-pixel stroke gets radius 96, so the stroke spans
        // radius 92 to 100 and stays within the clip.
        float radius = Math.min(getWidth(), getHeight()) / 2f - borderPaint.getStrokeWidth() / 2;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, borderPaint);
    }
}
