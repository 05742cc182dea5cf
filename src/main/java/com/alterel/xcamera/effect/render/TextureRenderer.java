/*
 * Renders one sticker region into a share of the output. The Regions.Region config supplies
 * fractional width and height and a coordinate list. updateSize scales the region size, resizes
 * the LayerGroup through the scale factors and refills the vertex buffer, using circleVertexCoords
 * when the crop style is 1. setConfig, plus setScale whenever a layer group is set, must come
 * before updateSize or adjustLayout. release drops the config, both buffers and the layer group.
 */
package com.alterel.xcamera.effect.render;

import com.alterel.xcamera.mapping2.TextureCoords;
import com.alterel.xcamera.sticker.Regions;
import com.alterel.xcamera.effect.util.AspectRatioUtil;
import com.alterel.xcamera.util2.GlBufferUtils;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;

/**
 * Describe how to render a piece of texture
 */
public class TextureRenderer {
    private Regions.Region config;
    // 普通顶点坐标
    private FloatBuffer vertexBuffer;
    // 纹理坐标
    private FloatBuffer texCoordBuffer;
    // 渲染组
    private LayerGroup layerGroup;
    // 渲染区域的宽
    private int outputWidth;
    // 渲染区域的高
    private int outputHeight;

    private int frameWidth;
    private int frameHeight;

    /**
     * When this list is non-empty, updateSize sizes the layer group from
     * AspectRatioUtil.fitAspectRatio instead of from the raw size. replaceExtraIndices copies the
     * given list into it.
     */
    private ArrayList<Integer> extraIndices = new ArrayList<>();

    public void replaceExtraIndices(ArrayList<Integer> indices) {
        extraIndices.clear();
        extraIndices.addAll(indices);
    }

    public FloatBuffer getTexCoordBuffer() {
        return texCoordBuffer;
    }

    public void setTexCoordBuffer(FloatBuffer texCoordBuffer) {
        this.texCoordBuffer = texCoordBuffer;
    }

    public LayerGroup getLayerGroup() {
        return layerGroup;
    }

    public void setLayerGroup(LayerGroup layerGroup) {
        this.layerGroup = layerGroup;
    }

    public FloatBuffer getVertexBuffer() {
        return vertexBuffer;
    }

    /**
     * Holds two factors, [0] for width and [1] for height, which scale the sizes passed to the
     * layer group.
     */
    private float[] scale;

    public void setScale(float[] scale) {
        this.scale = scale;
    }

    // 通道大小变化时更新顶点坐标
    public void updateSize(int width, int height) {
        // 每个通道的宽
        this.outputWidth = (int) (width * config.getWidth());
        // 每个通道的高
        this.outputHeight = (int) (height * config.getHeight());


        // 根据贴纸的region来生成顶点坐标
        if (config.getCoord() != null) {
            // Copying keeps the config's own coordinate array untouched.
            float[] coord = new float[config.getCoord().length];
            System.arraycopy(config.getCoord(), 0, coord, 0, coord.length);

            if (extraIndices.size() != 0) {
                // Here the frame size comes from fitAspectRatio and is then scaled the same way as
                // in the else branch.
                int[] xy = AspectRatioUtil.fitAspectRatio(width, height);
                frameWidth = xy[0];
                frameHeight = xy[1];
                if (layerGroup != null) {
                    layerGroup.resize((int) (frameWidth * scale[0]), (int) (frameHeight * scale[1]));
                }

                for (int i=0; i < coord.length; i+=2) {
                    coord[i] *= 1;
                }
            } else {
                if (layerGroup != null) {
                    // Example: 1080x1920 with scale {0.5, 0.5} resizes the layer group to 540x960;
                    // the int cast truncates any fraction.
                    layerGroup.resize((int) (width * scale[0]), (int) (height * scale[1]));
                }
                for (int i=0; i < coord.length; i+= 2) {
                    coord[i] *= 1;
                }
            }

            // The first call allocates a buffer sized for this coordinate set. Later calls rewrite
            // it from position 0, so a later set must not be longer.
            if (vertexBuffer == null) {
                // Crop style 1 converts the region coordinates with circleVertexCoords before they
                // are buffered; any other style buffers them as they are.
                if (config.getCropStyle() == 1) {
                    vertexBuffer = GlBufferUtils.toFloatBuffer(TextureCoords.circleVertexCoords(coord));
                } else {
                    vertexBuffer = GlBufferUtils.toFloatBuffer(coord);
                }
            } else {
                ((Buffer) vertexBuffer).position(0);
                if (config.getCropStyle() == 1) {
                    ((Buffer) vertexBuffer.put(TextureCoords.circleVertexCoords(coord))).position(0);
                } else {
                    ((Buffer) vertexBuffer.put(coord)).position(0);
                }
            }
        }
    }

    public void adjustLayout(int w, int h) {
        if (layerGroup != null) {
            // Sizes are scaled as in updateSize's else branch, but they go to reposition instead
            // of resize.
            layerGroup.reposition((int) (w * scale[0]), (int) (h * scale[1]));
        }
    }

    // 获取贴纸的region数据
    public Regions.Region getConfig() {
        return config;
    }

    public void setConfig(Regions.Region config) {
        this.config = config;
    }

    // 判断是否可用
    public boolean isReady() {
        // Needs a layer group that has a primary, plus a region config, so it is false after
        // release.
        return layerGroup != null && layerGroup.hasPrimary() && config != null;
    }

    public void release() {
        // After release, setConfig must be called again before updateSize, which reads config
        // without a null check.
        config = null;
        if (vertexBuffer != null) {
            ((Buffer) vertexBuffer).clear();
            vertexBuffer = null;
        }
        if (layerGroup != null) {
            layerGroup.release();
            layerGroup = null;
        }
        if (texCoordBuffer != null) {
            ((Buffer) texCoordBuffer).clear();
            texCoordBuffer = null;
        }
    }

}
