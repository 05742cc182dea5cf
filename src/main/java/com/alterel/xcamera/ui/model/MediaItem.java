package com.alterel.xcamera.ui.model;

/**
 * One picture, GIF or video row of the media store, as the gallery lists it.
 */
public class MediaItem {
    public int index;
    public String path;
    public String parentPath;
    public String mimeType;
    public long dateAdded;
    public String thumbnailPath;
    public long duration;
    public String width;
    public String height;
}
