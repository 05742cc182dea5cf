/*
 * Holds one background music entry as plain fields, each with a getter and a setter. No method
 * checks or relates the values, so a rule such as the id of index-0 items is kept only by whoever
 * fills the object.
 */
package com.alterel.xcamera.ui.model;

/**
 * One background music of the video editor (music/config.json): its file, cover and group.
 * Items with index 0 have id 0.
 */
public class MusicItem {
    /**
     * Per the class comment, this is 0 for items whose index is 0; setId does not enforce that.
     */
    private int id;
    private int index;
    private String name;
    private String path;
    /**
     * Stored and returned as given; nothing here restricts its range.
     */
    private int state;
    /**
     * Drawable resource id of the cover image.
     */
    private int coverResId;
    private int color;
    private String groupName;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getCoverResId() {
        return coverResId;
    }

    public void setCoverResId(int coverResId) {
        this.coverResId = coverResId;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }
}
