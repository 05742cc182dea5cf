/*
 * Loads a multi-section sticker effect from a directory and renders it over input frames in three
 * stages. A FilterGroup first runs each section's effect at a scaled render size. A
 * LayeredFilterGroup then composites those results through TextureRenderer overlays placed by
 * region layouts, and a plain GPUImageFilter copies that composite into an offscreen framebuffer
 * at the output size. Parsing runs on the calling thread, while the layer list, matched indexes
 * and overlays are swapped in on the draw thread through runOnDraw. onOutputSizeChanged sets the
 * render size, letterbox coordinates and overlay geometry that onDraw relies on, and pause and
 * resume gate drawing through a main-looper handler.
 */
package com.alterel.xcamera.effect.group;

import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.alterel.xcamera.cache.BitmapCache;
import com.alterel.xcamera.effect.processor.ResultCallback;
import com.alterel.xcamera.effect.frame.ConfigLoader;
import com.alterel.xcamera.effect.frame.FrameManager;
import com.alterel.xcamera.effect.render.LayerGroup;
import com.alterel.xcamera.effect.render.TextureRenderer;
import com.alterel.xcamera.mapping2.TextureCoords;
import com.alterel.xcamera.sticker.GroupSet;
import com.alterel.xcamera.sticker.Regions;
import com.alterel.xcamera.sticker.Scene;
import com.alterel.xcamera.sticker.Sections;
import com.alterel.xcamera.sticker.Sticker;
import com.alterel.xcamera.effect.util.AspectRatioUtil;
import com.alterel.xcamera.effect.util.ConfigUtils;
import com.alterel.xcamera.effect.util.FaceUtils;
import com.alterel.xcamera.effect.util.ObservableValue;
import com.alterel.xcamera.effect.util.TemplateFactory;
import com.alterel.xcamera.facedetect.FaceLandmarks;
import com.alterel.xcamera.filter.OffscreenFramebuffer;
import com.alterel.xcamera.ui.widget.FilterRegistry;
import com.alterel.xcamera.util2.GlBufferUtils;

import java.io.File;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.b.MvpTransform;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class CameraRenderer extends BaseImageFilter {
    private static final int MSG_PAUSE = 1;
    private final GPUImageFilter baseFilter;
    private FloatBuffer vertexBuffer;
    private FloatBuffer textureCoords;
    private FloatBuffer secondaryTexCoords;
    private ArrayList<TextureRenderer> textureRenderers;
    private FilterGroup groupFilter;
    private LayeredFilterGroup anchorFilter;
    private List<LayerGroup> layers;
    /**
     * Positions of face-sticker sections for the effect now on the draw thread; replaced as a
     * whole on each load and handed to anchorFilter and to every overlay built afterwards.
     */
    private ArrayList<Integer> matchedIndexes = new ArrayList<>();
    /**
     * Filled by loadLayers on the loading thread; only a copy of it ever reaches the draw thread.
     */
    private final ArrayList<Integer> loadingIndexes = new ArrayList<>();

    /**
     * Size given to onOutputSizeChanged; the final copy in onDraw draws at this size into
     * outputFrame.
     */
    private int outWidth;
    private int outHeight;
    /**
     * Aspect-fitted size from AspectRatioUtil; the group and anchor filters draw at this size, and
     * it is also the size passed on to the superclass.
     */
    private int renderWidth;
    private int renderHeight;
    /**
     * Texture returned by getOutput: the input texture itself when drawing is skipped, otherwise
     * outputFrame's texture.
     */
    private int lastOutput = 0;
    /**
     * Used by groupFilter and anchorFilter in place of the caller's matrix; set to the same fixed
     * values in every onOutputSizeChanged call.
     */
    private MvpTransform viewMatrix = new MvpTransform();
    private OffscreenFramebuffer outputFrame;
    private com.alterel.xcamera.filter.CameraRenderer inputSource;
    private float intensity;
    /**
     * Enabled state for section 0's effect; read when layers are built, so a reload keeps it.
     */
    private boolean firstEnabled;
    /**
     * Written by pause and by the main-looper handler and read by onDraw on the draw thread, hence
     * volatile.
     */
    private volatile boolean paused = false;
    /**
     * Region layouts keyed by aspect ratio, taken from the scene template; resized to the render
     * size and read by buildLayers.
     */
    private ObservableValue<Regions[]> faceStorage = new ObservableValue<>();
    protected RenderHandler renderHandler = new RenderHandler(Looper.getMainLooper());

    /**
     * The three sub-filters are registered here, but onDraw drives them itself in the order group,
     * anchor, base.
     */
    public CameraRenderer() {
        anchorFilter = new LayeredFilterGroup();
        groupFilter = new FilterGroup();
        baseFilter = new GPUImageFilter();
        addSubFilter(baseFilter);
        addSubFilter(anchorFilter);
        addSubFilter(groupFilter);
        textureRenderers = new ArrayList<>();
    }

    @Override
    public void setSource(com.alterel.xcamera.filter.CameraRenderer source) {
        groupFilter.setSource(source);
        inputSource = source;
    }

    @Override
    public float getIntensity() {
        return intensity;
    }

    @Override
    public void setIntensity(float intensity) {
        this.intensity = intensity;
        groupFilter.setIntensity(intensity);
    }

    @Override
    public void onResume() {
        groupFilter.onResume();
    }

    @Override
    public void onPause() {
        groupFilter.onPause();
    }

    @Override
    public void onPrepareDraw() {
        super.onPrepareDraw();
        onPause();
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        onResume();
    }

    @Override
    public void reset() {
    }

    @Override
    public boolean onPrepare(Sticker xcamera, FrameManager manager, String uid) {
        return false;
    }

    @Override
    public boolean loadEffect(final Sticker xcamera, final FrameManager manager, final String directory) {
        // The shared bitmap cache is emptied before anything is parsed, even when loading then
        // fails.
        BitmapCache.getInstance().clear();

        boolean success = false;
        if (xcamera != null && !TextUtils.isEmpty(directory)) {
            final Sections sections = ConfigLoader.loadSections(directory + File.separator + xcamera.getData());
            if (sections != null) {
                // loadLayers appends face-section indexes, so the list must be emptied first.
                // anchorFilter receives a copy of it on the draw thread.
                loadingIndexes.clear();
                final List<LayerGroup> layers1 = loadLayers(directory, sections);
                // Copied now so a later load that refills loadingIndexes cannot change the list
                // handed to the draw thread.
                final ArrayList<Integer> indexes1 = new ArrayList<>(loadingIndexes);
                final Scene template = loadFaceModel(directory, sections);
                if (template != null && layers1 != null && !layers1.isEmpty()) {
                    // Everything that touches GL objects or fields read by onDraw happens inside
                    // this runnable, on the draw thread.
                    runOnDraw(new Runnable() {
                        @Override
                        public void run() {
                            layers = layers1;
                            matchedIndexes = indexes1;
                            anchorFilter.setFaceIds(matchedIndexes);
                            // Only overlays that report isReady are released before the list is
                            // emptied.
                            for (TextureRenderer renderer : textureRenderers) {
                                if (renderer != null && renderer.isReady()) {
                                    renderer.release();
                                }
                            }
                            textureRenderers.clear();
                            for (int i = 0, n = layers.size(); i < n; i++) {
                                LayerGroup group = layers.get(i);
                                if (group != null && group.hasPrimary()) {
                                    // Each primary and its texture filters receive this filter's
                                    // J, K, L, z, A, D and E values through applyFrameSize before
                                    // they draw.
                                    applyFrameSize(group.getPrimary());
                                    if (group.getPrimary() != null) {
                                        group.getPrimary().setIntensity(intensity);
                                    }

                                    if (group.getTextures() != null) {
                                        for (GPUImageFilter filter : group.getTextures()) {
                                            applyFrameSize(filter);
                                        }
                                    }
                                }
                            }

                            // Layouts are rebuilt from the template, one entry per group set,
                            // keyed by its aspect ratio.
                            faceStorage.clear();
                            for (GroupSet groupPreview : template.getGroups()) {
                                faceStorage.put(groupPreview.getAspectRatio(), groupPreview.getGroups());
                            }

                            faceStorage.resize(z, A);
                            // The largest extent over all layouts; it sizes groupFilter's draw
                            // area and scales every overlay.
                            float[] scale = TemplateFactory.getMaxExtent(faceStorage.get());
                            textureRenderers.addAll(buildLayers(scale));
                            anchorFilter.setLayers(textureRenderers);
                            groupFilter.setScale(scale);
                            groupFilter.setFilters(layers);
                        }
                    });
                    success = true;
                }
            }
        }
        return success;
    }

    /**
     * Uses the scene file named in the sections when one is named and it parses; otherwise falls
     * back to TemplateFactory.createTemplate with the number of sections.
     */
    private Scene loadFaceModel(String directory, Sections sections) {
        Scene scene = null;
        if (!TextUtils.isEmpty(sections.getFile())) {
            scene = ConfigLoader.loadScene(directory + File.separator + sections.getFile());
        }
        if (scene == null) {
            scene = TemplateFactory.createTemplate(sections.getSections().length);
        }
        return scene;
    }

    /**
     * Each loaded section gets its own FrameManager, an EffectFilterGroup primary set up with the
     * current intensity and source, and texture filters created from the sticker's filter names.
     */
    private List<LayerGroup> loadLayers(String directory, Sections sections) {
        List<LayerGroup> layers = new ArrayList<>();
        // loadingIndexes records section positions. Skipped sections keep their position with an
        // empty group, so these match positions in the returned list.
        for (int i = 0; i < sections.getSections().length; i++) {
            Sections.SectionRef ref = sections.getSections()[i];
            if (ref == null) {
                layers.add(new LayerGroup());
                continue;
            }

            Sticker layer = ConfigUtils.loadSticker(directory + File.separator + ref.getFile(), false, ref.getVersion());
            if (layer == null) {
                layers.add(new LayerGroup());
                continue;
            }

            if (FaceUtils.isFaceSticker(layer)) {
                loadingIndexes.add(i);
            }
            FrameManager frameManager = new FrameManager(layer, false, directory);
            EffectFilterGroup primary = new EffectFilterGroup();
            // Only section 0 follows firstEnabled, so setFirstEnabled can toggle it; every other
            // section is always enabled.
            if (i == 0) {
                primary.setEnabled(firstEnabled);
            } else {
                primary.setEnabled(true);
            }
            primary.setConfig(layer, frameManager, directory);
            primary.setIntensity(intensity);

            LayerGroup text = new LayerGroup();
            text.setLayerCount(layer.getVer());
            text.setPrimary(primary);
            text.setTextures(FilterRegistry.createGpuFiltersByNames(jp.co.cyberagent.app.context.AppContextHolder.context, FaceUtils.getFilterNames(layer)));

            primary.setRenderParams(inputSource);
            layers.add(text);
        }
        return layers;
    }

    private void applyFrameSize(GPUImageFilter target) {
        target.P();
        target.a(J, K, L);
        target.a(z, A);
        target.b(D, E);
    }

    /**
     * Creates one overlay per non-null region of every non-null layout in faceStorage, in layout
     * order, and returns an empty list when there are no layouts. region.getContentType() is used
     * as an index into layers, so it must be a valid section position whenever layers is set.
     */
    private ArrayList<TextureRenderer> buildLayers(float[] scale) {
        Regions[] layouts = faceStorage.get();
        ArrayList<TextureRenderer> renderers = new ArrayList<>();
        if (layouts != null) {
            for (Regions layout : layouts) {
                if (layout != null) {
                    for (Regions.Region region : layout.getRegions()) {
                        if (region != null) {
                            TextureRenderer overlay = new TextureRenderer();
                            overlay.replaceExtraIndices(matchedIndexes);
                            overlay.setConfig(region);
                            if (layers != null) {
                                overlay.setLayerGroup(layers.get(region.getContentType()));
                            }
                            // Crop style 1 takes its crop and placement from circles converted
                            // with z and A, and any other style uses rectangles. A region without
                            // crop info keeps whatever crop and style it already had.
                            if (region.getCropCoord() != null) {
                                Regions.Region.CropInfo crop = region.getCropCoord();
                                int cropStyle = crop.getCropStyle();
                                region.setCropStyle(cropStyle);
                                if (cropStyle == 1) {
                                    Regions.Region.Circle circle = crop.getCropCircle();
                                    Regions.Region.Circle coordCircle = crop.getCoordCircle();
                                    if (circle != null) {
                                        region.setCrop(TextureCoords.cropCoords(circle, z, A));
                                    }
                                    if (coordCircle != null) {
                                        region.setCoord(TextureCoords.cropCoords(coordCircle, z, A));
                                    }
                                } else {
                                    Regions.Region.Rect2 rect = crop.getCropRectangle();
                                    Regions.Region.Rect2 coordRect = crop.getCoordRectangle();
                                    if (rect != null) {
                                        region.setCrop(TextureCoords.rectCoords(rect));
                                    }
                                    if (coordRect != null) {
                                        region.setCoord(TextureCoords.rectCoords(coordRect));
                                    }
                                }
                            }

                            overlay.setScale(scale);
                            overlay.updateSize(z, A);
                            overlay.adjustLayout(D, E);
                            renderers.add(overlay);
                            // Circular regions get a texture buffer derived from the overlay
                            // itself; all others get the region's crop passed through
                            // TextureCoords.flippedBuffer.
                            if (overlay.getConfig().getCropStyle() == 1) {
                                overlay.setTexCoordBuffer(TextureCoords.circleBuffer(overlay));
                            } else {
                                overlay.setTexCoordBuffer(TextureCoords.flippedBuffer(overlay.getConfig().getCrop()));
                            }
                        }
                    }
                }
            }
        }
        return renderers;
    }

    @Override
    public int getOutput() {
        return lastOutput;
    }

    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer, MvpTransform matrix) {
        R();

        // When the filter is not ready, is paused or is given no texture (-1), the input texture
        // passes through unchanged as the output.
        if (!S() || paused || -1 == textureId) {
            lastOutput = textureId;
            return;
        }

        // Group effects and the overlay composite run at the aspect-fitted render size, using the
        // fixed viewMatrix.
        GLES20.glViewport(0, 0, renderWidth, renderHeight);
        groupFilter.onDraw(textureId, cubeBuffer, textureBuffer, this.viewMatrix);
        // anchorFilter is given the same input texture, and its result is the composited frame.
        anchorFilter.onDraw(textureId, cubeBuffer, textureBuffer, this.viewMatrix);
        lastOutput = anchorFilter.getResult();
        // The composite is then drawn at the full output size into outputFrame, cleared to
        // transparent, using letterbox texture coordinates and the caller's matrix.
        GLES20.glViewport(0, 0, outWidth, outHeight);
        ensureOutput(outWidth, outHeight);
        outputFrame.clearWithAlpha(0.0F);
        baseFilter.a(lastOutput, cubeBuffer, textureCoords, matrix);
        lastOutput = outputFrame.getTexture();
    }

    /**
     * The framebuffer is created only once, with clear colour from F, G and H, and is resized on
     * every call.
     */
    private void ensureOutput(int width, int height) {
        if (outputFrame == null) {
            outputFrame = new OffscreenFramebuffer();
            outputFrame.setClearColor(F, G, H);
        }
        outputFrame.setSize(width, height);
    }

    @Override
    public void onDrawFrame(int width, int height) {
        super.onDrawFrame(width, height);

        for (TextureRenderer renderer : textureRenderers) {
            renderer.adjustLayout(width, height);
        }
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        outWidth = width;
        outHeight = height;
        int size[] = AspectRatioUtil.fitAspectRatio(width, height);
        renderWidth = size[0];
        renderHeight = size[1];
        // The superclass and its sub-filters see the render size, not the requested size.
        super.onOutputSizeChanged(renderWidth, renderHeight);
        faceStorage.resize(renderWidth, renderHeight);
        float[] scale = TemplateFactory.getMaxExtent(faceStorage.get());
        groupFilter.setScale(scale);
        // Overlays are rebuilt from the resized layouts rather than adjusted in place.
        textureRenderers.clear();
        textureRenderers.addAll(buildLayers(scale));

        // Maps the output size into the render size; the reverse mapping computed below is the one
        // onDraw uses for the final copy.
        float[] secondaryTextureCoords = TextureCoords.letterboxCoords(outWidth, outHeight, renderWidth, renderHeight);
        if (secondaryTexCoords == null) {
            secondaryTexCoords = GlBufferUtils.toFloatBuffer(secondaryTextureCoords);
        } else {
            // Existing buffers are refilled and rewound, which relies on letterboxCoords returning
            // the same length each time.
            secondaryTexCoords.put(secondaryTextureCoords).position(0);
        }
        secondaryTextureCoords = TextureCoords.letterboxCoords(renderWidth, renderHeight, outWidth, outHeight);
        if (textureCoords == null) {
            textureCoords = GlBufferUtils.toFloatBuffer(secondaryTextureCoords);
        } else {
            textureCoords.put(secondaryTextureCoords).position(0);
        }

        anchorFilter.setLayers(textureRenderers);
        ensureOutput(outWidth, outHeight);
        // buildLayers already set scale, size and texture coordinates; this pass sets them again
        // with renderWidth and renderHeight.
        for (TextureRenderer renderer : textureRenderers) {
            renderer.setScale(scale);
            renderer.updateSize(renderWidth, renderHeight);
            if (renderer.getConfig().getCropStyle() == 1) {
                renderer.setTexCoordBuffer(TextureCoords.circleBuffer(renderer));
            } else {
                renderer.setTexCoordBuffer(TextureCoords.flippedBuffer(renderer.getConfig().getCrop()));
            }
        }
        this.viewMatrix.a(-1.0F, 1.0F, -1.0F, 1.0F, 1.0F, 10.0F);
        this.viewMatrix.a(0.0F, 0.0F, 3.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F);
        if (vertexBuffer == null) {
            vertexBuffer = GlBufferUtils.toFloatBuffer(new float[]{-1.0F, -1.0F, 1.0F, -1.0F, -1.0F, 1.0F, 1.0F, 1.0F});
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        faceStorage.clear();
        if (textureRenderers != null) {
            for (TextureRenderer renderer : textureRenderers) {
                renderer.release();
            }
            textureRenderers.clear();
        }
    }

    @Override
    public void setFirstEnabled(boolean enabled) {
        firstEnabled = enabled;
        groupFilter.setEnabled(firstEnabled);
    }

    @Override
    public void postFaceData(int w, FaceLandmarks[] landmarks) {
    }

    @Override
    public void setMirror(boolean enabled) {
        groupFilter.setMirror(enabled);
    }

    @Override
    public void setText(String text) {

    }

    @Override
    public void setFaceIndex(int index) {
    }

    @Override
    public void addListener(ResultCallback callback) {

    }

    @Override
    public void removeListener(ResultCallback callback) {

    }

    @Override
    public void pause() {
        this.paused = true;
        renderHandler.removeMessages(MSG_PAUSE);
    }

    @Override
    public void resume() {
        renderHandler.sendEmptyMessageDelayed(MSG_PAUSE, 500);
    }

    /**
     * Bound to the main looper, so paused is cleared on the main thread while onDraw reads it on
     * the draw thread.
     */
    protected class RenderHandler extends Handler {

        RenderHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PAUSE:
                    if (paused) {
                        paused = false;
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
