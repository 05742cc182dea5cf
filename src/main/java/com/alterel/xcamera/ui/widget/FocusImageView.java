package com.alterel.xcamera.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Focus marker: showAt centres it on a point of its parent, shrinks it in and hides it again
 * after a second.
 */
@SuppressLint("AppCompatCustomView")
public class FocusImageView extends ImageView {

    private final Runnable hideTask = new Runnable() {
        @Override
        public void run() {
            setVisibility(GONE);
        }
    };

    public FocusImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showAt(Point point) {
        removeCallbacks(hideTask);
        setTranslationX(point.x - getLeft() - getWidth() / 2f);
        setTranslationY(point.y - getTop() - getHeight() / 2f);
        setVisibility(VISIBLE);
        setScaleX(1.3f);
        setScaleY(1.3f);
        animate().scaleX(1.0f).scaleY(1.0f).setDuration(300).start();
        postDelayed(hideTask, 1000);
    }
}
