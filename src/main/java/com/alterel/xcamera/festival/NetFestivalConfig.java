package com.alterel.xcamera.festival;

import com.alterel.xcamera.dao.FestivalInfo;

import java.util.List;

public class NetFestivalConfig {

    @com.b.a.a.b(a = "v")
    private int mVersion;

    @com.b.a.a.b(a = "expire")
    private String mExpire;

    @com.b.a.a.b(a = "data")
    private List<FestivalInfo> mBeanList;

    public List<FestivalInfo> getBeans() {
        return mBeanList;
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
