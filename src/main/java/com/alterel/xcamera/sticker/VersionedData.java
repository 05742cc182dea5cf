/*
 * Carries a version number and a list of StickerGroup entries, filled by Gson from the keys v and
 * data, and passes them between Android components as a Parcelable. writeToParcel and the Parcel
 * constructor must keep the same order, version first and then the typed list, or reading will
 * misalign.
 */
package com.alterel.xcamera.sticker;

import android.os.Parcel;
import android.os.Parcelable;

import com.alterel.xcamera.dao.StickerGroup;

import java.util.List;
import com.google.gson.annotations.SerializedName;

public class VersionedData implements Parcelable {

    @SerializedName("v")
    private int version;

    @SerializedName("data")
    private List<StickerGroup> data;

    public int getVersion() {
        return version;
    }

    public List<StickerGroup> getData() {
        return data;
    }

    /**
     * Valid only with a positive version and a non-null, non-empty list, so a v of 0 or an empty
     * data array both fail.
     */
    public boolean isValid() {
        return version > 0 && data != null && !data.isEmpty();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("v:").append("[").append(version).append("]");
        sb.append(data);
        return sb.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(version);
        parcel.writeTypedList(data);
    }

    public VersionedData() {
    }

    protected VersionedData(Parcel in) {
        version = in.readInt();
        this.data = in.createTypedArrayList(StickerGroup.CREATOR);
    }

    public static final Parcelable.Creator<VersionedData> CREATOR = new Parcelable.Creator<VersionedData>() {
        public VersionedData createFromParcel(Parcel source) {
            return new VersionedData(source);
        }

        public VersionedData[] newArray(int size) {
            return new VersionedData[size];
        }
    };
}
