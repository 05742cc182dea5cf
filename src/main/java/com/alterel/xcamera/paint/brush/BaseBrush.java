/*
 * Abstract base for brushes built on a FilterGroup. Callers feed touch events through touchDown,
 * touchMove and touchUp, set the look with setStroke and setStrokeWidth, and call drawBrush each
 * frame, after which getTextureId returns the texture holding the brush layer. Subclasses create
 * an OffscreenFramebuffer on demand through initFilter; it is resized when the output size changes
 * and released on destroy. finishStroke turns the current stroke into StrokeData, and
 * loadStrokeData replays one.
 */
package com.alterel.xcamera.paint.brush;

import com.alterel.xcamera.filter.FilterGroup;
import com.alterel.xcamera.filter.OffscreenFramebuffer;
import com.alterel.xcamera.paint.model.Stroke;
import com.alterel.xcamera.paint.model.StrokeData;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.b.MvpTransform;

/**
 * 画笔类
 */
public abstract class BaseBrush extends FilterGroup {


    public abstract boolean touchDown(float x, float y);

    public abstract boolean touchMove(float x, float y);

    public abstract boolean touchUp(float x, float y);

    /**
     * Offscreen target shared by subclasses. It is null until initFilter runs and null again after
     * onDestroy.
     */
    protected OffscreenFramebuffer filter;

    /**
     * Returns -1 until a subclass stores a texture in textureId, which the shown subclasses do in
     * drawBrush.
     */
    public int getTextureId(){
        return textureId;
    }

    /**
     * 设置画笔粗细
     *
     * @param width width
     */
    public abstract void setStrokeWidth(float width);

    /**
     * drawBrush
     * 类似FilterGroup draw的作用，但实际为道具层，透明背景，仅包含涂抹色信息
     * @param viewWidth viewWidth
     * @param inputTexture inputTexture
     * @param vertexBuffer vertexBuffer
     * @param texBuffer texBuffer
     * @param transformMatrix transformMatrix
     */
    public abstract void drawBrush(int viewWidth, int inputTexture, FloatBuffer vertexBuffer,
                                   FloatBuffer texBuffer, MvpTransform transformMatrix);

    /**
     * 设置当前笔属性
     *
     * @param stroke stroke
     */
    public abstract void setStroke(Stroke stroke);

    /**
     * loadStrokeData
     *
     * @param strokeData strokeData
     */
    public abstract void loadStrokeData(StrokeData strokeData);

    /**
     * 结束一次操作，返回当前笔属性
     *
     * @return StrokeData
     */
    public abstract StrokeData finishStroke();

    public void reset() {
    }

    protected Stroke stroke;
    /**
     * Width before scaling; subclasses multiply it by scale when they apply it to a paint.
     */
    protected float strokeWidth = 20;

    protected int textureId = -1; // 输出的颜色图
    protected float scale = 1.0f;


    /**
     * Creates the framebuffer only once. Later calls keep the existing one, and
     * onOutputSizeChanged keeps its size current.
     */
    protected void initFilter() {
        if (filter == null) {
            filter = new OffscreenFramebuffer();
            filter.setClearColor(F,G,H);
            filter.setSize(z, A);
        }
    }

    @Override
    public void onOutputSizeChanged(final int width, final int height) {
        super.onOutputSizeChanged(width, height);
        // Before initFilter has run there is no framebuffer to resize, so the guard skips the
        // call.
        if (filter != null) {
            filter.setSize(width,height);
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        if (filter!=null) {
            // Nulling the field after release lets initFilter build a fresh framebuffer if the
            // brush is used again.
            filter.release();
            filter = null;
        }
    }


    /**
     * Only records the scale; width and height are ignored here, but BaseDrawer's override uses
     * them.
     */
    public void updateScale(int width, int height, float scale){
        this.scale = scale;
    }

}
