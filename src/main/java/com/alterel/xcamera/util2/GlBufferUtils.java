/*
 * Builds vertex data for drawing: a fixed full-screen quad and a grid of per-cell quads. Both are
 * wrapped in direct, native-order FloatBuffers that can be handed to GL calls.
 */
package com.alterel.xcamera.util2;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class GlBufferUtils {
    
    /**
     * The four corners are in clip space, ordered bottom-left, bottom-right, top-left, top-right.
     * This is the order a triangle strip needs to cover the square.
     */
    private static float quadVertices[] = {
        -1,-1,   +1,-1,   -1,+1,  +1,+1,
    };

    public static FloatBuffer toFloatBuffer(float[] data) {
        // Allocates 4 bytes per float, in native byte order. The position is reset after the put
        // so that readers start at element 0.
        final FloatBuffer fbb = ByteBuffer.allocateDirect(data.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        fbb.put(data);
        ((Buffer) fbb).position(0);
        return fbb;
    }

    /**
     * Each cell adds four (x, y) points in the range 0..1, in strip order. For example, yCount=1
     * and xCount=2 give 16 floats, and the first cell is (0,0), (0,1), (0.5,0), (0.5,1). Note that
     * the parameter order is y count before x count.
     */
    public static float[] createGridVertices(int yCount, int xCount) {
        if (xCount == 0 || yCount == 0) {
            return null;
        }

        // we will draw these as quads
        float[] turner = new float[xCount * yCount * 8];
        int idx = 0;

        for (int y = 0; y < yCount; y++) {
            for (int x = 0; x < xCount; x++) {
                turner[idx * 8 + 0] = x * 1.0f / xCount;      turner[idx * 8 + 1] = y * 1.0f / yCount;
                turner[idx * 8 + 2] = x * 1.0f / xCount;      turner[idx * 8 + 3] = (y + 1) * 1.0f / yCount;
                turner[idx * 8 + 4] = (x + 1) * 1.0f / xCount;turner[idx * 8 + 5] = y * 1.0f / yCount;
                turner[idx * 8 + 6] = (x + 1) * 1.0f / xCount;turner[idx * 8 + 7] = (y + 1) * 1.0f / yCount;
                idx++;
            }
        }

        return turner;
    }

    public static FloatBuffer createQuadBuffer() {
        // Allocates 8 floats times 4 bytes, which is exactly the size of quadVertices.
        ByteBuffer buffer = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder());
        FloatBuffer fb = buffer.asFloatBuffer();
        ((Buffer) fb).clear();
        ((Buffer) fb.put(quadVertices)).position(0);
        return fb;
    }
}
