package com.alterel.xcamera.ui.model;

/**
 * A video watermark entry (WatermarkCache.getWatermarkItems): its list icons, how it is drawn
 * (type, image layout, font size, text, resId) and where it starts (timestamp).
 */
public class WatermarkInfo {
    public int id;
    public String name;
    public int normalRes;
    public int selectedRes;
    public int type;
    public int layout;
    public boolean selected;
    public int fontSize;
    public int category;
    public int resId;
    public String text;
    public int timestamp;
}
