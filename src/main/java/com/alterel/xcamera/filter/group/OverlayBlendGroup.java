/*
 * Blends the output textures of sticker layers into their face regions, drawing one textured quad
 * per ready TextureRenderer into a shared off-screen composite. Each layer's texture comes from
 * its LayerGroup's index, which ItemFilterGroup sets, so that group must draw first in each frame.
 * Regions with crop style 1 go through overlayFilter and all others through the plain baseFilter.
 * getOutputTexture returns the composite, or the input texture when nothing was drawn.
 */
package com.alterel.xcamera.filter.group;

import android.opengl.GLES20;

import com.alterel.xcamera.mapping2.TextureCoords;
import com.alterel.xcamera.effect.render.TextureRenderer;
import com.alterel.xcamera.render.FilterGroup;
import com.alterel.xcamera.filter.OffscreenFramebuffer;

import java.nio.FloatBuffer;
import java.util.ArrayList;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.b.MvpTransform;

public class OverlayBlendGroup extends FilterGroup {

    private GPUImageFilter baseFilter;
    private TextureDrawFilter overlayFilter;
    private OffscreenFramebuffer compositeFilter;

    private int outputTexture = GLES20.GL_NONE;

    private ArrayList<TextureRenderer> layers;

    public OverlayBlendGroup() {
        super();

        baseFilter = new GPUImageFilter();
        addSubFilter(baseFilter);

        overlayFilter = new TextureDrawFilter();
        addSubFilter(overlayFilter);
    }

    @Override
    public void a(int width, int height) {
        super.a(width, height);

        // Resizes only a composite that already exists; one made later is sized from z and A at
        // the first draw.
        if (compositeFilter != null) {
            compositeFilter.setSize(width, height);
        }
    }

    @Override
    public void b() {
        super.b();
        if (compositeFilter != null) {
            compositeFilter.release();
        }
    }

    public int getOutputTexture() {
        return outputTexture;
    }

    public void setLayers(ArrayList<TextureRenderer> layers) {
        this.layers = layers;
    }

    @Override
    public void a(int texId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer, MvpTransform matrix) {
        R();
        if (!S() || -1 == texId || layers == null || layers.isEmpty()) {
            outputTexture = texId;
            return;
        }

        GLES20.glViewport(0, 0, z, A);
        GLES20.glEnable(GLES20.GL_BLEND);
        // The source colour is added in full and the destination is kept in proportion to one
        // minus the source alpha. Layers are therefore treated as premultiplied, and later layers
        // cover earlier ones.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        initCompositeFilter();
        // Cleared to alpha 0 each frame, so only this frame's layers remain.
        compositeFilter.clearWithAlpha(0.f);

        for (TextureRenderer item : layers) {
            if (item != null && item.isReady()) {
                TextureCoords.setCropTextureBuffer(item, textureBuffer);
                // Circle-cropped layers go through the overlay filter
                if (item.getConfig().getCropStyle() == 1) {
                    overlayFilter.a(item.getLayerGroup().getIndex(), item.getVertexBuffer(),
                            item.getTexCoordBuffer(), matrix);
                } else {
                    baseFilter.a(item.getLayerGroup().getIndex(), item.getVertexBuffer(), item.getTexCoordBuffer(), matrix);
                }
            }
        }

        outputTexture = compositeFilter.getTexture();

        GLES20.glDisable(GLES20.GL_BLEND);
    }


    /**
     * The composite is created on the first draw, not in the constructor, and later resizes go
     * through a(width, height).
     */
    private void initCompositeFilter() {
        if (compositeFilter == null) {
            compositeFilter = new OffscreenFramebuffer();
            compositeFilter.setClearColor(F, G, H);
            compositeFilter.setSize(z, A);
        }
    }


}
