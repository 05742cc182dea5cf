/*
 * Gson-mapped list of Regions under an aspect-ratio string that defaults to "16_9". copy keeps the
 * ratio and builds a new array, filling each slot from Regions.copy for non-null entries and
 * leaving null slots null, so the two arrays are never shared.
 */
package com.alterel.xcamera.sticker;

import com.google.gson.annotations.SerializedName;

public class GroupSet {
    @SerializedName("aspectRatio")
    private String aspectRatio = "16_9";

    @SerializedName("groups")
    private Regions[] groups;

    public String getAspectRatio() {
        return aspectRatio;
    }

    public void setAspectRatio(String aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public Regions[] getGroups() {
        return groups;
    }

    public void setGroups(Regions[] groups) {
        this.groups = groups;
    }

    public GroupSet copy() {
        GroupSet groupSet = new GroupSet();
        GroupSet temp = groupSet;
        temp.setAspectRatio(this.aspectRatio);
        // A null groups array stays null in the copy.
        if (groups != null) {
            Regions[] temp1 = new Regions[groups.length];
            for (int i=0; i<temp1.length; i++) {
                if (groups[i] != null) {
                    temp1[i] = groups[i].copy();
                }
            }
            temp.setGroups(temp1);
        }
        return groupSet;
    }

    @Override
    public Object clone() {
        return  this.copy();
    }
}
