/*
 * Renders one bitmap as a GL texture through a GPUImageFilter, fitting it into or cropping it to
 * an output viewport. onSurfaceChanged derives the output size from maxSize and the surface aspect
 * ratio, then rebuilds the texture coordinates. setImage records the bitmap size at once and
 * defers the texture upload to the GL thread through the runOnDraw queue. onDrawFrame runs the
 * pre-draw queue, clears and draws with the current buffers and projection, runs the post-draw
 * queue, and may fire a one-shot drawn listener.
 */
package com.alterel.xcamera.paint;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.alterel.xcamera.util2.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.LinkedList;
import java.util.Queue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import jp.co.cyberagent.android.gpuimage.GPUImageView;
import jp.co.cyberagent.android.gpuimage.OpenGlUtils;
import jp.co.cyberagent.android.gpuimage.Rotation;
import jp.co.cyberagent.android.gpuimage.b.MvpTransform;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil;

/**
 * Draws one bitmap texture through GPUImageFilter into an output viewport whose width is maxSize. GL calls
 * belong on the GL thread, and other threads queue work with runOnDraw or runOnDrawEnd.
 */
public class PaintRenderer implements GLSurfaceView.Renderer {
    /**
     * Tasks posted from any thread and run on the GL thread before each draw; every access locks
     * the queue object itself.
     */
    private final Queue<Runnable> runOnDraw;
    /**
     * Tasks run on the GL thread right after each draw, with the same locking as runOnDraw.
     */
    private final Queue<Runnable> runOnDrawEnd;
    private Rotation rotation;
    private int outputWidth;
    private int outputHeight;
    /**
     * Bitmap size stored by setImage; while either value is 0, updateTextureCoords returns without
     * changing the buffers.
     */
    private int imageWidth;
    private int imageHeight;
    private final FloatBuffer vertexBuffer;
    private final FloatBuffer textureBuffer;
    private GPUImageFilter gpuImage;
    /**
     * Stays -1 until setImage's queued task loads a texture; onDrawFrame only notifies the drawn
     * listener after that.
     */
    private int textureId = -1;
    private SurfaceTexture surfaceTexture = null;
    /**
     * Only CENTER_CROP crops; every other value fits the whole image inside the output.
     */
    private jp.co.cyberagent.android.gpuimage.GPUImage.d scaleType = jp.co.cyberagent.android.gpuimage.GPUImage.d.CENTER_INSIDE;
    /**
     * Components in the 0..1 range, used as the clear color when the surface is created.
     */
    private float backgroundRed = 0;
    private float backgroundGreen = 0;
    private float backgroundBlue = 0;
    private MvpTransform projectionMatrix = new MvpTransform();
    /**
     * Read only in onSurfaceChanged, so a value from setMaxSize takes effect on the next surface
     * change.
     */
    private int maxSize = 720;
    private int surfaceWidth;
    private int surfaceHeight;
    /**
     * Quad corners in normalized device coordinates; they are copied into vertexBuffer and not
     * scaled.
     */
    private float[] cubeVertices = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f,
    };
    /**
     * Notified once the output size is known in onSurfaceChanged, waking any thread waiting on it.
     */
    private final Object lock = new Object();
    /**
     * volatile so a value written on another thread is seen by the GL thread; while false,
     * onDrawFrame draws nothing and runs no queued tasks.
     */
    volatile boolean running = true;
    private SizeChangedListener sizeChangedListener;
    private FrameDrawnListener frameDrawnListener;

    /**
     * Called on the GL thread at the end of each onSurfaceChanged.
     */
    public interface SizeChangedListener {
        void onSizeChanged(final int surfaceWidth, final int surfaceHeight, final int outputWidth, final int outputHeight);
    }

    public interface FrameDrawnListener {
        void onFrameDrawn();
    }

    /**
     * The listener fires at most once per call here; set it again to hear about a later frame.
     */
    public void setFrameDrawnListener(FrameDrawnListener frameDrawnListener) {
        this.frameDrawnListener = frameDrawnListener;
    }

    public PaintRenderer(GPUImageFilter gpuImage) {
        this.gpuImage = gpuImage;
        runOnDraw = new LinkedList<Runnable>();
        runOnDrawEnd = new LinkedList<Runnable>();

        // 32 bytes hold the eight floats of the four 2D corners.
        vertexBuffer = ByteBuffer.allocateDirect(32)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        textureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_NO_ROTATION.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        // Gives rotation a non-null value before any coordinate update; with no image yet,
        // updateTextureCoords returns early.
        setRotation(Rotation.NORMAL, false, false);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Reads the background fields as they are now; a later setBackgroundColor does not call
        // glClearColor itself.
        GLES20.glClearColor(backgroundRed, backgroundGreen, backgroundBlue, 1);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        gpuImage.P();
    }

    public static GPUImageView.c computeOutputSize(final int maxSize, final int width, final int height) {
        // output width is fixed to maxSize, height keeps the surface aspect ratio
        int outputWidth = maxSize;
        // Float division keeps the fraction, e.g. maxSize 720 on a 1080x1920 surface gives 720 /
        // 1080 * 1920 = 1280.
        int outputHeight = Math.round(outputWidth * 1f / width * height);

        return new GPUImageView.c(outputWidth, outputHeight);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Output and surface sizes must be stored before updateTextureCoords below, which reads
        // outputWidth and outputHeight.
        final GPUImageView.c size = computeOutputSize(maxSize, width, height);
        this.outputWidth = size.a;
        this.outputHeight = size.b;
        this.surfaceWidth = width;
        this.surfaceHeight = height;

        updateProjection(width, height);

        gpuImage.b(width, height);
        gpuImage.a(outputWidth, outputHeight);
        updateTextureCoords();

        synchronized (lock) {
            lock.notifyAll();
        }

        if (sizeChangedListener != null) {
            sizeChangedListener.onSizeChanged(width, height, outputHeight, outputHeight);
        }
    }

    /**
     * ratio is width over height, so a 1080x1920 surface gives 0.5625 and the first call receives
     * -0.5625, 0.5625, -1, 1, 0 and 10.
     */
    private void updateProjection(float width, float height) {
        float ratio = width / height;

        projectionMatrix.a(-ratio, ratio, -1, 1, 0.0f, 10.0f);
        projectionMatrix.a(
                0.0f, 0.0f, 1.0f,
                0.0f, 0.0f, 0.0f,
                0.0f, 1.0f, 0.0f);
    }

    /**
     * Returns a new array, so the coordinate buffers never share cubeVertices.
     */
    private float[] copyCubeVertices() {
        float[] cubeVerticesTemp = new float[8];
        System.arraycopy(cubeVertices, 0, cubeVerticesTemp, 0, cubeVerticesTemp.length);

        return cubeVerticesTemp;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        long startAt = System.currentTimeMillis();
        if (!running) {
            return ;
        }

        // Pending tasks such as a texture upload run first, so this frame already draws with them.
        runAll(runOnDraw);
        // The viewport covers the output size, which can differ from the surface size.
        GLES20.glViewport(0, 0, outputWidth, outputHeight);
        GLES20.glColorMask(true, true, true, true);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        gpuImage.a(textureId, vertexBuffer, textureBuffer, projectionMatrix);
        runAll(runOnDrawEnd);

        // Fires only after a texture exists, then drops the listener so it runs a single time.
        if (frameDrawnListener != null && textureId != -1) {
            frameDrawnListener.onFrameDrawn();
            frameDrawnListener = null;
        }

        long endAt = System.currentTimeMillis();
        Logger.log("onDrawFrame time = " + (endAt - startAt));
    }

    /**
     * Takes 0..255 components, e.g. 128 becomes about 0.502.
     */
    public void setBackgroundColor(int red, int green, int blue) {
        backgroundRed = red / 255.0f;
        backgroundGreen = green / 255.0f;
        backgroundBlue = blue / 255.0f;

        if (gpuImage != null) {
            gpuImage.a(backgroundRed, backgroundGreen, backgroundBlue);
        }
    }

    /**
     * Holds the queue lock while tasks run; Java locks are reentrant, so a task that posts to the
     * same queue is run in this same pass, while other threads block until the queue is empty.
     */
    private void runAll(Queue<Runnable> queue) {
        synchronized (queue) {
            while (!queue.isEmpty()) {
                queue.poll().run();
            }
        }
    }

    /**
     * A null bitmap is ignored. The size is stored on the calling thread at once, while the upload
     * and coordinate update wait for the next onDrawFrame; the previous textureId and the recycle
     * flag go to loadTexture.
     */
    public void setImage(final Bitmap bitmap, final boolean recycle) {
        if (bitmap == null) {
            return;
        }

        imageWidth = bitmap.getWidth();
        imageHeight = bitmap.getHeight();

        runOnDraw(new Runnable() {
            @Override
            public void run() {
                textureId = OpenGlUtils.loadTexture(bitmap, textureId, recycle);
                updateTextureCoords();
            }
        });
    }

    /**
     * Example with a 720x1280 output and a 1000x1000 image: CENTER_INSIDE scales by min(0.72,
     * 1.28) to 720x720 and keeps the rotated coordinates; CENTER_CROP scales by 1.28 to 1280x1280,
     * ratioWidth is 1280 / 720 ≈ 1.778, distHorizontal is (1 - 0.5625) / 2 = 0.21875, so the
     * texture x range narrows to 0.21875..0.78125 while y stays 0..1.
     */
    private void updateTextureCoords() {
        if (imageWidth == 0 || imageHeight == 0) {
            return;
        }

        float outputWidth = this.outputWidth;
        float outputHeight = this.outputHeight;
        // A quarter turn swaps the output sides so the ratios compare the image with the rotated
        // output.
        if (rotation == Rotation.ROTATION_270 || rotation == Rotation.ROTATION_90) {
            outputWidth = this.outputHeight;
            outputHeight = this.outputWidth;
        }

        float ratio1 = outputWidth / imageWidth;
        float ratio2 = outputHeight / imageHeight;
        float ratioMax;
        if (scaleType == jp.co.cyberagent.android.gpuimage.GPUImage.d.CENTER_CROP) {
            ratioMax = Math.max(ratio1, ratio2);
        } else {
            ratioMax = Math.min(ratio1, ratio2);
        }
        int imageWidthNew = Math.round(imageWidth * ratioMax);
        int imageHeightNew = Math.round(imageHeight * ratioMax);

        float ratioWidth = imageWidthNew / outputWidth;
        float ratioHeight = imageHeightNew / outputHeight;

        float cubeVertices[] = copyCubeVertices();
        float textureCords[] = TextureRotationUtil.getRotation(rotation, false, false);
        if (scaleType == jp.co.cyberagent.android.gpuimage.GPUImage.d.CENTER_CROP) {
            float distHorizontal = (1 - 1 / ratioWidth) / 2;
            float distVertical = (1 - 1 / ratioHeight) / 2;
            textureCords = new float[]{
                    adjustTexCoord(textureCords[0], distHorizontal), adjustTexCoord(textureCords[1], distVertical),
                    adjustTexCoord(textureCords[2], distHorizontal), adjustTexCoord(textureCords[3], distVertical),
                    adjustTexCoord(textureCords[4], distHorizontal), adjustTexCoord(textureCords[5], distVertical),
                    adjustTexCoord(textureCords[6], distHorizontal), adjustTexCoord(textureCords[7], distVertical),
            };
        }

        // clear resets the position before put, and position(0) readies each buffer for reading.
        vertexBuffer.clear();
        vertexBuffer.put(cubeVertices).position(0);
        textureBuffer.clear();
        textureBuffer.put(textureCords).position(0);
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    // moves a texture coordinate inwards by the given distance from its edge
    private float adjustTexCoord(float textureCord, float distance) {
        // Any nonzero coordinate counts as the far edge, so inputs should be 0 or 1: 0 becomes
        // distance and 1 becomes 1 - distance.
        if (textureCord != 0.0f) {
            return 1 - distance;
        } else {
            return distance;
        }
    }

    public void setRotation(final Rotation rotation) {
        this.rotation = rotation;
        updateTextureCoords();
    }

    /**
     * Only the rotation is passed on to setRotation(Rotation).
     */
    public void setRotation(final Rotation rotation, final boolean flipHorizontal, final boolean flipVertical) {
        setRotation(rotation);
    }

    /**
     * Callable from any thread; the task runs on the GL thread at the start of the next frame that
     * draws.
     */
    public void runOnDraw(final Runnable runnable) {
        synchronized (runOnDraw) {
            runOnDraw.add(runnable);
        }
    }

    public void runOnDrawEnd(final Runnable runnable) {
        synchronized (runOnDrawEnd) {
            runOnDrawEnd.add(runnable);
        }
    }
}
