/*
 * An ImageView that draws a badge over its image through a BadgeViewHelper anchored at the
 * right-top position.
 */
package com.alterel.xcamera.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.alterel.xcamera.StyleableAttrs;

@SuppressLint("AppCompatCustomView")
public class MappingDotView extends ImageView implements BadgeHost {

    private BadgeViewHelper badgeHelper;

    public MappingDotView(Context context) {
        this(context, null);
    }

    public MappingDotView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);

    }

    public MappingDotView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The styled attributes are obtained and then released without any value being read from
        // them.
        TypedArray ta = context.obtainStyledAttributes(attrs, StyleableAttrs.PageIndicatorStyleable.AlphaBtn);
        ta.recycle();
        badgeHelper = new BadgeViewHelper(this, context, attrs, BadgeViewHelper.BadgePosition.RightTop);
    }

    public void showBadge() {
        badgeHelper.showBadge();
    }

    public void hideBadge() {
        badgeHelper.hideBadge();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The badge is drawn after the image so that it sits on top. showBadge and hideBadge both
        // delegate to this same helper.
        badgeHelper.drawBadge(canvas);
    }

    public BadgeViewHelper getBadgeViewHelper() {
        return badgeHelper;
    }
}
