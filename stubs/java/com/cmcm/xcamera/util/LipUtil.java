// Stand-in for the native lip mesh SDK (com.cmcm.xcamera.util): lays a strip of 46 triangles over
// the upper or lower lip from the 61 face landmarks.
package com.cmcm.xcamera.util;

public class LipUtil {

    private static final int[] UPPER_OUTER = {30, 31, 32, 33, 34};
    private static final int[] UPPER_INNER = {30, 38, 39, 40, 34};
    private static final int[] LOWER_OUTER = {30, 35, 36, 37, 34};
    private static final int[] LOWER_INNER = {30, 41, 42, 43, 34};

    public static void calUpperLip(float[] landmarks, int imageWidth, int imageHeight, int outputWidth,
                                   int outputHeight, int rotation, float[] out) {
        fill(landmarks, UPPER_OUTER, UPPER_INNER, imageWidth, imageHeight, outputWidth, outputHeight, rotation, out);
    }

    public static void calLowerLip(float[] landmarks, int imageWidth, int imageHeight, int outputWidth,
                                   int outputHeight, int rotation, float[] out) {
        fill(landmarks, LOWER_OUTER, LOWER_INNER, imageWidth, imageHeight, outputWidth, outputHeight, rotation, out);
    }

    /**
     * 23 columns from corner 30 to corner 34, two triangles each (outer i, outer i+1, inner i;
     * inner i, outer i+1, inner i+1), as GL positions. The landmarks are pixels of the upright
     * frame, imageWidth x imageHeight or its sides swapped at 90 and 270 degrees, fitted to the
     * output by centre crop.
     */
    private static void fill(float[] landmarks, int[] outer, int[] inner, int imageWidth, int imageHeight,
                             int outputWidth, int outputHeight, int rotation, float[] out) {
        boolean swap = rotation % 180 == 90;
        float frameWidth = swap ? imageHeight : imageWidth;
        float frameHeight = swap ? imageWidth : imageHeight;
        float scale = Math.max(outputWidth / frameWidth, outputHeight / frameHeight);
        int n = 0;
        for (int i = 0; i < 23; i++) {
            float[][] quad = {at(landmarks, outer, i), at(landmarks, outer, i + 1),
                    at(landmarks, inner, i), at(landmarks, inner, i + 1)};
            for (int corner : new int[]{0, 1, 2, 2, 1, 3}) {
                if (n + 1 < out.length) {
                    out[n++] = ((quad[corner][0] - frameWidth / 2) * scale + outputWidth / 2f) * 2f / outputWidth - 1f;
                    out[n++] = 1f - ((quad[corner][1] - frameHeight / 2) * scale + outputHeight / 2f) * 2f / outputHeight;
                }
            }
        }
    }

    /**
     * The point at column / 23 along the polyline through the landmarks named by indices.
     */
    private static float[] at(float[] landmarks, int[] indices, int column) {
        float t = column * (indices.length - 1) / 23f;
        int segment = Math.min((int) t, indices.length - 2);
        float f = t - segment;
        int a = indices[segment], b = indices[segment + 1];
        return new float[]{landmarks[2 * a] + (landmarks[2 * b] - landmarks[2 * a]) * f,
                landmarks[2 * a + 1] + (landmarks[2 * b + 1] - landmarks[2 * a + 1]) * f};
    }
}
