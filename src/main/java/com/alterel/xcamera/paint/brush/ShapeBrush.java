/*
 * Brush that passes the input texture and the uploaded stroke mask to an EraserFilter through
 * configureTextures, after which textureId is the shared framebuffer's texture. The paint color
 * stays Color.RED. Strokes with color code 5 reapply that color and drop outputTexture so the next
 * upload starts from -1. Until a stroke bitmap has been uploaded, drawBrush leaves textureId at
 * the input texture.
 */
package com.alterel.xcamera.paint.brush;

import android.graphics.Color;

import com.alterel.xcamera.paint.gpu.EraserFilter;
import com.alterel.xcamera.paint.model.Stroke;
import com.alterel.xcamera.paint.model.StrokeData;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.b.MvpTransform;

/**
 * ShapeBrush
 *
 */
public class ShapeBrush extends BaseDrawer {

    private final EraserFilter shapeFilter;

    public ShapeBrush(){

        super();
        shapeFilter = new EraserFilter();
        addShapeFilter(shapeFilter);

        // Fixed paint color; setStroke and loadStrokeData reapply this value rather than one taken
        // from the stroke.
        color = Color.RED;
    }

    protected void addShapeFilter(final EraserFilter filter) {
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
    public void setStroke(final Stroke stroke) {
        super.setStroke(stroke);

        // Other color codes leave the paint color and outputTexture untouched.
        if (stroke.getColor() == 5) {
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

    @Override
    public void onOutputSizeChanged(final int width, final int height) {
        super.onOutputSizeChanged(width, height);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void drawBrush(int viewWidth, int inputTexture, FloatBuffer vertexBuffer, FloatBuffer texBuffer, MvpTransform transformMatrix) {
        super.drawBrush(viewWidth, inputTexture, vertexBuffer, texBuffer, transformMatrix);
        // Before the first upload there is nothing to combine, and textureId keeps the input
        // texture set by BaseDrawer.drawBrush.
        if (outputTexture != -1) {
            initFilter();
            filter.clear();
            shapeFilter.configureTextures(viewWidth, inputTexture, outputTexture, vertexBuffer, texBuffer,
                    transformMatrix);
            textureId = filter.getTexture();
        }

    }

    @Override
    public void loadStrokeData(StrokeData strokeData) {
        paint.setColor(color);
        super.loadStrokeData(strokeData);
    }
}
