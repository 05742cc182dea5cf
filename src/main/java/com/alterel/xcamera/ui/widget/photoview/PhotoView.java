/*
 * Shows a drawable through two matrices: baseMatrix fits the whole picture centred in the view,
 * and zoomMatrix, applied after it, holds the zoom and pan in view coordinates. Pinch, drag and
 * double tap change only zoomMatrix. Every change ends in applyMatrix, which joins both matrices,
 * corrects the position and sets the result as the image matrix. fitDrawable rebuilds baseMatrix
 * and clears the zoom whenever the drawable or the view size changes.
 */
package com.alterel.xcamera.ui.widget.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView whose picture fits the view and zooms with two fingers or a double tap, from 1 to 3
 * times, and moves while zoomed. A single tap is passed on as a click.
 */
public class PhotoView extends ImageView {
    private static final float MIN_SCALE = 1f;
    private static final float DOUBLE_TAP_SCALE = 2f;
    private static final float MAX_SCALE = 3f;

    private Matrix baseMatrix;
    private Matrix zoomMatrix;
    private final Matrix drawMatrix = new Matrix();
    private final RectF bounds = new RectF();
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        baseMatrix = new Matrix();
        zoomMatrix = new Matrix();
        // setImageMatrix only affects drawing when the scale type is MATRIX.
        super.setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = getScale();
                // Clamps this step so the total scale stays between 1 and 3. At scale 2.5 a pinch
                // factor of 1.5 is cut to 3 / 2.5 = 1.2, ending at 3; the lower bound 1 / scale
                // works the same way.
                float factor = Math.max(MIN_SCALE / scale, Math.min(detector.getScaleFactor(), MAX_SCALE / scale));
                zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Scroll distances are the finger's travel reversed, so negating them moves the
                // picture with the finger; applyMatrix pulls it back if a gap would show.
                zoomMatrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Any zoom above 1 returns to the fitted size; at 1 it zooms to 2 about the tapped
                // point.
                setScale(getScale() > MIN_SCALE ? MIN_SCALE : DOUBLE_TAP_SCALE, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }
        });
    }

    /**
     * Zoom over the fitted size, about the view's centre; 1 shows the whole picture.
     */
    public void setScale(float scale) {
        setScale(scale, getWidth() / 2f, getHeight() / 2f);
    }

    private void setScale(float scale, float focusX, float focusY) {
        // setScale replaces the whole zoom, so any earlier pan is dropped before applyMatrix
        // re-centres.
        zoomMatrix.setScale(scale, scale, focusX, focusY);
        applyMatrix();
    }

    private float getScale() {
        float[] values = new float[9];
        zoomMatrix.getValues(values);
        // Only the x scale is read, since zoomMatrix only ever gets uniform scales and
        // translations.
        return values[Matrix.MSCALE_X];
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The super constructor may set a drawable before the matrices exist.
        if (zoomMatrix != null) {
            fitDrawable();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitDrawable();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null) {
            return super.onTouchEvent(event);
        }
        // While zoomed, a drag moves the picture instead of the parent pager.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && getScale() > MIN_SCALE && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        // The scale detector sees every event, but the gesture detector is skipped during a pinch,
        // so two fingers do not also scroll the picture.
        scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        // Consuming every event keeps the rest of the gesture coming to this view.
        return true;
    }

    private void fitDrawable() {
        Drawable drawable = getDrawable();
        // Does nothing until the view has a size and the drawable has known dimensions;
        // onSizeChanged or setImageDrawable runs it again later.
        if (drawable == null || getWidth() == 0 || getHeight() == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        // CENTER scales the picture to fit wholly inside the view, keeping its aspect ratio, and
        // centres it.
        baseMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        zoomMatrix.reset();
        applyMatrix();
    }

    /**
     * A picture smaller than the view is centred; a larger one may not leave a gap at its edges.
     */
    private void applyMatrix() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(zoomMatrix);
        bounds.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        // bounds becomes where the picture would land in view coordinates before correction.
        drawMatrix.mapRect(bounds);
        float dx = shift(bounds.left, bounds.right, getWidth());
        float dy = shift(bounds.top, bounds.bottom, getHeight());
        // The correction goes into zoomMatrix as well, so the next gesture starts from the
        // corrected position.
        zoomMatrix.postTranslate(dx, dy);
        drawMatrix.postTranslate(dx, dy);
        setImageMatrix(drawMatrix);
    }

    private static float shift(float start, float end, int size) {
        // Example: a picture 400 wide at left 100 in a 1000-wide view moves by (600 / 2) - 100 =
        // 200, so it ends centred at 300.
        if (end - start <= size) {
            return (size - (end - start)) / 2 - start;
        }
        if (start > 0) {
            return -start;
        }
        // Example: a picture spanning -1200 to 800 in a 1000-wide view moves right by 200, closing
        // the gap on the right; one already covering both edges moves by 0.
        return end < size ? size - end : 0;
    }
}
