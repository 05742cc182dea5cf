/*
 * Stands in for a converter that produces no geometry. convert builds nothing and always returns a
 * face count of 0, getGrids always returns null, setOffset ignores its argument, and clear only
 * sets its private array to null.
 */
package com.alterel.xcamera.render.grid;

import com.alterel.xcamera.facedetect.FaceLandmarks;
import com.alterel.xcamera.effect.frame.FrameManager;
import com.alterel.xcamera.effect.render.GeometryParams;
import com.alterel.xcamera.sticker.Sticker;

import java.util.ArrayList;

import jp.co.cyberagent.android.gpuimage.Rotation;

public class NullGridConverter implements GridConverter {

    private ArrayList<GeometryParams>[] grids = new ArrayList[4];

    @Override
    public ArrayList<GeometryParams>[] getGrids() {
        return null;
    }

    @Override
    public void clear() {
        this.grids = null;
    }

    @Override
    public int convert(FaceLandmarks[] landmarks, Sticker sticker, FrameManager frameManager, int textureWidth, int textureHeight, Rotation rotation, int viewWidth, int viewHeight) {
        return 0;
    }

    @Override
    public void setOffset(int offset) {

    }
}
