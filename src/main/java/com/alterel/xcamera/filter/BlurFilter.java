/*
 * Blurs a texture in three passes. horizontalBlur and then verticalBlur each render at half size,
 * and intensityFilter then combines the original texture with the twice-blurred result at full
 * size. Each pass is preceded by clear() on the buffer whose getTexture() is read next. The last
 * result is kept for getOutputTexture().
 */
package com.alterel.xcamera.filter;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

public class BlurFilter extends FilterGroup {
	/**
	 * Stays -1 until the first draw finishes.
	 */
	private int outputTexture = -1;
    private OffscreenFramebuffer firstPassBuffer = new OffscreenFramebuffer();
    private BeautyBlurFilter horizontalBlur = new BeautyBlurFilter();
    
	private OffscreenFramebuffer secondPassBuffer;
	private BeautyBlurFilter verticalBlur;	

	private OffscreenFramebuffer finalBuffer;
	private BeautyStep2Filter intensityFilter;

	public BlurFilter() {
		horizontalBlur.setDirection(true, false);
    	addSubFilter(horizontalBlur);
    	
		secondPassBuffer = new OffscreenFramebuffer();
		verticalBlur = new BeautyBlurFilter();
		verticalBlur.setDirection(false, true);
		addSubFilter(verticalBlur);
		
		finalBuffer = new OffscreenFramebuffer();
		intensityFilter = new BeautyStep2Filter();
		addSubFilter(intensityFilter);
	}
	
	public int getOutputTexture() {
		return outputTexture;
	}
	
	public void setIntensity(float intensity) {
		if (intensityFilter != null) {
			intensityFilter.setFilterOpacity(intensity);
		}
	}

    @Override
    public void b_() {
        super.b_();
    }

	@Override
	public void a(int width, int height) {
		super.a(width, height);
		if (firstPassBuffer != null) {
			// Integer halving: 1080x1920 gives 540x960, and an odd width of 1081 gives 540.
			firstPassBuffer.setSize(width/2, height/2);
		}
		if (secondPassBuffer != null) {
			secondPassBuffer.setSize(width/2, height/2);
		}
		if (finalBuffer != null) {
			finalBuffer.setSize(width, height);
		}
	}

	@Override
	public void a(int textureId, FloatBuffer vb, FloatBuffer tb, jp.co.cyberagent.android.gpuimage.b.MvpTransform mvp) {
		// both blur passes run at half resolution
		GLES20.glViewport(0, 0, z/2, A/2);
        firstPassBuffer.clear();
        horizontalBlur.a(textureId, vb, tb, mvp);

        int firstBlurTexture = firstPassBuffer.getTexture();
        secondPassBuffer.clear();
        verticalBlur.a(firstBlurTexture, vb, tb, mvp);
		int secondBlurTexture = secondPassBuffer.getTexture();
		
		// The viewport goes back to the full z by A size for the combining pass, matching
		// finalBuffer's full size.
		GLES20.glViewport(0, 0, z, A);
		finalBuffer.clear();
		// The unblurred input texture is passed first and the blurred one second.
		intensityFilter.renderTwoTextures(textureId, secondBlurTexture, vb, tb, mvp);
		outputTexture = finalBuffer.getTexture();
    }

    @Override
	public void b() {
		super.b();
		if (firstPassBuffer != null) {
			firstPassBuffer.release();
		}
		if (secondPassBuffer != null) {
			secondPassBuffer.release();
		}
		if (finalBuffer != null) {
			finalBuffer.release();
		}
    }
}
