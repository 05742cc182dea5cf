package com.alterel.xcamera.filter.drawer;

import com.alterel.xcamera.cache.BitmapCache;
import com.alterel.xcamera.effect.frame.FrameManager;
import com.alterel.xcamera.grid.EffectPipeline;
import com.alterel.xcamera.sticker.BlocksConfig;
import com.alterel.xcamera.sticker.Sticker;
import com.alterel.xcamera.effect.util.AspectRatioUtil;
import com.alterel.xcamera.util2.GlBufferUtils;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.b.MvpTransform;

/**
 * Drawer that draws the input texture into the rectangle or circle shapes described by blocks.
 */
public class ShapeDrawer extends BaseDrawer {

    // Block layout of the current effect.
    private BlocksConfig faceData;

    // Texture identifiers, one per primary frame.
    private int[] textureIds;

    // Shape buffers per block: show area and crop area.
    private FloatBuffer[] rectVertexBuffers;
    /**
     * Despite their names, rectVertexBuffers holds the show shape and circleVertexBuffers holds
     * the crop shape for every block, rectangle or circle. Both are indexed by block position.
     */
    private FloatBuffer[] circleVertexBuffers;

    private int[] bufferIdsA;
    private int[] bufferIdsB;

    public ShapeDrawer(EffectPipeline context, GPUImageFilter filter) {
        super(context, filter);
    }

    @Override
    public boolean updateConfig(final Sticker sticker, final FrameManager source,
                                final String settingsPath) {
        // Applied on the GL thread.
        a(new Runnable() {
            @Override
            public void run() {
                filterConfig = sticker;
                textureSource = source;
                configPath = settingsPath;
                // Releasing before rebuilding keeps both arrays sized to the current block layout.
                releaseShapeBuffers();
                updateShapeBuffers();

                if (null != textureSource) {
                    textureSource.setPosition(z, A);
                    textureSource.releaseResources();
                }

                // With no source the count is 0, and allocateBuffers raises it to 5.
                int count = (null == textureSource) ? 0 : textureSource.getPrimaryCount();
                allocateBuffers(count);
            }
        });
        return true;
    }

    /**
     * Allocates texture identifiers and buffer identifiers, so each bitmap can have
     * corresponding texture and buffer identifier.
     *
     * @param count the size, at least 5
     */
    private void allocateBuffers(int count) {
        // Arrays always have at least five slots; a count of 0 or 3 still gives 5 entries.
        if (count < 5) {
            count = 5;
        }

        // Old textures are deleted before their ids are replaced, so none is left without a stored
        // id.
        deleteTextures();

        textureIds = new int[count];
        // -1 marks an empty slot, and deleteTexture skips it.
        for (int i = 0; i < textureIds.length; i++) {
            textureIds[i] = -1;
        }

        bufferIdsA = new int[count];
        bufferIdsB = new int[count];
    }

    @Override
    public void a(int width, int height) {
        // Compared before super.a runs, so the result reflects the values held before this call.
        boolean changed = !(z == width && A == height);

        super.a(width, height);

        // Shapes are rebuilt only on a change, because circle vertices are scaled by z and A.
        if (changed) {
            releaseShapeBuffers();
            updateShapeBuffers();
        }
    }

    /**
     * Builds the show and crop buffers of each block.
     */
    private void updateShapeBuffers() {
        if (null == faceData || null == faceData.getBlocks()) {
            return;
        }

        // Allocate buffers.
        allocateShapeArrays();

        // Only proceed when the output size has the fitted aspect ratio.
        int[] fitSize = AspectRatioUtil.fitAspectRatio(z, A);
        float fitRatio = (float) fitSize[0] / fitSize[1];
        float realRatio = (float) z / A;
        if (Float.compare(fitRatio, realRatio) != 0) {
            return;
        }

        // Handle each block.
        int blockCount = faceData.getBlocks().length;
        for (int blockIndex = 0; blockIndex < blockCount; blockIndex++) {
            BlocksConfig.Block block = faceData.getBlocks()[blockIndex];
            // A null block leaves both of its slots null, and drawFrame skips it.
            if (null == block) {
                continue;
            }

            String type = block.getType();
            // The type must not be null, since a string switch on null throws
            // NullPointerException. Unknown types leave the block's slots null.
            switch (type) {
                case "rectangle":
                    // Show rectangle.
                    float hRect = block.getShowWidth() * 0.5f;
                    float vRect = block.getShowHeight() * 0.5f;
                    float cxRect = block.getShowX();
                    float cyRect = block.getShowY();
                    // Corners go in the order left-low, right-low, left-high, right-high. A center
                    // of 0.5 with width 0.4 gives x from 0.3 to 0.7.
                    float[] rectCoords = {
                            cxRect - hRect, cyRect - vRect,
                            cxRect + hRect, cyRect - vRect,
                            cxRect - hRect, cyRect + vRect,
                            cxRect + hRect, cyRect + vRect
                    };
                    rectVertexBuffers[blockIndex] = GlBufferUtils.toFloatBuffer(rectCoords);

                    // Crop rectangle.
                    hRect = block.getCropWidth() * 0.5f;
                    vRect = block.getCropHeight() * 0.5f;
                    cxRect = block.getCropX();
                    cyRect = block.getCropY();
                    float[] cropCoords = {
                            cxRect - hRect, cyRect - vRect,
                            cxRect + hRect, cyRect - vRect,
                            cxRect - hRect, cyRect + vRect,
                            cxRect + hRect, cyRect + vRect
                    };
                    circleVertexBuffers[blockIndex] = GlBufferUtils.toFloatBuffer(cropCoords);
                    break;

                case "circle":
                    // Crop circle.
                    float hCircle = block.getCropWidth() * 0.5f;
                    float vCircle = block.getCropHeight() * 0.5f;
                    float cxCircle = block.getCropX();
                    float cyCircle = block.getCropY();
                    // Convert from ratio to pixel size.
                    float hShow = hCircle * z;
                    float vShow = vCircle * A;

                    // Minimum side length to keep the ellipse as a circle.
                    if (hShow != vShow) {
                        hShow = Math.min(hShow, vShow);
                    }

                    // To ellipse coordinates.
                    float[] circleCoords =
                            createCircleVertices(cxCircle, cyCircle, hShow / z, hShow / A);
                    circleVertexBuffers[blockIndex] = GlBufferUtils.toFloatBuffer(circleCoords);

                    // Show circle.
                    hCircle = block.getShowWidth() * 0.5f;
                    vCircle = block.getShowHeight() * 0.5f;
                    cxCircle = block.getShowX();
                    cyCircle = block.getShowY();
                    // Convert from ratio to pixel size.
                    hShow = hCircle * z;
                    vShow = vCircle * A;

                    // Minimum side length to keep the ellipse as a circle.
                    if (hShow != vShow) {
                        hShow = Math.min(hShow, vShow);
                    }

                    // To ellipse coordinates.
                    circleCoords = createCircleVertices(cxCircle, cyCircle, hShow / z, hShow / A);
                    rectVertexBuffers[blockIndex] = GlBufferUtils.toFloatBuffer(circleCoords);
                    break;

                default:
                    break;
            }
        } // end loop of blocks.
    }

    /**
     * Creates ellipse vertices. The first point is the center, followed by 121 points
     * on the outline.
     *
     * @param cx    the center x
     * @param cy    the center y
     * @param rateX half width ratio to the full width
     * @param rateY half height ratio to the full height
     * @return vertices, circleVertices[2 * i] is x value and circleVertices[2 * i + 1] is y value.
     */
    private float[] createCircleVertices(float cx, float cy, float rateX, float rateY) {
        // 120 segments.
        final int POINT_COUNT = 120;
        // NOTE: the first point [0,1] is the center of the circle.
        float[] circleVertices = new float[2 * (POINT_COUNT + 2)];
        // The array holds 2 * 122 = 244 floats: the center plus 121 outline points, 3 degrees
        // apart. Segment 120 lands on 360 degrees, so the outline ends where it started.
        float increaseAngle = 360f / POINT_COUNT;
        double radian;
        circleVertices[0] = cx;
        circleVertices[1] = cy;
        for (int segment = 0; segment <= POINT_COUNT; segment++) {
            radian = segment * increaseAngle * Math.PI / 180;
            circleVertices[(segment + 1) * 2] = (float) (cx + rateX * Math.cos(radian));
            circleVertices[(segment + 1) * 2 + 1] = (float) (cy + rateY * Math.sin(radian));
        }
        return circleVertices;
    }

    /**
     * Allocates shape arrays.
     */
    private void allocateShapeArrays() {
        rectVertexBuffers = new FloatBuffer[faceData.getBlocks().length];
        circleVertexBuffers = new FloatBuffer[faceData.getBlocks().length];
    }

    /**
     * Release shape arrays.
     */
    private void releaseShapeBuffers() {
        // Clear show shape buffers.
        if (null != rectVertexBuffers) {
            for (int i = 0; i < rectVertexBuffers.length; i++) {
                if (null != rectVertexBuffers[i]) {
                    rectVertexBuffers[i].clear();
                }
                rectVertexBuffers[i] = null;
            }
            rectVertexBuffers = null;
        }

        // Clear crop shape buffers.
        if (null != circleVertexBuffers) {
            for (int i = 0; i < circleVertexBuffers.length; i++) {
                if (null != circleVertexBuffers[i]) {
                    circleVertexBuffers[i].clear();
                }
                circleVertexBuffers[i] = null;
            }
            circleVertexBuffers = null;
        }
    }

    @Override
    public void drawFrame(long timeUs, int textureId,
                          FloatBuffer vertexBuffer, FloatBuffer textureBuffer, MvpTransform mat) {
        R();
        if (!S()) {
            return;
        }

        // Draw the shapes.
        boolean drawn = false;
        FloatBuffer vertexInBuffer;
        FloatBuffer textureInBuffer;
        // A block is drawn only when both of its shapes exist. The crop shape goes in as texture
        // coordinates, so the crop area of the input is mapped onto the show area.
        if (null != circleVertexBuffers && circleVertexBuffers.length > 0) {
            for (int index = 0; index < circleVertexBuffers.length; ++index) {
                if (null != rectVertexBuffers[index] && null != circleVertexBuffers[index]) {
                    vertexInBuffer = rectVertexBuffers[index];
                    textureInBuffer = circleVertexBuffers[index];
                    drawn = true;
                    drawWithFilter(textureId, vertexInBuffer, textureInBuffer, mat);
                }
            }
        }

        // Draw original camera texture.
        if (!drawn) {
            drawWithFilter(textureId, vertexBuffer, textureBuffer, mat);
        }
    }

    @Override
    public void onPrepareDraw() {
        super.onPrepareDraw();
        // Ids are reset to -1, so a later delete skips them.
        deleteTextures();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        deleteTextures();
        // The whole cache from getInstance() is cleared.
        BitmapCache.getInstance().clear();
    }

    private void deleteTextures() {
        if (null != textureIds) {
            for (int i = 0; i < textureIds.length; i++) {
                deleteTexture(textureIds[i]);
                textureIds[i] = -1;
            }
        }
    }
}
