/*
 * Gson-mapped timing and placement entry with integer duration, interval and delay values, an
 * anchor string and an array of FrameAnimation. copy carries the numbers and the anchor across,
 * then deep-copies the animations through FrameAnimation.copy. clone returns the same copy.
 */
package com.alterel.xcamera.sticker;

import com.google.gson.annotations.SerializedName;

public class LocationItem {
    @SerializedName("duration")
    private int duration;

    @SerializedName("interval")
    private int interval;

    @SerializedName("anchor")
    private String anchor;

    @SerializedName("animations")
    private FrameAnimation[] animations;

    @SerializedName("delay")
    private int delay;

    public LocationItem() {
    }

    @Override
    public Object clone() {
        return copy();
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getAnchor() {
        return anchor;
    }

    public void setAnchor(String anchor) {
        this.anchor = anchor;
    }

    /**
     * Returns the live array, so changing its slots changes this item, whereas copy gives an
     * independent array.
     */
    public FrameAnimation[] getAnimations() {
        return animations;
    }

    public void setAnimations(FrameAnimation[] animations) {
        this.animations = animations;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public LocationItem copy() {
        LocationItem temp1 = new LocationItem();
        LocationItem temp2 = temp1;
        temp2.setInterval(interval);
        temp2.setDuration(duration);
        temp2.setAnchor(anchor);
        temp2.setDelay(delay);
        // The new array has the source length, so each animation keeps its index. Null slots and a
        // null array stay null in the copy, and no FrameAnimation object is shared.
        if (animations != null) {
            FrameAnimation[] temp = new FrameAnimation[animations.length];
            for (int i=0; i<temp.length; i++) {
                if (animations[i] != null) {
                    temp[i] = animations[i].copy();
                }
            }
            temp2.setAnimations(temp);
        }
        return temp1;
    }
}
