/*
 * Image view built on RecycleImageView that measures as a square whose side equals the width it is
 * offered.
 */
package com.alterel.xcamera.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.alterel.xcamera.ui.view.RecycleImageView;

public class RectRecycleImageView extends RecycleImageView {
    public RectRecycleImageView(Context context) {
        super(context);
    }

    public RectRecycleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Forces a square size based on the measured width
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize(0, spec) gives the spec's size for EXACTLY and AT_MOST and 0 for
        // UNSPECIFIED, so an unconstrained width yields a 0 by 0 view.
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec),
                getDefaultSize(0, heightMeasureSpec));

        int height = getMeasuredHeight();
        int width = getMeasuredWidth();
        int length = width;
        int newWidthMeasureSpec = MeasureSpec.makeMeasureSpec(length,
                MeasureSpec.EXACTLY);
        int newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(length,
                MeasureSpec.EXACTLY);
        // Both specs are EXACTLY the width, so a slot 300 px wide gives 300 by 300 whatever height
        // was offered.
        super.onMeasure(newWidthMeasureSpec, newHeightMeasureSpec);
    }
}
