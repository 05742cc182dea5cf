/*
 * Gson-mapped pairing of an aspect-ratio string, which defaults to "16_9", with a BlocksConfig.
 * copy keeps the ratio and deep-copies the blocks, and the copy's blocks stay null when they are
 * absent here.
 */
package com.alterel.xcamera.sticker;

import com.google.gson.annotations.SerializedName;

public class Blank {
    @SerializedName("aspectRatio")
    private String aspectRatio = "16_9";
    @SerializedName("blank")
    private BlocksConfig blank;


    public void setAspectRatio(String aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public void setBlank(
            BlocksConfig blank) {
        this.blank = blank;
    }

    public Blank copy() {
        Blank sblank = new Blank();
        sblank.setAspectRatio(this.aspectRatio);
        if (this.blank != null) {
            sblank.setBlank(this.blank.copy());
        }
        return sblank;
    }
    @Override
    public Object clone() {
        return  this.copy();
    }
}
