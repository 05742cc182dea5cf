/*
 * Composes a sticker made of several sections into one camera frame. Each section becomes a layer
 * with its own effect group and extra GPU filters, and face regions from a scene file decide where
 * each layer's output lands. loadEffect parses the sections and the scene, then hands a Runnable
 * to a(...) that swaps in the layers and rebuilds the TextureRenderer regions. Drawing runs
 * itemGroup first, which renders each layer and records its output texture as the layer's index,
 * and then overlayGroup, which blends those textures into the regions. faceData, renderItems and
 * filterItems are shared by loading, resizing and drawing, and each resize rebuilds renderItems
 * from faceData.
 */
package com.alterel.xcamera.filter.group;

import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.alterel.xcamera.facedetect.FaceLandmarks;
import com.alterel.xcamera.cache.BitmapCache;
import com.alterel.xcamera.effect.processor.ResultCallback;
import com.alterel.xcamera.mapping2.TextureCoords;
import com.alterel.xcamera.effect.render.LayerGroup;
import com.alterel.xcamera.effect.render.TextureRenderer;
import com.alterel.xcamera.effect.frame.FrameManager;
import com.alterel.xcamera.filter.resource.StickerLoader;
import com.alterel.xcamera.sticker.GroupSet;
import com.alterel.xcamera.sticker.Regions;
import com.alterel.xcamera.sticker.Regions.Region;
import com.alterel.xcamera.sticker.Scene;
import com.alterel.xcamera.sticker.Sections;
import com.alterel.xcamera.sticker.Sticker;
import com.alterel.xcamera.effect.util.AspectRatioUtil;
import com.alterel.xcamera.effect.util.ConfigUtils;
import com.alterel.xcamera.effect.util.FaceUtils;
import com.alterel.xcamera.effect.util.ObservableValue;
import com.alterel.xcamera.effect.util.TemplateFactory;
import com.alterel.xcamera.render.CameraRenderer;
import com.alterel.xcamera.ui.widget.FilterRegistry;

import java.io.File;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.b.MvpTransform;

public class FilterGroup2 extends BaseImageFilter {
    private CameraRenderer renderContext;
    /**
     * Pushed to itemGroup when set, and to each new layer's group when a sticker loads.
     */
    private float intensity;
    /**
     * Applies to section 0 only, because createFilterItems always mirrors the later sections.
     */
    private boolean mirrored;
    private List<LayerGroup> filterItems;

    /**
     * Holds the regions for each aspect ratio from the scene. update(z, A) is called after each
     * load and each resize, before get() is read.
     */
    private ObservableValue<Regions[]> faceData = new ObservableValue<>();

    private int scaledWidth;
    private int scaledHeight;
    private int width;
    private int height;

    private int outputTexture = GLES20.GL_NONE;
    private OverlayBlendGroup overlayGroup;
    private ItemFilterGroup itemGroup;

    /**
     * Holds one renderer per non-null region. The same list object is handed to overlayGroup, so
     * the clear and addAll calls here change what overlayGroup draws.
     */
    private ArrayList<TextureRenderer> renderItems;

    /**
     * Runs on the main looper, where message 1 ends a detection pause.
     */
    protected MainHandler handler = new MainHandler(Looper.getMainLooper());
    protected class MainHandler extends Handler{
        MainHandler(Looper mainLooper){
            super(mainLooper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Lets drawing go on again after detection was paused
                case 1:
                    if(paused) {
                        paused = false;
                    }
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Written by onPauseDetection and by the main-looper handler, and read by the draw method.
     * While it is true, the input texture passes through unchanged.
     */
    private volatile boolean paused = false;

    public FilterGroup2() {
        super();
        overlayGroup = new OverlayBlendGroup();
        itemGroup = new ItemFilterGroup();
        addSubFilter(overlayGroup);
        addSubFilter(itemGroup);

        renderItems = new ArrayList<>();
    }

    @Override
    public void setRenderContext(CameraRenderer context) {
        // itemGroup gets the renderer for layers that are already loaded; layers created later
        // take it from renderContext in createFilterItems.
        itemGroup.setContext(context);
        renderContext = context;
    }

    @Override
    public float getIntensity() {
        return intensity;
    }

    @Override
    public void setIntensity(float intensity) {
        this.intensity = intensity;
        itemGroup.setIntensity(intensity);
    }

    @Override
    public void c_() {
        super.c_();
        // c_ ends in onPause, which calls onPause on each layer's group through itemGroup.initAll;
        // d_ does the same with onResume through destroyAll.
        onPause();
    }

    @Override
    public void onPause() {
        itemGroup.initAll();
    }

    @Override
    public void d_() {
        super.d_();
        onResume();
    }

    @Override
    public void onResume() {
        itemGroup.destroyAll();
    }

    @Override
    public void onRelease() {
    }

    @Override
    public boolean onPrepare(Sticker sticker, FrameManager frameManager, final String directoryPath) {
        return false;
    }
    @Override
    public boolean loadEffect(final Sticker sticker, FrameManager frameManager, final String directoryPath) {

        boolean loadSuccess = false;

        // The cache is cleared before any check, so even a null sticker or an empty path empties
        // it.
        BitmapCache.getInstance().clear();

        if (sticker == null || TextUtils.isEmpty(directoryPath)) {
            return false;
        }

        // The sticker's data names the sections file, which is read relative to directoryPath.
        Sections sections = StickerLoader.loadSections(directoryPath+ File.separator +sticker.getData());

        if (sections == null) {
            return false;
        }

        final List<LayerGroup> filterItems = createFilterItems(directoryPath, sections);
        // Never null once sections is non-null, because loadMaskData falls back to a template.
        Scene scene = loadMaskData(directoryPath, sections);

        // Layers that are all empty LayerGroups still count, since only the list size is checked,
        // so only zero sections stops the load.
        if (scene != null && filterItems != null && !filterItems.isEmpty()) {
            // The swap is deferred into this Runnable. The return value says only that the data
            // parsed, not that the Runnable has run.
            a(new Runnable() {
                @Override
                public void run() {
                    FilterGroup2.this.filterItems = filterItems;


                    // Old renderers are released only if they are ready, but all of them are
                    // removed from the list.
                    for(TextureRenderer item:renderItems) {
                        if(item != null && item.isReady()) {
                            item.release();
                        }
                    }
                    renderItems.clear();

                    int n = FilterGroup2.this.filterItems.size();
                    for(int i=0; i<n; ++i) {
                        LayerGroup layerGroup = FilterGroup2.this.filterItems.get(i);
                        if(layerGroup != null && layerGroup.hasPrimary()) {
                            GPUImageFilter filter = layerGroup.getPrimary();

                            // Each primary and each of its texture filters gets the same P(), a(J,
                            // K, L), a(z, A) and b(D, E) calls, using this group's current values.
                            filter.P();
                            filter.a(J, K, L);
                            filter.a(z, A);
                            filter.b(D, E);


                            EffectFilterGroup filterGroup = layerGroup.getPrimary();
                            if(filterGroup != null) {
                                // Applies intensity again in case it changed after
                                // createFilterItems ran.
                                filterGroup.setIntensity(intensity);
                            }

                            if(layerGroup.getTextures() != null) {
                                for(GPUImageFilter effectFilter : layerGroup.getTextures()) {
                                    effectFilter.P();
                                    effectFilter.a(J, K, L);
                                    effectFilter.a(z, A);
                                    effectFilter.b(D, E);
                                }
                            }

                        }
                    }

                    // faceData is refilled and updated before buildRenderItems, which reads
                    // faceData.get(). Each GroupSet adds its regions under its own aspect ratio.
                    faceData.clear();
                    for(GroupSet g:scene.getGroups()) {
                        FilterGroup2.this.faceData.put(g.getAspectRatio(), g.getGroups());
                    }
                    FilterGroup2.this.faceData.update(z, A);

                    // The scale from getMaxExtent is shared by every renderer and by itemGroup,
                    // which sizes its layer viewport from it.
                    float[] scale = TemplateFactory.getMaxExtent(faceData.get());
                    FilterGroup2.this.renderItems.addAll(buildRenderItems(scale));

                    FilterGroup2.this.overlayGroup.setLayers(renderItems);
                    FilterGroup2.this.itemGroup.setSizeRatio(scale);
                    FilterGroup2.this.itemGroup.setItems(FilterGroup2.this.filterItems);
                }
            });

            loadSuccess = true;
        }

        return loadSuccess;
    }
    /**
     * Loads the scene named by sections.getFile(). If there is no name or the load fails, it
     * builds a template with one entry per section, so the result is never null.
     */
    private Scene loadMaskData(final String directoryPath, Sections sections) {
        Scene scene = null;
        if(!TextUtils.isEmpty(sections.getFile())) {
            scene = StickerLoader.loadScene(directoryPath + File.separator + sections.getFile());
        }

        if(scene == null) {
            scene = TemplateFactory.createTemplate(sections.getSections().length);
        }

        return scene;
    }
    /**
     * Null refs and stickers that fail to load add an empty group, so the list index stays the
     * position in sections.getSections() that regions name as their content type.
     */
    private List<LayerGroup> createFilterItems(final String directoryPath, Sections sections) {
        List<LayerGroup> filterItems = new ArrayList<>();
        for(int i=0; i<sections.getSections().length; ++i) {
            Sections.SectionRef sectionRef = sections.getSections()[i];
            if(sectionRef == null) {
                filterItems.add(new LayerGroup());
                continue;
            }

            Sticker item = ConfigUtils.loadSticker(directoryPath + File.separator + sectionRef.getFile(), false, sectionRef.getVersion());
            if(item == null) {
                filterItems.add(new LayerGroup());
                continue;
            }
            FrameManager frameManager =new FrameManager(item,false,directoryPath);
            EffectFilterGroup filterGroup = new EffectFilterGroup();
            // Only section 0 follows the group's mirrored flag, and every other section is always
            // mirrored. This matches ItemFilterGroup.setMirrored, which updates only item 0.
            if(i == 0) {
                filterGroup.setMirrored(mirrored);
            } else {
                filterGroup.setMirrored(true);
            }
            filterGroup.loadEffect(item, frameManager, directoryPath);
            filterGroup.setIntensity(intensity);

            LayerGroup item3 = new LayerGroup();
            item3.setPrimary(filterGroup);
            // The extra GPU filters come from the names FaceUtils reads from the sticker, and they
            // run after the primary in ItemFilterGroup.renderLayer.
            item3.setTextures(FilterRegistry.createGpuFiltersByNames(jp.co.cyberagent.app.context.AppContextHolder.context, FaceUtils.getFilterNames(item)));

            // renderContext is still null here if setRenderContext has not been called yet;
            // ItemFilterGroup.setContext applies it again later.
            filterGroup.setRenderContext(renderContext);


            filterItems.add(item3);
        }

        return filterItems;
    }

    /**
     * Builds one TextureRenderer for each non-null region in the current faceData and links it to
     * the layer whose list index equals the region's content type. It then turns the region's crop
     * and placement into texture coordinates. Crop style 1 uses circle coordinates, which depend
     * on z and A, and any other style uses rectangles. A content type outside the layer list makes
     * get() throw IndexOutOfBoundsException.
     */
    private ArrayList<TextureRenderer> buildRenderItems(float[] scale) {
        Regions[] data = faceData.get();


        ArrayList<TextureRenderer> renderItems = new ArrayList<>();
        if (data != null) {
            for (Regions group : data) {
                if (group != null) {
                    for (Region region : group.getRegions()) {
                        if (region != null) {
                            TextureRenderer item = new TextureRenderer();
                            item.setConfig(region);
                            if (filterItems != null) {
                                item.setLayerGroup(filterItems.get(region.getContentType()));
                            }

                            if (region.getCropCoord() != null) {
                                Region.CropInfo cropInfo = region.getCropCoord();
                                int cropStyle = cropInfo.getCropStyle();
                                // The crop style is copied onto the region, so OverlayBlendGroup
                                // can choose the circle path through getConfig().getCropStyle().
                                region.setCropStyle(cropStyle);
                                if (cropStyle == 1) {
                                    Region.Circle circle = cropInfo.getCropCircle();
                                    Region.Circle coordCircle = cropInfo.getCoordCircle();
                                    if (circle != null) {
                                        region.setCrop(TextureCoords.cropCoords(circle, z, A));
                                    }
                                    if (coordCircle != null) {
                                        region.setCoord(TextureCoords.cropCoords(coordCircle, z, A));
                                    }
                                } else {
                                    Region.Rect2 rect = cropInfo.getCropRectangle();
                                    Region.Rect2 coordRect = cropInfo.getCoordRectangle();
                                    if (rect != null) {
                                        region.setCrop(TextureCoords.rectCoords(rect));
                                    }
                                    if (coordRect != null) {
                                        region.setCoord(TextureCoords.rectCoords(coordRect));
                                    }
                                }
                            }
                            item.setScale(scale);
                            item.updateSize(z, A);
                            item.adjustLayout(D, E);
                            renderItems.add(item);
                        }
                    }
                }
            }
        }
        return renderItems;
    }

    @Override
    public int getOutput() {
        return outputTexture;
    }

    @Override
    public void a(int texId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer, MvpTransform matrix) {
        R();
        // Draws only when S() holds, detection is not paused and texId is valid. Otherwise the
        // output is the input texture, so the next stage still gets a frame. itemGroup must run
        // before overlayGroup because it sets each layer's index, which overlayGroup samples.
        if (S() && !paused && -1 != texId) {
            this.itemGroup.a(texId, cubeBuffer, textureBuffer, matrix);
            this.overlayGroup.a(texId, cubeBuffer, textureBuffer, matrix);
            outputTexture = overlayGroup.getOutputTexture();
        }else {
            outputTexture = texId;
        }
    }

    @Override
    public void b(int width, int height) {
        // Only the layout of the existing renderers is redone here; the regions are not rebuilt.
        super.b(width, height);
        for (TextureRenderer item : renderItems) {
            item.adjustLayout(width, height);
        }
    }

    @Override
    public void a(int width, int height) {
        this.width = width;
        this.height = height;
        int[] size = AspectRatioUtil.fitAspectRatio(width, height);
        scaledWidth = size[0];
        scaledHeight = size[1];
        super.a(width, height);

        // Runs after super.a, so faceData is updated with the new z and A before the renderers are
        // rebuilt. Unlike in loadEffect, every old renderer is released whether or not it is
        // ready.
        faceData.update(z, A);

        float[] scale = TemplateFactory.getMaxExtent(faceData.get());

        itemGroup.setSizeRatio(scale);
        for (TextureRenderer item : renderItems) {
            item.release();
        }
        renderItems.clear();
        renderItems.addAll(buildRenderItems(scale));

        overlayGroup.setLayers(renderItems);


        // buildRenderItems sized the new renderers with z and A; this loop sizes them again with
        // the width and height passed in.
        for (TextureRenderer i : renderItems) {
            i.setScale(scale);
            i.updateSize(width, height);
        }
    }

    @Override
    public void b() {
        super.b();

        // Drops the region data and the renderers, while filterItems and their layers stay as they
        // are.
        faceData.clear();
        if (renderItems != null) {
            for (TextureRenderer item : renderItems) {
                item.release();
            }
            renderItems.clear();
        }
    }

    @Override
    public void setMirrored(boolean value) {
        this.mirrored = value;
        itemGroup.setMirrored(value);
    }

    @Override
    public void setEnabled(boolean enabled) {
        itemGroup.setEnabled(enabled);
    }

    @Override
    public void setText(String text) {

    }

    @Override
    public void setFaceIndex(int index) {

    }

    @Override
    public void addListener(ResultCallback listener) {
    }

    @Override
    public void removeListener(ResultCallback listener) {
    }

    @Override
    public void onPauseDetection() {
        // The pause takes effect at once and cancels any pending resume message, so a pause right
        // after a resume keeps drawing stopped.
        paused = true;
        handler.removeMessages(1);
    }

    @Override
    public void onResumeDetection() {
        // The resume is delayed 500 ms through the main-looper handler, and paused stays true
        // until message 1 is handled.
        handler.sendEmptyMessageDelayed(1, 500L);
    }


    @Override
    public void postFaceData(int cameraRotation, FaceLandmarks[] faces) {
    }
}
