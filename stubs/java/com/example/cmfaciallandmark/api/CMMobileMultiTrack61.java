// Stand-in for the native 61-point face landmark tracker (com.example.cmfaciallandmark.api):
// finds faces as the largest skin-toned regions of an NV21 frame and lays the 61 points over each
// region in the layout facedetect/FaceRegion names. A frame without such a region has no face.
package com.example.cmfaciallandmark.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CMMobileMultiTrack61 {

    /**
     * Landmark layout in the face box (x, y from 0 to 1): brows 0-5, eyes 6-13 and 14-21 (corners
     * 6, 10, 14, 18), nose 22-29 (tip 24), lips 30-43 (corners 30 and 34, inner centres 39 and
     * 42). The jaw 44-60 runs from the left temple round the chin (52) to the right temple.
     */
    private static final float[] LAYOUT = {
            0.18f, 0.30f, 0.28f, 0.26f, 0.40f, 0.28f, 0.60f, 0.28f, 0.72f, 0.26f, 0.82f, 0.30f,
            0.22f, 0.40f, 0.27f, 0.37f, 0.32f, 0.36f, 0.37f, 0.37f, 0.42f, 0.40f, 0.27f, 0.42f, 0.32f, 0.43f, 0.37f, 0.42f,
            0.58f, 0.40f, 0.63f, 0.37f, 0.68f, 0.36f, 0.73f, 0.37f, 0.78f, 0.40f, 0.63f, 0.42f, 0.68f, 0.43f, 0.73f, 0.42f,
            0.50f, 0.40f, 0.45f, 0.63f, 0.50f, 0.60f, 0.55f, 0.63f, 0.42f, 0.60f, 0.58f, 0.60f, 0.50f, 0.47f, 0.50f, 0.54f,
            0.38f, 0.75f, 0.42f, 0.72f, 0.50f, 0.71f, 0.58f, 0.72f, 0.62f, 0.75f, 0.43f, 0.80f, 0.50f, 0.82f, 0.57f, 0.80f,
            0.43f, 0.75f, 0.50f, 0.75f, 0.57f, 0.75f, 0.43f, 0.76f, 0.50f, 0.765f, 0.57f, 0.76f
    };

    private int maxFaces;
    private final List<CMMobileApiBridge.cm_mobile_61_t> faces = new ArrayList<>();

    public boolean trackerinitial(Context context, int width, int height, int maxFaces) {
        this.maxFaces = maxFaces;
        faces.clear();
        return width > 0 && height > 0 && maxFaces > 0;
    }

    /**
     * Marks the skin-toned 2x2 blocks (Y over 40, U 77-127, V 133-173), joins neighbours into
     * regions and keeps the largest ones of at least 1% of the frame as faces. A region taller
     * than wide holds an upright face; a wider one a face on its side, its top towards the left
     * (at orientation 2 towards the right), as a portrait face lies in a landscape camera frame.
     */
    public int track(byte[] data, int width, int height, int frameIndex, int orientation) {
        faces.clear();
        if (data == null || width < 2 || height < 2 || data.length < width * height * 3 / 2) {
            return 0;
        }
        int cw = width / 2;
        int ch = height / 2;
        boolean[] skin = new boolean[cw * ch];
        for (int cy = 0; cy < ch; cy++) {
            for (int cx = 0; cx < cw; cx++) {
                int y = data[2 * cy * width + 2 * cx] & 0xff;
                int v = data[width * height + cy * width + 2 * cx] & 0xff;
                int u = data[width * height + cy * width + 2 * cx + 1] & 0xff;
                skin[cy * cw + cx] = y > 40 && u >= 77 && u <= 127 && v >= 133 && v <= 173;
            }
        }
        List<int[]> regions = new ArrayList<>();
        int[] queue = new int[cw * ch];
        boolean[] seen = new boolean[cw * ch];
        for (int start = 0; start < skin.length; start++) {
            if (!skin[start] || seen[start]) {
                continue;
            }
            // {count, left, top, right, bottom} in blocks
            int[] region = {0, cw, ch, 0, 0};
            int head = 0, tail = 0;
            queue[tail++] = start;
            seen[start] = true;
            while (head < tail) {
                int cell = queue[head++];
                int cx = cell % cw, cy = cell / cw;
                region[0]++;
                region[1] = Math.min(region[1], cx);
                region[2] = Math.min(region[2], cy);
                region[3] = Math.max(region[3], cx + 1);
                region[4] = Math.max(region[4], cy + 1);
                int[] next = {cx > 0 ? cell - 1 : -1, cx < cw - 1 ? cell + 1 : -1,
                        cy > 0 ? cell - cw : -1, cy < ch - 1 ? cell + cw : -1};
                for (int n : next) {
                    if (n >= 0 && skin[n] && !seen[n]) {
                        seen[n] = true;
                        queue[tail++] = n;
                    }
                }
            }
            if (region[0] * 100 >= skin.length) {
                regions.add(region);
            }
        }
        Collections.sort(regions, new Comparator<int[]>() {
            @Override
            public int compare(int[] a, int[] b) {
                return b[0] - a[0];
            }
        });
        for (int i = 0; i < regions.size() && i < maxFaces; i++) {
            int[] r = regions.get(i);
            faces.add(place(i, 2 * r[1], 2 * r[2], 2 * r[3], 2 * r[4],
                    (float) r[0] / ((r[3] - r[1]) * (r[4] - r[2])), orientation));
        }
        return faces.size();
    }

    private static CMMobileApiBridge.cm_mobile_61_t place(int id, int left, int top, int right, int bottom,
                                                         float fill, int orientation) {
        CMMobileApiBridge.cm_mobile_61_t face = new CMMobileApiBridge.cm_mobile_61_t();
        float[] layout = new float[122];
        System.arraycopy(LAYOUT, 0, layout, 0, LAYOUT.length);
        for (int k = 0; k <= 16; k++) {
            double angle = Math.PI + Math.PI * k / 16;
            layout[88 + 2 * k] = (float) (0.5 + 0.5 * Math.cos(angle));
            layout[89 + 2 * k] = (float) (0.40 - 0.6 * Math.sin(angle));
        }
        int turns = right - left <= bottom - top ? 0 : orientation == 2 ? 1 : 3;
        for (int i = 0; i < 61; i++) {
            float u = layout[2 * i] - 0.5f, v = layout[2 * i + 1] - 0.5f;
            for (int t = 0; t < turns; t++) {
                float w = u;
                u = -v;
                v = w;
            }
            face.points_array[2 * i] = left + (u + 0.5f) * (right - left);
            face.points_array[2 * i + 1] = top + (v + 0.5f) * (bottom - top);
        }
        face.facerect = new int[]{left, top, right, bottom};
        float[] p = face.points_array;
        float ax = 0, ay = 0, bx = 0, by = 0;
        for (int i = 6; i < 14; i++) {
            ax += p[2 * i] / 8;
            ay += p[2 * i + 1] / 8;
            bx += p[2 * i + 16] / 8;
            by += p[2 * i + 17] / 8;
        }
        face.eye_dist = (float) Math.hypot(bx - ax, by - ay);
        face.ID = id;
        face.score = fill;
        return face;
    }

    /**
     * Fills out with the faces of the last track call, creating the entries it needs.
     */
    public int getlandmark(CMMobileApiBridge.cm_mobile_61_t[] out) {
        int count = Math.min(faces.size(), out.length);
        for (int i = 0; i < count; i++) {
            CMMobileApiBridge.cm_mobile_61_t face = faces.get(i);
            if (out[i] == null) {
                out[i] = new CMMobileApiBridge.cm_mobile_61_t();
            }
            System.arraycopy(face.points_array, 0, out[i].points_array, 0, face.points_array.length);
            System.arraycopy(face.facerect, 0, out[i].facerect, 0, face.facerect.length);
            out[i].eye_dist = face.eye_dist;
            out[i].ID = face.ID;
            out[i].score = face.score;
        }
        return count;
    }

    public void trackerclear() {
        faces.clear();
    }
}
