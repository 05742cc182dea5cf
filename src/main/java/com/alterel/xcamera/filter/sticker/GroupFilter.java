/*
 * Keeps an ordered list of sub-filters and draws each of them over the same input with blending
 * turned on. The constructor puts a plain GPUImageFilter first in the list. addSubFilter wraps
 * each registration in a Runnable passed to a(...), so the list changes only when that Runnable
 * runs.
 */
package com.alterel.xcamera.filter.sticker;

import android.opengl.GLES20;

import com.alterel.xcamera.filter.FilterGroup;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.Rotation;
import jp.co.cyberagent.android.gpuimage.b.MvpTransform;

/**
 * add filter的时候，首先检查filter是否存在，如果不存在，才添加
 */
public class GroupFilter extends FilterGroup {

    GPUImageFilter initialFilter;

    public GroupFilter() {
        initialFilter = new GPUImageFilter();
        addSubFilter(initialFilter);
    }

    @Override
    public void addSubFilter(final GPUImageFilter filter) {
        if (filter != null) {
            a(new Runnable() {
                @Override
                public void run() {
                    if (!filters.contains(filter)) {
                        filter.P();
                        filter.a(z, A);
                        filter.b(D, E);
                        filter.a(J, K, L);
                        filters.add(filter);
                    }
                }
            });
        }
    }

    @Override
    public void a(final int width, final int height) {
        super.a(width, height);
    }

    @Override
    public void b(int first, int second) {
        super.b(first, second);
    }

    @Override
    public void a(final Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        super.a(rotation, flipHorizontal, flipVertical);
    }

    @Override
    public void a(int textureId, final FloatBuffer vertexBuffer, final FloatBuffer textureBuffer, MvpTransform transformMatrix) {
        R();
        GLES20.glEnable(GLES20.GL_BLEND);
        // With GL_ONE and GL_ONE_MINUS_SRC_ALPHA, each pass yields src + dst × (1 − srcAlpha). For
        // example, a pixel with alpha 0.25 keeps 75% of what earlier sub-filters drew. Sub-filters
        // draw in list order, starting with the initial filter.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        for (GPUImageFilter filter : filters) {
            filter.a(textureId, vertexBuffer, textureBuffer, transformMatrix);
        }
        GLES20.glDisable(GLES20.GL_BLEND);
    }
}
