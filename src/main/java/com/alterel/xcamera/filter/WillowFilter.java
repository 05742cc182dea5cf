/*
 * A colour filter on the GPU that samples six picture textures from the filters/willow assets
 * beside its input, with a vertex shader of its own and a fragment shader read from
 * filters/willow/frag.glsl. b_ looks up the sampler, strength and attribute locations, builds the
 * static coordinate buffer, loads the six textures and sets the strength to 1. e binds each loaded
 * texture to units 1 to 6 and feeds the static coordinates; e_ undoes both. b deletes the
 * textures. b_ must run before e, because staticCoordBuffer only exists once b_ has built it.
 */
package com.alterel.xcamera.filter;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.OpenGlUtils;
import jp.co.cyberagent.android.gpuimage.util.TextureCoords;

public class WillowFilter extends GPUImageFilter{
	
	// texture ids
	public int glowTexture = -1;
	public int overlayTexture = -1;
	public int vignetteTexture = -1;
	public int softLightTexture = -1;
	public int borderTexture = -1;
	public int mapTexture = -1;

	// texture samplers
	public int glowMapLocation;
	public int overlayMapLocation;
	public int vignetteLocation;
	public int softLightMapLocation;
	public int borderTextureLocation;
	public int mapLocation;

	private int filterStrengthLocation;


	/**
	 * The staticTextureCoordinate attribute and its data. The data is filled once in b_ and handed
	 * to GL on each e, not recomputed per frame.
	 */
	protected int staticCoordLocation;
	private FloatBuffer staticCoordBuffer;

	/**
	 * The vertex shader passes position through unchanged. It copies the static coordinates to
	 * staticTexCoord next to textureCoordinate, so the fragment shader gets two coordinate sets.
	 */
	public WillowFilter() {
		super(
				"attribute vec4 position;\n" +
				"attribute vec4 inputTextureCoordinate;\n" +
				"attribute vec2 staticTextureCoordinate;\n" +
				"varying vec2 staticTexCoord;\n" +
				"uniform mat4 uMvpMatrix;\n"+
				" \n" +
				"varying vec2 textureCoordinate;\n" +
				" \n" +
				"void main()\n" +
				"{\n" +
				"    staticTexCoord = staticTextureCoordinate;\n" +
				"    gl_Position = position;\n" +
				"    textureCoordinate = inputTextureCoordinate.xy;\n" +
				"}",
				jp.co.cyberagent.android.gpuimage.util.AssetUtil.b(jp.co.cyberagent.app.context.AppContextHolder.context, "filters/willow/frag.glsl"));
	}

	@Override
	public void b_() {
		super.b_();
		glowMapLocation = GLES20.glGetUniformLocation(X(), "glowMap");
		overlayMapLocation = GLES20.glGetUniformLocation(X(), "overlayMap");
		vignetteLocation = GLES20.glGetUniformLocation(X(), "vignette");
		softLightMapLocation = GLES20.glGetUniformLocation(X(), "softLightMap");
		borderTextureLocation = GLES20.glGetUniformLocation(X(), "borderTexture");
		mapLocation = GLES20.glGetUniformLocation(X(), "map");
		filterStrengthLocation = GLES20.glGetUniformLocation(X(), "u_filterStrength");
		staticCoordLocation = GLES20.glGetAttribLocation(X(), "staticTextureCoordinate");
		// A direct buffer in native byte order, 4 bytes per float, because glVertexAttribPointer
		// reads client memory. Rewinding to 0 lets the first read start at the first value.
		staticCoordBuffer = ByteBuffer.allocateDirect(TextureCoords.a.length * 4)
				.order(ByteOrder.nativeOrder())
				.asFloatBuffer();
		staticCoordBuffer.put(TextureCoords.a).position(0);
		loadTextures();
		a(filterStrengthLocation, 1f);
    }

	private int loadTexture(String file) {
		Bitmap bitmap = jp.co.cyberagent.android.gpuimage.util.AssetUtil.e(jp.co.cyberagent.app.context.AppContextHolder.context,
				file);
		// With -1, OpenGlUtils generates a new texture name; true lets it recycle the bitmap once
		// uploaded.
		return OpenGlUtils.loadTexture(bitmap, -1, true);
	}
    
    private void loadTextures() {
		glowTexture = loadTexture("filters/willow/glowField.png");
		overlayTexture = loadTexture("filters/willow/overlayMap81.png");
		vignetteTexture = loadTexture("filters/willow/willowVignette.png");
		softLightTexture = loadTexture("filters/willow/willowSoftLight100.png");
		borderTexture = loadTexture("filters/willow/borderTexture.png");
		mapTexture = loadTexture("filters/willow/willowMap.png");
	}

    @Override
    public void b() {
    	super.b();
    	// Every id goes back to -1 after deletion, so bindTexture and unbindTexture skip these
    	// textures until b_ loads them again.
    	releaseTextures();
    }
	private void releaseTextures() {
		GLES20.glDeleteTextures(6, new int[] { glowTexture, overlayTexture, vignetteTexture, softLightTexture, borderTexture, mapTexture }, 0);
		glowTexture = overlayTexture = vignetteTexture = softLightTexture = borderTexture = mapTexture = -1;
	}
    
    @Override
	public void d_() {
		super.d_();
	}

	@Override
	public void c_() {
		super.c_();
	}

	/**
	 * slot and texIndex must name the same unit, GL_TEXTUREn with n, because the sampler uniform
	 * takes the unit number, not the texture id. A texture still at -1 is left unbound.
	 */
	private void bindTexture(int slot, int texture, int samplerLocation, int texIndex) {
		if (texture != -1) {
			GLES20.glActiveTexture(slot);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
			GLES20.glUniform1i(samplerLocation, texIndex);
		}
	}

	private void unbindTexture(int slot, int texture) {
		if (texture != -1) {
			GLES20.glActiveTexture(slot);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		}
	}

	@Override
    protected void e() {
    	super.e();
		bindTexture(GLES20.GL_TEXTURE1, glowTexture, glowMapLocation, 1);
		bindTexture(GLES20.GL_TEXTURE2, overlayTexture, overlayMapLocation, 2);
		bindTexture(GLES20.GL_TEXTURE3, vignetteTexture, vignetteLocation, 3);
		bindTexture(GLES20.GL_TEXTURE4, softLightTexture, softLightMapLocation, 4);
		bindTexture(GLES20.GL_TEXTURE5, borderTexture, borderTextureLocation, 5);
		bindTexture(GLES20.GL_TEXTURE6, mapTexture, mapLocation, 6);
		
		// The rewind is needed on each call because GL reads from the buffer's current position.
		staticCoordBuffer.position(0);
		GLES20.glVertexAttribPointer(staticCoordLocation , 2, GLES20.GL_FLOAT, false, 0, staticCoordBuffer);
		GLES20.glEnableVertexAttribArray(staticCoordLocation);
	}

	@Override
	protected void e_() {
		super.e_();
		unbindTexture(GLES20.GL_TEXTURE1, glowTexture);
		unbindTexture(GLES20.GL_TEXTURE2, overlayTexture);
		unbindTexture(GLES20.GL_TEXTURE3, vignetteTexture);
		unbindTexture(GLES20.GL_TEXTURE4, softLightTexture);
		unbindTexture(GLES20.GL_TEXTURE5, borderTexture);
		unbindTexture(GLES20.GL_TEXTURE6, mapTexture);
		// Disables the attribute so that later draws do not read this client buffer.
		GLES20.glDisableVertexAttribArray(staticCoordLocation);
	}

}
