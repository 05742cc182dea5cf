package com.alterel.xcamera.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A row of colour dots for the subtitle text. Touching or dragging over a dot selects it and
 * reports its colour as "#RRGGBB"; the selected dot is drawn larger with a ring. setSelectedColor
 * only marks a dot and reports nothing. Nothing is selected until one of the two happens.
 */
public class ColorPicker extends View {

    private static final String[] COLORS = {"#FFFFFF", "#000000", "#FF4A4A", "#FF9C2A", "#FFE12A",
            "#4BCF90", "#3DA5FF", "#B45CFF"};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int selectedIndex = -1;
    private ColorSelectCallback callback;

    public ColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setColorSelectCallback(ColorSelectCallback callback) {
        this.callback = callback;
    }

    public String getSelectedColor() {
        return selectedIndex < 0 ? null : COLORS[selectedIndex];
    }

    /**
     * A colour not in the row clears the selection.
     */
    public void setSelectedColor(String color) {
        selectedIndex = -1;
        for (int i = 0; i < COLORS.length; i++) {
            if (COLORS[i].equalsIgnoreCase(color)) {
                selectedIndex = i;
            }
        }
        invalidate();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) && getWidth() > 0) {
            int index = (int) (event.getX() * COLORS.length / getWidth());
            index = Math.max(0, Math.min(COLORS.length - 1, index));
            if (index != selectedIndex) {
                selectedIndex = index;
                invalidate();
                if (callback != null) {
                    callback.onColorSelected(COLORS[index]);
                }
            }
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cell = getWidth() / (float) COLORS.length;
        float cy = getHeight() / 2f;
        float radius = Math.min(cell, getHeight()) / 4f;
        for (int i = 0; i < COLORS.length; i++) {
            float cx = cell * i + cell / 2;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.parseColor(COLORS[i]));
            canvas.drawCircle(cx, cy, i == selectedIndex ? radius * 1.5f : radius, paint);
            if (i == selectedIndex) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(Color.GRAY);
                canvas.drawCircle(cx, cy, radius * 1.8f, paint);
            }
        }
    }

    public interface ColorSelectCallback {
        void onColorSelected(String color);
    }
}
