/*
 * Draws a shutter button as a decoded background bitmap stretched over the view, plus circles, in
 * one of two looks chosen by lightStyle. The light look insets the bitmap by 1dp and adds an
 * outline ring and a solid 32dp centre disc. The other look fills the view with the bitmap and
 * adds a stroked 32dp ring and a 30dp translucent disc. Touch only dims the view to half alpha
 * while pressed and leaves clicks to View. setLightStyle swaps the bitmap resource and its source
 * rect; the other setters change paints or flags used by the next draw.
 */
package com.alterel.xcamera.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.alterel.mastercamera.R;
import com.alterel.xcamera.ui.LightStyleable;
import com.alterel.xcamera.util2.DensityUtil2;

public class TakePhotoBtn extends View implements LightStyleable {
    private Paint centerPaint;
    private Paint outerPaint;
    private Paint innerPaint;
    private Paint ringPaint;
    private Paint bitmapPaint;

    private int darkColor;
    private int centerColor;
    private int centerX;
    private Bitmap background;
    private Rect srcRect;
    private Rect dstRect;

    /**
     * Starts in the light look, which is why init decodes the light bitmap.
     */
    private boolean lightStyle = true;

    private boolean innerCircleVisible = true;

    public TakePhotoBtn(Context context) {
        super(context, null);
        init();
    }

    public TakePhotoBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        ringPaint = new Paint();
        ringPaint.setAntiAlias(true);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(DensityUtil2.dpToPx(1));
        darkColor = Color.parseColor("#2C2C2C");

        outerPaint = new Paint();
        outerPaint.setAntiAlias(true);
        outerPaint.setStyle(Paint.Style.STROKE);
        outerPaint.setStrokeWidth(DensityUtil2.dpToPx(4));
        outerPaint.setColor(Color.parseColor("#FFFFFF"));

        innerPaint = new Paint();
        innerPaint.setAntiAlias(true);
        innerPaint.setColor(Color.parseColor("#66EBEBEB"));

        centerPaint = new Paint();
        centerColor = Color.parseColor("#2C2C2C");
        centerPaint.setAntiAlias(true);
        centerPaint.setColor(centerColor);

        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        background = BitmapFactory.decodeResource(getResources(), R.drawable.bg_take_photo_color);
        // Covers the whole bitmap, so drawBitmap scales all of it into dstRect.
        srcRect = new Rect(0, 0, background.getWidth(), background.getHeight());
        dstRect = new Rect();
    }

    /**
     * outerPaint is drawn only in the non-light look.
     */
    public void setLightOutCircleColor(int color) {
        outerPaint.setColor(color);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            setAlpha(1.0f);
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            setAlpha(0.5f);
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            setAlpha(1.0f);
        } else if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            setAlpha(1.0f);
        }
        // Handing the event on to View keeps click and long-click listeners working; the alpha
        // changes are only visual.
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // centerX serves as both x and y, so the circles sit at the view's centre only when the
        // view is square.
        centerX = getWidth() / 2;
        if (lightStyle) {
            dstRect.left = DensityUtil2.dpToPx(1);
            dstRect.top = DensityUtil2.dpToPx(1);
            dstRect.right = getWidth() - DensityUtil2.dpToPx(1);
            dstRect.bottom = getHeight() - DensityUtil2.dpToPx(1);
            canvas.drawBitmap(background, srcRect, dstRect, bitmapPaint);
            canvas.drawCircle(centerX, centerX, getWidth() / 2 - DensityUtil2.dpToPx(1), ringPaint);
            if (innerCircleVisible) {
                canvas.drawCircle(centerX, centerX, DensityUtil2.dpToPx(32), centerPaint);
            }

        } else {
            dstRect.left = 0;
            dstRect.top = 0;
            dstRect.right = getWidth();
            dstRect.bottom = getHeight();
            canvas.drawBitmap(background, srcRect, dstRect, bitmapPaint);
            canvas.drawCircle(centerX, centerX, DensityUtil2.dpToPx(32), outerPaint);
            if (innerCircleVisible) {
                canvas.drawCircle(centerX, centerX, DensityUtil2.dpToPx(30), innerPaint);
            }
        }
    }

    @Override
    public void setLightStyle(boolean lightStyle) {
        this.lightStyle = lightStyle;
        if (this.lightStyle) {
            // The bitmap is decoded again on every call, and srcRect below is rebuilt to match its
            // size.
            background = BitmapFactory.decodeResource(getResources(), R.drawable.bg_take_photo_color);
        } else {
            background = BitmapFactory.decodeResource(getResources(), R.drawable.bg_take_photo_color_2);
        }
        srcRect = new Rect(0, 0, background.getWidth(), background.getHeight());
        invalidate();
    }

    /**
     * Each true call adds 2dp to the current width, so two calls give 4 + 2 + 2 = 8dp; false
     * resets it to 4dp.
     */
    public void setBoldStyle(boolean isYes) {
        if (isYes) {
            outerPaint.setStrokeWidth(outerPaint.getStrokeWidth() + DensityUtil2.dpToPx(2));
        } else {
            outerPaint.setStrokeWidth(DensityUtil2.dpToPx(4));
        }
        postInvalidate();
    }

    /**
     * No redraw is requested; the change shows on the next draw.
     */
    public void setInCircleVisiable(boolean visiable) {
        innerCircleVisible = visiable;
    }
}
