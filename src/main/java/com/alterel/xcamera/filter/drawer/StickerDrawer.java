/*
 * Draws the base texture through the inherited filter, then blends the sticker layers of the
 * owning pipeline on top. Each frame it takes four layer lists from the pipeline and fetches the
 * current bitmap of each sticker from the frame source. It uploads that bitmap into a GL texture
 * kept per sticker type, making a new texture only when the bitmap size changes. The texture table
 * is rebuilt on the GL thread when the config changes and emptied when drawing restarts or the
 * drawer is destroyed.
 */
package com.alterel.xcamera.filter.drawer;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.alterel.xcamera.cache.BitmapCache;
import com.alterel.xcamera.effect.frame.FrameManager;
import com.alterel.xcamera.effect.render.GeometryParams;
import com.alterel.xcamera.grid.EffectPipeline;
import com.alterel.xcamera.sticker.Sticker;

import java.nio.FloatBuffer;
import java.util.ArrayList;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.OpenGlUtils;
import jp.co.cyberagent.android.gpuimage.b.MvpTransform;

/**
 * Drawer for the stickers of the current effect, drawn over the input texture.
 */
public class StickerDrawer extends BaseDrawer {

    /**
     * Refilled each frame from the pipeline's layer lists; the slot index is passed to the frame
     * source as the layer.
     */
    private ArrayList<GeometryParams>[] stickerLists = new ArrayList[4];

    // Texture data, indexed by sticker type.
    private int[] textureIds;
    /**
     * Size of the bitmap last uploaded for each type; these start at 0, so the first bitmap of a
     * type always counts as changed.
     */
    private int[] textureWidths; // for comparison
    private int[] textureHeights; // for comparison

    public StickerDrawer(EffectPipeline context, GPUImageFilter filter) {
        super(context, filter);
    }

    /**
     * Allocates texture, so each bitmap can have corresponding texture identifier.
     *
     * @param count the size, at least 5
     */
    private void allocateTextures(int count) {
        // Sticker types index these arrays directly, so at least five slots are kept even when the
        // source reports fewer primary frames.
        if (count < 5) {
            count = 5;
        }

        textureIds = new int[count];
        textureWidths = new int[count];
        textureHeights = new int[count];
        for (int i = 0; i < textureIds.length; i++) {
            textureIds[i] = -1;
        }
    }

    @Override
    public boolean updateConfig(Sticker sticker, FrameManager source, String settingsPath) {
        boolean ret = super.updateConfig(sticker, source, settingsPath);
        // Queued after the base class's runnable that sets textureSource, so the count is taken
        // from the new source.
        a(new Runnable() {
            @Override
            public void run() {
                int count = (null == textureSource) ? 0 : textureSource.getPrimaryCount();
                allocateTextures(count);
            }
        });
        return ret;
    }

    /**
     * Draws the stickers of every list with blending enabled.
     */
    private void drawStickers(long timeUs, int textureId, MvpTransform mat) {
        System.arraycopy(renderContext.getLayerLists(), 0, stickerLists, 0, 4);
        if (null == stickerLists || 0 == stickerLists.length) {
            return;
        }

        // Premultiplied-alpha blending: the source is added as is and the destination is scaled by
        // one minus source alpha; it is switched off after the last sticker so later draws are
        // unaffected.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        for (int index = 0; index < 4; ++index) {
            if (index < stickerLists.length && null != stickerLists[index]) {
                for (GeometryParams sticker : stickerLists[index]) {
                    if (null == sticker) {
                        continue;
                    }

                    if (null != textureSource) {
                        Bitmap frame = textureSource.loadPrimaryFrame(index, sticker.getType(),
                                timeUs, false);
                        drawSticker(textureId, mat, frame, sticker);
                    }
                }
            }
        }
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    /**
     * Draws a single sticker.
     */
    private void drawSticker(int textureId, MvpTransform mat, Bitmap bitmap, GeometryParams sticker) {
        if (null == bitmap || bitmap.isRecycled()) {
            return;
        }

        // Bind texture with current bitmap.
        int type = sticker.getType();
        // Example: a type 2 bitmap going from 256x256 to 512x256 deletes the old texture and marks
        // it -1, so a new one is made below.
        if (bitmap.getWidth() != textureWidths[type] || bitmap.getHeight() != textureHeights[type]) {
            deleteTexture(textureIds[type]);
            textureIds[type] = -1;
            textureWidths[type] = bitmap.getWidth();
            textureHeights[type] = bitmap.getHeight();
        }
        // With -1, the id returned by OpenGlUtils.a is stored as the new texture; otherwise the
        // bitmap goes into the existing id.
        if (textureIds[type] == -1) {
            textureIds[type] = OpenGlUtils.a(bitmap, textureIds[type], false);
        } else {
            OpenGlUtils.a(bitmap, textureIds[type], false);
        }

        // Operate on the opt-gl buffers and draw.
        drawWithCoords(textureIds[type], sticker.getTexCoords(), sticker.getVertices(), mat);
    }

    @Override
    public void drawFrame(long timeUs, int textureId,
                          FloatBuffer vertexBuffer, FloatBuffer textureBuffer, MvpTransform mat) {
        // The base texture is drawn first, so the stickers land on top of it.
        super.drawFrame(timeUs, textureId, vertexBuffer, textureBuffer, mat);

        if (!S()) {
            return;
        }

        // Check sticker data ready.
        if (null == renderContext || null == renderContext.getLayerLists()) {
            return;
        }

        drawStickers(timeUs, textureId, mat);
    }

    @Override
    public void onPrepareDraw() {
        super.onPrepareDraw();
        // Ids reset to -1 make drawSticker create fresh textures on the next draw.
        deleteTextures();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        deleteTextures();
        BitmapCache.getInstance().clear();
    }

    /**
     * Deletes all sticker textures.
     */
    private void deleteTextures() {
        if (null != textureIds) {
            for (int i = 0; i < textureIds.length; i++) {
                deleteTexture(textureIds[i]);
                textureIds[i] = -1;
            }
        }
    }
}
