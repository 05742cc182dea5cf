/*
 * Gson-mapped list of Block entries, each pairing a crop rectangle with a show rectangle as
 * floats, plus a type string that defaults to "rectangle". BlocksConfig.copy walks the array and
 * copies each non-null Block through Block.copy, so the result shares no Block object with the
 * source. clone on both types goes through copy.
 */
package com.alterel.xcamera.sticker;

import com.google.gson.annotations.SerializedName;

public class BlocksConfig {

    /**
     * A block's crop fields and show fields are independent floats; nothing in this class relates
     * one rectangle to the other.
     */
    public static class Block {
        public Block() {

        }
        @SerializedName("type")
        private String type = "rectangle";

        @SerializedName("cropX")
        private float cropX;
        @SerializedName("cropY")
        private float cropY;
        @SerializedName("cropWidth")
        private float cropWidth;
        @SerializedName("cropHeight")
        private float cropHeight;

        @SerializedName("showX")
        private float showX;
        @SerializedName("showY")
        private float showY;
        @SerializedName("showWidth")
        private float showWidth;
        @SerializedName("showHeight")
        private float showHeight;

        @Override
        public Object clone() {
            return  this.copy();
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public float getCropX() {
            return cropX;
        }

        public void setCropX(float cropX) {
            this.cropX = cropX;
        }

        public float getCropY() {
            return cropY;
        }

        public void setCropY(float cropY) {
            this.cropY = cropY;
        }

        public float getCropWidth() {
            return cropWidth;
        }

        public void setCropWidth(float cropWidth) {
            this.cropWidth = cropWidth;
        }

        public float getCropHeight() {
            return cropHeight;
        }

        public void setCropHeight(float cropHeight) {
            this.cropHeight = cropHeight;
        }

        public float getShowX() {
            return showX;
        }

        public void setShowX(float showX) {
            this.showX = showX;
        }

        public float getShowY() {
            return showY;
        }

        public void setShowY(float showY) {
            this.showY = showY;
        }

        public float getShowWidth() {
            return showWidth;
        }

        public void setShowWidth(float showWidth) {
            this.showWidth = showWidth;
        }

        public float getShowHeight() {
            return showHeight;
        }


        public Block copy() {
            Block tmpBlock = new Block();
            tmpBlock.setType(this.type);
            tmpBlock.setShowX(this.showX);
            tmpBlock.setShowY(this.showY);
            tmpBlock.setShowWidth(this.showWidth);
            // showHeight has no setter, so copy assigns it directly; all nine fields are carried
            // over.
            tmpBlock.showHeight = this.showHeight;
            tmpBlock.setCropX(this.cropX);
            tmpBlock.setCropY(this.cropY);
            tmpBlock.setCropHeight(this.cropHeight);
            tmpBlock.setCropWidth(this.cropWidth);
            return tmpBlock;
        }
    }

    /**
     * This stays null when the JSON has no "blocks" key, and copy then leaves the copy's array
     * null as well.
     */
    @SerializedName("blocks")
    private Block[] blocks;

    public BlocksConfig() {
    }

    /**
     * Returns the live array, so writing into its slots changes this config; only copy gives a
     * detached array.
     */
    public Block[] getBlocks() {
        return blocks;
    }

    public void setBlocks(Block[] blocks) {
        this.blocks = blocks;
    }

    public BlocksConfig copy() {
        BlocksConfig blocksConfig = new BlocksConfig();
        BlocksConfig temp1 = blocksConfig;
        // The new array has the same length, so each block keeps its index and a null slot stays
        // null at the same position.
        if (blocks != null) {
            Block[] temp2 = new Block[blocks.length];
            for (int i=0; i<temp2.length; i++) {
                if (blocks[i] != null) {
                    temp2[i] = blocks[i].copy();
                }
            }
            temp1.setBlocks(temp2);
        }
        return blocksConfig;
    }

    @Override
    public Object clone() {
        return  this.copy();
    }

}
