package com.alterel.xcamera.util2;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.FloatBuffer;

/**
 * Vertex buffer objects.
 */
public class VboUtil {
    /**
     * Copies the buffer's floats from position 0 to its limit into a new static array buffer and
     * returns its id.
     */
    public static int createVbo(FloatBuffer data) {
        int[] ids = new int[1];
        GLES20.glGenBuffers(1, ids, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, ids[0]);
        ((Buffer) data).position(0);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, data.limit() * 4, data, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        return ids[0];
    }
}
