/*
 * Festival settings for the face swap, read by Gson on top of the inherited name. ratio and depth
 * become the swapper's blend ratio and swap level, and targets lists the target image files.
 * stickerFile and stickerVersion select an optional sticker overlay.
 */
package com.alterel.xcamera.halloween;

import com.alterel.xcamera.festival.BasicFestivalConfig;
import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

public class HalloweenConfig extends BasicFestivalConfig {
    /**
     * These fields keep their initial values when the JSON omits the key, since Gson builds the
     * object through its no-arg constructor.
     */
    @SerializedName("ratio")
    private float mRatio = 0.4f;
    @SerializedName("depth")
    private int mDepth = 4;
    @SerializedName("targets")
    private String[] mTargets;
    @SerializedName("stickerFile")
    private String mStickerFile;
    @SerializedName("stickerVersion")
    private int mStickerVersion;

    public float getRatio() {
        return mRatio;
    }

    public int getDepth() {
        return mDepth;
    }

    public String getStickerFile() {
        return mStickerFile;
    }

    public String[] getTargets() {
        return mTargets;
    }

    public int getStickerVersion() {
        return mStickerVersion;
    }

    @Override
    public String toString() {
        return "HalloweenConfig{" +
                "mRatio=" + mRatio +
                ", mDepth=" + mDepth +
                ", mTargets=" + Arrays.toString(mTargets) +
                ", mStickerFile='" + mStickerFile + '\'' +
                ", mStickerVersion=" + mStickerVersion +
                "} " + super.toString();
    }
}
