/*
 * Draws a focus frame: a thin white rectangle with a thick L-shaped mark at each corner. setBounds
 * grows the given rectangle by half the converted inset on every side. draw shrinks it back by the
 * same half, so the thin rectangle sits on the caller's rectangle and the marks' wide strokes have
 * room around it. Both steps convert inset with the stored context, so the two offsets stay equal.
 */
package com.alterel.xcamera.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.alterel.xcamera.util2.DensityUtil2;

public class CornerFrameDrawable extends Drawable {
    private int inset = 50;

    private Paint thinPaint = new Paint();
    private Paint thickPaint = new Paint();

    private Context context;

    public CornerFrameDrawable(Context context) {
        thinPaint.setARGB(200, 50, 50, 50);
        thinPaint.setStrokeWidth(1f);
        thinPaint.setStyle(Paint.Style.STROKE);
        thinPaint.setAntiAlias(true);
        // setColor replaces the ARGB set above, so both paints stroke opaque white and differ only
        // in width.
        thinPaint.setColor(0xffffffff);

        thickPaint.setARGB(200, 50, 50, 50);
        thickPaint.setStrokeWidth(7f);
        thickPaint.setStyle(Paint.Style.STROKE);
        thickPaint.setAntiAlias(true);
        thickPaint.setColor(0xffffffff);

        this.context = context;
    }

    @Override
    public void draw(Canvas canvas) {
        int left = getBounds().left;
        int top = getBounds().top;
        int right = getBounds().right;
        int bottom = getBounds().bottom;

        // The converted inset is halved by integer division. A value of 100 puts every edge 50 px
        // inside the bounds, and an odd value drops half a pixel.
        canvas.drawRect(new Rect(left + DensityUtil2.dpToPx(context, inset) / 2, top
                + DensityUtil2.dpToPx(context, inset) / 2, right - DensityUtil2.dpToPx(context, inset) / 2, bottom
                - DensityUtil2.dpToPx(context, inset) / 2), thinPaint);

        /** Draw the top-left one*/
        canvas.drawLine(left + DensityUtil2.dpToPx(context, inset) / 2 - 3.5f, top + DensityUtil2.dpToPx(context, inset) / 2,
                left + DensityUtil2.dpToPx(context, inset) - 8f, top + DensityUtil2.dpToPx(context, inset) / 2, thickPaint);
        // Each mark pairs a horizontal arm ending at inset minus 8 px with a 30 px vertical arm.
        // With 100 px this gives x from left+46.5 to left+92 and y from top+50 to top+80. One arm
        // per corner overshoots by 3.5 px, half the 7 px stroke, so the butt ends close the
        // corner.
        canvas.drawLine(left + DensityUtil2.dpToPx(context, inset) / 2, top + DensityUtil2.dpToPx(context, inset) / 2,
                left + DensityUtil2.dpToPx(context, inset) / 2, top + DensityUtil2.dpToPx(context, inset) / 2 + 30, thickPaint);

        /** Draw the top-right one*/
        canvas.drawLine(right - DensityUtil2.dpToPx(context, inset) + 8f, top + DensityUtil2.dpToPx(context, inset) / 2, right
                - DensityUtil2.dpToPx(context, inset) / 2, top + DensityUtil2.dpToPx(context, inset) / 2, thickPaint);
        // At this corner the vertical arm carries the overshoot, starting above the frame's top
        // edge.
        canvas.drawLine(right - DensityUtil2.dpToPx(context, inset) / 2, top + DensityUtil2.dpToPx(context, inset) / 2 - 3.5f, right
                - DensityUtil2.dpToPx(context, inset) / 2, top + DensityUtil2.dpToPx(context, inset) / 2 + 30, thickPaint);

        /** Draw the bottom-left one*/
        canvas.drawLine(left + DensityUtil2.dpToPx(context, inset) / 2 - 3.5f, bottom - DensityUtil2.dpToPx(context, inset) / 2,
                left + DensityUtil2.dpToPx(context, inset) - 8f, bottom - DensityUtil2.dpToPx(context, inset) / 2, thickPaint);
        canvas.drawLine(left + DensityUtil2.dpToPx(context, inset) / 2, bottom - DensityUtil2.dpToPx(context, inset) / 2, left
                + DensityUtil2.dpToPx(context, inset) / 2, bottom - DensityUtil2.dpToPx(context, inset) / 2 - 30f, thickPaint);

        /** Draw the bottom-right one*/
        canvas.drawLine(right - DensityUtil2.dpToPx(context, inset) + 8f, bottom - DensityUtil2.dpToPx(context, inset) / 2, right
                - DensityUtil2.dpToPx(context, inset) / 2, bottom - DensityUtil2.dpToPx(context, inset) / 2, thickPaint);
        canvas.drawLine(right - DensityUtil2.dpToPx(context, inset) / 2, bottom - DensityUtil2.dpToPx(context, inset) / 2 - 30f, right
                - DensityUtil2.dpToPx(context, inset) / 2, bottom - DensityUtil2.dpToPx(context, inset) / 2 + 3.5f, thickPaint);
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setBounds(Rect bounds) {
        // Only this Rect overload widens the bounds; the four-int setBounds keeps its arguments.
        // Example: with 100 px converted inset, (100,100,300,300) becomes (50,50,350,350).
        super.setBounds(new Rect(bounds.left - DensityUtil2.dpToPx(context, inset) / 2,
                bounds.top - DensityUtil2.dpToPx(context, inset) / 2, bounds.right + DensityUtil2.dpToPx(context, inset) / 2,
                bounds.bottom + DensityUtil2.dpToPx(context, inset) / 2));
    }
}
