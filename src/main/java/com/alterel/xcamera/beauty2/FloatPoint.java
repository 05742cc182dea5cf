/*
 * Mutable 2D point with public float fields that default to the origin.
 */
package com.alterel.xcamera.beauty2;

public class FloatPoint {
    public float coordX = 0.0f;
    public float coordY = 0.0f;

    public FloatPoint() {}

    public FloatPoint(float x, float y) {
        coordX = x;
        coordY = y;
    }
}
