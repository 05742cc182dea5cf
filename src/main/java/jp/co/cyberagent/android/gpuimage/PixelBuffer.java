package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * An offscreen EGL pbuffer surface of width x height with its own context, current on the thread
 * that made it. A renderer set on it draws into the pbuffer; b() reads back outputWidth x
 * outputHeight pixels from the bottom-left corner as a Bitmap.
 */
public class PixelBuffer {
    private final int width;
    private final int height;
    private final int outputWidth;
    private final int outputHeight;
    private GPUImageRenderer renderer;
    private EGLDisplay display;
    private EGLContext context;
    private EGLSurface surface;

    public PixelBuffer(int width, int height) {
        this(width, height, width, height);
    }

    public PixelBuffer(int width, int height, int outputWidth, int outputHeight) {
        this.width = width;
        this.height = height;
        this.outputWidth = outputWidth;
        this.outputHeight = outputHeight;
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        EGL14.eglInitialize(display, version, 0, version, 1);
        int[] configAttributes = {
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] configCount = new int[1];
        EGL14.eglChooseConfig(display, configAttributes, 0, configs, 0, 1, configCount, 0);
        context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        surface = EGL14.eglCreatePbufferSurface(display, configs[0],
                new int[]{EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE}, 0);
        EGL14.eglMakeCurrent(display, surface, surface, context);
    }

    /**
     * The renderer gets the surface at once: created, then changed to width x height.
     */
    public void setRenderer(GPUImageRenderer renderer) {
        this.renderer = renderer;
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, width, height);
    }

    public void a(GPUImageRenderer renderer) {
        setRenderer(renderer);
    }

    /**
     * Draws one frame, which also runs the renderer's queued tasks.
     */
    public void a() {
        if (renderer != null) {
            renderer.onDrawFrame(null);
        }
    }

    /**
     * Draws one frame and returns it as an ARGB_8888 bitmap of outputWidth x outputHeight, upright.
     */
    public Bitmap b() {
        a();
        ByteBuffer pixels = ByteBuffer.allocateDirect(outputWidth * outputHeight * 4).order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(0, 0, outputWidth, outputHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        // GL rows run bottom to top; flip them while copying.
        ByteBuffer flipped = ByteBuffer.allocate(pixels.capacity());
        int row = outputWidth * 4;
        byte[] line = new byte[row];
        for (int y = outputHeight - 1; y >= 0; y--) {
            pixels.position(y * row);
            pixels.get(line);
            flipped.put(line);
        }
        flipped.position(0);
        Bitmap bitmap = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(flipped);
        return bitmap;
    }

    /**
     * Releases the surface and context.
     */
    public void c() {
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroySurface(display, surface);
        EGL14.eglDestroyContext(display, context);
        renderer = null;
    }
}
