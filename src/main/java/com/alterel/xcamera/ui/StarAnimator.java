/*
 * Plays a star animation on an ImageView by showing twelve drawable frames in order, then clearing
 * the image and calling an optional listener. Each step posts a runnable to the view's message
 * queue, which draws the frame at frameIndex, advances it and calls animate again, so the steps
 * run one after another on the UI thread without blocking it.
 */
package com.alterel.xcamera.ui;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.alterel.mastercamera.R;

public class StarAnimator {
    private static final int[] starFrames = {R.drawable.star5_0, R.drawable.star5_1, R.drawable.star5_2, R.drawable.star5_3, R.drawable.star5_4, R.drawable.star5_5,
            R.drawable.star5_6, R.drawable.star5_7, R.drawable.star5_8, R.drawable.star5_9, R.drawable.star5_10, R.drawable.star5_11};

    /**
     * Shared by every scheduled step and reset to 0 when the sequence ends, so the same animator
     * can play again.
     */
    private int frameIndex = 0;

    // Shows the first frame right away, then one frame every 80 ms; clears the image and notifies the listener at the end.
    public void animate(final Context context, final ImageView imageView, final AnimationEndListener listener) {

        if (frameIndex == 0) {
            imageView.post(new Runnable() {
                @Override
                public void run() {
                    // The cast requires each frame resource to be a bitmap drawable.
                    BitmapDrawable drawable = (BitmapDrawable) context.getResources().getDrawable(starFrames[frameIndex++]);
                    imageView.setImageDrawable(drawable);

                    // Recursing schedules the next step instead of looping in place.
                    animate(context, imageView, listener);
                }
            });
        } else if (frameIndex < starFrames.length) {
            imageView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    BitmapDrawable drawable = (BitmapDrawable) context.getResources().getDrawable(starFrames[frameIndex++]);
                    imageView.setImageDrawable(drawable);
                    animate(context, imageView, listener);
                }
            }, 80);
        } else {
            imageView.setImageDrawable(null);
            frameIndex = 0;
            if (listener != null) {
                listener.onFinished();
            }
        }
    }

    public interface AnimationEndListener {
        void onFinished();
    }
}
