/*
 * Badge painter shared with a host view. The host's showBadge and hideBadge flip the showing flag
 * here, and the host calls drawBadge at the end of its onDraw so the dot lies over its content.
 * Every setter invalidates the host, so a change shows on the next frame.
 */
package com.alterel.xcamera.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a round badge (red dot) in one corner of its host view. Margins are in pixels from the
 * host's edges.
 */
public class BadgeViewHelper {

    public enum BadgePosition {
        RightTop
    }

    private final View host;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private int horizontalMargin;
    private int verticalMargin;
    private boolean showing;

    public BadgeViewHelper(View host, Context context, AttributeSet attrs, BadgePosition position) {
        this.host = host;
        float density = context.getResources().getDisplayMetrics().density;
        // The radius of 4dp and the 2dp margins are converted to pixels once, using the density of
        // the construction context.
        radius = 4 * density;
        horizontalMargin = verticalMargin = (int) (2 * density);
        paint.setColor(Color.RED);
    }

    public void showBadge() {
        showing = true;
        host.invalidate();
    }

    public void hideBadge() {
        showing = false;
        host.invalidate();
    }

    public void setBadgeBackgroundColor(int color) {
        paint.setColor(color);
        host.invalidate();
    }

    public void setBadgeHorizontalMargin(int margin) {
        horizontalMargin = margin;
        host.invalidate();
    }

    public void setBadgeVerticalMargin(int margin) {
        verticalMargin = margin;
        host.invalidate();
    }

    public void drawBadge(Canvas canvas) {
        // A hidden badge draws nothing. Otherwise the circle's edge sits horizontalMargin from the
        // right and verticalMargin from the top: at density 2 the radius is 8 and the margins 4,
        // so the centre is at (width - 12, 12).
        if (!showing) {
            return;
        }
        // RightTop is the only position.
        canvas.drawCircle(host.getWidth() - horizontalMargin - radius, verticalMargin + radius, radius, paint);
    }
}
