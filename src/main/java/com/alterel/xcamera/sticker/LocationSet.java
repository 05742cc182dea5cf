/*
 * Gson-mapped set of LocationItem entries with an aspect-ratio string that defaults to "16_9".
 * copy keeps the ratio and rebuilds the locations array slot by slot with LocationItem.copy, so
 * neither the items nor their nested animations are shared with the source. Null slots stay null.
 */
package com.alterel.xcamera.sticker;

import com.google.gson.annotations.SerializedName;

public class LocationSet {
    @SerializedName("locations")
    private LocationItem[] locations;
    @SerializedName("aspectRatio")
    private String aspectRatio = "16_9";

    public String getAspectRatio() {
        return aspectRatio;
    }

    public void setAspectRatio(String aspectRatio) {
        this.aspectRatio = aspectRatio;
    }


    public LocationItem[] getLocations() {
        return locations;
    }

    public void setLocations(LocationItem[] locations) {
        this.locations = locations;
    }

    public LocationSet copy() {
        LocationSet locationSet = new LocationSet();
        LocationSet temp1 = locationSet;
        temp1.setAspectRatio(this.aspectRatio);
        if (locations != null) {
            LocationItem[] temp2 = new LocationItem[locations.length];
            for (int i=0; i<temp2.length; i++) {
                if (locations[i] != null) {
                    temp2[i] = locations[i].copy();
                }
            }
            temp1.setLocations(temp2);
        }
        return locationSet;
    }

    @Override
    public Object clone() {
        return  this.copy();
    }
}
