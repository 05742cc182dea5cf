/*
 * Renders a face-mapping filter group into an intermediate texture, then draws that texture to the
 * output through a plain GPUImageFilter. The constructor registers the main filter. The face group
 * joins the inherited filters list only through the Runnable built in setFaceFilter. The draw
 * method returns early while no face group is set.
 */
package com.alterel.xcamera.filter3;

import com.alterel.xcamera.filter.group.MappingFilterGroup;
import com.alterel.xcamera.filter.FilterGroup;
import com.alterel.xcamera.util2.GlBufferUtils;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class FaceSwapFilter extends FilterGroup {

    private GPUImageFilter mainFilter = new GPUImageFilter();
    private MappingFilterGroup faceFilter;
    private FloatBuffer textureBuffer;

    public FaceSwapFilter() {
        addSubFilter(mainFilter);
    }

    public void setFaceFilter(final MappingFilterGroup filter) {
        if (filter != null) {
            a(new Runnable() {
                @Override
                public void run() {
                    // The contains check keeps the same group from being set up and added twice
                    // when setFaceFilter is called again with it.
                    if (!filters.contains(filter)) {
                        filter.P();
                        filter.a(J, K, L);
                        filter.a(z, A);
                        filter.b(D, E);
                        filters.add(filter);
                        faceFilter = filter;
                    }
                }
            });
        }
    }

    @Override
    public void a() {
        super.a();
        // The second pass uses this field rather than the draw method's textureBuffer parameter,
        // so the intermediate texture gets its own coordinates.
        textureBuffer = GlBufferUtils.toFloatBuffer(jp.co.cyberagent.android.gpuimage.util.TextureCoords.a(
                jp.co.cyberagent.android.gpuimage.Rotation.NORMAL, false, true));
    }

    // Draws the face filter first, then renders its output texture through the main filter.
    @Override
    public void a(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer,
                  jp.co.cyberagent.android.gpuimage.b.MvpTransform matrix) {
        R();
        if (!S() || faceFilter == null) {
            return;
        }
        faceFilter.a(textureId, cubeBuffer, textureBuffer, matrix);
        mainFilter.a(faceFilter.getLastResult(), cubeBuffer, this.textureBuffer, matrix);
    }
}
