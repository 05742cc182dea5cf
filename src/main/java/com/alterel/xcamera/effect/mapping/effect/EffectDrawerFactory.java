/*
 * Chooses the extra GPU filter for a sticker: getEffectType reduces the sticker's special-effect
 * string to an EffectType, and createDrawer builds a ShakeBrowFilter for SHAKE_BROW and returns
 * null for NONE.
 */
package com.alterel.xcamera.effect.mapping.effect;

import android.text.TextUtils;

import com.alterel.xcamera.filter.ShakeBrowFilter;
import com.alterel.xcamera.sticker.Sticker;
import com.alterel.xcamera.effect.frame.FrameManager;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class EffectDrawerFactory {

    public enum EffectType {
        SHAKE_BROW,
        NONE
    }

    public static GPUImageFilter createDrawer(Sticker config, FrameManager textureSource, String configPath) {
        GPUImageFilter filter = null;
        EffectType type = getEffectType(config);
        switch (type) {
            case SHAKE_BROW:
                filter = new ShakeBrowFilter();
                break;
        }
        return filter;
    }

    private static EffectType getEffectType(Sticker config) {
        if (config == null || TextUtils.isEmpty(config.getSpecialEffect())) {
            return EffectType.NONE;
        }
        // Matching is exact and case-sensitive, so any other string, such as "Shake_Brow", maps to
        // NONE.
        return config.getSpecialEffect().equals("shake_brow") ? EffectType.SHAKE_BROW : EffectType.NONE;
    }
}
