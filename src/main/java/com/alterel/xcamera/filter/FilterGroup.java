/*
 * Composite filter that holds an ordered list of child filters and a list of offscreen
 * framebuffers. Each overridden call runs the base-class version first, then forwards the same
 * arguments to every child in list order. Size and clear-color calls also reach every framebuffer,
 * and b() releases the framebuffers after calling Q() on the children. Subclasses fill the lists
 * through the protected add and remove methods, which ignore null and skip entries that are
 * already present.
 */
package com.alterel.xcamera.filter;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.Rotation;

import java.util.ArrayList;
import java.util.List;

public class FilterGroup extends GPUImageFilter {

    /**
     * The order of this list is the order in which every forwarded call reaches the children.
     */
    protected List<GPUImageFilter> filters = new ArrayList<GPUImageFilter>();
    protected List<OffscreenFramebuffer> targets = new ArrayList<OffscreenFramebuffer>();

    public FilterGroup() {
    }

    /**
     * addAll copies the given list as it is, so unlike addSubFilter it does not skip duplicates.
     */
    public FilterGroup(List<GPUImageFilter> filters) {
        this.filters.addAll(filters);
    }

    @Override
    public void b_() {
        super.b_();

        for (GPUImageFilter filter : filters) {
            filter.P();
        }
    }

    @Override
    public void b() {
        super.b();

        for (GPUImageFilter filter : filters) {
            filter.Q();
        }

        // Framebuffers are released only after every child has had Q() called.
        for (OffscreenFramebuffer target : targets) {
            target.release();
        }
    }

    @Override
    public void a(int width, int height) {
        super.a(width, height);

        for (GPUImageFilter filter : filters) {
            filter.a(width, height);
        }

        // Every framebuffer is resized to the same width and height as the children, for example
        // 720 x 1280.
        for (OffscreenFramebuffer target : targets) {
            target.setSize(width, height);
        }
    }

    @Override
    public void b(int mvpIndex, int colorIndex) {
        super.b(mvpIndex, colorIndex);

        for (GPUImageFilter filter : filters) {
            filter.b(mvpIndex, colorIndex);
        }
    }

    @Override
    public void a(int textureId, int mvpIndex, int colorIndex) {
        super.a(textureId, mvpIndex, colorIndex);

        for (GPUImageFilter filter : filters) {
            filter.a(textureId, mvpIndex, colorIndex);
        }
    }

    @Override
    public void d_() {
        super.d_();

        for (GPUImageFilter filter : filters) {
            filter.d_();
        }
    }

    @Override
    public void c_() {
        super.c_();

        for (GPUImageFilter filter : filters) {
            filter.c_();
        }
    }

    @Override
    public void a(float x, float y, float z) {
        super.a(x, y, z);

        for (GPUImageFilter filter : filters) {
            filter.a(x, y, z);
        }

        for (OffscreenFramebuffer target : targets) {
            target.setClearColor(x, y, z);
        }
    }

    @Override
    public void a(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        super.a(rotation, flipHorizontal, flipVertical);

        for (GPUImageFilter filter : filters) {
            filter.a(rotation, flipHorizontal, flipVertical);
        }
    }

    protected void addFilterAndTarget(GPUImageFilter filter, OffscreenFramebuffer target) {
        // contains compares with equals, so adding the same filter twice leaves one entry. The
        // filter and target checks are independent, so either argument may be null.
        if (filter != null && !filters.contains(filter)) {
            filters.add(filter);
        }

        if (target != null && !targets.contains(target)) {
            targets.add(target);
        }
    }

    protected void addSubFilter(GPUImageFilter filter) {
        if (filter != null && !filters.contains(filter)) {
            filters.add(filter);
        }
    }

    protected void addTarget(OffscreenFramebuffer target) {
        if (target != null && !targets.contains(target)) {
            targets.add(target);
        }
    }

    protected void removeFilterAndTarget(GPUImageFilter filter, OffscreenFramebuffer target) {
        // List.remove drops only the first matching entry and does nothing when the object is
        // absent.
        if (filter != null) {
            filters.remove(filter);
        }

        if (target != null) {
            targets.remove(target);
        }
    }

}
