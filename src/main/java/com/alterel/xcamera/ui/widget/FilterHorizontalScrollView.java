/*
 * Tracks settling with one Runnable. Lifting the finger records scrollX and schedules idleCheck,
 * which reschedules itself every 50 ms while the position keeps changing and reports IDLE on the
 * first check that finds it unchanged. A touch down cancels any pending check and reports
 * SCROLLING, and every event still goes to HorizontalScrollView.
 */
package com.alterel.xcamera.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * HorizontalScrollView that reports when a user scroll has come to rest: after the finger is
 * lifted it checks the scroll position every 50 ms and reports IDLE once it stops changing.
 */
public class FilterHorizontalScrollView extends HorizontalScrollView {

    public enum ScrollState {
        IDLE, SCROLLING
    }

    private ScrollViewListener listener;
    /**
     * Scroll position seen at the previous check; an equal value at the next check means the view
     * has stopped.
     */
    private int lastScrollX;

    private final Runnable idleCheck = new Runnable() {
        @Override
        public void run() {
            if (getScrollX() == lastScrollX) {
                if (listener != null) {
                    listener.onScrollStateChanged(ScrollState.IDLE);
                }
            } else {
                lastScrollX = getScrollX();
                postDelayed(this, 50);
            }
        }
    };

    public FilterHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewListener(ScrollViewListener listener) {
        this.listener = listener;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // Without this, a check left over from the last lift could report IDLE in the middle
            // of the new drag.
            removeCallbacks(idleCheck);
            if (listener != null) {
                listener.onScrollStateChanged(ScrollState.SCROLLING);
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Seeding here means a lift with no fling reports IDLE at the first check, 50 ms
            // later.
            lastScrollX = getScrollX();
            postDelayed(idleCheck, 50);
        }
        return super.onTouchEvent(ev);
    }

    public interface ScrollViewListener {
        void onScrollStateChanged(ScrollState newState);
    }
}
