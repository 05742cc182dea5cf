/*
 * Holds one detected face's landmark points and face rectangle from the CM landmark API, and turns
 * them into rotated image coordinates and into quads for the forehead, nose, mouth, eyes and face
 * contour. prepareMappings rotates, flips or mirrors the points lazily, according to orientation,
 * rotation and mirrored. Getters such as getMappedPoints and the region builders call it first
 * when mappingReady is false, and update and reset clear the per-frame state so the next getter
 * recomputes. A static map shared by every instance keeps earlier values under a name plus faceId,
 * so small movements snap back to them across frames. Raw-input instances skip rotation and use
 * the camera coordinates as given.
 */
package com.alterel.xcamera.facedetect;

import android.graphics.PointF;
import android.graphics.Rect;

import com.alterel.xcamera.util2.ContourFitter;
import com.alterel.xcamera.s.geometry.GeometryUtils;
import com.alterel.xcamera.s.geometry.Vector2;
import com.example.cmfaciallandmark.api.CMMobileApiBridge;
import com.example.cmfaciallandmark.api.CMUtils;

import java.util.HashMap;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.Rotation;

public class FaceLandmarks {

    /**
     * Per-coordinate tolerance of 10 units used by matchesCached for nose and mouth smoothing: a
     * new value within 10 of the stored one counts as unchanged.
     */
    private static final float DEFAULT_TOLERANCE = twice(5.0F);
    /**
     * Tolerance of 3 units per coordinate used for scale, forehead and whole-mapping smoothing.
     */
    private static final float SCALE_TOLERANCE = twice(1.5F);

    /**
     * Orientation 0, 2, and 1 or 3 with the matching mirrored value select different rotations in
     * prepareMappings and computeFaceRect; rotation only matters when it equals 270.
     */
    public int orientation;
    public boolean mirrored;
    private CMMobileApiBridge.cm_mobile_61_t landmarkData;
    public int width;
    public int height;
    public int rotation;
    public int extra;

    /**
     * True for camera-space instances: prepareMappings then skips rotation, and
     * getTransformedPoints uses normalizeRaw with an x flip.
     */
    private boolean rawInput = false;
    /**
     * Holds whichever of computeFaceRect or loadFaceRect ran last, because both overwrite it.
     */
    private Rect cachedRect = null;
    /**
     * Rotated and mirrored landmarks as x,y pairs; null until prepareMappings runs and again after
     * clearCache.
     */
    private float[] originalPoints = null;
    /**
     * Copy of originalPoints that may be snapped to the stored mapping; setMappedLandmarks writes
     * into it, and clearCache leaves it in place.
     */
    private float[] mappedPoints = null;
    private HashMap<FaceRegion, PointF[]> pointCache = new HashMap<>();
    /**
     * -1 marks that no scale has been computed yet for the current data.
     */
    private float cachedScale = -1.0f;

    private boolean smoothingEnabled = true;
    /**
     * False until prepareMappings or setMappedLandmarks fill the arrays; clearCache resets it.
     */
    private boolean mappingReady = false;
	public int faceId;
	/**
	 * Static, so every instance and every frame share it; keys end in faceId so each face keeps
	 * its own history. Only put is ever called on it, so entries stay for the life of the class.
	 */
	private static HashMap<String, float[]> cachedValues = new HashMap<>();

	/**
	 * Delegates to copy() rather than Object.clone, so the point arrays are duplicated instead of
	 * shared.
	 */
	@Override
	public Object clone() {
		return this.copy();
	}

    /**
     * Empty constructor, used by copy.
     */
    public FaceLandmarks() {
    }
    
    /**
     * Display-mapped instance: rawInput stays false, so prepareMappings rotates points by
     * orientation and rotation.
     */
    public FaceLandmarks(int faceId, int orientation, boolean mirrored, CMMobileApiBridge.cm_mobile_61_t landmarkData, int width, int height, int rotation, int extra) {
    	this.faceId = faceId;
        this.orientation = orientation;
        this.mirrored = mirrored;
        this.landmarkData = landmarkData;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.extra = extra;
    }

    /**
     * Constructor for landmarks in raw camera coordinates.
     */
    public FaceLandmarks(int faceId, CMMobileApiBridge.cm_mobile_61_t landmarkData, int width, int height) {
    	// orientation, rotation and mirrored keep their defaults of 0 and false here.
    	this.faceId = faceId;
        this.landmarkData = landmarkData;
        this.width = width;
        this.height = height;
        rawInput = true;
    }

    public FaceLandmarks copy() {
        // The struct is cloned, then points_array gets its own array so edits to the copy's points
        // cannot reach this instance.
        CMMobileApiBridge.cm_mobile_61_t copiedData = landmarkData.clone();
        copiedData.points_array = new float[landmarkData.points_array.length];
        System.arraycopy(landmarkData.points_array, 0, copiedData.points_array, 0, landmarkData.points_array.length);
        // facerect values go into the clone's facerect array, which must be at least as long as
        // this one's.
        System.arraycopy(landmarkData.facerect, 0, copiedData.facerect, 0, landmarkData.facerect.length);

        FaceLandmarks result = new FaceLandmarks();
        result.orientation = orientation;
        result.mirrored = mirrored;
        result.landmarkData = copiedData;
        result.width = width;
        result.height = height;
        result.rotation = rotation;
        result.extra = extra;
        result.rawInput = rawInput;
        result.faceId = faceId;
        // mappingReady and the point arrays carry over, so the copy need not rerun
        // prepareMappings; cachedRect, cachedScale and pointCache start empty and are rebuilt on
        // demand.
        result.mappingReady = mappingReady;

        if (originalPoints != null) {
            result.originalPoints = new float[originalPoints.length];
            System.arraycopy(originalPoints, 0, result.originalPoints, 0, originalPoints.length);
        }
        if (mappedPoints != null) {
            result.mappedPoints = new float[mappedPoints.length];
            System.arraycopy(mappedPoints, 0, result.mappedPoints, 0, mappedPoints.length);
        }
        return result;
    }

    /**
     * Reset for landmarks in raw camera coordinates.
     */
    public void reset(int faceId, CMMobileApiBridge.cm_mobile_61_t landmarkData, int width, int height) {
    	this.faceId = faceId;
    	// Zeroed so isMirrorRotated is false for raw data.
    	this.orientation = 0;
        this.mirrored = false;
        this.landmarkData = landmarkData;
        this.width = width;
        this.height = height;
        this.rotation = 0;
        this.extra = 0;
        rawInput = true;
        // Drops per-frame results so getters recompute from the new landmarkData.
        clearCache();
    }
    
    /**
     * Update the landmark data with new values.
     * @param orientation  Camera orientation
     * @param mirrored     Whether image is mirrored
     * @param landmarkData LandMark data in camera coordinate space
     * @param width        Width of image
     * @param height       Height of image
     * @param rotation     Rotation of image
     * @param extra        Extra data
     */
    public void update(int faceId, int orientation, boolean mirrored, CMMobileApiBridge.cm_mobile_61_t landmarkData, int width, int height, int rotation, int extra) {
    	this.faceId = faceId;
        this.orientation = orientation;
        this.mirrored = mirrored;
        this.landmarkData = landmarkData;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.extra = extra;
        rawInput = false;
        // Must follow the field writes: the next getter reruns prepareMappings with the new
        // orientation and rotation.
        clearCache();
    }
    
    /**
     * Invalidates per-frame state only. mappedPoints stays allocated until prepareMappings
     * replaces it, and the static history is kept, which is what lets smoothing compare against
     * the previous frame.
     */
    private void clearCache() {
        pointCache.clear();
        cachedRect = null;
        originalPoints = null;
        mappingReady = false;
        cachedScale = -1.0f;
    }
    
    /**
     * Checking for valid landmark data
     */
    public boolean isValid(){
        // Only these three conditions are checked; the length of points_array is not.
        return (landmarkData != null && width != 0 && height != 0);
    }
    
    //-------------------------------------------------
    // Util methods
    //-------------------------------------------------
    private static boolean matchesCached(String key, float[] newValues) {
        // Uses the 10-unit tolerance.
        return matchesCachedWithin(key, newValues, DEFAULT_TOLERANCE);
    }

    private static boolean matchesCachedWithin(String key, float[] newValues, float tolerance) {
        // Returns false, which makes callers store the new values, when there is no history, the
        // input is null or the length changed.
        float[] previous = cachedValues.get(key);
        if (previous != null && newValues != null && previous.length == newValues.length) {
            boolean match = true;
            // The loop body is empty: the condition ANDs each comparison into match and stops at
            // the first coordinate that differs by more than the tolerance.
            for (int i = 0; i < newValues.length && (match &= isWithin(previous[i], newValues[i], tolerance)); i++) {
                ;
            }

            return match;
        }

        return false;
    }

    /**
     * Applies hysteresis to four points at once. If every coordinate is within 10 of the stored
     * frame, the points are overwritten in place with the stored values and the store is left
     * alone, so they stay pinned until a move exceeds the tolerance. Example: stored x 100 and new
     * x 108 gives 100, while new x 111 is stored and kept.
     */
    private static void smoothCachedPoints(String configKey, PointF p1, PointF p2, PointF p3, PointF p4) {
        float[] newValues = new float[]{p1.x, p1.y, p2.x, p2.y, p3.x, p3.y, p4.x, p4.y};
        if (matchesCached(configKey, newValues)) {
            float[] previous = cachedValues.get(configKey);
            p1.set(previous[0], previous[1]);
            p2.set(previous[2], previous[3]);
            p3.set(previous[4], previous[5]);
            p4.set(previous[6], previous[7]);
            return;
        }

        cacheValues(configKey, newValues);
    }

    private static void cacheValues(String configKey, float[] points) {
        // Stores the array itself, not a copy, so later writes to that array also change the
        // stored entry.
        if (cachedValues != null) {
            cachedValues.put(configKey, points);
        }
    }

    private static boolean isWithin(float a, float b, float tolerance) {
        // Inclusive: a difference exactly equal to the tolerance counts as within.
        return Math.abs(a - b) <= tolerance;
    }

    //-------------------------------------------------
    // Landmark related methods
    //-------------------------------------------------
    /**
     * Get points from the raw landmark points array by given indices
     */
    public float[] getRawPoints(int[] indices) {
        // indices are point numbers, and point k lives at points_array[2k] and [2k+1]. Example:
        // indices {3, 0} gives {x3, y3, x0, y0}. Reads landmarkData directly, without rotation.
        float[] ret = new float[indices.length * 2];

        for (int i = 0; i < indices.length; i++) {
            ret[2 * i] = landmarkData.points_array[2 * indices[i]];
            ret[2 * i + 1] = landmarkData.points_array[2 * indices[i] + 1];
        }

        return ret;
    }

    /**
     * Get points array from mapped landmark data by given indices
     */
    public float[] getMappedPoints(int[] indices) {
        if (!mappingReady) {
            prepareMappings();
        }

        // Values come from originalPoints, the rotated but unsnapped coordinates, and go into a
        // fresh array, so callers may change the result.
        float[] ret = new float[indices.length * 2];

        for (int i = 0; i < indices.length; i++) {
            ret[2 * i] = originalPoints[2 * indices[i]];
            ret[2 * i + 1] = originalPoints[2 * indices[i] + 1];
        }

        return ret;
    }

    /**
     * Compute the rotated face rectangle, the bounding box of the face area.
     *
     * @return The rectangle which surrounds the detected face.
     */
    public Rect getRotatedFaceRect() {
        // Recomputed from landmarkData on each call, so it reflects the current orientation even
        // after loadFaceRect replaced cachedRect.
        computeFaceRect();
        return cachedRect;
    }

    /**
     * Compute the raw face rectangle, the bounding box of the face area.
     *
     * @return The rectangle which surrounds the detected face.
     */
    public Rect loadFaceRect() {
        // Puts the unrotated detector rectangle in cachedRect, replacing any rotated one.
        cachedRect = landmarkData.getFaceRect();
        return cachedRect;
    }

    /**
     * The four corners of the face area, the vertices of the bounding box.
     *
     * @return The four corners of the detected face.
     */
    public float[] getRotatedFaceCorners() {
        // Called for its side effect of refreshing cachedRect.
        getRotatedFaceRect();

        // When mirrored at rotation 270, computeFaceRect reflected left and right against height,
        // so right now holds the smaller x if the detector's left was less than its right. Listing
        // it first keeps each row in increasing x, as in the other branch.
        if (this.isMirrorRotated()) {
            return new float[]{
                    cachedRect.right, cachedRect.top,
                    cachedRect.left, cachedRect.top,
                    cachedRect.right, cachedRect.bottom,
                    cachedRect.left, cachedRect.bottom
            };
        }

        return new float[]{
                cachedRect.left, cachedRect.top,
                cachedRect.right, cachedRect.top,
                cachedRect.left, cachedRect.bottom,
                cachedRect.right, cachedRect.bottom
        };
    }

    /**
     * Uses the unrotated rectangle without touching cachedRect, and lists the bottom row first,
     * unlike getRotatedFaceCorners.
     */
    public float[] getRawFaceCorners() {
        Rect rect = landmarkData.getFaceRect();
        return new float[]{
                rect.left, rect.bottom,
                rect.right, rect.bottom,
                rect.left, rect.top,
                rect.right, rect.top
        };
    }

    /**
     * Compute the scale of the detected face region.
     *
     * @return The scale of the face in the image.
     */
    public float computeScale() {
        // Reference length: twice(70) is 140, and 140 * 2 / 3 is about 93.33.
        final float offset = (twice(70)) * 2 / 3;
        // Points 10 and 14. mappedPoints must already be filled, because this method does not call
        // prepareMappings.
        float[] faceJawPoints = new float[]{
                mappedPoints[20], mappedPoints[21],
                mappedPoints[28], mappedPoints[29]
        };

        float distance = (float) Math.hypot(faceJawPoints[0] - faceJawPoints[2], faceJawPoints[1] - faceJawPoints[3]);

        // Example: a distance of 140 gives 140 / 93.33, about 1.5.
        float result = distance / offset;
        // Truncates to three decimals: 1.2345678 becomes 1234567, integer division by 1000 gives
        // 1234, and dividing by 1000f gives 1.234.
        result = ((int) (result * 1000000)) / 1000 / 1000f;

        return result;
    }

    /**
     * Static, so it is shared by all instances and faces; it holds the last scale reported by
     * getFaceScale.
     */
    static float lastScale;

    /**
     * Compute the scale of the detected face region.
     *
     * @return The scale of the face in the image.
     */
    public float getFaceScale() {
        // Returns the value computed for the current data; clearCache resets it to -1.
        if (cachedScale != -1.0f) {
            return cachedScale;
        }

        if (!mappingReady) {
            prepareMappings();
        }

        final float offset = (twice(70)) * 2 / 3;
        float[] facePoints = new float[]{
                mappedPoints[20], mappedPoints[21],
                mappedPoints[28], mappedPoints[29]
        };

        // Hysteresis on the two jaw points: if all four coordinates are within 3 of the stored
        // ones, the stored points are used; otherwise the new points replace them.
        if (smoothingEnabled) {
            boolean accepted = true;
            String configKey = "faceScale_deviation_" + faceId;
            float[] predictValues = cachedValues.get(configKey);
            if (predictValues != null && predictValues.length == facePoints.length) {
                // Empty body; the condition does the comparing and stops at the first coordinate
                // outside the tolerance.
                for (int i = 0; i < facePoints.length && (accepted &= isWithin(predictValues[i], facePoints[i], SCALE_TOLERANCE)); i++) {
                }
                if (!accepted) {
                    predictValues = facePoints;
                    cacheValues(configKey, predictValues);
                }
            } else {
                predictValues = facePoints;
                cacheValues(configKey, predictValues);
            }
            facePoints = predictValues;
        }

        // Same formula and truncation as computeScale, applied to the possibly smoothed points.
        cachedScale = (float) Math.hypot(facePoints[0] - facePoints[2], facePoints[1] - facePoints[3]) / offset;
        cachedScale = ((int) (cachedScale * 1000000)) / 1000 / 1000f;

        // A second damping step against the static lastScale: a change of 0.005 or less reports
        // the previous scale, so 1.502 after 1.500 stays 1.500 while 1.506 is adopted. Because
        // lastScale is static, the comparison spans faces as well.
        if (isWithin(lastScale, cachedScale, 0.005f)) {
            cachedScale = lastScale;
        } else {
            lastScale = cachedScale;
        }

        return cachedScale;
    }

    /**
     * Get the forehead region polygon (quadrilateral)
     * 
     * @param top, right, bottom, left
     * @return a float array with 8 elements which are 4 (x, y) points
     */
    public float[] getForeheadRegion(float top, float right, float bottom, float left, float scale) {

        // Must run before getForeheadLandmarks, which reads mappedPoints directly.
        if (!mappingReady) {
            prepareMappings();
        }

        // A non-positive scale falls back to 1, so it cannot zero or invert the margins.
        if (scale <= 0) scale = 1;

        // 16 values: points 1, 4, 22, 23, 25, 26, 27 and 52, possibly replaced by the stored copy
        // from an earlier frame.
        float[] foreheadLdmk = getForeheadLandmarks(smoothingEnabled);

        float faceScale = getFaceScale() * scale;

        // Margins are doubled and scaled by face size. Example: top 10 with faceScale 1.5 gives
        // 30.
        top = twice(top) * faceScale;
        right = twice(right) * faceScale;
        bottom = twice(bottom) * faceScale;
        left = twice(left) * faceScale;

        // Elements 10 to 13 are points 26 and 27, which form the quad's base line.
        PointF leftTemple = new PointF(foreheadLdmk[10], foreheadLdmk[11]);
        PointF rightTemple = new PointF(foreheadLdmk[12], foreheadLdmk[13]);

        //transform leftEyebrow and rightEyebrow to the line leftTemple-rightTemple
        PointF leftEyebrow = new PointF(foreheadLdmk[6], foreheadLdmk[7]);
        PointF rightEyebrow = new PointF(foreheadLdmk[8], foreheadLdmk[9]);

        // Each eyebrow point is related to the temple line by GeometryUtils.perpendicularOffset;
        // the length of each result is subtracted from the bottom and left margins.
        PointF leftEyebrowFoot = GeometryUtils.perpendicularOffset(leftTemple, rightTemple, leftEyebrow);
        PointF rightEyebrowFoot = GeometryUtils.perpendicularOffset(leftTemple, rightTemple, rightEyebrow);

        // Half the temple-to-temple length, subtracted from the first two margins.
        float distance = (float) Math.hypot(leftTemple.x - rightTemple.x, leftTemple.y - rightTemple.y) / 2;

        float leftEyebrowOffsetLn = leftEyebrowFoot.length();
        float rightEyebrowOffsetLn = rightEyebrowFoot.length();

        boolean mirrorRotated = isMirrorRotated();

        // When mirrored at rotation 270, the top and right margins trade places, matching the
        // corner swap done after the shift.
        float[] faceForeheadPoints = FaceWarp.buildQuad(
                leftTemple, rightTemple,
                leftEyebrowFoot, rightEyebrowFoot,
                (mirrorRotated ? right - distance : top - distance), (mirrorRotated ? top - distance : right - distance),
                (bottom - leftEyebrowOffsetLn), (left - rightEyebrowOffsetLn));

        // rightEyeDist is the length of GeometryUtils.reflectPoint applied to points 1, 4 and 52,
        // minus the distance from point 25 to point 52.
        double rightEyeDist = GeometryUtils.reflectPoint(foreheadLdmk[0], foreheadLdmk[1], foreheadLdmk[2], foreheadLdmk[3], foreheadLdmk[14], foreheadLdmk[15]).length();
        double rightEyebrowDist = Math.hypot(foreheadLdmk[8] - foreheadLdmk[14], foreheadLdmk[9] - foreheadLdmk[15]);

        rightEyeDist = rightEyeDist - rightEyebrowDist;

        double rightEyeCenterDist = Math.hypot(foreheadLdmk[4] - foreheadLdmk[8], foreheadLdmk[5] - foreheadLdmk[9]);
        // faceRatio r is (2d - c + the two eyebrow offsets) / d, where d is the adjusted distance
        // above and c is the distance from point 22 to point 25.
        float faceRatio = (float) ((rightEyeDist + rightEyeDist - rightEyeCenterDist + (leftEyebrowOffsetLn + rightEyebrowOffsetLn)) / rightEyeDist);
        // This extrapolates from point 25 through point 22, so the delta below equals (r + 1)
        // times the vector from point 25 to point 22. Example: r = 1 and a vector of (0, -20)
        // moves every corner by (0, -40).
        float noseXCenter = foreheadLdmk[4] * (faceRatio + 1) - faceRatio * foreheadLdmk[8];
        float noseYCenter = foreheadLdmk[5] * (faceRatio + 1) - faceRatio * foreheadLdmk[9];
        float deltaX = noseXCenter - foreheadLdmk[8];
        float deltaY = noseYCenter - foreheadLdmk[9];

        faceForeheadPoints[0] = faceForeheadPoints[0] + deltaX;
        faceForeheadPoints[2] = faceForeheadPoints[2] + deltaX;
        faceForeheadPoints[4] = faceForeheadPoints[4] + deltaX;
        faceForeheadPoints[6] = faceForeheadPoints[6] + deltaX;

        faceForeheadPoints[1] = faceForeheadPoints[1] + deltaY;
        faceForeheadPoints[3] = faceForeheadPoints[3] + deltaY;
        faceForeheadPoints[5] = faceForeheadPoints[5] + deltaY;
        faceForeheadPoints[7] = faceForeheadPoints[7] + deltaY;

        // Swaps the two corners in each row so the order matches the mirrored image.
        if (mirrorRotated) {
            float[] temp = new float[]{
                faceForeheadPoints[2], faceForeheadPoints[3],
                faceForeheadPoints[0], faceForeheadPoints[1],

                faceForeheadPoints[6], faceForeheadPoints[7],
                faceForeheadPoints[4], faceForeheadPoints[5]
            };
            faceForeheadPoints = temp;
        }

        // The history gets its own copy, so the returned array can be changed without altering it.
        float[] predictValues = new float[faceForeheadPoints.length];
        System.arraycopy(faceForeheadPoints, 0, predictValues, 0, predictValues.length);

        String configKey = "forehead_result" + faceId;
        // Final hysteresis on the whole quad with tolerance 3: when it matches, the previous quad
        // is returned instead.
        if (matchesCachedWithin(configKey, predictValues, SCALE_TOLERANCE)) {
            float[] f = cachedValues.get(configKey);

            for (int i = 0; i < f.length; i++) {
                faceForeheadPoints[i] = f[i];
            }
        }  else {
            cacheValues(configKey, predictValues);
        }

        return faceForeheadPoints;
    }

    /**
     * Gathers the forehead source points and, with smoothing on, damps them. Only elements 6 to 13
     * (points 23, 25, 26 and 27) decide whether the frame moved. If none moved by more than 3, the
     * whole stored array is returned, including its older points 1, 4, 22 and 52. The result may
     * be the stored array itself, so callers must not write to it.
     */
    private float[] getForeheadLandmarks(boolean isSmoothingEnabled) {
        float[] mappedPoints = new float[] {
                this.mappedPoints[2], this.mappedPoints[3],
                this.mappedPoints[8], this.mappedPoints[9],

                this.mappedPoints[44], this.mappedPoints[45],
                this.mappedPoints[46], this.mappedPoints[47],
                this.mappedPoints[50], this.mappedPoints[51],
                this.mappedPoints[52], this.mappedPoints[53],
                this.mappedPoints[54], this.mappedPoints[55],

                this.mappedPoints[104], this.mappedPoints[105],
        };

        if (!isSmoothingEnabled) {
            return mappedPoints;
        }

        boolean accepted = true;
        String configKey = "foreHead" + faceId;

        float[] previous = cachedValues.get(configKey);
        if (previous == null || previous.length != mappedPoints.length) {
            cacheValues(configKey, mappedPoints);
            return mappedPoints;
        }

        // Empty body; the condition compares and stops at the first coordinate outside the
        // tolerance.
        for (int i = 6; i < 14 && (accepted &= isWithin(previous[i], mappedPoints[i], SCALE_TOLERANCE)); i++) {
        }

        if (!accepted) {
            cacheValues(configKey, mappedPoints);
            return mappedPoints;
        }

        return cachedValues.get(configKey);
    }



    /**
     * Get eye box polygon (quadrilateral), adjusted to display container.
     */
    public float[] getEyeBox(int displayWidth, int displayHeight, Rotation rotation, boolean showLeft) {
        if (!mappingReady) {
            prepareMappings();
        }

        // With showLeft, the line runs from point 44 to point 60 and the other corners come from
        // points 27 and 56; otherwise it runs from 60 to 44 with points 26 and 48. These read
        // originalPoints, so no frame smoothing applies.
        int lt = showLeft ? 44 : 60;
        int rt = showLeft ? 60 : 44;
        int lb = showLeft ? 27 : 26;
        int rb = showLeft ? 56 : 48;

        PointF point1 = new PointF(originalPoints[2 * lt], originalPoints[2 * lt + 1]);
        PointF point2 = new PointF(originalPoints[2 * rt], originalPoints[2 * rt + 1]);
        PointF point3 = new PointF(originalPoints[2 * lb], originalPoints[2 * lb + 1]);
        PointF point4 = new PointF(originalPoints[2 * rb], originalPoints[2 * rb + 1]);

        // The quad is projPoint and point2, then both shifted by pointToLine, in the order
        // projPoint, point2, point5, point6.
        PointF projPoint = GeometryUtils.perpendicularFoot(point1, point2, point3);
        Vector2 pointToLine = GeometryUtils.perpendicularVector(point1, point2, point4);

        PointF point5 = new PointF(projPoint.x + pointToLine.x, projPoint.y + pointToLine.y);
        PointF point6 = new PointF(point2.x + pointToLine.x, point2.y + pointToLine.y);

        float[] ret = {
                projPoint.x, projPoint.y,
                point2.x, point2.y,
                point5.x, point5.y,
                point6.x, point6.y
        };

        // FaceWarp converts the result to display space first and normalizes it second; the order
        // matters because normalization uses the display size.
        FaceWarp.mapToDisplay(ret, width, height, displayWidth, displayHeight, rotation);
        FaceWarp.normalize(ret, displayWidth, displayHeight);
        return ret;
    }

    /**
     * Get the nose region polygon (quadrilateral)
     * 
     * @param top, right, bottom, left
     * @return a float array with 8 elements which are 4 (x, y) points
     */
    public float[] getNoseBox(float top, float right, float bottom, float left, float scale) {

        if (!mappingReady) {
            prepareMappings();
        }

        if (scale <= 0) scale = 1;

        float faceScale = getFaceScale() * scale;

        top = twice(top) * faceScale;
        right = twice(right) * faceScale;
        bottom = twice(bottom) * faceScale;
        left = twice(left) * faceScale;

        // Points 26 and 27 form the base line, and points 23 and 25 give the offsets. These are
        // fresh copies, so smoothing changes them and never originalPoints.
        PointF leftNoseMargin = new PointF(originalPoints[52], originalPoints[53]);
        PointF rightNoseMargin = new PointF(originalPoints[54], originalPoints[55]);

        PointF leftNostrils = new PointF(originalPoints[46], originalPoints[47]);
        PointF rightNostrils = new PointF(originalPoints[50], originalPoints[51]);

        if (smoothingEnabled) {
            // Uses the 10-unit tolerance, looser than the 3 used for the forehead.
            smoothCachedPoints("nose" + faceId, leftNoseMargin, rightNoseMargin, leftNostrils, rightNostrils);
        }

        PointF leftNostrilsFoot = GeometryUtils.perpendicularOffset(leftNoseMargin, rightNoseMargin, leftNostrils);
        PointF rightNostrilsFoot = GeometryUtils.perpendicularOffset(leftNoseMargin, rightNoseMargin, rightNostrils);

        float distance = (float) Math.hypot(leftNoseMargin.x - rightNoseMargin.x, leftNoseMargin.y - rightNoseMargin.y) / 2;

        float leftNostrilsOffsetLn = leftNostrilsFoot.length();
        float rightNostrilsOffsetLn = rightNostrilsFoot.length();

        boolean mirroredandrotated = isMirrorRotated();
        
		// Same margin pattern as the forehead: half the base length comes off the first two
		// margins, and the offset lengths come off the last two.
		float[] faceNosePoints = FaceWarp.buildQuad(
			leftNoseMargin, rightNoseMargin,
			leftNostrilsFoot, rightNostrilsFoot,
			(mirroredandrotated ? right - distance : top - distance),
			(mirroredandrotated ? top - distance : right - distance),
			(bottom - leftNostrilsOffsetLn), (left - rightNostrilsOffsetLn));

		if (mirroredandrotated) {
			float[] temp = {
                faceNosePoints[2], faceNosePoints[3],
                faceNosePoints[0], faceNosePoints[1],

                faceNosePoints[6], faceNosePoints[7],
                faceNosePoints[4], faceNosePoints[5]
            };
			faceNosePoints = temp;
		}

        // Unlike the forehead, no final shift or result smoothing is applied.
        return faceNosePoints;
    }

    /**
     * Builds the mouth quad the way getNoseBox builds the nose. Points 30 and 34 form the base
     * line, points 32 and 36 give the offsets measured against it, and the corners are swapped
     * when mirrored at rotation 270. Smoothing uses the 10-unit tolerance under its own key.
     */
    public float[] getMouthBox(float top, float right, float bottom, float left, float scale) {
        if (!mappingReady) {
            prepareMappings();
        }

        if (scale <= 0) scale = 1;

        float faceScale = getFaceScale() * scale;

        top = twice(top) * faceScale;
        right = twice(right) * faceScale;
        bottom = twice(bottom) * faceScale;
        left = twice(left) * faceScale;

        PointF leftMouthMargin = new PointF(originalPoints[60], originalPoints[61]);
        PointF rightMouthMargin = new PointF(originalPoints[68], originalPoints[69]);

        PointF topMouth = new PointF(originalPoints[64], originalPoints[65]);
        PointF bottomMouth = new PointF(originalPoints[72], originalPoints[73]);

        if (smoothingEnabled) {
            smoothCachedPoints("mouse" + faceId, leftMouthMargin, rightMouthMargin, topMouth, bottomMouth);
        }

        PointF topMouthFoot = GeometryUtils.perpendicularOffset(leftMouthMargin, rightMouthMargin, topMouth);
        PointF bottomMouthFoot = GeometryUtils.perpendicularOffset(leftMouthMargin, rightMouthMargin, bottomMouth);

        float distance = (float) Math.hypot(leftMouthMargin.x - rightMouthMargin.x, leftMouthMargin.y - rightMouthMargin.y) / 2;

        float topMouthOffsetLn = topMouthFoot.length();
        float bottomMouthOffsetLn = bottomMouthFoot.length();

        boolean mirroredandrotated = isMirrorRotated();

        float[] faceMouthPoints = FaceWarp.buildQuad(leftMouthMargin, rightMouthMargin,
            topMouthFoot, bottomMouthFoot,
            (mirroredandrotated ? right - distance : top - distance), (mirroredandrotated ? top - distance : right - distance),
            (bottom - topMouthOffsetLn), (left - bottomMouthOffsetLn));

        if (mirroredandrotated) {
            float[] temp = new float[] {
                faceMouthPoints[2], faceMouthPoints[3],
                faceMouthPoints[0], faceMouthPoints[1],

                faceMouthPoints[6], faceMouthPoints[7],
                faceMouthPoints[4], faceMouthPoints[5]
            };
            faceMouthPoints = temp;
        }

        return faceMouthPoints;
    }

    public float getMouthWidth() {
        if (!mappingReady) {
            prepareMappings();
        }

        // Distance between mapped points 39 and 42 in mapped image units; it includes any snapping
        // applied to mappedPoints.
        return (float) Math.hypot(mappedPoints[78] - mappedPoints[84], mappedPoints[79] - mappedPoints[85]);
    }
    
    /**
     * getMappedPoints returns a fresh array, so the in-place display mapping and normalization do
     * not alter originalPoints; region.getIndices supplies the point numbers.
     */
    public float[] getRegionPoints(FaceRegion region, int displayWidth, int displayHeight, Rotation rotation) {
        if (!mappingReady) {
            prepareMappings();
        }

        float[] previous = getMappedPoints(region.getIndices());
        FaceWarp.mapToDisplay(previous, width, height, displayWidth, displayHeight, rotation);
        FaceWarp.normalize(previous, displayWidth, displayHeight);
        return previous;
    }

    /**
     * Get transformed face points
     *
     * @param indices Index of face points
     * @param rotation The intend rotation of the image
     * @param displayWidth The display region width
     * @param displayHeight The display region height
     * @param flag Whether to replace points 4 and 5 with the midpoints of the last four points
     * @return Transformed face points
     */
    public float[] getTransformedPoints(int[] indices, Rotation rotation, int displayWidth, int displayHeight, boolean flag) {
        // Starts from unrotated detector points. FaceWarp applies the rotation here instead of
        // prepareMappings, and no smoothing is involved.
        float[] ret = getRawPoints(indices);
        
        if (rawInput) {
            FaceWarp.normalizeRaw(ret, width, height);
            int count = (int) (ret.length / 2.0f);

            for (int i = 0; i < count; i++) {
                // Mirrors horizontally by taking 1 - x in normalized units: x 0.2 becomes 0.8.
                ret[2 * i] = 1 - ret[2 * i];
            }
        } else {
            FaceWarp.transformPoints(ret, width, height, displayWidth, displayHeight, mirrored, rotation, orientation);
        }

        // Overwrites points 4 and 5 (elements 8 to 11) with the midpoint of the fourth- and
        // third-last points and the midpoint of the last two points. ret must hold at least six
        // points.
        if (flag) {
            int len = ret.length;
            float f1 = ret[len - 8];
            float f2 = ret[len - 7];
            float f3 = ret[len - 6];
            float f4 = ret[len - 5];
            float f5 = ret[len - 4];
            float f6 = ret[len - 3];
            float f7 = ret[len - 2];
            float f8 = ret[len - 1];

            ret[8] = (f1 + f3) / 2.0f;
            ret[9] = (f2 + f4) / 2.0f;
            ret[10] = (f5 + f7) / 2.0f;
            ret[11] = (f8 + f6) / 2.0f;
        }

        return ret;
    }

    /**
     * Mirror handling in this class applies only to mirrored frames at rotation 270.
     */
    private boolean isMirrorRotated() {
        return mirrored && rotation == 270;
    }

    /**
     * Builds originalPoints from a copy of the detector points, and mappedPoints from a copy of
     * that, which is then snapped to the stored mapping. For non-raw data the rotation depends on
     * orientation and on whether rotation is 270, followed by an x mirror against height. Raw data
     * is copied unchanged.
     */
    private void prepareMappings() {
        float[] originalPoints = new float[landmarkData.points_array.length];
        System.arraycopy(landmarkData.points_array, 0, originalPoints, 0, originalPoints.length);

        if (rawInput) {
            this.originalPoints = originalPoints;
            this.originalPoints = originalPoints;
            mappingReady = true;
            mappedPoints = new float[originalPoints.length];
            System.arraycopy(originalPoints, 0, mappedPoints, 0, originalPoints.length);

            cacheOriginalMapping(mappedPoints);
            matchesCached("original" + faceId, this.originalPoints);
            mappingReady = true;
            return;
        }

        boolean rotationFlag = rotation == 270;
        int count = originalPoints.length / 2;

        // Example with width 640, height 480 and point (100, 50): a rotation other than 270 gives
        // (480 - 50, 100) = (430, 100), and rotation 270 gives (50, 640 - 100) = (50, 540).
        if (orientation == 0) {
            if (rotationFlag) {
                for (int i = 0; i < count; i++) {
                    float temp = originalPoints[2 * i];
                    originalPoints[2 * i] = originalPoints[2 * i + 1];
                    originalPoints[2 * i + 1] = width - temp;
                }
            } else {
                for (int i = 0; i < count; i++) {
                    float temp = originalPoints[2 * i];
                    originalPoints[2 * i] = height - originalPoints[2 * i + 1];
                    originalPoints[2 * i + 1] = temp;
                }
            }
        } else if (orientation == 2) {
            if (rotationFlag) {
                for (int i = 0; i < count; i++) {
                    float temp = originalPoints[2 * i];
                    originalPoints[2 * i] = height - originalPoints[2 * i + 1];
                    originalPoints[2 * i + 1] = temp;
                }
            } else {
                for (int i = 0; i < count; i++) {
                    float temp = originalPoints[2 * i];
                    originalPoints[2 * i] = originalPoints[2 * i + 1];
                    originalPoints[2 * i + 1] = width - temp;
                }
            }
        } else if ((orientation == 1 && mirrored) || (orientation == 3 && !mirrored)) {
            for (int i = 0; i < count; i++) {
                originalPoints[2 * i] = width - originalPoints[2 * i];
                originalPoints[2 * i + 1] = height - originalPoints[2 * i + 1];
            }
        }

        // After the 90 and 270 degree turns, x spans the original height, so the mirror reflects
        // against height: x 50 becomes 430 when height is 480.
        if (isMirrorRotated()) {
            for (int i = 0; i < count; i++) {
                originalPoints[2 * i] = height - originalPoints[2 * i];
            }
        }

        this.originalPoints = originalPoints;
        mappedPoints = new float[originalPoints.length];
        System.arraycopy(originalPoints, 0, mappedPoints, 0, originalPoints.length);

        // mappedPoints may be replaced by the previous frame's mapping, while originalPoints keeps
        // the fresh values.
        cacheOriginalMapping(mappedPoints);
        matchesCached("original" + faceId, this.originalPoints);
        mappingReady = true;
    }

    /**
     * Keeps the stored whole-face mapping when every coordinate is within 3. Otherwise the given
     * array itself becomes the stored mapping, so later writes into mappedPoints also change the
     * history.
     */
    private void cacheOriginalMapping(float[] mappedPoints) {
        String configKey = "originalMapping" + faceId;
        if (matchesCachedWithin(configKey, mappedPoints, SCALE_TOLERANCE)) {
            float[] f = cachedValues.get(configKey);

            for (int i = 0; i < f.length; i++) {
                mappedPoints[i] = f[i];
            }
        } else {
            cacheValues(configKey, mappedPoints);
        }
    }

    /**
     * Rotates the detector rectangle by the same orientation and rotation rules as
     * prepareMappings, with the CMUtils helpers working in place on cachedRect.
     */
    private void computeFaceRect() {
        boolean rotationFlag = rotation == 270;
        cachedRect = landmarkData.getFaceRect();

        if (orientation == 0) {
            if (rotationFlag) {
                CMUtils.RotateDeg270(cachedRect, width, height);
            } else {
                CMUtils.RotateDeg90(cachedRect, width, height);
            }
        } else if (orientation == 2) {
            if (rotationFlag) {
                CMUtils.RotateDeg90(cachedRect, width, height);
            } else {
                CMUtils.RotateDeg270(cachedRect, width, height);
            }
        } else if ((orientation == 1 && mirrored) || (orientation == 3 && !mirrored)) {
            // Rotate 180 degrees
            CMUtils.RotateDeg180(cachedRect, width, height);
        }

        // After this reflection, left is greater than right whenever it was less before.
        if (isMirrorRotated()) {
            cachedRect.left = height - cachedRect.left;
            cachedRect.right = height - cachedRect.right;
        }
    }

    /**
     * Fits four contour points around the face. Points 44 and 60 give the base line, and points 4
     * and 52 give the cheek vectors through GeometryUtils.perpendicularVector. When mirrored at
     * rotation 270, ContourFitter.fitContour gets leftTop and rightTop in swapped order and a true
     * flag. The first four returned points are flattened and mapped to display size by FaceWarp,
     * so the list must hold at least four entries. The local mirrored holds isMirrorRotated(), not
     * the field.
     */
    public float[] getContourPoints(Rotation rotateRatio, float top, float right, int w, int h, float rightTop, float leftTop, float bottomRight, float bottomLeft) {
        if (!mappingReady) {
            prepareMappings();
        }

        PointF leftTemple = new PointF(originalPoints[88], originalPoints[89]);
        PointF rightTemple = new PointF(originalPoints[120], originalPoints[121]);
        PointF leftCheek = new PointF(originalPoints[8], originalPoints[9]);
        PointF rightCheek = new PointF(originalPoints[104], originalPoints[105]);

        Vector2 leftCheekVec = GeometryUtils.perpendicularVector(leftTemple, rightTemple, leftCheek);
        Vector2 rightCheekVec = GeometryUtils.perpendicularVector(leftTemple, rightTemple, rightCheek);

        boolean mirrored = isMirrorRotated();
        Vector2 leftVec = new Vector2(leftTemple);
        Vector2 rightVec = new Vector2(rightTemple);

        List<Vector2> contourPointsInScreenCoord;

        if (mirrored) {
            contourPointsInScreenCoord = ContourFitter.fitContour(
                    leftVec, rightVec,
                    leftCheekVec, rightCheekVec,
                    leftTop, rightTop, bottomRight, bottomLeft,
                    true
            );
        } else {
            contourPointsInScreenCoord = ContourFitter.fitContour(
                    leftVec, rightVec,
                    leftCheekVec, rightCheekVec,
                    rightTop, leftTop, bottomRight, bottomLeft,
                    false
            );
        }

        Vector2 point1 = contourPointsInScreenCoord.get(0);
        Vector2 point2 = contourPointsInScreenCoord.get(1);
        Vector2 point3 = contourPointsInScreenCoord.get(2);
        Vector2 point4 = contourPointsInScreenCoord.get(3);

        float[] result = new float[]{
                point1.x, point1.y,
                point2.x, point2.y,
                point3.x, point3.y,
                point4.x, point4.y
        };

        FaceWarp.mapContourToDisplay(result, width, height, rotateRatio, w, h);
        return result;
    }

    /**
     * Get mapped landmark points in display coordinate space
     */
    public float[] getMappedLandmarks() {
        // Returns the internal array, not a copy: writes by the caller change this instance and
        // possibly the stored mapping.
        if (!mappingReady) {
            prepareMappings();
        }
        return mappedPoints;
    }

    /**
     * Set mapped landmark points in display coordinate space
     */
    public void setMappedLandmarks(float[] points) {
        // With no array yet, one is sized to points, and mappingReady is set so later getters skip
        // prepareMappings. Otherwise points must not be longer than the existing array, or
        // arraycopy throws.
        if (mappedPoints == null) {
            mappedPoints = new float[points.length];
            mappingReady = true;
        }

        System.arraycopy(points, 0, mappedPoints, 0, points.length);
    }

    private static float twice(float k) {
        return 2.0f * k;
    }

	/**
	 * Returns the internal array, not a copy.
	 */
	public float[] getOriginalLandmarks() {
        if (!mappingReady) {
            prepareMappings();
        }
        return originalPoints;
	}
}
