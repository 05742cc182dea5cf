/*
 * Runs each camera frame through a fixed series of offscreen GL passes and optional add-on
 * filters, then draws the final texture with a transition filter. The constructor registers the
 * base, effect, adjust, draw, sharpen and tone filters. Setters add or remove extra filters,
 * effects, masks and overlays by wrapping the change in a Runnable handed to a(...). The per-frame
 * a(texture, vertices, texCoords, transform) reads those fields in a set order, threading one
 * texture id from pass to pass. One-shot bitmap callbacks are served from readbacks at fixed
 * points in that order and are cleared after firing.
 */
package com.alterel.xcamera.filter;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.os.Build;

import com.alterel.xcamera.beauty.BeautyFilterGroup;
import com.alterel.xcamera.filter.group.MappingFilterGroup;
import com.alterel.xcamera.facedetect.FaceDetectManager;
import com.alterel.xcamera.filter2.MaskedBlurFilter;
import com.alterel.xcamera.particle.BlendableFilter;
import com.alterel.xcamera.ui.CaptureQueue;
import com.alterel.xcamera.util2.GlBufferUtils;

import jp.co.cyberagent.android.gpuimage.Rotation;
import jp.co.cyberagent.android.gpuimage.b.MvpTransform;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.RenderMode;
import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

public class CameraRenderer extends FilterGroup {
    /**
     * Vertex buffer filled by updateVertices and reused for readbacks, the texture sink and the
     * final draw; it stays null until a(width, height) first runs.
     */
    private FloatBuffer flipCoords;
    /**
     * Built in a() from the NORMAL rotation with the vertical flip set; every pass after the
     * source pass samples with these coordinates rather than the incoming ones.
     */
    private FloatBuffer textureCoords;
    /**
     * One-shot callbacks: each fires at most once on the next frame that finds it set, and the
     * frame sets it back to null afterwards.
     */
    private volatile BitmapCallback previewCallback;
    private volatile BitmapCallback captureCallback;
    private volatile BitmapPairCallback pairCallback;
    /**
     * Registered as a target in the constructor; drawFilterPass clears it before drawing the
     * source and then reads its texture.
     */
    private OffscreenFramebuffer mainPass;
    private OffscreenFramebuffer maskPass;
    private ImageOverlayFilter maskFilter;
    private OffscreenFramebuffer blendPass;
    private ImageOverlayFilter blendFilter;
    /**
     * Ordered add-on filters. Each entry that is not a MappingFilterGroup draws into the next free
     * framebuffer of filterPasses.
     */
    private ArrayList<GPUImageFilter> filters2 = new ArrayList<>();
    /**
     * Rebuilt with one framebuffer per filters2 entry, so it can hold more framebuffers than the
     * frame loop uses when MappingFilterGroup entries are present.
     */
    private ArrayList<OffscreenFramebuffer> filterPasses = new ArrayList<>();
    private GPUImageFilter videoFilter;
    private GPUImageFilter baseFilter;
    private YuvFrameFilter previewFilter;
    private TransitionFilter drawFilter;
    /**
     * Holds the capture requests from queueFrame; drawCached processes them while hasPending() is
     * true.
     */
    private CaptureQueue bufferStore;
    /**
     * Taken from transform.a() on the first frame with a pending request, then used in place of
     * the incoming transform until releaseCachedFrame clears it.
     */
    private MvpTransform cachedFrame;
    private MaskedBlurFilter extraFilter;
    private MappingFilterGroup currentEffect;
    private OffscreenFramebuffer overlayPass;
    private GPUImageFilter overlayFilter;
    private MultiModeFilter effectFilter;
    private BeautyFilterGroup toneFilter;
    private BrightnessFilter sharpenFilter;
    private OffscreenFramebuffer sharpenPass;
    /**
     * The sharpen pass runs only while this is non-zero, so 0 removes one full-screen draw per
     * frame.
     */
    private float sharpenLevel;
    private float zoomRatio;
    private com.alterel.xcamera.filter.beauty.BeautyFilterGroup adjustFilter;
    /**
     * Gets the final texture each frame while textureSinkReady is false; once the flag is true,
     * the next frame calls its a() and drops it.
     */
    private jp.co.cyberagent.android.gpuimage.GPUImageRenderer.f textureSink;
    private OffscreenFramebuffer lockPass;
    private OffscreenFramebuffer tempPass;
    private boolean recording = false;
    /**
     * -1 means no locked frame yet. While recording, the first frame's result is copied into
     * lockPass and this id then stands in for every later frame's output.
     */
    private int lockTextureId = -1;
    private boolean mirrored = false;
    private boolean smoothnessActive = false;
    private boolean radianceActive = false;
    private boolean clarityActive = false;
    private boolean detailActive = false;
    private volatile boolean textureSinkReady = true;
    private List<GPUImageFilter> overlayFilters = new ArrayList<>();
    /**
     * While true, pushPreviewData drops incoming camera data, so the preview filter keeps showing
     * its last frame.
     */
    private volatile boolean frozen = false;
    private FloatCallback floatCallback;

    /**
     * True only when toneFilter exists and reports smoothing enabled.
     */
    public boolean isToneEnabled() {
        return toneFilter != null && toneFilter.isSmoothEnabled();
    }

    public boolean isToneLocked() {
        return toneFilter.isWhitenEnabled();
    }

    /**
     * These tone accessors store their values under different toneFilter levels: temperature as
     * sharpen, tint as ruddy, brightness as whiten, saturation as smooth and contrast as effect.
     * Setters do nothing and getters return 0 while toneFilter is null.
     */
    public void setTemperature(float value) {
        if(toneFilter != null) {
            toneFilter.setSharpenLevel(value);
        }
    }

    public float getTemperature() {
        return toneFilter != null ? toneFilter.getSharpenLevel() : 0;
    }

    public float getTint() {
        return toneFilter != null ? toneFilter.getRuddyLevel() : 0;
    }

    public void setTint(float value) {
        if(toneFilter != null) {
            toneFilter.setRuddyLevel(value);
        }
    }

    public void setBrightness(float value) {
        if(toneFilter != null) {
            toneFilter.setWhitenLevel(value);
        }
    }

    public float getBrightness() {
        return toneFilter != null ? toneFilter.getWhitenLevel() : 0;
    }

    public void setSaturation(float value) {
        if(toneFilter != null) {
            toneFilter.setSmoothLevel(value);
        }
    }

    public float getSaturation() {
        return toneFilter != null ? toneFilter.getSmoothLevel() : 0;
    }

    public float getContrast() {
        return toneFilter != null ? toneFilter.getEffectLevel() : 0;
    }

    public void setContrast(float value) {
        if(toneFilter != null) {
            toneFilter.setEffectLevel(value);
        }
    }

    public interface BitmapCallback {
        void onBitmap(Bitmap bitmap);
    }

    public interface BitmapPairCallback {
        void onPair(Bitmap bitmap, Bitmap bitmap2);
    }

    /**
     * When true, the frame runs effectFilter right after the capture callback. setZoom drives this
     * flag.
     */
    public boolean isMirrored() {
        return mirrored;
    }

    public void setMirrored(boolean mirrored) {
        this.mirrored = mirrored;
    }

    public MultiModeFilter getEffectFilter() {
        return effectFilter;
    }

    /**
     * The assignment happens inside the Runnable given to a(...). The bitmap is read after
     * filters2 and the mask pass, but before blend.
     */
    public void setPreviewCallback(final BitmapCallback callback) {
        a(new Runnable() {
            @Override
            public void run() {
                previewCallback = callback;
            }
        });
    }

    /**
     * This callback's bitmap is read before the mirrored effect, filters2, the mask and blend, so
     * it shows the image before those passes.
     */
    public void setCaptureCallback(final BitmapCallback callback) {
        a(new Runnable() {
            @Override
            public void run() {
                captureCallback = callback;
            }
        });
    }

    /**
     * Assigned directly, without a(...). The frame then delivers two bitmaps of the same frame:
     * one before the mirrored effect and filters2, one after the mask pass.
     */
    public void setExtraFilter(final BitmapPairCallback callback) {
        pairCallback = callback;
    }

    /**
     * Draws the texture into the sink set by setReadbackTarget.
     */
    private void applyDrawPass(int textureId, FloatBuffer vertices, FloatBuffer texCoords, MvpTransform transform) {
        textureSink.a(textureId, vertices, texCoords, transform);
    }

    private Bitmap captureBitmap(int textureId, FloatBuffer vertices, MvpTransform transform) {
        return captureBitmapRotated(textureId, vertices, transform, 0);
    }

    /**
     * Draws textureId into a temporary framebuffer and reads it back as an ARGB_8888 bitmap. It
     * returns null when the bitmap cannot be allocated, and callbacks then receive that null.
     * Every caller in this class passes rotation 0 through captureBitmap.
     */
    private Bitmap captureBitmapRotated(int textureId, FloatBuffer vertices, MvpTransform transform, int rotation) {
        int outputHeight;
        int outputWidth;
        FloatBuffer readbackCoords;
        float[] readbackValues;

        // For 90 and 270 the output swaps to A by z, and the rotation is offset by 180 degrees: 90
        // maps to ROTATION_270, and 270 maps to (270+180)%360 = 90. Any value other than 0, 90 or
        // 270 falls into the else branch and reads as ROTATION_180.
        if (rotation == 90 || rotation == 270) {
            readbackValues = TextureRotationUtil.getRotation(Rotation.fromInt((rotation + 180) % 360), false, false);
            outputWidth = this.A;
            outputHeight = this.z;
        } else {
            readbackValues = TextureRotationUtil.getRotation(rotation == 0 ? Rotation.NORMAL : Rotation.ROTATION_180, false, false);
            outputWidth = this.z;
            outputHeight = this.A;
        }
        readbackCoords = GlBufferUtils.toFloatBuffer(readbackValues);


        // The viewport must match the readback size, or glReadPixels would read a region that does
        // not match the drawn one.
        GLES20.glViewport(0, 0, outputWidth, outputHeight);

        // A new framebuffer is made and released on every call, so each readback costs one
        // allocation.
        OffscreenFramebuffer readbackFbo = new OffscreenFramebuffer();
        readbackFbo.setClearColor(F, G, H);
        readbackFbo.setSize(outputWidth, outputHeight);
        readbackFbo.clear();

        // The -1 second texture makes drawTransition draw only the given texture.
        drawFilter.drawTransition(textureId,  -1, vertices, readbackCoords, transform);

        // One int per pixel holds the four RGBA bytes; copyPixelsFromBuffer then takes them in
        // that byte order into the bitmap.
        IntBuffer pixelBuffer = IntBuffer.allocate(outputWidth * outputHeight);
        GLES20.glReadPixels(0, 0, outputWidth, outputHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);

        Bitmap result = null;
        // Allocation failures, including OutOfMemoryError, are swallowed so the frame continues;
        // the pixels are then dropped.
        try {
            result = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
        } catch(Exception | OutOfMemoryError e) {
        }
        if(null != result) {
            result.copyPixelsFromBuffer(pixelBuffer);
        }

        readbackFbo.getTexture();
        readbackFbo.release();

        // Restores the viewport to z by A, which the passes after this readback expect.
        GLES20.glViewport(0, 0, this.z, this.A);

        return result;
    }


    /**
     * A filter already in filters2 is ignored. A new one is set up with the current fields before
     * it is appended. rebuildFilterPasses wraps its own work in a further Runnable for a(...).
     */
    public void addFilter(final GPUImageFilter filter) {
        a(new Runnable() {
            @Override
            public void run() {
                if(!filters2.contains(filter)) {
                    filter.P();
                    filter.a(J, K, L);
                    filter.a(z, A);
                    filter.b(D, E);
                    filters2.add(filter);

                    addFilterAndTarget(filter, null);

                    rebuildFilterPasses();
                }

            }
        });
    }

    /**
     * Detaching first keeps at most one tempPass registered. It is sized z by A like the other
     * passes.
     */
    private void attachTempPass() {
        detachTempPass();
        tempPass = new OffscreenFramebuffer();
        tempPass.setClearColor(F, G, H);
        tempPass.setSize(z, A);
        addFilterAndTarget(null, tempPass);
    }

    /**
     * Releases and unregisters tempPass; the frame's overlay step runs only while tempPass is
     * non-null.
     */
    private void detachTempPass() {
        if(tempPass != null) {
            tempPass.release();
            removeFilterAndTarget(null, tempPass);
            tempPass = null;
        }
    }

    /**
     * Passing the effect already set does nothing. Otherwise the previous effect gets Q(), and the
     * new one gets its setup calls before it becomes currentEffect. The frame then draws it after
     * the overlay filter and reads its output through getLastResult().
     */
    public void setCurrentEffect(final MappingFilterGroup effect) {
        a(new Runnable() {
            @Override
            public void run() {
                if(currentEffect != effect) {
                    if(currentEffect != null) {
                        currentEffect.Q();
                    }

                    effect.P();
                    effect.a(z, A);
                    effect.b(D, E);
                    effect.a(J, K, L);

                    currentEffect = effect;

                    addFilterAndTarget(currentEffect, null);
                }
            }
        });
    }

    /**
     * Unregisters the effect, calls Q() on it and nulls the field, so the frame skips the effect
     * step.
     */
    public void clearCurrentEffect() {
        a(new Runnable() {
            @Override
            public void run() {
                if(currentEffect != null) {
                    removeFilterAndTarget(currentEffect, null);
                    currentEffect.Q();

                    currentEffect = null;
                }
            }
        });
    }

    /**
     * Same replace pattern as setCurrentEffect. In the frame, this filter runs right after
     * toneFilter and gets both coordinate buffers.
     */
    public void setExtraFilter(final MaskedBlurFilter filter) {
        a(new Runnable() {
            @Override
            public void run() {
                if(extraFilter != filter) {
                    if(extraFilter != null) {
                        extraFilter.Q();
                    }

                    filter.P();
                    filter.a(z, A);
                    filter.b(D, E);
                    filter.a(J, K, L);

                    extraFilter = filter;

                    addFilterAndTarget(extraFilter, null);
                }
            }
        });
    }

    public void clearExtraFilter() {
        a(new Runnable() {
            @Override
            public void run() {
                if(extraFilter != null) {
                    removeFilterAndTarget(extraFilter, null);

                    extraFilter.Q();

                    extraFilter = null;
                }
            }
        });
    }

    /**
     * The list is copied on the caller's thread, so later changes to filterList don't affect what
     * the Runnable adds. Duplicates are skipped, and the passes are rebuilt once after the loop
     * rather than once per filter.
     */
    public void addFilters(List<GPUImageFilter> filterList) {
        final List<GPUImageFilter> snapshot = new ArrayList<>(filterList);

        a(new Runnable() {
            @Override
            public void run() {
                for (GPUImageFilter filter : snapshot) {
                    if(!filters2.contains(filter)) {
                        filter.P();
                        filter.a(z, A);
                        filter.b(D, E);
                        filter.a(J, K, L);

                        filters2.add(filter);
                        addFilterAndTarget(filter, null);
                    }
                }

                rebuildFilterPasses();
            }
        });
    }

    /**
     * Duplicates are skipped. tempPass is attached again even when nothing new was added, which
     * discards the previous tempPass.
     */
    public void addOverlayFilters(List<GPUImageFilter> filterList) {
        final List<GPUImageFilter> snapshot = new ArrayList<>(filterList);

        a(new Runnable() {
            @Override
            public void run() {
                for (GPUImageFilter filter : snapshot) {
                    if(!overlayFilters.contains(filter)) {
                        filter.P();
                        filter.a(z, A);
                        filter.b(D, E);
                        filter.a(J, K, L);

                        overlayFilters.add(filter);
                        addFilterAndTarget(filter, null);
                    }
                }

                attachTempPass();
            }
        });
    }

    /**
     * maskPass is created once and reused by later mask filters; only maskFilter is replaced.
     */
    public void setMaskFilter(final ImageOverlayFilter filter) {
        a(new Runnable() {
            @Override
            public void run() {
                filter.P();
                filter.a(z, A);

                maskFilter = filter;

                if(maskPass == null) {
                    maskPass = new OffscreenFramebuffer();
                    maskPass.setClearColor(F, G, H);
                    maskPass.setSize(z, A);
                }

                addFilterAndTarget(maskFilter, maskPass);
            }
        });
    }

    /**
     * Follows the same pattern as setMaskFilter. blendPass is created once and then reused.
     */
    public void setBlendFilter(final ImageOverlayFilter filter) {
        a(new Runnable() {
            @Override
            public void run() {
                filter.P();
                filter.a(z, A);

                blendFilter = filter;

                if(blendPass == null) {
                    blendPass = new OffscreenFramebuffer();
                    blendPass.setClearColor(F, G, H);
                    blendPass.setSize(z, A);
                }

                addFilterAndTarget(blendFilter, blendPass);
            }
        });
    }

    /**
     * Only filters already present are removed, with Q() called first. The framebuffers are then
     * rebuilt, so filterPasses matches the shorter list.
     */
    public void removeFilter(final GPUImageFilter filter) {
        a(new Runnable() {
            @Override
            public void run() {
                if(filters2.contains(filter)) {
                    filter.Q();
                    filters2.remove(filter);

                    removeFilterAndTarget(filter, null);

                    rebuildFilterPasses();
                }

            }
        });
    }

    /**
     * Filters not in filters2 are skipped. The passes are rebuilt once after the whole list is
     * processed.
     */
    public void removeFilters(List<GPUImageFilter> filterList) {
        final List<GPUImageFilter> snapshot = new ArrayList<>(filterList);

        a(new Runnable() {
            @Override
            public void run() {
                for (GPUImageFilter filter : snapshot) {
                    if(filters2.contains(filter)) {
                        filter.Q();
                        filters2.remove(filter);

                        removeFilterAndTarget(filter, null);
                    }
                }

                rebuildFilterPasses();
            }
        });
    }

    /**
     * tempPass is detached after removal whether or not overlays remain. Overlays left in the list
     * are not drawn again until addOverlayFilters attaches a new tempPass.
     */
    public void removeOverlayFilters(List<GPUImageFilter> filterList) {
        final List<GPUImageFilter> snapshot = new ArrayList<>(filterList);

        a(new Runnable() {
            @Override
            public void run() {
                for (GPUImageFilter filter : snapshot) {
                    if(overlayFilters.contains(filter)) {
                        filter.Q();
                        overlayFilters.remove(filter);

                        removeFilterAndTarget(filter, null);
                    }
                }

                detachTempPass();
            }
        });
    }


    /**
     * Each overlay is cast to BlendableFilter, so every entry in overlayFilters must be one, or
     * this throws ClassCastException. This method calls pause() on each.
     */
    public void startAnimations() {
        a(new Runnable() {
            @Override
            public void run() {
                if(!overlayFilters.isEmpty()) {
                    for (GPUImageFilter filter : overlayFilters) {
                        ((BlendableFilter) filter).pause();
                    }
                }
            }
        });
    }

    /**
     * Same cast rule as startAnimations; this method calls resume() on each overlay.
     */
    public void stopAnimations() {
        a(new Runnable() {
            @Override
            public void run() {
                if(!overlayFilters.isEmpty()) {
                    for (GPUImageFilter filter : overlayFilters) {
                        ((BlendableFilter) filter).resume();
                    }
                }
            }
        });
    }

    /**
     * Marks the current preview filter dirty; it does nothing before replacePreviewFilter has
     * created one.
     */
    public void refreshPreviewFilter() {
        a(new Runnable() {
            @Override
            public void run() {
                if(previewFilter != null) {
                    previewFilter.markDirty();
                }
            }
        });
    }

    /**
     * Ignored while an overlay filter is already installed, so clearOverlayFilter must run before
     * a different one can be set. A new overlayPass is created each time.
     */
    public void setOverlayFilter(final GPUImageFilter filter) {
        a(new Runnable() {
            @Override
            public void run() {
                if(overlayFilter == null) {
                    filter.P();
                    filter.a(z, A);

                    overlayFilter = filter;

                    overlayPass = new OffscreenFramebuffer();
                    overlayPass.setClearColor(F, G, H);
                    overlayPass.setSize(z, A);

                    addFilterAndTarget(overlayFilter, overlayPass);
                }
            }
        });
    }

    /**
     * Unregisters, releases and nulls both the filter and its framebuffer together, so a later
     * setOverlayFilter starts fresh.
     */
    public void clearOverlayFilter() {
        a(new Runnable() {
            @Override
            public void run() {
                if(overlayFilter != null) {
                    removeFilterAndTarget(overlayFilter, overlayPass);

                    overlayFilter.Q();
                    overlayFilter = null;

                    overlayPass.release();
                    overlayPass = null;
                }
            }
        });
    }

    @Override
    public void a() {
        super.a();

        textureCoords = GlBufferUtils.toFloatBuffer(TextureRotationUtil.getRotation(Rotation.NORMAL, false, true));
    }

    /**
     * Rebuilds the vertex buffer on each size change, so the aspect ratio follows the new width
     * and height.
     */
    @Override
    public void a(int width, int height) {
        super.a(width, height);

        updateVertices(width, height);
    }

    /**
     * Example for width 1080 and height 1920: ratio 0.5625 gives x from -0.5625 to 0.5625 and y
     * from -1 to 1. In PREVIEWING or TAKE_PICTURE mode x runs ±0.590625 and y ±1.05.
     */
    private void updateVertices(int width, int height) {
        float ratio1 = (float) width / height;

        // Preview and still capture are drawn slightly enlarged
        float[] cubeData = (RenderMode.PREVIEWING != I && RenderMode.TAKE_PICTURE != I) ?
                new float[]{
                        -1.0f * ratio1, -1.0f,
                        1.0f * ratio1, -1.0f,
                        -1.0f * ratio1, 1.0f,
                        1.0f * ratio1, 1.0f,
                } :
                new float[]{
                        -1.05f * ratio1, -1.05f,
                        1.05f * ratio1, -1.05f,
                        -1.05f * ratio1, 1.05f,
                        1.05f * ratio1, 1.05f,
                };

        // The direct buffer is allocated once for the 8 floats (32 bytes) and refilled on later
        // calls.
        if (flipCoords == null) {
            flipCoords = ByteBuffer.allocateDirect(cubeData.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        }

        flipCoords.clear();
        flipCoords.put(cubeData).position(0);
    }

    public CameraRenderer(RenderMode type) {
        I = type;

        if(RenderMode.VIDEO == I) {
            videoFilter = new jp.co.cyberagent.android.gpuimage.GPUImageExternalTextureFilter();
            addSubFilter(videoFilter);
        }

        mainPass = new OffscreenFramebuffer();

        addTarget(mainPass);

        baseFilter = new GPUImageFilter();
        effectFilter = new MultiModeFilter();
        adjustFilter = new com.alterel.xcamera.filter.beauty.BeautyFilterGroup();
        drawFilter = new TransitionFilter();

        addFilterAndTarget(baseFilter, null);
        addFilterAndTarget(effectFilter, null);
        addFilterAndTarget(adjustFilter, null);
        addFilterAndTarget(drawFilter, null);

        bufferStore = new CaptureQueue();

        sharpenFilter = new BrightnessFilter(0f);
        sharpenPass = new OffscreenFramebuffer();
        sharpenPass.setClearColor(F, G, H);

        addFilterAndTarget(sharpenFilter, sharpenPass);

        toneFilter = new BeautyFilterGroup();
        addFilterAndTarget(toneFilter, null);


    }

    /**
     * Draws the frame source into mainPass according to mode and returns mainPass's texture.
     * PREVIEWING ignores the texture argument and draws the YUV data pushed through
     * pushPreviewData. That mode needs previewFilter to exist, which replacePreviewFilter
     * provides.
     */
    private int drawFilterPass(int texture, FloatBuffer vertices, FloatBuffer texCoords, MvpTransform transform) {
        int result = texture;

        mainPass.clear();
        switch (I) {
            case DEFAULT:
                baseFilter.a(texture, vertices, texCoords, transform);
                break;

            case PREVIEWING:
                previewFilter.drawFrame(vertices, texCoords, transform);

                break;

            case VIDEO:
                videoFilter.a(texture, vertices, texCoords, transform);

                break;

            case TAKE_PICTURE:
                baseFilter.a(texture, vertices, texCoords, transform);

                break;
        }

        result = mainPass.getTexture();

        return result;
    }

    /**
     * R() runs before the -1 check, so it happens even for frames that are dropped. After the
     * source pass, each stage takes baseTex and replaces it with its own output, so the order of
     * the blocks below is the order of the passes.
     */
    @Override
    public void a(int texture, FloatBuffer vertices, FloatBuffer texCoords, MvpTransform transform) {
        this.R();

        if (-1 == texture) {
            return;
        }

        int result = drawFilterPass(texture, vertices, texCoords, transform);
        int baseTex = result;
        if(toneFilter != null) {
            toneFilter.a(baseTex, vertices, textureCoords, transform);
            baseTex = toneFilter.getOutputTexture();
        }

        if(extraFilter != null) {
            // The masked blur gets both this class's textureCoords and the incoming texCoords.
            extraFilter.renderWithMask(baseTex, vertices, textureCoords, texCoords, transform);
            baseTex = extraFilter.getOutputTexture();
        }
        //锐化
        if (0.0f != sharpenLevel) {
            sharpenPass.clear();
            sharpenFilter.a(baseTex, vertices, textureCoords, transform);
            baseTex = sharpenPass.getTexture();
        }
        //美颜
        adjustFilter.a(baseTex, vertices, textureCoords, transform);

        baseTex = adjustFilter.getOutputTexture();

        if(overlayFilter != null) {
            overlayPass.clear();
            overlayFilter.a(baseTex, vertices, textureCoords, transform);
            baseTex = overlayPass.getTexture();
        }

        if(currentEffect != null) {
            currentEffect.a(baseTex, vertices, textureCoords, transform);
            baseTex = currentEffect.getLastResult();
        }
        int overlayCount = overlayFilters.size();

        // baseFilter first copies the current image into tempPass. Each overlay then draws over it
        // from the same baseTex with the incoming texCoords, so the overlays stack in list order
        // into one texture.
        if(tempPass != null && overlayCount > 0) {
            tempPass.clear();

            baseFilter.a(baseTex, vertices, textureCoords, transform);

            for (int i=0; i<overlayCount; i++) {
                overlayFilters.get(i).a(baseTex, vertices, texCoords, transform);
            }

            baseTex = tempPass.getTexture();
        }

        // Whether a pair is pending is read once here. The first half is taken now, and the second
        // half is taken after the mask pass.
        boolean isExtraActive = pairCallback != null;

        Bitmap extraBitmap1 = isExtraActive ? captureBitmap(baseTex, flipCoords, transform) : null;

        boolean isActive = captureCallback != null;

        if(isActive) {
            Bitmap bmp = captureBitmap(baseTex, flipCoords, transform);

            captureCallback.onBitmap(bmp);
            captureCallback = null;
        }

        if(mirrored) {
            effectFilter.a(baseTex, vertices, textureCoords, transform);

            baseTex = effectFilter.getOutputTextureId();
        }

        // j advances only for filters that use a framebuffer. For filters2 = [plain, mapping,
        // plain], the first uses filterPasses[0], the mapping group supplies its own result, and
        // the third uses filterPasses[1].
        int j = 0;

        for (int i=0; i<filters2.size(); i++) {
            GPUImageFilter filter = filters2.get(i);

            if(filter instanceof MappingFilterGroup) {
                filter.a(baseTex, vertices, textureCoords, transform);
                baseTex = ((MappingFilterGroup) filter).getLastResult();

                continue;
            }

            OffscreenFramebuffer fbo = filterPasses.get(j);

            fbo.clear();

            filter.a(baseTex, vertices, textureCoords, transform);

            baseTex = fbo.getTexture();

            j++;
        }

        // baseFilter copies the image into maskPass before maskFilter draws, so the mask is drawn
        // over the current frame rather than over a cleared target.
        if(maskFilter != null) {
            maskPass.clear();

            baseFilter.a(baseTex, vertices, textureCoords, transform);
            maskFilter.a(baseTex, vertices, textureCoords, transform);

            baseTex = maskPass.getTexture();
        }

        boolean isActive1 = previewCallback != null;

        if(isActive1) {
            Bitmap bmp = captureBitmap(baseTex, flipCoords, transform);

            previewCallback.onBitmap(bmp);
            previewCallback = null;
        }

        if(isExtraActive) {
            Bitmap extraBitmap2 = captureBitmap(baseTex, flipCoords, transform);

            pairCallback.onPair(extraBitmap1, extraBitmap2);
            pairCallback = null;
        }

        // Blend runs after every bitmap callback, so no readback includes it; it does reach the
        // texture sink, the recording lock and the screen.
        if(blendFilter != null) {
            blendPass.clear();

            baseFilter.a(baseTex, vertices, textureCoords, transform);
            blendFilter.a(baseTex, vertices, textureCoords, transform);

            baseTex = blendPass.getTexture();
        }

        // setReadbackTarget leaves textureSinkReady false, so every frame sends baseTex to the
        // sink. After resumeReadback sets it true, the next frame calls a() on the sink and drops
        // it.
        if(textureSink != null) {
            if(textureSinkReady) {
                textureSink.a();
                textureSink = null;
            }else {
                applyDrawPass(baseTex, flipCoords, textureCoords, transform);
            }
        }

        // The first frame after recording turns on is copied into lockPass once. Later frames show
        // that copy until stopRecording or unfreezeRecording resets lockTextureId to -1.
        if(recording) {
            if(lockPass == null) {
                lockPass = new OffscreenFramebuffer();
                lockPass.setClearColor(F, G, H);
                lockPass. setSize(z, A);
            }

            if(-1 == lockTextureId) {
                lockPass.clear();

                baseFilter.a(baseTex, vertices, textureCoords, transform);

                lockTextureId = lockPass.getTexture();
            }

            baseTex = lockTextureId;
        }

        // The passes above run at z by A; the final draw switches to D by E only when they differ.
        if (this.z != this.D || this.A != this.E) {
            GLES20.glViewport(0, 0, this.D, this.E);
        }

        // The incoming source texture goes along as the transition's second texture.
        drawCached(baseTex, texture, flipCoords, transform);

    }

    /**
     * Once cachedFrame exists, it replaces the incoming transform on every frame, even with no
     * pending request, until releaseCachedFrame drops it. While requests are pending, b() and c()
     * bracket processing and drawing.
     */
    private void drawCached(int baseTex, int texture, FloatBuffer vertices, MvpTransform transform) {
        if(bufferStore.hasPending()) {
            if (cachedFrame == null) {
                // The transform is taken only once, so later requests reuse it until
                // releaseCachedFrame.
                cachedFrame = transform.a();
            }

            cachedFrame.b();
            // Requests are processed between b() and c(), before the transition draw of this
            // frame.
            bufferStore.process(cachedFrame);

            drawFilter.drawTransition(baseTex, texture, vertices, textureCoords, cachedFrame);

            cachedFrame.c();
        } else {
            drawFilter.drawTransition(baseTex, texture, vertices, textureCoords, (cachedFrame == null) ? transform : cachedFrame);
        }
    }

    /**
     * After the base class handles the change, the same rotation and flips are passed to the face
     * detection singleton.
     */
    @Override
    public void onRotationChanged(Rotation rotation, boolean flipH, boolean flipV) {
        super.onRotationChanged(rotation, flipH, flipV);

        FaceDetectManager.getInstance().setCameraInfo(rotation, flipH, flipV);
    }

    /**
     * Holds the last format value passed in; -9999 ensures the first call in PREVIEWING mode
     * always creates a preview filter.
     */
    private int lastOrientation = -9999;

    /**
     * Only PREVIEWING mode reacts. A new format replaces the preview filter, and the same format
     * just passes the new sizes to the existing one.
     */
    @Override
    public void a(int width, int height, int format) {
        super.a(width, height, format);

        if (RenderMode.PREVIEWING == I) {
            if(lastOrientation != format) {
                lastOrientation = format;

                replacePreviewFilter(width, height, format);
            } else {
                if(previewFilter != null) {
                    previewFilter.a(width, height, format);
                }
            }
        }
    }

    /**
     * YV12 gets the planar filter; every other format code gets the semi-planar one. The old
     * filter gets Q() and is unregistered before its replacement is set up and registered.
     */
    private void replacePreviewFilter(final int width, final int height, final int format) {
        a(new Runnable() {
            @Override
            public void run() {
                if(previewFilter != null) {
                    previewFilter.Q();

                    removeFilterAndTarget(previewFilter, null);
                }

                switch (format) {
                    case ImageFormat.YV12:{
                        previewFilter = new YuvPlanarFilter();

                        break;
                    }
                    default: {
                        previewFilter = new YuvSemiPlanarFilter();

                        break;
                    }
                }

                previewFilter.P();
                previewFilter.a(z, A);
                previewFilter.a(width, height, format);

                addFilterAndTarget(previewFilter, null);
            }
        });
    }

    /**
     * Unregisters each framebuffer after releasing it; the caller clears the list afterwards.
     */
    private void releaseFilterPasses() {
        if (filterPasses != null) {
            for (OffscreenFramebuffer fbo : filterPasses) {
                fbo.release();
                removeFilterAndTarget(null, fbo);
            }
        }
    }

    /**
     * Creates one framebuffer per filters2 entry, MappingFilterGroup entries included, each sized
     * z by A.
     */
    private void rebuildFilterPasses() {
        a(new Runnable() {
            @Override
            public void run() {
                releaseFilterPasses();

                filterPasses.clear();

                int size = filters2.size();

                for(int i=0; i<size; i++) {
                    OffscreenFramebuffer fbo = new OffscreenFramebuffer();

                    fbo.setClearColor(F, G, H);
                    fbo.setSize(z, A);

                    filterPasses.add(fbo);
                    addFilterAndTarget(null, fbo);
                }
            }
        });
    }

    /**
     * 0 turns the mirrored effect pass off and leaves effectFilter's intensity unchanged. Any
     * other value, negative included, turns the pass on and sets it as the intensity.
     */
    public void setZoom(float value) {
        zoomRatio = value;

        if(0f == value) {
            setMirrored(false);
        } else {
            setMirrored(true);
            effectFilter.setIntensity(value);
        }
    }

    public float getZoom() {
        return zoomRatio;
    }

    public interface FloatCallback {
        void onValue(float value);
    }

    /**
     * Only values above 0 count as active, so a negative level reads as inactive while still being
     * sent to adjustFilter as the soften level.
     */
    public void setSmoothness(float value) {
        smoothnessActive = value > 0.0f;

        if(floatCallback != null) {
            floatCallback.onValue(value);
        }

        adjustFilter.setSoftenLevel(value);
    }

    public float getSmoothness() {
        return adjustFilter != null ? adjustFilter.getSoftenLevel() : 0;
    }

    /**
     * Radiance is stored as adjustFilter's sharpen level, clarity as its brightness level and
     * detail as its smooth level; active flags follow the same above-zero rule.
     */
    public void setRadiance(float value) {
        radianceActive = value > 0.0f;

        adjustFilter.setSharpenLevel(value);
    }

    public float getRadiance() {
        return adjustFilter != null ? adjustFilter.getSharpenLevel() : 0;
    }

    public void setClarity(float value) {
        clarityActive = value > 0.0f;

        adjustFilter.setBrightnessLevel(value);
    }

    public float getClarity() {
        return adjustFilter != null ? adjustFilter.getBrightnessLevel() : 0;
    }

    public void setDetail(float value) {
        detailActive = value > 0.0f;

        adjustFilter.setSmoothLevel(value);
    }

    public float getDetail() {
        return adjustFilter != null ? adjustFilter.getSmoothLevel() : 0;
    }

    public boolean isDetailActive() {
        return detailActive;
    }

    public boolean isClarityActive() {
        return clarityActive;
    }

    public boolean isSmoothnessActive() {
        return smoothnessActive;
    }

    public boolean isRadianceActive() {
        return radianceActive;
    }

    /**
     * Beauty switched off: every beauty level to 0.
     */
    public void disableBeauty() {
        // setZoom(0f) also switches the mirrored effect pass off, on top of zeroing every adjust
        // and tone level.
        setZoom(0f);
        setSmoothness(0f);
        setRadiance(0f);
        setClarity(0f);
        setDetail(0f);
        setBrightness(0f);
        setSaturation(0f);
        setTemperature(0f);
        setTint(0f);
        setContrast(0f);
    }

    // Beauty levels by type, each on the renderer parameter that carries it.
    public void setBeauty(float value) {
        setZoom(value);
    }

    public float getBeauty() {
        return getZoom();
    }

    /**
     * Example chain: setBigEye(0.4f) calls setRadiance, which marks radiance active and sets
     * adjustFilter's sharpen level to 0.4. The other face setters follow the same pattern: thin
     * nose to clarity, top nose to detail, pouch to brightness, blusher to saturation, light eye
     * to temperature, white tooth to tint and lipstick to contrast.
     */
    public void setThinFace(float value) {
        setSmoothness(value);
    }

    public float getThinFace() {
        return getSmoothness();
    }

    public void setBigEye(float value) {
        setRadiance(value);
    }

    public float getBigEye() {
        return getRadiance();
    }

    public void setThinNose(float value) {
        setClarity(value);
    }

    public float getThinNose() {
        return getClarity();
    }

    public void setTopNose(float value) {
        setDetail(value);
    }

    public float getTopNose() {
        return getDetail();
    }

    public void setRemovePouch(float value) {
        setBrightness(value);
    }

    public float getRemovePouch() {
        return getBrightness();
    }

    public void setBlusher(float value) {
        setSaturation(value);
    }

    public float getBlusher() {
        return getSaturation();
    }

    public void setLightEye(float value) {
        setTemperature(value);
    }

    public float getLightEye() {
        return getTemperature();
    }

    public void setWhiteTooth(float value) {
        setTint(value);
    }

    public float getWhiteTooth() {
        return getTint();
    }

    public void setLipStick(float value) {
        setContrast(value);
    }

    public float getLipStick() {
        return getContrast();
    }

    /**
     * The flag changes inside the Runnable, while the effect's frozen time and the overlay
     * animation switch are set at once on the calling thread.
     */
    public void startRecording() {
        if(!recording) {
            a(new Runnable() {
                @Override
                public void run() {
                    recording = true;
                }
            });

            if (currentEffect != null) {
                currentEffect.setFreezeTime(true);
            }

            setOverlaysEnabled(true);
        }
    }

    /**
     * The locked frame is released and lockTextureId goes back to -1, so the next recording
     * captures a new frame.
     */
    public void stopRecording() {
        if(recording) {
            a(new Runnable() {
                @Override
                public void run() {
                    recording = false;

                    if (lockPass != null) {
                        lockPass.release();
                        lockPass = null;

                        lockTextureId = -1;
                    }
                }
            });

            if (currentEffect != null) {
                currentEffect.setFreezeTime(false);
            }

            setOverlaysEnabled(false);
        }
    }

    /**
     * textureSinkReady goes false so frames start reaching the sink. On API 17 and above, the sink
     * is given the EGL context that is current when the Runnable runs.
     */
    public void setReadbackTarget(final jp.co.cyberagent.android.gpuimage.GPUImageRenderer.f callback) {
        a(new Runnable() {
            @Override
            public void run() {
                textureSink = callback;
                textureSinkReady = false;

                if(  textureSink != null && Build.VERSION.SDK_INT >= 17  ) {
                    textureSink.a(EGL14.eglGetCurrentContext());
                }
            }
        });
    }


    public void resumeReadback() {
        a(new Runnable() {
            @Override
            public void run() {
                textureSinkReady = true;
            }
        });
    }

    /**
     * Called directly, without a(...). Data is dropped while frozen or before any preview filter
     * exists.
     */
    public void pushPreviewData(byte[] data, int width, int height) {
        if( previewFilter != null && !frozen ) {
            previewFilter.updateFrame(data, width, height);
        }
    }

    /**
     * The request records z and A at enqueue time. drawCached processes it on a later frame, after
     * which cachedFrame replaces the incoming transform until releaseCachedFrame.
     */
    public void queueFrame(final int frameWidth, final int frameHeight, final CaptureQueue.RenderCallback callback) {
        CaptureQueue.Request request = new CaptureQueue.Request();

        request.frameWidth = frameWidth;
        request.frameHeight = frameHeight;
        request.callback = callback;
        request.viewWidth = z;
        request.viewHeight = A;

        bufferStore.enqueue(request);
    }

    /**
     * Returns the cached transform to bufferStore and clears it, so frames go back to using the
     * incoming transform.
     */
    public void releaseCachedFrame() {
        a(new Runnable() {
            @Override
            public void run() {
                if (cachedFrame != null) {
                    bufferStore.release(cachedFrame);
                    cachedFrame = null;
                }
            }
        });
    }

    @Override
    public void a(float RValue, float GValue, float BValue) {
        super.a(RValue, GValue, BValue);
    }

    /**
     * Any non-zero level turns the sharpen pass on; the same value is set as sharpenFilter's
     * brightness.
     */
    public void setSharpenLevel(float value) {
        sharpenLevel = value;

        sharpenFilter.setBrightness(value);
    }

    public void startEffect() {
        if(currentEffect != null) {
            currentEffect.resumeEffects();
        }
    }

    public void stopEffect() {
        if(currentEffect != null) {
            currentEffect.pauseEffects();
        }
    }

    /**
     * Every overlay must be a BlendableFilter, as the cast shows.
     */
    public void setOverlaysEnabled(final boolean enabled) {
        a(new Runnable() {
            @Override
            public void run() {
                for (GPUImageFilter filter : overlayFilters) {
                    ((BlendableFilter) filter).setAnimating(enabled);
                }
            }
        });
    }

    /**
     * On the GL thread: pause and resume are the stop and start animation hooks, release
     * destroys the chain.
     */
    public void pause() {
        c_();
    }

    public void resume() {
        d_();
    }

    public void release() {
        Q();
    }

    /**
     * The listener is set before the transition starts.
     */
    public void setRotation(TransitionFilter.TransitionListener listener) {
        drawFilter.setListener(listener);
        drawFilter.startTransition();
    }

    public void resetRotation() {
        drawFilter.setProgress(0f);
    }

    public void setFullRotation() {
        drawFilter.setProgress(1.001f);
    }

    /**
     * Unlike startRecording, both flags are set directly on the calling thread. frozen also stops
     * pushPreviewData, so the locked frame and the preview source stop changing together.
     */
    public void freezeRecording() {
        this.frozen = true;
        this.recording = true;

        if (currentEffect != null) {
            currentEffect.setFreezeTime(true);
        }

        setOverlaysEnabled(true);
    }

    /**
     * Clears both flags and releases lockPass directly on the calling thread, without a(...).
     * lockTextureId goes back to -1 so the next recording locks a fresh frame.
     */
    public void unfreezeRecording() {
        this.frozen = false;
        this.recording = false;

        if (lockPass != null) {
            lockPass.release();
            lockPass = null;

            lockTextureId = -1;
        }

        if (currentEffect != null) {
            currentEffect.setFreezeTime(false);
        }

        setOverlaysEnabled(false);
    }
}
