/*
 * Brush that combines the input image, a shape layer and the drawn stroke mask on the GPU. The
 * constructor hands two filters to a(...) for adding to the group. shapeFilter is rendered from
 * the input texture only when needsRedraw is set. lineFilter receives the input, shapeFilter's
 * output and the mask uploaded by BaseDrawer. setStroke, reset and loadStrokeData set needsRedraw
 * through Runnables handed to a(...), and drawBrush consumes the flag.
 */
package com.alterel.xcamera.paint.brush;

import android.graphics.Color;

import com.alterel.xcamera.paint.gpu.MosaicDrawFilter;
import com.alterel.xcamera.paint.gpu.MosaicLayerFilter;
import com.alterel.xcamera.paint.model.Stroke;
import com.alterel.xcamera.paint.model.StrokeData;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.b.MvpTransform;

/**
 * EraserBrush
 *
 */
public class EraserBrush  extends BaseDrawer{

    private MosaicLayerFilter shapeFilter;
    private MosaicDrawFilter lineFilter;

    /**
     * Style type taken from the stroke and passed to shapeFilter.setType.
     */
    private int selectedIndex = 0;
    /**
     * Set when shapeFilter's output must be rendered again from the current input; the next
     * drawBrush that renders it clears the flag.
     */
    private boolean needsRedraw = false;

    public EraserBrush(){
        super();
        shapeFilter = new MosaicLayerFilter();
        addShapeFilter(shapeFilter);

        lineFilter = new MosaicDrawFilter();
        addLineFilter(lineFilter);

        color = Color.RED;
    }

    /**
     * The contains check stops the same filter from being added to the group twice.
     */
    protected void addShapeFilter(final MosaicLayerFilter filter) {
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

    protected void addLineFilter(final MosaicDrawFilter filter) {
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

        if (S()) {
            // Renders the shape layer once per request rather than every frame; later frames reuse
            // shapeFilter's output texture.
            if (needsRedraw) {
                needsRedraw = false;
                shapeFilter.a(inputTexture, vertexBuffer, texBuffer, transformMatrix);
            }

            initFilter();
            filter.clear();

            // Passes the current input, the kept shape output and the stroke mask in outputTexture
            // to lineFilter. textureId then points at the shared framebuffer's texture.
            lineFilter.configureTextures(inputTexture, shapeFilter.getOutputTexture(), outputTexture, vertexBuffer, texBuffer, transformMatrix);
            textureId = filter.getTexture();
        }
    }


    @Override
    public void reset() {
        super.reset();
        pointCount = 0;
        a(new Runnable() {
            @Override
            public void run() {
                // this is first point of stroke , clear
                needsRedraw = true;
            }
        });
    }

    @Override
    public void loadStrokeData(final StrokeData strokeData) {
        paint.setColor(color);
        a(new Runnable() {
            @Override
            public void run() {
                if (strokeData.isErase()) {
                    needsRedraw = true;
                } else {
                    needsRedraw = false;
                }
            }
        });
        super.loadStrokeData(strokeData);
    }

    @Override
    public void setStroke(final Stroke stroke) {
        super.setStroke(stroke);
        // Only color code 2 with a style applies; other strokes update just the base fields.
        // Example: a stroke with color 2 and a style of type 3 sets selectedIndex to 3.
        if (stroke.getColor() == 2 && stroke.getStyle() != null) {
            selectedIndex = stroke.getStyle().getType();
            if (paint != null) {
                paint.setColor(color);
            }
            a(new Runnable() {
                @Override
                public void run() {
                    shapeFilter.setType(selectedIndex);
                    // With outputTexture at -1, the next upload in BaseDrawer passes -1 to
                    // OpenGlUtils.a.
                    outputTexture = -1;
                    needsRedraw = true;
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


}
