package com.alterel.xcamera.s.geometry;

import android.graphics.PointF;

/**
 * Point and line helpers in image coordinates.
 */
public class GeometryUtils {

    /**
     * The foot of the perpendicular from p on the line through a and b; a itself when a and b
     * coincide.
     */
    public static PointF perpendicularFoot(float ax, float ay, float bx, float by, float px, float py) {
        float dx = bx - ax;
        float dy = by - ay;
        float lengthSquared = dx * dx + dy * dy;
        if (lengthSquared == 0) {
            return new PointF(ax, ay);
        }
        float t = ((px - ax) * dx + (py - ay) * dy) / lengthSquared;
        return new PointF(ax + t * dx, ay + t * dy);
    }

    public static PointF perpendicularFoot(PointF a, PointF b, PointF p) {
        return perpendicularFoot(a.x, a.y, b.x, b.y, p.x, p.y);
    }

    /**
     * The offset of p from its foot on the line through a and b; its length is p's distance to
     * the line.
     */
    public static PointF perpendicularOffset(PointF a, PointF b, PointF p) {
        PointF foot = perpendicularFoot(a, b, p);
        return new PointF(p.x - foot.x, p.y - foot.y);
    }

    public static Vector2 perpendicularVector(PointF a, PointF b, PointF p) {
        return new Vector2(perpendicularOffset(a, b, p));
    }

    /**
     * perpendicularOffset for a point given by its coordinates.
     */
    public static PointF reflectPoint(float ax, float ay, float bx, float by, float px, float py) {
        return perpendicularOffset(new PointF(ax, ay), new PointF(bx, by), new PointF(px, py));
    }
}
