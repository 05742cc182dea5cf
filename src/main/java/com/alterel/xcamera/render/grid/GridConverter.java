/*
 * Contract for converting detected faces and a sticker into per-slot lists of GeometryParams:
 * convert fills the lists and returns a face count, getGrids exposes them, setOffset takes an
 * offset, and clear drops them.
 */
package com.alterel.xcamera.render.grid;

import com.alterel.xcamera.facedetect.FaceLandmarks;
import com.alterel.xcamera.effect.frame.FrameManager;
import com.alterel.xcamera.effect.render.GeometryParams;
import com.alterel.xcamera.sticker.Sticker;

import java.util.ArrayList;

import jp.co.cyberagent.android.gpuimage.Rotation;

public interface GridConverter {

    int convert(FaceLandmarks[] landmarks, Sticker sticker, FrameManager frameManager,
                int textureWidth, int textureHeight, Rotation rotation, int viewWidth, int viewHeight);

    void setOffset(int offset);

    ArrayList<GeometryParams>[] getGrids();

    void clear();
}
