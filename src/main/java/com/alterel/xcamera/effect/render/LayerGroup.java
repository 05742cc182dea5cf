/*
 * Groups the GPU objects of one render layer: a primary EffectFilterGroup, the GPUImageFilter
 * instances in textures, and the offscreen framebuffers in overlays. resize and reposition push a
 * new size to every member, but call a filter's a or b only when its T/U or V/W readings differ
 * from the requested pair. release calls Q on the primary and every filter, releases every
 * framebuffer and empties both lists. layerCount and index are only stored here.
 */
package com.alterel.xcamera.effect.render;

import com.alterel.xcamera.filter.group.EffectFilterGroup;
import com.alterel.xcamera.filter.OffscreenFramebuffer;

import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class LayerGroup {
    private EffectFilterGroup primary;
    private List<OffscreenFramebuffer> overlays;
    private int layerCount;
    private List<GPUImageFilter> textures;
    private int index;

    public boolean hasPrimary() {
        return primary != null;
    }

    public EffectFilterGroup getPrimary() {
        return primary;
    }

    public void setPrimary(EffectFilterGroup primary) {
        this.primary = primary;
    }

    public List<GPUImageFilter> getTextures() {
        return textures;
    }

    public void setTextures(List<GPUImageFilter> textures) {
        this.textures = textures;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public List<OffscreenFramebuffer> getOverlays() {
        return overlays;
    }

    public void setOverlays(List<OffscreenFramebuffer> overlays) {
        this.overlays = overlays;
    }

    public void resize(int width, int height) {
        // Calling again with the same width and height makes no call to a on the primary.
        if (primary != null && (primary.T() != width || primary.U() != height)) {
            primary.a(width, height);
        }

        if(overlays != null) {
            for(OffscreenFramebuffer o : overlays) {
                // Framebuffers get setSize every time, with no change check like the one used for
                // the filters.
                o.setSize(width, height);
            }
        }

        // A null list counts as empty, and null entries are skipped.
        final int count = textures == null? 0 : textures.size();
        GPUImageFilter gf;
        for(int i = 0; i < count; ++i) {
            gf = textures.get(i);
            if(gf != null && (gf.T() != width || gf.U() != height)) {
                gf.a(width, height);
            }
        }
    }

    public void reposition(int w, int h) {
        if (primary != null && (primary.V() != w || primary.W() != h)) {
            primary.b(w, h);
        }
        // reposition leaves the overlay framebuffers untouched; only the primary and the filters
        // are updated.
        final int count = textures == null ? 0 : textures.size();
        GPUImageFilter gf;
        for (int i = 0; i < count; ++i) {
            gf = textures.get(i);
            if (gf != null && (gf.V() != w || gf.W() != h)) {
                gf.b(w, h);
            }
        }
    }

    public void release() {
        if (primary != null) {
            primary.Q();
        }
        if (textures != null) {
            for (int i = 0; i < textures.size(); ++i) {
                if (textures.get(i) != null) {
                    textures.get(i).Q();
                }
            }
            // Clearing the lists means a later release finds no filters or framebuffers to free
            // again. The primary stays referenced.
            textures.clear();
        }
        if (overlays != null) {
            for (OffscreenFramebuffer o : overlays) {
                o.release();
            }
            overlays.clear();
        }
    }


    public int getLayerCount() {
        return layerCount;
    }

    public void setLayerCount(int layerCount) {
        this.layerCount = layerCount;
    }
        
}
