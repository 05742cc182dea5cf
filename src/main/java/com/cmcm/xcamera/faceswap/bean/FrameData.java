package com.cmcm.xcamera.faceswap.bean;

/**
 * One picture as the face detector reads it: an NV21 frame of width x height.
 */
public class FrameData {
    public byte[] data;
    public int width;
    public int height;
}
