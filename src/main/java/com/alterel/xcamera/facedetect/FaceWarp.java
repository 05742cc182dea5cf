package com.alterel.xcamera.facedetect;

import android.graphics.PointF;

import jp.co.cyberagent.android.gpuimage.Rotation;

/**
 * Coordinate helpers for face points held as flat (x, y) arrays, changed in place. Image points
 * are pixels with the origin at the top left. The int-sized normalize family gives 0..1
 * coordinates, the float-sized warp family GL positions in -1..1 with y up.
 */
public class FaceWarp {

    public static void normalize(float[] points, int width, int height) {
        for (int i = 0; i + 1 < points.length; i += 2) {
            points[i] /= width;
            points[i + 1] /= height;
        }
    }

    public static void normalizePoints(float[] points, int width, int height) {
        normalize(points, width, height);
    }

    public static void normalizeRaw(float[] points, int width, int height) {
        normalize(points, width, height);
    }

    public static void warp(float[] points, float width, float height) {
        for (int i = 0; i + 1 < points.length; i += 2) {
            points[i] = points[i] * 2f / width - 1f;
            points[i + 1] = 1f - points[i + 1] * 2f / height;
        }
    }

    public static void scalePoints(float[] points, float width, float height) {
        warp(points, width, height);
    }

    public static void scaleCoords(float[] points, float width, float height) {
        warp(points, width, height);
    }

    /**
     * Maps points of a width x height frame, already turned upright, onto a display so that the
     * frame fills it (centre crop). At ROTATION_90 and ROTATION_270 the upright frame is height x
     * width.
     */
    public static void mapToDisplay(float[] points, int width, int height, int displayWidth, int displayHeight, Rotation rotation) {
        boolean quarter = rotation == Rotation.ROTATION_90 || rotation == Rotation.ROTATION_270;
        fill(points, quarter ? height : width, quarter ? width : height, displayWidth, displayHeight);
    }

    public static void warp(float[] points, int width, int height, int displayWidth, int displayHeight, Rotation rotation) {
        mapToDisplay(points, width, height, displayWidth, displayHeight, rotation);
    }

    public static void warpCoords(float[] points, int width, int height, int displayWidth, int displayHeight, Rotation rotation) {
        mapToDisplay(points, width, height, displayWidth, displayHeight, rotation);
    }

    public static void transformPoints(float[] points, int width, int height, int displayWidth, int displayHeight, Rotation rotation) {
        mapToDisplay(points, width, height, displayWidth, displayHeight, rotation);
    }

    /**
     * mapToDisplay then normalize, for contour points.
     */
    public static void mapContourToDisplay(float[] points, int width, int height, Rotation rotation, int displayWidth, int displayHeight) {
        mapToDisplay(points, width, height, displayWidth, displayHeight, rotation);
        normalize(points, displayWidth, displayHeight);
    }

    /**
     * Points straight from the camera frame (width x height): turned upright by the device
     * orientation as FaceLandmarks turns its points (0 and 2 a quarter turn, the other way round
     * at ROTATION_270; 1 mirrored and 3 unmirrored a half turn; mirrored again at ROTATION_270),
     * then fitted to the display and normalized.
     */
    public static void transformPoints(float[] points, int width, int height, int displayWidth, int displayHeight,
                                       boolean mirrored, Rotation rotation, int orientation) {
        boolean flip = rotation == Rotation.ROTATION_270;
        boolean quarter = orientation == 0 || orientation == 2;
        boolean half = (orientation == 1 && mirrored) || (orientation == 3 && !mirrored);
        int uprightWidth = quarter ? height : width;
        int uprightHeight = quarter ? width : height;
        for (int i = 0; i + 1 < points.length; i += 2) {
            float x = points[i];
            float y = points[i + 1];
            if (quarter && (orientation == 0) != flip) {
                points[i] = height - y;
                points[i + 1] = x;
            } else if (quarter) {
                points[i] = y;
                points[i + 1] = width - x;
            } else if (half) {
                points[i] = width - x;
                points[i + 1] = height - y;
            }
            if (mirrored && flip) {
                points[i] = uprightWidth - points[i];
            }
        }
        fill(points, uprightWidth, uprightHeight, displayWidth, displayHeight);
        normalize(points, displayWidth, displayHeight);
    }

    public static void warpFaceCoords(float[] points, int width, int height, int displayWidth, int displayHeight,
                                      boolean mirrored, Rotation rotation, int orientation) {
        transformPoints(points, width, height, displayWidth, displayHeight, mirrored, rotation, orientation);
    }

    /**
     * A quad (left top, right top, left bottom, right bottom) over the segment a-b: the segment
     * is extended by left before a and right past b, the top edge lies top away from it on the
     * side opposite the offsets, the bottom edge at each end's offset plus bottom.
     */
    public static float[] buildQuad(PointF a, PointF b, PointF offsetA, PointF offsetB,
                                    float top, float right, float bottom, float left) {
        float length = (float) Math.hypot(b.x - a.x, b.y - a.y);
        float ux = length == 0 ? 1 : (b.x - a.x) / length;
        float uy = length == 0 ? 0 : (b.y - a.y) / length;
        float nx = offsetA.x + offsetB.x;
        float ny = offsetA.y + offsetB.y;
        float n = (float) Math.hypot(nx, ny);
        if (n == 0) {
            nx = -uy;
            ny = ux;
        } else {
            nx /= n;
            ny /= n;
        }
        return new float[]{
                a.x - ux * left - nx * top, a.y - uy * left - ny * top,
                b.x + ux * right - nx * top, b.y + uy * right - ny * top,
                a.x + offsetA.x - ux * left + nx * bottom, a.y + offsetA.y - uy * left + ny * bottom,
                b.x + offsetB.x + ux * right + nx * bottom, b.y + offsetB.y + uy * right + ny * bottom
        };
    }

    private static void fill(float[] points, int width, int height, int displayWidth, int displayHeight) {
        float scale = Math.max((float) displayWidth / width, (float) displayHeight / height);
        for (int i = 0; i + 1 < points.length; i += 2) {
            points[i] = (points[i] - width / 2f) * scale + displayWidth / 2f;
            points[i + 1] = (points[i + 1] - height / 2f) * scale + displayHeight / 2f;
        }
    }
}
