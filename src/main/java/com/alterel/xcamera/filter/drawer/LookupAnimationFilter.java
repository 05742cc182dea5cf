/*
 * Plays an animated face-replacement sticker over a LUT-graded camera image. updateConfig queues
 * releaseLuts and then loadLut. loadLut reads the first 16:9 layout: background size, extend
 * values, one AlphaMaskFilter per face mask and one MultiTextureRenderer per animation frame. It
 * then loads the lookup image. setFaceData turns the first face's contour into texture buffers and
 * sets enabled. drawFrame applies the lookup filter, then draws the current animation frame and
 * each mask layer, sampling the graded texture at the face contour, or passes the image through
 * unchanged. It advances frameIndex when a frame's interval expires. Output size changes rescale
 * frame geometry, the overlay coordinates and both framebuffers.
 */
package com.alterel.xcamera.filter.drawer;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.text.TextUtils;

import com.alterel.xcamera.facedetect.FaceLandmarks;
import com.alterel.xcamera.effect.frame.FileFrameProvider;
import com.alterel.xcamera.effect.frame.FrameManager;
import com.alterel.xcamera.grid.EffectPipeline;
import com.alterel.xcamera.filter.group.FilterCallback;
import com.alterel.xcamera.effect.render.MultiTextureRenderer;
import com.alterel.xcamera.sticker.Layout;
import com.alterel.xcamera.sticker.Material;
import com.alterel.xcamera.sticker.ReplaceFaceConfig;
import com.alterel.xcamera.sticker.Sticker;
import com.alterel.xcamera.filter.AlphaMaskFilter;
import com.alterel.xcamera.filter.OffscreenFramebuffer;
import com.alterel.xcamera.util2.GlBufferUtils;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.Rotation;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageLookupFilter;
import jp.co.cyberagent.android.gpuimage.b.MvpTransform;

public class LookupAnimationFilter extends BaseDrawer {
    /**
     * True only while setFaceData has a first face; drawFrame draws the animation only when this
     * is set.
     */
    private boolean enabled = false;

    /**
     * 遮罩图层滤镜
     */
    private List<AlphaMaskFilter> layers = new ArrayList<>();
    /**
     * lutDepth, insetX, insetY and zoom hold the replace-face extend values in the order read in
     * loadLut. They are passed unchanged to getContourPoints for each face update.
     */
    private float lutDepth;
    private float insetX;
    private float insetY;
    /**
     * 遮罩图层数量
     */
    private int lutCount;
    private float lutHeight;
    private float lutWidth;
    /**
     * 每一帧的渲染数据
     */
    private List<MultiTextureRenderer> lutFrames = new ArrayList<>();
    /**
     * Index into lutFrames of the frame being shown. It wraps with modulo in drawFrame and is
     * reset to 0 by releaseLuts.
     */
    private int frameIndex = 0;
    private float zoom;

    /**
     * 绘制LUT滤镜
     */
    private GPUImageLookupFilter lookupFilter = new GPUImageLookupFilter();
    /**
     * LUT滤镜的输出缓冲
     */
    private OffscreenFramebuffer beforeFilter;
    /**
     * 最终输出缓冲
     */
    private OffscreenFramebuffer afterFilter;
    /**
     * 帧图片按CENTER_CROP缩放后的纹理坐标
     */
    private FloatBuffer overlayBuffer;
    /**
     * 人脸轮廓坐标
     */
    private FloatBuffer textureBuffer2;
    private FloatBuffer flippedTextureBuffer; // 由textureBuffer2的坐标变换得到
    private FilterCallback callback;

    public LookupAnimationFilter(EffectPipeline pipeline, GPUImageFilter drawer) {
        super(pipeline, drawer);
        addSubFilter(lookupFilter);

        beforeFilter = new OffscreenFramebuffer();
        afterFilter = new OffscreenFramebuffer();
    }

    /**
     * Release and reload are queued together so the old mask filters and frame textures are
     * removed before new ones are added. Without releaseLuts first, layers would keep growing with
     * each config.
     */
    @Override
    public boolean updateConfig(final Sticker config, final FrameManager frameSource, final String configPath) {
        boolean ret = super.updateConfig(config, frameSource, configPath);

        runOnDraw(new Runnable() {
            @Override
            public void run() {
                releaseLuts();
                loadLut(config, frameSource, configPath);
            }
        });
        return ret;
    }

    /**
     * Frames loaded before the size was known skipped applyTransform and createOverlayBuffer. This
     * is where they receive their geometry.
     */
    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);

        resizeLuts(width, height);
        createOverlayBuffer(width, height);

        if (beforeFilter != null) {
            beforeFilter.setSize(width, height);
        }
        if (afterFilter != null) {
            afterFilter.setSize(width, height);
        }
    }

    /**
     * Only the first layout whose aspect ratio is "16_9" (any case) and only its first material
     * are used. The method quietly returns when either is missing.
     */
    private void loadLut(Sticker config, FrameManager frameSource, String configPath) {
        Layout[] layouts = config.getMappings();
        if (layouts == null) return;

        Layout targetMapping = null;
        // 查找16:9比例的布局
        for (Layout mapping : layouts) {
            String currentAspect = mapping.getAspectRatio();
            if ("16_9".equalsIgnoreCase(currentAspect)) {
                targetMapping = mapping;
                break;
            }
        }
        if (targetMapping == null) return;

        Material[] resources = targetMapping.getResources();
        if (resources == null || resources.length <= 0) {
            return;
        }

        // 取第1组资源
        Material firstData = resources[0];

        ReplaceFaceConfig replaceFace = firstData.getReplaceFace();
        lutWidth = replaceFace.getBgWidth();
        lutHeight = replaceFace.getBgHeight();
        lutDepth = replaceFace.getLeftExtend();
        insetX = replaceFace.getRightExtend();
        insetY = replaceFace.getTopExtend();
        zoom = replaceFace.getBottomExtend();

        // 遮罩贴图，加入到滤镜组中用于渲染
        ReplaceFaceConfig.FaceMask[] masks = replaceFace.getFaces();
        // Each mask adds one AlphaMaskFilter to the group and to layers in the same order, so
        // layer i, masks[i] and frame slot i always refer to the same mask.
        lutCount = masks.length;
        for (int i = 0; i < lutCount; ++i) {
            ReplaceFaceConfig.FaceMask mask = masks[i];
            Bitmap bitmap = FileFrameProvider.decodeFile(configPath + mask.getMask());
            float maskWidth = mask.getMaskWidth();
            float maskHeight = mask.getMaskHeight();
            float[] maskPoints = mask.getMaskCoords();

            // 拷贝一份坐标
            float[] dstFrames = new float[maskPoints.length];
            System.arraycopy(maskPoints, 0, dstFrames, 0, maskPoints.length);

            AlphaMaskFilter filter = new AlphaMaskFilter();
            addFilter(filter);
            layers.add(filter);

            filter.a(bitmap);
            filter.updateMask(dstFrames, maskWidth, maskHeight);
        }

        // 逐帧数据
        int frameCount = firstData.getFrameCount();
        int interval = firstData.getFrameDuration();
        for (int idx = 0; idx < frameCount; ++idx) {
            MultiTextureRenderer frame = new MultiTextureRenderer(lutCount);
            frame.setOffset(lutWidth, lutHeight);
            frame.setName(frameSource.getPrimaryFramePath(0, idx));
            frame.setInterval(interval);
            lutFrames.add(frame);
            for (int i = 0; i < lutCount; ++i) {
                ReplaceFaceConfig.FaceMask mask = masks[i];
                // The flip flag of each mask is stored as the slot's dirty flag; drawFrame reads
                // it to choose the flipped contour buffer.
                frame.setSlotDirty(i, mask.isFlipHorizontal());
                int stride = mask.getStride();
                float[] points = mask.getPointCoords();
                float[] coords = new float[stride];
                // Point coordinates are stored frame after frame, each frame taking stride floats.
                // For example, with stride 8, frame 2 copies points[16..23].
                System.arraycopy(points, idx * stride, coords, 0, stride);
                frame.setSlotCoords(i, coords);
            }
            // Width and height stay 0 until the first output size arrives, so the transform is
            // deferred to resizeLuts in that case.
            if (width != 0 && height != 0) {
                frame.applyTransform(width, height);
            }
        }

        String filter = replaceFace.getFilterName();
        // An empty filter name falls back to "lookup.png" in the config directory.
        if (TextUtils.isEmpty(filter)) filter = "lookup.png";
        setLookupImage(configPath, filter);        //加载LUT图片

        if (width != 0 && height != 0) {
            createOverlayBuffer(width, height); // 生成帧图片的纹理坐标
        }
    }

    private void setLookupImage(String configPath, String filter) {
        if (!TextUtils.isEmpty(filter)) {
            Bitmap lookupBmp = FileFrameProvider.decodeFile(configPath + filter);
            lookupFilter.a(lookupBmp);
        }
    }

    /**
     * Runs queued config work first, so a new sticker takes effect before this frame's drawing
     * starts.
     */
    @Override
    public void drawFrame(long timestamp, int textureId, FloatBuffer vertexBuffer, FloatBuffer textureBuffer, MvpTransform mvpMatrix) {
        runPendingOnDrawTasks();

        if (lookupFilter != null) {
            //LUT滤镜
            beforeFilter.clearWithAlpha(0);
            lookupFilter.a(textureId, vertexBuffer, textureBuffer, mvpMatrix);
            // From here on textureId refers to the LUT output held by beforeFilter, which is both
            // the mask source and the callback input.
            textureId = beforeFilter.getTexture();
        }

        afterFilter.clearWithAlpha(0);

        // Animation is drawn only with a face present, a valid frame index and an overlay buffer.
        // The buffer stays null until both the output size and a non-zero background size are
        // known.
        if (enabled && frameIndex >= 0 && frameIndex < lutFrames.size() && overlayBuffer != null) {
            MultiTextureRenderer frame = lutFrames.get(frameIndex);
            frame.markStart(timestamp);
            // region 渲染当前帧图片
            gpuFilter.a(frame.getTextureId(), vertexBuffer, overlayBuffer, mvpMatrix);
            // endregion

            // region 叠加渲染遮罩层
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            for (int i = 0; i < lutCount; ++i) {
                AlphaMaskFilter filter = layers.get(i);
                FloatBuffer coordsBuffer = frame.getSlotBuffer(i);
                // Masks whose source flag was set sample the flipped contour coordinates, the
                // others the contour as computed.
                FloatBuffer texBuffer = frame.isSlotDirty(i) ? flippedTextureBuffer : textureBuffer2;
                filter.a(textureId, coordsBuffer, texBuffer, mvpMatrix);
            }
            GLES20.glDisable(GLES20.GL_BLEND);
            // The frame advances only after its interval has passed since markStart. For example,
            // with 3 frames, index 2 expiring wraps to 0.
            if (frame.isExpired(timestamp)) {
                ++frameIndex;
                frameIndex %= lutFrames.size();
            }
        } else {
            // Without a face or animation data, the (possibly graded) image is drawn straight
            // through.
            gpuFilter.a(textureId, vertexBuffer, textureBuffer, mvpMatrix);
        }

        if (callback != null) {
            callback.onDraw(textureId, vertexBuffer, textureBuffer, mvpMatrix);
        }
        // Later stages read this filter's result from the inherited type field, which points at
        // afterFilter's texture.
        type = afterFilter.getTexture();
    }

    private void resizeLuts(int width, int height) {
        for (MultiTextureRenderer lutFrame : lutFrames) {
            lutFrame.applyTransform(width, height);
        }
    }

    /**
     * 生成用于绘制帧图片的纹理坐标
     *
     * @param width  目标图层绘制宽
     * @param height 目标图层绘制高
     */
    private void createOverlayBuffer(int width, int height) {
        // A zero background size means no config has been loaded yet, and center-crop coordinates
        // cannot be derived without it.
        if (lutWidth == 0 || lutHeight == 0) {
            return;
        }
        float[] coords = jp.co.cyberagent.android.gpuimage.util.TextureCoords.a(Rotation.NORMAL, false, false, (int) lutWidth, (int) lutHeight, width, height, jp.co.cyberagent.android.gpuimage.GPUImage.d.CENTER_CROP);
        overlayBuffer = GlBufferUtils.toFloatBuffer(coords);
    }

    /**
     * The callback is told about every update, including null face arrays, before the enabled flag
     * is decided.
     */
    @Override
    public void setFaceData(int type, FaceLandmarks[] faces) {
        super.setFaceData(type, faces);
        if (callback != null) {
            callback.onFaceData(type, faces);
        }
        // Only the first face drives the effect; its absence turns the animation off until a face
        // returns.
        if (faces == null || faces[0] == null) {
            enabled = false;
            return;
        }
        // 更新人脸轮廓坐标
        float[] contourPoints = faces[0].getContourPoints(rotation, 0, 0, width, height, lutDepth, insetX, insetY, zoom);
        updateTextureBuffers(contourPoints);
        enabled = true;
    }

    /**
     * Buffers are allocated on the first call and refilled in place afterwards. Later arrays must
     * not be longer than the first, since put writes into the existing capacity, and position(0)
     * rewinds for drawing.
     */
    private void updateTextureBuffers(float[] contourPoints) {
        if (textureBuffer2 == null) {
            textureBuffer2 = GlBufferUtils.toFloatBuffer(contourPoints);
        } else {
            textureBuffer2.put(contourPoints).position(0);
        }

        float[] flippedPoints = jp.co.cyberagent.android.gpuimage.util.TextureCoords.a(contourPoints);
        if (flippedTextureBuffer == null) {
            flippedTextureBuffer = GlBufferUtils.toFloatBuffer(flippedPoints);
        } else {
            flippedTextureBuffer.put(flippedPoints).position(0);
        }
    }

    /**
     * Frees every frame texture, removes every mask filter from the group and resets frameIndex.
     * This lets a new config start cleanly from frame 0.
     */
    private void releaseLuts() {
        if (lutFrames.size() > 0) {
            for (MultiTextureRenderer lutFrame : lutFrames) {
                lutFrame.releaseTexture();
            }
            lutFrames.clear();
        }
        frameIndex = 0;

        if (layers.size() > 0) {
            for (AlphaMaskFilter layer : layers) {
                removeFilter(layer);
            }
            layers.clear();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        releaseLuts();

        if (null != beforeFilter) {
            beforeFilter.release();
        }

        if (null != beforeFilter) {
            beforeFilter.release();
        }

        if (null != afterFilter) {
            afterFilter.release();
        }
    }

    /**
     * Always reports that a face is needed, since the effect is placed from face contour points.
     */
    @Override
    public boolean isFaceRequired() {
        return true;
    }
}
