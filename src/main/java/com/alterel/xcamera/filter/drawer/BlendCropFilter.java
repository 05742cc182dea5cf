/*
 * Draws the incoming frame, then blends overlay bitmaps from a frame source on top with
 * premultiplied alpha, each cropped to the output's aspect ratio. updateConfig does not change
 * state directly: it queues its work with runOnDraw. drawFrame runs that queue first, then
 * rebuilds the texture arrays and recomputes the crop coordinates before drawing. Each overlay
 * index keeps its own texture id and last uploaded bitmap size, with -1 marking an index that has
 * no texture. Texture ids are released on prepare and on destroy.
 */
package com.alterel.xcamera.filter.drawer;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.alterel.xcamera.cache.BitmapCache;
import com.alterel.xcamera.effect.frame.FrameManager;
import com.alterel.xcamera.grid.EffectPipeline;
import com.alterel.xcamera.mapping2.MappingUtils;
import com.alterel.xcamera.sticker.Sticker;
import com.alterel.xcamera.util2.GlBufferUtils;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.OpenGlUtils;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.b.MvpTransform;

public class BlendCropFilter extends BaseDrawer {
	
	/**
	 * Texture id per overlay index, -1 meaning none allocated yet. widths and heights hold the
	 * bitmap size last uploaded at the same index, so a size change can be detected.
	 */
	private int[] textureIds;
	private int[] widths;
	private int[] heights;
	/**
	 * Texture coordinates trimmed by updateCropCoords. Null until that method first runs with a
	 * source present.
	 */
	private FloatBuffer cropCoords;

	public BlendCropFilter(EffectPipeline renderConfig, GPUImageFilter drawFilter) {
		super(renderConfig, drawFilter);
	}


	/**
	 * Any size below 5 is raised to 5, so a null source (size 0) still gets five slots. Old ids
	 * are deleted before the arrays are replaced, because replacing first would lose them. New
	 * sizes start at 0, so the first upload at each index always allocates.
	 */
	private void allocateTextures(int size) {
		if (size < 5) {
			size = 5;
		}

		releaseTextures();

		textureIds = new int[size];
		for (int i = 0; i < textureIds.length; i++) {
			textureIds[i] = -1;
		}

		widths = new int[size];
		heights = new int[size];
	}

	@Override
	public boolean updateConfig(final Sticker config, final FrameManager source, final String rootPath) {
		// Queued rather than applied now, so the fields drawFrame reads only change at the start
		// of a frame, when it runs pending tasks.
		runOnDraw(new Runnable() {
			@Override
			public void run() {
				filterConfig = config;
				textureSource = source;
				configPath = rootPath;

				if (textureSource != null) {
					// The source gets the current output size before its resources are released.
					// The allocation below then uses its primary count.
					textureSource.setPosition(outputWidth, outputHeight);
					textureSource.releaseResources();
				}

				allocateTextures(textureSource == null ? 0 : textureSource.getPrimaryCount());
				updateCropCoords();
			}
		});
		return true;
	}

	@Override
	public void onOutputSizeChanged(int width, int height) {
		super.onOutputSizeChanged(width, height);
		// The crop depends on the output ratio, so it is recomputed whenever the output size
		// changes.
		updateCropCoords();
	}

	/**
	 * Example: a 1080x1920 output gives ratio 0.5625. A source aspect of 0.5 gives cropY = 0.5 *
	 * 0.0625 = 0.03125, and an aspect of 1.0 gives cropX = 0.5 * (1 - 0.5625) ≈ 0.219. Equal
	 * ratios leave both at 0. Without a source, the previous coordinates stay.
	 */
	private void updateCropCoords() {
		float cropX = 0.0f;
		float cropY = 0.0f;
		if (textureSource != null) {
			float mAspectRatio = MappingUtils.aspectRatioOf(textureSource.getPrimaryTag());
			final float ratio = (float) outputWidth / outputHeight;
			// An aspect below the output ratio trims the vertical range (cropY). One above it
			// trims the horizontal range (cropX).
			if (mAspectRatio < ratio) {
				cropY = 0.5f * (ratio - mAspectRatio);
			} else if (mAspectRatio > ratio) {
				cropX =  0.5f * (1 - ratio / mAspectRatio);
			}

			// Four u,v pairs: two at the upper v bound, then two at the lower. Each pair runs from
			// the left bound to the right bound.
			float[] coords = {
				cropX,           1.0f - cropY,
				1.0f - cropX,    1.0f - cropY,
				cropX,           cropY,
				1.0f - cropX,    cropY,
			};

			if (cropCoords == null) {
				cropCoords = GlBufferUtils.toFloatBuffer(coords);
			} else {
				// Reuses the existing buffer: put overwrites the eight floats and position(0)
				// rewinds it for the next read.
				cropCoords.put(coords).position(0);
			}
		}
	}

	private void uploadFrame(int layer, Bitmap layerFrame, FloatBuffer addressBuffer, FloatBuffer dimensionBuffer, MvpTransform cropMatrix) {
		if (layerFrame == null || layerFrame.isRecycled()) {
			return;
		}

		// A size change invalidates the cached texture. It is deleted and marked -1, so the branch
		// below allocates a new one at the new size.
		if (layerFrame.getWidth() != widths[layer]
				|| layerFrame.getHeight() != heights[layer]) {
			deleteTexture(textureIds[layer]);
			textureIds[layer] = -1;
			widths[layer] = layerFrame.getWidth();
			heights[layer] = layerFrame.getHeight();
		}

		// Only the -1 branch stores the returned id; otherwise the bitmap is uploaded into the
		// texture already held at this index.
		if (textureIds[layer] == -1) {
			textureIds[layer] = OpenGlUtils.loadTexture(layerFrame, textureIds[layer], false);
		} else {
			OpenGlUtils.loadTexture(layerFrame, textureIds[layer], false);
		}

		drawWithFilter(textureIds[layer], addressBuffer, dimensionBuffer, cropMatrix);
	}
	
	@Override
	public void drawFrame(long time, int currType,
                                                            FloatBuffer addressBuffer, FloatBuffer dimensionBuffer,
                                                            MvpTransform cropMatrix) {

		this.type = currType;

		// Pending updateConfig work runs first, so textureIds, cropCoords and textureSource match
		// before anything is drawn.
		runPendingOnDrawTasks();

		if (!shouldDraw()) {
			return;
		}else{
			GLES20.glEnable(GLES20.GL_BLEND);
			GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		}

        // The base texture uses the caller's dimension buffer, while overlays get cropCoords in
        // its place so they are aspect-cropped.
        drawWithFilter(currType, addressBuffer, dimensionBuffer, cropMatrix);
		drawFrames(time, addressBuffer, cropCoords, cropMatrix);

		GLES20.glDisable(GLES20.GL_BLEND);
	}

	private void drawFrames(long time, FloatBuffer addressBuffer, FloatBuffer dimensionBuffer, MvpTransform cropMatrix) {
		// textureIds has at least this many entries, because allocateTextures sized it from the
		// same count. Null frames are skipped.
		int count = textureSource.getPrimaryCount();
		for (int i = 0; i < count; i++) {
			Bitmap frame = textureSource.loadPrimaryFrame(0, i, time, false);
			if (frame != null) {
				uploadFrame(i, frame, addressBuffer, dimensionBuffer, cropMatrix);
			}
		}
	}

	@Override
	public void onPrepareDraw() {
		super.onPrepareDraw();
		// Only ids are released; array lengths and recorded sizes stay, and -1 slots are
		// reallocated on the next upload.
		releaseTextures();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		releaseTextures();
		// Also empties the shared BitmapCache singleton, not just this drawer's bitmaps.
		BitmapCache.getInstance().clear();
	}

	private void releaseTextures() {
		if (textureIds == null) {
			return;
		}

		for (int i = 0; i < textureIds.length; i++) {
			deleteTexture(textureIds[i]);
			textureIds[i] = -1;
		}
	}

}
