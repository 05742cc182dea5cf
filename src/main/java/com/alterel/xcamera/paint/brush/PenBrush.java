/*
 * Brush that draws the stroke over the input image. Each frame it renders the input texture
 * through a plain GPUImageFilter, then renders the uploaded stroke bitmap through the same filter
 * with blending on. When the stroke's color code is 0, the paint color is taken from
 * getSetting().getWidth(), and the stored texture is dropped so the next upload starts from -1.
 */
package com.alterel.xcamera.paint.brush;

import android.opengl.GLES20;

import com.alterel.xcamera.paint.model.Stroke;
import com.alterel.xcamera.paint.model.StrokeData;
import com.alterel.xcamera.util2.GlBufferUtils;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.b.MvpTransform;

/**
 * PenBrush
 *
 */
public class PenBrush extends BaseDrawer {

    private GPUImageFilter penFilter;
    /**
     * Fixed full-quad coordinates used for the stroke texture instead of the caller's texBuffer,
     * so the bitmap maps onto the whole quad whatever the input's coordinates are.
     */
    private FloatBuffer texCoords;

    public PenBrush(){

        super();
        penFilter = new GPUImageFilter();
        addFilter(penFilter);
        texCoords = GlBufferUtils.toFloatBuffer(new float[] {
                0.0f, 1.0f,
                1.0f, 1.0f,
                0.0f, 0.0f,
                1.0f, 0.0f
        });
    }

    /**
     * The duplicate check stops the same filter from being added to the group twice.
     */
    private void addFilter(final GPUImageFilter filter) {
        if (filter != null) {
            a(new Runnable() {
                @Override
                public void run() {
                    if (!filters.contains(filter)) {
                        filter.P();
                        filter.a(z, A);
                        filter.a(J, K, L);
                        filters.add(filter);
                    }
                }
            });
        }
    }

    @Override
    public void drawBrush(int viewWidth, int inputTexture, FloatBuffer vertexBuffer, FloatBuffer texBuffer, MvpTransform transformMatrix) {
        super.drawBrush(viewWidth, inputTexture, vertexBuffer, texBuffer, transformMatrix);

        GLES20.glEnable(GLES20.GL_BLEND);
        // Result is src + dst*(1 - srcAlpha): a stroke pixel with alpha 0 keeps the input and one
        // with alpha 1 covers it.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        initFilter();
        filter.clear();

        penFilter.a(inputTexture, vertexBuffer, texBuffer, transformMatrix);

        // Skipped until the first upload has produced a texture, or after setStroke has reset it
        // to -1.
        if (outputTexture != -1) {
            penFilter.a(outputTexture, vertexBuffer, texCoords, transformMatrix);
        }

        // Blending is turned off again so later draws are not blended.
        GLES20.glDisable(GLES20.GL_BLEND);

        textureId = filter.getTexture();

    }

    @Override
    public void loadStrokeData(StrokeData strokeData) {
        // Uses the value saved with the stroke data, not the current color, before the path is
        // redrawn.
        paint.setColor(strokeData.getStroke().getSetting().getWidth());
        super.loadStrokeData(strokeData);
    }

    @Override
    public void onOutputSizeChanged(final int width, final int height) {
        super.onOutputSizeChanged(width, height);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void setStroke(final Stroke stroke) {
        super.setStroke(stroke);
        // Only color code 0 with a setting changes the color. Example: a setting whose width holds
        // the ARGB int 0xFFFF0000 makes the paint draw opaque red.
        if (stroke.getColor() == 0 && stroke.getSetting() != null) {
            color = stroke.getSetting().getWidth();
            if (paint != null) {
                paint.setColor(color);
            }
            a(new Runnable() {
                @Override
                public void run() {
                    outputTexture = -1;
                }
            });
        }
    }
    

}
