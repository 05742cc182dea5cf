package com.alterel.xcamera.ui.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * market_score_order_config.json: the market apps to rate in, per phone vendor.
 */
public class ScoreOrderConfig {
    @SerializedName("vendors")
    private List<ScoreOrderVendor> vendors;

    public List<ScoreOrderVendor> getVendors() {
        return vendors;
    }
}
