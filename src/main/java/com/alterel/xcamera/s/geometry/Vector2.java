package com.alterel.xcamera.s.geometry;

import android.graphics.PointF;

import org.opencv.core.Point;

/**
 * A 2D vector with float components.
 */
public class Vector2 {
    public float x;
    public float y;

    public Vector2(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public Vector2(PointF point) {
        this(point.x, point.y);
    }

    /**
     * The vector from start to end.
     */
    public Vector2(Point start, Point end) {
        this((float) (end.x - start.x), (float) (end.y - start.y));
    }

    public float length() {
        return (float) Math.hypot(x, y);
    }

    /**
     * The unit vector in the same direction; the zero vector stays zero.
     */
    public Vector2 normalize() {
        float length = length();
        return length == 0 ? new Vector2(0, 0) : new Vector2(x / length, y / length);
    }

    /**
     * Angle in degrees that turns this vector onto other, in (-180, 180]; positive from x towards
     * y.
     */
    public float signedAngleTo(Vector2 other) {
        double cross = x * other.y - y * other.x;
        double dot = x * other.x + y * other.y;
        return (float) Math.toDegrees(Math.atan2(cross, dot));
    }
}
