/*
 * A parcelable holder for a single int, the mosaic type. It travels as one int and comes back
 * through the parcel constructor.
 */
package com.alterel.xcamera.paint.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Mosaic style of a stroke: the mosaic type, set through setValue and read through getType.
 */
public class MosaicBrush implements Parcelable {

    private int value;

    public MosaicBrush() {
    }

    /**
     * Reads the one int that writeToParcel writes. Any new field must be written and read in the
     * same order.
     */
    protected MosaicBrush(Parcel in) {
        value = in.readInt();
    }

    public void setValue(int value) {
        this.value = value;
    }

    public int getType() {
        return value;
    }

    /**
     * The copy is a separate object, so changing its value leaves this brush unchanged.
     */
    public MosaicBrush copy() {
        MosaicBrush brush = new MosaicBrush();
        brush.setValue(this.value);
        return brush;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(value);
    }

    public static final Creator<MosaicBrush> CREATOR = new Creator<MosaicBrush>() {

        @Override
        public MosaicBrush createFromParcel(Parcel in) {
            return new MosaicBrush(in);
        }

        @Override
        public MosaicBrush[] newArray(int size) {
            return new MosaicBrush[size];
        }
    };
}
