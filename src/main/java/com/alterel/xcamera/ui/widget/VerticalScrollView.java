/*
 * After every onScrollChanged, the listener, if set, receives the new and previous vertical
 * offsets in a ScrollEvent; horizontal offsets are not passed on.
 */
package com.alterel.xcamera.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that reports each change of its scroll position.
 */
public class VerticalScrollView extends ScrollView {

    private OnScrollChangedListener listener;

    public VerticalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewListener(OnScrollChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (listener != null) {
            // A new event object is made for each change.
            listener.onScrollChanged(new ScrollEvent(t, oldt));
        }
    }

    public static class ScrollEvent {
        public final int scrollY;
        public final int oldScrollY;

        ScrollEvent(int scrollY, int oldScrollY) {
            this.scrollY = scrollY;
            this.oldScrollY = oldScrollY;
        }
    }

    public interface OnScrollChangedListener {
        void onScrollChanged(ScrollEvent e);
    }
}
