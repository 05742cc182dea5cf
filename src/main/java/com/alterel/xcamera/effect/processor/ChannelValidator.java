/*
 * Maps up to four face landmark sets to per-slot flags: 1 when FaceChecks.isStable accepts that
 * face's mouth width and face scale, 0 when it does not or the slot has no face. Faces past the
 * fourth are ignored, and slots start at -1.
 */
package com.alterel.xcamera.effect.processor;

import com.alterel.xcamera.facedetect.FaceLandmarks;
import com.alterel.xcamera.util.FaceChecks;

public class ChannelValidator implements FilterProcessor {
    /**
     * process returns this array itself, so each call overwrites the values that earlier callers
     * still hold.
     */
    private int[] flags = new int[4];

    @Override
    public int[] process(FaceLandmarks... faceLandmarks) {
        // Empty input returns a fresh zero array and leaves the stored flags unchanged.
        if(faceLandmarks == null || faceLandmarks.length == 0) {
            return new int[4];
        }

        for(int i = 0; i < 4; i++) {
            if (i < faceLandmarks.length && faceLandmarks[i] != null) {
                // 脸部的稳定性
                boolean stable = FaceChecks.isStable(faceLandmarks[i].getMouthWidth(), faceLandmarks[i].getFaceScale());
                if (stable) {
                    if(1 != flags[i]) {
                        flags[i] = 1;
                    }
                } else {
                    if (0 != flags[i]) {
                        flags[i] = 0;
                    }
                }
            } else if(0 != flags[i]){
                flags[i] = 0;
            }
        }
        return flags;
    }

    @Override
    public int getType() {
        return 1;
    }


    public ChannelValidator() {
        for(int i = 0; i < flags.length; i++) {
            flags[i] = -1;
        }
    }
}
