/*
 * Holds the mutable animated state of one sprite instance: alpha, position, scale, rotation, its
 * lifetime and an anchor tag. SpriteProducer creates these objects and rewrites them on each pass.
 */
package com.alterel.xcamera.sprite;

import com.alterel.xcamera.sticker.FrameAnimation.Frame.Movement;

public class SpriteFrame {
    /**
     * Starts fully opaque, matching the 1.0 that alphaAt returns when no keyframe is active.
     */
    private float alpha = 1.0f;
    /**
     * Stays null until a position animation first runs for this sprite.
     */
    private Movement position;
    private Movement scale;
    private float rotation = 0;
    /**
     * Set from SystemClock.elapsedRealtime() in milliseconds by SpriteProducer; endTime is
     * startTime plus the item's duration.
     */
    private long startTime;
    private long endTime;
    private String tag;

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public Movement getPosition() {
        return position;
    }

    public void setPosition(Movement position) {
        this.position = position;
    }

    public Movement getScale() {
        return scale;
    }

    public void setScale(Movement scale) {
        this.scale = scale;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
