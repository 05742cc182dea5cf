/*
 * Holds one festival resource record. Gson fills it from JSON through the @SerializedName keys,
 * and the same object also carries local fields such as localMd5, localDir, status and
 * downloadTime. It moves between Android components as a Parcelable: writeToParcel flattens the
 * fields in a fixed order, and the Parcel constructor, reached through CREATOR, reads them back in
 * that same order. The setters do no checking, so any boxed or String field may be null.
 */
package com.alterel.xcamera.dao;

import android.os.Parcel;
import android.os.Parcelable;
import com.google.gson.annotations.SerializedName;

public class FestivalInfo implements Parcelable {
    private Long festivalId;
    @SerializedName("name")
    private String name;
    @SerializedName("icon")
    private String iconUrl;
    @SerializedName("md5")
    private String md5;
    @SerializedName("url")
    private String url;
    private String localMd5;
    private String localDir;
    @SerializedName("festival")
    private String festival;
    @SerializedName("title")
    private String title;
    private Integer status;
    private Long downloadTime;
    @SerializedName("display")
    private Integer display;

    /**
     * Starts at -1 for the no-argument constructor, and Gson keeps that value when the JSON has no
     * matching key. The full constructor replaces it with whatever is passed, null included.
     */
    private Integer sFrom = -1;

    /**
     * There is no setter and no constructor parameter for this field, so it stays "config.json"
     * unless the Parcel constructor reads another value in.
     */
    private String configFile = "config.json";

    public FestivalInfo() {
    }

    /**
     * Sets every field except configFile; boxed parameters may be null.
     */
    public FestivalInfo(Long festivalId, String name, String iconUrl, String md5, String url, String localMd5, String localDir, String festival, String title, Integer status, Integer sFrom, Long downloadTime, Integer display) {
        this.festivalId = festivalId;
        this.name = name;
        this.iconUrl = iconUrl;
        this.md5 = md5;
        this.url = url;
        this.localMd5 = localMd5;
        this.localDir = localDir;
        this.festival = festival;
        this.title = title;
        this.status = status;
        this.sFrom = sFrom;
        this.downloadTime = downloadTime;
        this.display = display;
    }

    public Long getFestivalId() {
        return festivalId;
    }

    public void setFestivalId(Long festivalId) {
        this.festivalId = festivalId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getLocalMd5() {
        return localMd5;
    }

    public void setLocalMd5(String localMd5) {
        this.localMd5 = localMd5;
    }

    public String getLocalDir() {
        return localDir;
    }

    public void setLocalDir(String localDir) {
        this.localDir = localDir;
    }

    public String getFestival() {
        return festival;
    }

    public void setFestival(String festival) {
        this.festival = festival;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Integer getSFrom() {
        return sFrom;
    }

    public void setSFrom(Integer sFrom) {
        this.sFrom = sFrom;
    }

    public Long getDownloadTime() {
        return downloadTime;
    }

    public void setDownloadTime(Long downloadTime) {
        this.downloadTime = downloadTime;
    }

    public String getConfigFile() {
        return this.configFile;
    }

    public Integer getDisplay() {
        return display;
    }

    public void setDisplay(Integer display) {
        this.display = display;
    }


    @Override
    public String toString() {
        // The output is for logs, and null fields print as null. The labels that appear are
        // FestivalBean, id and sfrom, so log searches must use those words.
        return "FestivalBean{" +
                "id=" + festivalId +
                ", name='" + name + '\'' +
                ", iconUrl='" + iconUrl + '\'' +
                ", md5='" + md5 + '\'' +
                ", url='" + url + '\'' +
                ", localMd5='" + localMd5 + '\'' +
                ", localDir='" + localDir + '\'' +
                ", festival='" + festival + '\'' +
                ", title='" + title + '\'' +
                ", status=" + status +
                ", sfrom=" + sFrom +
                ", downloadTime=" + downloadTime +
                ", display=" + display +
                ", configFile='" + configFile + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // writeValue tags each boxed number with its type and can carry null, which writeInt and
        // writeLong cannot; writeString also accepts null. These fourteen writes, in this order,
        // are the parcel format and must match the reads in the Parcel constructor one for one.
        out.writeValue(festivalId);
        out.writeString(name);
        out.writeString(iconUrl);
        out.writeString(md5);
        out.writeString(url);
        out.writeString(localMd5);
        out.writeString(localDir);
        out.writeString(festival);
        out.writeString(title);
        out.writeValue(status);
        out.writeValue(sFrom);
        out.writeValue(downloadTime);
        out.writeValue(display);
        out.writeString(configFile);
    }

    /**
     * Reads in exactly the order writeToParcel wrote. Reordering, adding or dropping a field on
     * one side only shifts every later read onto the wrong value, and the casts then fail or take
     * in wrong data.
     */
    protected FestivalInfo(Parcel in) {
        festivalId = (Long) in.readValue(Long.class.getClassLoader());
        name = in.readString();
        iconUrl = in.readString();
        md5 = in.readString();
        url = in.readString();
        localMd5 = in.readString();
        localDir = in.readString();
        festival = in.readString();
        title = in.readString();
        status = (Integer) in.readValue(Integer.class.getClassLoader());
        sFrom = (Integer) in.readValue(Integer.class.getClassLoader());
        downloadTime = (Long) in.readValue(Long.class.getClassLoader());
        display = (Integer) in.readValue(Integer.class.getClassLoader());
        // Overwrites the "config.json" default, so a parceled copy keeps the sender's configFile.
        configFile = in.readString();
    }

    /**
     * Android finds this static field by name to rebuild instances from a parcel and to allocate
     * typed arrays.
     */
    public static final Parcelable.Creator<FestivalInfo> CREATOR = new Parcelable.Creator<FestivalInfo>() {
        @Override
        public FestivalInfo createFromParcel(Parcel source) {
            return new FestivalInfo(source);
        }

        @Override
        public FestivalInfo[] newArray(int size) {
            return new FestivalInfo[size];
        }
    };

}
