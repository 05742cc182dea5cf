package com.alterel.xcamera.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.alterel.xcamera.camera.CameraManager;

/**
 * Transparent layer over the camera preview that turns touches into camera gestures.
 * <ul>
 * <li>A press that starts below the top bar (getBottomBoundary) and above the bottom buttons
 * (getTopBoundary), both in screen coordinates, is taken; any other press goes on to the views
 * below.</li>
 * <li>Press and release report onPressed and onReleased, every move onMoved.</li>
 * <li>A tap goes to onTap; when that returns false and the tap lies on the preview (getTopEdge to
 * getBottomEdge), the camera focuses there.</li>
 * <li>A long press goes to onLongTap; when that returns false, onLongPressed follows.</li>
 * <li>A mostly horizontal fling to the left or right reports onSwipeLeft or onSwipeRight.</li>
 * </ul>
 */
public class CameraTouchView extends View {

    private CameraManager cameraLoader;
    private TouchListener listener;
    private final GestureDetector gestureDetector;

    public CameraTouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (!listener.onTap(e) && cameraLoader != null && cameraLoader.supportsTouchFocus()
                        && e.getY() >= listener.getTopEdge() && e.getY() <= listener.getBottomEdge()) {
                    cameraLoader.focusAt(new Point((int) e.getX(), (int) e.getY()), getWidth(), getHeight());
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (!listener.onLongTap(e)) {
                    listener.onLongPressed();
                }
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (e1 == null || Math.abs(velocityX) <= Math.abs(velocityY)) {
                    return false;
                }
                if (e2.getX() < e1.getX()) {
                    listener.onSwipeLeft();
                } else {
                    listener.onSwipeRight();
                }
                return true;
            }
        });
    }

    public void setCameraLoader(CameraManager cameraLoader) {
        this.cameraLoader = cameraLoader;
    }

    public void setTouchDownCallback(TouchListener listener) {
        this.listener = listener;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (listener == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (event.getRawY() < listener.getBottomBoundary() || event.getRawY() > listener.getTopBoundary()) {
                    return false;
                }
                listener.onPressed();
                break;
            case MotionEvent.ACTION_MOVE:
                listener.onMoved();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                listener.onReleased();
                break;
            default:
                break;
        }
        gestureDetector.onTouchEvent(event);
        return true;
    }

    public interface TouchListener {
        void onPressed();

        /**
         * Bottom of the preview, in this view's coordinates.
         */
        float getBottomEdge();

        float getTopEdge();

        void onMoved();

        void onLongPressed();

        void onSwipeLeft();

        void onSwipeRight();

        /**
         * Top of the bottom buttons, in screen coordinates.
         */
        float getTopBoundary();

        /**
         * Bottom of the top bar, in screen coordinates.
         */
        float getBottomBoundary();

        boolean onTap(MotionEvent event);

        boolean onLongTap(MotionEvent event);

        void onReleased();
    }
}
