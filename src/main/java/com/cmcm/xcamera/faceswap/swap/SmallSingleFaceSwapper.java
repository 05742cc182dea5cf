/*
 * Fits one face's landmarks (faceBeans[1]) onto another's (faceBeans[0]), then feeds the fitted
 * points to a GPU warp filter and, in the affine paths, to native swap routines in FaceSwapUtil.
 * processFaces picks one of three paths by mode2. Each path fills paired point lists with a
 * collect* helper, passes them to FaceWarpFilter through setLandmarks and renders an image through
 * renderWithGpu; the two affine paths then blend landmarks by blendRatio and call swapFace. The
 * collect* helpers share one core sequence: rotate the target points so the segment from landmark
 * 44 to landmark 60 lies on the +x axis, scale x and y to the source face's proportions, rotate by
 * a weighted mix of three pair angles, and translate onto the midpoint of source landmarks 44 and
 * 60. Landmark arrays are flat x,y pairs read by index, so every array read here must hold at
 * least 61 points (122 floats), and the masked path writes its blended landmarks back into
 * faceBeans[0].
 */
package com.cmcm.xcamera.faceswap.swap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.Log;

import com.alterel.xcamera.facedetect.FaceLandmarks;
import com.alterel.xcamera.s.geometry.GeometryUtils;
import com.alterel.xcamera.s.geometry.Vector2;
import com.cmcm.xcamera.faceswap.lift.FaceLiftFilter;
import com.cmcm.xcamera.faceswap.lift.FaceWarpFilter;
import com.cmcm.xcamera.faceswap.nativeutils.FaceSwapUtil;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.PixelBuffer;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;
import org.opencv.core.Point;

/**
 * Single-pair face swapper whose variants differ in how target landmarks are fitted and whether a
 * native swap follows the GPU warp.
 */
public class SmallSingleFaceSwapper extends ModeFaceSwapper {
    /**
     * Read only by processFaces; values other than 1 and 2 fall through to the masked affine path.
     */
    private int mode2 = 3;//1:moped, 2:affined, otherwise : affined with masked
    /**
     * Used twice per swap: as the FaceWarpFilter intensity and as the interpolation weight in
     * lerpLandmarks, where 0 keeps the source landmarks and 1 takes the fitted ones.
     */
    private float blendRatio = 0.4f;
    /**
     * When true, the masked path builds its mask by running the source bitmap through
     * FaceLiftFilter and releases that Mat itself; when false it borrows sourceBean.getMat() and
     * leaves its release to the owner.
     */
    private boolean useCustomMask = true;

    public SmallSingleFaceSwapper(Context mContext, AbstractFaceSwapper.Callback callback, int mode) {
        super(mContext, callback, mode, 2);
    }

    public void setBlendRatio(float ratio) {
        blendRatio = ratio;
    }

    public void setUseCustomMask(boolean value) {
        useCustomMask = value;
    }

    @Override
    public void setImages(Bitmap sourceImg, Bitmap... targetImgs) {
        super.setImages(sourceImg, targetImgs);
    }

    /**
     * Calls super.processFaces rather than processFaces so the base-class warp runs instead of
     * re-entering this class's dispatch, which would loop back here. The warped bitmap is then
     * rendered through FaceWarpFilter and returned directly, with no landmark blend and no native
     * swap.
     */
    private Bitmap swapByMesh(FaceLandmarks[] faceBeans) {

        // get warped image
        Bitmap refinedSrc = super.processFaces(faceBeans);

        int newWidth = width;
        int newHeight = height;

        // Input and output buffer sizes are equal here because newWidth and newHeight are copied
        // from the inherited width and height.
        PixelBuffer gpuImage = new PixelBuffer(width, height, newWidth, newHeight);
        FaceWarpFilter faceWarpFilter = new FaceWarpFilter();
        faceWarpFilter.setIntensity(blendRatio);
        faceWarpFilter.init();
        faceWarpFilter.onOutputSizeChanged(newWidth, newHeight);

        ArrayList<Point> sourcePoints = new ArrayList<>();
        ArrayList<Point> targetPoints = new ArrayList<>();
        // Must run before setLandmarks, which needs both lists filled; index k of sourcePoints and
        // targetPoints refers to the same landmark number.
        collectLandmarks(faceBeans[0], faceBeans[1], sourcePoints, targetPoints);

        // Each point list travels with the width and height of the bean it came from, so the
        // filter gets both coordinate spaces.
        faceWarpFilter.setLandmarks(sourcePoints, faceBeans[0].width, faceBeans[0].height, targetPoints, faceBeans[1].width, faceBeans[1].height);

        // newWidth is passed as the row width for the render; changing the output size means
        // changing it here and in the PixelBuffer together.
        Bitmap result = renderWithGpu(gpuImage, refinedSrc, faceWarpFilter, newWidth);

        gpuImage.c();

        return result;
    }

    /**
     * Renders the target image through FaceWarpFilter, converts it to a Mat, then lets swapFace
     * combine it with the source landmarks pulled part-way toward the fitted target landmarks.
     */
    private Bitmap swapByAffine(FaceLandmarks[] faceBeans) {
        int newWidth = width;
        int newHeight = height;

        PixelBuffer gpuImage = new PixelBuffer(width, height, newWidth, newHeight);
        FaceWarpFilter faceWarpFilter = new FaceWarpFilter();
        faceWarpFilter.setIntensity(blendRatio);
        faceWarpFilter.init();
        faceWarpFilter.onOutputSizeChanged(newWidth, newHeight);

        ArrayList<Point> sourcePoints = new ArrayList<>();
        ArrayList<Point> targetPoints = new ArrayList<>();
        // Returns every target landmark moved by the same rotate, scale, rotate and translate
        // steps as targetPoints, so the array has the target's length, not only the 18 listed
        // points.
        float[] sourceLms = collectWarpedLandmarks(faceBeans[0], faceBeans[1], sourcePoints, targetPoints);
        faceWarpFilter.setLandmarks(sourcePoints, faceBeans[0].width, faceBeans[0].height, targetPoints, faceBeans[1].width, faceBeans[1].height);

        // With the default blendRatio 0.4, a coordinate of 100 in the source and 140 in the fitted
        // set becomes 116.
        float[] finalSource = lerpLandmarks(faceBeans[0].getMappedLandmarks(), sourceLms, blendRatio);

        // The image rendered here comes from targetBeans[0], while the landmarks above come from
        // faceBeans; the two must describe the same pictures for the warp to line up.
        Bitmap warpedImg = renderWithGpu(gpuImage, targetBeans[0].getBitmap(), faceWarpFilter, newWidth);
        Mat warpedImgMat = new Mat();
        Utils.bitmapToMat(warpedImg, warpedImgMat);

        // The source bean's own Mat serves as the mask argument in this path; swapFace turns its
        // output into a Bitmap before returning.
        Bitmap result = swapFace(faceBeans[0], warpedImgMat, finalSource, faceBeans[1], sourceBean.getMat());
        // Safe to release only after swapFace, because mode 1 reads its result back from this Mat.
        warpedImgMat.release();

        gpuImage.c();

        return result;
    }

    /**
     * Renders src through FaceLiftFilter at the bitmap's own size and returns the output as a new
     * Mat that the caller must release.
     */
    private Mat warpToMat(Bitmap src) {
        // These locals shadow the inherited width and height, so the buffer matches src rather
        // than the swap canvas.
        int width = src.getWidth();
        int height = src.getHeight();
        PixelBuffer gpuImage = new PixelBuffer(width, height);
        FaceLiftFilter faceLiftFilter = new FaceLiftFilter();
        // Intensity 1.0 applies the lift filter at full strength, independent of blendRatio.
        faceLiftFilter.setIntensity(1.0f);
        faceLiftFilter.init();
        faceLiftFilter.onOutputSizeChanged(width, height);
        Bitmap warp = renderWithGpu(gpuImage, src, faceLiftFilter, width);
        Mat final_mat = new Mat();
        Utils.bitmapToMat(warp, final_mat);
        gpuImage.c();

        return final_mat;

    }

    /**
     * Same flow as swapByAffine, but target landmarks also go through scatterPoints, the mask can
     * be a lifted copy of the source bitmap, and the blended landmarks are kept on the source bean
     * afterwards.
     */
    private Bitmap swapByMaskedAffine(FaceLandmarks[] faceBeans) {
        int newWidth = width;
        int newHeight = height;

        PixelBuffer gpuImage = new PixelBuffer(width, height, newWidth, newHeight);
        FaceWarpFilter faceWarpFilter = new FaceWarpFilter();
        faceWarpFilter.setIntensity(blendRatio);

        ArrayList<Point> sourcePoints = new ArrayList<>();
        ArrayList<Point> targetPoints = new ArrayList<>();

        // Returns a copy of the source landmarks in which indices 44 to 60 are replaced by the
        // fitted target points; every other index, including 24, keeps its source value.
        float[] sourceLms = collectAffineLandmarks(faceBeans[0], faceBeans[1], sourcePoints, targetPoints);

        faceWarpFilter.setLandmarks(sourcePoints, faceBeans[0].width, faceBeans[0].height, targetPoints, faceBeans[1].width, faceBeans[1].height);

        // Only indices 44 to 60 differ between the two inputs, so only those points move; all
        // others lerp to themselves.
        float[] finalSource = lerpLandmarks(faceBeans[0].getMappedLandmarks(), sourceLms, blendRatio);

        Bitmap warpedImg = renderWithGpu(gpuImage, targetBeans[0].getBitmap(), faceWarpFilter, newWidth);
        gpuImage.c();
        Mat warpedImgMat = new Mat();
        Utils.bitmapToMat(warpedImg, warpedImgMat);

        // The lifted mask is a fresh Mat allocated by warpToMat, which is why ownership differs
        // between the two branches.
        Mat sourceFaceMask = useCustomMask ? warpToMat(sourceBean.getBitmap()) : sourceBean.getMat();

        Bitmap result = swapFace(faceBeans[0], warpedImgMat, finalSource, faceBeans[1], sourceFaceMask);
        warpedImgMat.release();
        // Releases only the Mat this method created; the bean's own Mat stays with the bean.
        if (useCustomMask) {
            sourceFaceMask.release();
        }

        // Later calls start from these blended landmarks, so repeated swaps keep pulling points 44
        // to 60 toward the fitted target shape.
        faceBeans[0].setMappedLandmarks(finalSource);

        return result;
    }

    /**
     * With mode2 at its initial value 3, the default branch runs swapByMaskedAffine; mode2 1
     * selects the mesh path and 2 the plain affine path.
     */
    @Override
    protected Bitmap processFaces(FaceLandmarks[] faceBeans) {
        Bitmap result = null;

        switch (mode2) {
            case 1: {
                result = swapByMesh(faceBeans);
                break;
            }
            case 2: {
                result = swapByAffine(faceBeans);
                break;
            }
            default: {
                result = swapByMaskedAffine(faceBeans);
            }
        }

        return result;
    }

    private float distance(Point p1, Point p2) {
        double dist = Math.sqrt(Math.pow((p2.x - p1.x), 2) + Math.pow((p2.y - p1.y), 2));
        return (float) dist;
    }

    /**
     * Returns the angle from vector1 to vector2 in degrees, in the range 0 to 360. Example: (1,1)
     * against (1,0) gives dot 0.707, acos 45°, cross 0.707·0 − 0.707·1 < 0, so 360 − 45 = 315. A
     * zero-length vector divides by zero and the result is NaN.
     */
    private float angleBetween(double vector1X, double vector1Y, double vector2X, double vector2Y) {
        double dist1 = Math.sqrt(vector1X * vector1X + vector1Y * vector1Y);
        double vectorUnit1X = vector1X / dist1;
        double vectorUnit1Y = vector1Y / dist1;
        double dist2 = Math.sqrt(vector2X * vector2X + vector2Y * vector2Y);
        double vectorUnit2X = vector2X / dist2;
        double vectorUnit2Y = vector2Y / dist2;
        double dot = vectorUnit1X * vectorUnit2X + vectorUnit1Y * vectorUnit2Y;
        double radian;
        // Snapping dot values within 1e-6 of ±1 keeps Math.acos from being given a rounded value
        // just past ±1, for which it returns NaN.
        if (Math.abs(dot - 1.0D) <= 1.0E-6D) {
            radian = 0.0D;
        } else if (Math.abs(dot + 1.0D) <= 1.0E-6D) {
            radian = 3.141592653589793D;
        } else {
            radian = Math.acos(dot);
            // The sign of the 2D cross product decides the turn direction; a negative cross maps
            // the acos result to its 360° complement.
            if (vectorUnit1X * vectorUnit2Y - vectorUnit1Y * vectorUnit2X < 0.0D) {
                radian = 6.283185307179586D - radian;
            }
        }

        return (float) Math.toDegrees(radian);
    }

    /**
     * Distance from point to the foot that GeometryUtils.perpendicularFoot returns for the line
     * through lineStart and lineEnd, computed in double from the float foot.
     */
    private float pointLineDistance(Point lineStart, Point lineEnd, Point point) {
        PointF foot = GeometryUtils.perpendicularFoot((float) lineStart.x, (float) lineStart.y,
                (float) lineEnd.x, (float) lineEnd.y, (float) point.x, (float) point.y);
        double dist = Math.sqrt(Math.pow((point.x - foot.x), 2) + Math.pow((point.y - foot.y), 2));
        return (float) dist;
    }

    /**
     * Returns the offset from that foot to point; its length equals pointLineDistance for the same
     * inputs, which lets source and target heights be compared.
     */
    private Vector2 projectPoint(Point lineStart, Point lineEnd, Point point) {
        PointF foot = GeometryUtils.perpendicularFoot((float) lineStart.x, (float) lineStart.y,
                (float) lineEnd.x, (float) lineEnd.y, (float) point.x, (float) point.y);
        return new Vector2((float) (point.x - foot.x), (float) (point.y - foot.y));
    }

    /**
     * Fills sourcePoints with source landmarks and targetPoints with target landmarks fitted into
     * source coordinates, both in the order 24, 44, 45, …, 60 (18 points). Unlike
     * collectWarpedLandmarks it returns nothing and softens the vertical scale.
     */
    private void collectLandmarks(FaceLandmarks sourceBean, FaceLandmarks targetBean, List<Point> sourcePoints, List<Point> targetPoints) {
        final Rect sourceRect = sourceBean.loadFaceRect();
        {
            int x = sourceRect.left;
            int y = sourceRect.top;
            int width = sourceRect.width();
            int height = sourceRect.height();
            org.opencv.core.Rect faceRect = new org.opencv.core.Rect(x, y, width, height);
            Point expandDelta = expandRect(faceRect, sourceBean.width, sourceBean.height);
        }

        // List index k holds landmark 24 for k = 0 and landmark 43 + k for k = 1..17, so index 9
        // is landmark 52 and index 17 is landmark 60.
        float[] sourceLms = sourceBean.getMappedLandmarks();
        sourcePoints.add(getLandmark(sourceLms, 24));
        sourcePoints.add(getLandmark(sourceLms, 44));
        sourcePoints.add(getLandmark(sourceLms, 45));
        sourcePoints.add(getLandmark(sourceLms, 46));
        sourcePoints.add(getLandmark(sourceLms, 47));
        sourcePoints.add(getLandmark(sourceLms, 48));
        sourcePoints.add(getLandmark(sourceLms, 49));
        sourcePoints.add(getLandmark(sourceLms, 50));
        sourcePoints.add(getLandmark(sourceLms, 51));
        sourcePoints.add(getLandmark(sourceLms, 52));
        sourcePoints.add(getLandmark(sourceLms, 53));
        sourcePoints.add(getLandmark(sourceLms, 54));
        sourcePoints.add(getLandmark(sourceLms, 55));
        sourcePoints.add(getLandmark(sourceLms, 56));
        sourcePoints.add(getLandmark(sourceLms, 57));
        sourcePoints.add(getLandmark(sourceLms, 58));
        sourcePoints.add(getLandmark(sourceLms, 59));
        sourcePoints.add(getLandmark(sourceLms, 60));

        Point eyeLeftSource = getLandmark(sourceLms, 1);
        Point eyeRightSource = getLandmark(sourceLms, 4);
        Point chin = getLandmark(sourceLms, 24);
        Point jawLeft = getLandmark(sourceLms, 52);
        Point mouthLeft = getLandmark(sourceLms, 44);
        Point mouthCenter = getLandmark(sourceLms, 45);
        Point mouthRight = getLandmark(sourceLms, 46);
        Point mouthUpper1 = getLandmark(sourceLms, 47);
        Point mouthUpper0 = getLandmark(sourceLms, 48);
        Point mouthUpper2 = getLandmark(sourceLms, 49);
        Point mouthLower0 = getLandmark(sourceLms, 55);
        Point mouthLower1 = getLandmark(sourceLms, 56);
        Point mouthLower2 = getLandmark(sourceLms, 57);
        Point eyeBrowLeft = getLandmark(sourceLms, 58);
        Point eyeBrowCenter = getLandmark(sourceLms, 59);
        Point eyeBrowRight = getLandmark(sourceLms, 60);

        // source_V1 is the length of the 44→60 segment; source_V2 is how far landmark 52 lies from
        // the line through 44 and 60.
        float source_V1 = distance(mouthLeft, eyeBrowRight);
        float source_V2 = pointLineDistance(mouthLeft, eyeBrowRight, jawLeft);

        final Rect targetRect = targetBean.loadFaceRect();
        {
            int x = targetRect.left;
            int y = targetRect.top;
            int width = targetRect.width();
            int height = targetRect.height();
            org.opencv.core.Rect faceRect = new org.opencv.core.Rect(x, y, width, height);
            Point expandDelta = expandRect(faceRect, targetBean.width, targetBean.height);
        }

        float[] targetLms = targetBean.getMappedLandmarks();
        Point eyeLeft = getLandmark(targetLms, 1);
        Point eyeRight = getLandmark(targetLms, 4);
        Point eyeBrowC = getLandmark(targetLms, 24);
        Point eyeBrowL = getLandmark(targetLms, 52);
        Point eyeBrowR = getLandmark(targetLms, 44);
        Point lipsL = getLandmark(targetLms, 60);
        // Same two measures on the target: length of 44→60, and the perpendicular offset of
        // landmark 52 from that line.
        float target_V1 = distance(eyeBrowR, lipsL);
        float target_V2 = projectPoint(eyeBrowR, lipsL, eyeBrowL).length();

        // Example: source_V1 120 against target_V1 100 gives H = 1.2; source_V2 45 against
        // target_V2 50 gives V = 0.9. If target landmarks 44 and 60 coincide, target_V1 is 0 and H
        // becomes infinite.
        float source2TargetH = source_V1 / target_V1;
        float source2TargetV = source_V2 / target_V2;
        // Continuing the example: 0.9 · 0.8 + 0.2 · 1.2 = 0.96, so the vertical scale moves a
        // fifth of the way toward the horizontal one.
        source2TargetV = source2TargetV * 0.8f + 0.2f * source2TargetH; // adjust a little bit
        Log.e("swapdbg", "[SmallSingleFaceSwapper.calSourceFacePointsOnTarget2] source2TargetH=" + source2TargetH
                + ", source2TargetV=" + source2TargetV);


        // Same landmark order as sourcePoints, which keeps index k of both lists paired for
        // setLandmarks.
        targetPoints.add(getLandmark(targetLms, 24));
        targetPoints.add(getLandmark(targetLms, 44));
        targetPoints.add(getLandmark(targetLms, 45));
        targetPoints.add(getLandmark(targetLms, 46));
        targetPoints.add(getLandmark(targetLms, 47));
        targetPoints.add(getLandmark(targetLms, 48));
        targetPoints.add(getLandmark(targetLms, 49));
        targetPoints.add(getLandmark(targetLms, 50));
        targetPoints.add(getLandmark(targetLms, 51));
        targetPoints.add(getLandmark(targetLms, 52));
        targetPoints.add(getLandmark(targetLms, 53));
        targetPoints.add(getLandmark(targetLms, 54));
        targetPoints.add(getLandmark(targetLms, 55));
        targetPoints.add(getLandmark(targetLms, 56));
        targetPoints.add(getLandmark(targetLms, 57));
        targetPoints.add(getLandmark(targetLms, 58));
        targetPoints.add(getLandmark(targetLms, 59));
        targetPoints.add(getLandmark(targetLms, 60));

        // rotate the target points upright, then scale them to the source face size

        Matrix matrix = new Matrix();
        // Measuring the target's 44→60 direction against (1,0) and rotating by that angle lays the
        // segment along +x. Example: direction (1,1) gives 315°, and rotating (1,1) by 315° yields
        // (1.414, 0).
        float targetRotateDegree = angleBetween(lipsL.x - eyeBrowR.x, lipsL.y - eyeBrowR.y, 1, 0);
        Log.e("magic", "[SingalFaceWarpBackSwapper.calSourceFacePointsOnTarget2] fixDegree=" + targetRotateDegree);

        // The pivot is the image origin, so points end up far from the face; only the translation
        // at the end puts them back over the source face.
        matrix.postRotate(targetRotateDegree, 0, 0);
        // postScale runs after the rotation, so x scales along the 44→60 segment and y across it,
        // making both target measures equal the source ones.
        matrix.postScale(source2TargetH, source2TargetV, 0, 0);
        transformPoints(targetPoints, matrix);

        // rotate by the weighted angles between matching target and source point pairs

        Point transJawLeft = targetPoints.get(0);
        // These are references to elements of targetPoints, not copies, so they read whatever
        // positions later in-place transforms leave.
        Point transMouthLeft = targetPoints.get(1);
        Point transMouthCenter = targetPoints.get(2);
        Point transMouthRight = targetPoints.get(3);
        Point transMouthUpper1 = targetPoints.get(9);
        Point transMouthLower1 = targetPoints.get(15);
        Point transMouthLower2 = targetPoints.get(16);
        Point transMouthLower0 = targetPoints.get(17);

        new Vector2(transJawLeft, transMouthUpper1).signedAngleTo(new Vector2(chin, jawLeft));
        // Pairs (44,60), (45,59) and (46,58) are compared target against source, and the three
        // signed angles are weighted 0.4, 0.3 and 0.3, which sum to 1.
        float degreeMouthLeft = new Vector2(transMouthLeft, transMouthLower0).signedAngleTo(new Vector2(mouthLeft, eyeBrowRight)) * 0.4f;
        float degreeMouthCenter = new Vector2(transMouthCenter, transMouthLower2).signedAngleTo(new Vector2(mouthCenter, eyeBrowCenter)) * 0.3f;
        float degreeMouthRight = 0.3f * new Vector2(transMouthRight, transMouthLower1).signedAngleTo(new Vector2(mouthRight, eyeBrowLeft));
        float degree = degreeMouthLeft + degreeMouthCenter + degreeMouthRight;
        Log.e("magic", "[SingalFaceWarpBackSwapper.calSourceFacePointsOnTarget2] degree=" + degree);

        // setRotate replaces the rotate-and-scale matrix instead of adding to it, so this pass
        // only rotates the already scaled points.
        matrix.setRotate(degree, 0, 0);
        transformPoints(targetPoints, matrix);

        // translate by the weighted offsets of three anchor points

        Point transEyeBrowC = targetPoints.get(0);
        // Read after the second rotation, so the deltas measure what is still left to move.
        Point transEyeBrowL = targetPoints.get(1);
        Point transEyeBrowR = targetPoints.get(17);

        // The chin delta gets weight 0 below, so only the two 44 and 60 anchors set the offset.
        Point chinDelta = new Point(chin.x - transEyeBrowC.x, chin.y - transEyeBrowC.y);
        Point mouthLeftDelta = new Point(mouthLeft.x - transEyeBrowL.x, mouthLeft.y - transEyeBrowL.y);
        Point eyeBrowRightDelta = new Point(eyeBrowRight.x - transEyeBrowR.x, eyeBrowRight.y - transEyeBrowR.y);

        // The offset is the midpoint of source 44 and 60 minus the midpoint of the fitted ones.
        // Example: deltas (10,10) and (10,−10) give offset (10,0).
        Point offset = new Point(chinDelta.x * 0.0f + mouthLeftDelta.x * 0.5f + eyeBrowRightDelta.x * 0.5f,
                0.0f * chinDelta.y + mouthLeftDelta.y * 0.5f + eyeBrowRightDelta.y * 0.5f);
        // A subList over the full range is a view, so translating it moves every element of
        // targetPoints.
        List<Point> subTargets = targetPoints.subList(0, targetPoints.size());
        translatePoints(subTargets, offset);
    }

    /**
     * Grows the rect by 100 pixels on every side and clamps it to the image bounds.
     *
     * @param rect        the rect to expand, left unchanged
     * @param imageWidth  width of the image
     * @param imageHeight height of the image
     * @return a corner point of the expanded rect
     */
    private Point expandRect(org.opencv.core.Rect rect, int imageWidth, int imageHeight) {

        // new coord
        org.opencv.core.Rect rect2TopLeftOld = rect.clone();

        // Example: a rect at (150,120) becomes one at (50,20), 200 wider and 200 taller, before
        // clamping.
        rect2TopLeftOld.x -= 100;
        rect2TopLeftOld.y -= 100;
        rect2TopLeftOld.width += 200;
        rect2TopLeftOld.height += 200;

        // Clamps only x here; y is left for clampRect below.
        rect2TopLeftOld.x = rect2TopLeftOld.x < 0 ? 0 : rect2TopLeftOld.x;

        // clamp to original image
        org.opencv.core.Rect maxInner = new org.opencv.core.Rect(0, 0, imageWidth, imageHeight);
        // clampRect mutates rect2TopLeftOld in place. Example: an input at (30,50) ends with
        // top-left (0,0).
        clampRect(rect2TopLeftOld, maxInner);

        return rect2TopLeftOld.tl();
    }

    /**
     * Mutates a so its left and top are not before b's and its far edges are not past b's.
     * Far-edge checks use a's original extent, but the new width or height is measured from a's
     * possibly updated origin.
     */
    private void clampRect(org.opencv.core.Rect a, org.opencv.core.Rect b) {
        int a_x1 = a.x;
        int a_y1 = a.y;
        int a_x2 = a.x + a.width;
        int a_y2 = a.y + a.height;

        if (a_x1 < b.x) a.x = b.x;
        if (a_y1 < b.y) a.y = b.y;
        // Example: a = (350,0,100,100) in b = (0,0,400,400) has right edge 450, so width becomes
        // 400 − 350 = 50.
        if (a_x2 > b.x + b.width) {
            a.width = b.x + b.width - a.x;
        }
        if (a_y2 > b.y + b.height) {
            a.height = b.y + b.height - a.y;
        }

    }

    /**
     * Landmark i sits at indices 2i and 2i+1; an index past the array end throws
     * ArrayIndexOutOfBoundsException.
     */
    public Point getLandmark(float[] mappedLandmarks, int i) {
        double x = mappedLandmarks[i * 2];
        double y = mappedLandmarks[i * 2 + 1];
        return new Point(x, y);
    }

    /**
     * Applies the matrix's linear and translation terms to each Point in place. Example: after
     * setRotate(90), x' = −y and y' = x, so (10,0) becomes (0,10).
     */
    private void transformPoints(List<Point> targetPoints, Matrix matrix) {
        float[] v = new float[9];
        matrix.getValues(v);
        for (Point p : targetPoints) {
            double x = p.x * v[Matrix.MSCALE_X] + p.y * v[Matrix.MSKEW_X] + v[Matrix.MTRANS_X];
            double y = p.x * v[Matrix.MSKEW_Y] + p.y * v[Matrix.MSCALE_Y] + v[Matrix.MTRANS_Y];
            double w = p.x * v[Matrix.MPERSP_0] + p.y * v[Matrix.MPERSP_1] + v[Matrix.MPERSP_2];
            p.x = x;
            p.y = y;
        }
    }

    /**
     * Mutates each Point in place, so any list or alias sharing these Point objects sees the
     * shift.
     */
    private void translatePoints(List<Point> points, Point delta) {
        for (Point p : points) {
            p.x += delta.x;
            p.y += delta.y;
        }
    }

    /**
     * Runs the same fitting as collectLandmarks, without the 0.8/0.2 vertical softening, and also
     * carries the whole target landmark array through every step so it can be returned.
     */
    private float[] collectWarpedLandmarks(FaceLandmarks sourceBean, FaceLandmarks targetBean, List<Point> sourcePoints, List<Point> targetPoints) {
        final Rect sourceRect = sourceBean.loadFaceRect();
        {
            int x = sourceRect.left;
            int y = sourceRect.top;
            int width = sourceRect.width();
            int height = sourceRect.height();
            org.opencv.core.Rect faceRect = new org.opencv.core.Rect(x, y, width, height);
            Point expandDelta = expandRect(faceRect, sourceBean.width, sourceBean.height);
        }

        float[] sourceLms = sourceBean.getMappedLandmarks();
        sourcePoints.add(getLandmark(sourceLms, 24));
        sourcePoints.add(getLandmark(sourceLms, 44));
        sourcePoints.add(getLandmark(sourceLms, 45));
        sourcePoints.add(getLandmark(sourceLms, 46));
        sourcePoints.add(getLandmark(sourceLms, 47));
        sourcePoints.add(getLandmark(sourceLms, 48));
        sourcePoints.add(getLandmark(sourceLms, 49));
        sourcePoints.add(getLandmark(sourceLms, 50));
        sourcePoints.add(getLandmark(sourceLms, 51));
        sourcePoints.add(getLandmark(sourceLms, 52));
        sourcePoints.add(getLandmark(sourceLms, 53));
        sourcePoints.add(getLandmark(sourceLms, 54));
        sourcePoints.add(getLandmark(sourceLms, 55));
        sourcePoints.add(getLandmark(sourceLms, 56));
        sourcePoints.add(getLandmark(sourceLms, 57));
        sourcePoints.add(getLandmark(sourceLms, 58));
        sourcePoints.add(getLandmark(sourceLms, 59));
        sourcePoints.add(getLandmark(sourceLms, 60));

        Point eyeLeftSource = getLandmark(sourceLms, 1);
        Point eyeRightSource = getLandmark(sourceLms, 4);
        Point chin = getLandmark(sourceLms, 24);
        Point jawLeft = getLandmark(sourceLms, 52);
        Point mouthLeft = getLandmark(sourceLms, 44);
        Point mouthCenter = getLandmark(sourceLms, 45);
        Point mouthRight = getLandmark(sourceLms, 46);
        Point mouthUpper1 = getLandmark(sourceLms, 47);
        Point mouthUpper0 = getLandmark(sourceLms, 48);
        Point mouthUpper2 = getLandmark(sourceLms, 49);
        Point mouthLower0 = getLandmark(sourceLms, 55);
        Point mouthLower1 = getLandmark(sourceLms, 56);
        Point mouthLower2 = getLandmark(sourceLms, 57);
        Point eyeBrowLeft = getLandmark(sourceLms, 58);
        Point eyeBrowCenter = getLandmark(sourceLms, 59);
        Point eyeBrowRight = getLandmark(sourceLms, 60);

        float source_V1 = distance(mouthLeft, eyeBrowRight);
        float source_V2 = pointLineDistance(mouthLeft, eyeBrowRight, jawLeft);

        final Rect targetRect = targetBean.loadFaceRect();
        {
            int x = targetRect.left;
            int y = targetRect.top;
            int width = targetRect.width();
            int height = targetRect.height();
            org.opencv.core.Rect faceRect = new org.opencv.core.Rect(x, y, width, height);
            Point expandDelta = expandRect(faceRect, targetBean.width, targetBean.height);
        }

        float[] targetLms = targetBean.getMappedLandmarks();
        // Working copy so the bean's own target landmarks stay unchanged while every point is
        // moved.
        float[] faceWarpLandmarks = new float[targetLms.length];
        System.arraycopy(targetLms, 0, faceWarpLandmarks, 0, targetLms.length);

        Point eyeLeft = getLandmark(targetLms, 1);
        Point eyeRight = getLandmark(targetLms, 4);
        Point eyeBrowC = getLandmark(targetLms, 24);
        Point eyeBrowL = getLandmark(targetLms, 52);
        Point eyeBrowR = getLandmark(targetLms, 44);
        Point lipsL = getLandmark(targetLms, 60);
        float target_V1 = distance(eyeBrowR, lipsL);
        float target_V2 = projectPoint(eyeBrowR, lipsL, eyeBrowL).length();
        float faceWidth = 1.0f * target_V1 / target_V2;
        Log.e("swapdbg", "[SmallSingleFaceSwapper.calSourceFacePointsOnTarget2] source face w/h=" + faceWidth);

        // These raw ratios go straight into postScale; the vertical ratio is not mixed with the
        // horizontal one as it is in collectLandmarks.
        float source2TargetH = source_V1 / target_V1;
        float source2TargetV = source_V2 / target_V2;
        Log.e("swapdbg", "[SmallSingleFaceSwapper.calSourceFacePointsOnTarget2] source2TargetH=" + source2TargetH
                + ", source2TargetV=" + source2TargetV);


        targetPoints.add(getLandmark(targetLms, 24));
        targetPoints.add(getLandmark(targetLms, 44));
        targetPoints.add(getLandmark(targetLms, 45));
        targetPoints.add(getLandmark(targetLms, 46));
        targetPoints.add(getLandmark(targetLms, 47));
        targetPoints.add(getLandmark(targetLms, 48));
        targetPoints.add(getLandmark(targetLms, 49));
        targetPoints.add(getLandmark(targetLms, 50));
        targetPoints.add(getLandmark(targetLms, 51));
        targetPoints.add(getLandmark(targetLms, 52));
        targetPoints.add(getLandmark(targetLms, 53));
        targetPoints.add(getLandmark(targetLms, 54));
        targetPoints.add(getLandmark(targetLms, 55));
        targetPoints.add(getLandmark(targetLms, 56));
        targetPoints.add(getLandmark(targetLms, 57));
        targetPoints.add(getLandmark(targetLms, 58));
        targetPoints.add(getLandmark(targetLms, 59));
        targetPoints.add(getLandmark(targetLms, 60));

        // rotate the target points upright, then scale them to the source face size

        Matrix matrix = new Matrix();
        float targetRotateDegree = angleBetween(lipsL.x - eyeBrowR.x, lipsL.y - eyeBrowR.y, 1, 0);
        Log.e("magic", "[SmallSingleFaceSwapper.calSourceFacePointsOnTarget2] fixDegree=" + targetRotateDegree);
        matrix.postRotate(targetRotateDegree, 0, 0);
        matrix.postScale(source2TargetH, source2TargetV, 0, 0);
        transformPoints(targetPoints, matrix);
        // The array goes through the same matrix as targetPoints, so its entries 24 and 44 to 60
        // stay equal to the list's positions.
        transformFloatPoints(faceWarpLandmarks, matrix);

        // rotate by the weighted angles between matching target and source point pairs

        Point transJawLeft = targetPoints.get(0);
        Point transMouthLeft = targetPoints.get(1);
        Point transMouthCenter = targetPoints.get(2);
        Point transMouthRight = targetPoints.get(3);
        Point transMouthUpper0 = targetPoints.get(6);
        Point transMouthUpper1 = targetPoints.get(9);
        Point transMouthUpper2 = targetPoints.get(12);
        Point transMouthLower0 = targetPoints.get(17);
        Point transMouthLower1 = targetPoints.get(15);
        Point transMouthLower2 = targetPoints.get(16);
        Point transEyeBrowLeft = targetPoints.get(1);
        Point transEyeBrowCenter = targetPoints.get(2);
        Point transEyeBrowRight = targetPoints.get(3);

        float degreeMouthLeft = new Vector2(transMouthLeft, transMouthLower0).signedAngleTo(new Vector2(mouthLeft, eyeBrowRight)) * 0.4f;
        float degreeMouthCenter = new Vector2(transMouthCenter, transMouthLower2).signedAngleTo(new Vector2(mouthCenter, eyeBrowCenter)) * 0.3f;
        float degreeMouthRight = 0.3f * new Vector2(transMouthRight, transMouthLower1).signedAngleTo(new Vector2(mouthRight, eyeBrowLeft));
        float degree = degreeMouthLeft + degreeMouthCenter + degreeMouthRight;
        Log.e("magic", "[SmallSingleFaceSwapper.calSourceFacePointsOnTarget2] degree=" + degree);

        // Again a pure rotation about the origin applied to both the list and the array.
        matrix.setRotate(degree, 0, 0);
        transformPoints(targetPoints, matrix);
        transformFloatPoints(faceWarpLandmarks, matrix);

        // translate by the weighted offsets of three anchor points

        Point transEyeBrowC = targetPoints.get(0);
        Point transEyeBrowL = targetPoints.get(1);
        Point transEyeBrowR = targetPoints.get(17);

        Point chinDelta = new Point(chin.x - transEyeBrowC.x, chin.y - transEyeBrowC.y);
        Point mouthLeftDelta = new Point(mouthLeft.x - transEyeBrowL.x, mouthLeft.y - transEyeBrowL.y);
        Point eyeBrowRightDelta = new Point(eyeBrowRight.x - transEyeBrowR.x, eyeBrowRight.y - transEyeBrowR.y);

        Point offset = new Point(chinDelta.x * 0.0f + mouthLeftDelta.x * 0.5f + eyeBrowRightDelta.x * 0.5f,
                0.0f * chinDelta.y + mouthLeftDelta.y * 0.5f + eyeBrowRightDelta.y * 0.5f);
        List<Point> subTargets = targetPoints.subList(0, targetPoints.size());
        translatePoints(subTargets, offset);
        // After this step faceWarpLandmarks holds every target landmark fitted into source
        // coordinates.
        translateFloatPoints(faceWarpLandmarks, offset);

        return faceWarpLandmarks;
    }

    /**
     * Fits target points as the other helpers do, but also rescales each fitted point's distance
     * from fitted landmark 24 by source_h/target_h, then writes points 44 to 60 into a copy of the
     * source landmarks and returns it.
     */
    private float[] collectAffineLandmarks(FaceLandmarks sourceBean, FaceLandmarks targetBean, List<Point> sourcePoints, List<Point> targetPoints) {

        float[] sourceLms = sourceBean.getMappedLandmarks();
        sourcePoints.add(getLandmark(sourceLms, 24));
        sourcePoints.add(getLandmark(sourceLms, 44));
        sourcePoints.add(getLandmark(sourceLms, 45));
        sourcePoints.add(getLandmark(sourceLms, 46));
        sourcePoints.add(getLandmark(sourceLms, 47));
        sourcePoints.add(getLandmark(sourceLms, 48));
        sourcePoints.add(getLandmark(sourceLms, 49));
        sourcePoints.add(getLandmark(sourceLms, 50));
        sourcePoints.add(getLandmark(sourceLms, 51));
        sourcePoints.add(getLandmark(sourceLms, 52));
        sourcePoints.add(getLandmark(sourceLms, 53));
        sourcePoints.add(getLandmark(sourceLms, 54));
        sourcePoints.add(getLandmark(sourceLms, 55));
        sourcePoints.add(getLandmark(sourceLms, 56));
        sourcePoints.add(getLandmark(sourceLms, 57));
        sourcePoints.add(getLandmark(sourceLms, 58));
        sourcePoints.add(getLandmark(sourceLms, 59));
        sourcePoints.add(getLandmark(sourceLms, 60));

        Point eyeLeftSource = getLandmark(sourceLms, 1);
        Point eyeRightSource = getLandmark(sourceLms, 4);
        Point chin = getLandmark(sourceLms, 24);
        Point jawLeft = getLandmark(sourceLms, 52);
        Point mouthLeft = getLandmark(sourceLms, 44);
        Point mouthCenter = getLandmark(sourceLms, 45);
        Point mouthRight = getLandmark(sourceLms, 46);
        Point mouthUpper1 = getLandmark(sourceLms, 47);
        Point mouthUpper0 = getLandmark(sourceLms, 48);
        Point mouthUpper2 = getLandmark(sourceLms, 49);
        Point mouthLower0 = getLandmark(sourceLms, 55);
        Point mouthLower1 = getLandmark(sourceLms, 56);
        Point mouthLower2 = getLandmark(sourceLms, 57);
        Point eyeBrowLeft = getLandmark(sourceLms, 58);
        Point eyeBrowCenter = getLandmark(sourceLms, 59);
        Point eyeBrowRight = getLandmark(sourceLms, 60);

        float source_V1 = distance(mouthLeft, eyeBrowRight);
        float source_V2 = pointLineDistance(mouthLeft, eyeBrowRight, jawLeft);

        final Rect targetRaw = targetBean.loadFaceRect();
        org.opencv.core.Rect targetRect = new org.opencv.core.Rect(targetRaw.left, targetRaw.top, targetRaw.width(), targetRaw.height());


        float[] targetLms = targetBean.getMappedLandmarks();
        float[] faceWarpLandmarks = new float[targetLms.length];
        System.arraycopy(targetLms, 0, faceWarpLandmarks, 0, targetLms.length);

        Point eyeBrowC = getLandmark(targetLms, 24);
        Point eyeBrowL = getLandmark(targetLms, 52);
        Point eyeBrowR = getLandmark(targetLms, 44);
        Point lipsL = getLandmark(targetLms, 60);
        float target_V1 = distance(eyeBrowR, lipsL);
        float target_V2 = projectPoint(eyeBrowR, lipsL, eyeBrowL).length();
        // target_h combines the two target measures as a hypotenuse; example: V1 = 100 and V2 = 50
        // give about 111.8.
        float target_h = (float) Math.sqrt(target_V1 * target_V1 + target_V2 * target_V2);
        float faceWidth = 1.0f * target_V1 / target_V2;
        Log.e("swapdbg", "[SmallSingleFaceSwapper.calSourceFacePointsOnTarget2] source face w/h=" + faceWidth);

        float source2TargetH = source_V1 / target_V1;
        float source2TargetV = source_V2 / target_V2;
        // source_h is the same measure on the source face, giving scatterPoints its source-side
        // length unit.
        float source_h = (float) Math.sqrt(source_V2 * source_V2 + source_V1 * source_V1);
        Log.e("swapdbg", "[SmallSingleFaceSwapper.calSourceFacePointsOnTarget2] source2TargetH=" + source2TargetH
                + ", source2TargetV=" + source2TargetV);


        targetPoints.add(getLandmark(targetLms, 24));
        targetPoints.add(getLandmark(targetLms, 44));
        targetPoints.add(getLandmark(targetLms, 45));
        targetPoints.add(getLandmark(targetLms, 46));
        targetPoints.add(getLandmark(targetLms, 47));
        targetPoints.add(getLandmark(targetLms, 48));
        targetPoints.add(getLandmark(targetLms, 49));
        targetPoints.add(getLandmark(targetLms, 50));
        targetPoints.add(getLandmark(targetLms, 51));
        targetPoints.add(getLandmark(targetLms, 52));
        targetPoints.add(getLandmark(targetLms, 53));
        targetPoints.add(getLandmark(targetLms, 54));
        targetPoints.add(getLandmark(targetLms, 55));
        targetPoints.add(getLandmark(targetLms, 56));
        targetPoints.add(getLandmark(targetLms, 57));
        targetPoints.add(getLandmark(targetLms, 58));
        targetPoints.add(getLandmark(targetLms, 59));
        targetPoints.add(getLandmark(targetLms, 60));

        // rotate the target points upright, then scale them to the source face size

        Matrix matrix = new Matrix();
        float targetRotateDegree = angleBetween(lipsL.x - eyeBrowR.x, lipsL.y - eyeBrowR.y, 1, 0);
        Log.e("magic", "[SmallSingleFaceSwapper.calSourceFacePointsOnTarget2] fixDegree=" + targetRotateDegree);
        // Identical first transform to the other helpers: lay 44→60 on +x, then scale by H and V.
        matrix.postRotate(targetRotateDegree, 0, 0);
        matrix.postScale(source2TargetH, source2TargetV, 0, 0);
        transformPoints(targetPoints, matrix);
        transformFloatPoints(faceWarpLandmarks, matrix);

        // rotate by the weighted angles between matching target and source point pairs

        Point transJawLeft = targetPoints.get(0);
        Point transMouthLeft = targetPoints.get(1);
        Point transMouthCenter = targetPoints.get(2);
        Point transMouthRight = targetPoints.get(3);
        Point transMouthUpper0 = targetPoints.get(6);
        Point transMouthUpper1 = targetPoints.get(9);
        Point transMouthUpper2 = targetPoints.get(12);
        Point transMouthLower0 = targetPoints.get(17);
        Point transMouthLower1 = targetPoints.get(15);
        Point transMouthLower2 = targetPoints.get(16);
        Point transEyeBrowLeft = targetPoints.get(1);
        Point transEyeBrowCenter = targetPoints.get(2);
        Point transEyeBrowRight = targetPoints.get(3);

        // untransformed target points, used to place the transformed ones around the first point
        List<Point> targetOriginalPoints = new ArrayList<>();
        // This list omits landmark 24, so its index i pairs with index i + 1 in targetPoints,
        // matching the subList(1, 18) passed below.
        targetOriginalPoints.add(getLandmark(targetLms, 44));
        targetOriginalPoints.add(getLandmark(targetLms, 45));
        targetOriginalPoints.add(getLandmark(targetLms, 46));
        targetOriginalPoints.add(getLandmark(targetLms, 47));
        targetOriginalPoints.add(getLandmark(targetLms, 48));
        targetOriginalPoints.add(getLandmark(targetLms, 49));
        targetOriginalPoints.add(getLandmark(targetLms, 50));
        targetOriginalPoints.add(getLandmark(targetLms, 51));
        targetOriginalPoints.add(getLandmark(targetLms, 52));
        targetOriginalPoints.add(getLandmark(targetLms, 53));
        targetOriginalPoints.add(getLandmark(targetLms, 54));
        targetOriginalPoints.add(getLandmark(targetLms, 55));
        targetOriginalPoints.add(getLandmark(targetLms, 56));
        targetOriginalPoints.add(getLandmark(targetLms, 57));
        targetOriginalPoints.add(getLandmark(targetLms, 58));
        targetOriginalPoints.add(getLandmark(targetLms, 59));
        targetOriginalPoints.add(getLandmark(targetLms, 60));
        Point targetChin = getLandmark(targetLms, 24);
        // Fitted landmark 24 becomes the center that the other fitted points are pushed toward or
        // away from.
        Point transCenter = targetPoints.get(0);
        // Rewrites the Point objects of targetPoints 1..17 in place, so the trans* aliases above
        // now read scattered positions.
        scatterPoints(targetOriginalPoints, targetChin, target_h, targetPoints.subList(1, 18), transCenter, source_h);
        // Must stay in the same order and count (17) as subList(1, 18), because writeLandmarks
        // pairs them by position.
        int [] targetIndices = {44,45,46,47,48,49,50,51,52,53,54,55,56,57,58,59,60};
        // Copies the scattered points into the working array, so its 44 to 60 entries follow the
        // list through the rotation and translation below.
        writeLandmarks(targetPoints.subList(1, 18), targetIndices, faceWarpLandmarks);


        Point transJawC = targetPoints.get(0);
        // Angles are measured on the scattered positions, so scatterPoints affects the final
        // rotation as well as the distances.
        float degreeMouthLeft = new Vector2(transMouthLeft, transMouthLower0).signedAngleTo(new Vector2(mouthLeft, eyeBrowRight)) * 0.4f;
        float degreeMouthCenter = new Vector2(transMouthCenter, transMouthLower2).signedAngleTo(new Vector2(mouthCenter, eyeBrowCenter)) * 0.3f;
        float degreeMouthRight = 0.3f * new Vector2(transMouthRight, transMouthLower1).signedAngleTo(new Vector2(mouthRight, eyeBrowLeft));
        float degree = degreeMouthLeft + degreeMouthCenter + degreeMouthRight;
        Log.e("magic", "[SmallSingleFaceSwapper.calSourceFacePointsOnTarget2] degree=" + degree);

        // Pure rotation about the origin, applied to list and array alike.
        matrix.setRotate(degree, 0, 0);
        transformPoints(targetPoints, matrix);
        transformFloatPoints(faceWarpLandmarks, matrix);

        // translate by the weighted offsets of three anchor points

        Point transEyeBrowC = targetPoints.get(0);
        Point transEyeBrowL = targetPoints.get(1);
        Point transEyeBrowR = targetPoints.get(17);

        Point chinDelta = new Point(chin.x - transEyeBrowC.x, chin.y - transEyeBrowC.y);
        Point mouthLeftDelta = new Point(mouthLeft.x - transEyeBrowL.x, mouthLeft.y - transEyeBrowL.y);
        Point eyeBrowRightDelta = new Point(eyeBrowRight.x - transEyeBrowR.x, eyeBrowRight.y - transEyeBrowR.y);

        Point offset = new Point(chinDelta.x * 0.0f + mouthLeftDelta.x * 0.5f + eyeBrowRightDelta.x * 0.5f,
                0.0f * chinDelta.y + mouthLeftDelta.y * 0.5f + eyeBrowRightDelta.y * 0.5f);
        // Translates the whole list, including the center point at index 0.
        translatePoints(targetPoints, offset);
        translateFloatPoints(faceWarpLandmarks, offset);

        // Copy so the source bean's landmark array is not overwritten; only the return value
        // carries the fitted points.
        float[] sourceLmsCpy = new float[sourceLms.length];
        System.arraycopy(sourceLms, 0, sourceLmsCpy, 0, sourceLms.length);
        List<Point> transTargetPoints2 = targetPoints.subList(1, 18);
        // Indices 44 to 60 now hold fitted target positions; all other source landmarks, including
        // 24, are kept.
        writeLandmarks(transTargetPoints2, targetIndices, sourceLmsCpy);

        return sourceLmsCpy;
    }

    /**
     * For each i, measures from[i]'s distance to c as a share of target_h, then moves to[i] along
     * the unit direction of Vector2(nc, to[i]) so its distance from nc is that share of source_h.
     * Example: distance 80 with target_h 100 and source_h 150 puts the point 120 from nc. from and
     * to must be the same size or larger.
     */
    private void scatterPoints(List<Point> from, Point c, float target_h, List<Point> to, Point nc, float source_h) {
        int size = from.size();
        for (int i = 0; i < size; ++i) {
            Point p = from.get(i);
            Vector2 vec2c = new Vector2(c, p);
            // Dividing by target_h makes the distance a face-relative share, so faces of different
            // sizes can be compared.
            float scale = vec2c.length() / target_h;

            Point tp = to.get(i);
            Vector2 tp2nc = new Vector2(nc, tp);
            float ddscale = scale * source_h;
            Vector2 tpNormal = tp2nc.normalize();
            tp.x = nc.x + tpNormal.x * ddscale;
            tp.y = nc.y + tpNormal.y * ddscale;
        }
    }

    /**
     * Writes point i to slot targetIndices[i] in the flat array; targetIndices needs at least as
     * many entries as points.
     */
    private void writeLandmarks(List<Point> points, int [] targetIndices, float[] faceWarpLandmarks) {
        int size = points.size();
        for (int i = 0; i < size; ++i) {
            Point p = points.get(i);
            int targetIndex = targetIndices[i];
            faceWarpLandmarks[targetIndex * 2] = (float) p.x;
            faceWarpLandmarks[targetIndex * 2 + 1] = (float) p.y;
        }
    }

    /**
     * Array version of transformPoints: each x,y pair is replaced in place using the matrix's
     * linear and translation terms.
     */
    private void transformFloatPoints(float[] faceWarpLandmarks, Matrix matrix) {
        float[] v = new float[9];
        matrix.getValues(v);
        // Integer division drops a trailing unpaired float, which is then left untouched.
        int pointCnt = faceWarpLandmarks.length / 2;
        for (int i = 0; i < pointCnt; ++i) {
            float p0 = faceWarpLandmarks[i * 2];
            float p1 = faceWarpLandmarks[i * 2 + 1];
            float x = p0 * v[Matrix.MSCALE_X] + p1 * v[Matrix.MSKEW_X] + v[Matrix.MTRANS_X];
            float y = p0 * v[Matrix.MSKEW_Y] + p1 * v[Matrix.MSCALE_Y] + v[Matrix.MTRANS_Y];
            faceWarpLandmarks[i * 2] = x;
            faceWarpLandmarks[i * 2 + 1] = y;
        }
    }

    /**
     * Adds the double offset to each float pair; the compound assignment narrows the sum back to
     * float.
     */
    private void translateFloatPoints(float[] faceWarpLandmarks, Point offset) {
        int pointCnt = faceWarpLandmarks.length / 2;
        for (int i = 0; i < pointCnt; ++i) {
            faceWarpLandmarks[i * 2] += offset.x;
            faceWarpLandmarks[i * 2 + 1] += offset.y;
        }
    }

    /**
     * Converts both face rects to MatOfRect, runs the native swap chosen by the inherited mode,
     * and returns the output as a Bitmap. sourceMat and maskMat stay owned by the caller; only the
     * Mats created here are released.
     */
    private Bitmap swapFace(FaceLandmarks sourceBean, Mat sourceMat, float[] sourceLandmarks, FaceLandmarks targetBean, Mat maskMat) {
        final Rect sourceRect = sourceBean.loadFaceRect();
        // android.graphics.Rect uses left/top/right/bottom, while the OpenCV rect takes x, y,
        // width and height, hence width() and height().
        MatOfRect sourceFaceRect = new MatOfRect(new org.opencv.core.Rect(sourceRect.left, sourceRect.top, sourceRect.width(), sourceRect.height()));
        final Rect targetRect = targetBean.loadFaceRect();
        MatOfRect targetFaceRect = new MatOfRect(new org.opencv.core.Rect(targetRect.left, targetRect.top, targetRect.width(), targetRect.height()));
        float[] targetLandmarks = targetBean.getMappedLandmarks();

        Bitmap result;
        // swap face in mat
        long[] res = null;
        // mode comes from the constructor argument passed to the base class.
        switch (this.mode) {
            case 1: {
                // Point counts are array length / 2 because landmarks are flat x,y pairs; the
                // result is then read back from sourceMat.
                res = FaceSwapUtil.swapFace(
                        sourceMat.getNativeObjAddr(),
                        sourceFaceRect.getNativeObjAddr(),
                        sourceLandmarks,
                        sourceLandmarks.length / 2,
                        maskMat.getNativeObjAddr(),
                        targetFaceRect.getNativeObjAddr(),
                        targetLandmarks,
                        targetLandmarks.length / 2,
                        swapLevel
                );
                // convert mat to bitmap

                result = matToBitmap(sourceMat);
                // res goes to deliverResults only after the bitmap is built from the native
                // output.
                deliverResults(res);
                break;
            }
            default: {
                // Empty output Mat for delaunaySwapFace; the returned bitmap is built from this
                // Mat, not from sourceMat.
                Mat grayTargetMaskMat = new Mat();
                res = FaceSwapUtil.delaunaySwapFace(
                        sourceMat.getNativeObjAddr(),
                        sourceFaceRect.getNativeObjAddr(),
                        sourceLandmarks,
                        sourceLandmarks.length / 2,
                        maskMat.getNativeObjAddr(),
                        targetFaceRect.getNativeObjAddr(),
                        targetLandmarks,
                        targetLandmarks.length / 2,
                        grayTargetMaskMat.getNativeObjAddr(),
                        swapLevel
                );
                // convert mat to bitmap

                result = matToBitmap(grayTargetMaskMat);
                // Released right after conversion because nothing outside this method holds it.
                grayTargetMaskMat.release();
                deliverResults(res);
                break;
            }
        }

        // The rect Mats were created here, so they are freed here on both branches.
        sourceFaceRect.release();
        targetFaceRect.release();
        return result;
    }

    /**
     * Linear interpolation per element; the length comes from mappedLandmarks, so
     * faceWarpLandmarks must be at least as long.
     */
    private float[] lerpLandmarks(float[] mappedLandmarks, float[] faceWarpLandmarks, float blendRatio) {
        int count = mappedLandmarks.length;
        float[] dest = new float[count];

        for (int i = 0; i < count; ++i) {
            float a = mappedLandmarks[i];
            // Example: a = 100, b = 140 and ratio 0.4 give 100 + 40 · 0.4 = 116.
            dest[i] = a + (faceWarpLandmarks[i] - a) * blendRatio;
        }

        return dest;
    }
}
