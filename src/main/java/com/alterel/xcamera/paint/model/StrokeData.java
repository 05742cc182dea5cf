/*
 * Plain holder for one finished stroke, filled by BaseDrawer.finishStroke and replayed by
 * loadStrokeData: the path in scaled coordinates, a copy of the stroke, the unscaled width and the
 * erase flag.
 */
package com.alterel.xcamera.paint.model;

import android.graphics.Path;

public class StrokeData {
    Path path;
    Stroke stroke;
    float width;
    /**
     * finishStroke sets this only when pointCount reaches 1; EraserBrush reads it to decide
     * whether to render its shape layer again.
     */
    boolean erase = false;  // 是否是笔的第一次Touch，只在eraser用
    public float getWidth() {
        return width;
    }
    public void setWidth(float width) {
        this.width = width;
    }
    public Path getPath() {
        return path;
    }
    public void setPath(Path path) {
        this.path = path;
    }
    public Stroke getStroke() {
        return stroke;
    }
    public void setStroke(Stroke stroke) {
        this.stroke = stroke;
    }

    public boolean isErase() {
        return erase;
    }

    public void setErase(boolean erase) {
        this.erase = erase;
    }

    public StrokeData() {

    }
}
