/*
 * Draws the input frame, then, when layer lists and a face renderer are available, blends
 * per-layer bitmaps from a frame source with premultiplied alpha. For each layer it picks a
 * primary or a secondary frame from face, eye and trigger flags. drawFrame hands face states,
 * trigger info and layer lists from the pipeline to a FaceRenderer, which has this drawer
 * registered as its callback. The per-layer and per-face drawing lives in onDrawLayer and
 * onDrawFaces. updateConfig queues buffer rebuilding for the draw thread, and drawFrame runs that
 * queue first. Optional sub-drawers handle trigger text and face mapping, and a SlotTimer records
 * per-layer start times for stay-time checks.
 */
package com.alterel.xcamera.filter.drawer;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.alterel.xcamera.facedetect.FaceLandmarks;
import com.alterel.xcamera.cache.BitmapCache;
import com.alterel.xcamera.filter.drawer.face.FaceRenderer;
import com.alterel.xcamera.effect.mapping.trigger.MappingFaceDrawer;
import com.alterel.xcamera.effect.mapping.trigger.MappingTriggerTextDrawer;
import com.alterel.xcamera.effect.frame.FrameManager;
import com.alterel.xcamera.effect.render.GeometryParams;
import com.alterel.xcamera.grid.EffectPipeline;
import com.alterel.xcamera.mapping2.SlotTimer;
import com.alterel.xcamera.sticker.Effect;
import com.alterel.xcamera.sticker.Material;
import com.alterel.xcamera.sticker.Sticker;
import com.alterel.xcamera.effect.util.FaceUtils;
import com.alterel.xcamera.filter.OffscreenFramebuffer;
import com.alterel.xcamera.util2.Logger;

import java.nio.FloatBuffer;
import java.util.ArrayList;

import jp.co.cyberagent.android.gpuimage.OpenGlUtils;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.b.MvpTransform;

public class FaceAwareFilter extends BaseDrawer implements FaceRenderer.RendererCallback {

	private int[] textureIdsA;// textures of layers that are not enabled
	/**
	 * With heightsA, the bitmap size last uploaded per type index of textureIdsA. layerWidths and
	 * layerHeights do the same for layerTexturesA, and a mismatch forces a new texture.
	 */
	private int[] widthsA;
	private int[] heightsA;
	
	private int[] layerTexturesA;// textures of enabled layers
	private int[] layerWidths;
	private int[] layerHeights;

	/**
	 * Result of setupFaceInfo from the last updateConfig. It is set on the calling thread, not
	 * inside the queued task.
	 */
	private boolean hasFaceInfo = false;

	private EffectPipeline renderConfig;
	private FaceRenderer faceRenderer;
	/**
	 * Created lazily by markMotionStart, so isWithinStayTime returns false until some layer has
	 * started.
	 */
	private SlotTimer motionTracker;

	private MappingTriggerTextDrawer stickerFilter;
	private MappingFaceDrawer faceFilter;
	/**
	 * Offscreen targets created lazily at output size with the base clear color. releaseFilters
	 * frees them, and they are recreated on next use.
	 */
	private OffscreenFramebuffer rotateFilter;
	private OffscreenFramebuffer deformFilter;

	/**
	 * Per-frame copy of the pipeline's four layer list references, indexed by layer 0 to 3.
	 */
	private ArrayList<GeometryParams>[] layerLists = new ArrayList[4];

	public FaceAwareFilter(EffectPipeline renderConfig, GPUImageFilter drawFilter) {
		super(renderConfig, drawFilter);
		this.renderConfig = renderConfig;
	}

	@Override
	public boolean isFaceRequired() {
		// Always true here, so every isFaceRequired branch in this class runs.
		return true;
	}

	@Override
	public boolean isLayerReady(int layer, long time) {
		// A layer counts as ready only if every secondary segment index reports ready at this
		// time. The loop stops at the first that does not, and with no segments the layer is
		// ready.
		boolean ready = true;
		for (int i = 0; i < textureSource.getSecondarySegments().length; i++) {
			ready = ready && textureSource.isSecondaryReady(layer, i, time);
			if (!ready) {
				break;
			}
		}
		return ready;
	}

	@Override
	public boolean isWithinStayTime(int layer, long time) {
		// False without a trigger or before any start was recorded. Otherwise the tracker checks
		// the layer against a window of the trigger's stay time.
		boolean isWithin = false;
		if (filterConfig != null && filterConfig.getTrigger() != null) {
			int duration = filterConfig.getTrigger().getStayTime();
			if (motionTracker != null) {
				isWithin = motionTracker.isWithinWindow(layer, time, duration);
			}
		}
		return isWithin;
	}

	/**
	 * Records the time a layer's secondary frame was first shown, creating the tracker if needed.
	 */
	private void markMotionStart(int layer, long time) {
		if (motionTracker == null) {
			motionTracker = new SlotTimer();
		}
		motionTracker.markStart(layer, time);
	}

	private void clearMotionSlot(int layer) {
		if (motionTracker != null) {
			motionTracker.clearSlot(layer);
		}
	}

	/**
	 * Resets every slot; called on each drawFrame path that skips layer drawing and on each config
	 * change.
	 */
	private void endMotion() {
		if (motionTracker != null) {
			motionTracker.resetAll();
		}
	}

	/**
	 * Each count below 5 is raised to 5. Existing textures and offscreen targets are released
	 * first, then both texture sets are rebuilt with -1 ids and zero sizes, so the first upload at
	 * any index allocates.
	 */
	private void allocateBuffers(int primaryCount, int secondaryCount) {

		if (primaryCount < 5) {
			primaryCount = 5;
		}

		releaseFilters();

		textureIdsA = new int[primaryCount];
		widthsA = new int[primaryCount];
		heightsA = new int[primaryCount];
		for (int i = 0; i < textureIdsA.length; i++) {
			textureIdsA[i] = -1;
		}

		if (secondaryCount < 5) {
			secondaryCount = 5;
		}

		layerTexturesA = new int[secondaryCount];
		layerWidths = new int[secondaryCount];
		layerHeights = new int[secondaryCount];
		for (int i = 0; i < layerTexturesA.length; i++) {
			layerTexturesA[i] = -1;
		}

		// The text drawer is created once and reused, and it is removed when there is no trigger
		// or the new trigger has no text.
		if (filterConfig != null && filterConfig.getTrigger() != null
				&& filterConfig.getTrigger().getText() != null) {
			if (stickerFilter == null) {
				stickerFilter = new MappingTriggerTextDrawer(renderConfig, gpuFilter);
				addSubFilter(stickerFilter);
			}
			// The new text config is pushed on every update, including to a reused drawer.
			stickerFilter.setConfig(filterConfig.getTrigger().getText(), textureSource, configPath, true);
		} else {
			releaseStickerFilter();
		}
	}

	/**
	 * The text is dropped when no text drawer exists.
	 */
	public void setStickerPath(String path) {
		if (stickerFilter != null) {
			stickerFilter.setText(path);
		}
	}

	/**
	 * Acts only if the drawer is still in filters; it is destroyed before being removed and the
	 * field cleared.
	 */
	void releaseStickerFilter() {
		if (stickerFilter != null && filters.contains(stickerFilter)) {

			stickerFilter.destroy();
			filters.remove(stickerFilter);
			stickerFilter = null;
		}
	}

	public boolean hasFace() {
		return hasFaceInfo;
	}

	@Override
	public boolean updateConfig(final Sticker config, final FrameManager source,
			final String path) {
		boolean isSuccess = super.updateConfig(config, source, path);

		// Runs immediately on the calling thread. setupFaceInfo defers its own removals through
		// removeFilterOnGlThread.
		hasFaceInfo = setupFaceInfo(config, source, path);

		runOnDraw(new Runnable() {
			@Override
			public void run() {
				// Buffers are sized from the source's primary and secondary counts, at least 5
				// each. The renderer is created once and keeps this drawer as its callback.
				allocateBuffers(textureSource == null ? 0 : textureSource.getPrimaryCount(),
						textureSource == null ? 0 : textureSource.getSecondaryCount());
				if (faceRenderer == null) {
					faceRenderer = new FaceRenderer();
					faceRenderer.setCallback(FaceAwareFilter.this);
				}
				// Motion slots and renderer state are reset, so a new config starts with no motion
				// in progress.
				endMotion();
				faceRenderer.reset();
			}
		});
		return isSuccess;
	}

	@Override
	public void onOutputSizeChanged(int width, int height) {
		super.onOutputSizeChanged(width, height);
		// Targets not created yet get the current output size when ensureDeformFilter or
		// ensureRotateFilter creates them.
		if (deformFilter != null) {
			deformFilter.setSize(width, height);
		}
		if (rotateFilter != null) {
			rotateFilter.setSize(width, height);
		}
	}

	/**
	 * Returns true only if the config has face trigger data and a new MappingFaceDrawer accepts
	 * it. The new drawer is registered before its updateConfig call. On success the old drawer is
	 * removed; on failure both the new and old drawers are removed and faceFilter becomes null.
	 */
	private boolean setupFaceInfo(Sticker config, FrameManager source, String path) {
		
		if (config == null || config.getTrigger() == null || config.getTrigger().getFace() == null) {
			removeFilterOnGlThread(faceFilter);
			faceFilter = null;
			return false;
		}
		
		MappingFaceDrawer mappingFaceFilter = new MappingFaceDrawer(renderConfig, gpuFilter);
		addSubFilter(mappingFaceFilter);

		if (mappingFaceFilter.updateConfig(config, source, path)) {
			removeFilterOnGlThread(faceFilter);
			faceFilter = mappingFaceFilter;
			return true;
		}
		
		Logger.log("Face Info exists, but setParam failed.");
		removeFilterOnGlThread(mappingFaceFilter);
		removeFilterOnGlThread(faceFilter);
		faceFilter = null;
		return false;
	}

	@Override
	public void drawFrame(long time, int currType,
			FloatBuffer addressBuffer, FloatBuffer dimensionBuffer,
			MvpTransform cropMatrix) {
		// Queued config work runs before any field it sets is read.
		runPendingOnDrawTasks();

		type = currType;
		
		if (isFaceRequired()) {
			// The deform target is cleared to transparent each frame. On every path out of this
			// method, type ends up as the deform target's texture.
			ensureDeformFilter();
			deformFilter.clearWithAlpha(0.0f);
		}

		drawWithFilter(currType, addressBuffer, dimensionBuffer, cropMatrix);

		if (!shouldDraw()) {
			if (isFaceRequired()) {
				type = deformFilter.getTexture();
			}

			// Clearing all motion slots whenever layers are not drawn means no recorded start
			// carries over such a frame.
			endMotion();
			return;
		} else if (renderConfig != null && renderConfig.getLayerLists() != null && faceRenderer != null) {
			// Copies the four list references into layerLists; the lists themselves stay shared
			// with the pipeline.
			System.arraycopy(renderConfig.getLayerLists(), 0, layerLists, 0, 4);
			if (layerLists == null || layerLists.length == 0) {
				if (isFaceRequired()) {
					type = deformFilter.getTexture();
				}
				endMotion();
				return;
			}
		} else {
			if (isFaceRequired()) {
				type = deformFilter.getTexture();
			}
			endMotion();
			return;
		}
		// Face states, trigger info, layer lists and trigger mode are set on the renderer each
		// frame before it draws.
		faceRenderer.setFaceStates(renderConfig.getFaceStates());
		faceRenderer.setTriggerInfo(FaceUtils.getTriggerInfo(filterConfig));
		faceRenderer.setFaceRects(renderConfig.getLayerLists());
		faceRenderer.setTriggerMode(FaceUtils.getTriggerMode(filterConfig));

		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		// Layers are drawn before faces. type is switched to the deform texture in between, so the
		// face pass gets that texture as its input.
		drawFaceLayers(time, currType, addressBuffer, dimensionBuffer, cropMatrix);

		if (isFaceRequired()) {
			type = deformFilter.getTexture();
		}
		drawFaceRenderer(time, type, addressBuffer, dimensionBuffer, cropMatrix);
		GLES20.glDisable(GLES20.GL_BLEND);
	}

	private void drawFaceRenderer(long time, int currType, FloatBuffer addressBuffer,
			FloatBuffer dimensionBuffer, MvpTransform cropMatrix) {
		// No face pass runs without a face mapping drawer.
		if (faceFilter != null) {
			faceRenderer.drawFaces(time, currType, addressBuffer, dimensionBuffer, cropMatrix);
		}
	}
	
	/**
	 * Created on first use with the base drawer's clear color and the current output size.
	 */
	private void ensureRotateFilter() {
		if (rotateFilter == null) {
			rotateFilter = new OffscreenFramebuffer();
			rotateFilter.setClearColor(clearRed, clearGreen, clearBlue);
			rotateFilter.setSize(outputWidth, outputHeight);
		}
	}
	
	private void ensureDeformFilter() {
		if (deformFilter == null) {
			deformFilter = new OffscreenFramebuffer();
			deformFilter.setClearColor(clearRed, clearGreen, clearBlue);
			deformFilter.setSize(outputWidth, outputHeight);
		}
	}

	private void drawFaceLayers(long time, int currType, FloatBuffer addressBuffer,
			FloatBuffer dimensionBuffer, MvpTransform cropMatrix) {
		
		// The loop is fixed at four layers to match layerLists. In trigger mode 2 a layer with no
		// list has its motion slot cleared. The renderer is still asked to draw every layer, even
		// one whose list is null.
		for (int currLayer = 0; currLayer < 4; currLayer++) {
			if (currLayer >= layerLists.length) {
				continue;
			}
			if (layerLists[currLayer] == null && FaceUtils.getTriggerMode(filterConfig) == 2) {
				clearMotionSlot(currLayer);
			}

			faceRenderer.drawLayer(currLayer, time, currType,
					addressBuffer, dimensionBuffer, cropMatrix);
		}
	}

	/**
	 * Picks one of two texture sets by isEnabled, indexed by the entry's type, which must be below
	 * the array length (at least 5). The texture is reallocated when the bitmap size changes and
	 * reused otherwise, then drawn with the entry's own texture coordinates, vertices and crop
	 * matrix.
	 */
	private void uploadLayerBitmap(MvpTransform cropMatrix,
			GeometryParams layerParams, Bitmap frameBitmap) {
		if (frameBitmap == null || frameBitmap.isRecycled()) {
			return;
		}

		int layerTexture;
		if (!layerParams.isEnabled()) {
			if (frameBitmap.getWidth() != widthsA[layerParams.getType()]
					|| frameBitmap.getHeight() != heightsA[layerParams.getType()]) {
				deleteTexture(textureIdsA[layerParams.getType()]);
				textureIdsA[layerParams.getType()] = -1;
				widthsA[layerParams.getType()] = frameBitmap.getWidth();
				heightsA[layerParams.getType()] = frameBitmap.getHeight();
			}

			if (textureIdsA[layerParams.getType()] == -1) {
				textureIdsA[layerParams.getType()] = OpenGlUtils.loadTexture(frameBitmap, textureIdsA[layerParams.getType()], false);
			} else {
				OpenGlUtils.loadTexture(frameBitmap, textureIdsA[layerParams.getType()], false);
			}
			layerTexture = textureIdsA[layerParams.getType()];
		} else {
			if (frameBitmap.getWidth() != layerWidths[layerParams.getType()]
					|| frameBitmap.getHeight() != layerHeights[layerParams.getType()]) {
				deleteTexture(layerTexturesA[layerParams.getType()]);
				layerTexturesA[layerParams.getType()] = -1;
				layerWidths[layerParams.getType()] = frameBitmap.getWidth();
				layerHeights[layerParams.getType()] = frameBitmap.getHeight();
			}

			if (layerTexturesA[layerParams.getType()] == -1) {
				layerTexturesA[layerParams.getType()] = OpenGlUtils.loadTexture(frameBitmap, layerTexturesA[layerParams.getType()], false);
			} else {
				OpenGlUtils.loadTexture(frameBitmap, layerTexturesA[layerParams.getType()], false);
			}
			layerTexture = layerTexturesA[layerParams.getType()];
		}
		drawWithCoords(layerTexture, layerParams.getTexCoords(), layerParams.getVertices(), cropMatrix);
	}

	@Override
	public void onPrepareDraw() {
		super.onPrepareDraw();
		// Releases textures and offscreen targets; the text and face sub-drawers are kept.
		releaseFilters();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		releaseFilters();

		// The motion tracker is destroyed only here, not on prepare.
		releaseMotionTracker();

		BitmapCache.getInstance().clear();
	}

	/**
	 * Deletes every texture id in both sets and resets it to -1, keeping array lengths and
	 * recorded sizes. It then releases and nulls both offscreen targets.
	 */
	private void releaseFilters() {
		if (textureIdsA != null) {
			for (int i = 0; i < textureIdsA.length; i++) {
				deleteTexture(textureIdsA[i]);
				textureIdsA[i] = -1;
			}
		}

		if (layerTexturesA != null) {
			for (int i = 0; i < layerTexturesA.length; i++) {
				deleteTexture(layerTexturesA[i]);
				layerTexturesA[i] = -1;
			}
		}

		if (deformFilter != null) {
			deformFilter.release();
			deformFilter = null;
		}
		
		if (rotateFilter != null) {
			rotateFilter.release();
			rotateFilter = null;
		}
	}

	private void releaseMotionTracker() {
		if (motionTracker != null) {
			motionTracker.destroy();
			motionTracker = null;
		}
	}

	@Override
	public void onDrawLayer(int layer, final long time, int type,
			FloatBuffer addressBuffer, FloatBuffer dimensionBuffer,
			MvpTransform cropMatrix, boolean hasFace, final boolean hasEyes, final boolean trig_exist,
			boolean trig_enable, boolean trig_next) {

		// Actions "b" and "c" take the flag-driven path. Any other action draws only the primary
		// frames of disabled entries.
		Effect trigger = filterConfig.getTrigger();
		if (!"b".equals(trigger.getAction()) && !"c".equals(trigger.getAction())) {
			applyStickerLayers(layer, time, type, cropMatrix, trigger);
		} else {
			applyFaceLayers(layer, time, type, addressBuffer, dimensionBuffer, cropMatrix, hasFace, hasEyes, trig_exist,
					trig_enable, trig_next, trigger);
		}
		
		// The text drawer follows the eyes flag: started and drawn for this layer when set,
		// stopped otherwise.
		if (hasEyes) {
			if (stickerFilter != null) {
				stickerFilter.startTrigger(layer);
				stickerFilter.drawTrigger(layer, time, type, addressBuffer, dimensionBuffer, cropMatrix);
			}
		} else {
			if (stickerFilter != null) {
				stickerFilter.stopTrigger(layer);
			}
		}
	}

	@Override
	public void onDrawFaces(long time, int currType, FloatBuffer addressBuffer,
			FloatBuffer dimensionBuffer, MvpTransform cropMatrix,
			ArrayList<Integer> faceList) {
		// With no face mapping drawer or an empty face list, type falls back to the given input.
		// Otherwise the rotate target is cleared, the mapping drawn, and type set to the rotate
		// texture.
		if (faceFilter != null && faceList != null && faceList.size() != 0) {

			if (isFaceRequired()) {
				ensureRotateFilter();
				rotateFilter.clearWithAlpha(0.0f);
			}

			faceFilter.drawMapping(time, currType, addressBuffer, dimensionBuffer, cropMatrix, faceList);

			if (isFaceRequired()) {
				type = rotateFilter.getTexture();
			}
		} else {
			type = currType;
		}
	}

	@Override
	public void setFaceData(int faceNum, FaceLandmarks[] faceData) {
		// Face data is forwarded to whichever sub-drawers exist.
		super.setFaceData(faceNum, faceData);
		if(stickerFilter != null){
			stickerFilter.setFaceData(faceNum, faceData);
		}
		if(faceFilter != null){
			faceFilter.setFaceData(faceNum, faceData);
		}

	}

	/**
	 * For each non-null entry of this layer, decides whether to draw a frame, using the face, eyes
	 * and trigger flags and the trigger's handle value. Throughout, enabled entries draw secondary
	 * frames and disabled entries draw primary frames. The branches only decide which of them
	 * draw.
	 */
	private void applyFaceLayers(int layer, final long time, int type,
			FloatBuffer addressBuffer, FloatBuffer dimensionBuffer,
			MvpTransform cropMatrix, boolean hasFace, final boolean hasEyes, final boolean trig_exist,
			boolean trig_enable, boolean trig_next, Effect trigger) {

		if (layer >= layerLists.length || layerLists[layer] == null) {
			return;
		}

		for (GeometryParams layerParams : layerLists[layer]) {
			if (layerParams == null) {
				continue;
			}

			// A disabled entry whose orientation matches no secondary segment has no alternate
			// frame, so its primary frame is always drawn.
			if (!matchesTrigger(layerParams) && !layerParams.isEnabled()) {
				Bitmap frameBitmap = textureSource.loadPrimaryFrame(layer, layerParams.getType(), time, trig_exist);
				uploadLayerBitmap(cropMatrix, layerParams, frameBitmap);
				continue;
			}

			if (!hasFace) {

				if (hasEyes) {
					if (layerParams.isEnabled()) {
						uploadLayerBitmap(cropMatrix, layerParams, textureSource.loadSecondaryFrame(layer, layerParams.getType(), time, trig_exist));
						// Records this layer's start for the stay-time check in isWithinStayTime.
						markMotionStart(layer, time);
					} else {
						// Without a face: handle 0 or no trigger draws nothing for disabled
						// entries, handle 1 draws their primary frame, and any other handle draws
						// nothing.
						if ((trigger != null && trigger.getHandle() == 0)
								|| trigger == null) {
							// do nothing
						} else if (1 == trigger.getHandle()) {
							uploadLayerBitmap(cropMatrix, layerParams, textureSource.loadPrimaryFrame(layer, layerParams.getType(), time, trig_exist));
						}
					}
				} else {
					if (!layerParams.isEnabled()) {
						uploadLayerBitmap(cropMatrix, layerParams, textureSource.loadPrimaryFrame(layer, layerParams.getType(), time, trig_exist));
					}
				}

				continue;
			}

			// With a face and eyes, handle 0 draws only enabled entries, and handle 1 draws both
			// kinds, loaded with false as the last argument.
			if (hasEyes) {
				if ((trigger != null && trigger.getHandle() == 0)) {
					if (layerParams.isEnabled()) {
						uploadLayerBitmap(cropMatrix, layerParams, textureSource.loadSecondaryFrame(layer, layerParams.getType(), time, trig_exist));
					}
				} else if (trigger != null && 1 == trigger.getHandle()) {
					if (!layerParams.isEnabled()) {
						uploadLayerBitmap(cropMatrix, layerParams, textureSource.loadPrimaryFrame(layer, layerParams.getType(), time, false));
					} else {
						// load secondary layer
						uploadLayerBitmap(cropMatrix, layerParams, textureSource.loadSecondaryFrame(layer, layerParams.getType(), time, false));
					}

				}
				continue;
			}

			// trig_next draws disabled entries, loaded with true as the last argument; otherwise
			// enabled entries are drawn.
			if (trig_enable) {
				if (trig_next) {
					if (!layerParams.isEnabled()) {
						uploadLayerBitmap(cropMatrix, layerParams, textureSource.loadPrimaryFrame(layer, layerParams.getType(), time, true));
					}
				} else {
					if (layerParams.isEnabled()) {
						uploadLayerBitmap(cropMatrix, layerParams, textureSource.loadSecondaryFrame(layer, layerParams.getType(), time, false));
					}
				}
				continue;
			}

			// With a face, no eyes and no trig_enable, only disabled entries draw.
			if (!layerParams.isEnabled()) {
				uploadLayerBitmap(cropMatrix, layerParams, textureSource.loadPrimaryFrame(layer, layerParams.getType(), time, trig_exist));
			}

		}

	}

	/**
	 * Draws the primary frame of every disabled entry, loaded with false as the last argument.
	 * Nothing is drawn when the trigger is null.
	 */
	private void applyStickerLayers(int layer, final long time, int type,
			MvpTransform cropMatrix, Effect trigger) {
		if (layer >= layerLists.length || layerLists[layer] == null) {
			return;
		}

		for (GeometryParams layerParams : layerLists[layer]) {
			if (layerParams == null) {
				continue;
			}

			if (trigger == null || layerParams.isEnabled()) {
				continue;
			}

			Bitmap frameBitmap = textureSource.loadPrimaryFrame(layer, layerParams.getType(), time, false);
			uploadLayerBitmap(cropMatrix, layerParams, frameBitmap);

		}
	}

	/**
	 * Whether a secondary segment has the same type as the layer's orientation.
	 */
	private boolean matchesTrigger(GeometryParams layerParams) {
		boolean rc = false;
		// False for a null params, source or segment array. Otherwise the loop stops at the first
		// matching segment.
		if (layerParams == null || textureSource == null || textureSource.getSecondarySegments() == null) {
			return rc;
		}

		for (int i = 0; i < textureSource.getSecondarySegments().length; i++) {
			Material layer = textureSource.getSecondarySegments()[i];
			if (layer != null && layer.getType() == layerParams.getOrientation()) {
				rc = true;
				break;
			}
		}

		return rc;
	}

}
