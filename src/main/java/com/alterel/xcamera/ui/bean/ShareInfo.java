package com.alterel.xcamera.ui.bean;

import com.google.gson.annotations.SerializedName;

/**
 * One app entry of a vendor in market_score_order_config.json: the app's package, the activity to
 * open, and its score (higher comes first).
 */
public class ShareInfo {
    @SerializedName("packageName")
    private String packageName;
    @SerializedName("activityName")
    private String activityName;
    @SerializedName("score")
    private int score;

    public String getPackageName() {
        return packageName;
    }

    public String getActivityName() {
        return activityName;
    }

    public int getScore() {
        return score;
    }
}
