/*
 * Gson model of the remote festival list: a version under "v", an expiry string under "expire" and
 * FestivalInfo entries under "data". hasBeans reports whether any entries arrived and treats a
 * null list the same as an empty one.
 */
package com.alterel.xcamera.festival;

import com.alterel.xcamera.dao.FestivalInfo;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class NetFestivalConfig {

    @SerializedName("v")
    private int mVersion;

    @SerializedName("expire")
    private String mExpire;

    @SerializedName("data")
    private List<FestivalInfo> mBeanList;

    public List<FestivalInfo> getBeans() {
        return mBeanList;
    }

    public String getExpire() {
        return mExpire;
    }

    public int getVersion() {
        return mVersion;
    }

    public boolean hasBeans() {
        return (getBeans() == null || getBeans().size() == 0) ? false : true;
    }

    @Override
    public String toString() {
        return "NetFestivalConfig{" +
                "mVersion=" + mVersion +
                ", mExpire='" + mExpire + '\'' +
                ", mBeanList=" + mBeanList +
                '}';
    }
}
