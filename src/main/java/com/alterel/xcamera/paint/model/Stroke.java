/*
 * Parcelable description of a brush stroke: a label, an int color code that brushes test before
 * applying the stroke, an optional MosaicBrush style, an optional PaintSetting and a thickness.
 * copy() copies the nested objects, so a StrokeData snapshot is not affected by later edits to the
 * live stroke.
 */
package com.alterel.xcamera.paint.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Stroke implements Parcelable {

    private String label;
    /**
     * PenBrush, EraserBrush and ShapeBrush compare this against 0, 2 and 5 respectively.
     */
    private int color;
    private MosaicBrush style;
    private PaintSetting setting;
    private int thickness;

    @Override
    public Object clone() {
        return copy();
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public MosaicBrush getStyle() {
        return style;
    }

    public void setStyle(MosaicBrush style) {
        this.style = style;
    }

    public PaintSetting getSetting() {
        return setting;
    }

    public void setSetting(PaintSetting setting) {
        this.setting = setting;
    }

    public int getThickness() {
        return thickness;
    }

    public void setThickness(int thickness) {
        this.thickness = thickness;
    }

    public Stroke(){}

    /**
     * Field order must match writeToParcel exactly: label, color, style, setting, thickness.
     * Nested objects are read with their own class loaders.
     */
    protected Stroke(Parcel in) {
        label = in.readString();
        color = in.readInt();
        style = in.readParcelable(MosaicBrush.class.getClassLoader());
        setting = in.readParcelable(PaintSetting.class.getClassLoader());
        thickness = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(label);
        dest.writeInt(color);
        // A null style or setting is allowed; readParcelable turns the written null marker back
        // into null.
        dest.writeParcelable(style,flags);
        dest.writeParcelable(setting,flags);
        dest.writeInt(thickness);
    }

    public static final Creator<Stroke> CREATOR = new Creator<Stroke>() {

        @Override
        public Stroke createFromParcel(Parcel in) {
            return new Stroke(in);
        }

        @Override
        public Stroke[] newArray(int size) {
            return new Stroke[size];
        }
    };

    /**
     * Style and setting are copied when present and left null otherwise. The label is shared,
     * since String is immutable.
     */
    public Stroke copy() {
        Stroke s = new Stroke();
        s.setLabel(this.label);
        s.setColor(this.color);
        if (this.style != null)
            s.setStyle(this.style.copy());
        if (this.setting != null)
            s.setSetting(this.setting.copy());
        s.setThickness(this.thickness);
        return s;
    }
}
