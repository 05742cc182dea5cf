/*
 * Draws a vertical slider marker: an icon centred horizontally at the y given by scrollPosition,
 * with one line above it and one below that stop two line widths short of the icon. Callers move
 * it with setScrollPosition or setHighlightPosition, which repaint only when a value changed.
 * Highlighting swaps in the glow icon and a second line colour. onMeasure caches the view size and
 * derives topY, bottomY and centerY, the positions between which the icon still fits inside the
 * view.
 */
package com.alterel.xcamera.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.alterel.mastercamera.R;

public class BrightnessIndicator extends View {

    private Paint linePaint;

    private Drawable icon;
    private Drawable glowIcon;

    private int topY;
    private int bottomY;
    private int centerY;

    /**
     * Y in view pixels of the icon's centre; onDraw measures both lines from it.
     */
    private int scrollPosition;


    private int viewWidth;
    private int viewHeight;

    private float lineWidth;

    private boolean highlighted;

    public BrightnessIndicator(Context context) {
        super(context);
        init();
    }

    private void init() {
        lineWidth = dpToPx(getContext(), 1.5f);
        linePaint = new Paint();
        linePaint.setColor( 0xffFFFFFF);
        linePaint.setStrokeWidth(lineWidth);
        linePaint.setShadowLayer(dpToPx(getContext(), 0.5f), 0, 0, 0x4c000000);
        // The shadow layer set on linePaint is drawn through a software layer for this view.
        setLayerType(LAYER_TYPE_SOFTWARE, linePaint);
        icon = getResources().getDrawable(R.drawable.icon_bright);
        glowIcon = getResources().getDrawable(R.drawable.icon_bright_glow);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Drawable drawable;
        if (highlighted) {
            drawable = glowIcon;
            linePaint.setColor(0xffffed23);
        } else {
            drawable = icon;
            linePaint.setColor(0xffFFFFFF);
        }

        int drawableWidth = drawable.getIntrinsicWidth();
        int drawableHeight = drawable.getIntrinsicHeight();
        int drawableHHalf = (int) (drawableHeight * 0.5);
        float center = viewWidth * 0.5f;
        canvas.save();
        // Moves the origin to the icon's top-left so the icon can be drawn with bounds starting at
        // 0; e.g. width 100, a 24x24 icon and scrollPosition 200 give translate(38, 188).
        canvas.translate(center - (int) (drawableWidth * 0.5), scrollPosition - drawableHHalf);
        drawable.setBounds(0, 0, drawableWidth, drawableHeight);
        drawable.draw(canvas);
        canvas.restore();
        // Same example with lineWidth 3: the upper line runs from 0 to 200 - 12 - 6 = 182, and the
        // lower one from 218 to the bottom.
        canvas.drawLine(center, 0, center, scrollPosition - drawableHHalf - lineWidth * 2, linePaint);
        canvas.drawLine(center, scrollPosition + drawableHHalf + lineWidth * 2, center, viewHeight, linePaint);
    }

    public static int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel, e.g. 1.5dp at density 2 gives (int) 3.5 = 3.
        return (int) (dp * density + 0.5f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
        centerY = (int) (viewHeight * 0.5);
        // Half the plain icon's height, so a marker centred at topY touches the top edge; bottomY
        // mirrors it at the bottom.
        topY = (int) (icon.getIntrinsicHeight() * 0.5);
        bottomY = viewHeight - topY;
    }

    public void setHighlightPosition(boolean highlight, int scrollPosition) {
        // One redraw covers a change to either the position or the highlight.
        if (this.scrollPosition != scrollPosition || highlighted != highlight) {
            this.scrollPosition = scrollPosition;
            highlighted = highlight;
            invalidate();
        }
    }

    public void setScrollPosition(int scrollPosition) {
        if (this.scrollPosition != scrollPosition) {
            this.scrollPosition = scrollPosition;
            invalidate();
        }
    }

    public int getTopY() {
        return topY;
    }

    public int getBottomY() {
        return bottomY;
    }

    public int getCenterY() {
        return centerY;
    }
}
