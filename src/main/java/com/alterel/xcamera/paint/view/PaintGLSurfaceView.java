/*
 * Hosts the paint canvas: a GLSurfaceView that renders on demand through PaintRenderer and feeds
 * touch input to a PaintFilterGroup brush engine. setImageBitmap must run first; it sizes the view
 * to fit the screen, loads the image and selects the default mosaic brush, and until then
 * setPaintItem does nothing. Touches are ignored until the renderer reports a drawn frame. Engine
 * results (undo and redo completion, history state, exported bitmaps) arrive through listeners and
 * are re-posted to the view's UI thread before reaching the caller's listeners.
 */
package com.alterel.xcamera.paint.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.alterel.mastercamera.R;
import com.alterel.xcamera.paint.PaintRenderer;
import com.alterel.xcamera.paint.gpu.PaintFilterGroup;
import com.alterel.xcamera.paint.model.MosaicBrush;
import com.alterel.xcamera.paint.model.Stroke;
import com.alterel.xcamera.util2.ScreenUtils;

import java.util.HashMap;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

public class PaintGLSurfaceView extends GLSurfaceView {

    /**
     * Starting brush size, pushed to the engine in initBrushEngine and again on every
     * setStrokeWidth.
     */
    private float strokeWidth = 30;
    /**
     * True from touch down until endStroke runs; it keeps endStroke from repeating and blocks
     * setPaintItem mid-stroke.
     */
    private boolean drawing = false;
    /**
     * Set by undo when it hands work to the engine and cleared on the UI thread when completion is
     * posted back; while it is set, further undo calls are rejected.
     */
    private boolean processing = false;
    /**
     * Becomes true in setImageBitmap just before the default brush is applied, which is what lets
     * that first setPaintItem through.
     */
    private boolean imageLoaded = false;
    private PaintFilterGroup brushEngine;
    private PaintRenderer renderer;
    /**
     * When non-null, onMeasure uses its two values as exact measurements instead of the parent's
     * specs.
     */
    private GPUImageView.c forcedSize;
    private FinishUndoRedoListener finishUndoRedoListener;
    private UndoRedoStateListener undoRedoStateListener;

    /**
     * Turns true on the UI thread once the renderer reports a drawn frame; onTouchEvent drops all
     * input until then.
     */
    private boolean surfaceReady;

    /**
     * Last touch position seen by onTouchEvent, reused by onPause to close an open stroke where it
     * stopped.
     */
    private float lastTouchX;
    private float lastTouchY;

    private InitFinishListener initFinishListener;

    public PaintGLSurfaceView(Context context) {
        super(context);
        initView(context);
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(float width) {
        this.strokeWidth = width;
        if (brushEngine != null) {
            brushEngine.setBrushSize(strokeWidth);
        }
    }

    public boolean isProcessing() {
        return processing;
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
        // Closes any stroke in progress at the last touch point, so pausing mid-drag does not
        // leave the engine without a touch up; endStroke does nothing when no stroke is open.
        endStroke(lastTouchX, lastTouchY);
    }

    public void clearPaint() {
        if(renderer != null) {
            // The clear is handed to the renderer's runOnDrawEnd queue rather than called here,
            // and requestRender follows because in RENDERMODE_WHEN_DIRTY nothing is drawn until a
            // render is requested.
            renderer.runOnDrawEnd(new Runnable() {
                @Override
                public void run() {
                    brushEngine.clear();
                }
            });
        }
        requestRender();
    }

    private void initView(Context context) {
        // The engine must exist before the renderer, which receives it in its constructor.
        initBrushEngine();
        renderer = new PaintRenderer(brushEngine);
        // OpenGL ES 2.0 with 8-bit RGBA and no depth or stencil buffer, matching the RGBA_8888
        // surface format; GLSurfaceView requires these calls before setRenderer.
        setEGLContextClientVersion(2);
        setEGLConfigChooser(8, 8, 8, 8, 0, 0);
        getHolder().setFormat(PixelFormat.RGBA_8888);
        setRenderer(renderer);
        // setRenderMode only works after setRenderer; WHEN_DIRTY draws a frame only on
        // requestRender, which is why the touch, clear, brush and export paths each call it.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        renderer.setFrameDrawnListener(new PaintRenderer.FrameDrawnListener() {
            @Override
            public void onFrameDrawn() {
                // Posting moves the surfaceReady write and the init callback onto the view's UI
                // thread, where onTouchEvent reads the flag.
                PaintGLSurfaceView.this.post(new Runnable() {
                    @Override
                    public void run() {
                        surfaceReady = true;
                        if(PaintGLSurfaceView.this.initFinishListener != null){
                            PaintGLSurfaceView.this.initFinishListener.onInitFinished();
                        }
                    }
                });
            }
        });
        renderer.setBackgroundColor(255, 255, 255);
    }

    private void initBrushEngine() {
        // The engine is built once, and the listeners registered here forward results through
        // post, so caller listeners always run on the UI thread.
        if (brushEngine == null) {
            brushEngine = new PaintFilterGroup();
            brushEngine.setBrushSize(strokeWidth);
            brushEngine.setHistoryListener(new UndoRedoStateListener() {
                @Override
                public void onUndoRedoStateChanged(final boolean canUndo, final boolean canRedo) {
                    // The listener is checked before posting, so a state change that arrives while
                    // no listener is set is dropped rather than delivered later.
                    if (undoRedoStateListener != null) {
                        PaintGLSurfaceView.this.post(new Runnable() {
                            @Override
                            public void run() {
                                undoRedoStateListener.onUndoRedoStateChanged(canUndo, canRedo);
                            }
                        });
                    }
                }
            });
            brushEngine.setStateListener(new FinishUndoRedoListener() {
                @Override
                public void onUndoFinished(final boolean status) {
                    if (finishUndoRedoListener != null) {
                        PaintGLSurfaceView.this.post(new Runnable() {
                            @Override
                            public void run() {
                                // processing is cleared before the caller's listener runs, so that
                                // listener may start the next undo; both steps happen only when a
                                // finish listener is set.
                                processing = false;
                                finishUndoRedoListener.onUndoFinished(status);
                            }
                        });
                    }
                }

                @Override
                public void onRedoFinished(final boolean status) {
                    if (finishUndoRedoListener != null) {
                        PaintGLSurfaceView.this.post(new Runnable() {
                            @Override
                            public void run() {
                                processing = false;
                                finishUndoRedoListener.onRedoFinished(status);
                            }
                        });
                    }
                }
            });
        }
    }

    public void setFinishUndoRedoListener(FinishUndoRedoListener listener) {
        this.finishUndoRedoListener = listener;
    }

    public void setUndoRedoStateListener(UndoRedoStateListener listener) {
        this.undoRedoStateListener = listener;
    }

    public void setOnInitFinishListener(InitFinishListener listener){
        this.initFinishListener = listener;
    }

    public void setImageBitmap(Bitmap bitmap) {
        // The area to fit is the default display's full size, not the view's current size.
        Display display = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        ScreenUtils.FitSize fitSize = calcFitSize(display.getWidth(), display.getHeight(), bitmap.getWidth(), bitmap.getHeight());

        // The third argument is image pixels per view pixel: a 3000x4000 image on a 1080x1920
        // screen fits to 1080x1440, giving 3000/1080, about 2.78.
        brushEngine.setCanvasSize(bitmap.getWidth(), bitmap.getHeight(), bitmap.getWidth() * 1.0f / fitSize.width);
        renderer.setMaxSize(bitmap.getWidth());
        renderer.setImage(bitmap, false);
        setSurfaceSize(fitSize.width, fitSize.height);
        // imageLoaded must be true before applyDefaultPaintItem, since setPaintItem ignores
        // strokes until an image is loaded.
        imageLoaded = true;

        applyDefaultPaintItem();

        requestRender();
    }

    /**
     * Takes the smaller of the height and width scale factors so both sides fit, then rounds each
     * scaled side. For a 1080x1920 screen and a 3000x4000 image the factors are 0.48 and 0.36, so
     * 0.36 wins and the result is 1080x1440; a small image is scaled up the same way.
     */
    public ScreenUtils.FitSize calcFitSize(int screenWidth, int screenHeight, int imageWidth, int imageHeight){
        // 等比缩放，使图片完整放入屏幕
        float ratio = Math.min(screenHeight * 1.0f / imageHeight, screenWidth * 1.0f / imageWidth);

        int width = Math.round(imageWidth * ratio);
        int height = Math.round(imageHeight * ratio);

        return new ScreenUtils.FitSize(width, height);
    }

    private void applyDefaultPaintItem(){
        // Builds the same stroke as PaintPresets.createMosaicPreset makes for mosaic_grid, so the
        // default brush matches the first preset.
        Stroke defaultStroke = new Stroke();
        defaultStroke.setColor(2);
        defaultStroke.setLabel("mosaic_grid");
        defaultStroke.setThickness(R.drawable.paint_mosaic_grid);

        MosaicBrush mosaicBrush = new MosaicBrush();
        mosaicBrush.setValue(0);
        defaultStroke.setStyle(mosaicBrush);
        setPaintItem(defaultStroke);
    }

    public void setSurfaceSize(int width, int height) {
        // Nothing changes when the size already matches the current layout, which leaves any
        // earlier forcedSize in place.
        if (width != getWidth() || height != getHeight()) {
            forcedSize = new GPUImageView.c(width, height);

            // requestLayout is posted so it runs on the UI thread, where the next measure pass
            // picks up forcedSize.
            post(new Runnable() {
                @Override
                public void run() {
                    requestLayout();
                }
            });
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A stored size overrides the parent's constraints: both dimensions are measured as
        // EXACTLY the forced values, which keeps the surface at the fitted image size.
        if (forcedSize != null) {
            super.onMeasure(MeasureSpec.makeMeasureSpec(forcedSize.a, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(forcedSize.b, MeasureSpec.EXACTLY));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void setPaintItem(Stroke stroke) {
        // Brush changes are ignored before an image is loaded and while a stroke is in progress,
        // so one stroke never switches brushes midway.
        if(imageLoaded && !isDrawing()){
            brushEngine.addConfig(stroke);
            this.requestRender();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false means the view does not consume the gesture, so Android stops sending it
        // the rest of that gesture's events.
        if (!surfaceReady) {
            return false;
        }
        int pointerIndex = event.getActionIndex();
        int id = event.getPointerId(pointerIndex);
        // Masking removes the pointer index bits, so pointer down and up actions of extra fingers
        // match no case and are ignored.
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        lastTouchX = event.getX();
        lastTouchY = event.getY();
        switch (action) {
            // Only pointer id 0 starts or extends a stroke, and the coordinates come from getX and
            // getY, which read the first pointer.
            case MotionEvent.ACTION_DOWN:
                if (id == 0) {
                    startStroke(lastTouchX, lastTouchY);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (id == 0) {
                    continueStroke(lastTouchX, lastTouchY);
                }
                break;
            // UP and CANCEL close the stroke whatever the pointer id.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                endStroke(lastTouchX, lastTouchY);
                break;
        }
        return true;
    }

    private void startStroke(float x, float y) {
        drawing = true;
        brushEngine.onTouchDown(x, y);
        this.requestRender();
    }

    private void continueStroke(float x, float y) {
        drawing = true;
        brushEngine.onTouchMove(x, y);
        this.requestRender();
    }

    private void endStroke(float x, float y) {
        // The drawing check makes repeated ends harmless: onPause after a finished stroke, or
        // CANCEL after UP, sends no second touch up to the engine.
        if (drawing) {
            if (brushEngine != null) {
                brushEngine.onTouchUp(x, y);
                this.requestRender();
            }
            drawing = false;
        }
    }

    public boolean isDrawing() {
        return drawing;
    }

    public boolean canUndo() {
        return brushEngine.canUndo();
    }

    public void undo() {
        // Undo proceeds only when none is in flight and the engine has history; otherwise the
        // finish listener gets false at once, on the calling thread rather than through post.
        if (!processing) {
            if (canUndo()) {
                processing = true;
                brushEngine.undo();
                this.requestRender();
                return;
            }
        }
        if (finishUndoRedoListener != null) {
            finishUndoRedoListener.onUndoFinished(false);
        }
    }

    public void requestBitmap(final BitmapCallback callback) {
        // A null callback skips the request entirely; the engine's bitmap is posted to the UI
        // thread before the caller sees it, and requestRender follows because this view only draws
        // when asked.
        if (callback != null) {
            brushEngine.requestBitmap(new PaintFilterGroup.BitmapCallback() {
                @Override
                public void onBitmapReady(final Bitmap bitmap) {

                    PaintGLSurfaceView.this.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onBitmapReady(bitmap);
                            }
                        }
                    });
                }
            });
            this.requestRender();
        }
    }

    public HashMap<String, Integer> getBrushCounts() {
        // Returns the engine's per-key record counts, or null when there is no engine.
        return brushEngine != null ? brushEngine.getRecordCounts() : null;
    }

    public PaintGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * status is false when undo rejects the call because another undo is running or nothing can be
     * undone; otherwise it is whatever the engine reports.
     */
    public static abstract interface FinishUndoRedoListener {
        void onUndoFinished(boolean status);

        void onRedoFinished(boolean status);
    }

    /**
     * Called on the UI thread with whether the engine can currently undo and redo.
     */
    public static abstract interface UndoRedoStateListener {
        void onUndoRedoStateChanged(boolean canUndo, boolean canRedo);
    }

    /**
     * Receives the exported bitmap on the UI thread.
     */
    public static abstract interface BitmapCallback {
        void onBitmapReady(Bitmap bitmap);
    }

    /**
     * Fires on the UI thread after the renderer reports a drawn frame, the point from which
     * touches are accepted.
     */
    public interface InitFinishListener{
        void onInitFinished();
    }
}
