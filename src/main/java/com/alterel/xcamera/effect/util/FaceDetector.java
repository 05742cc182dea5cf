package com.alterel.xcamera.effect.util;

import com.alterel.xcamera.mapping2.MappingUtils;
import com.alterel.xcamera.sticker.AudioConfig;
import com.alterel.xcamera.sticker.Sticker;

import java.io.File;

/**
 * Plays a sticker's audio: at once for a sticker that does not watch faces, otherwise while at
 * least one face slot is found. The trigger's audio wins over the sticker's own.
 */
public class FaceDetector {

    private MusicPlayer player = new MusicPlayer();
    private boolean[] found = new boolean[4];

    public void prepare(Sticker sticker, String path) {
        for (int i = 0; i < found.length; i++) {
            found[i] = false;
        }
        player.stop();
        if (!FaceUtils.needsFaceDetection(sticker)) {
            play(sticker, path);
        }
    }

    public void onFaceFound(Sticker sticker, String path, int index) {
        boolean first = !anyFound();
        found[index] = true;
        if (first) {
            play(sticker, path);
        }
    }

    public void onFaceLost(int index) {
        found[index] = false;
        if (!anyFound()) {
            player.stop();
        }
    }

    public void pause() {
        player.pause();
    }

    public void resume() {
        player.resume();
    }

    public void release() {
        player.release();
    }

    private boolean anyFound() {
        for (boolean f : found) {
            if (f) {
                return true;
            }
        }
        return false;
    }

    /**
     * path is the sticker's folder, ending with a separator: a downloaded folder is played as a
     * file, a built-in one from the assets.
     */
    private void play(Sticker sticker, String path) {
        if (sticker == null || path == null) {
            return;
        }
        AudioConfig audio = FaceUtils.hasTrigger(sticker) && sticker.getTrigger().getAudio() != null
                ? sticker.getTrigger().getAudio() : sticker.getAudio();
        if (audio == null || audio.getAudio() == null) {
            return;
        }
        String file = path + audio.getAudio();
        if (new File(file).isAbsolute() && !MappingUtils.isMappingPath(file)) {
            player.playFile(file, audio.getLoop());
        } else {
            player.playAsset(file, audio.getLoop());
        }
    }
}
