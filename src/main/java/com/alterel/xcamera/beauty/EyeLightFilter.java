/*
 * Draws an eye-light effect over each detected face. setFaces maps each face's landmarks into a
 * 384-float mesh with CUtil.c001 and stores one mesh per face in four slots. The draw override
 * turns the meshes into vertex buffers and draws each one with the frame texture, a second image
 * texture and an eye-light mask. Meshes pass from rawPoints to latestPoints in setFaces, then on
 * to uploadPoints and pointBuffers at draw time. Nothing is drawn until setImageTexture supplies
 * an id, because the mask alone does not pass the draw check.
 */
package com.alterel.xcamera.beauty;

import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import com.alterel.mastercamera.R;
import com.alterel.xcamera.facedetect.FaceLandmarks;
import com.alterel.xcamera.util2.GlBufferUtils;
import com.alterel.xcamera.util2.Logger;
import com.cmcm.xcamera.c.CUtil;

import java.nio.Buffer;
import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.OpenGlUtils;

public class EyeLightFilter extends GPUImageFilter {

	/**
	 * Four slots, one per face index, so faces[2] writes slot 2.
	 */
	private float[][] latestPoints = new float[4][];
	private float[][] uploadPoints = new float[4][];
	private float[][] rawPoints = new float[4][];

	int imageTextureLocation = -1;
	private int alphaLocation = -1;
	int maskTextureLocation = -1;

	private float strength = 0.25f;

	private boolean faceDetected = false;

	private int maskTexture = -1;
	private int imageTexture = -1;

	private FloatBuffer[] pointBuffers = new FloatBuffer[4];

	/**
	 * Built from FaceMeshTable2.meshTexCoords and shared by every slot; its length, not the
	 * slot's, sets how many vertices are drawn.
	 */
	private FloatBuffer texCoordBuffer;

	public EyeLightFilter() {
		super(jp.co.cyberagent.android.gpuimage.util.AssetUtil.b(
				jp.co.cyberagent.app.context.AppContextHolder.context, "shaders/eyelight_vertex.glsl"),
				jp.co.cyberagent.android.gpuimage.util.AssetUtil.b(
						jp.co.cyberagent.app.context.AppContextHolder.context, "shaders/eyelight_fragment.glsl"));
	}

	@Override
	public void a() {
		super.a();
		alphaLocation = GLES20.glGetUniformLocation(v, "alphaValue");
		imageTextureLocation = GLES20.glGetUniformLocation(v,
				"inputImageTexture2");
		maskTextureLocation = GLES20.glGetUniformLocation(v,
				"inputMaskTexture");
		this.texCoordBuffer = GlBufferUtils
				.toFloatBuffer(FaceMeshTable2.meshTexCoords);

        // The mask is made here from the eye_light_mask drawable and kept in maskTexture for every
        // later draw.
        maskTexture = OpenGlUtils.a(BitmapFactory.decodeResource(
                jp.co.cyberagent.app.context.AppContextHolder.context.getResources(), R.drawable.eye_light_mask), maskTexture, true);

		Logger.log("onInitialized: mGLUniformTexture2=" + imageTextureLocation
				+ "\nmGLUniformInputMaskTexture=" + maskTextureLocation
				+ "\nmAlphaLocation=" + alphaLocation);
	}

	private void syncPoints() {
		System.arraycopy(latestPoints, 0, this.uploadPoints, 0,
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

	@Override
	public void a(int textureId, FloatBuffer vertexBuffer,
				  FloatBuffer textureBuffer, jp.co.cyberagent.android.gpuimage.b.MvpTransform coordsMatrix) {
		// The program is made current first so that the uniforms and attributes set afterwards
		// apply to it.
		GLES20.glUseProgram(v);

		R();

		if (S()) {
			this.syncPoints();
			// Both the mask and the image texture must be set. The draw and the unbind then run
			// once per non-null slot, resetting units and attributes after each mesh.
			if (-1 != maskTexture && -1 != imageTexture) {
				for (int i = 0; i < pointBuffers.length; i++) {
					if (pointBuffers[i] != null) {
						drawWithTextures(textureId, this.pointBuffers[i],
								this.texCoordBuffer);
						unbindTextures();
					}
				}
			}
		}
	}

	/**
	 * The imageTexture parameter is the frame's textureId; this.imageTexture is the field set by
	 * setImageTexture, and it goes to unit 1.
	 */
	private void drawWithTextures(int imageTexture, FloatBuffer vertexBuffer,
			FloatBuffer texCoordBuffer) {
		// A null buffer returns before any GL state is touched, so the unbind that follows has
		// nothing extra to undo.
		if (null == vertexBuffer || null == texCoordBuffer) {
			return;
		}

		GLES20.glEnableVertexAttribArray(w);
		GLES20.glVertexAttribPointer(w, 2, GLES20.GL_FLOAT,
				false, 0, vertexBuffer);

		GLES20.glEnableVertexAttribArray(y);
		GLES20.glVertexAttribPointer(y, 2, GLES20.GL_FLOAT,
				false, 0, texCoordBuffer);

		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, x_2);
		GLES20.glUniform1i(x_2, 0);

		// Unit 0 ends bound to the frame texture whenever the id passed in is not -1.
		if (-1 != imageTexture) {
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, imageTexture);
			GLES20.glUniform1i(x_2, 0);
		}

		if (-1 != imageTextureLocation) {
			GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.imageTexture);
			GLES20.glUniform1i(imageTextureLocation, 1);
		}

		// The mask goes on unit 2 for inputMaskTexture; this is skipped if the shader lacks that
		// uniform.
		if (-1 != maskTextureLocation) {
			GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.maskTexture);
			GLES20.glUniform1i(maskTextureLocation, 2);
		}

		if (-1 != alphaLocation) {
			GLES20.glUniform1f(alphaLocation, strength);
		}

		// Two floats per vertex, so the count is half the texture-coordinate length; each three
		// vertices form one separate triangle.
		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0,
				texCoordBuffer.limit() / 2);
	}

	/**
	 * Clears texture units 0 to 2 and disables both attributes so that later draws start without
	 * this filter's bindings.
	 */
	private void unbindTextures() {
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

		GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

		GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

		GLES20.glDisableVertexAttribArray(w);
		GLES20.glDisableVertexAttribArray(y);
	}

	/**
	 * No clamping; the value is sent as alphaValue for every mesh drawn.
	 */
	public void setStrength(float strength) {
		this.strength = strength;
	}

	public float getStrength() {
		return this.strength;
	}

	/**
	 * Until this is called with an id other than -1, the draw override draws nothing.
	 */
	public void setImageTexture(int textureId) {
		this.imageTexture = textureId;
	}

	public void setFaces(int nrOfFaces, FaceLandmarks[] faces) {

		if (faces == null) {
			this.faceDetected = false;
			for (int i = 0; i < this.rawPoints.length; i++) {
				this.rawPoints[i] = null;
			}
		} else {
			this.faceDetected = false;
			for (int i = 0; i < faces.length; i++) {
				if (faces[i] == null) {
					this.rawPoints[i] = null;
				} else {
					faceDetected = true;
					float[] vertexPoints = faces[i].getOriginalLandmarks();
					// A new array is made per face on each call, so an array already handed on to
					// latestPoints or uploadPoints is not written again by later calls.
					float[] points = new float[384];
					float scale = faces[i].computeScale();
					CUtil.c001(vertexPoints,
							scale, points,
							faces[i].width, faces[i].height,
                            z, A, J.a());
					this.rawPoints[i] = points;
				}
			}
			
		}
		// Publishes the meshes to latestPoints, where the next draw's syncPoints picks them up.
		System.arraycopy(rawPoints, 0, this.latestPoints, 0,
				latestPoints.length);
	}

	public boolean isFaceDetected() {
		return faceDetected;
	}

}
