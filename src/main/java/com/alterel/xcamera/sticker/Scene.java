/*
 * Holds a scene's GroupSet groups and its switch setting, mapped by Gson, and offers copy() for a
 * deep duplicate; switchType can be set but has no getter here.
 */
package com.alterel.xcamera.sticker;

import com.google.gson.annotations.SerializedName;

public class Scene {


    @SerializedName("groups")
    private GroupSet[] groups;

    @SerializedName("switch")
    private SwitchInfo switchType;


    @Override
    public Object clone() {
        return copy();
    }


    public GroupSet[] getGroups() {
        return groups;
    }

    public void setGroups(GroupSet[] aGroups) {
        this.groups = aGroups;
    }

    public void setSwitchType(SwitchInfo aSwitchType) {
        this.switchType = aSwitchType;
    }

    public Scene copy(){
        Scene copiedObj = new Scene();
        if(switchType != null){
            copiedObj.setSwitchType(switchType.copy());
        }

        // A new array is filled with GroupSet.copy() results and null entries stay null, so the
        // copy's groups are independent of this scene's.
        if(groups != null){
            GroupSet[] tmpDate = new GroupSet[groups.length];
            for(int i=0;i<tmpDate.length;i++){
                if(groups[i] != null){
                    tmpDate[i] = groups[i].copy();
                }
            }
            copiedObj.setGroups(tmpDate);
        }

        return copiedObj;
    }
}
