/*
 * Overlay-blend filter whose blended image comes from the asset path given to setImagePath. Each
 * a(width, height) call runs h(), loads that image and writes center-crop texture coordinates into
 * d_3.
 */
package com.alterel.xcamera.filter;

import android.content.Context;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.Rotation;
import jp.co.cyberagent.android.gpuimage.util.TextureCoords;
import jp.co.cyberagent.android.gpuimage.GPUImageOverlayBlendFilter;

public class AssetImageFilter extends GPUImageOverlayBlendFilter {

    private Context context;
    private String imagePath;

    public AssetImageFilter(Context context) {
        this.context = context;
    }

    @Override
    public void a(final int width, final int height) {
        super.a(width, height);

        h();
        // imagePath is read here, so setImagePath must be called before the first a(width, height)
        // call.
        a(jp.co.cyberagent.android.gpuimage.util.AssetUtil.d(context, imagePath));

        final float[] textureCords = TextureCoords.a(Rotation.NORMAL,
                false, false, e.getWidth(), e.getHeight(), z, A, GPUImage.d.CENTER_CROP);
        // Rewinding to 0 first makes put overwrite the buffer from its start.
        d_3.position(0);
        d_3.put(textureCords);
    }

    public void setImagePath(String file) {
        this.imagePath = file;
    }
}
