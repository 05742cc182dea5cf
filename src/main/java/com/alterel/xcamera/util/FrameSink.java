package com.alterel.xcamera.util;

import android.opengl.EGLContext;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.b.MvpTransform;

/**
 * Takes rendered frames from the GL thread: the context to share first, then each frame's
 * texture, then the release at the end.
 */
interface FrameSink {
    void setEglContext(EGLContext context);

    void drawFrame(int textureId, FloatBuffer vertex, FloatBuffer texCoords, MvpTransform transform);

    void releaseGl();
}
