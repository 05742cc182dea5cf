/*
 * Gson-mapped keyframe animation with an animation type string, an integer interval and an array
 * of Frame entries. Each Frame covers a start-to-end span and holds an easing name and a Movement
 * made of start and end coordinates. Each level's copy calls copy on the level below, from
 * FrameAnimation to Frame to Movement, so a copied animation shares no mutable object with its
 * source. clone on all three types returns copy.
 */
package com.alterel.xcamera.sticker;

import com.google.gson.annotations.SerializedName;

public class FrameAnimation {

    @SerializedName("animationType")
    private String animationType;
    /**
     * interval has a setter but no getter in this class; copy still carries it over.
     */
    @SerializedName("interval")
    private int interval;
    @SerializedName("frames")
    private Frame[] frames;

    public String getAnimationType() {
        return animationType;
    }

    public void setAnimationType(String animationType) {
        this.animationType = animationType;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    /**
     * Returns the live array; only copy gives one that is detached from this animation.
     */
    public Frame[] getFrames() {
        return frames;
    }

    public void setFrames(Frame[] frames) {
        this.frames = frames;
    }

    public FrameAnimation copy() {
        FrameAnimation frameAnimation = new FrameAnimation();
        FrameAnimation temp = frameAnimation;
        temp.setAnimationType(animationType);
        // The new array keeps each frame at its index, and a null frame or a null array stays null
        // in the copy.
        if (frames != null) {
            Frame[] temp1 = new Frame[frames.length];
            for (int i=0; i<temp1.length; i++) {
                if (frames[i] != null) {
                    temp1[i] = frames[i].copy();
                }
            }
            temp.setFrames(temp1);
        }
        temp.setInterval(interval);

        return frameAnimation;
    }

    @Override
    public Object clone() {
        return  this.copy();
    }

    public static class Frame {
        @SerializedName("start")
        private int start;
        @SerializedName("end")
        private int end;
        @SerializedName("value")
        private Movement value;
        /**
         * The easing name defaults to "linear" when the JSON omits "easing".
         */
        @SerializedName("easing")
        private String easing = "linear";

        public String getEasing() {
            return easing;
        }

        public void setEasing(String easing) {
            this.easing = easing;
        }

        public int getStart() {
            return start;
        }

        public void setStart(int start) {
            this.start = start;
        }

        public int getEnd() {
            return end;
        }

        public void setEnd(int end) {
            this.end = end;
        }

        public Movement getValue() {
            return value;
        }

        public void setValue(Movement value) {
            this.value = value;
        }

        public Frame copy() {
            Frame frame = new Frame();
            Frame temp = frame;
            temp.setEasing(easing);
            // A frame without a Movement keeps value null in its copy.
            if (value != null) {
                temp.setValue(value.copy());
            }
            temp.setStart(start);
            temp.setEnd(end);
            return frame;
        }

        @Override
        public Object clone() {
            return this.copy();
        }

        /**
         * Four independent floats for the start and end points; copy carries all four into a new
         * object.
         */
        public static class Movement {
            @SerializedName("startX")
            private float startX;
            @SerializedName("startY")
            private float startY;
            @SerializedName("endX")
            private float endX;
            @SerializedName("endY")
            private float endY;

            public float getEndX() {
                return endX;
            }

            public void setEndX(float endX) {
                this.endX = endX;
            }

            public float getEndY() {
                return endY;
            }

            public void setEndY(float endY) {
                this.endY = endY;
            }

            public float getStartX() {
                return startX;
            }

            public void setStartX(float startX) {
                this.startX = startX;
            }

            public float getStartY() {
                return startY;
            }

            public void setStartY(float startY) {
                this.startY = startY;
            }

            public Movement copy() {
                Movement movement = new Movement();
                Movement temp = movement;
                temp.setEndX(endX);
                temp.setEndY(endY);
                temp.setStartX(startX);
                temp.setStartY(startY);
                return movement;
            }

            @Override
            public Object clone() {
                return this.copy();
            }

        }
    }
}
