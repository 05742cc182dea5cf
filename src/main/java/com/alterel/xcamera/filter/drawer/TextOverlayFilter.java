/*
 * Draws configurable text as an animated overlay on the camera output. setTextConfig and setText
 * queue their changes with runOnDraw. drawFrame applies them, rebuilds the text texture through
 * TextBitmapRenderer when the text changed, and draws with premultiplied-alpha blending only when
 * faces are present and the config has vertices. drawTextFrame picks one vertex set based on
 * elapsed time and the configured duration, and computes coordinates through
 * PositionCalculatorFactory. setFaceData keeps the face-presence flag current.
 */
package com.alterel.xcamera.filter.drawer;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.text.TextUtils;

import com.alterel.xcamera.facedetect.FaceLandmarks;
import com.alterel.xcamera.cache.BitmapCache;
import com.alterel.xcamera.grid.EffectPipeline;
import com.alterel.xcamera.grid.position.PositionCalculatorFactory;
import com.alterel.xcamera.mapping2.TimestampTracker;
import com.alterel.xcamera.effect.render.CoordPair;
import com.alterel.xcamera.sticker.Element;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.OpenGlUtils;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.b.MvpTransform;

public class TextOverlayFilter extends BaseDrawer {

    private Element textConfig;

    /**
     * textTexture is -1 when no texture exists; textDirty asks the next drawFrame to rebuild it
     * from currentText.
     */
    private String currentText = "";
    private boolean textEmpty;
    private int textTexture = -1;
    private boolean textDirty = false;
    private boolean hasFaces;
    private TimestampTracker frameSelector = new TimestampTracker(1);
    private CoordPair textResult;
    private TextBitmapRenderer textRenderer;

    public TextOverlayFilter(EffectPipeline pipeline, GPUImageFilter drawer) {
        super(pipeline, drawer);
    }

    /**
     * Changing the config restarts the timing and clears non-empty text, so the previous string is
     * not drawn with the new layout.
     */
    public void setTextConfig(final Element config) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                textConfig = config;
                if (frameSelector != null) {
                    frameSelector.reset();
                }

                if (!TextUtils.isEmpty(currentText)) {
                    currentText = "";
                    textDirty = true;
                }
                textEmpty = frameSelector == null || textConfig.getVertices().length == 0;
            }
        });
    }

    @Override
    public void drawFrame(long timestamp, int textureId, FloatBuffer vertexBuffer, FloatBuffer textureBuffer, MvpTransform mvpMatrix) {
        runPendingOnDrawTasks();
        if (isFaceReady()) {
            if (textDirty) {
                textDirty = false;
                updateTextTexture(currentText);
            }

            // Drawing needs vertices in the config, a first face from the last setFaceData call,
            // and an uploaded texture.
            if (!textEmpty && hasFaces && -1 != textTexture ) {
                GLES20.glEnable(GLES20.GL_BLEND);
                GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                drawTextFrame(timestamp, mvpMatrix);
                GLES20.glDisable(GLES20.GL_BLEND);
            }
        }
    }

    private void drawTextFrame(long timestamp, MvpTransform mvpMatrix) {
        if (frameSelector != null && textConfig.getVertices() != null && textConfig.getVertices().length >= 0) {
            int duration = textConfig.getProperty().getDuration();
            // The elapsed count is wrapped by the number of vertex sets, so the text cycles
            // through positions. For example, 7 elapsed units with 3 sets gives index 1.
            int index = (int) (frameSelector.elapsedPerUnit(0, 0, timestamp, duration) % textConfig.getVertices().length);
            textResult = PositionCalculatorFactory.obtain(null, textConfig,
                    index, width, height, rotation, frameWidth, frameHeight);
            if (textResult != null) {
                drawWithCoords(textTexture,
                        textResult.getTexCoords(),
                        textResult.getVertexCoords(),
                        mvpMatrix);
            }
        }
    }

    /**
     * The old texture is deleted before a new one is made, so each text change holds only one GL
     * texture.
     */
    private void updateTextTexture(String text) {
        if (-1 != textTexture) {
            deleteTexture(textTexture);
            textTexture = -1;
        }

        if (textRenderer == null) {
            textRenderer = new TextBitmapRenderer();
        }
        // Fonts are looked up in the inherited configPath, so a property font name is resolved
        // relative to the current sticker directory.
        textRenderer.setFontDirectory(configPath);

        Bitmap bitmap = textRenderer.drawText(textConfig.getProperty(), text);
        // Passing -1 creates a new texture. True asks OpenGlUtils to recycle the bitmap after
        // upload, and TextBitmapRenderer then sees isRecycled() and allocates a fresh one next
        // time.
        textTexture = OpenGlUtils.loadTexture(bitmap, -1, true);
    }

    /**
     * Only a change from the current string queues an update; null is stored as an empty string
     * and still marks the texture dirty.
     */
    public void setText(final String text) {
        if (!currentText.equals(text)) {
            runOnDraw(new Runnable() {
                @Override
                public void run() {
                    textDirty = true;
                    if (text == null) {
                        currentText = "";
                    } else {
                        currentText = text;
                    }
                }
            });
        }
    }

    /**
     * The text texture is freed before super.onDestroy, and the shared BitmapCache singleton is
     * cleared for all its users.
     */
    @Override
    public void onDestroy() {
        deleteTexture(textTexture);
        BitmapCache.getInstance().clear();
        super.onDestroy();
    }

    /**
     * Only the presence of a first face matters here; it gates drawing in drawFrame.
     */
    @Override
    public void setFaceData(int size, FaceLandmarks[] faces) {
        super.setFaceData(size, faces);
        hasFaces = (faces != null && faces[0] != null);
    }
}
