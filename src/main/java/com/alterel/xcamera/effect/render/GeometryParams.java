/*
 * Mutable holder for one geometry setup: texture and vertex coordinate arrays kept by reference,
 * an int type and orientation, and an enabled flag.
 */
package com.alterel.xcamera.effect.render;

public class GeometryParams {
    public float[] getTexCoords() {
        return texCoords;
    }

    public float[] getVertices() {
        return vertices;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    // 纹理坐标
    private float[] texCoords;
    // 顶点坐标
    private float[] vertices;

    public void setTexCoords(float[] texCoords) {
        this.texCoords = texCoords;
    }

    public void setVertices(float[] vertices) {
        this.vertices = vertices;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    // 参数类型
    private int type;
    private int orientation;
    /**
     * Starts false, so a new instance counts as disabled until setEnabled(true) is called.
     */
    private boolean enabled = false;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

}
