// Stand-in for the face landmark SDK's rectangle helpers (com.example.cmfaciallandmark.api):
// turn a rectangle of a width x height frame in place, as the frame is turned.
package com.example.cmfaciallandmark.api;

import android.graphics.Rect;

public class CMUtils {

    /** A quarter turn clockwise: (x, y) becomes (height - y, x). */
    public static void RotateDeg90(Rect rect, int width, int height) {
        rect.set(height - rect.bottom, rect.left, height - rect.top, rect.right);
    }

    /** A half turn: (x, y) becomes (width - x, height - y). */
    public static void RotateDeg180(Rect rect, int width, int height) {
        rect.set(width - rect.right, height - rect.bottom, width - rect.left, height - rect.top);
    }

    /** A quarter turn anticlockwise: (x, y) becomes (y, width - x). */
    public static void RotateDeg270(Rect rect, int width, int height) {
        rect.set(rect.top, width - rect.right, rect.bottom, width - rect.left);
    }
}
