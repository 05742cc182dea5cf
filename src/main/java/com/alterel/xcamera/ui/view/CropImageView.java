/*
 * Crop editor built around one Matrix that maps picture pixels to view pixels. onSizeChanged
 * places the square frame and fits the picture so it covers the frame. Touches post translations,
 * scales and rotations onto the matrix, and onDraw draws through it and darkens everything outside
 * the frame. getCropImage replays the same matrix into an offscreen canvas whose coordinates are
 * the frame rescaled to picture resolution, so the bitmap matches what the frame shows.
 */
package com.alterel.xcamera.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a drawable under a centred square crop frame. One finger moves the picture, two fingers
 * zoom and rotate it; getCropImage returns what the frame covers, at the picture's resolution.
 */
public class CropImageView extends View {
    /** The frame's side as a share of the view's shorter side. */
    private static final float FRAME_RATIO = 0.8f;

    private Drawable drawable;
    private final Matrix matrix = new Matrix();
    private final RectF frame = new RectF();
    private final Paint maskPaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Reference touch from the last event: the midpoint (or the single finger's position), the
     * finger distance and the angle in degrees. Each move applies the change since these values.
     */
    private float lastX, lastY, lastDistance, lastAngle;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maskPaint.setColor(0x99000000);
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    /**
     * With fit, or before any picture was shown, the picture is fitted to cover the frame;
     * otherwise it keeps the current position. Null clears the view.
     */
    public void setDrawable(Drawable drawable, boolean fit) {
        boolean first = this.drawable == null;
        this.drawable = drawable;
        if (drawable != null) {
            // Bounds at intrinsic size make the drawable paint in its own pixel space, which the
            // matrix then maps into the view.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            // Without a size the frame is still empty; onSizeChanged does the fit later, because a
            // drawable is set by then.
            if ((fit || first) && isReady()) {
                fitToFrame();
            }
        }
        invalidate();
    }

    /** The frame is known once the view has a size. */
    public boolean isReady() {
        return getWidth() > 0 && getHeight() > 0;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A 1000x1600 view, for example, gives an 800px square frame from (100,400) to (900,1200).
        float side = Math.min(w, h) * FRAME_RATIO;
        frame.set((w - side) / 2, (h - side) / 2, (w + side) / 2, (h + side) / 2);
        // Every size change refits the picture, which resets the user's pan, zoom and rotation.
        if (drawable != null) {
            fitToFrame();
        }
    }

    private void fitToFrame() {
        // Taking the larger ratio makes the picture cover the frame with no gap. A 4000x3000
        // picture and an 800px frame give max(0.2, 0.267) = 0.267, so the picture becomes 1067x800
        // and is shifted until its centre meets the frame's centre.
        float scale = Math.max(frame.width() / drawable.getIntrinsicWidth(),
                frame.height() / drawable.getIntrinsicHeight());
        matrix.setScale(scale, scale);
        matrix.postTranslate(frame.centerX() - drawable.getIntrinsicWidth() * scale / 2,
                frame.centerY() - drawable.getIntrinsicHeight() * scale / 2);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (drawable == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                // Any finger going down or up retakes the reference, so the next MOVE applies only
                // the change since this event.
                remember(event, event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1);
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() >= 2) {
                    float distance = distance(event);
                    float angle = angle(event);
                    float cx = (event.getX(0) + event.getX(1)) / 2;
                    float cy = (event.getY(0) + event.getY(1)) / 2;
                    // The pan follows the midpoint's movement first; the zoom and turn then happen
                    // about the new midpoint, so the picture follows the fingers.
                    matrix.postTranslate(cx - lastX, cy - lastY);
                    // lastDistance stays 0 until a two-finger reference has been taken, and this
                    // check keeps the ratio from dividing by zero.
                    if (lastDistance > 0) {
                        matrix.postScale(distance / lastDistance, distance / lastDistance, cx, cy);
                    }
                    // Angles come from atan2 in degrees. A step across ±180, say from 179 to -179,
                    // posts -358, which is the same turn as +2.
                    matrix.postRotate(angle - lastAngle, cx, cy);
                    lastX = cx;
                    lastY = cy;
                    lastDistance = distance;
                    lastAngle = angle;
                } else {
                    // With one finger the picture only pans.
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    lastX = event.getX();
                    lastY = event.getY();
                }
                invalidate();
                break;
        }
        return true;
    }

    /** Takes the current touch as the reference, leaving out the pointer that goes up. */
    private void remember(MotionEvent event, int leaving) {
        // When one finger remains, this is its index: pointer 1 if pointer 0 is leaving, otherwise
        // pointer 0.
        int first = leaving == 0 ? 1 : 0;
        // Counts the pointers that remain after this event, leaving out the one going up.
        if (event.getPointerCount() - (leaving >= 0 ? 1 : 0) >= 2) {
            lastX = (event.getX(0) + event.getX(1)) / 2;
            lastY = (event.getY(0) + event.getY(1)) / 2;
            lastDistance = distance(event);
            lastAngle = angle(event);
        } else {
            lastX = event.getX(first);
            lastY = event.getY(first);
        }
    }

    private static float distance(MotionEvent event) {
        return (float) Math.hypot(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
    }

    private static float angle(MotionEvent event) {
        return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (drawable == null) {
            return;
        }
        canvas.save();
        canvas.concat(matrix);
        drawable.draw(canvas);
        canvas.restore();
        // The outer rectangle runs clockwise and the frame counter-clockwise. Under the default
        // non-zero winding rule the frame becomes a hole, so only the area outside it is darkened.
        Path outside = new Path();
        outside.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        outside.addRect(frame, Path.Direction.CCW);
        canvas.drawPath(outside, maskPaint);
        canvas.drawRect(frame, framePaint);
    }

    /**
     * The square under the frame; its side is the frame's side in picture pixels.
     */
    public Bitmap getCropImage() {
        if (drawable == null || !isReady()) {
            return null;
        }
        float[] values = new float[9];
        matrix.getValues(values);
        // With a uniform scale s and a rotation t, these two entries hold s·cos t and s·sin t, so
        // their hypot is s whatever the rotation.
        float scale = (float) Math.hypot(values[Matrix.MSCALE_X], values[Matrix.MSKEW_Y]);
        // This is the frame side in picture pixels: 800 / 0.267 = 3000 in the fitted example. It
        // is at least 1 so the bitmap can always be created.
        int side = Math.max(1, Math.round(frame.width() / scale));
        Bitmap bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Canvas transforms compose in reverse for drawing. Picture pixels first go through the
        // matrix into view space, are then shifted so the frame's corner is the origin, and
        // finally are scaled from frame size to bitmap size.
        canvas.scale(side / frame.width(), side / frame.height());
        canvas.translate(-frame.left, -frame.top);
        canvas.concat(matrix);
        drawable.draw(canvas);
        return bitmap;
    }
}
