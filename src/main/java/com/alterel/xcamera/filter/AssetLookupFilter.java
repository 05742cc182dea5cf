/*
 * Lighten-blend filter whose second image is loaded from an asset path each time the output size
 * is set, with its texture coordinates recomputed for a center-crop fit. setAssetPath must be
 * called before a(int, int).
 */
package com.alterel.xcamera.filter;

import android.content.Context;

import jp.co.cyberagent.android.gpuimage.util.TextureCoords;
import jp.co.cyberagent.android.gpuimage.GPUImageLightenBlendFilter;

public class AssetLookupFilter extends GPUImageLightenBlendFilter {

    private String assetPath;
    private Context context;

    public AssetLookupFilter(Context context) {
        this.context = context;
    }

    @Override
    public void a(int width, int height) {
        super.a(width, height);
        h();
        a(jp.co.cyberagent.android.gpuimage.util.AssetUtil.d(context, assetPath));
        // Coordinates use normal rotation and no flips, fitting e's width and height onto z by A
        // with center crop.
        float[] texCoords = TextureCoords.a(jp.co.cyberagent.android.gpuimage.Rotation.NORMAL, false, false, e.getWidth(), e.getHeight(),
                z, A, jp.co.cyberagent.android.gpuimage.GPUImage.d.CENTER_CROP);
        // Writes into d_3 from index 0, so the new coordinates overwrite the previous ones.
        d_3.position(0);
        d_3.put(texCoords);
    }

    public void setAssetPath(String assetPath) {
        this.assetPath = assetPath;
    }
}
