/*
 * Holds texture and vertex coordinate arrays by reference, without copying, so later changes to
 * the caller's arrays show through.
 */
package com.alterel.xcamera.effect.render;

// 原始的坐标信息
public class CoordPair {
    // 纹理顶点
    private float[] texCoords;
    // 着色器顶点
    private float[] vertexCoords;

    public float[] getTexCoords() {
        return texCoords;
    }

    public float[] getVertexCoords() {
        return vertexCoords;
    }

    public void setTexCoords(float[] texCoords) {
        this.texCoords = texCoords;
    }

    public void setVertexCoords(float[] vertexCoords) {
        this.vertexCoords = vertexCoords;
    }
}
