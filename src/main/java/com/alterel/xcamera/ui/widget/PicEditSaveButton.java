/*
 * Draws a round action button whose face depends on an integer state. State 0 shows a save label
 * or save icon, 1 the next icon, 2 a loading icon spun by a view animation, and 3 a done icon,
 * each centered on a filled circle. Callers drive the save flow with startRotation and then
 * finishRotation, or jump directly with setButtonState. A tap in state 1 runs a short confirm
 * animation that fades the icon out and the label in. onTouchEvent dims the button while it is
 * pressed and calls the listener stored by setOnClickListener; bitmaps and colors are chosen once
 * from styled attributes.
 */
package com.alterel.xcamera.ui.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import com.alterel.mastercamera.R;
import com.alterel.xcamera.StyleableAttrs;
import com.alterel.xcamera.util2.DensityUtil2;

public class PicEditSaveButton extends View {
    private Bitmap doneIcon;

    /**
     * States 0 to 3 select a draw method in onDraw; any other value draws nothing beyond
     * super.onDraw.
     */
    private int buttonState = 0;//默认show next状态

    /**
     * Set equal to radius during init and never changed afterwards, so the filled circle keeps a
     * fixed size.
     */
    private float circleRadius;

    /**
     * Overwritten in initAttributes by the theme attribute, which is null when the attribute is
     * absent.
     */
    private String theme = "white";

    private ValueAnimator confirmAnimator;

    private Bitmap saveIcon;
    private Bitmap nextIcon;
    private Bitmap loadingIcon;

    private boolean showSaveIcon = false;

    private RotateAnimation rotateAnimation;

    /**
     * Set when finishRotation runs before any spin exists; the next startRotation in state 0 then
     * goes straight to state 3 instead of spinning.
     */
    private boolean cancelPending = false;

    /**
     * Starts from the styled attribute, but startConfirmAnimation overwrites it with 500.
     */
    private int duration;
    private int iconSize;
    private int fillColor;
    private Paint fillPaint;
    private OnClickListener clickListener;
    /**
     * Set once the finger leaves the view during a press, so the following ACTION_UP does not
     * count as a click.
     */
    private boolean touchMoved = false;
    private Rect localRect = new Rect();
    private Paint textPaint;
    private Paint iconPaint;
    /**
     * Drawing origin; it starts at radius and is replaced by the view center in onSizeChanged.
     */
    private float centerX;
    private float centerY;
    private float radius;

    public PicEditSaveButton(Context context) {
        this(context, null);
    }

    public PicEditSaveButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PicEditSaveButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        // Attribute indices are 0 radius, 1 duration, 2 fill color, 3 showSaveIcon and 4 theme;
        // every one except the theme has a default.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, StyleableAttrs.PageIndicatorStyleable.PicEditSaveButton, defStyleAttr, 0);
        radius = a.getDimension(0, DensityUtil2.dp(10.0F));//半径
        circleRadius = radius;
        duration = a.getInt(1, 2000);//2000毫秒
        fillColor = a.getColor(2, 0xFF657487);//填充颜色
        theme = a.getString(4);
        showSaveIcon =     a.getBoolean(3,false);
        // Must come after the last read, since the TypedArray cannot be used once recycled.
        a.recycle();
        centerX = radius;
        centerY = radius;
        fillPaint = new Paint();
        iconSize = (int) radius;
        // Only "black" and "white", in any case, decode bitmaps; any other or absent theme leaves
        // every icon null. saveIcon is decoded only when showSaveIcon is set.
        if("black".equalsIgnoreCase(theme))
        {
            if(showSaveIcon)
            {
                saveIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_save_black);
            }
            nextIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_next_white);
            loadingIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_loading_black);
            doneIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_right_black);
        }else
        {
            if("white".equalsIgnoreCase(theme))
            {
                if(showSaveIcon) {
                    saveIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_save_white);
                }
                nextIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_next_white);
                loadingIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_loading_white);
                doneIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_right_white);
            }
        }

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // The text color falls back to black for every theme other than white.
        if ("black".equalsIgnoreCase(theme)) {
            textPaint.setColor(getResources().getColor(R.color.black));
        } else if ("white".equalsIgnoreCase(theme)) {
            textPaint.setColor(getResources().getColor(R.color.white));
        } else {
            textPaint.setColor(getResources().getColor(R.color.black));
        }
        textPaint.setTextSize(DensityUtil2.sp(17.0F));
        iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Moves the origin to the view center, so each state draws its circle and icon around (0,
        // 0).
        canvas.translate(centerX, centerY);


        switch (buttonState) {
            case 0:
                // radius is truncated to an int for the icon rectangle, e.g. 27.5 px becomes 27,
                // while the circle uses the float circleRadius.
                drawNextState(canvas, (int) radius, fillColor);
                break;
            case 1:
                drawConfirmState(canvas, (int) radius, fillColor);
                break;
            case 2:
                drawLoadingState(canvas, (int) radius, fillColor);
                break;
            case 3:
                drawDoneState(canvas, (int) radius, fillColor);
                break;
        }
    }

    private void drawDoneState(Canvas canvas, int radius, int fillColor) {
        fillPaint.setColor(fillColor);
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        //绘制实心小圆
        canvas.drawCircle(0, 0, circleRadius, fillPaint);

        if (buttonState == 3) {
            // The whole bitmap is scaled into the square from -radius to radius, the circle's
            // bounding box.
            Rect src = new Rect(0, 0, doneIcon.getWidth(), doneIcon.getHeight());
            Rect dest = new Rect(-radius + DensityUtil2.dp(0.0F), -radius + DensityUtil2.dp(0.0F),
                    radius - DensityUtil2.dp(0.0F), radius - DensityUtil2.dp(0.0F));
            canvas.drawBitmap(doneIcon, src, dest, null);
        }
    }

    private void drawNextState(Canvas canvas, int radius, int fillColor) {
        fillPaint.setColor(fillColor);//填充颜色
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        //绘制实心小圆
        canvas.drawCircle(0, 0, circleRadius, fillPaint);

        if (buttonState == 1) {
            Rect src = new Rect(0, 0, nextIcon.getWidth(), nextIcon.getHeight());
            Rect dest = new Rect(-radius + DensityUtil2.dp(0.0F), -radius + DensityUtil2.dp(0.0F),
                    radius - DensityUtil2.dp(0.0F), radius - DensityUtil2.dp(0.0F));
            canvas.drawBitmap(nextIcon, src, dest, iconPaint);
        } else if (buttonState == 0) {
            // In state 0 the label is drawn unless showSaveIcon is set. In that case saveIcon is
            // drawn with no paint, so the alpha of iconPaint does not apply to it.
            if(!showSaveIcon) {
                drawSaveText(canvas);
            }else
            {
                Rect src = new Rect(0, 0, nextIcon.getWidth(), nextIcon.getHeight());
                Rect dest = new Rect(-radius + DensityUtil2.dp(0.0F), -radius + DensityUtil2.dp(0.0F), radius - DensityUtil2.dp(0.0F), radius - DensityUtil2.dp(0.0F));
                canvas.drawBitmap(saveIcon, src, dest, null);
            }
        }
    }

    private void drawConfirmState(Canvas canvas, int radius, int fillColor) {
        fillPaint.setColor(fillColor);
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        //绘制实心小圆
        canvas.drawCircle(0, 0, circleRadius, fillPaint);
        if (buttonState == 1) {
            Rect src = new Rect(0, 0, nextIcon.getWidth(), nextIcon.getHeight());
            Rect dest = new Rect(-radius + DensityUtil2.dp(0.0F), -radius + DensityUtil2.dp(0.0F),
                    radius - DensityUtil2.dp(0.0F), radius - DensityUtil2.dp(0.0F));
            // Drawn with iconPaint, whose alpha is set through setConfirmIconAlpha; this is how
            // the confirm animation fades the icon.
            canvas.drawBitmap(nextIcon, src, dest, iconPaint);
        } else if (buttonState == 0) {
            drawSaveText(canvas);
        }
    }


    private void drawLoadingState(Canvas canvas, int radius, int fillColor) {
        // Restores full opacity, since the confirm animation or setButtonState may have left
        // iconPaint faded or hidden.
        iconPaint.setAlpha(255);
        fillPaint.setColor(fillColor);
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        //绘制实心小圆
        canvas.drawCircle(0, 0, circleRadius, fillPaint);

        Rect src = new Rect(0, 0, loadingIcon.getWidth(), loadingIcon.getHeight());
        Rect dest = new Rect(-radius, -radius, radius, radius);
        // The bitmap itself is not rotated here; the RotateAnimation started in startRotation
        // spins the whole view.
        canvas.drawBitmap(loadingIcon, src, dest, iconPaint);

    }

    private void drawSaveText(Canvas canvas) {
        float textWidth = textPaint.measureText(getResources().getString(R.string.save));

        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        // x = -width/2 centers the text horizontally, and baseline y = (|ascent| - descent)/2
        // centers the glyph box on 0. With ascent -40 and descent 10 the baseline is 15, so the
        // text spans -25 to 25.
        canvas.drawText(getResources().getString(R.string.save), -textWidth / 2, (Math.abs(fontMetrics.ascent) - fontMetrics.descent) / 2, textPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Integer division: a view 101 px wide gets centerX 50.
        centerX = w / 2;
        centerY = h / 2;
    }

    public void startRotation() {

        // Acts only in state 0; calls made in any other state are ignored.
        if (buttonState == 0) {
            buttonState = 2;
            // A finishRotation that arrived before any spin has already ended the save, so the
            // done state is shown without animating.
            if (cancelPending) {
                cancelPending = false;
                buttonState = 3;
                invalidate();
            } else {
                // Cancelling first makes isRunning false, so the block below runs whenever no
                // cancel is pending.
                if (confirmAnimator != null && confirmAnimator.isRunning()) {
                    confirmAnimator.cancel();
                }
                if (confirmAnimator == null || !confirmAnimator.isRunning()) {
                    resetState();
                    // Hides the label that resetState has just made opaque, so only the loading
                    // icon shows.
                    setSaveTextAlpha(0);
                    buttonState = 2;
                    // Created and started only while rotateAnimation is null; finishRotation
                    // clears it so that the next call starts a fresh one. It turns 0 to -360
                    // degrees about the view center every 500 ms, repeating with a linear
                    // interpolator for an even speed.
                    if (rotateAnimation == null) {
                        rotateAnimation = new RotateAnimation(0, -360, getWidth() / 2, getHeight() / 2);
                        rotateAnimation.setRepeatMode(Animation.INFINITE);
                        rotateAnimation.setRepeatCount(Animation.INFINITE);
                        rotateAnimation.setInterpolator(new LinearInterpolator());
                        rotateAnimation.setDuration(500);
                        startAnimation(rotateAnimation);
                    }
                    invalidate();
                }

            }
        }
    }

    public void finishRotation() {
        // Switches to the done state at once, whether or not a spin is running.
        buttonState = 3;
        if (rotateAnimation != null) {
            rotateAnimation.cancel();
            rotateAnimation = null;
        } else {
            // No spin exists yet, so the next startRotation must skip straight to the done state.
            cancelPending = true;
        }
        // Resets the view's rotation property; the RotateAnimation does not change that property.
        setRotation(0);
        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                invalidate();
            }
        }, 10);
    }

    /**
     * Called on a tap in state 1; does nothing while an earlier confirm animation is still
     * running.
     */
    private void startConfirmAnimation() {


        if (confirmAnimator == null || !confirmAnimator.isRunning()) {
            resetState();
            duration = 500;
            // Running from 0 to 500 over 500 ms with a linear interpolator makes each value
            // roughly the elapsed milliseconds.
            confirmAnimator = ValueAnimator.ofInt(0, duration);
            confirmAnimator.setDuration(duration);
            confirmAnimator.setInterpolator(new LinearInterpolator());
            confirmAnimator.start();
            (new Handler()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    buttonState = 0;
                    invalidate();
                }
            }, 200);

            confirmAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    int value = (Integer) (valueAnimator.getAnimatedValue());
                    if (value == 0) return;
                    //小圆放大的阶段
                    if (value <= 200) {
                        // During the first 200 ms, iconSize shrinks from radius to 0 and the icon
                        // alpha falls. At value 100, iconSize is radius/2 and the alpha is 255 -
                        // 127 = 128.
                        iconSize = (int) (radius - radius * value / (float) 200);
                        buttonState = 1;
                        setConfirmIconAlpha(255 - 255 * value / 200);
                        invalidate();
                    }
                    //显示Save的过程
                    else if (value <= 500) {
                        // During the remaining 300 ms, iconSize grows back to radius and the label
                        // fades in. At value 350 the text alpha is 150 * 255 / 300 = 127.
                        iconSize = (int) (radius * (value - 200) / (float) 300);
                        setSaveTextAlpha((value - 200) * 255 / 300);
                        buttonState = 0;
                        if (value == 500) {
                            buttonState = 0;
                        }
                        invalidate();
                    }
                }
            });
        }
    }

    public void setButtonState(int state) {
        // Values outside 0 to 3 are stored without changing either alpha.
        buttonState = state;
        // Each known state also sets the label and icon alpha its drawing relies on; for example,
        // state 0 makes the label opaque and hides the icon.
        if (state == 2) {
            buttonState = 2;
            setSaveTextAlpha(0);
            setConfirmIconAlpha(0);
        } else if (state == 0) {
            buttonState = 0;
            setSaveTextAlpha(255);
            setConfirmIconAlpha(0);
        } else if (state == 1) {
            buttonState = 1;
            setSaveTextAlpha(0);
            setConfirmIconAlpha(255);
        }else if(state == 3)
        {
            buttonState = 3;
            setSaveTextAlpha(0);
            setConfirmIconAlpha(0);
        }
    }

    public int getButtonState() {
        return buttonState;
    }

    /**
     * An opaque label, a hidden icon and a zero iconSize form the starting point for both
     * animations.
     */
    private void resetState() {
        iconSize = 0;
        setSaveTextAlpha(255);
        setConfirmIconAlpha(0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When the view is disabled the event is not consumed, so it passes on to the parent.
        boolean res = false;
        if (isEnabled()) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    touchMoved = false;
                    // Half opacity is the pressed feedback; it is restored on up, on cancel, or
                    // when the finger leaves the view.
                    setAlpha(0.5f);
                    res = true;
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    setAlpha(1.0f);
                    if (!touchMoved) {
                        // x and y are view-local, so this checks x < width and y < height. With
                        // left 100 and right 200, x = 50 passes (150 < 200) while x = 120 fails
                        // (220).
                        if (getLeft() + x < getRight() && getTop() + y < getBottom()) {
                            if (buttonState == 1) {
                                // Listener updates come only on later frames and the state switch
                                // is posted after 200 ms, so the listener below still sees state
                                // 1.
                                startConfirmAnimation();
                            }
                            if (clickListener != null) {
                                clickListener.onClick(this);
                            }
                        }
                        res = true;
                    }
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    // localRect is reused, so no Rect is allocated per move event.
                    getLocalVisibleRect(localRect);
                    if (!localRect.contains((int) event.getX(), (int) event.getY())) {
                        setAlpha(1.0f);
                        touchMoved = true;
                    } else {
                        res = true;
                    }
                    break;
                }
                case MotionEvent.ACTION_CANCEL: {
                    setAlpha(1.0f);
                    res = true;
                    break;
                }
                default: {
                    res = true;
                    break;
                }
            }
        }
        return res;
    }

    private void setConfirmIconAlpha(int alpha) {
        iconPaint.setAlpha(alpha);
    }

    private void setSaveTextAlpha(int alpha) {
        textPaint.setAlpha(alpha);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        clickListener = l;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Decodes again only a bitmap that was recycled on detach; both themes use ic_next_white,
        // so the theme does not matter here.
        if (nextIcon != null && nextIcon.isRecycled()) {
            nextIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_next_white);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (confirmAnimator != null) {
            confirmAnimator.removeAllListeners();
        }
        // After recycling, nextIcon cannot be drawn until onAttachedToWindow decodes it again.
        if (nextIcon != null) {
            nextIcon.recycle();
        }
    }
}
