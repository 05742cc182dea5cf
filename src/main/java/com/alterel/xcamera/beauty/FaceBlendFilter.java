/*
 * Draws one textured triangle mesh per drawBlend call, blended over what is already in the target.
 * Up to three textures are bound: textureId for faceTexture on unit 1, textureId2 for
 * lipMaskTexture on unit 3 and textureId3 on unit 0. The b_() override looks up the uniforms and
 * sets the starting alpha and blend type 8. setAlpha forwards later changes only when the value
 * differs.
 */
package com.alterel.xcamera.beauty;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class FaceBlendFilter extends GPUImageFilter {

	private int alphaLocation;
	private int blendTypeLocation;
	private int faceTextureLocation;
	private int lipMaskLocation;

	/**
	 * Starting value, sent in b_(); setAlpha keeps this field and the uniform in step.
	 */
	private float alpha = 0.5f;

	public FaceBlendFilter() {
		super(jp.co.cyberagent.android.gpuimage.util.AssetUtil.b(
				jp.co.cyberagent.app.context.AppContextHolder.context, "shaders/zc_vertex.glsl"),
				jp.co.cyberagent.android.gpuimage.util.AssetUtil.b(
						jp.co.cyberagent.app.context.AppContextHolder.context, "shaders/zc_frag.glsl"));
	}

	@Override
	public void b_() {
		super.b_();

		faceTextureLocation = GLES20.glGetUniformLocation(v,
				"faceTexture");
		lipMaskLocation = GLES20.glGetUniformLocation(v,
				"lipMaskTexture");
		alphaLocation = GLES20.glGetUniformLocation(v, "alpha");
		blendTypeLocation = GLES20.glGetUniformLocation(v,
				"blendType");

		a(alphaLocation, alpha);
		d(blendTypeLocation, 8);
	}

	public void setAlpha(float alpha) {
		// An equal value is not resent.
		if(this.alpha != alpha){
			this.alpha = alpha;
			a(alphaLocation, alpha);
		}
	}
	
	public float getAlpha() {
		return alpha;
	}

	public void drawBlend(int textureId, int textureId2, int textureId3,
			FloatBuffer vertexBuffer, FloatBuffer texCoordBuffer, int vertexCount,
			jp.co.cyberagent.android.gpuimage.b.MvpTransform coordsMatrix) {
		GLES20.glUseProgram(v);
		R();

		GLES20.glEnable(GLES20.GL_BLEND);
		// The source is added unscaled and the destination is kept in proportion to 1 minus source
		// alpha, the usual blend for premultiplied colour. For example, a source alpha of 0.25
		// keeps 75% of what was there.
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

		// Each texture id of -1 is skipped both here and in the unbinding below, leaving that unit
		// as it was.
		if (-1 != textureId3) {
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId3);
			GLES20.glUniform1i(x_2, 0);
		}

		if (-1 != textureId) {
			GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
			GLES20.glUniform1i(faceTextureLocation, 1);
		}

		if (-1 != textureId2) {
			GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId2);
			GLES20.glUniform1i(lipMaskLocation, 3);
		}

		((Buffer) vertexBuffer).position(0);
		// The buffer was rewound just above because the attribute pointer reads from its current
		// position, and the lip update methods leave it at the end after put.
		GLES20.glVertexAttribPointer(w, 2, GLES20.GL_FLOAT,
				false, 0, vertexBuffer);
		GLES20.glEnableVertexAttribArray(w);
		((Buffer) texCoordBuffer).position(0);
		GLES20.glVertexAttribPointer(y, 2, GLES20.GL_FLOAT,
				false, 0, texCoordBuffer);
		GLES20.glEnableVertexAttribArray(y);

		// Every three vertices form one triangle, so the lip count of 138 gives 46 triangles.
		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexCount);

		GLES20.glDisableVertexAttribArray(w);
		GLES20.glDisableVertexAttribArray(y);

		if (-1 != textureId3) {
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		}
		if (-1 != textureId) {
			GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		}
		if (-1 != textureId2) {
			GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		}

		// Blending is switched off again so that it applies only to this draw.
		GLES20.glDisable(GLES20.GL_BLEND);
	}
}
