package com.alterel.xcamera.ui.model;

/**
 * A picture watermark choice: its name and the drawable "watermark_" + name (0 for the
 * no-watermark entry "0").
 */
public class WatermarkItem {
    private final String name;
    private final int resId;

    public WatermarkItem(String name, int resId) {
        this.name = name;
        this.resId = resId;
    }

    public String getName() {
        return name;
    }

    public int getResId() {
        return resId;
    }
}
