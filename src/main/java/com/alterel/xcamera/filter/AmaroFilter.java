/*
 * Renders a fragment shader loaded from filters/amaro/frag.glsl with three extra textures
 * (map.png, overlay_map.png and the shared blackboard.png) bound to texture units 1 to 3. The
 * vertex shader passes a second coordinate attribute, staticTextureCoordinate, through unchanged
 * beside the input coordinates. That attribute is fed from a direct buffer copied from the float
 * array TextureCoords.a. The b_ override looks up the locations, builds that buffer and uploads
 * the textures. e binds the textures and the extra attribute before each draw, e_ unbinds them
 * afterwards, and b deletes the textures.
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

public class AmaroFilter extends GPUImageFilter {

	// texture ids
	public int mapTexture = -1;
	/**
	 * Like mapTexture, these ids are -1 until a texture is uploaded and go back to -1 after
	 * release; bindTexture and unbindTexture skip any id of -1.
	 */
	public int overlayTexture = -1;
	public int blackboardTexture = -1;
	
	// texture samplers
	public int mapLocation;
	/**
	 * Each sampler uniform is given the unit number 1, 2 or 3 in e, matching GL_TEXTURE1 to
	 * GL_TEXTURE3.
	 */
	public int overlayMapLocation;
	public int blackboardLocation;

	private int filterStrengthLocation;
	
	protected int staticCoordLocation;
	private FloatBuffer staticCoordBuffer;

	public AmaroFilter() {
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
				jp.co.cyberagent.android.gpuimage.util.AssetUtil.b(jp.co.cyberagent.app.context.AppContextHolder.context, "filters/amaro/frag.glsl"));
	}

	@Override
	public void b_() {
		super.b_();
		mapLocation = GLES20.glGetUniformLocation(X(), "map");
		overlayMapLocation = GLES20.glGetUniformLocation(X(), "overlay_map");
		blackboardLocation = GLES20.glGetUniformLocation(X(), "blackboard");
		filterStrengthLocation = GLES20.glGetUniformLocation(X(), "u_filterStrength");
		staticCoordLocation = GLES20.glGetAttribLocation(X(), "staticTextureCoordinate");
		// Direct, native-order storage at 4 bytes per float is what glVertexAttribPointer needs
		// for a client-side array; position is reset to 0 after put so reads start at the first
		// element.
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
		return OpenGlUtils.loadTexture(bitmap, -1, true);
	}
    
    private void loadTextures() {
    	mapTexture = loadTexture("filters/amaro/map.png");
    	overlayTexture = loadTexture("filters/amaro/overlay_map.png");
    	blackboardTexture = loadTexture("filters/shared/blackboard.png");
    }
    
    @Override
    public void b() {
    	super.b();
    	releaseTextures();
    }
    
    private void releaseTextures() {
    	// All three ids go to one glDeleteTextures call, then reset to -1 so a later e or e_ binds
    	// and unbinds nothing.
    	GLES20.glDeleteTextures(3, new int[] { mapTexture, overlayTexture, blackboardTexture }, 0);
    	mapTexture = overlayTexture = blackboardTexture = -1;
    }
    
    @Override
	public void d_() {
		super.d_();
	}

	@Override
	public void c_() {
		super.c_();
	}

	private void bindTexture(int slot, int texture, int samplerLocation, int texIndex) {
		// texIndex must equal slot minus GL_TEXTURE0, because a sampler uniform takes a unit
		// number rather than the enum: GL_TEXTURE2 pairs with 2.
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
		bindTexture(GLES20.GL_TEXTURE1, mapTexture, mapLocation, 1);
		bindTexture(GLES20.GL_TEXTURE2, overlayTexture, overlayMapLocation, 2);
		bindTexture(GLES20.GL_TEXTURE3, blackboardTexture, blackboardLocation, 3);
		
		// Rewinding on every draw makes GL read from element 0 whatever position the buffer was
		// left at; each vertex is 2 tightly packed floats.
		staticCoordBuffer.position(0);
		GLES20.glVertexAttribPointer(staticCoordLocation , 2, GLES20.GL_FLOAT, false, 0, staticCoordBuffer);
		GLES20.glEnableVertexAttribArray(staticCoordLocation);
	}

	@Override
	protected void e_() {
		super.e_();
		unbindTexture(GLES20.GL_TEXTURE1, mapTexture);
		unbindTexture(GLES20.GL_TEXTURE2, overlayTexture);
		unbindTexture(GLES20.GL_TEXTURE3, blackboardTexture);
		// Turning the extra attribute off after the draw keeps it from staying enabled for later
		// programs that set no pointer at that location.
		GLES20.glDisableVertexAttribArray(staticCoordLocation);
	}

}
