package com.alterel.xcamera.ui.widget;

import com.alterel.mastercamera.R;
import com.alterel.xcamera.filter.BlinkFilter;
import com.alterel.xcamera.filter.FadeScaleFilter;
import com.alterel.xcamera.filter.PulseScaleFilter;
import com.alterel.xcamera.filter.ShakeBrowFilter;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * The special effects of the picture emoji editor. Items are listed in the order of their types,
 * so an item's position equals its type's ordinal; UNKNOWN (no effect) is not listed.
 */
public class EffectCatalog {

    public enum EffectType {
        PULSE_SCALE, FADE_SCALE, SHAKE_BROW, BLINK, UNKNOWN
    }

    public static class EffectItem {
        public String name;
        public int image;
        public EffectType type;

        EffectItem(String name, int image, EffectType type) {
            this.name = name;
            this.image = image;
            this.type = type;
        }
    }

    public static List<EffectItem> getItems() {
        List<EffectItem> items = new ArrayList<>();
        items.add(new EffectItem("缩放", R.drawable.ic_pic_emoji_effect_pulse, EffectType.PULSE_SCALE));
        items.add(new EffectItem("渐隐", R.drawable.ic_pic_emoji_effect_fade, EffectType.FADE_SCALE));
        items.add(new EffectItem("挑眉", R.drawable.ic_pic_emoji_effect_shake_brow, EffectType.SHAKE_BROW));
        items.add(new EffectItem("眨眼", R.drawable.ic_pic_emoji_effect_blink, EffectType.BLINK));
        return items;
    }

    /** A new filter for the type; null for UNKNOWN. */
    public static GPUImageFilter createEffect(EffectType type) {
        switch (type) {
            case PULSE_SCALE:
                return new PulseScaleFilter();
            case FADE_SCALE:
                return new FadeScaleFilter();
            case SHAKE_BROW:
                return new ShakeBrowFilter();
            case BLINK:
                return new BlinkFilter();
            default:
                return null;
        }
    }
}
