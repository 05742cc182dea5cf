// Stand-in for the native thin-face SDK (com.cmcm.xcamera.thinface): builds the warp mesh that
// pulls the jaw and face in and lifts the nose, from the 61 face landmarks.
package com.cmcm.xcamera.thinface;

public class ThinFaceUtil {

    private static final int SPOKES = 49;

    /**
     * Warp strengths at ratio 1: jaw, whole face, nose lift.
     */
    public static class Config {
        public float[] getConfig() {
            return new float[]{0.1f, 0.03f, 0.05f};
        }
    }

    /**
     * Fills a mesh of 147 triangles (441 vertices): a fan from the nose tip to an ellipse round
     * the face, and a ring from there to a fixed ellipse 1.6 times as large. texCoords gets each
     * vertex where it was (0..1, two floats), positions where the warp moves it (GL -1..1, three
     * floats). The landmarks are pixels of the upright imageWidth x imageHeight frame (its sides
     * swapped when the output is turned the other way), fitted to the output by centre crop.
     */
    public static void thinFace(float[] landmarks, float faceRatio, float eyeRatio, float mouthRatio,
                                float[] texCoords, int texCoordsLength, float[] positions, int positionsLength,
                                int imageWidth, int imageHeight, int outputWidth, int outputHeight, float[] config) {
        boolean swap = (imageWidth > imageHeight) != (outputWidth > outputHeight);
        float frameWidth = swap ? imageHeight : imageWidth;
        float frameHeight = swap ? imageWidth : imageHeight;
        float scale = Math.max(outputWidth / frameWidth, outputHeight / frameHeight);
        float[] p = new float[landmarks.length];
        for (int i = 0; i + 1 < p.length; i += 2) {
            p[i] = ((landmarks[i] - frameWidth / 2) * scale + outputWidth / 2f) * 2f / outputWidth - 1f;
            p[i + 1] = 1f - ((landmarks[i + 1] - frameHeight / 2) * scale + outputHeight / 2f) * 2f / outputHeight;
        }
        float cx = p[48], cy = p[49];
        float ux = p[120] - p[88], uy = p[121] - p[89];
        float a = (float) Math.hypot(ux, uy) / 2;
        ux /= 2 * a;
        uy /= 2 * a;
        float nx = -uy, ny = ux;
        if ((p[104] - cx) * nx + (p[105] - cy) * ny < 0) {
            nx = -nx;
            ny = -ny;
        }
        float down = (float) Math.hypot(p[104] - cx, p[105] - cy);
        float up = 1.3f * (float) Math.hypot((p[2] + p[8]) / 2 - cx, (p[3] + p[9]) / 2 - cy);

        float[][] from = new float[2 * SPOKES + 1][];
        float[][] to = new float[2 * SPOKES + 1][];
        float lift = mouthRatio * config[2] * down;
        from[0] = new float[]{cx, cy};
        to[0] = new float[]{cx - nx * lift, cy - ny * lift};
        for (int j = 0; j < SPOKES; j++) {
            double angle = 2 * Math.PI * j / SPOKES;
            float cos = (float) Math.cos(angle), sin = (float) Math.sin(angle);
            float b = sin > 0 ? down : up;
            float ex = a * cos * ux + b * sin * nx, ey = a * cos * uy + b * sin * ny;
            float shrink = 1f - faceRatio * config[0] * Math.max(0, sin) - eyeRatio * config[1];
            from[1 + j] = new float[]{cx + ex, cy + ey};
            to[1 + j] = new float[]{cx + ex * shrink, cy + ey * shrink};
            from[1 + SPOKES + j] = new float[]{cx + 1.6f * ex, cy + 1.6f * ey};
            to[1 + SPOKES + j] = from[1 + SPOKES + j];
        }
        int v = 0;
        for (int j = 0; j < SPOKES; j++) {
            int k = (j + 1) % SPOKES;
            int[] triangles = {0, 1 + j, 1 + k,
                    1 + j, 1 + SPOKES + j, 1 + k,
                    1 + k, 1 + SPOKES + j, 1 + SPOKES + k};
            for (int index : triangles) {
                if (2 * v + 1 < texCoordsLength && 3 * v + 2 < positionsLength) {
                    texCoords[2 * v] = (from[index][0] + 1f) / 2f;
                    texCoords[2 * v + 1] = (from[index][1] + 1f) / 2f;
                    positions[3 * v] = to[index][0];
                    positions[3 * v + 1] = to[index][1];
                    positions[3 * v + 2] = 0f;
                }
                v++;
            }
        }
    }
}
