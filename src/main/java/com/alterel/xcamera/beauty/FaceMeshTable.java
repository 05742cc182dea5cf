package com.alterel.xcamera.beauty;

/**
 * Lip mask coordinates for the lip strips LipUtil builds: 23 columns from mouth corner to mouth
 * corner, two triangles each (138 points, flat (x, y) pairs). x runs along the lip, y across it:
 * the upper lip's outer edge is y = 0 and its inner edge y = 1, the lower lip's inner edge is
 * y = 0 and its outer edge y = 1.
 */
public class FaceMeshTable {

    // upper lip
    public static float[] firstRegionTriangles = strip(0f, 1f);

    // lower lip
    public static float[] secondRegionTriangles = strip(1f, 0f);

    private static float[] strip(float outerY, float innerY) {
        float[] coords = new float[276];
        int n = 0;
        for (int i = 0; i < 23; i++) {
            float[][] quad = {{i / 23f, outerY}, {(i + 1) / 23f, outerY}, {i / 23f, innerY}, {(i + 1) / 23f, innerY}};
            for (int corner : new int[]{0, 1, 2, 2, 1, 3}) {
                coords[n++] = quad[corner][0];
                coords[n++] = quad[corner][1];
            }
        }
        return coords;
    }
}
