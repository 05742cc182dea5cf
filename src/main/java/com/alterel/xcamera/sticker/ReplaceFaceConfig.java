/*
 * Gson-mapped face-replacement setup built from a background width and height, four float
 * extensions of the face region, an optional filter name and an array of FaceMask entries. Each
 * FaceMask holds a mask string, its integer width and height, two float coordinate arrays, a
 * stride and a horizontal-flip flag. ReplaceFaceConfig.copy calls FaceMask.copy for each mask, and
 * FaceMask.copy clones both coordinate arrays, so the result shares no array with the source.
 * clone on both types returns copy.
 */
package com.alterel.xcamera.sticker;

import com.google.gson.annotations.SerializedName;

/**
 * 换脸配置.
 */
public class ReplaceFaceConfig {

    /// 背景提供者的宽高
    @SerializedName("bg_width")
    private int bgWidth;

    @SerializedName("bg_height")
    private int bgHeight;

    /**
     * 换脸区域的边界.
     */
    //左边的区域扩展
    @SerializedName("left_extend")
    private float leftExtend;
    //右边的区域扩展
    @SerializedName("right_extend")
    private float rightExtend;
    //上边的区域扩展
    @SerializedName("top_extend")
    private float topExtend;
    //下边的区域扩展
    @SerializedName("bottom_extend")
    private float bottomExtend;

    /**
     * copy sets filterName only when it is present, so a null name stays null in the copy.
     */
    @SerializedName("filter_name")
    private String filterName;

    @SerializedName("faces")
    private FaceMask[] faces;
    
    
    
    public void setBgWidth(int bgWidth) {
        this.bgWidth = bgWidth;
    }

    public void setBgHeight(int bgHeight) {
        this.bgHeight = bgHeight;
    }

    public void setLeftExtend(float leftExtend) {
        this.leftExtend = leftExtend;
    }

    public void setRightExtend(float rightExtend) {
        this.rightExtend = rightExtend;
    }

    public void setTopExtend(float topExtend) {
        this.topExtend = topExtend;
    }

    public void setBottomExtend(float bottomExtend) {
        this.bottomExtend = bottomExtend;
    }

    public void setFilterName(String filterName) {
        this.filterName = filterName;
    }

    public int getBgWidth() {
        return bgWidth;
    }

    public int getBgHeight() {
        return bgHeight;
    }

    public float getLeftExtend() {
        return leftExtend;
    }

    public float getRightExtend() {
        return rightExtend;
    }

    public float getTopExtend() {
        return topExtend;
    }

    public float getBottomExtend() {
        return bottomExtend;
    }

    public String getFilterName() {
        return filterName;
    }

    public FaceMask[] getFaces() {
        return faces;
    }

    public void setFaces(FaceMask[] faces) {
        this.faces = faces;
    }

    public ReplaceFaceConfig() {

    }

    @Override
    public Object clone() {
        return this.copy();
    }

    public ReplaceFaceConfig copy() {
        ReplaceFaceConfig tmpConfig = new ReplaceFaceConfig();
        tmpConfig.setBgWidth(this.bgWidth);
        tmpConfig.setBgHeight(this.bgHeight);
        tmpConfig.setLeftExtend(this.leftExtend);
        tmpConfig.setRightExtend(this.rightExtend);
        tmpConfig.setTopExtend(this.topExtend);
        tmpConfig.setBottomExtend(this.bottomExtend);
        if (this.filterName != null) {
            tmpConfig.setFilterName(this.filterName);
        }
        // A null or zero-length faces array leaves the copy's faces null, so an empty array in the
        // source comes back as null rather than as an empty array. Null slots inside a non-empty
        // array stay null at the same index.
        if (this.faces != null && this.faces.length > 0) {
            FaceMask[] tmpFaces = new FaceMask[this.faces.length];
            for (int i = 0; i < this.faces.length; i++) {
                tmpFaces[i] = this.faces[i] != null ? this.faces[i].copy() : null;
            }
            tmpConfig.setFaces(tmpFaces);
        }
        return tmpConfig;
    }

    /**
     * One mask entry; pointCoords and maskCoords are plain float arrays, and this class does not
     * interpret their layout.
     */
    public static class FaceMask {
        @SerializedName("mask")
        private String mask;

        @SerializedName("mask_width")
        private int maskWidth;

        @SerializedName("mask_height")
        private int maskHeight;

        @SerializedName("point_coords")
        private float[] pointCoords;

        @SerializedName("mask_coords")
        private float maskCoords[];

        @SerializedName("stride")
        private int stride;

        @SerializedName("flip_horizontal")
        private boolean flipHorizontal;

        public void setMask(String image) {
            mask = image;
        }

        public String getMask() {
            return mask;
        }

        public void setPointCoords(float[] points) {
            pointCoords = points;
        }

        /**
         * Returns the live array, so edits through it change this mask; only copy detaches the
         * array.
         */
        public float[] getPointCoords() {
            return pointCoords;
        }

        public int getMaskWidth() {
            return maskWidth;
        }

        public void setMaskWidth(int maskWidth) {
            this.maskWidth = maskWidth;
        }

        public int getMaskHeight() {
            return maskHeight;
        }

        public void setMaskHeight(int maskHeight) {
            this.maskHeight = maskHeight;
        }

        public int getStride() {
            return stride;
        }

        public void setStride(int stride) {
            this.stride = stride;
        }

        public float[] getMaskCoords() {
            return maskCoords;
        }

        public void setMaskCoords(float[] maskCoords) {
            this.maskCoords = maskCoords;
        }

        
        public boolean isFlipHorizontal() {
            return flipHorizontal;
        }

        public void setFlipHorizontal(boolean flipHorizontal) {
            this.flipHorizontal = flipHorizontal;
        }

        public FaceMask() {
        }

        public FaceMask copy() {
            FaceMask temp = new FaceMask();

            if (this.mask != null) {
                // new String gives a distinct String object with the same characters, so the copy
                // still compares equal to the source under equals.
                temp.setMask(new String(this.mask));
            }
            temp.setMaskWidth(this.maskWidth);
            temp.setMaskHeight(this.maskHeight);
            if (this.maskCoords != null) {
                // Cloning the array makes a new float array of the same length and values, so
                // edits to the copy's coordinates don't reach the source; pointCoords below is
                // handled the same way.
                temp.setMaskCoords((float[]) this.maskCoords.clone());
            }
            temp.setStride(this.stride);
            if (this.pointCoords != null) {
                temp.setPointCoords((float[]) this.pointCoords.clone());
            }
            temp.setFlipHorizontal(flipHorizontal);
            return temp;
        }

        @Override
        public Object clone() {
            return this.copy();
        }
    }
}
