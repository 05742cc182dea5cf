/*
 * Holds fixed width, height and max-size values keyed by frame ratio index: 0 picks the primary
 * values and any other index the alternate ones, e.g. getHeight(0) is 900 and getHeight(1) is 960.
 */
package com.alterel.xcamera.camera;

public class FrameSizeTable {

    private static int primaryWidth = 720;
    private static int alternateWidth = 960;
    private static int primaryHeight = 900;
    private static int alternateHeight = 960;
    private static int primaryMaxSize = 1080;
    private static int alternateMaxSize = 2048;

    public static int getWidth(int index) {
        return (index == 0) ? primaryWidth : alternateWidth;
    }

    public static int getHeight(int index) {
        return (index == 0) ? primaryHeight : alternateHeight;
    }

    public static int getMaxSize(int index) {
        return (index == 0) ? primaryMaxSize : alternateMaxSize;
    }


}
