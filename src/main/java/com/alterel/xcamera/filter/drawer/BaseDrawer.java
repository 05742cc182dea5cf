package com.alterel.xcamera.filter.drawer;

import android.opengl.GLES20;

import com.alterel.xcamera.facedetect.FaceLandmarks;
import com.alterel.xcamera.effect.frame.FrameManager;
import com.alterel.xcamera.grid.EffectPipeline;
import com.alterel.xcamera.sticker.Sticker;
import com.alterel.xcamera.filter.FilterGroup;
import com.alterel.xcamera.util2.GlBufferUtils;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.Rotation;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.b.MvpTransform;

/**
 * Base class of the effect drawers.
 */
public class BaseDrawer extends FilterGroup {

    // Drawer type.
    protected int type;

    // Facial points of the detected faces.
    protected FaceLandmarks[] faceLandmarks;

    // Number of faces passed in with faceLandmarks.
    protected int faceCount;

    // Description of current sticker, for each effect-config.
    protected Sticker filterConfig;

    // Path of current effect-config.
    protected String configPath;

    // Source of the sticker frames.
    protected FrameManager textureSource;

    // Base opt-GL buffers.
    protected FloatBuffer vertexBuffer;
    protected FloatBuffer textureBuffer;

    // Pipeline that owns this drawer.
    protected EffectPipeline renderContext;

    // Filter that does the actual drawing.
    protected GPUImageFilter gpuFilter;

    // Effect item's alpha.
    protected float alpha;

    // Readable copies of the base filter's output size (z, A), frame size (D, E), rotation (J) and
    // clear colour (F, G, H), kept in step by the hooks below.
    protected int width;
    protected int height;
    protected int frameWidth;
    protected int frameHeight;
    protected Rotation rotation = Rotation.NORMAL;
    protected float clearRed;
    protected float clearGreen;
    protected float clearBlue;

    public BaseDrawer(EffectPipeline context, GPUImageFilter filter) {
        renderContext = context;
        gpuFilter = filter;
    }

    @Override
    public void addSubFilter(final GPUImageFilter filter) {
        // Duplicate adds are ignored, so a filter is set up and listed at most once.
        if (null != filter) {
            a(new Runnable() {
                @Override
                public void run() {
                    if (!filters.contains(filter)) {
                        filter.P();
                        filter.a(z, A);
                        filter.a(J, K, L);
                        filters.add(filter);
                    }
                }
            });
        }
    }

    /**
     * Same steps as addSubFilter, but run immediately instead of through a(Runnable).
     */
    public void addFilter(GPUImageFilter filter) {
        if (null != filter && !filters.contains(filter)) {
            filter.P();
            filter.a(z, A);
            filter.a(J, K, L);
            filters.add(filter);
        }
    }

    public void removeFilterOnGlThread(final GPUImageFilter filter) {
        if (null != filter) {
            a(new Runnable() {
                @Override
                public void run() {
                    // Q() runs only for a listed filter, so at most once per add.
                    if (filters.contains(filter)) {
                        filter.Q();
                        filters.remove(filter);
                    }
                }
            });
        }
    }

    /**
     * Same as removeFilterOnGlThread, run immediately.
     */
    public void removeFilter(GPUImageFilter filter) {
        if (filters.contains(filter)) {
            filter.Q();
            filters.remove(filter);
        }
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        this.width = width;
        this.height = height;
    }

    @Override
    public void onRotationChanged(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        super.onRotationChanged(rotation, flipHorizontal, flipVertical);
        this.rotation = rotation;
    }

    @Override
    public void a(float red, float green, float blue) {
        super.a(red, green, blue);
        clearRed = red;
        clearGreen = green;
        clearBlue = blue;
    }

    /**
     * Readable name of the frame-size hook b(int, int).
     */
    public void onDrawFrame(int width, int height) {
        super.b(width, height);
        frameWidth = width;
        frameHeight = height;
    }

    @Override
    public void b(int width, int height) {
        onDrawFrame(width, height);
    }

    /**
     * Readable name of the start-animation hook d_(): the drawer is about to draw again.
     */
    public void onPrepareDraw() {
        super.d_();
    }

    @Override
    public void d_() {
        onPrepareDraw();
    }

    /**
     * A face has been detected for this frame.
     */
    public boolean isFaceReady() {
        return faceCount > 0 && faceLandmarks != null;
    }

    /**
     * There is a sticker with frames to draw.
     */
    public boolean shouldDraw() {
        return filterConfig != null && textureSource != null;
    }

    public boolean isFaceRequired() {
        return false;
    }

    public int getType() {
        return type;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public float getAlpha() {
        return alpha;
    }

    public boolean updateConfig(final Sticker sticker, final FrameManager source,
                                final String settingsPath) {
        // Applied on the GL thread.
        a(new Runnable() {
            @Override
            public void run() {
                filterConfig = sticker;
                textureSource = source;
                configPath = settingsPath;

                if (null != textureSource) {
                    textureSource.setPosition(z, A);
                    textureSource.releaseResources();
                }
            }
        });
        return true;
    }

    /**
     * Deletes a single texture.
     */
    protected void deleteTexture(int textureId) {
        // -1 marks an empty slot and is never deleted.
        if (-1 != textureId) {
            GLES20.glDeleteTextures(1, new int[] {textureId}, 0);
        }
    }

    /**
     * Draws the texture with the base filter.
     */
    public void drawFrame(long timeUs, int textureId,
                          FloatBuffer vertexBuffer, FloatBuffer textureBuffer, MvpTransform mat) {
        R();
        drawWithFilter(textureId, vertexBuffer, textureBuffer, mat);
    }

    /**
     * Draws the texture with the base filter, same as {@link #drawFrame} without a timestamp.
     */
    @Override
    @Deprecated
    public void a(int textureId, FloatBuffer vertexBuffer, FloatBuffer textureBuffer,
            MvpTransform mat) {
        R();
        drawWithFilter(textureId, vertexBuffer, textureBuffer, mat);
    }

    protected void drawWithFilter(int textureId, FloatBuffer vertexBuffer, FloatBuffer textureBuffer,
            MvpTransform mat) {
        // With no gpuFilter, every draw does nothing.
        if (null != gpuFilter) {
            gpuFilter.a(textureId, vertexBuffer, textureBuffer, mat);
        }
    }

    @Override
    public void a(int width, int height) {
        super.a(width, height);
        // textureSource is positioned again from z and A after super.a.
        if (null != textureSource) {
            textureSource.setPosition(z, A);
        }
    }

    protected void drawWithCoords(int textureId,
            float[] vertexBufferData, float[] textureBufferData, MvpTransform mat) {
        // Operate on the opt-gl buffers and draw.
        vertexBuffer = updateBuffer(vertexBuffer, vertexBufferData);
        textureBuffer = updateBuffer(textureBuffer, textureBufferData);
        drawWithFilter(textureId, vertexBuffer, textureBuffer, mat);
    }

    /**
     * The first array sets the capacity. A longer later array makes put throw
     * BufferOverflowException, and a shorter one leaves old floats past its end; 8 floats then 6
     * keeps floats 6 and 7.
     */
    protected FloatBuffer updateBuffer(FloatBuffer buffer, float[] bufferData) {
        if (null == buffer) {
            buffer = GlBufferUtils.toFloatBuffer(bufferData);
        } else {
            buffer.position(0);
            buffer.put(bufferData).position(0);
        }
        return buffer;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != textureSource) {
            textureSource.resetPlayback();
        }
        if (null != vertexBuffer) {
            // Dropping the buffers makes the next drawWithCoords allocate new ones.
            vertexBuffer.clear();
            vertexBuffer = null;
        }
        if (null != textureBuffer) {
            textureBuffer.clear();
            textureBuffer = null;
        }
    }

    /**
     * The array reference is stored as given.
     */
    public void setFaceData(int count, FaceLandmarks[] landmarks) {
        faceCount = count;
        faceLandmarks = landmarks;
    }
}
