/*
 * Renders each sticker layer's effect group and then its chain of extra GPU filters, and stores
 * the final texture id in the layer through setIndex for a later stage to sample. Every layer
 * starts from the same input texture, not from the previous layer's output. The viewport and
 * framebuffer size come from sizes, which updateSizes derives from z and A scaled by sizeRatio.
 * Intensity, enable, context and lifecycle calls are forwarded to every layer whose primary is
 * set, while setMirrored touches only the first layer.
 */
package com.alterel.xcamera.filter.group;

import android.opengl.GLES20;

import com.alterel.xcamera.effect.render.LayerGroup;
import com.alterel.xcamera.render.CameraRenderer;
import com.alterel.xcamera.render.FilterGroup;
import com.alterel.xcamera.filter.OffscreenFramebuffer;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.b.MvpTransform;

public class ItemFilterGroup extends FilterGroup {
    private List<LayerGroup> items;
    private CameraRenderer context;
    private boolean mirrored;
    private float[] sizeRatio;
    /**
     * updateSizes replaces this array rather than changing it. It holds {0, 0} until then, which
     * makes the draw method return without drawing.
     */
    private int[] sizes = new int[2];

    public void setItems(List<LayerGroup> items) {
        this.items = items;
    }

    public void setContext(CameraRenderer context) {
        this.context = context;
        // Applied through a Runnable passed to a(...), to whatever items exist when it runs.
        a(new Runnable() {
            @Override
            public void run() {
                applyContext();
            }
        });
    }

    public void setIntensity(float intensity) {
        if (items != null) {
            for (LayerGroup item : items) {
                if (item.getPrimary() != null) {
                    item.getPrimary().setIntensity(intensity);
                }
            }
        }
    }

    public void setMirrored(boolean mirrored) {
        this.mirrored = mirrored;

        // Only layer 0 takes the flag, and the other layers keep the mirroring they were created
        // with.
        if (items != null && items.size() > 0) {
            LayerGroup layerGroup = items.get(0);
            if (layerGroup != null && layerGroup.getPrimary() != null) {
                layerGroup.getPrimary().setMirrored(mirrored);
            }
        }
    }

    private void applyContext() {
        if (items != null) {
            for (LayerGroup item : items) {
                if (item.getPrimary() != null) {
                    item.getPrimary().setRenderContext(context);
                }
            }
        }
    }

    @Override
    public void a(int width, int height) {
        super.a(width, height);
        // Recomputed after super.a because sizes are read from z and A.
        updateSizes();
    }

    public void setSizeRatio(float[] sizeRatio) {
        this.sizeRatio = sizeRatio;
        updateSizes();
    }

    /**
     * Example: z 1080, A 1920 and ratio {0.5, 0.25} give 540 x 480. A null ratio, a wrong length
     * or a non-positive entry falls back to z x A. The int cast truncates, so 0.3 of 1081 gives
     * 324.
     */
    private void updateSizes() {
        int[] sizes = new int[2];
        if (sizeRatio != null && sizeRatio.length == 2
                && sizeRatio[0] > 0 && sizeRatio[1] > 0) {
            sizes[0] = (int)(z * sizeRatio[0]);
            sizes[1] = (int)(A * sizeRatio[1]);
        } else {
            sizes[0] = z;
            sizes[1] = A;
        }

        this.sizes = sizes;
    }

    @Override
    public void a(int texId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer, MvpTransform matrix) {
        R();
        // Returns without drawing for an invalid texture, missing items or a non-positive size,
        // and each layer's index stays as it was.
        if (!S() || -1 == texId || items == null || sizes == null || sizes.length != 2 || sizes[0] <= 0 || sizes[1] <= 0) {
            return;
        }
        GLES20.glViewport(0, 0, sizes[0], sizes[1]);
        for (LayerGroup item: items) {
            if (item.getPrimary() != null) {
                // Every layer starts from texId; output only carries this layer's primary result
                // into its own filter chain.
                int output = texId;
                item.getPrimary().a(output, cubeBuffer, textureBuffer, matrix);
                output = item.getPrimary().getOutput();
                output = renderLayer(output, cubeBuffer, textureBuffer, matrix, item);
                // OverlayBlendGroup binds this index when it draws the regions that use this
                // layer.
                item.setIndex(output);
            }
        }
    }

    // Runs the layer's texture filters in turn, each into its own framebuffer
    private int renderLayer(int texId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer, MvpTransform matrix, LayerGroup layer) {
        // With no texture filters, the primary's output is the layer's result.
        if (layer.getTextures() == null || layer.getTextures().size() == 0) {
            return texId;
        }

        // Framebuffers are created once per layer, one per filter, at the sizes current on the
        // first draw, and later size changes do not resize them.
        if (layer.getOverlays() == null) {
            int size = layer.getTextures().size();
            List<OffscreenFramebuffer> overlays = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                OffscreenFramebuffer compositeFilter = new OffscreenFramebuffer();
                compositeFilter.setClearColor(F, G, H);
                compositeFilter.setSize(sizes[0], sizes[1]);
                overlays.add(compositeFilter);
            }

            layer.setOverlays(overlays);
        }

        List<OffscreenFramebuffer> overlays = layer.getOverlays();

        int i = 0;
        for (GPUImageFilter filter : layer.getTextures()) {
            OffscreenFramebuffer compositeFilter = overlays.get(i);


            // Cleared to alpha 0 before each pass, so transparent pixels carry nothing from an
            // earlier frame.
            compositeFilter.clearWithAlpha(0.f);

            filter.a(texId, cubeBuffer, textureBuffer, matrix);


            // This pass's framebuffer texture becomes the input of the next filter, and the last
            // one is returned.
            texId = compositeFilter.getTexture();

            i++;
        }

        return texId;
    }

    @Override
    public void c_() {
        super.c_();

        if (items != null) {
            for (LayerGroup item : items) {
                if (item != null && item.getPrimary() != null) {
                    item.getPrimary().c_();
                }
            }
        }
    }

    @Override
    public void d_() {
        super.d_();

        if (items != null) {
            for (LayerGroup item : items) {
                if (item != null && item.getPrimary() != null) {
                    item.getPrimary().d_();
                }
            }
        }
    }

    /**
     * Calls onPause on each layer's group; FilterGroup2.onPause reaches the layers through here.
     */
    public void initAll() {
        if (items != null) {
            for (LayerGroup item : items) {
                if (item != null && item.getPrimary() != null) {
                    item.getPrimary().onPause();
                }
            }
        }
    }

    public void destroyAll() {
        if (items != null) {
            for (LayerGroup item : items) {
                if (item != null && item.getPrimary() != null) {
                    item.getPrimary().onResume();
                }
            }
        }
    }

    public void setEnabled(boolean enabled) {
        if (items != null) {
            for (LayerGroup item : items) {
                if (item != null && item.getPrimary() != null) {
                    item.getPrimary().setEnabled(enabled);
                }
            }
        }
    }
}
