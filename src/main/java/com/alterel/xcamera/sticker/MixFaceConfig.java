/*
 * Gson-mapped holder for an array of target strings. copy gives the copy its own array holding the
 * same strings, so replacing an entry in one array doesn't change the other, and a null array
 * stays null.
 */
package com.alterel.xcamera.sticker;

import com.google.gson.annotations.SerializedName;

public class MixFaceConfig {

    @SerializedName("targets")
    private String[] targets;

    public MixFaceConfig() {

    }

    @Override
    public Object clone() {
        return copy();
    }

    public String[] getTargets() {
        return targets;
    }

    public void setTargets(String[] targets) {
        this.targets = targets;
    }

    public MixFaceConfig copy() {
        MixFaceConfig tmpMixFaceConfig = new MixFaceConfig();
        if (this.targets != null) {
            String[] temp = new String[this.targets.length];
            System.arraycopy(this.targets, 0, temp, 0, temp.length);
            tmpMixFaceConfig.setTargets(temp);
        }
        return tmpMixFaceConfig;
    }
}
