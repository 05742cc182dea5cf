/*
 * Describes a named group of stickers with its list of items. Gson fills it from JSON through the
 * @SerializedName keys, and it passes between Android components as a Parcelable. writeToParcel
 * and the Parcel constructor share one field order. The nested StickerInfo list is written with
 * writeTypedList and rebuilt through StickerInfo.CREATOR, so this group's parcel layout depends on
 * StickerInfo's.
 */
package com.alterel.xcamera.dao;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;
import com.google.gson.annotations.SerializedName;

public class StickerGroup implements Parcelable {
    private Long id;
    @SerializedName("name")
    private String name;
    @SerializedName("index")
    private Integer index;
    @SerializedName("icon")
    private String icon;
    /**
     * The 0 default holds for the no-argument and id-only constructors and for Gson when the JSON
     * lacks the key. The seven-argument constructor sets groupType and groupSort exactly as given,
     * null included.
     */
    private Integer groupType = 0;
    private Integer groupSort = 0;
    @SerializedName("items")
    private List<StickerInfo> items;
    @SerializedName("title")
    private String title;

    public StickerGroup() {
    }

    public StickerGroup(Long id) {
        this.id = id;
    }

    public StickerGroup(Long id, String name, Integer index, String icon, Integer groupType, Integer groupSort, String title) {
        this.id = id;
        this.name = name;
        this.index = index;
        this.icon = icon;
        this.groupType = groupType;
        this.groupSort = groupSort;
        this.title = title;
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getIndex() {
        return this.index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public String getIcon() {
        return this.icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    /**
     * Mirrors writeToParcel slot for slot. The item list sits between icon and groupType, so
     * moving it on one side only corrupts every later field.
     */
    protected StickerGroup(Parcel in) {
        id = (Long) in.readValue(Long.class.getClassLoader());
        name = in.readString();
        index = (Integer) in.readValue(Integer.class.getClassLoader());
        icon = in.readString();
        // Rebuilds each item with StickerInfo's Parcel constructor. A null list written by
        // writeTypedList comes back as null, not as an empty list.
        items = in.createTypedArrayList(StickerInfo.CREATOR);
        groupType = (Integer) in.readValue(Integer.class.getClassLoader());
        groupSort = (Integer) in.readValue(Integer.class.getClassLoader());
        title = in.readString();
    }

    public static final Parcelable.Creator<StickerGroup> CREATOR = new Parcelable.Creator<StickerGroup>() {
        @Override
        public StickerGroup createFromParcel(Parcel in) {
            return new StickerGroup(in);
        }

        @Override
        public StickerGroup[] newArray(int size) {
            return new StickerGroup[size];
        }
    };

    public Integer getGroupType() {
        return groupType;
    }

    public void setGroupType(Integer groupType) {
        this.groupType = groupType;
    }

    public Integer getGroupSort() {
        return this.groupSort;
    }

    public void setGroupSort(Integer groupSort) {
        this.groupSort = groupSort;
    }

    public List<StickerInfo> getItems() {
        return this.items;
    }

    public void setItems(List<StickerInfo> items) {
        this.items = items;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(id);
        dest.writeString(name);
        dest.writeValue(index);
        dest.writeString(icon);
        // Each StickerInfo writes itself through its own writeToParcel.
        dest.writeTypedList(items);
        dest.writeValue(groupType);
        dest.writeValue(groupSort);
        dest.writeString(title);
    }
}
