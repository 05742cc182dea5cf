/*
 * An ImageView that spins a saving indicator while setVisibility makes it visible, and stops the
 * spin when it is hidden.
 */
package com.alterel.xcamera.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.alterel.mastercamera.R;

public class MappingDownloadingView extends ImageView {
    public MappingDownloadingView(Context context) {
        super(context);
    }

    public MappingDownloadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MappingDownloadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    void startSpinning() {
        // The drawable is set as the background, and the animation rotates the whole view together
        // with it.
        this.setBackgroundResource(R.drawable.editpage_saving);
        // Rotates from 360 to 0 degrees about the view's own center, so it turns counterclockwise,
        // once per second at a linear rate. A repeat count of Integer.MAX_VALUE keeps it turning
        // until clearAnimation is called.
        android.view.animation.RotateAnimation rotateAnim = new android.view.animation.RotateAnimation(360, 0,
                android.view.animation.RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                android.view.animation.RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateAnim.setInterpolator(new LinearInterpolator());
        rotateAnim.setRepeatCount(Integer.MAX_VALUE);
        rotateAnim.setDuration(1000);
        rotateAnim.setFillAfter(false);
        this.startAnimation(rotateAnim);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Each call with VISIBLE builds and starts a fresh animation. Any other value clears the
        // running animation.
        if (View.VISIBLE == visibility) {
            startSpinning();
        } else {
            this.clearAnimation();
        }
    }
}
