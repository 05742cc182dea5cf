/*
 * Holds the settings and the current float progress in one ConfigBuilder, whose fields onDraw
 * reads directly, so a setter shows at the next redraw. xOf maps a value to x and moveTo maps x
 * back to a value, both along a track inset by the thumb radius from the padding. A press that
 * starts a drag shows the bubble and moves the thumb; moves keep updating progress and calling
 * onProgressChanged. Release calls the two release callbacks and, with auto fade, posts fadeTask.
 */
package com.alterel.xcamera.ui.widget.bubbleSeekBar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Horizontal slider from min to max with a round thumb and a bubble above it showing the
 * progress. The part of the track left of the thumb uses the second track colour. Section marks
 * split the track into sectionCount parts, and staticSectionPos marks one value (a default) with
 * a larger dot. Dragging reports onProgressChanged, lifting the finger onProgressReleased and then
 * onProgressFinished. The look is set through getConfigBuilder() ... build().
 */
public class BubbleSeekBar extends View {

    /**
     * Settings plus current progress, read by both touch handling and drawing.
     */
    private final ConfigBuilder config = new ConfigBuilder();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Used for the dp sizes.
     */
    private final float density;
    /**
     * Used for the sp bubble text size.
     */
    private final float scaledDensity;
    private OnProgressChangedListener listener;
    private boolean dragging;
    private boolean bubbleShown;
    private boolean autoFade = true;

    private final Runnable fadeTask = new Runnable() {
        @Override
        public void run() {
            // Posted after a release and removed again by showBubble.
            hideBubble();
        }
    };

    public BubbleSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        scaledDensity = getResources().getDisplayMetrics().scaledDensity;
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public ConfigBuilder getConfigBuilder() {
        return config;
    }

    public void setOnProgressChangedListener(OnProgressChangedListener listener) {
        this.listener = listener;
    }

    /**
     * With auto fade (the default) the bubble hides animDuration ms after the finger is lifted,
     * unless it is always shown.
     */
    public void setAutoFade(boolean autoFade) {
        this.autoFade = autoFade;
    }

    public float getMax() {
        return config.max;
    }

    public int getProgress() {
        // The float is rounded, so 42.6 reports 43.
        return Math.round(config.progress);
    }

    public void setProgress(float progress) {
        // The value is clamped to min..max; with 0–100, 130 becomes 100.
        config.progress = Math.max(config.min, Math.min(config.max, progress));
        invalidate();
    }

    public int getStaticSectionPos() {
        return config.staticSectionPos;
    }

    public void showBubble() {
        // A pending fade is cancelled so an earlier release cannot hide a bubble that is being
        // shown now.
        removeCallbacks(fadeTask);
        bubbleShown = true;
        invalidate();
    }

    public void hideBubble() {
        bubbleShown = false;
        invalidate();
    }

    private float trackLeft() {
        // The inset by the thumb radius keeps the thumb inside the padding at both ends.
        return getPaddingLeft() + thumbRadius();
    }

    private float trackRight() {
        return getWidth() - getPaddingRight() - thumbRadius();
    }

    private float thumbRadius() {
        // This is secondTrackSize + 4 dp: the default 2 gives 6 dp, which is 18 px at density 3.
        return (config.secondTrackSize + 4) * density;
    }

    private float xOf(float value) {
        float range = config.max - config.min;
        // A zero or negative range gives fraction 0, which avoids division by zero and puts the
        // point at trackLeft.
        float fraction = range > 0 ? (value - config.min) / range : 0;
        // For example, with a track from 18 to 1062 and range 0–100, the value 25 maps to 18 +
        // 1044 × 0.25 = 279.
        return trackLeft() + (trackRight() - trackLeft()) * fraction;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Without touch-to-seek only a press on the thumb starts a drag.
                dragging = config.touchToSeek || Math.abs(x - xOf(config.progress)) <= thumbRadius() * 2;
                if (dragging) {
                    // Stops a parent, such as a scroll view, from taking over the drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    showBubble();
                    moveTo(x);
                }
                // Returning false on a press that misses means the view gets no further events for
                // that gesture.
                return dragging;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    moveTo(x);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    if (listener != null) {
                        // Both callbacks get the same values, one right after the other.
                        listener.onProgressReleased(getProgress(), config.progress);
                        listener.onProgressFinished(getProgress(), config.progress);
                    }
                    if (autoFade && !config.alwaysShowBubble) {
                        // The fade delay reuses animDuration.
                        postDelayed(fadeTask, config.animDuration);
                    }
                }
                return true;
            default:
                return true;
        }
    }

    private void moveTo(float x) {
        float width = trackRight() - trackLeft();
        // The fraction is clamped to 0..1, so a finger past either end pins the value to min or
        // max. For example, x = 600 on a track from 18 to 1062 gives 582 / 1044 ≈ 0.557, which is
        // 55.7 on 0–100 and reported as 56.
        float fraction = width > 0 ? Math.max(0, Math.min(1, (x - trackLeft()) / width)) : 0;
        config.progress = config.min + (config.max - config.min) * fraction;
        invalidate();
        if (listener != null) {
            listener.onProgressChanged(getProgress(), config.progress);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = thumbRadius();
        // The track sits in the lower part of the view, leaving room for the bubble above it.
        float y = getHeight() - getPaddingBottom() - radius;
        float thumbX = xOf(config.progress);

        paint.setColor(config.trackColor);
        paint.setStrokeWidth(config.trackSize * density);
        canvas.drawLine(trackLeft(), y, trackRight(), y, paint);
        paint.setColor(config.secondTrackColor);
        paint.setStrokeWidth(config.secondTrackSize * density);
        // The second colour is drawn over the first, from the left end to the thumb.
        canvas.drawLine(trackLeft(), y, thumbX, y, paint);

        if (config.showSectionMark && config.sectionCount > 0) {
            for (int i = 0; i <= config.sectionCount; i++) {
                // The marks are spaced evenly and sectionCount + 1 are drawn, ends included; 4
                // sections put marks at 0, ¼, ½, ¾ and 1 of the track.
                float markX = trackLeft() + (trackRight() - trackLeft()) * i / config.sectionCount;
                // Marks at or left of the thumb take the second track colour.
                paint.setColor(markX <= thumbX ? config.secondTrackColor : config.trackColor);
                canvas.drawCircle(markX, y, config.trackSize * density, paint);
            }
        }
        // The dot is drawn only while the value lies within min..max; the default −1 lies below
        // the default min 0.
        if (config.staticSectionPos >= config.min && config.staticSectionPos <= config.max) {
            paint.setColor(config.secondTrackColor);
            // The dot's radius is 1.5 × the second track width.
            canvas.drawCircle(xOf(config.staticSectionPos), y, config.secondTrackSize * density * 1.5f, paint);
        }
        if (config.showThumb) {
            paint.setColor(config.secondTrackColor);
            canvas.drawCircle(thumbX, y, radius, paint);
        }
        if (bubbleShown || dragging || config.alwaysShowBubble) {
            paint.setTextSize(config.bubbleTextSize * scaledDensity);
            // The radius is 1.2 × the text size in px; 14 sp at scaledDensity 3 gives 42 px text
            // and a 50.4 px radius.
            float bubbleRadius = paint.getTextSize() * 1.2f;
            // The bubble's centre sits one thumb radius plus one bubble radius above the track, so
            // the bubble touches the thumb's top.
            float bubbleY = y - radius - bubbleRadius;
            paint.setColor(config.bubbleColor);
            canvas.drawCircle(thumbX, bubbleY, bubbleRadius, paint);
            paint.setColor(config.bubbleTextColor);
            // Ascent is negative and descent positive, so subtracting half their sum moves the
            // baseline down until the glyphs centre on bubbleY.
            canvas.drawText(String.valueOf(getProgress()), thumbX, bubbleY - (paint.ascent() + paint.descent()) / 2, paint);
        }
    }

    /**
     * Settings of the bar. Sizes are in dp, text sizes in sp. The setters only store; build()
     * applies them.
     */
    public class ConfigBuilder {
        /**
         * By default the range is 0–100 with the progress at 0.
         */
        float min = 0;
        float max = 100;
        float progress = 0;
        int trackColor = Color.LTGRAY;
        int secondTrackColor = Color.WHITE;
        int trackSize = 2;
        int secondTrackSize = 2;
        boolean showThumb = true;
        boolean showSectionMark;
        int sectionCount;
        int staticSectionPos = -1;
        long animDuration = 200;
        /**
         * When true, a press anywhere on the bar starts a drag and jumps the thumb there.
         */
        boolean touchToSeek = true;
        int bubbleTextSize = 14;
        int bubbleTextColor = Color.WHITE;
        int bubbleColor = Color.GRAY;
        boolean alwaysShowBubble;

        public ConfigBuilder min(float min) {
            this.min = min;
            return this;
        }

        public ConfigBuilder max(float max) {
            this.max = max;
            return this;
        }

        public ConfigBuilder progress(float progress) {
            this.progress = progress;
            return this;
        }

        public ConfigBuilder trackColor(int color) {
            trackColor = color;
            return this;
        }

        public ConfigBuilder secondTrackColor(int color) {
            secondTrackColor = color;
            return this;
        }

        public ConfigBuilder trackSize(int dp) {
            trackSize = dp;
            return this;
        }

        public ConfigBuilder secondTrackSize(int dp) {
            secondTrackSize = dp;
            return this;
        }

        public ConfigBuilder showThumb(boolean show) {
            showThumb = show;
            return this;
        }

        public ConfigBuilder showSectionMark(boolean show) {
            showSectionMark = show;
            return this;
        }

        public ConfigBuilder sectionCount(int count) {
            sectionCount = count;
            return this;
        }

        public ConfigBuilder staticSectionPos(int value) {
            staticSectionPos = value;
            return this;
        }

        /**
         * How long the bubble stays after the finger is lifted, with auto fade.
         */
        public ConfigBuilder animDuration(long ms) {
            animDuration = ms;
            return this;
        }

        public ConfigBuilder touchToSeek(boolean seek) {
            touchToSeek = seek;
            return this;
        }

        /**
         * No text is drawn under the thumb, so the size is not used.
         */
        public ConfigBuilder thumbTextSize(int sp) {
            return this;
        }

        public ConfigBuilder bubbleTextSize(int sp) {
            bubbleTextSize = sp;
            return this;
        }

        public ConfigBuilder bubbleTextColor(int color) {
            bubbleTextColor = color;
            return this;
        }

        public ConfigBuilder bubbleColor(int color) {
            bubbleColor = color;
            return this;
        }

        public ConfigBuilder alwaysShowBubble(boolean always) {
            alwaysShowBubble = always;
            return this;
        }

        public void build() {
            // build only clamps the stored progress into min..max and redraws; the other fields
            // are already live.
            setProgress(progress);
        }
    }

    public interface OnProgressChangedListener {
        void onProgressChanged(int progress, float progressFloat);

        void onProgressReleased(int progress, float progressFloat);

        void onProgressFinished(int progress, float progressFloat);
    }
}
