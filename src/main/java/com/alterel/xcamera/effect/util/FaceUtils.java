package com.alterel.xcamera.effect.util;

import android.text.TextUtils;

import com.alterel.xcamera.sticker.Effect;
import com.alterel.xcamera.sticker.Layout;
import com.alterel.xcamera.sticker.Material;
import com.alterel.xcamera.sticker.Sticker;

/**
 * Questions asked of a sticker config: which parts it has and how its frames and trigger behave.
 * A null sticker has none of them.
 */
public class FaceUtils {

    public static boolean hasTrigger(Sticker sticker) {
        return sticker != null && sticker.getTrigger() != null;
    }

    /**
     * The trigger brings frames of its own, drawn over the main mappings.
     */
    public static boolean hasSecondaryFrames(Sticker sticker) {
        return hasTrigger(sticker) && sticker.getTrigger().getMappings() != null
                && sticker.getTrigger().getMappings().length > 0;
    }

    public static Effect getTriggerInfo(Sticker sticker) {
        return hasTrigger(sticker) ? sticker.getTrigger() : null;
    }

    /**
     * The trigger's handle mode, 0 without a trigger.
     */
    public static int getTriggerMode(Sticker sticker) {
        return hasTrigger(sticker) ? sticker.getTrigger().getHandle() : 0;
    }

    public static boolean hasAudio(Sticker sticker) {
        return sticker != null && ((sticker.getAudio() != null && !TextUtils.isEmpty(sticker.getAudio().getAudio()))
                || (hasTrigger(sticker) && sticker.getTrigger().getAudio() != null
                && !TextUtils.isEmpty(sticker.getTrigger().getAudio().getAudio())));
    }

    /**
     * Face detection is needed by a face config and by a trigger, whose events come from the face.
     */
    public static boolean needsFaceDetection(Sticker sticker) {
        return hasFaceConfig(sticker) || hasTrigger(sticker);
    }

    public static boolean hasFaceConfig(Sticker sticker) {
        return sticker != null && sticker.getFace() != null && sticker.getFace().isValid();
    }

    /**
     * A face config of a non-zero face type replaces the face with a template.
     */
    public static boolean isFaceTemplate(Sticker sticker) {
        return hasFaceConfig(sticker) && sticker.getFacetype() != 0;
    }

    public static boolean isMixFace(Sticker sticker) {
        return sticker != null && sticker.getMixFace() != null;
    }

    /**
     * A sticker with a text element carries a subtitle.
     */
    public static boolean isEmojiSticker(Sticker sticker) {
        return sticker != null && sticker.getText() != null;
    }

    /**
     * Resources are split into groups (stages) when any of them names a group above 0.
     */
    public static boolean hasGroups(Sticker sticker) {
        if (sticker == null || sticker.getMappings() == null) {
            return false;
        }
        for (Layout mapping : sticker.getMappings()) {
            if (mapping == null || mapping.getResources() == null) {
                continue;
            }
            for (Material material : mapping.getResources()) {
                if (material != null && material.getGroup() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Faces cycle through the groups, so each face shows another stage.
     */
    public static boolean isLooping(Sticker sticker) {
        return hasGroups(sticker);
    }

    /**
     * Length in ms of the longest frame run in the layout of this aspect ratio (frame count times
     * frame duration), with the trigger's layouts too when withTrigger is set.
     */
    public static long getDuration(Sticker sticker, String aspectRatio, boolean withTrigger) {
        if (sticker == null) {
            return 0;
        }
        long duration = getDuration(sticker.getMappings(), aspectRatio);
        if (withTrigger && hasTrigger(sticker)) {
            duration = Math.max(duration, getDuration(sticker.getTrigger().getMappings(), aspectRatio));
        }
        return duration;
    }

    private static long getDuration(Layout[] mappings, String aspectRatio) {
        long duration = 0;
        if (mappings == null) {
            return duration;
        }
        for (Layout mapping : mappings) {
            if (mapping == null || mapping.getResources() == null || !TextUtils.equals(aspectRatio, mapping.getAspectRatio())) {
                continue;
            }
            for (Material material : mapping.getResources()) {
                if (material != null) {
                    duration = Math.max(duration, (long) material.getFrameCount() * material.getFrameDuration());
                }
            }
        }
        return duration;
    }
}
