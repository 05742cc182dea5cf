/*
 * Runs one directional pass of a blur shader loaded from assets. setDirection picks horizontal
 * and/or vertical, and the size override turns that choice into per-texel offsets. The draw
 * override uploads those offsets with a fixed distanceNormalizationFactor of 2.746, then draws a
 * four-vertex triangle strip. setDirection has to be called before a(width, height), because the
 * offsets are recomputed only there.
 */
package com.alterel.xcamera.filter;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class BeautyBlurFilter extends GPUImageFilter {
	private int widthOffsetLocation, heightOffsetLocation;
	private int normalizationLocation;
	private float widthOffset = 0.0f;
	private float heightOffset = 0.0f;
	private boolean horizontal = false;
	private boolean vertical = false;
	
	public BeautyBlurFilter(String vs, String fs) {
		super(vs, fs);
	}
	
	public BeautyBlurFilter() {
		this(jp.co.cyberagent.android.gpuimage.util.AssetUtil.b(jp.co.cyberagent.app.context.AppContextHolder.context, "shaders/bsixxx_Beauty_Step1_vert.glsl"), 
				jp.co.cyberagent.android.gpuimage.util.AssetUtil.b(jp.co.cyberagent.app.context.AppContextHolder.context, "shaders/bsixxx_Beauty_Step1_frag.glsl"));
    }
	
	public void setDirection(boolean horizontal, boolean vertical) {
		this.horizontal = horizontal;
		this.vertical = vertical;
	}
	
	@Override
	public void b_() {
		super.b_();
		widthOffsetLocation = GLES20.glGetUniformLocation(v, "texelWidthOffset");
		heightOffsetLocation = GLES20.glGetUniformLocation(v, "texelHeightOffset");
		normalizationLocation = GLES20.glGetUniformLocation(v, "distanceNormalizationFactor");
    }

    @Override
	public void a(int width, int height) {
    	super.a(width, height);
    	// A disabled axis gets offset 0; an enabled one gets 5.4 divided by the size, so a width
    	// of 1080 gives 0.005.
    	widthOffset = horizontal ? 5.4f/width : 0.0f;
    	heightOffset = vertical ? 5.4f/height : 0.0f;
    }
    
    @Override
	public void a(int textureId, FloatBuffer vb, FloatBuffer tb, jp.co.cyberagent.android.gpuimage.b.MvpTransform mvp) {
		GLES20.glUseProgram(v);
		R();
		if (S()) {
			GLES20.glUniform1f(widthOffsetLocation, widthOffset);
    		GLES20.glUniform1f(heightOffsetLocation, heightOffset);
    		GLES20.glUniform1f(normalizationLocation, 2.746f);
    		
    		vb.position(0);
    		GLES20.glVertexAttribPointer(w, 2, GLES20.GL_FLOAT, false, 0, vb);
    		GLES20.glEnableVertexAttribArray(w);
    		tb.position(0);
    		GLES20.glVertexAttribPointer(y, 2, GLES20.GL_FLOAT, false, 0, tb);
    		GLES20.glEnableVertexAttribArray(y);
    		// With textureId -1 nothing is bound here, so the shader samples whatever unit 0
    		// already holds.
    		if (textureId != -1) {
    			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
    			GLES20.glUniform1i(x_2, 0);
    		}
    		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    		// Both attribute arrays and the unit 0 binding are undone after the draw, so later
    		// filters start with these locations disabled.
    		GLES20.glDisableVertexAttribArray(w);
    		GLES20.glDisableVertexAttribArray(y);
    		if (textureId != -1) {
    			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    		}
		}
	}
    
	@Override
    public void b() {
    	super.b();
    }
}
