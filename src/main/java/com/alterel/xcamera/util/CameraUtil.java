package com.alterel.xcamera.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

/**
 * Record info of one clip: the encoder settings and the file it is written to. Handed to the
 * editors as an Intent extra.
 */
public class CameraUtil implements Parcelable {
    private static final int DEFAULT_FRAME_RATE = 30;
    private static final int DEFAULT_I_FRAME_INTERVAL = 1;

    private int width;
    private int height;
    private int bitRate;
    private int frameRate;
    private int iFrameInterval;
    /** Bytes the recorder may write, 0 for no limit. */
    private long maxFileSize;
    private String path;

    /**
     * Encoder settings as given. A bit rate of 0 or less takes the default for the size.
     */
    public CameraUtil(int width, int height, int bitRate, int frameRate, int iFrameInterval, String path) {
        this.width = width;
        this.height = height;
        this.bitRate = bitRate > 0 ? bitRate : defaultBitRate(width, height);
        this.frameRate = frameRate;
        this.iFrameInterval = iFrameInterval;
        this.path = path;
    }

    /**
     * A clip with the default encoder settings, limited to maxFileSize bytes (0: no limit). The
     * name and cover are not kept: every caller gives null or the path again.
     */
    public CameraUtil(int width, int height, int maxFileSize, String name, String cover, String path) {
        this(width, height, 0, DEFAULT_FRAME_RATE, DEFAULT_I_FRAME_INTERVAL, path);
        this.maxFileSize = maxFileSize;
    }

    protected CameraUtil(Parcel in) {
        width = in.readInt();
        height = in.readInt();
        bitRate = in.readInt();
        frameRate = in.readInt();
        iFrameInterval = in.readInt();
        maxFileSize = in.readLong();
        path = in.readString();
    }

    /** About 4 bits per pixel and second at 30 fps, as camera apps record. */
    private static int defaultBitRate(int width, int height) {
        return width * height * 4;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getBitRate() {
        return bitRate;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public int getIFrameInterval() {
        return iFrameInterval;
    }

    public long getMaxFileSize() {
        return maxFileSize;
    }

    public String getPath() {
        return path;
    }

    /**
     * The clip is kept as a photo instead of a video (the camera takes the picture right after):
     * the recorded file is removed.
     */
    public void save() {
        if (path != null) {
            new File(path).delete();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeInt(bitRate);
        dest.writeInt(frameRate);
        dest.writeInt(iFrameInterval);
        dest.writeLong(maxFileSize);
        dest.writeString(path);
    }

    public static final Creator<CameraUtil> CREATOR = new Creator<CameraUtil>() {
        @Override
        public CameraUtil createFromParcel(Parcel in) {
            return new CameraUtil(in);
        }

        @Override
        public CameraUtil[] newArray(int size) {
            return new CameraUtil[size];
        }
    };
}
