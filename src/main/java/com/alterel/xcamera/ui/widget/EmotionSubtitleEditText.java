package com.alterel.xcamera.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.EditText;

/**
 * Subtitle field of the emoji screens. The text is drawn with an outline in the stroke colour,
 * and its size is fitted to the width: it starts at the base size (setBgTextSize, in sp) and
 * shrinks until the longest line fits. setHasSetSize(false) makes the next draw fit it again.
 */
@SuppressLint("AppCompatCustomView")
public class EmotionSubtitleEditText extends EditText {

    private int strokeColor = Color.BLACK;
    private float bgTextSize;
    private boolean hasSetSize;

    public EmotionSubtitleEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBgTextSize(int sizeSp) {
        bgTextSize = sizeSp;
        hasSetSize = false;
        invalidate();
    }

    public void setHasSetSize(boolean hasSetSize) {
        this.hasSetSize = hasSetSize;
    }

    public void setStrokeColor(int color) {
        strokeColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!hasSetSize && bgTextSize > 0) {
            hasSetSize = true;
            fitTextSize();
        }
        Layout layout = getLayout();
        if (layout != null && getText().length() > 0) {
            // The outline is drawn first with the same layout, so the fill drawn by super sits on
            // top of it.
            TextPaint paint = getPaint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(getTextSize() / 8);
            paint.setColor(strokeColor);
            canvas.save();
            canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());
            layout.draw(canvas);
            canvas.restore();
            paint.setStyle(Paint.Style.FILL);
        }
        super.onDraw(canvas);
    }

    private void fitTextSize() {
        float available = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        float density = getResources().getDisplayMetrics().scaledDensity;
        float size = bgTextSize * density;
        TextPaint measure = new TextPaint(getPaint());
        String[] lines = getText().toString().split("\n");
        while (available > 0 && size > density * 8) {
            measure.setTextSize(size);
            float widest = 0;
            for (String line : lines) {
                widest = Math.max(widest, measure.measureText(line));
            }
            if (widest <= available) {
                break;
            }
            size -= density;
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }
}
