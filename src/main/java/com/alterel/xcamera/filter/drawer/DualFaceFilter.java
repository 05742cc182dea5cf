/*
 * Swaps two detected faces by drawing each face's texture region onto the other face's position.
 * setFaceData turns the first two landmark sets into output-space corner points (rotated corners,
 * warped and scaled to the frame) and texture coordinates (raw corners, warped with mirroring and
 * orientation, then rotated). drawFrame uses the four arrays once face detection is ready and all
 * four are present. It pairs B's points with A's coordinates, then A's points with B's
 * coordinates. onDestroy drops the arrays so no stale geometry is drawn after a restart.
 */
package com.alterel.xcamera.filter.drawer;

import com.alterel.xcamera.facedetect.FaceLandmarks;
import com.alterel.xcamera.facedetect.FaceWarp;
import com.alterel.xcamera.grid.EffectPipeline;
import com.alterel.xcamera.filter.group.FaceCoordFilter;
import com.alterel.xcamera.util2.Logger;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.Rotation;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.b.MvpTransform;

/**
 * 两张人脸互换绘制的滤镜
 */
public class DualFaceFilter extends BaseDrawer {

    private GPUImageGrayscaleFilter overlayFilter;
    private FaceCoordFilter faceFilter = new FaceCoordFilter();

    /**
     * Pixel-space corner points and matching texture coordinates for the first (A) and second (B)
     * face. They are written only in setFaceData and read in drawFrame.
     */
    float[] facePointsA;
    float[] faceCoordsA;
    float[] facePointsB;
    float[] faceCoordsB;

    public DualFaceFilter(EffectPipeline pipeline, GPUImageFilter drawer) {
        super(pipeline, drawer);

        addSubFilter(faceFilter);
    }

    @Override
    public void onInit() {
        super.onInit();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        facePointsA = null;
        faceCoordsA = null;
        facePointsB = null;
        faceCoordsB = null;
    }

    @Override
    public void onRotationChanged(Rotation camera, boolean flipHorizontal, boolean flipVertical) {
        super.onRotationChanged(camera, flipHorizontal, flipVertical);
        Logger.debug("setRotationCamera:" + camera);
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        Logger.debug("onOutputSizeChanged:" + width + "/" + height);
    }

    /**
     * The swap runs after super.drawFrame, so both faces are drawn on top of whatever the base
     * drawer produced for this frame.
     */
    @Override
    public void drawFrame(long timestamp, int textureId, FloatBuffer vertexBuffer, FloatBuffer textureBuffer, MvpTransform mvpMatrix) {
        super.drawFrame(timestamp, textureId, vertexBuffer, textureBuffer, mvpMatrix);

        if (isFaceReady()) {
            if (overlayFilter != null) {
                overlayFilter.a(textureId, vertexBuffer, textureBuffer, mvpMatrix);
            }

            // All four arrays must be non-null. setFaceData clears only the A arrays on missing
            // faces, which is enough to make this check fail and skip the swap.
            if (hasFaceData()) {
                // Face B's outline is filled from face A's texture region, and the next line does
                // the reverse, which produces the swap.
                faceFilter.a(textureId, facePointsB, faceCoordsA, mvpMatrix);
                faceFilter.a(textureId, facePointsA, faceCoordsB, mvpMatrix);
            }
        }
    }

    private boolean hasFaceData() {
        return facePointsA != null && faceCoordsA != null && facePointsB != null && faceCoordsB != null;
    }

    /**
     * Needs at least two non-null landmark entries. A null array, or fewer than two faces, clears
     * the A data instead, and that disables drawing until two faces are seen again.
     */
    @Override
    public void setFaceData(int type, FaceLandmarks[] faceLandmarkses) {
        if (faceLandmarkses == null) {
            facePointsA = null;
            faceCoordsA = null;
        } else if (faceLandmarkses.length >= 2 && faceLandmarkses[0] != null && faceLandmarkses[1] != null) {
            // The rotated corners become vertex positions and the raw corners become texture
            // coordinates; each is transformed separately below.
            facePointsA = faceLandmarkses[0].getRotatedFaceCorners();
            facePointsB = faceLandmarkses[1].getRotatedFaceCorners();
            faceCoordsA = faceLandmarkses[0].getRawFaceCorners();
            faceCoordsB = faceLandmarkses[1].getRawFaceCorners();

            // Points are mapped from the landmark frame size (face width/height) into the output
            // size (width/height) using the current rotation.
            applyTransform(facePointsA, faceLandmarkses[0].width, faceLandmarkses[0].height, width, height, rotation);
            applyTransform(facePointsB, faceLandmarkses[1].width, faceLandmarkses[1].height, width, height, rotation);

            // Texture coordinates also account for whether the source frame was mirrored and for
            // the face's orientation, unlike the vertex points.
            FaceWarp.warpFaceCoords(faceCoordsA,
                    faceLandmarkses[0].width, faceLandmarkses[0].height,
                    width, height,
                    faceLandmarkses[0].mirrored, rotation, faceLandmarkses[0].orientation);
            FaceWarp.warpFaceCoords(faceCoordsB,
                    faceLandmarkses[1].width, faceLandmarkses[1].height,
                    width, height,
                    faceLandmarkses[1].mirrored, rotation, faceLandmarkses[1].orientation);

            // rotateCoords may return a new array, so its result must be assigned back rather than
            // relying on in-place changes.
            faceCoordsA = rotateCoords(faceLandmarkses[0], faceCoordsA);
            faceCoordsB = rotateCoords(faceLandmarkses[1], faceCoordsB);
        } else {
            facePointsA = null;
            faceCoordsA = null;
        }
    }

    /**
     * Picks a Rotation and two boolean flags from face.orientation, and from whether face.rotation
     * is 270, and passes them to TextureCoords.a. Orientations 1 and 3 use the same mapping. For
     * example, orientation 0 with rotation 90 uses ROTATION_90 with (false, true). Any other
     * orientation value returns the coordinates unchanged.
     */
    private float[] rotateCoords(FaceLandmarks face, float[] targetCoords) {
        boolean isLeft = (face.rotation == 270);

        // 按人脸方向旋转坐标
        if (face.orientation == 0) {
            if (isLeft) {
                targetCoords = jp.co.cyberagent.android.gpuimage.util.TextureCoords.a(targetCoords, Rotation.ROTATION_270, true, false);
            } else {
                targetCoords = jp.co.cyberagent.android.gpuimage.util.TextureCoords.a(targetCoords, Rotation.ROTATION_90, false, true);
            }
        } else if (face.orientation == 2) {
            if (isLeft) {
                targetCoords = jp.co.cyberagent.android.gpuimage.util.TextureCoords.a(targetCoords, Rotation.ROTATION_90, true, false);
            } else {
                targetCoords = jp.co.cyberagent.android.gpuimage.util.TextureCoords.a(targetCoords, Rotation.ROTATION_270, false, true);
            }
        } else if (face.orientation == 1) {
            if (isLeft) {
                targetCoords = jp.co.cyberagent.android.gpuimage.util.TextureCoords.a(targetCoords, Rotation.ROTATION_180, true, false);

            } else {
                targetCoords = jp.co.cyberagent.android.gpuimage.util.TextureCoords.a(targetCoords, Rotation.NORMAL, false, true);
            }
        } else if (face.orientation == 3) {
            if (isLeft) {
                targetCoords = jp.co.cyberagent.android.gpuimage.util.TextureCoords.a(targetCoords, Rotation.ROTATION_180, true, false);

            } else {
                targetCoords = jp.co.cyberagent.android.gpuimage.util.TextureCoords.a(targetCoords, Rotation.NORMAL, false, true);
            }
        }

        return targetCoords;
    }

    /**
     * Warps points from the face frame into the output frame, then scales them by the output width
     * and height, in that order; both calls change facePoints in place.
     */
    private void applyTransform(float[] facePoints, int faceFrameWidth, int faceFrameHeight, int frameWidth, int frameHeight, Rotation rotation) {
        FaceWarp.warpCoords(facePoints, faceFrameWidth, faceFrameHeight, frameWidth, frameHeight, rotation);
        FaceWarp.scaleCoords(facePoints, (float) frameWidth, (float) frameHeight);
    }
}
