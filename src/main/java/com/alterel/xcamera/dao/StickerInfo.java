/*
 * Describes one downloadable sticker: remote data read from JSON (name, icon, version, md5, url,
 * display and hide) plus local state such as localMd5, localDir, status, downloadTime and the
 * guide, red-dot and click flags. The static block builds two shared instances, DELETE_ITEM and
 * NO_STICKER_ITEM, once. equals and hashCode use only the name, ignoring case, so two records that
 * differ in every other field still count as equal. Instances move between components as a
 * Parcelable whose writeToParcel and Parcel constructor share one field order.
 */
package com.alterel.xcamera.dao;

import android.os.Parcel;
import android.os.Parcelable;

import com.cmcm.support.base.StringUtil;

import java.io.File;
import com.google.gson.annotations.SerializedName;

public class StickerInfo implements Parcelable {
    private Long id;
    @SerializedName("name")
    private String name;
    /**
     * Although deprecated, index is still read by Gson, parceled and printed by toString, so
     * removing it changes the parcel layout.
     */
    @SerializedName("index")
    @Deprecated
    private Integer index;
    /**
     * This is the only numeric field in which the two shared static items differ (-2 and -1),
     * since both have id -1, status 3 and from 0.
     */
    @SerializedName("groupId")
    @Deprecated
    private Integer groupId;
    @SerializedName("icon")
    private String iconUrl;
    @SerializedName("v")
    private Integer version;
    @SerializedName("md5")
    private String md5;
    @SerializedName("url")
    private String url;
    private String localMd5;
    private Integer status;
    /**
     * Starts at 1, so isFromDefault is false for a fresh record until from is set to 0.
     */
    private Integer from = 1; // 0: 默认资源
    /**
     * Starts empty rather than null, so getLocalPath gives a path that begins with the separator,
     * such as "/heart/", until a directory is set.
     */
    private String localDir = "";
    private Long downloadTime;
    private Integer flag;
    @SerializedName("showGuide")
    private Integer showGuide = 0; // 是否展示引导
    @SerializedName("redDot")
    private Integer redDot = 0; // 是否展示红点
    private Integer clicked = 0; // 是否点击
    /**
     * Defaults to "all" when the no-argument constructor or Gson leaves it unset; the full
     * constructor may replace it with null.
     */
    @SerializedName("display")
    private String display = "all";
    @SerializedName("hide")
    private String hide;
    private String configFile = "config.json";
    /**
     * Each shared item is one mutable object, so a setter call on it changes it for every holder.
     */
    public static final StickerInfo DELETE_ITEM = new StickerInfo();
    public static final StickerInfo NO_STICKER_ITEM = new StickerInfo();

    static {
        // Both items differ only by name, icon and groupId. Because equals compares names, each
        // one equals any other record with the same name, ignoring case.
        DELETE_ITEM.setName("delete_sticker");
        DELETE_ITEM.setStatus(3);
        DELETE_ITEM.setIconUrl("ic_mapping_sort_delete");
        DELETE_ITEM.setFrom(0);
        DELETE_ITEM.setId(-1L);
        DELETE_ITEM.setGroupId(-2);
        NO_STICKER_ITEM.setName("no_sticker");
        NO_STICKER_ITEM.setStatus(3);
        NO_STICKER_ITEM.setIconUrl("videopage_shuiyin_forbid");
        NO_STICKER_ITEM.setFrom(0);
        NO_STICKER_ITEM.setId(-1L);
        NO_STICKER_ITEM.setGroupId(-1);
    }

    public StickerInfo() {
    }

    public StickerInfo(Long id) {
        this.id = id;
    }

    /**
     * Sets every field except configFile, which stays "config.json". Here the parameter from comes
     * before status, while the parcel writes status before from.
     */
    public StickerInfo(Long id, String name, Integer index, Integer groupId, String iconUrl, Integer version, String md5, String url, String localMd5, Integer from, Integer status, String localDir, Long downloadTime, Integer flag, Integer showGuide, Integer redDot, Integer clicked, String display, String hide) {
        this.id = id;
        this.name = name;
        this.index = index;
        this.groupId = groupId;
        this.iconUrl = iconUrl;
        this.version = version;
        this.md5 = md5;
        this.url = url;
        this.localMd5 = localMd5;
        this.from = from;
        this.status = status;
        this.localDir = localDir;
        this.downloadTime = downloadTime;
            this.flag = flag;
        this.showGuide = showGuide;
        this.redDot = redDot;
        this.clicked = clicked;
        this.display = display;
        this.hide = hide;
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

    @Deprecated
    public Integer getIndex() {
        return this.index;
    }

    @Deprecated
    public void setIndex(Integer index) {
        this.index = index;
    }

    @Deprecated
    public Integer getGroupId() {
        return this.groupId;
    }

    @Deprecated
    public void setGroupId(Integer groupId) {
        this.groupId = groupId;
    }

    public String getIconUrl() {
        return this.iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public Integer getVersion() {
        return this.version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public String getMd5() {
        return this.md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getLocalMd5() {
        return this.localMd5;
    }

    public void setLocalMd5(String localMd5) {
        this.localMd5 = localMd5;
    }

    public Integer getFrom() {
        return this.from;
    }

    public void setFrom(Integer from) {
        this.from = from;
    }

    public Integer getStatus() {
        return this.status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getLocalDir() {
        return this.localDir;
    }

    public void setLocalDir(String localDir) {
        this.localDir = localDir;
    }

    public Long getDownloadTime() {
        return this.downloadTime;
    }

    public void setDownloadTime(Long downloadTime) {
        this.downloadTime = downloadTime;
    }

    public Integer getFlag() {
        return this.flag;
    }

    public void setFlag(Integer flag) {
        this.flag = flag;
    }

    public Integer getShowGuide() {
        return this.showGuide;
    }

    public void setShowGuide(Integer showGuide) {
        this.showGuide = showGuide;
    }

    public Integer getRedDot() {
        return this.redDot;
    }

    public void setRedDot(Integer redDot) {
        this.redDot = redDot;
    }

    public Integer getClicked() {
        return this.clicked;
    }

    public void setClicked(Integer clicked) {
        this.clicked = clicked;
    }

    public String getDisplay() {
        return this.display;
    }

    public void setDisplay(String display) {
        this.display = display;
    }

    public String getHide() {
        return this.hide;
    }

    public void setHide(String hide) {
        this.hide = hide;
    }

    @Override
    public boolean equals(Object o) {
        // Any object that is not a StickerInfo is unequal, null included. The result for the two
        // names rests on StringUtil.equalsIgnoreCase, so what happens with null names follows that
        // helper.
        if (o instanceof StickerInfo) {
            StickerInfo o1 = (StickerInfo) o;
            return StringUtil.equalsIgnoreCase(getName(), o1.getName());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Uses the name alone, ignoring case, to match equals.
        String n = getName();
        int h = 0;
        if (n != null) {
            for (int i = 0; i < n.length(); i++) {
                // Passing each char through upper case and then lower case gives one code for
                // letters that differ only by case. For example, "Ab" and "AB" both give 31 × 97 +
                // 98 = 3105, and a null name gives 0.
                h = 31 * h + Character.toLowerCase(Character.toUpperCase(n.charAt(i)));
            }
        }
        return h;
    }

    /**
     * Reads twenty fields in writeToParcel's order, ending with configFile. A boxed field written
     * as null comes back null, so defaults such as from = 1 do not survive it.
     */
    protected StickerInfo(Parcel in) {
        id = (Long) in.readValue(Long.class.getClassLoader());
        name = in.readString();
        index = (Integer) in.readValue(Integer.class.getClassLoader());
        groupId = (Integer) in.readValue(Integer.class.getClassLoader());
        iconUrl = in.readString();
        version = (Integer) in.readValue(Integer.class.getClassLoader());
        md5 = in.readString();
        url = in.readString();
        localMd5 = in.readString();
        status = (Integer) in.readValue(Integer.class.getClassLoader());
        from = (Integer) in.readValue(Integer.class.getClassLoader());
        localDir = in.readString();
        downloadTime = (Long) in.readValue(Long.class.getClassLoader());
        flag = (Integer) in.readValue(Integer.class.getClassLoader());
        showGuide = (Integer) in.readValue(Integer.class.getClassLoader());
        redDot = (Integer) in.readValue(Integer.class.getClassLoader());
        clicked = (Integer) in.readValue(Integer.class.getClassLoader());
        display = in.readString();
        hide = in.readString();
        configFile = in.readString();
    }

    public static final Parcelable.Creator<StickerInfo> CREATOR = new Parcelable.Creator<StickerInfo>() {
        @Override
        public StickerInfo createFromParcel(Parcel in) {
            return new StickerInfo(in);
        }

        @Override
        public StickerInfo[] newArray(int size) {
            return new StickerInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(id);
        dest.writeString(name);
        dest.writeValue(index);
        dest.writeValue(groupId);
        dest.writeString(iconUrl);
        dest.writeValue(version);
        dest.writeString(md5);
        dest.writeString(url);
        dest.writeString(localMd5);
        dest.writeValue(status);
        dest.writeValue(from);
        dest.writeString(localDir);
        dest.writeValue(downloadTime);
        dest.writeValue(flag);
        dest.writeValue(showGuide);
        dest.writeValue(redDot);
        dest.writeValue(clicked);
        dest.writeString(display);
        dest.writeString(hide);
        dest.writeString(configFile);
    }

    /**
     * Joins the parts with no checks: localDir "/data/stickers" and name "heart" give
     * "/data/stickers/heart/". A null name becomes the text "null" through string concatenation.
     */
    public String getLocalPath() {
        return localDir + File.separator + name + File.separator;
    }

    public String getConfigFile() {
        return this.configFile;
    }

    /**
     * Unboxes from before comparing, so a null from, which setFrom, the full constructor or a
     * parcel can set, throws NullPointerException.
     */
    public boolean isFromDefault() {
        return this.from == 0;
    }

    @Override
    public String toString() {
        // Leaves out groupId, flag and hide; null fields print as null inside the brackets.
        StringBuilder sb = new StringBuilder();
        sb.append("id:[").append(getId())
                .append("] name:[").append(getName())
                .append("] index:[").append(getIndex())
                .append("] iconUrl:[").append(getIconUrl())
                .append("] v:[").append(getVersion())
                .append("] md5:[").append(getMd5())
                .append("] url:[").append(getUrl())
                .append("] localMd5:[").append(getLocalMd5())
                .append("] status:[").append(getStatus())
                .append("] from:[").append(getFrom())
                .append("] localDir:[").append(getLocalDir())
                .append("] configFile:[").append(getConfigFile())
                .append("] downloadTime:[").append(getDownloadTime())
                .append("] showGuide:[").append(getShowGuide())
                .append("] redDot:[").append(getRedDot())
                .append("] clicked:[").append(getClicked())
                .append("] dispay:[").append(getDisplay())
                .append("]");
        return sb.toString();
    }
}
