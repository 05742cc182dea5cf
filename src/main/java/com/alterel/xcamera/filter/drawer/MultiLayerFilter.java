/*
 * Draws the input frame through the base drawer. It then draws each entry of the pipeline's four
 * layer lists as a bitmap from the frame source, through a MaxBlendFilter sub-filter that receives
 * the entry's vertices as texture coordinates. Textures are cached per entry type together with
 * their last uploaded size. The arrays are rebuilt on the draw thread after updateConfig, and the
 * ids are freed on prepare and destroy.
 */
package com.alterel.xcamera.filter.drawer;

import android.graphics.Bitmap;

import com.alterel.xcamera.cache.BitmapCache;
import com.alterel.xcamera.effect.frame.FrameManager;
import com.alterel.xcamera.effect.render.GeometryParams;
import com.alterel.xcamera.grid.EffectPipeline;
import com.alterel.xcamera.filter.group.MaxBlendFilter;
import com.alterel.xcamera.sticker.Sticker;
import com.alterel.xcamera.util2.Logger;

import java.nio.FloatBuffer;
import java.util.ArrayList;

import jp.co.cyberagent.android.gpuimage.OpenGlUtils;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.b.MvpTransform;

public class MultiLayerFilter extends BaseDrawer {

    private EffectPipeline renderConfig;
    /**
     * Sub-filter registered in the constructor; every layer texture is drawn through it.
     */
    private MaxBlendFilter renderer;
    /**
     * Per-type texture ids, -1 for none. widths and heights hold the bitmap size last uploaded at
     * each index.
     */
    private int[]          textureIds;
    private int[]          widths;
    private int[]          heights;

    /**
     * Per-frame copy of the pipeline's four layer list references.
     */
    private ArrayList<GeometryParams>[] layerLists = new ArrayList[4];

    public MultiLayerFilter(EffectPipeline renderConfig, GPUImageFilter drawFilter) {
        super(renderConfig, drawFilter);
        this.renderConfig = renderConfig;
        renderer = new MaxBlendFilter();
        addSubFilter(renderer);
    }

    /**
     * Raises lengths below 5 to 5 and deletes old ids before replacing the arrays. Sizes start at
     * 0, so the first upload at each index allocates.
     */
    private void resizeTextures(int length) {
        if (length < 5) {
            length = 5;
        }

        releaseTextures();
        textureIds = new int[length];
        widths = new int[length];
        heights = new int[length];

        for (int i = 0; i < textureIds.length; i++) {
            textureIds[i] = -1;
        }
    }

    @Override
    public boolean updateConfig(final Sticker config, final FrameManager source, final String rootPath) {
        boolean isSuccessful = super.updateConfig(config, source, rootPath);
        // Sizing is queued with runOnDraw, so it runs on the draw thread after the base config
        // update has returned.
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                resizeTextures(textureSource == null ? 0 : textureSource.getPrimaryCount());
            }
        });
        return isSuccessful;
    }

    private void drawLayers(long time, int currType, FloatBuffer addressBuffer, FloatBuffer dimensionBuffer, MvpTransform cropMatrix) {

        // Sets the pipeline's face data to zero faces before the layer lists are read.
        renderConfig.setFaceData(0, null);
        if (renderConfig != null && renderConfig.getLayerLists() != null) {
            // If the pipeline has no lists, the previous frame's references stay in layerLists and
            // are drawn again.
            System.arraycopy(renderConfig.getLayerLists(), 0, layerLists, 0, 4);
        } else {
            Logger.log("NUll..");
        }

        if (layerLists == null || layerLists.length == 0) {
            return;
        }

        // Entries are drawn in layer order 0 to 3, then in list order. Each loads its primary
        // frame by layer and type at this time.
        for (int currLayer = 0; currLayer < 4; currLayer++) {
            if (currLayer >= layerLists.length || layerLists[currLayer] == null) {
                continue;
            }

            for (GeometryParams layer : layerLists[currLayer]) {
                if (layer == null || textureSource == null) {
                    continue;
                }

                Bitmap frameImage = textureSource.loadPrimaryFrame(currLayer, layer.getType(), time, false);

                drawLayerBitmap(currType, addressBuffer, dimensionBuffer, cropMatrix, frameImage, layer);
            }
        }
    }

    /**
     * The entry's type indexes the texture arrays and must be below their length (at least 5). The
     * texture is reallocated on a size change and reused otherwise, then handed to the renderer
     * with the entry's vertices as texture coordinates.
     */
    private void drawLayerBitmap(int currType, FloatBuffer addressBuffer, FloatBuffer dimensionBuffer,
                                 MvpTransform cropMatrix, Bitmap layerBitmap, GeometryParams layer) {
        if (layerBitmap == null || layerBitmap.isRecycled()) {
            return;
        }


        if (layerBitmap.getWidth() != widths[layer.getType()]
                || layerBitmap.getHeight() != heights[layer.getType()]) {
            deleteTexture(textureIds[layer.getType()]);
            textureIds[layer.getType()] = -1;
            widths[layer.getType()] = layerBitmap.getWidth();
            heights[layer.getType()] = layerBitmap.getHeight();
        }

        if (textureIds[layer.getType()] == -1) {
            textureIds[layer.getType()] = OpenGlUtils.loadTexture(layerBitmap, textureIds[layer.getType()], false);
        } else {
            OpenGlUtils.loadTexture(layerBitmap, textureIds[layer.getType()], false);
        }

        renderer.setTextureCoords(layer.getVertices());
        renderer.setTextureId(textureIds[layer.getType()]);
        renderer.a(currType, addressBuffer, dimensionBuffer, cropMatrix);
    }

    @Override
    public void drawFrame(long time, int currType,
                          FloatBuffer addressBuffer, FloatBuffer dimensionBuffer,
                          MvpTransform cropMatrix) {
        // The base drawer draws the input first; layers go on top only when shouldDraw allows.
        super.drawFrame(time, currType, addressBuffer, dimensionBuffer, cropMatrix);

        if (!shouldDraw() || layerLists == null || layerLists.length == 0) {
            return;
        }

        drawLayers(time, currType, addressBuffer, dimensionBuffer, cropMatrix);
    }

    @Override
    public void onPrepareDraw() {
        super.onPrepareDraw();
        // Only ids are released; array lengths and sizes stay, and each -1 slot reallocates on its
        // next upload.
        releaseTextures();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseTextures();
        // Also empties the shared BitmapCache singleton.
        BitmapCache.getInstance().clear();
    }

    private void releaseTextures() {
        if (textureIds == null) {
            return;
        }

        for (int i = 0; i < textureIds.length; i++) {
            deleteTexture(textureIds[i]);
            textureIds[i] = -1;
        }
    }

}//end of class
