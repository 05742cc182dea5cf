/*
 * Chains its filters so each one except the last renders into its own OffscreenFramebuffer, whose
 * texture becomes the next filter's input; the last filter's output is not redirected here.
 */
package com.alterel.xcamera.filter;

import java.nio.FloatBuffer;
import java.util.List;

import com.alterel.xcamera.util2.GlBufferUtils;
import jp.co.cyberagent.android.gpuimage.Rotation;
import jp.co.cyberagent.android.gpuimage.util.TextureCoords;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class FilterGroup2 extends FilterGroup {

    private FloatBuffer textureBuffer;

    public FilterGroup2(List<GPUImageFilter> filters) {
        super(filters);

        //为除最后一个外的每个样式实例化一个framebuffer对象
        for (int i = 0; i < filters.size() - 1; ++i)
            addTarget(new OffscreenFramebuffer());
    }

    @Override
    public void a() {
        super.a();

        // Built once with flags (NORMAL, false, true); every filter after the first samples a
        // framebuffer texture through these instead of the caller's coordinates.
        textureBuffer = GlBufferUtils.toFloatBuffer(TextureCoords.a(
                Rotation.NORMAL, false, true));
    }

    @Override
    public void a(int texture, FloatBuffer gLVertexBuffer, FloatBuffer gLTextureBuffer, jp.co.cyberagent.android.gpuimage.b.MvpTransform transformMatrix) {
        R();

        if (!S()) {
            return;
        }

        final int size = this.filters.size();
        // With three filters, filter 0 draws the caller's texture into target 0, filter 1 reads
        // target 0 into target 1, and filter 2 reads target 1.
        FloatBuffer textureBuffer = gLTextureBuffer;
        for (int i = 0; i < size; i++) {
            GPUImageFilter filter = filters.get(i);
            boolean isNotLast = i < size - 1;
            if (isNotLast) {
                targets.get(i).clear();
            }
            filter.a(texture, gLVertexBuffer, textureBuffer, transformMatrix);
            if (isNotLast) {
                texture = targets.get(i).getTexture();
                textureBuffer = this.textureBuffer;
            }
        }
    }
}
