package com.alterel.xcamera.render.grid.builder;

import com.alterel.xcamera.effect.render.GeometryParams;
import com.alterel.xcamera.facedetect.FaceLandmarks;
import com.alterel.xcamera.facedetect.FaceWarp;
import com.alterel.xcamera.grid.position.AbstractPositionCalculator;
import com.alterel.xcamera.sticker.Material;
import com.alterel.xcamera.sticker.Sticker;

import jp.co.cyberagent.android.gpuimage.Rotation;

/**
 * Places one sticker material as a quad. Its left/right/top/bottom are fractions of the view, or,
 * with a face, of the face's box on the view; the quad is scaled about its centre by the
 * material's scale.
 */
public class GeometryBuilder {

    /**
     * Null when the view has no size yet. As the drawers read them, the texCoords hold the quad in
     * GL clip space (bottom-left, bottom-right, top-left, top-right) and the vertices the matching
     * texture coordinates, AbstractPositionCalculator.DEFAULT_TEXCOORDS.
     */
    public static GeometryParams build(FaceLandmarks face, Sticker sticker, Material material,
                                       int textureWidth, int textureHeight, Rotation rotation,
                                       int viewWidth, int viewHeight) {
        if (viewWidth <= 0 || viewHeight <= 0 || material == null) {
            return null;
        }

        // The box the fractions refer to, in view pixels.
        float boxLeft = 0, boxTop = 0, boxWidth = viewWidth, boxHeight = viewHeight;
        if (face != null) {
            float[] corners = face.getRotatedFaceCorners();
            FaceWarp.mapToDisplay(corners, face.width, face.height, viewWidth, viewHeight, rotation);
            float minX = Math.min(Math.min(corners[0], corners[2]), Math.min(corners[4], corners[6]));
            float maxX = Math.max(Math.max(corners[0], corners[2]), Math.max(corners[4], corners[6]));
            float minY = Math.min(Math.min(corners[1], corners[3]), Math.min(corners[5], corners[7]));
            float maxY = Math.max(Math.max(corners[1], corners[3]), Math.max(corners[5], corners[7]));
            boxLeft = minX;
            boxTop = minY;
            boxWidth = maxX - minX;
            boxHeight = maxY - minY;
        }

        float scale = material.getScale() > 0 ? material.getScale() : 1f;
        float left = boxLeft + material.getLeft() * boxWidth;
        float right = boxLeft + material.getRight() * boxWidth;
        float top = boxTop + material.getTop() * boxHeight;
        float bottom = boxTop + material.getBottom() * boxHeight;
        float centerX = (left + right) / 2, centerY = (top + bottom) / 2;
        float halfWidth = (right - left) / 2 * scale, halfHeight = (bottom - top) / 2 * scale;

        float x0 = (centerX - halfWidth) / viewWidth * 2 - 1;
        float x1 = (centerX + halfWidth) / viewWidth * 2 - 1;
        float y0 = 1 - (centerY + halfHeight) / viewHeight * 2;
        float y1 = 1 - (centerY - halfHeight) / viewHeight * 2;

        GeometryParams params = new GeometryParams();
        params.setTexCoords(new float[]{x0, y0, x1, y0, x0, y1, x1, y1});
        params.setVertices(AbstractPositionCalculator.DEFAULT_TEXCOORDS.clone());
        params.setOrientation(material.getType());
        return params;
    }
}
