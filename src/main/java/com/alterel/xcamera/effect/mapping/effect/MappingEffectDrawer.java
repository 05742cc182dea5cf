/*
 * Adds an optional special-effect filter on top of the BaseDrawer chain. updateConfig checks the
 * sticker, stores it with the frame source and path, releases the source's resources, and swaps in
 * a filter from EffectDrawerFactory. Faces reaching setFaceData go to the current filter when it
 * is a ShakeBrowFilter, and a newly built one is primed with the faces the base class already
 * holds. drawFrame runs the base drawing, then the effect filter with the same texture and buffers
 * once initialized.
 */
package com.alterel.xcamera.effect.mapping.effect;

import android.text.TextUtils;
import android.util.Log;

import com.alterel.xcamera.facedetect.FaceLandmarks;
import com.alterel.xcamera.filter.ShakeBrowFilter;
import com.alterel.xcamera.sticker.Sticker;
import com.alterel.xcamera.filter.drawer.BaseDrawer;
import com.alterel.xcamera.effect.frame.FrameManager;
import com.alterel.xcamera.grid.EffectPipeline;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.b.MvpTransform;

public class MappingEffectDrawer extends BaseDrawer {
    /**
     * Current effect filter; null until a config yields one, then replaced, never stacked.
     */
    private GPUImageFilter effectDrawer;

    public MappingEffectDrawer(EffectPipeline renderer, GPUImageFilter drawer) {
        super(renderer, drawer);
    }

    @Override
    public boolean updateConfig(Sticker config, FrameManager textureSource, String configPath) {
        if (config == null) {
            Log.d("MappingEffectDrawer", "config cannot be null.");
            return false;
        }

        if (TextUtils.isEmpty(config.getSpecialEffect())) {
            return false;
        }

        // State is stored before the factory runs, so an unknown effect name still updates the
        // config, yet returns false and keeps the old filter.
        this.filterConfig = config;
        this.textureSource = textureSource;
        this.configPath = configPath;

        if (this.textureSource != null) {
            this.textureSource.releaseResources();
        }

        GPUImageFilter filter = createEffectDrawer(config, textureSource, configPath);
        if (filter != null) {
            addSubFilter(filter);
            // Queued while effectDrawer still refers to the previous filter; the field is
            // reassigned only afterwards.
            removeFilterOnGlThread(effectDrawer);
            effectDrawer = filter;
            return true;
        }
        return false;
    }

    private GPUImageFilter createEffectDrawer(Sticker config, FrameManager textureSource, String configPath) {
        GPUImageFilter filter = EffectDrawerFactory.createDrawer(config, textureSource, configPath);
        if (filter instanceof ShakeBrowFilter) {
            ShakeBrowFilter shakeBrowFilter = (ShakeBrowFilter) filter;
            // faceCount and faceLandmarks are base class fields, so a filter created after faces
            // were seen starts with them.
            if (faceLandmarks != null) {
                shakeBrowFilter.onFaces(faceCount, faceLandmarks);
            }
        }
        return filter;
    }

    @Override
    public void setFaceData(int faceCount, FaceLandmarks[] faces) {
        super.setFaceData(faceCount, faces);
        if (effectDrawer != null) {
            if (effectDrawer instanceof ShakeBrowFilter) {
                ((ShakeBrowFilter) effectDrawer).onFaces(faceCount, faces);
            }
        }
    }

    @Override
    public void drawFrame(long presentationTimeMs, int textureId, FloatBuffer vertexBuffer, FloatBuffer textureBuffer, MvpTransform transform) {
        super.drawFrame(presentationTimeMs, textureId, vertexBuffer, textureBuffer, transform);

        if (isInitialized()) {
            if (effectDrawer != null) {
                effectDrawer.a(textureId, vertexBuffer, textureBuffer, transform);
            }
        }
    }
}
