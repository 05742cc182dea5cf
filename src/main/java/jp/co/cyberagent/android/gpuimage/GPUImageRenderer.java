/*
 * Draws one texture on a GLSurfaceView through a swappable GPUImageFilter: a live camera preview,
 * a still bitmap, or a captured picture. Camera, image, filter and mode changes are wrapped in
 * Runnables, and onDrawFrame runs them on the GL thread before drawing; a second queue runs after
 * the filter draws. In preview mode, onPreviewFrame keeps at most one copied YUV frame pending,
 * and the next draw hands it to the PreviewListener and updates the SurfaceTexture. The output
 * size comes from refWidth and the display's aspect ratio. adjustImageScaling rebuilds the quad
 * and texture-coordinate buffers whenever the image size, output size, rotation or scale type
 * takes effect. Callers can block in the waitFor methods until onSurfaceChanged notifies lock.
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.LinkedList;
import java.util.Queue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil;

/**
 * Acts as the GLSurfaceView renderer, the camera's buffered preview callback and the
 * SurfaceTexture frame listener at once, so setUpSurfaceTexture can register this same object with
 * the camera.
 */
public class GPUImageRenderer implements SurfaceTexture.OnFrameAvailableListener, Camera.PreviewCallback, GLSurfaceView.Renderer {
    private PreviewListener previewListener;

    /**
     * Monitor used only for wait and notify: waitForSizeChange and waitForDisplay wait on it, and
     * onSurfaceChanged wakes them.
     */
    private final Object lock = new Object();
    private Camera camera;

    /**
     * -1 means no texture is held; every delete path resets it to -1, and the frame-drawn
     * listeners only fire while it is not -1.
     */
    private int textureId = -1;
    /**
     * Texture used in TAKE_PICTURE mode; it is -1 until renderTakePicture loads one, and
     * renderPreview deletes it again.
     */
    private int pictureTextureId = -1;
    private SurfaceTexture surfaceTexture   = null;
    private Camera.Size previewSize;
    /**
     * Both buffers are sized in setUpSurfaceTexture to 1.5 bytes per preview pixel; previewBuffer
     * is the only buffer handed to the camera, and copyBuffer is the one array reused by every
     * queued PreviewFrame.
     */
    private byte[] previewBuffer;
    private byte[] copyBuffer;

    /**
     * onPreviewFrame2 is called on the GL thread during onDrawFrame, while frameQueue is locked.
     * onFrameQueued is called from onPreviewFrame as soon as a frame is queued.
     */
    public interface PreviewListener {
        void onPreviewFrame2(byte[] mYuv, int w, int h);

        void onFrameQueued();
    }

    public void setPreviewListener(PreviewListener l) {
        previewListener = l;
    }

    /**
     * Adapter whose implementers supply m in place of onFrameQueued; onPreviewFrame2 must still be
     * implemented.
     */
    public interface a_2 extends PreviewListener {
        void m();

        default void onFrameQueued() {
            m();
        }
    }

    public void a(a_2 l) {
        setPreviewListener(l);
    }

    /**
     * One pending preview frame; data points at the shared copyBuffer, so its bytes are replaced
     * by the next copy in onPreviewFrame.
     */
    class PreviewFrame {
        public byte[] data;
        public int width;
        public int height;

        public PreviewFrame(byte[] mYuv, int w, int h) {
            data = mYuv;
            width = w;
            height = h;
        }
    }

    private int imageWidth;
    /**
     * CENTER_CROP makes adjustImageScaling fill the output and trim the texture. Any other value
     * takes the smaller ratio and leaves the texture coordinates untrimmed.
     */
    private jp.co.cyberagent.android.gpuimage.GPUImage.d scaleType = jp.co.cyberagent.android.gpuimage.GPUImage.d.CENTER_CROP;
    private int imageHeight;
    private float backgroundRed = 0;
    private float backgroundGreen = 0;
    private float backgroundBlue = 0;

    /**
     * Holds the projection set by updateProjection and is passed to the filter on every draw.
     */
    private jp.co.cyberagent.android.gpuimage.b.MvpTransform transform = new jp.co.cyberagent.android.gpuimage.b.MvpTransform();

    /**
     * Target output width in pixels; the output height follows the display's aspect ratio through
     * calculateOutputSize.
     */
    private int refWidth = 720;
    private GPUImageFilter filter;

    // display
    private int displayWidth;
    private int displayHeight;

    private Rotation rotation;
    private boolean flipHorizontal;
    private boolean flipVertical;
    /**
     * Output size is the size filters render at and the viewport size; it differs from
     * displayWidth and displayHeight, which are the surface size.
     */
    private int outputWidth;
    private int outputHeight;
    /**
     * Drained at the start of each rendered frame; runOnDrawEndQueue is drained after the filter
     * has drawn.
     */
    private final Queue<Runnable> runOnDrawQueue;
    private final Queue<Runnable> runOnDrawEndQueue;

    private RenderMode renderMode = RenderMode.DEFAULT;

    /**
     * Holds at most one frame, because onPreviewFrame only adds when it is empty.
     */
    private final Queue<PreviewFrame> frameQueue = new LinkedList<PreviewFrame>();

    /**
     * Corners of a quad covering clip space from -1 to 1, ordered bottom-left, bottom-right,
     * top-left, top-right; these values are never changed and are copied into cubeBuffer on each
     * rescale.
     */
    private float[] cubeVertices = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f,
    };
    private final FloatBuffer cubeBuffer;
    private final FloatBuffer textureBuffer;
    private jp.co.cyberagent.android.gpuimage.util.b pipeline;
    /**
     * Written by the waitFor methods on the caller's thread and read by onDrawFrame on the GL
     * thread; volatile makes the change visible across threads. While it is false, whole frames
     * are skipped, including their queued Runnables.
     */
    volatile boolean rendering = true;

    /**
     * Listeners in both lists are one-shot: they are polled out and removed as they are called.
     */
    private final LinkedList<OnFrameDrawnListener> drawnListeners;
    private final LinkedList<OnSurfaceChangeListener> surfaceChangeListeners;

    public void addSurfaceChangeListener(OnSurfaceChangeListener listener) {
        synchronized (surfaceChangeListeners) {
            surfaceChangeListeners.add(listener);
        }
    }

    public void addFrameDrawnListener(OnFrameDrawnListener listener) {
        synchronized (drawnListeners) {
            drawnListeners.add(listener);
        }
    }

    public void setRefWidth(int refWidth) {
        this.refWidth = refWidth;
    }

    /**
     * Runs on the GL thread. With refWidth 720 and a 1080x1920 display, the output becomes
     * 720x1280 and the filter and scaling are updated to match.
     */
    public void resetRefWidth(final int refWidth, final OnSizeChangedListener sizeChangedListener) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                if (GPUImageRenderer.this.refWidth != refWidth) {
                    GPUImageRenderer.this.refWidth = refWidth;
                    GPUImageView.c size  = GPUImageRenderer.calculateOutputSize(GPUImageRenderer.this.refWidth, GPUImageRenderer.this.displayWidth, GPUImageRenderer.this.displayHeight);
                    GPUImageRenderer.this.outputWidth  = size.a;
                    GPUImageRenderer.this.outputHeight = size.b;
                    Log.w("dbg", String.format("[GPUImageRenderer.resetRefWidth] outputW=%d, outputHeight=%d, displayW=%d, displayH=%d, mRefWidth=%d", outputWidth, outputHeight, displayWidth, displayHeight, refWidth));
                    if (filter != null) {
                        filter.a(outputWidth, outputHeight);
                    }
                    adjustImageScaling();
                }
                // The listener is told the current output size even if refWidth was unchanged and
                // nothing was recomputed.
                if (sizeChangedListener != null) {
                    sizeChangedListener.onSizeChanged(outputWidth, outputHeight);
                }
            }
        });
    }

    public interface OnSurfaceChangeListener {
        void onChanged(final int displayW, final int displayH, final int outputW, final int outputH);
    }

    public interface OnFrameDrawnListener {
        void onFrameDrawn();
    }

    public interface OnSizeChangedListener {
        void onSizeChanged(final int width, final int height);
    }

    /**
     * b, c, d and e are adapters: each lets an implementer supply a single method, and the
     * standard callback forwards to it.
     */
    public interface b extends OnFrameDrawnListener {
        void a();

        default void onFrameDrawn() {
            a();
        }
    }

    public interface c extends OnSizeChangedListener {
        void a(int width, int height);

        default void onSizeChanged(int width, int height) {
            a(width, height);
        }
    }

    public interface e extends OnSurfaceChangeListener {
        void a(int displayW, int displayH, int outputW, int outputH);

        default void onChanged(int displayW, int displayH, int outputW, int outputH) {
            a(displayW, displayH, outputW, outputH);
        }
    }

    public void a(b listener) {
        addFrameDrawnListener(listener);
    }

    public void a(e listener) {
        addSurfaceChangeListener(listener);
    }

    public void a(int refWidth) {
        setRefWidth(refWidth);
    }

    public void a(int refWidth, c sizeChangedListener) {
        resetRefWidth(refWidth, sizeChangedListener);
    }

    /**
     * The filter must not be null: onSurfaceCreated, onSurfaceChanged and onDrawFrame call it
     * without a check.
     */
    public GPUImageRenderer(final GPUImageFilter filter) {
        this.filter = filter;
        runOnDrawQueue = new LinkedList<Runnable>();
        runOnDrawEndQueue = new LinkedList<Runnable>();

        // Direct buffers in native byte order, 4 bytes per float, sized for the 8 quad coordinates
        // and the 8 texture coordinates.
        cubeBuffer = ByteBuffer.allocateDirect(cubeVertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        textureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_NO_ROTATION.length * 4).order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        // Only queues an adjustImageScaling call, so runOnDrawQueue must already exist here. That
        // call does nothing until an image size is known.
        setRotationAndFlip(Rotation.NORMAL, false, false);
        pipeline = new jp.co.cyberagent.android.gpuimage.util.b();
        drawnListeners = new LinkedList<GPUImageRenderer.OnFrameDrawnListener>();
        surfaceChangeListeners = new LinkedList<GPUImageRenderer.OnSurfaceChangeListener>();
    }

    @Override
    public void onSurfaceCreated(final GL10 gl, final EGLConfig config) {
        // Uses the background colour as it stands when the surface is created; a later
        // setBackgroundColor reaches only the filter.
        GLES20.glClearColor(backgroundRed, backgroundGreen, backgroundBlue, 1);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        filter.P();
    }

    /**
     * Keeps the source aspect ratio at a given width: for destWidth 720 and a 1080x1920 source,
     * the height is round(720 / 1080 * 1920) = 1280. Before any surface exists, 0x0 gives NaN,
     * which Math.round turns into a height of 0.
     */
    public static GPUImageView.c calculateOutputSize(int destWidth, int srcWidth, int srcHeight) {
        int scaledHeight = Math.round((float)destWidth * 1f / (float)srcWidth * srcHeight);
        return new GPUImageView.c(destWidth, scaledHeight);
    }

    /**
     * Source dimensions are given before rotation, so at 90 or 270 degrees the height is the side
     * that lies across the display. With rotation 90, a 1280x720 source and display width 1080,
     * the result is min(720, 1080) = 720.
     */
    public static int getMinDimension(int rotation, int srcWidth, int srcHeight, final int mDisplayWidth) {
        if (rotation == 90 || rotation == 270) {
            return Math.min(srcHeight, mDisplayWidth);
        } else {
            return Math.min(srcWidth, mDisplayWidth);
        }
    }

    public static int a(int rotation, int srcWidth, int srcHeight, final int mDisplayWidth) {
        return getMinDimension(rotation, srcWidth, srcHeight, mDisplayWidth);
    }

    @Override
    public void onSurfaceChanged(final GL10 gl, final int width, final int height) {
        // The output size is derived from the new surface first, because the filter sizing and
        // adjustImageScaling below both read outputWidth and outputHeight.
        GPUImageView.c outputSize = calculateOutputSize(refWidth, width, height);
        outputWidth = outputSize.a;
        outputHeight = outputSize.b;
        displayWidth = width;
        displayHeight = height;
        // Width over height, so a 1080x1920 surface passes 0.5625 and the horizontal range becomes
        // -0.5625 to 0.5625.
        updateProjection(width * 1.f / height);
        filter.a(outputWidth, outputHeight);
        filter.b(width, height);
        adjustImageScaling();
        // Wakes any thread blocked in waitForSizeChange or waitForDisplay; the size is set before
        // this, so woken callers can read it.
        synchronized (lock) {
            lock.notifyAll();
        }
        // Each registered listener is called once with the new sizes and then removed.
        synchronized (surfaceChangeListeners) {
            while (!surfaceChangeListeners.isEmpty()) {
                surfaceChangeListeners.poll().onChanged(displayWidth, displayHeight, outputWidth, outputHeight);
            }
        }
    }

    private void updateProjection(float ratio) {
        transform.a(-ratio, ratio, -1, 1, 0, 10);
        transform.a(0, 0, 1, 0, 0, 0, 0, 1, 0);
    }

    /**
     * Returns a fresh copy of the 8 quad coordinates, so filling cubeBuffer never touches the
     * cubeVertices field.
     */
    private float[] getCubeVertices() {
        float[] vertices  = new float[8];
        System.arraycopy(cubeVertices, 0, vertices, 0, vertices.length);
        return vertices;
    }

    /**
     * Runs in each previewing draw. It does nothing until setUpSurfaceTexture has set previewSize
     * and previewBuffer.
     */
    private void updatePreviewFrame() {
        if (previewSize == null || previewBuffer == null) {
            return;
        }
        try {
            // camera is only set by the first onPreviewFrame callback, so buffers are re-added
            // only after preview frames have started to arrive. If re-adding throws, this frame
            // skips the texture update.
            if (camera != null) {
                for (int i = 0; i < 3; i++) {
                    camera.addCallbackBuffer(previewBuffer);
                }
            }
        } catch (Exception e) {
            return;
        }

        // The texture update here takes the place of onFrameAvailable, which is left empty;
        // failures are ignored and the previous image stays in the texture.
        if (surfaceTexture != null) {
            try {
                surfaceTexture.updateTexImage();
            } catch (Exception e) {

            }
        }

        // Rescales only when the preview size differs from the current image size. This also
        // restores scaling after renderPreview, while the last picture's size is still stored.
        if (imageWidth != previewSize.width || imageHeight != previewSize.height) {
            imageWidth = previewSize.width;
            imageHeight = previewSize.height;
            adjustImageScaling();
        }
    }

    @Override
    public void onDrawFrame(final GL10 gl) {
        // While rendering is false, the queues, the clear and the draw are all skipped, and queued
        // work waits for a later frame.
        if (rendering) {
            int textureID;
            // Queued setup runs first, so texture, filter, size and mode changes apply to the
            // frame drawn below.
            runAll(runOnDrawQueue);

            // The viewport uses the output size, not the surface size; for a 720x1280 output on a
            // 1080x1920 surface, only that region is drawn.
            GLES20.glViewport(0, 0, outputWidth, outputHeight);
            GLES20.glColorMask(true, true, true, true);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

            // The pending frame is handed over while frameQueue is locked, so onPreviewFrame
            // cannot overwrite copyBuffer during onPreviewFrame2.
            if (renderMode == RenderMode.PREVIEWING) {
                synchronized (frameQueue) {
                    while (!frameQueue.isEmpty()) {
                        PreviewFrame frame = frameQueue.poll();
                        if (previewListener != null) {
                            previewListener.onPreviewFrame2(frame.data, frame.width, frame.height);
                        }
                    }
                }
                updatePreviewFrame();
            }
            // TAKE_PICTURE draws the loaded picture; every other mode draws textureId, which may
            // be -1.
            textureID = (renderMode == RenderMode.TAKE_PICTURE ? pictureTextureId : textureId);

            filter.a(textureID, cubeBuffer, textureBuffer, transform);
            // End-of-frame tasks run after the filter draw, then pipeline.b is called.
            runAll(runOnDrawEndQueue);
            pipeline.b();
            // The check is on textureId even in TAKE_PICTURE mode, so drawn listeners stay queued
            // until a camera or image texture exists.
            if (-1 != textureId) {
                synchronized (drawnListeners) {
                    while (!drawnListeners.isEmpty()) {
                        drawnListeners.poll().onFrameDrawn();
                    }
                }                
            }
        }
    }

    /**
     * Scales 0-255 channels into 0-1 floats, so 128 becomes about 0.502. It runs on the caller's
     * thread and is not queued.
     */
    public void setBackgroundColor(int r, int g, int b) {
        backgroundRed = r / 255f;
        backgroundGreen = g / 255f;
        backgroundBlue = b / 255f;
        if (filter != null) {
            filter.a(backgroundRed, backgroundGreen, backgroundBlue);
        }
    }

    public void b(int r, int g, int b) {
        setBackgroundColor(r, g, b);
    }

    /**
     * The queue stays locked while each task runs. A task that queues another on the same queue
     * from this thread still gets in, because the lock is reentrant, and it runs in the same
     * drain; other threads block until the drain ends.
     */
    private void runAll(Queue<Runnable> queue) {
        synchronized (queue) {
            while (!queue.isEmpty()) {
                queue.poll().run();
            }
        }
    }

    public interface OnDestroyListener {
        void onDestroy();
    }

    public interface d extends OnDestroyListener {
        void a();

        default void onDestroy() {
            a();
        }
    }

    /**
     * The camera is used only inside the queued task. When it is null, nothing happens and the
     * current texture is kept.
     */
    public void setUpSurfaceTexture(final Camera camera) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                if (camera != null) {
                    // Any previous texture and SurfaceTexture are released before new ones are
                    // made, so calling this again does not leak the old ones.
                    if (textureId != -1) {
                        int[] textures = new int[1];
                        textures[0] = textureId;
                        GLES20.glDeleteTextures(1, textures, 0);
                    }
                    int[] textures = new int[1];
                    GLES20.glGenTextures(1, textures, 0);
                    textureId = textures[0];
                    if (surfaceTexture != null) {
                        surfaceTexture.release();
                    }
                    surfaceTexture = new SurfaceTexture(textureId);
                    try {
                        previewSize = camera.getParameters().getPreviewSize();
                        surfaceTexture.setDefaultBufferSize(previewSize.width, previewSize.height);
                        // Example: a 1280x720 preview gives 1280 * 720 * 3 / 2 = 1,382,400 bytes
                        // for each buffer.
                        int bufferSize = previewSize.height * previewSize.width * 3 / 2;
                        previewBuffer = new byte[bufferSize];
                        copyBuffer = new byte[bufferSize];
                        camera.setPreviewCallbackWithBuffer(GPUImageRenderer.this);
                        camera.setPreviewTexture(surfaceTexture);

                        // The same array is handed to the camera 20 times before preview starts.
                        // updatePreviewFrame adds it three more times on each draw after that.
                        for (int i = 0; i < 20; i++) {
                            camera.addCallbackBuffer(previewBuffer);
                        }

                        camera.startPreview();
                        renderMode = RenderMode.PREVIEWING;
                        filter.a(renderMode);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * renderMode is left as it is. The following preview draws find camera and surfaceTexture
     * null, so updatePreviewFrame only rechecks the size. The listener runs on the GL thread after
     * the release.
     */
    public void destroyCamera(final OnDestroyListener listener) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GPUImageRenderer.this.camera = null;
                if (textureId != -1) {
                    int[] textures = new int[1];
                    textures[0] = textureId;
                    GLES20.glDeleteTextures(1, textures, 0);
                    textureId = -1;
                }
                if (surfaceTexture != null) {
                    surfaceTexture.release();
                    surfaceTexture = null;
                }
                if (listener != null) {
                    listener.onDestroy();
                }
            }
        });
    }

    public void setFilter(final GPUImageFilter filter) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {

                // Setting the same instance again does nothing. Otherwise Q is called on the old
                // filter, then P, the background colour, the output size and the display size are
                // applied to the new one, in that order. This mirrors what onSurfaceCreated and
                // onSurfaceChanged give the first filter.
                if (GPUImageRenderer.this.filter != filter) {
                    final GPUImageFilter oldFilter = GPUImageRenderer.this.filter;
                    GPUImageRenderer.this.filter = filter;
                    if (oldFilter != null) {
                        oldFilter.Q();
                    }
                    GPUImageRenderer.this.filter.P();
                    GPUImageRenderer.this.filter.a(backgroundRed, backgroundGreen, backgroundBlue);
                    GPUImageRenderer.this.filter.a(outputWidth, outputHeight);
                    GPUImageRenderer.this.filter.b(displayWidth, displayHeight);
                }
            }
        });
    }

    /**
     * Any current texture is deleted first, so loadTexture gets -1. A null image leaves no texture
     * at all.
     */
    public void setImage(final Bitmap image, final boolean recycle) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                if (textureId != -1) {
                    int[] textures = new int[1];
                    textures[0] = textureId;
                    GLES20.glDeleteTextures(1, textures, 0);
                    textureId = -1;
                }
                if (image != null) {
                    Bitmap bmp = null;

                    // Odd widths are padded with one transparent column: a 301-pixel-wide image is
                    // drawn into a 302-wide ARGB_8888 copy at 0,0.
                    if (image.getWidth() % 2 == 1) {
                        bmp = Bitmap.createBitmap(image.getWidth() + 1, image.getHeight(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bmp);
                        canvas.drawARGB(0x00, 0x00, 0x00, 0x00);
                        canvas.drawBitmap(image, 0, 0, null);
                    }
                    // The recycle flag goes to loadTexture with whichever bitmap is uploaded; the
                    // padded copy is recycled here in any case.
                    textureId = OpenGlUtils.loadTexture((bmp != null) ? bmp : image, textureId, recycle);
                    if (bmp != null) {
                        bmp.recycle();
                    }
                    // The unpadded width is stored, so scaling uses 301 and not 302 in the example
                    // above.
                    imageWidth = image.getWidth();
                    imageHeight = image.getHeight();
                    adjustImageScaling();
                }
            }
        });
    }

    public void b(Bitmap image, boolean recycle) {
        setImage(image, recycle);
    }

    public void a() {
        deleteImage();
    }

    public void deleteImage() {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                if (textureId != -1) {
                    int[] textures = new int[1];
                    textures[0] = textureId;
                    GLES20.glDeleteTextures(1, textures, 0);
                    textureId = -1;
                }
            }
        });
    }

    /**
     * A null image queues nothing. Unlike setImage, this passes the current textureId to
     * loadTexture and does not delete it first.
     */
    public void setImageAsync(final Bitmap image, final boolean recycle) {
        if (image != null) {
            runOnDraw(new Runnable() {
                @Override
                public void run() {
                    Bitmap bmp = null;

                    if (image.getWidth() % 2 == 1) {
                        bmp = Bitmap.createBitmap(image.getWidth() + 1, image.getHeight(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bmp);
                        canvas.drawARGB(0x00, 0x00, 0x00, 0x00);
                        canvas.drawBitmap(image, 0, 0, null);
                    }
                    textureId = OpenGlUtils.loadTexture((bmp != null) ? bmp : image, textureId, recycle);
                    if (bmp != null) {
                        bmp.recycle();
                    }
                    imageWidth = image.getWidth();
                    imageHeight = image.getHeight();
                    adjustImageScaling();
                }
            });
        }
    }

    /**
     * A null image returns before anything is queued, so the listener is not called. Otherwise the
     * listener must not be null, because the queued task calls it unconditionally.
     */
    public void renderTakePicture(final Bitmap image, final int refWidth, final OnSizeChangedListener sizeChangedListener) {
        if (image == null) {
            return;
        }
        runOnDraw(new Runnable() {

            @Override
            public void run() {
                // The mode changes before the upload, and the filter is told about it through
                // filter.a.
                renderMode = RenderMode.TAKE_PICTURE;
                filter.a(renderMode);
                // The picture always goes into pictureTextureId with recycle set to true; the
                // preview texture in textureId is left alone.
                pictureTextureId = OpenGlUtils.loadTexture(image, pictureTextureId, true);

                imageWidth = image.getWidth();
                imageHeight = image.getHeight();
                // A new refWidth recomputes the output size from the stored display size, as
                // resetRefWidth does. The scaling below is recomputed in either case, for the
                // picture's size.
                if (GPUImageRenderer.this.refWidth != refWidth) {
                    GPUImageRenderer.this.refWidth = refWidth;
                    GPUImageView.c size  = GPUImageRenderer.calculateOutputSize(GPUImageRenderer.this.refWidth, GPUImageRenderer.this.displayWidth, GPUImageRenderer.this.displayHeight);
                    outputWidth  = size.a;
                    outputHeight = size.b;
                    Log.w("dbg", String.format("[GPUImageRenderer.renderTakePicture] outputWidth=%d, outputHeight=%d, displayW=%d, displayH=%d, mRefWidth=%d", outputWidth, outputHeight, displayWidth, displayHeight, GPUImageRenderer.this.refWidth));
                    filter.a(outputWidth, outputHeight);
                }
                adjustImageScaling();
                sizeChangedListener.onSizeChanged(outputWidth, outputHeight);
            }
        });
    }

    public void a(Bitmap image, int refWidth, c sizeChangedListener) {
        renderTakePicture(image, refWidth, sizeChangedListener);
    }

    public void b(int refWidth) {
        renderPreview(refWidth);
    }

    /**
     * The picture texture is deleted and the mode returns to PREVIEWING. imageWidth and
     * imageHeight keep the picture's size until the next updatePreviewFrame compares them with
     * previewSize.
     */
    public void renderPreview(final int refWidth) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                renderMode = RenderMode.PREVIEWING;
                filter.a(renderMode);

                if (pictureTextureId != -1) {
                    int[] textures = new int[1];
                    textures[0] = pictureTextureId;
                    GLES20.glDeleteTextures(1, textures, 0);
                    pictureTextureId = -1;
                }

                Log.e("dbg", "[GPUImageRenderer.renderPreview] oldRefWidth=" + GPUImageRenderer.this.refWidth + ", newRefWidth=" + refWidth);
                if (GPUImageRenderer.this.refWidth != refWidth) {
                    GPUImageRenderer.this.refWidth = refWidth;
                    GPUImageView.c size  = GPUImageRenderer.calculateOutputSize(GPUImageRenderer.this.refWidth, GPUImageRenderer.this.displayWidth, GPUImageRenderer.this.displayHeight);
                    outputWidth  = size.a;
                    outputHeight = size.b;
                    Log.w("dbg", String.format("[GPUImageRenderer.renderPreview] outputWidth=%d, outputHeight=%d, displayW=%d, displayH=%d, mRefWidth=%d", outputWidth, outputHeight, displayWidth, displayHeight, GPUImageRenderer.this.refWidth));
                    filter.a(outputWidth, outputHeight);
                }
                adjustImageScaling();
            }
        });
    }

    /**
     * Only stores the value. It takes effect at the next adjustImageScaling, which this does not
     * queue.
     */
    public void setScaleType(final jp.co.cyberagent.android.gpuimage.GPUImage.d scaleType) {
        this.scaleType = scaleType;
    }

    public void a(jp.co.cyberagent.android.gpuimage.GPUImage.d scaleType) {
        setScaleType(scaleType);
    }

    /**
     * Each of b through j forwards unchanged to the named method it calls.
     */
    public int b() {
        return getOutputWidth();
    }

    public int c() {
        return getOutputHeight();
    }

    public int d() {
        return getDisplayWidth();
    }

    public int e() {
        return getDisplayHeight();
    }

    public int f() {
        return getOutputTexture();
    }

    public void g() {
        releasePipeline();
    }

    public Rotation h() {
        return getRotation();
    }

    public boolean j() {
        return isSquare();
    }

    public int getOutputWidth() {
        return outputWidth;
    }

    public int getOutputHeight() {
        return outputHeight;
    }

    public int getDisplayWidth() {
        return displayWidth;
    }

    public int getDisplayHeight() {
        return displayHeight;
    }

    /**
     * Read directly on the caller's thread, while releasePipeline below is queued for the GL
     * thread.
     */
    public int getOutputTexture() {
        return pipeline.d();
    }

    public void releasePipeline() {
        runOnDraw(new Runnable() {

            @Override
            public void run() {
                pipeline.c();
            }
        });
    }

    /**
     * Returns early until an image size is known, from setImage, setImageAsync, renderTakePicture
     * or a preview frame. This keeps the ratios below from dividing by zero.
     */
    private void adjustImageScaling() {
        if (imageWidth == 0 || imageHeight == 0) {
            return;
        }

        float outputWidth = this.outputWidth;
        float outputHeight = this.outputHeight;
        // At 90 or 270 degrees the image is laid sideways, so output width and height are swapped
        // before they are compared with the image.
        if (rotation == Rotation.ROTATION_270 || rotation == Rotation.ROTATION_90) {
            outputWidth = this.outputHeight;
            outputHeight = this.outputWidth;
        }

        // Each ratio is the scale that makes one image side match the output: a 640x480 image into
        // 720x1280 gives 1.125 and 2.667.
        float ratio1 = outputWidth / imageWidth;
        float ratio2 = outputHeight / imageHeight;
        float ratioMax = Math.max(ratio1, ratio2);
        float ratioMin = Math.min(ratio1, ratio2);
        float ratio = 0;

        // Cropping takes the larger ratio so both sides cover the output. Any other scale type
        // takes the smaller one, so the whole image fits.
        if (scaleType == jp.co.cyberagent.android.gpuimage.GPUImage.d.CENTER_CROP) {
            ratio = ratioMax;
        } else {
            ratio = ratioMin;
        }
        int imageWidthNew = Math.round(imageWidth * ratio);
        int imageHeightNew = Math.round(imageHeight * ratio);

        // Shows how far the scaled image overflows the output on each axis: 1707 / 720 = 2.37
        // across and 1280 / 1280 = 1 down in the crop example.
        float ratioWidth = imageWidthNew / outputWidth;
        float ratioHeight = imageHeightNew / outputHeight;

        float[] cube = getCubeVertices();
        float[] textureCords = TextureRotationUtil.getRotation(rotation, flipHorizontal, flipVertical);
        // In the example, distHorizontal = (1 - 1 / 2.37) / 2 = 0.289 and distVertical = 0, so x
        // runs from 0.289 to 0.711 and 42% of the width is shown. Outside CENTER_CROP, the rotated
        // coordinates are used untrimmed on the full quad.
        if (scaleType == jp.co.cyberagent.android.gpuimage.GPUImage.d.CENTER_CROP) {
            // trim the texture coordinates so the cropped image fills the output
            float distHorizontal = (1 - 1 / ratioWidth) / 2;
            float distVertical = (1 - 1 / ratioHeight) / 2;
            textureCords = new float[] {
                    flipTextureCoord(textureCords[0], distHorizontal), flipTextureCoord(textureCords[1], distVertical),
                    flipTextureCoord(textureCords[2], distHorizontal), flipTextureCoord(textureCords[3], distVertical),
                    flipTextureCoord(textureCords[4], distHorizontal), flipTextureCoord(textureCords[5], distVertical),
                    flipTextureCoord(textureCords[6], distHorizontal), flipTextureCoord(textureCords[7], distVertical),
            };
        }

        ((Buffer) cubeBuffer).clear();
        ((Buffer) cubeBuffer.put(cube)).position(0);
        ((Buffer) textureBuffer).clear();
        ((Buffer) textureBuffer.put(textureCords)).position(0);
    }

    /**
     * Expects coordinates of exactly 0 or 1: 0 moves inward to dist, and any other value becomes 1
     * - dist.
     */
    private float flipTextureCoord(float coord, float dist) {
        return coord == 0.0f ? dist : 1 - dist;
    }

    /**
     * Sets the rotation on the caller's thread and queues the rescaling for the GL thread, like
     * setCameraInfo.
     */
    public void setRotation(final Rotation rotation) {
        this.rotation = rotation;
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                adjustImageScaling();
            }
        });
    }

    /**
     * The flip flags are stored before setRotation queues the rescale, so that task reads the new
     * flags.
     */
    public void setRotationAndFlip(final Rotation rotation, final boolean flipHorizontal,
                                   final boolean flipVertical) {
        this.flipHorizontal = flipHorizontal;
        this.flipVertical = flipVertical;
        setRotation(rotation);
    }

    /**
     * Rotation and flips are written on the GL thread here, together with any refWidth change, so
     * one queued rescale applies them all at once.
     */
    public void setCameraInfo(final Rotation rotation, final boolean flipHorizontal, final boolean flipVertical, final int refWidth) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GPUImageRenderer.this.flipHorizontal = flipHorizontal;
                GPUImageRenderer.this.flipVertical = flipVertical;
                GPUImageRenderer.this.rotation = rotation;

                Log.e("dbg", "[GPUImageRenderer.setCameraInfo] oldRefWidth=" + GPUImageRenderer.this.refWidth + ", newRefWidth=" + refWidth);
                if (GPUImageRenderer.this.refWidth != refWidth) {
                    GPUImageRenderer.this.refWidth = refWidth;
                    GPUImageView.c size  = GPUImageRenderer.calculateOutputSize(GPUImageRenderer.this.refWidth, GPUImageRenderer.this.displayWidth, GPUImageRenderer.this.displayHeight);
                    outputWidth  = size.a;
                    outputHeight = size.b;
                    Log.w("dbg", String.format("[GPUImageRenderer.setCameraInfo] outputWidth=%d, outputHeight=%d, displayW=%d, displayH=%d, mRefWidth=%d", outputWidth, outputHeight, displayWidth, displayHeight, GPUImageRenderer.this.refWidth));
                    filter.a(outputWidth, outputHeight);
                }
                adjustImageScaling();
            }
        });

    }

    public Rotation getRotation() {
        return rotation;
    }

    public void a(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        setRotationAndFlip(rotation, flipHorizontal, flipVertical);
    }

    public void a(Runnable runnable) {
        runOnDraw(runnable);
    }

    public void b(Runnable runnable) {
        runOnDrawEnd(runnable);
    }

    /**
     * Tasks run at the start of the next frame in which rendering is true, in the order they were
     * added.
     */
    public void runOnDraw(final Runnable runnable) {
        synchronized (runOnDrawQueue) {
            runOnDrawQueue.add(runnable);
        }
    }

    /**
     * Tasks run after the filter draw, before pipeline.b, in the order they were added.
     */
    public void runOnDrawEnd(final Runnable runnable) {
        synchronized (runOnDrawEndQueue) {
            runOnDrawEndQueue.add(runnable);
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Captures the camera from the first callback; updatePreviewFrame needs it to hand
        // previewBuffer back.
        if (this.camera == null) {
            this.camera = camera;
        }
        synchronized (frameQueue) {
            // A frame arriving while one is still pending is dropped, so the GL thread receives at
            // most one frame per draw.
            if (frameQueue.isEmpty()) {
                // Every buffer handed to the camera is previewBuffer, so its bytes match data. The
                // copy lets the camera refill previewBuffer while copyBuffer waits for the draw.
                System.arraycopy(previewBuffer, 0, copyBuffer, 0, previewBuffer.length);
                frameQueue.add(new PreviewFrame(copyBuffer, previewSize.width, previewSize.height));
                if (previewListener != null) {
                    previewListener.onFrameQueued();
                }
            }
        }
    }

    /**
     * Left empty: new camera frames reach the texture through updateTexImage in updatePreviewFrame
     * on each previewing draw.
     */
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
    }

    public static interface f {
        public void a(EGLContext context);

        public void a(final int textureId, final FloatBuffer cubeBuffer,
                         final FloatBuffer textureBuffer, final jp.co.cyberagent.android.gpuimage.b.MvpTransform transform);

        public void a();
    }

    /**
     * Returns at once if the display already has this size. Otherwise drawing is paused, and the
     * caller waits up to 3000 ms for any onSurfaceChanged, which may report a different size.
     * Rendering resumes on timeout and on interruption. Calling this on the GL thread would block
     * the very onSurfaceChanged that wakes it, so there it returns only by timeout.
     */
    public void waitForSizeChange(final int width, final int height) {
        if (getDisplayHeight() != height || getDisplayWidth() != width) {
            rendering = false;
            try {
                synchronized (lock) {
                    lock.wait(3000);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            rendering = true;
        }
    }

    /**
     * A display width of 0 means onSurfaceChanged has not yet run. This waits up to 3000 ms for
     * it, with drawing paused meanwhile.
     */
    public void waitForDisplay() {
        if (getDisplayWidth() == 0) {
            try {
                rendering = false;
                synchronized (lock) {
                    lock.wait(3000);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            rendering = true;
        }
    }

    /**
     * Compares the output size, not the display size: a 720x720 output on a 1080x1920 surface
     * counts as square.
     */
    public boolean isSquare() {
        return outputWidth == outputHeight;
    }

}
