/*
 * Carries a captured picture's size, the preview size it was shown at, its orientation and the
 * camera settings in force, so they can travel in a Parcel. The Parcel constructor reads the
 * fields in exactly the order writeToParcel writes them: booleans as one byte each, and the two
 * nested objects as Parcelables. Adding, removing or reordering a field must change both methods
 * together, or every later field is read from the wrong bytes. CREATOR is what lets Android
 * rebuild an instance from a Parcel.
 */
package com.alterel.xcamera.ui.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.alterel.xcamera.analytics.event.SpecialEffectsEvent;
import com.alterel.xcamera.dao.StickerInfo;

/**
 * What the camera hands to an editor with a picture: its size, the preview size it was shown at,
 * and the camera's filter, zoom, beauty, black corner, effect stats and sticker. writeToParcel and
 * PictureInfo(Parcel) keep one field order.
 */
public class PictureInfo implements Parcelable {
    private int width;
    private int height;
    private int displayWidth;
    private int displayHeight;
    private int orientation;
    private int filterIndex;
    /**
     * Starts at 1.0f for a new instance; an instance rebuilt from a Parcel takes the written
     * value.
     */
    private float zoom = 1.0f;
    private boolean beautyApplied;
    private boolean blackCornerApplied;
    /**
     * Starts true; apart from this default, only the Parcel constructor assigns it.
     */
    private boolean showWatermark = true;
    /**
     * Non-null for a new instance. A Parcel reads back whatever was written, so it comes back null
     * if it was set to null before writing.
     */
    private SpecialEffectsEvent.EffectParams effectParams = new SpecialEffectsEvent.EffectParams();
    private StickerInfo stickerInfo;

    public PictureInfo() {
    }

    protected PictureInfo(Parcel in) {
        width = in.readInt();
        height = in.readInt();
        displayWidth = in.readInt();
        displayHeight = in.readInt();
        orientation = in.readInt();
        filterIndex = in.readInt();
        zoom = in.readFloat();
        // A byte of 0 reads as false and any other value as true, matching the 1 or 0 that
        // writeToParcel writes.
        beautyApplied = in.readByte() != 0;
        blackCornerApplied = in.readByte() != 0;
        showWatermark = in.readByte() != 0;
        // Each nested object's class loader is passed so readParcelable can find its class.
        effectParams = in.readParcelable(SpecialEffectsEvent.EffectParams.class.getClassLoader());
        stickerInfo = in.readParcelable(StickerInfo.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeInt(displayWidth);
        dest.writeInt(displayHeight);
        dest.writeInt(orientation);
        dest.writeInt(filterIndex);
        dest.writeFloat(zoom);
        dest.writeByte((byte) (beautyApplied ? 1 : 0));
        dest.writeByte((byte) (blackCornerApplied ? 1 : 0));
        dest.writeByte((byte) (showWatermark ? 1 : 0));
        dest.writeParcelable(effectParams, flags);
        dest.writeParcelable(stickerInfo, flags);
    }

    @Override
    public int describeContents() {
        // 0 means no file descriptors are written into the Parcel.
        return 0;
    }

    /**
     * Android looks up this static field, which must be named CREATOR, to unmarshal the class.
     */
    public static final Parcelable.Creator<PictureInfo> CREATOR = new Parcelable.Creator<PictureInfo>() {
        @Override
        public PictureInfo createFromParcel(Parcel in) {
            return new PictureInfo(in);
        }

        @Override
        public PictureInfo[] newArray(int size) {
            return new PictureInfo[size];
        }
    };

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * The size of the camera preview the picture was shown in.
     */
    public int getPreviewWidth() {
        // Returns displayWidth, the field that setDisplayWidth sets; getPreviewHeight and
        // setDisplayHeight pair up the same way.
        return displayWidth;
    }

    public void setDisplayWidth(int displayWidth) {
        this.displayWidth = displayWidth;
    }

    public int getPreviewHeight() {
        return displayHeight;
    }

    public void setDisplayHeight(int displayHeight) {
        this.displayHeight = displayHeight;
    }

    public int getOrientation() {
        // Only the Parcel constructor assigns orientation, so a new instance reports 0.
        return orientation;
    }

    public int getFilterIndex() {
        return filterIndex;
    }

    public void setFilterIndex(int filterIndex) {
        this.filterIndex = filterIndex;
    }

    public float getZoom() {
        return zoom;
    }

    public void setZoom(float zoom) {
        this.zoom = zoom;
    }

    public void setBeautyApplied(boolean beautyApplied) {
        this.beautyApplied = beautyApplied;
    }

    public boolean isBlackCornerEnabled() {
        return blackCornerApplied;
    }

    public void setBlackCornerApplied(boolean blackCornerApplied) {
        this.blackCornerApplied = blackCornerApplied;
    }

    public boolean isShowWatermark() {
        return showWatermark;
    }

    public SpecialEffectsEvent.EffectParams getStatsData() {
        // Returns the effect parameters set by setEffectParams, or the default object if none were
        // set.
        return effectParams;
    }

    public void setEffectParams(SpecialEffectsEvent.EffectParams effectParams) {
        this.effectParams = effectParams;
    }

    public StickerInfo getStickerInfo() {
        return stickerInfo;
    }

    public void setStickerInfo(StickerInfo stickerInfo) {
        this.stickerInfo = stickerInfo;
    }

    /**
     * Does the same as setStickerInfo.
     */
    public void setMapping(StickerInfo stickerInfo) {
        this.stickerInfo = stickerInfo;
    }
}
