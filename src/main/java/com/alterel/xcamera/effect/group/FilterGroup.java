/*
 * Runs the layer groups of a loaded effect one after another over the same input texture. Each
 * group's primary effect draws first, then its texture filters are chained through per-group
 * offscreen framebuffers, and the final texture is stored back on the group with setIndex. The
 * draw area is the base size scaled by a per-axis factor and is recomputed whenever the scale or
 * output size changes. The group list is set by the owner and read by every other method, and
 * intensity, enabling and source are forwarded to whichever primaries exist at call time.
 */
package com.alterel.xcamera.effect.group;

import android.opengl.GLES20;

import com.alterel.xcamera.effect.render.LayerGroup;
import com.alterel.xcamera.filter.CameraRenderer;
import com.alterel.xcamera.filter.OffscreenFramebuffer;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.b.MvpTransform;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class FilterGroup extends com.alterel.xcamera.filter.FilterGroup {
    /**
     * List shared with CameraRenderer; it is null until an effect loads, and each method checks
     * for that.
     */
    private List<LayerGroup> filters3;
    private CameraRenderer source;
    /**
     * Draw area computed by updateSize; onDraw skips drawing unless both entries are positive.
     */
    private int[] size = new int[2];
    private boolean enabled;
    private float[] scale;

    public void setFilters(List<LayerGroup> filters) {
        // Only the reference is swapped; groups set here receive intensity and source from
        // CameraRenderer when it builds them, not from this class.
        filters3 = filters;
    }

    /**
     * Forwarding is deferred to the draw thread and reaches only the groups present when the
     * runnable runs.
     */
    public void setSource(final CameraRenderer source) {
        this.source = source;
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                applySource();
            }
        });
    }

    public void setIntensity(float intensity) {
        // Applies only to the current primaries; nothing is stored here.
        if (filters3 != null) {
            for (LayerGroup group : filters3) {
                if (group.getPrimary() != null) {
                    group.getPrimary().setIntensity(intensity);
                }
            }
        }
    }

    public void setEnabled(boolean enabled) {
        // Only the first group's primary is affected.
        this.enabled = enabled;
        if (filters3 != null && filters3.size() > 0) {
            LayerGroup group = filters3.get(0);
            if (group != null && group.getPrimary() != null) {
                group.getPrimary().setEnabled(enabled);
            }
        }
    }

    private void applySource() {
        if (filters3 != null) {
            for (LayerGroup group : filters3) {
                if (group.getPrimary() != null) {
                    group.getPrimary().setRenderParams(source);
                }
            }
        }
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        updateSize();
    }

    public void setScale(float[] scale) {
        this.scale = scale;
        updateSize();
    }

    // Output size scaled per axis, or the plain output size when no valid scale is set.
    private void updateSize() {
        int[] size = new int[2];
        // For example, with z 720, A 1280 and scale {1.5, 0.5}, size becomes 1080 by 640;
        // fractions are truncated, and a null, wrong-length or non-positive scale leaves z and A
        // unchanged.
        if (scale != null && scale.length == 2 && scale[0] > 0 && scale[1] > 0) {
            size[0] = (int) (z * scale[0]);
            size[1] = (int) (A * scale[1]);
        } else {
            size[0] = z;
            size[1] = A;
        }
        this.size = size;
    }

    @Override
    public void onDraw(int textureId, FloatBuffer vertexCoords, FloatBuffer textureCoords, MvpTransform matrix) {
        R();

        if (!S() || -1 == textureId || filters3 == null || size == null || size.length != 2 || size[0] <= 0 || size[1] <= 0) {
            return;
        }

        // pre is never reassigned in this loop, so every group's primary reads the original input
        // texture, not the previous group's output.
        int pre = textureId;
        GLES20.glViewport(0, 0, size[0], size[1]);
        for (LayerGroup group : filters3) {
            // Groups without a primary are skipped and keep their previous index.
            if (group.getPrimary() == null) {
                continue;
            }

            group.getPrimary().onDraw(pre, vertexCoords, textureCoords, matrix);
            // 渲染所有的贴图滤镜。
            int fboTex = group.getPrimary().getLastResult();
            // The chain starts from the primary's last result, and its final texture is what
            // setIndex records.
            int index = renderChain(fboTex, vertexCoords, textureCoords, matrix, group);
            group.setIndex(index);
        }
    }

    /**
     * Returns the input unchanged when the group has no texture filters; otherwise each filter
     * reads the previous texture, and the next framebuffer's texture becomes the input for the
     * following filter.
     */
    private int renderChain(int pre, FloatBuffer vertexCoords, FloatBuffer textureCoords, MvpTransform matrix, LayerGroup layer) {
        int index;
        if (layer.getTextures() == null || layer.getTextures().size() == 0) {
            index = pre;
        } else {
            // Framebuffers are created once per group, one per texture filter and sized from size
            // at that moment; the texture list must not grow afterwards, or overlays.get would run
            // past the end.
            if (layer.getOverlays() == null) {
                int nFrames = layer.getTextures().size();
                List<OffscreenFramebuffer> overlays = new ArrayList<>();
                for (int i = 0; i < nFrames; i++) {
                    OffscreenFramebuffer frameBuffer = new OffscreenFramebuffer();
                    frameBuffer.setClearColor(F, G, H);
                    frameBuffer.setSize(size[0], size[1]);
                    overlays.add(frameBuffer);
                }
                layer.setOverlays(overlays);
            }
            List<OffscreenFramebuffer> overlays = layer.getOverlays();

            index = 0;
            for (GPUImageFilter filter : layer.getTextures()) {
                OffscreenFramebuffer frameBuffer = overlays.get(index);
                // Cleared to transparent before the filter draws into it.
                frameBuffer.clearWithAlpha(0.0F);
                filter.a(pre, vertexCoords, textureCoords, matrix);
                pre = frameBuffer.getTexture();
                index++;
            }
        }
        return pre;
    }

    @Override
    public void onPrepareDraw() {
        super.onPrepareDraw();
        // These lifecycle calls pass on to every current primary that is not null.
        if (filters3 != null) {
            for (LayerGroup group : filters3) {
                if (group != null && group.getPrimary() != null) {
                    group.getPrimary().onPrepareDraw();
                }
            }
        }
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        if (filters3 != null) {
            for (LayerGroup group : filters3) {
                if (group != null && group.getPrimary() != null) {
                    group.getPrimary().onInitialized();
                }
            }
        }
    }

    public void onPause() {
        if (filters3 != null) {
            for (LayerGroup group : filters3) {
                if (group != null && group.getPrimary() != null) {
                    group.getPrimary().resumeEffects();
                }
            }
        }
    }

    public void onResume() {
        if (filters3 != null) {
            for (LayerGroup group : filters3) {
                if (group != null && group.getPrimary() != null) {
                    group.getPrimary().pauseEffects();
                }
            }
        }
    }

    public void setMirror(boolean enabled) {
        if (filters3 != null) {
            for (LayerGroup group : filters3) {
                if (group != null && group.getPrimary() != null) {
                    group.getPrimary().setFreezeTime(enabled);
                }
            }
        }
    }
}
