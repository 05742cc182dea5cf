/*
 * Builds one face-independent grid list per frame. convert calls convertFace with a null face,
 * which collects a GeometryParams for every non-null material of the primary segments and, when
 * the sticker has secondary frames, of the secondary segments. The list is stored in slot 0 of a
 * fresh four-slot array. Unlike the multi-pass converter, it ignores material groups, offsets and
 * repeated orientations.
 */
package com.alterel.xcamera.render.grid;

import com.alterel.xcamera.facedetect.FaceLandmarks;
import com.alterel.xcamera.effect.frame.FrameManager;
import com.alterel.xcamera.effect.render.GeometryParams;
import com.alterel.xcamera.render.grid.builder.GeometryBuilder;
import com.alterel.xcamera.sticker.Material;
import com.alterel.xcamera.sticker.Sticker;
import com.alterel.xcamera.effect.util.FaceUtils;
import com.alterel.xcamera.util2.Logger;

import java.util.ArrayList;

import jp.co.cyberagent.android.gpuimage.Rotation;

public class SinglePassGridConverter implements GridConverter {
    /**
     * Replaced by each convert call, and set to null by clear until the next one.
     */
    private ArrayList<GeometryParams>[] grids = new ArrayList[4];

    @Override
    public ArrayList<GeometryParams>[] getGrids() {
        return grids;
    }

    @Override
    public void clear() {
        this.grids = null;
    }

    @Override
    public int convert(FaceLandmarks[] faces, Sticker sticker, FrameManager frameManager, int textureWidth, int textureHeight, Rotation rotation, int viewWidth, int viewHeight) {
        ArrayList<GeometryParams>[] grids = new ArrayList[4];
        // Only slot 0 is filled; slots 1 to 3 stay null, and the returned face count is always 0.
        grids[0] = convertFace(null, 0, sticker, frameManager, textureWidth, textureHeight, rotation, viewWidth, viewHeight);
        this.grids = grids;
        return 0;
    }

    @Override
    public void setOffset(int offset) {

    }

    /**
     * Only sticker is checked here; frameManager must be non-null. A null sticker returns null,
     * which leaves slot 0 null.
     */
    ArrayList<GeometryParams> convertFace(FaceLandmarks face, int i, Sticker sticker, FrameManager frameManager, int textureWidth, int textureHeight, Rotation rotation, int viewWidth, int viewHeight) {

        if (sticker == null) {
            Logger.e("convert2MapGrid: parameters not valid.");
            return null;
        }

        ArrayList<GeometryParams> ret = new ArrayList<>();
        addMappedGrids(face, sticker, frameManager.getPrimarySegments(),
                textureWidth, textureHeight, rotation, viewWidth, viewHeight,
                ret, false);
        if (FaceUtils.hasSecondaryFrames(sticker)) {
            addMappedGrids(face, sticker, frameManager.getSecondarySegments(),
                    textureWidth, textureHeight, rotation, viewWidth, viewHeight,
                    ret, true);
        }

        return ret;
    }

    void addMappedGrids(FaceLandmarks face, Sticker sticker, Material[] materials,
                        int textureWidth, int textureHeight, Rotation rotation,
                        int viewWidth, int viewHeight, ArrayList<GeometryParams> ret, boolean secondary) {
        // Unlike the multi-pass version, a null face is accepted and passed on to
        // GeometryBuilder.build.
        if (ret == null || sticker == null || rotation == null || materials == null) {
            return;
        }

        for (int j = 0; j < materials.length; ++j) {
            Material material = materials[j];
            if (material == null) {
                continue;
            }
            GeometryParams mapGrid = GeometryBuilder.build(face, sticker, material,
                    textureWidth, textureHeight, rotation, viewWidth, viewHeight);
            // A failed build empties the whole shared list, including primary grids when it
            // happens during the secondary pass, and stops the loop.
            if (mapGrid == null) {
                ret.clear();
                break;
            }
            // type is the material's index in its segment array; enabled is true only for
            // secondary grids.
            mapGrid.setType(j);
            mapGrid.setEnabled(secondary);
            ret.add(mapGrid);
        }
    }
}
