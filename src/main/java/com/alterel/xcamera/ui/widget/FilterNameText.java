package com.alterel.xcamera.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

/**
 * Shows a name over the picture for a moment: showName makes it visible, then it fades out and
 * is gone after about two seconds. A new name restarts the timing.
 */
@SuppressLint("AppCompatCustomView")
public class FilterNameText extends TextView {

    public FilterNameText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showName(String name) {
        setText(name);
        setVisibility(VISIBLE);
        AlphaAnimation fade = new AlphaAnimation(1.0f, 0.0f);
        fade.setStartOffset(1500);
        fade.setDuration(500);
        fade.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // A fade replaced by a newer showName does not hide the view.
                if (getAnimation() == animation) {
                    setVisibility(GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        startAnimation(fade);
    }
}
