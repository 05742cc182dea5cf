/*
 * Overlays the blusher drawable on faces. setFaces turns each face into a left and a right box
 * from getEyeBox and stores them two slots per face. The draw override turns the stored boxes into
 * vertex buffers and draws the blusher texture once through each filled box. Box arrays pass from
 * rawPoints to latestPoints in setFaces, then on to uploadPoints and pointBuffers at draw time;
 * these steps copy array references, not floats. The texture id lives in blusherTexture, is
 * replaced by setBitmap and is deleted in b(), while strength reaches the shader as the "alpha"
 * uniform in e().
 */
package com.alterel.xcamera.beauty;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import com.alterel.mastercamera.R;
import com.alterel.xcamera.facedetect.FaceLandmarks;
import com.alterel.xcamera.util2.GlBufferUtils;
import com.alterel.xcamera.util2.Logger;

import java.nio.Buffer;
import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.OpenGlUtils;

public class BlusherFilter extends GPUImageFilter {

    protected Bitmap bitmap;
    /**
     * Eight slots, two per face: face i uses slot 2i for its left box and 2i+1 for its right box,
     * so face 1 fills slots 2 and 3.
     */
    private float[][] latestPoints = new float[8][];
    private float[][] uploadPoints = new float[8][];
    private float[][] rawPoints = new float[8][];

    private int alphaLocation = -1;
    private boolean faceDetected = false;
    private float strength = 0.2f;

    /**
     * -1 means no texture; the draw override skips all drawing while it holds -1.
     */
    private int blusherTexture = -1;

    private FloatBuffer[] pointBuffers = new FloatBuffer[8];

    public BlusherFilter() {
        super(jp.co.cyberagent.android.gpuimage.util.AssetUtil.b(
                jp.co.cyberagent.app.context.AppContextHolder.context, "shaders/blusher_vertex.glsl"),
                jp.co.cyberagent.android.gpuimage.util.AssetUtil.b(
                        jp.co.cyberagent.app.context.AppContextHolder.context, "shaders/blusher_fragment.glsl"));
    }

    @Override
    public void a() {
        super.a();
        // Stays -1 if the shader has no "alpha" uniform, and then e() sends nothing.
        alphaLocation = GLES20.glGetUniformLocation(X(), "alpha");
        Logger.log("mAlphaLocation=" + alphaLocation);
        // The drawable is decoded here and handed to setBitmap, which queues the texture creation
        // rather than doing it inline.
        Bitmap tmp = BitmapFactory.decodeResource(
                jp.co.cyberagent.app.context.AppContextHolder.context.getResources(), R.drawable.blusher);
        setBitmap(tmp);
    }

    @Override
    public void b() {
        // Recycles the source bitmap first, then deletes the texture and resets the id to -1 so no
        // later draw uses a deleted id.
        this.recycleBitmap();
        super.b();
        if (blusherTexture != -1) {
            int ids[] = { blusherTexture };
            GLES20.glDeleteTextures(1, ids, 0);
            blusherTexture = -1;
        }
    }

    public void setStrength(float strength) {
        this.strength = strength;
    }

    public float getStrength() {
        return this.strength;
    }

    public void setBitmap(Bitmap bitmap) {
        // A null or already recycled bitmap is ignored, which keeps the current texture.
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        this.bitmap = bitmap;
        // the texture is uploaded on the GL thread from the bitmap current at that time
        a(new Runnable() {
            @Override
            public void run() {
                if (null != BlusherFilter.this.bitmap && !BlusherFilter.this.bitmap.isRecycled()) {
                    // The new id is obtained before the old texture is deleted, so blusherTexture
                    // goes straight from the old id to the new one.
                    int id = OpenGlUtils.a(BlusherFilter.this.bitmap, -1, true);
                    if (blusherTexture != -1) {
                        int ids[] = {blusherTexture};
                        GLES20.glDeleteTextures(1, ids, 0);
                        blusherTexture = -1;
                    }
                    blusherTexture = id;
                }
            }
        });
    }

    public void recycleBitmap() {
        // The field is nulled only when this call does the recycling; a bitmap that was already
        // recycled stays referenced.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    @Override
    protected void e() {
        super.e();
        // strength is sent as it is, with no clamping, each time e() runs.
        if (-1 != alphaLocation)
            GLES20.glUniform1f(alphaLocation, strength);
    }

    @Override
    public void a(int textureId, FloatBuffer cubeBuffer,
                                 FloatBuffer textureBuffer, jp.co.cyberagent.android.gpuimage.b.MvpTransform coordsMatrix) {
        R();
        if (S()) {
            this.syncPoints();
            // With no texture nothing is drawn. Otherwise the inherited draw runs once per
            // non-null slot, with blusherTexture in place of textureId and the slot's box as the
            // vertex buffer, while textureBuffer and coordsMatrix pass through unchanged.
            if (-1 != blusherTexture) {
                for (int i = 0; i < pointBuffers.length; i++) {
                    if (pointBuffers[i] != null) {
                        super.a(blusherTexture,
                                pointBuffers[i], textureBuffer, coordsMatrix);
                    }
                }
            }
        }
    }

    private void syncPoints() {
        // Copies references, so uploadPoints shares the arrays set by setFaces; each slot, null
        // included, then goes to updatePointBuffer.
        System.arraycopy(latestPoints, 0, uploadPoints, 0,
                uploadPoints.length);

        for (int i = 0; i < uploadPoints.length; ++i) {
            this.updatePointBuffer(i, uploadPoints[i]);
        }
    }

    private void updatePointBuffer(int index, float[] points) {
        if (index < pointBuffers.length) {
            if (points == null) {
                pointBuffers[index] = null;
            } else if (pointBuffers[index] != null
                    && pointBuffers[index].limit() != points.length || pointBuffers[index] == null) {
                pointBuffers[index] = GlBufferUtils.toFloatBuffer(points);
            } else {
                ((Buffer) pointBuffers[index]).position(0);
                ((Buffer) pointBuffers[index].put(points)).position(0);
            }
        }
    }

    public void setFaces(int nrOfFaces, FaceLandmarks[] faces) {

        if (faces == null) {
            // faceDetected ends true only when at least one entry in faces is non-null.
            faceDetected = false;
            for (int i = 0; i < this.rawPoints.length; i++) {
                this.rawPoints[i] = null;
            }
        } else {
            faceDetected = false;
            for (int i = 0; i < faces.length; i++) {
                if (faces[i] == null) {
                    this.rawPoints[2 * i] = null;
                    this.rawPoints[2 * i + 1] = null;
                } else {
                    faceDetected = true;
                    float[] leftBox = faces[i].getEyeBox(
                            z, A, J, true);
                    float[] rightBox = faces[i].getEyeBox(
                            z, A, J, false);

                    this.rawPoints[2 * i] = leftBox;
                    this.rawPoints[2 * i + 1] = rightBox;
                }
            }
        }

        // Publishes the boxes to latestPoints, where the next draw picks them up through
        // syncPoints.
        System.arraycopy(rawPoints, 0, this.latestPoints, 0,
                latestPoints.length);
    }

    public boolean getFaceDetected() {
        return faceDetected;
    }
}
