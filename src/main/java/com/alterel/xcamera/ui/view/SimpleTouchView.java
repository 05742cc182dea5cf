package com.alterel.xcamera.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Transparent view that hands every touch to its callback. A touch the callback does not take
 * goes on to the views below.
 */
public class SimpleTouchView extends View {

    private TouchDownCallback callback;

    public SimpleTouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTouchDownCallback(TouchDownCallback callback) {
        this.callback = callback;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return callback != null && callback.onTouchDown(event);
    }

    public interface TouchDownCallback {
        boolean onTouchDown(MotionEvent event);
    }
}
