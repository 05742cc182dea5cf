package com.alterel.xcamera.util2;

import com.alterel.xcamera.facedetect.FaceWarp;
import com.alterel.xcamera.s.geometry.Vector2;

import java.util.ArrayList;
import java.util.List;

/**
 * Fits quads round a face contour.
 */
public class ContourFitter {

    /**
     * The quad (left top, right top, left bottom, right bottom) from the temples down to the
     * cheeks: the top corners lie on the temples, the bottom ones at each temple plus its cheek
     * vector, each pushed outward along the temple line by its extent. When mirrored the two
     * bottom extents change sides, as the caller already swapped the top ones.
     */
    public static List<Vector2> fitContour(Vector2 leftTemple, Vector2 rightTemple, Vector2 leftCheek, Vector2 rightCheek,
                                           float rightTop, float leftTop, float bottomRight, float bottomLeft,
                                           boolean mirrored) {
        if (mirrored) {
            float swap = bottomRight;
            bottomRight = bottomLeft;
            bottomLeft = swap;
        }
        float length = (float) Math.hypot(rightTemple.x - leftTemple.x, rightTemple.y - leftTemple.y);
        float ux = length == 0 ? 1 : (rightTemple.x - leftTemple.x) / length;
        float uy = length == 0 ? 0 : (rightTemple.y - leftTemple.y) / length;
        List<Vector2> quad = new ArrayList<>();
        quad.add(new Vector2(leftTemple.x - ux * leftTop, leftTemple.y - uy * leftTop));
        quad.add(new Vector2(rightTemple.x + ux * rightTop, rightTemple.y + uy * rightTop));
        quad.add(new Vector2(leftTemple.x + leftCheek.x - ux * bottomLeft, leftTemple.y + leftCheek.y - uy * bottomLeft));
        quad.add(new Vector2(rightTemple.x + rightCheek.x + ux * bottomRight, rightTemple.y + rightCheek.y + uy * bottomRight));
        return quad;
    }

    /**
     * Pixels of a width x height surface to GL positions (-1..1, y up).
     */
    public static void toNormalizedCoords(float[] points, float width, float height) {
        FaceWarp.warp(points, width, height);
    }
}
