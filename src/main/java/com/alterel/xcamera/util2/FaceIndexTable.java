package com.alterel.xcamera.util2;

/**
 * The landmarks the thin-face warp follows: the nose tip and the jaw from temple to temple.
 */
public class FaceIndexTable {
    public static final int[] indices = {24, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60};
}
