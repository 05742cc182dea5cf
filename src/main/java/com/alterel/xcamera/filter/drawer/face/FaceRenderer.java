package com.alterel.xcamera.filter.drawer.face;

import com.alterel.xcamera.effect.render.GeometryParams;
import com.alterel.xcamera.sticker.Effect;

import java.nio.FloatBuffer;
import java.util.ArrayList;

import jp.co.cyberagent.android.gpuimage.b.MvpTransform;

/**
 * Decides, for each face slot of a trigger sticker, what the callback draws: from the slot's face
 * grids, the trigger state the pipeline reports for it, and the callback's timing answers.
 */
public class FaceRenderer {

    public interface RendererCallback {
        /**
         * The trigger frames of this slot have played once.
         */
        boolean isLayerReady(int layer, long time);

        /**
         * The trigger effect of this slot is still within its stay time.
         */
        boolean isWithinStayTime(int layer, long time);

        void onDrawLayer(int layer, long time, int type, FloatBuffer addressBuffer, FloatBuffer dimensionBuffer,
                         MvpTransform cropMatrix, boolean hasFace, boolean hasEyes, boolean trigExist,
                         boolean trigEnable, boolean trigNext);

        void onDrawFaces(long time, int type, FloatBuffer addressBuffer, FloatBuffer dimensionBuffer,
                         MvpTransform cropMatrix, ArrayList<Integer> faceList);
    }

    private RendererCallback callback;
    private int[] faceStates;
    private ArrayList<GeometryParams>[] faceRects;
    private Effect triggerInfo;
    private int triggerMode;

    public void setCallback(RendererCallback callback) {
        this.callback = callback;
    }

    public void reset() {
        faceStates = null;
        faceRects = null;
        triggerInfo = null;
        triggerMode = 0;
    }

    /**
     * Per slot: 1 the trigger action is on, 0 off or no face, -1 not yet known.
     */
    public void setFaceStates(int[] faceStates) {
        this.faceStates = faceStates;
    }

    /**
     * Per slot the face's grids, null where there is no face.
     */
    public void setFaceRects(ArrayList<GeometryParams>[] faceRects) {
        this.faceRects = faceRects;
    }

    public void setTriggerInfo(Effect triggerInfo) {
        this.triggerInfo = triggerInfo;
    }

    public void setTriggerMode(int triggerMode) {
        this.triggerMode = triggerMode;
    }

    private boolean hasFace(int layer) {
        return faceRects != null && layer < faceRects.length && faceRects[layer] != null;
    }

    private boolean isTriggered(int layer) {
        return faceStates != null && layer < faceStates.length && faceStates[layer] == 1;
    }

    /**
     * Hands the slots whose trigger action is on to the face drawing.
     */
    public void drawFaces(long time, int type, FloatBuffer addressBuffer, FloatBuffer dimensionBuffer, MvpTransform cropMatrix) {
        if (callback == null) {
            return;
        }
        ArrayList<Integer> faceList = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            if (hasFace(i) && isTriggered(i)) {
                faceList.add(i);
            }
        }
        callback.onDrawFaces(time, type, addressBuffer, dimensionBuffer, cropMatrix, faceList);
    }

    /**
     * Draws one slot. In mode 2 the trigger keeps its effect only while the action is on.
     */
    public void drawLayer(int layer, long time, int type, FloatBuffer addressBuffer, FloatBuffer dimensionBuffer, MvpTransform cropMatrix) {
        if (callback == null) {
            return;
        }
        boolean trigExist = triggerInfo != null;
        boolean hasEyes = trigExist && isTriggered(layer);
        boolean trigEnable = trigExist && triggerMode != 2 && callback.isWithinStayTime(layer, time);
        boolean trigNext = trigEnable && callback.isLayerReady(layer, time);
        callback.onDrawLayer(layer, time, type, addressBuffer, dimensionBuffer, cropMatrix,
                hasFace(layer), hasEyes, trigExist, trigEnable, trigNext);
    }
}
