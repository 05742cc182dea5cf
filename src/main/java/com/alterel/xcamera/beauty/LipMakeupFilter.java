/*
 * Paints lips on up to four faces. setFaces computes an upper and a lower lip mesh per face with
 * LipUtil and writes them into reusable vertex buffers. The draw override then blends each active
 * face's two meshes over the frame through FaceBlendFilter, using a mask texture per lip and a
 * shared lookup texture. Buffer writes and draws both hold the lock on this object, so a mesh is
 * not rewritten halfway through a draw. Masks, the lookup texture and the texture-coordinate
 * tables are set up in the b_() override, and alpha is kept in the blend filter.
 */
package com.alterel.xcamera.beauty;

import android.graphics.BitmapFactory;

import com.alterel.mastercamera.R;
import com.alterel.xcamera.facedetect.FaceLandmarks;
import com.alterel.xcamera.filter.FilterGroup;
import com.alterel.xcamera.filter.beauty.ColorPointFilter;
import com.alterel.xcamera.filter.beauty.SolidColorFilter;
import com.alterel.xcamera.util2.GlBufferUtils;
import com.cmcm.xcamera.util.LipUtil;

import java.nio.Buffer;
import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.OpenGlUtils;

public class LipMakeupFilter extends FilterGroup {

    private FaceBlendFilter blendFilter;
    private ColorPointFilter maskFilter;
    private SolidColorFilter extraFilter;
    private GPUImageFilter passFilter;

    private boolean faceDetected;

    /**
     * 138 vertices of two floats each, matching the 276-float arrays below.
     */
    private final int upperLipVertexCount = 138;
    private FloatBuffer[] upperLipBuffers = new FloatBuffer[4];
    private final int lowerLipVertexCount = 138;
    private FloatBuffer[] lowerLipBuffers = new FloatBuffer[4];

    private FloatBuffer upperLipCoords;
    private FloatBuffer lowerLipCoords;

    /**
     * Per-slot arrays that LipUtil fills in place; they are reused on every call.
     */
    private float[][] upperLipPoints = new float[4][276];
    private float[][] lowerLipPoints = new float[4][276];

    /**
     * Set per slot by setFaces; the draw override skips an inactive slot even if its buffers still
     * hold an old mesh.
     */
    private boolean[] slotActive = new boolean[] { false, false, false, false };

    private int upperLipMaskTexture = -1;
    private int lowerLipMaskTexture = -1;
    private int lipLookupTexture = -1;

    private float[] defaultRangeA = new float[] { 0, 1, 0, 1 };
    private int spareIndexA = 0;
    private int spareIndexB = 0;
    private int spareIndexC = 0;
    private float[] defaultRangeB = new float[] { 1, 0, 1, 1 };
    private float[] defaultRangeC = new float[] { 0, 0, 1, 1 };

    public LipMakeupFilter() {
        passFilter = new GPUImageFilter();
        addSubFilter(passFilter);

        blendFilter = new FaceBlendFilter();
        addSubFilter(blendFilter);

        maskFilter = new ColorPointFilter();
        addSubFilter(maskFilter);

        extraFilter = new SolidColorFilter();
        addSubFilter(extraFilter);
    }

    public boolean getFaceDetected() {
        return faceDetected;
    }

    @Override
    public void b_() {
        super.b_();

        // The two masks and the lookup texture are made from drawables here, and these ids are
        // what the draw override passes to drawBlend.
        upperLipMaskTexture = OpenGlUtils.a(BitmapFactory.decodeResource(
                jp.co.cyberagent.app.context.AppContextHolder.context.getResources(), R.drawable.upper_lip_mask),
                upperLipMaskTexture);
        lowerLipMaskTexture = OpenGlUtils.a(BitmapFactory.decodeResource(
                jp.co.cyberagent.app.context.AppContextHolder.context.getResources(), R.drawable.lower_lip_mask),
                lowerLipMaskTexture);
        lipLookupTexture = OpenGlUtils.a(BitmapFactory.decodeResource(
                jp.co.cyberagent.app.context.AppContextHolder.context.getResources(), R.drawable.lip_lookup),
                lipLookupTexture);

        // Texture coordinates for the upper and lower lip meshes, shared by all four slots.
        upperLipCoords = GlBufferUtils
                .toFloatBuffer(FaceMeshTable.firstRegionTriangles);
        lowerLipCoords = GlBufferUtils
                .toFloatBuffer(FaceMeshTable.secondRegionTriangles);
    }

    @Override
    public void a(int textureId, FloatBuffer cubeBuffer,
                                 FloatBuffer textureBuffer, jp.co.cyberagent.android.gpuimage.b.MvpTransform coordsMatrix) {
        // For each active slot the upper lip is drawn first, then the lower one. Each draw uses
        // textureId as faceTexture, that lip's own mask, and the lookup texture on unit 0.
        for (int i = 0; i < 4; ++i) {
            if (slotActive[i]) {
                // The lock is held across both draws, so setFaces cannot swap in a new mesh for
                // one lip between them.
                synchronized (this) {
                    if (upperLipBuffers[i] != null) {
                        blendFilter.drawBlend(textureId, upperLipMaskTexture,
                                lipLookupTexture, upperLipBuffers[i],
                                upperLipCoords, upperLipVertexCount,
                                coordsMatrix);
                    }
                    if (lowerLipBuffers[i] != null) {
                        blendFilter.drawBlend(textureId, lowerLipMaskTexture,
                                lipLookupTexture, lowerLipBuffers[i],
                                lowerLipCoords, lowerLipVertexCount,
                                coordsMatrix);
                    }
                }
            }
        }
    }

    public void setFaces(int nrOfFaces, FaceLandmarks[] faces) {
        
        // A null or empty array, or a null first entry, clears every slot and reports no face,
        // even when later entries are non-null.
        if (null == faces || faces.length < 1) {
            faceDetected = false;
            java.util.Arrays.fill(slotActive, false);
            return;
        }

        if (faces[0] == null) {
            faceDetected = false;
            java.util.Arrays.fill(slotActive, false);
            return;
        }

        faceDetected = true;
        // Reads faces[0] to faces[3]. Each non-null face fills and activates the slot of the same
        // index, and each null one deactivates it.
        for (int index = 0; index < 4; ++index) {
            if (faces[index] != null) {
                this.calcUpperLip(faces[index], index);
                this.calcLowerLip(faces[index], index);
                slotActive[index] = true;
            } else {
                slotActive[index] = false;
            }
        }
    }

    private void updateUpperLipBuffer(float[] points, int index) {
        synchronized (this) {
            // First use wraps the points in a new buffer; later calls rewind and overwrite it,
            // which fits because every mesh is 276 floats.
            if (this.upperLipBuffers[index] == null) {
                this.upperLipBuffers[index] = GlBufferUtils
                        .toFloatBuffer(points);
            } else {
                ((Buffer) this.upperLipBuffers[index]).position(0);
                // The position is left at the end here; drawBlend rewinds it before drawing.
                this.upperLipBuffers[index].put(points);
            }
        }
    }

    private void updateLowerLipBuffer(float[] points, int index) {
        synchronized (this) {
            if (this.lowerLipBuffers[index] == null) {
                this.lowerLipBuffers[index] = GlBufferUtils
                        .toFloatBuffer(points);
            } else {
                ((Buffer) this.lowerLipBuffers[index]).position(0);
                this.lowerLipBuffers[index].put(points);
            }
        }
    }

    private void calcUpperLip(FaceLandmarks faceInfo, int index) {
        // LipUtil receives the mapped landmarks, the face size, and z, A and J.a(). It writes the
        // mesh into upperLipPoints[index], which is then copied into the slot's buffer.
        LipUtil.calUpperLip(faceInfo.getMappedLandmarks(),
                faceInfo.width, faceInfo.height, z, A, J.a(),
                upperLipPoints[index]);
        this.updateUpperLipBuffer(upperLipPoints[index], index);

    }

    private void calcLowerLip(FaceLandmarks faceInfo, int index) {
        // Mirrors calcUpperLip for the lower lip, filling lowerLipPoints[index] and then that
        // slot's buffer.
        LipUtil.calLowerLip(faceInfo.getMappedLandmarks(),
                faceInfo.width, faceInfo.height, z, A, J.a(),
                lowerLipPoints[index]);
        this.updateLowerLipBuffer(lowerLipPoints[index], index);
    }

    /**
     * Alpha is stored only in blendFilter, which resends the uniform only when the value changes.
     */
    public void setAlpha(float alpha) {
        blendFilter.setAlpha(alpha);
    }

    public float getAlpha() {
        return blendFilter.getAlpha();
    }

}
