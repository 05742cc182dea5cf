package com.alterel.xcamera.ui.model;

/**
 * One static sticker: the position of its group (groupId) and its own position in the group
 * (index), its name and its file under static_mapping.
 */
public class PasterItem {
    public int groupId;
    public int index;
    public String name;
    public String fileName;
}
