package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;

/**
 * Joins a filter, its renderer and the GLSurfaceView that shows it. The view renders when dirty:
 * a() asks for a frame.
 */
public class GPUImage {
    public enum d {
        CENTER_INSIDE,
        CENTER_CROP,
    }

    private final GPUImageRenderer renderer;
    private GPUImageFilter filter;
    private GLSurfaceView glSurfaceView;
    private Bitmap currentBitmap;
    private d scaleType = d.CENTER_CROP;

    public GPUImage(Context context, GPUImageFilter filter) {
        this.filter = filter;
        renderer = new GPUImageRenderer(filter);
    }

    public GPUImageRenderer d() {
        return renderer;
    }

    public void a(GLSurfaceView view) {
        glSurfaceView = view;
        glSurfaceView.setEGLContextClientVersion(2);
        glSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        glSurfaceView.getHolder().setFormat(PixelFormat.RGBA_8888);
        glSurfaceView.setRenderer(renderer);
        glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        glSurfaceView.requestRender();
    }

    public void a() {
        if (glSurfaceView != null) {
            glSurfaceView.requestRender();
        }
    }

    /**
     * Starts drawing the camera preview: degrees is the display orientation (0, 90, 180 or 270),
     * refWidth the output width; the filter then gets the preview size and format.
     */
    public void a(Camera camera, int degrees, boolean flipHorizontal, boolean flipVertical,
                  final Camera.Size previewSize, int refWidth, final int format) {
        renderer.setUpSurfaceTexture(camera);
        renderer.setCameraInfo(Rotation.fromInt(degrees), flipHorizontal, flipVertical, refWidth);
        renderer.runOnDraw(new Runnable() {
            @Override
            public void run() {
                filter.a(previewSize.width, previewSize.height, format);
            }
        });
    }

    public void a(GPUImageRenderer.d listener) {
        renderer.destroyCamera(listener);
        // The renderer releases the camera on its next frame.
        a();
    }

    public void a(GPUImageFilter filter) {
        this.filter = filter;
        renderer.setFilter(filter);
        a();
    }

    public void a(d scaleType) {
        this.scaleType = scaleType;
        renderer.setScaleType(scaleType);
    }

    public void a(Bitmap bitmap, boolean recycle) {
        currentBitmap = bitmap;
        renderer.setImage(bitmap, recycle);
        a();
    }

    /**
     * The current image drawn through the filter, at the image's size, in a pbuffer of its own on
     * the calling thread. The filter is then set up again on the view's GL thread. Null without an
     * image.
     */
    public Bitmap c() {
        if (currentBitmap == null) {
            return null;
        }
        GPUImageRenderer offscreen = new GPUImageRenderer(filter);
        offscreen.setRotationAndFlip(Rotation.NORMAL, false, false);
        offscreen.setScaleType(scaleType);
        PixelBuffer buffer = new PixelBuffer(currentBitmap.getWidth(), currentBitmap.getHeight());
        offscreen.setRefWidth(currentBitmap.getWidth());
        buffer.setRenderer(offscreen);
        offscreen.setImage(currentBitmap, false);
        Bitmap result = buffer.b();
        filter.Q();
        offscreen.deleteImage();
        buffer.a();
        buffer.c();
        renderer.runOnDraw(new Runnable() {
            @Override
            public void run() {
                filter.P();
                filter.a(renderer.getOutputWidth(), renderer.getOutputHeight());
                filter.b(renderer.getDisplayWidth(), renderer.getDisplayHeight());
            }
        });
        a();
        return result;
    }

    public void e() {
        renderer.deleteImage();
        currentBitmap = null;
        a();
    }
}
