/*
 * Builds sticker geometry for up to four faces per frame. convert calls convertFace for each
 * non-null face slot. convertFace picks a sticker level with computeIndex, and addMappedGrids
 * builds one GeometryParams per matching material from the primary segments and, when present, the
 * secondary segments. The per-face lists are then reordered by ascending face scale and published
 * through getGrids. primaryUsed and secondaryUsed are shared by all faces within one convert call,
 * so orientation-3 grids are not repeated on later faces.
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

public class MultiPassGridConverter implements GridConverter {

    /**
     * Four slots, one per face. clear sets this to null until the next convert.
     */
    private ArrayList<GeometryParams>[] results = new ArrayList[4];
    int offset = 0;
    /**
     * Orientation values already placed by primary and secondary materials during the current
     * convert call; both lists are emptied at its start.
     */
    private ArrayList<Integer> primaryUsed = new ArrayList<>();
    private ArrayList<Integer> secondaryUsed = new ArrayList<>();

    /**
     * Swap buffer used only inside convert.
     */
    private ArrayList<GeometryParams> tempList;

    @Override
    public ArrayList<GeometryParams>[] getGrids() {
        return results;
    }

    @Override
    public void clear() {
        this.results = null;
    }

    @Override
    public int convert(FaceLandmarks[] faces, Sticker sticker, FrameManager frameManager, int textureWidth, int textureHeight, Rotation rotation, int viewWidth, int viewHeight) {
        int currentFaceCount;
        // Only the first four entries of faces are considered; any further faces are ignored.
        if (faces != null && faces.length != 0) {
            ArrayList<GeometryParams>[] grids = new ArrayList[4];
            Float[] scales = new Float[4];
            currentFaceCount = 0;
            primaryUsed.clear();
            secondaryUsed.clear();
            for (int i = 0; i < 4; ++i) {
                // A missing or null face leaves a null list. convertFace can also return null for
                // an invalid face.
                if (i >= faces.length || faces[i] == null) {
                    grids[i] = null;
                    continue;
                }
                ArrayList<GeometryParams> mapGrids = convertFace(faces[i], i, sticker, frameManager
                        , textureWidth, textureHeight, rotation, viewWidth, viewHeight);
                grids[i] = mapGrids;

                // The count is one past the highest filled slot, not the number of faces: faces
                // {a, null, c} gives 3.
                currentFaceCount = i + 1;

                // swap grids so that they follow the order of the face scales
                scales[i] = faces[i].getFaceScale();
                // Each new entry is compared with every earlier one and swapped whenever its scale
                // is smaller. This leaves filled slots in ascending scale order: [3, 2, 1] becomes
                // [2, 3, 1] at i = 1 and [1, 2, 3] at i = 2. Slots with a null scale are skipped.
                for (int j = 0; j < i; ++j){
                    if (scales[j] != null && Float.compare(scales[i], scales[j]) < 0){
                        tempList = grids[i];
                        grids[i] = grids[j];
                        grids[j] = tempList;
                        Float tempScale = scales[i];
                        scales[i] = scales[j];
                        scales[j] = tempScale;
                    }
                }
            }
            // A new array replaces results, so a reference taken earlier from getGrids keeps the
            // old lists.
            results = grids;
        } else {
            // With no faces the slots are nulled in place and the same array object is kept,
            // allocated first if clear() dropped it.
            if (results == null) {
                results = new ArrayList[4];
            }
            for (int i = 0; i < results.length; ++i) {
                results[i] = null;
            }
            currentFaceCount = 0;
        }
        return currentFaceCount;
    }

    int computeIndex(Sticker sticker, int i) {
        // When the sticker loops, each face takes the level offset places further on. For example,
        // offset 2, face 1 and 3 levels give (2 + 1) % 3 = 0. Otherwise every face uses level 0.
        // countLevels must be positive when looping.
        return FaceUtils.isLooping(sticker) ? (offset + i) % sticker.countLevels() : 0;
    }

    ArrayList<GeometryParams> convertFace(FaceLandmarks face, int i, Sticker sticker, FrameManager frameManager, int textureWidth, int textureHeight, Rotation rotation, int viewWidth, int viewHeight) {

        if (face == null || !face.isValid() || sticker == null || rotation == null) {
            Logger.e("convert2MapGrid: parameters not valid.");
            return null;
        }

        int index = computeIndex(sticker, i);
        ArrayList<GeometryParams> ret = new ArrayList<>();
        // Primary and secondary grids share one list, so a failure in the secondary pass also
        // discards the primary grids. frameManager must be non-null.
        addMappedGrids(face, index, sticker, frameManager.getPrimarySegments(),
                textureWidth, textureHeight, rotation, i, viewWidth, viewHeight,
                ret, false);
        if (FaceUtils.hasSecondaryFrames(sticker)) {
            addMappedGrids(face, index, sticker, frameManager.getSecondarySegments(),
                    textureWidth, textureHeight, rotation, i, viewWidth, viewHeight,
                    ret, true);
        }

        return ret;
    }

    void addMappedGrids(FaceLandmarks face, int index, Sticker sticker, Material[] materials,
                        int textureWidth, int textureHeight, Rotation rotation, int faceIndex,
                        int viewWidth, int viewHeight, ArrayList<GeometryParams> ret, boolean secondary) {
        if (ret == null || face == null || !face.isValid() || sticker == null || rotation == null || materials == null) {
            return;
        }

        for (int j = 0; j < materials.length; ++j) {
            Material material = materials[j];
            // Only materials whose group equals the chosen level are built.
            if (material == null || material.getGroup() != index) {
                continue;
            }
            GeometryParams mapGrid = GeometryBuilder.build(face, sticker, material, textureWidth, textureHeight, rotation, viewWidth, viewHeight);
            // One failed build empties this face's list and stops the loop.
            if (mapGrid == null) {
                ret.clear();
                break;
            }
            // for faces after the first one, an orientation already used is skipped
            if (3 == mapGrid.getOrientation()) {
                if (secondary) {
                    if (faceIndex == 0 || !secondaryUsed.contains(mapGrid.getOrientation())) {
                        secondaryUsed.add(mapGrid.getOrientation());
                    } else {
                        continue;
                    }
                } else {
                    if (faceIndex == 0 || !primaryUsed.contains(mapGrid.getOrientation())) {
                        primaryUsed.add(mapGrid.getOrientation());
                    } else {
                        continue;
                    }
                }
            }
            // type records the material's position in its segment array, and enabled marks grids
            // that came from the secondary segments.
            mapGrid.setType(j);
            mapGrid.setEnabled(secondary);
            ret.add(mapGrid);
        }
    }

    @Override
    public void setOffset(int offset) {
        this.offset = offset;
    }
}
