/*
 * Parcelable holder for one int setting; copy() makes an independent instance and clone()
 * delegates to it.
 */
package com.alterel.xcamera.paint.model;

import android.os.Parcel;
import android.os.Parcelable;

public class PaintSetting implements Parcelable {

    private int width;

    @Override
    public Object clone() {
        return copy();
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }


    public PaintSetting() {
    }

    /**
     * Reads the single int in the order writeToParcel wrote it, so the two methods must change
     * together.
     */
    protected PaintSetting(Parcel in) {
        width = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(width);
    }

    public static final Creator<PaintSetting> CREATOR = new Creator<PaintSetting>() {

        @Override
        public PaintSetting createFromParcel(Parcel in) {
            return new PaintSetting(in);
        }

        @Override
        public PaintSetting[] newArray(int size) {
            return new PaintSetting[size];
        }
    };

    /**
     * Returns a new instance with the same width. clone() returns this result too, typed as
     * Object, so callers of clone need a cast.
     */
    public PaintSetting copy() {
        PaintSetting s = new PaintSetting();
        s.setWidth(this.width);
        return s;
    }
}
