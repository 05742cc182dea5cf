/*
 * Warps the face region of a frame from detected landmarks. updateFace checks whether the face has
 * barely moved since the stored reference, then blends or copies the points and passes them to
 * ThinFaceUtil.thinFace, which fills outputVertices and outputTexCoords. Those arrays are copied
 * into targetBuffer and sourceBuffer while holding this object's lock. onDraw takes the same lock
 * and hands the buffers to the mask filter to draw vertexCount vertices, and it draws nothing
 * while no face is set. The other sub-filters are added to the group, but onDraw uses only the
 * mask filter.
 */
package com.alterel.xcamera.filter.beauty;

import com.alterel.xcamera.facedetect.FaceLandmarks;
import com.alterel.xcamera.filter.FilterGroup;
import com.alterel.xcamera.util2.DensityUtil2;
import com.alterel.xcamera.util2.FaceIndexTable;
import com.alterel.xcamera.util2.GlBufferUtils;
import com.cmcm.xcamera.thinface.ThinFaceUtil;

import java.nio.Buffer;
import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.b.MvpTransform;

/**
 * 瘦脸
 */
public class FaceThinFilter extends FilterGroup {

    private FaceListener listener;

    private int pointCount = FaceIndexTable.indices.length;
    private FloatBuffer targetBuffer;
    private FloatBuffer sourceBuffer;

    /**
     * Per-coordinate tolerance for treating two landmark sets as steady: 5 dp converted to pixels
     * once, when the class loads.
     */
    private static final float defaultRadius = DensityUtil2.dpToPx(5);

    public interface FaceListener {
        void onFaceUpdated(float[] sourcePoints,float[] targetPoints);
    }

    private float[] redColor = new float[] {1.0f,0,0,1.0f};
    private float[] greenColor = new float[] {0,1.0f,0,1.0f};
    private float[] blueColor = new float[] {0,0,1.0f,1.0f};
    /**
     * Vertices drawn per frame. outputVertices holds 2 floats per vertex and outputTexCoords 3, so
     * they hold 882 and 1323 floats.
     */
    private int vertexCount = 441;
    private float[] magentaColor = new float[]{1.0f,0,1.0f,1.0f};

    //是否检测到脸
    private boolean hasFace = false;

    private float[] outputVertices = new float[2*vertexCount];
    private float[] outputTexCoords = new float[3*vertexCount];

    /**
     * Reference landmarks that later frames are compared with; they are replaced only when the
     * face moves beyond the tolerance.
     */
    private float[] previousFace = null;

    private float[] smoothedFace = null;

    /**
     * While true, the next isSteady call reports the face as not steady and clears the flag, which
     * forces a fresh reference.
     */
    private boolean firstFrame = true;

    private ThinFaceUtil.Config thinFaceConfig = new ThinFaceUtil.Config();

    private MvpTextureFilter pointFilter;
    private ColorPointFilter colorPointFilter;
    private SolidColorFilter lineFilter;
    private SpecialMaskFilter maskFilter;

    public FaceThinFilter() {
        pointFilter = new MvpTextureFilter();
        addSubFilter(pointFilter);
        colorPointFilter = new ColorPointFilter();
        addSubFilter(colorPointFilter);
        lineFilter = new SolidColorFilter();
        addSubFilter(lineFilter);
        maskFilter = new SpecialMaskFilter();
        addSubFilter(maskFilter);

    }

    public void setFirstFrame(boolean firstFrame) {
        this.firstFrame = firstFrame;
    }

    @Override
    public void onDraw(int textureId,FloatBuffer vertices, FloatBuffer textureCoords, MvpTransform transformMatrix) {
        runPendingOnDrawTasks();
        if(hasFace && targetBuffer != null && sourceBuffer != null) {
            // Holding the same lock as the buffer updates keeps updateFace from rewriting the
            // buffers in the middle of a draw.
            synchronized (this) {
                // sourceBuffer (3 floats per vertex) supplies positions and targetBuffer (2 floats
                // per vertex) supplies texture coordinates, matching the mask filter's 3- and
                // 2-component attributes.
                maskFilter.onDrawPoints(sourceBuffer,targetBuffer,vertexCount);
            }
        }
    }

    private void updateTargetBuffer(float[] indices) {
        // The buffer is created on first use and afterwards overwritten in place and rewound to 0,
        // so a later array longer than the first would overflow put.
        if(targetBuffer == null) {
            targetBuffer = GlBufferUtils.toFloatBuffer(indices);
        } else {
            ((Buffer) targetBuffer.put(indices)).position(0);
        }
    }

    private void updateSourceBuffer(float[] indices) {
        if(sourceBuffer == null) {
            sourceBuffer = GlBufferUtils.toFloatBuffer(indices);
        } else {
            ((Buffer) sourceBuffer.put(indices)).position(0);
        }
    }

    /**
     * 判断脸是否基本没有变化（第一帧或无法比较时返回 false）
     *
     * @param distance 距离容差
     */
    private boolean isSteady(float[] face1,float[] face2,float distance) {
        // Returns false for null or mismatched arrays and on the first call after firstFrame is
        // set; otherwise it returns true only if every coordinate pair differs by at most
        // distance. Example with distance 10: 100 vs 108 passes, while 100 vs 111 fails and stops
        // the loop.
        if(face1 == null || face2 == null || face1.length != face2.length) {
            return false;
        }

        if(firstFrame) {
            firstFrame = false;
            return false;
        }

        boolean steady = true;
        for(int i = 0; i < face2.length; i++) {
            steady &= withinTolerance(face1[i],face2[i],distance);
            if(!steady) {
                break;
            }
        }
        return steady;
    }

    private boolean withinTolerance(float a,float b,float tolerance) {
        return Math.abs(a - b) <= tolerance;
    }

    /**
     * 更新人脸
     */
    public void updateFace(FaceLandmarks face,float thinFaceRatio,float thinEyeRatio,float thinMouthRatio) {
        // A null face only clears hasFace; the buffers keep their old contents, and onDraw stops
        // drawing.
        if(face == null) {
            hasFace = false;
            return;
        }

        hasFace = true;

        int width = face.width;
        int height = face.height;

        float[] indices = face.getMappedLandmarks();

        if(isSteady(previousFace,indices,defaultRadius)) {
            if(previousFace != null) { //和老的人脸比较，变化很小
                //平滑，缓解抖动感
                float ratio = 0.25f;
                // The blend keeps 75% of the reference and takes 25% of the new point: reference
                // 100 and new 104 give 101. previousFace is not updated here, so small moves stay
                // anchored to the same reference.
                float ratio1 = 1f - ratio;
                int count = indices.length;
                if(smoothedFace == null || smoothedFace.length != count) {
                    smoothedFace = new float[count];
                }
                for(int i = 0; i < count; i++) {
                    smoothedFace[i] = previousFace[i] * ratio1 + indices[i] * ratio;
                }
                applyThinFace(smoothedFace,width,height,thinFaceRatio,thinEyeRatio,thinMouthRatio);
            } else {
                synchronized (this) {
                    updateTargetBuffer(outputVertices);
                    updateSourceBuffer(outputTexCoords);
                }
            }
        } else { //脸变化较大，或者是第一帧
            // On a large change or the first frame, the raw landmarks become both the smoothed
            // face and the new reference, so later frames are compared against this one.
            int count = indices.length;
            if(smoothedFace == null || smoothedFace.length != count) {
                smoothedFace = new float[count];
            }
            System.arraycopy(indices,0,smoothedFace,0,count);

            if(previousFace == null || previousFace.length != indices.length) {
                previousFace = new float[count];
            }
            System.arraycopy(smoothedFace,0,previousFace,0,count);

            applyThinFace(smoothedFace,width,height,thinFaceRatio,thinEyeRatio,thinMouthRatio);
        }

    }

    private void applyThinFace(float[] indices,int imageWidth,int imageHeight,
                               float thinFaceRatio,float thinEyeRatio,float thinMouthRatio) {
        // The output arrays are passed together with their lengths and are uploaded right
        // afterwards as this frame's geometry. mOutputWidth and mOutputHeight are the group's
        // current output size.
        ThinFaceUtil.thinFace(indices, thinFaceRatio, thinEyeRatio, thinMouthRatio,
                outputVertices, outputVertices.length,
                outputTexCoords, outputTexCoords.length,
                imageWidth,imageHeight,mOutputWidth,
                mOutputHeight,thinFaceConfig.getConfig());
        if(listener != null) {
            // The listener receives the live arrays, not copies, with the texture coordinates as
            // the source and the vertices as the target.
            listener.onFaceUpdated(outputTexCoords,outputVertices);
        }
        synchronized (this) {
            updateTargetBuffer(outputVertices);
            updateSourceBuffer(outputTexCoords);
        }
    }

}
