package com.alterel.xcamera.ui;

/**
 * How ImageComposer loads a sticker: its group type (the sticker's version) and the face index
 * its group uses.
 */
public class ComposeParams {
    private int groupType;
    private int filterType;

    public int getGroupType() {
        return groupType;
    }

    public void setGroupType(int groupType) {
        this.groupType = groupType;
    }

    public int getFilterType() {
        return filterType;
    }

    public void setFilterType(int filterType) {
        this.filterType = filterType;
    }
}
