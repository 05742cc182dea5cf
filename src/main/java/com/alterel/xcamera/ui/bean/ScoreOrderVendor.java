package com.alterel.xcamera.ui.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One vendor of market_score_order_config.json (HUAWEI, VIVO, OPPO, XIAOMI, MEIZU or OTHER) with
 * its market apps.
 */
public class ScoreOrderVendor {
    @SerializedName("name")
    private String name;
    @SerializedName("shareInfos")
    private List<ShareInfo> shareInfos;

    public String getName() {
        return name;
    }

    public List<ShareInfo> getShareInfos() {
        return shareInfos;
    }
}
