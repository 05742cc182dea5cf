/*
 * Brush base that rasterises touch input on the CPU. Touch points, multiplied by scale, build an
 * android Path that is stroked with a round-capped Paint into an ARGB bitmap, and each change
 * leads to an upload of that bitmap into the GL texture outputTexture. The upload Runnable is
 * built inside a task handed to a(...) and kept in pendingTasks; drawBrush runs at most one per
 * call. updateScale must run before any touch or load call, because it creates paint, path, bitmap
 * and canvas. finishStroke snapshots the path into StrokeData, and loadStrokeData redraws such a
 * snapshot directly.
 */
package com.alterel.xcamera.paint.brush;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.opengl.GLES20;

import java.nio.FloatBuffer;
import java.util.ArrayList;

import com.alterel.xcamera.paint.model.Stroke;
import com.alterel.xcamera.paint.model.StrokeData;
import jp.co.cyberagent.android.gpuimage.OpenGlUtils;
import jp.co.cyberagent.android.gpuimage.b.MvpTransform;

public abstract class BaseDrawer extends BaseBrush{
    protected Path path; // 当前笔路径
    protected Paint paint; //basePaint
    protected Bitmap bitmap;
    protected Canvas canvas;
    protected int color;

    protected boolean drawing = false;
    /**
     * -1 means there is no previous point. touchUp resets both coordinates to -1.
     */
    protected float lastX = -1; // 上一个笔坐标
    protected float lastY = -1;

    protected int outputTexture = -1; // 输出的颜色图
    /**
     * After scheduleUpload's clear-and-add, this list holds at most one upload task.
     */
    protected ArrayList<Runnable> pendingTasks = new ArrayList<Runnable>();

    /**
     * Returns true when either coordinate is still -1 and fills that coordinate from the new
     * point. Example: after touchUp sets (-1,-1), touchMove(30,40) stores (30,40) and returns
     * true, so the stroke restarts there instead of joining the old point.
     */
    protected boolean checkFirstPoint(float x, float y) {
        boolean first = false;
        if (lastX == -1) {
            first = true;
            lastX = x;
        }
        if (lastY == -1) {
            first = true;
            lastY = y;
        }
        return first;
    }

    protected void setLastPoint(float x, float y) {
        lastX = x;
        lastY = y;
    }

    /**
     * Euclidean distance in unscaled touch units; from (10,10) to (13,14) it is 5.
     */
    protected float distanceFromLast(float x, float y) {
        return (float) Math.sqrt((x - lastX) * (x - lastX) + (y - lastY)
                * (y - lastY));
    }

    /**
     * Paint and path are created only once. The stroke width is reapplied on every call so that a
     * new scale takes effect, for example strokeWidth 20 at scale 1.5 gives a 30-pixel line. The
     * bitmap is recreated only when the view size differs.
     */
    private void initPaint(int vw, int vh, float scale) {
        super.updateScale(vw, vh, scale);
        if (paint == null) {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.STROKE);
            paint.setAntiAlias(true);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            // Rounds path corners with radius 10 so the polyline made of touch points looks
            // smooth.
            paint.setPathEffect(new CornerPathEffect(10));
            paint.setColor(color);
            path = new Path();
        }
        paint.setStrokeWidth(strokeWidth * scale);
        if (bitmap == null || bitmap.getWidth() != vw || bitmap.getHeight() != vh) {
            // A new canvas is needed because the old one still draws into the discarded bitmap.
            bitmap = Bitmap.createBitmap(vw, vh, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
        }
    }

    private void drawPathToBitmap() {
        canvas.setBitmap(bitmap);
        canvas.drawPath(path, paint);
    }

    /**
     * The bitmap is captured by reference, so the upload sends whatever the bitmap holds when
     * drawBrush runs the task, not its contents at scheduling time.
     */
    private void scheduleUpload(final Bitmap bitmap) {
        a(new Runnable() {
            @Override
            public void run() {
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        uploadBitmap(bitmap, false);
                    }
                };
                // Clearing first keeps only the newest upload, so several touch events between two
                // drawBrush calls cost one texture upload.
                pendingTasks.clear();
                pendingTasks.add(r);
            }
        });
    }

    private int bitmapWidth, bitmapHeight;
    /**
     * Tracks the last uploaded size. When the bitmap size changes, the old texture is deleted and
     * OpenGlUtils.a is handed -1 instead of a texture of the old size.
     */
    private void uploadBitmap(Bitmap bitmap, boolean recycled) {
        boolean size = bitmap.getWidth() != bitmapWidth || bitmap.getHeight() != bitmapHeight;
        if (size) {
            deleteTexture(outputTexture);
            outputTexture = -1;
            bitmapWidth = bitmap.getWidth();
            bitmapHeight = bitmap.getHeight();
        }

        if (outputTexture == -1) {
            outputTexture = OpenGlUtils.a(bitmap, outputTexture, recycled);
        } else {
            outputTexture = OpenGlUtils.a(bitmap, outputTexture, recycled);
        }
    }

    /**
     * -1 is the no-texture marker used throughout, so it is skipped.
     */
    protected void deleteTexture(int texture) {
        if (-1 != texture){
            GLES20.glDeleteTextures(1, new int[]{texture}, 0);
        }
    }

    @Override
    public void onOutputSizeChanged(final int width, final int height) {
        super.onOutputSizeChanged(width, height);
    }

    @Override
    public void onDestroy() {
        // Frees the CPU drawing objects, the pending upload and the uploaded texture. updateScale
        // recreates paint, path, bitmap and canvas before the brush can draw again.
        super.onDestroy();
        if (bitmap!=null) {
            bitmap.recycle();
            bitmap = null;
        }
        path = null;
        paint = null;
        canvas = null;
        pendingTasks.clear();
        deleteTexture(outputTexture);
        outputTexture = -1;
    }

    @Override
    public void setStroke(Stroke stroke) {
        // Each new stroke setting restarts pointCount, which finishStroke uses to flag the first
        // finished stroke.
        pointCount = 0;
        this.stroke = stroke;
    }

    protected int pointCount = 0;

    /**
     * Starts a fresh stroke: clears the bitmap to transparent, moves the path to the scaled point
     * and uploads the empty bitmap so the previous stroke disappears. drawing stays false until
     * the finger moves far enough.
     */
    @Override
    public boolean touchDown(float x, float y) {
        setLastPoint(x, y);
        drawing = false;
        bitmap.eraseColor(0);
        path.reset();
        path.moveTo(x * scale, y * scale);
        scheduleUpload(bitmap);
        return true;
    }

    // 画笔绘制临界值
    private static final float MIN_DRAW_STROKE = 5f;

    /**
     * Returns true only when something was drawn. lastX and lastY are not updated here, so the
     * threshold is measured from the touch-down point. Example: down at (0,0), then a move to
     * (3,0) is 3 units and draws nothing; a move to (6,0) is 6 units, which sets drawing and draws
     * a line from the origin.
     */
    @Override
    public boolean touchMove(float x, float y) {
        if (checkFirstPoint(x, y)) {
            drawing = false;
            bitmap.eraseColor(0);
            path.reset();
            path.moveTo(x * scale, y * scale);
            scheduleUpload(bitmap);
        } else if (drawing) {
            path.lineTo(x * scale, y * scale);
            drawPathToBitmap();
            scheduleUpload(bitmap);
            return true;
        } else {
            float distance = distanceFromLast(x, y);
            if (distance >= MIN_DRAW_STROKE) {
                drawing = true;
                path.lineTo(x * scale, y * scale);
                drawPathToBitmap();
                scheduleUpload(bitmap);
                return true;

            } else {
                // Below the threshold the unchanged bitmap is still scheduled for upload.
                scheduleUpload(bitmap);
                drawing = false;
            }
        }
        return false;

    }

    @Override
    public void updateScale(int width, int height, float scale){
        initPaint(width,height,scale);
    }
    /**
     * 画笔结束
     *
     * @param x point.x
     * @param y point.y
     */
    @Override
    public boolean touchUp(float x, float y) {
        // With no previous point, a move that arrives without a new touchDown restarts the path
        // through checkFirstPoint.
        setLastPoint(-1, -1);
        return true;
    }

    @Override
    public void setStrokeWidth(float width) {
        // Stored unscaled. It is applied now only if paint exists; otherwise initPaint applies it
        // later.
        strokeWidth = width;
        if (paint != null) {
            paint.setStrokeWidth(strokeWidth * scale);
        }
    }

    @Override
    public void drawBrush(int viewWidth, int texture, FloatBuffer vertexBuffer, FloatBuffer texBuffer, MvpTransform matrix){
        R();
        // Defaults the output to the input texture, so when a subclass renders nothing,
        // getTextureId returns the input unchanged.
        textureId = texture;
        // Runs at most one pending upload per call, before subclasses draw with outputTexture.
        if (!pendingTasks.isEmpty()) {
            Runnable task = pendingTasks.remove(0);
            if (task != null) {
                task.run();
            }
        }
    }



    @Override
    public StrokeData finishStroke() {
        StrokeData data = null;
        if (drawing) {
            pointCount++;
            data = new StrokeData();
            Path p = new Path();
            p.set(path);
            data.setStroke(stroke.copy());
            data.setPath(p);
            data.setWidth(strokeWidth);
            if (pointCount == 1)
                data.setErase(true);
        }
        return data;
    }

    /**
     * 直接绘制path到 bitmap然后更新
     *
     * @param strokeData data
     */
    @Override
    public void loadStrokeData(StrokeData strokeData) {
        // Unlike touch drawing, this uploads at once instead of through pendingTasks, so it needs
        // a current GL context. It also leaves the paint at the saved width until setStrokeWidth
        // or updateScale runs.
        Path p = strokeData.getPath();
        paint.setStrokeWidth(strokeData.getWidth() * scale);

        bitmap.eraseColor(0);
        canvas.setBitmap(bitmap);
        canvas.drawPath(p, paint);

        boolean size = bitmap.getWidth() != bitmapWidth || bitmap.getHeight() != bitmapHeight;
        if (size) {
            deleteTexture(outputTexture);
            outputTexture = -1;
            bitmapWidth = bitmap.getWidth();
            bitmapHeight = bitmap.getHeight();
        }

        if (outputTexture == -1) {
            outputTexture = OpenGlUtils.a(bitmap, outputTexture, false);
        } else {
            outputTexture = OpenGlUtils.a(bitmap, outputTexture, false);
        }
    }

}
