/*
 * Image button whose pressed state halves its alpha and whose light style picks between two icons,
 * with a BadgeViewHelper painting an optional badge over the image. The icon pair comes from XML
 * attributes when the button is built, or later from setIconDrawables. setLightStyle switches to
 * the light icon only when one was given. onDraw paints the image first and the badge last, so the
 * badge lies on top of the icon.
 */
package com.alterel.xcamera.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.alterel.xcamera.StyleableAttrs;
import com.alterel.xcamera.ui.LightStyleable;

/**
 * Image button that turns half transparent while pressed and can draw a badge in its right-top
 * corner. With icons set (attributes normalIcon/lightIcon or setIconDrawables), the light style
 * shows the light icon when there is one.
 */
@SuppressLint("AppCompatCustomView")
public class AlphaBtn extends ImageView implements BadgeHost, LightStyleable {

    private BadgeViewHelper badgeHelper;
    private Drawable normalIcon;
    private Drawable lightIcon;
    private boolean lightStyle;

    public AlphaBtn(Context context) {
        this(context, null);
    }

    public AlphaBtn(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AlphaBtn(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Index 0 of the styleable array is read as the normal icon and index 1 as the light one.
        TypedArray ta = context.obtainStyledAttributes(attrs, StyleableAttrs.PageIndicatorStyleable.AlphaBtn);
        Drawable normal = ta.getDrawable(0);
        Drawable light = ta.getDrawable(1);
        ta.recycle();
        // Without a normal icon, the image set through the ImageView attributes is left as it is,
        // and setLightStyle never replaces it.
        if (normal != null) {
            setIconDrawables(normal, light);
        }
        badgeHelper = new BadgeViewHelper(this, context, attrs, BadgeViewHelper.BadgePosition.RightTop);
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        // Alpha follows every change of the pressed state, so releasing or cancelling a touch
        // restores full opacity.
        setAlpha(pressed ? 0.5f : 1.0f);
    }

    /**
     * light may be null: the normal icon is then shown in both styles.
     */
    public void setIconDrawables(Drawable normal, Drawable light) {
        normalIcon = normal;
        lightIcon = light;
        // The current style is applied right away, so icons set after setLightStyle still show the
        // matching one.
        setImageDrawable(lightStyle && lightIcon != null ? lightIcon : normalIcon);
    }

    @Override
    public void setLightStyle(boolean lightStyle) {
        this.lightStyle = lightStyle;
        // Until icons are known, the style is only remembered; setIconDrawables applies it later.
        if (normalIcon != null) {
            setImageDrawable(lightStyle && lightIcon != null ? lightIcon : normalIcon);
        }
    }

    @Override
    public void showBadge() {
        badgeHelper.showBadge();
    }

    @Override
    public void hideBadge() {
        badgeHelper.hideBadge();
    }

    @Override
    public BadgeViewHelper getBadgeViewHelper() {
        return badgeHelper;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        badgeHelper.drawBadge(canvas);
    }
}
