package com.alterel.xcamera.halloween;

import com.alterel.xcamera.festival.BasicFestivalConfig;

import java.util.Arrays;

public class HalloweenConfig extends BasicFestivalConfig {
    @com.b.a.a.b(a = "ratio")
    private float mRatio = 0.4f;
    @com.b.a.a.b(a = "depth")
    private int mDepth = 4;
    @com.b.a.a.b(a = "targets")
    private String[] mTargets;
    @com.b.a.a.b(a = "stickerFile")
    private String mStickerFile;
    @com.b.a.a.b(a = "stickerVersion")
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
