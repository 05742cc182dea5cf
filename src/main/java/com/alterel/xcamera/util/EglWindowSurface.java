/*
 * Sets up EGL on the default display: a recordable RGBA8888 config for OpenGL ES 2, a context
 * sharing objects with the given one, and a window surface on the target Surface. Call init once,
 * then makeCurrent on the drawing thread before any GL calls, then swapBuffers after each frame.
 * release resets all three handles, so a second call does nothing.
 */
package com.alterel.xcamera.util;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

/**
 * An EGL context shared with the renderer's, drawing into an encoder's input surface. Each swap is
 * stamped with the current time, the clock the audio samples use too.
 */
class EglWindowSurface {
    /**
     * EGL14 has no constant for this attribute; requesting it asks for a config whose surfaces a
     * video encoder can take as input.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    private EGLContext context = EGL14.EGL_NO_CONTEXT;
    private EGLSurface surface = EGL14.EGL_NO_SURFACE;

    public void init(EGLContext shared, Surface target) {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // The major and minor versions land in version[0] and version[1].
        EGL14.eglInitialize(display, version, 0, version, 1);

        int[] configAttribs = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // At most one config is requested, and configs[0] is used for both the context and the
        // surface, so the two match.
        EGL14.eglChooseConfig(display, configAttribs, 0, configs, 0, 1, count, 0);

        int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        // Passing the shared context lets this context use the renderer's textures and buffers.
        context = EGL14.eglCreateContext(display, configs[0], shared, contextAttribs, 0);

        int[] surfaceAttribs = {EGL14.EGL_NONE};
        surface = EGL14.eglCreateWindowSurface(display, configs[0], target, surfaceAttribs, 0);
    }

    public void makeCurrent() {
        EGL14.eglMakeCurrent(display, surface, surface, context);
    }

    public void swapBuffers() {
        // The timestamp applies to the frame that the following swap submits, so it must be set
        // first; System.nanoTime gives nanoseconds, the unit this call takes.
        EGLExt.eglPresentationTimeANDROID(display, surface, System.nanoTime());
        EGL14.eglSwapBuffers(display, surface);
    }

    public void release() {
        if (display != EGL14.EGL_NO_DISPLAY) {
            // The surface and context are unbound before being destroyed.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                    EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(display, surface);
            EGL14.eglDestroyContext(display, context);
            EGL14.eglTerminate(display);
        }
        display = EGL14.EGL_NO_DISPLAY;
        context = EGL14.EGL_NO_CONTEXT;
        surface = EGL14.EGL_NO_SURFACE;
    }
}
