/*
 * Reads an effect's trigger setting: pickIfIdle returns value only when the setting is 0, and
 * returns 0 otherwise.
 */
package com.alterel.xcamera.effect.util;

import com.alterel.xcamera.sticker.Effect;

public class StateUtil {
    public static int pickIfIdle(Effect audioOverlay, int value){
        return (audioOverlay.getTriggerAudioOverlay() != 0 ? 0 : value);
    }

    public static boolean isStateOne(Effect audioOverlay){
        return (audioOverlay.getTriggerAudioOverlay() == 1);
    }
}
