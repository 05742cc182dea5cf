/*
 * Fills itself with one BrightnessIndicator and turns touches into positions on it. Each event's y
 * is clamped between the indicator's top and bottom, the highlight follows it, and only down and
 * move events report a value. Until the first touch, every layout puts the icon back at the
 * centre.
 */
package com.alterel.xcamera.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Vertical exposure slider: a BrightnessIndicator whose icon follows the finger. The icon at the
 * centre is 0, at the top 1 and at the bottom -1; each move reports the new value.
 */
public class ExposureView extends FrameLayout {

    private final BrightnessIndicator indicator;
    private ExposureListener listener;
    private boolean touched;

    public ExposureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        indicator = new BrightnessIndicator(context);
        addView(indicator, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setProgressListener(ExposureListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!touched) {
            indicator.setScrollPosition(indicator.getCenterY());
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Clamping keeps a finger dragged above the top reporting 1 rather than a larger value.
        int position = Math.max(indicator.getTopY(), Math.min(indicator.getBottomY(), (int) event.getY()));
        int action = event.getActionMasked();
        boolean moving = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE;
        touched = true;
        indicator.setHighlightPosition(moving, position);
        int range = indicator.getCenterY() - indicator.getTopY();
        if (moving && listener != null && range > 0) {
            // Example: centre 200, top 100, finger at 150 gives (200 - 150) / 100 = 0.5. Up and
            // cancel only update the highlight, and the range check avoids dividing by zero when
            // centre and top coincide.
            listener.onProgressChanged((indicator.getCenterY() - position) / (float) range);
        }
        return true;
    }

    public interface ExposureListener {
        void onProgressChanged(float progress);
    }
}
