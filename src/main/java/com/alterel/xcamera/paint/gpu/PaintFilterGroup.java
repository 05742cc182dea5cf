/*
 * Keeps a painted canvas over the input image together with an undo history of strokes. Each
 * render pass in a(...) sends the input through passThroughFilter. Once a mainStep brush exists,
 * the pass either replays history after an undo, commits a finished stroke, captures a bitmap, or
 * draws the live stroke over historyTexture, and every branch ends by showing outputTexture
 * through finalFilter. Touch handlers feed mainStep directly, while mode, undoPending and
 * historyFull change through Runnables handed to a(...). Brushes come from PaintStepChain, and at
 * 11 held records the oldest is merged into baseTexture.
 */
package com.alterel.xcamera.paint.gpu;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.alterel.xcamera.filter.FilterGroup;
import com.alterel.xcamera.filter.OffscreenFilter;
import com.alterel.xcamera.filter.OffscreenFramebuffer;
import com.alterel.xcamera.paint.brush.BaseBrush;
import com.alterel.xcamera.paint.filter.chain.PaintStepChain;
import com.alterel.xcamera.paint.model.Stroke;
import com.alterel.xcamera.paint.model.StrokeData;
import com.alterel.xcamera.paint.view.PaintGLSurfaceView;
import com.alterel.xcamera.util2.GlBufferUtils;
import com.alterel.xcamera.util2.Logger;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.LinkedList;

import jp.co.cyberagent.android.gpuimage.Rotation;
import jp.co.cyberagent.android.gpuimage.b.MvpTransform;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class PaintFilterGroup extends FilterGroup {

    /**
     * These are the values of mode: onTouchMove queues DRAWING, onTouchUp queues STROKE_END, the
     * render pass turns STROKE_END into PROCESSING while committing, and undo and requestBitmap
     * queue IDLE.
     */
    private static int MODE_IDLE = 0;
    private static int MODE_DRAWING = 1;
    private static int MODE_STROKE_END = 2;
    private static int MODE_PROCESSING = 3;

    /**
     * Receives the canvas read back on a later pass after requestBitmap; the bitmap is null if
     * Bitmap.createBitmap failed.
     */
    public interface BitmapCallback {
        void onBitmapReady(Bitmap bitmap);
    }

    // 保存已应用的记录
    private LinkedList<StrokeData> appliedRecords = new LinkedList<>();

    // 保存撤销的记录
    private LinkedList<StrokeData> undoneRecords = new LinkedList<>();

    /**
     * Brush driven by touch events and drawn live; it is replaced through setMainStep.
     */
    private BaseBrush mainStep;
    /**
     * Brush that redraws stored records during undo replay and history trimming.
     */
    private BaseBrush recordStep;

    // pass-through filter that renders the input first
    private OffscreenFilter passThroughFilter;

    // copies textures into the offscreen buffers and to the output
    private GPUImageFilter finalFilter;

    // holds the current output
    private OffscreenFramebuffer primaryBuffer;
    // holds the history texture
    private OffscreenFramebuffer secondaryBuffer;
    // holds the base texture once the oldest record is merged in
    private OffscreenFramebuffer trimBuffer;
    /**
     * Receives each replayed record in renderHistory, so the next record draws over it.
     */
    private OffscreenFramebuffer strokeBuffer;

    /**
     * outputTexture is what drawOutput shows, historyTexture is the committed canvas, baseTexture
     * lies beneath every held record, and strokeTexture is the running replay result. -1 means
     * unset; the first pass with a mainStep seeds the first three.
     */
    private int outputTexture = -1;
    private int historyTexture = -1;
    private int baseTexture = -1;
    private int strokeTexture = -1;

    /**
     * Held until a render pass answers it, then cleared, so each request gets one callback.
     */
    private BitmapCallback pendingBitmapCallback;

    private PaintGLSurfaceView.FinishUndoRedoListener stateListener;
    private PaintGLSurfaceView.UndoRedoStateListener historyListener;

    /**
     * These are set by setCanvasSize and passed with scale to updateScale whenever a brush is
     * prepared.
     */
    private int viewWidth;
    private int viewHeight;
    private float scale = 1;

    /**
     * Set by a task queued in undo; the next pass with a mainStep clears it and replays the
     * history.
     */
    private boolean undoPending;

    /**
     * Set when onTouchUp sees 11 records; the next stroke-end pass clears it and merges the oldest
     * record into baseTexture.
     */
    private boolean historyFull;

    /**
     * Built in a(). It is used for every offscreen copy and for drawOutput; the pass-through draw
     * and captureBitmap use other buffers.
     */
    private FloatBuffer flippedTextureBuffer;

    private int mode = MODE_IDLE;

    /**
     * Width given to brushes made by addConfig; replayed records use their own width.
     */
    private float brushSize;

    // 记录笔类型统计的map，label和count
    private HashMap<String, Integer> recordCounts = new HashMap<>();

    /**
     * Returns the live map keyed by stroke label, so callers see later changes made by onTouchUp,
     * undo and clear.
     */
    public HashMap<String, Integer> getRecordCounts() {
        return recordCounts;
    }

    /**
     * Returns false for a null config or when no handler matches. True means the brush was
     * prepared and its install was queued; a stroke of the same kind reuses mainStep.
     */
    public boolean addConfig(final Stroke config) {
        if (config == null) {
            Logger.log("PaintFilterGroup", "config cannot be null.");
            return false;
        }
        final BaseBrush step = PaintStepChain.dispatch(config, mainStep);
        if (step != null) {
            step.setStrokeWidth(brushSize);
            step.updateScale(viewWidth, viewHeight, scale);
            step.setStroke(config);
            setMainStep(step);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Readies recordStep for one stored stroke. It uses the same dispatch as addConfig, but the
     * width comes from the record and loadStrokeData replaces setStroke. It returns false for a
     * null record, a record with a null stroke, or an unmatched stroke.
     */
    public boolean addRecord(StrokeData record) {
        if (record == null) {
            return false;
        }
        Stroke config = record.getStroke();
        if (config == null) {
            return false;
        }

        final BaseBrush step = PaintStepChain.dispatch(config, recordStep);

        if (step != null) {
            step.setStrokeWidth(record.getWidth());
            step.updateScale(viewWidth, viewHeight, scale);
            step.loadStrokeData(record);
            // setRecordStep acts immediately rather than through a(...), so recordStep is current
            // before the caller's drawBrush that follows.
            setRecordStep(step);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Swaps the brush in place: the old one gets Q and leaves filters, and the new one gets P,
     * a(J, K, L), a(z, A) and b(D, E) before joining. Null, or a brush already in filters, changes
     * nothing.
     */
    public void setRecordStep(BaseBrush recordStep) {
        if (recordStep != null && !filters.contains(recordStep)) {
            if (this.recordStep != null) {
                this.recordStep.Q();
                filters.remove(this.recordStep);
                this.recordStep = null;
            }
            recordStep.P();
            recordStep.a(J, K, L);
            recordStep.a(z, A);
            recordStep.b(D, E);
            filters.add(recordStep);
            this.recordStep = recordStep;
        }
    }

    /**
     * Performs the same swap as setRecordStep, but inside a Runnable passed to a(...). The field
     * changes only when that task runs, so a second addConfig before then still dispatches against
     * the old brush.
     */
    public void setMainStep(final BaseBrush mainStep) {
        if(mainStep != null) {
            final Runnable task = new Runnable() {
                @Override
                public void run() {
                    if (!filters.contains(mainStep)) {
                        if (PaintFilterGroup.this.mainStep != null) {
                            PaintFilterGroup.this.mainStep.Q();
                            filters.remove(PaintFilterGroup.this.mainStep);
                            PaintFilterGroup.this.mainStep = null;
                        }
                        mainStep.P();
                        mainStep.a(J, K, L);
                        mainStep.a(z, A);
                        mainStep.b(D, E);
                        filters.add(mainStep);
                        PaintFilterGroup.this.mainStep = mainStep;
                    }
                }
            };
            a(task);
        }
    }

    /**
     * Both filters are added through queued tasks, so neither is in filters until those tasks run.
     */
    public PaintFilterGroup() {
        super();
        this.passThroughFilter = new OffscreenFilter();
        this.addPassThroughFilter(passThroughFilter);
        this.finalFilter = new GPUImageFilter();
        this.addSubFilter(finalFilter);
    }

    /**
     * Adds the filter through a queued task that skips it if filters already holds it; null is
     * ignored.
     */
    public void addPassThroughFilter(final OffscreenFilter passThroughFilter) {
        if(passThroughFilter != null) {
            final Runnable task = new Runnable() {
                @Override
                public void run() {
                    if (!filters.contains(passThroughFilter)) {
                        passThroughFilter.P();
                        passThroughFilter.a(J, K, L);
                        passThroughFilter.a(z, A);
                        passThroughFilter.b(D, E);
                        filters.add(passThroughFilter);
                    }
                }
            };
            a(task);
        }
    }

    @Override
    public void addSubFilter(final GPUImageFilter filter) {
        if (filter != null) {
            final Runnable task = new Runnable() {
                @Override
                public void run() {
                    if (!filters.contains(filter)) {
                        filter.P();
                        filter.a(J, K, L);
                        filter.a(z, A);
                        filter.b(D, E);
                        filters.add(filter);
                    }
                }
            };
            a(task);
        }
    }

    @Override
    public void b_() {
        super.b_();
    }

    @Override
    public void a() {
        super.a();
        flippedTextureBuffer = GlBufferUtils.toFloatBuffer(
                jp.co.cyberagent.android.gpuimage.util.TextureCoords.a(Rotation.NORMAL, false, true)
        );
    }

    @Override
    public void c_() {
        super.c_();
    }

    @Override
    public void d_() {
        super.d_();
    }


    /**
     * Each buffer field is nulled after release, so the matching ensure method builds a new buffer
     * if drawing resumes.
     */
    @Override
    public void b() {
        super.b();

        if (primaryBuffer != null) {
            primaryBuffer.release();
            primaryBuffer = null;
        }

        if (secondaryBuffer != null) {
            secondaryBuffer.release();
            secondaryBuffer = null;
        }

        if (strokeBuffer != null) {
            strokeBuffer.release();
            strokeBuffer = null;
        }

        if (trimBuffer != null) {
            trimBuffer.release();
            trimBuffer = null;
        }
    }

    /**
     * Only existing buffers are resized; buffers created later take z and A when they are created.
     */
    @Override
    public void a(final int width, final int height) {
        super.a(width, height);
        if (primaryBuffer != null) {
            primaryBuffer.setSize(width, height);
        }
        if (secondaryBuffer != null) {
            secondaryBuffer.setSize(width, height);
        }
        if (strokeBuffer != null) {
            strokeBuffer.setSize(width, height);
        }
        if (trimBuffer != null) {
            trimBuffer.setSize(width, height);
        }
    }

    @Override
    public void b(final int width, final int height) {
        super.b(width, height);
    }

    /**
     * Created on first use with clear color F, G, H and size z by A.
     */
    private void ensurePrimaryBuffer() {
        if (primaryBuffer == null) {
            primaryBuffer = new OffscreenFramebuffer();
            primaryBuffer.setClearColor(F, G, H);
            primaryBuffer.setSize(z, A);
        }
    }

    private void ensureSecondaryBuffer() {
        if (secondaryBuffer == null) {
            secondaryBuffer = new OffscreenFramebuffer();
            secondaryBuffer.setClearColor(F, G, H);
            secondaryBuffer.setSize(z, A);
        }
    }



    public void ensureStrokeBuffer() {
        if (strokeBuffer == null) {
            strokeBuffer = new OffscreenFramebuffer();
            strokeBuffer.setClearColor(F, G, H);
            strokeBuffer.setSize(z, A);
        }
    }

    public void ensureTrimBuffer() {
        if (trimBuffer == null) {
            trimBuffer = new OffscreenFramebuffer();
            trimBuffer.setClearColor(F, G, H);
            trimBuffer.setSize(z, A);
        }
    }


    /**
     * Only one branch runs per pass, in this priority: pending undo, stroke end, bitmap request,
     * then live drawing unless mode is PROCESSING. Typical stroke: moves set DRAWING, so each pass
     * draws mainStep over historyTexture into primaryBuffer; touch up sets STROKE_END, the next
     * pass commits through renderWithTrim and sets PROCESSING, and later passes redisplay
     * outputTexture until the next move.
     */
    @Override
    public void a(final int inputTexture, final FloatBuffer gpuVertexBuffer, final FloatBuffer gpuTextureBuffer, final MvpTransform uvMatrix) {

        R();

        // render input to the pass-through filter
        final int outputTexture = renderPassThrough(inputTexture, gpuVertexBuffer, gpuTextureBuffer, uvMatrix);

        if (mainStep == null) {
            this.outputTexture = outputTexture;
            drawOutput(gpuVertexBuffer, uvMatrix);
        } else {
            // Seeded once; afterwards baseTexture changes only when renderWithTrim merges a
            // record.
            if (baseTexture == -1) {
                baseTexture = outputTexture;
            }

            if (historyTexture == -1) {
                historyTexture = outputTexture;
            }

            if (this.outputTexture == -1) {
                this.outputTexture = outputTexture;
            }

            if (undoPending) {
                undoPending = false;
                renderHistory(outputTexture, gpuVertexBuffer, flippedTextureBuffer, uvMatrix);
                drawOutput(gpuVertexBuffer, uvMatrix);
            } else if (mode == MODE_STROKE_END) {
                mode = MODE_PROCESSING;
                renderWithTrim(outputTexture, gpuVertexBuffer, flippedTextureBuffer, uvMatrix);
                drawOutput(gpuVertexBuffer, uvMatrix);
            } else {
                // The capture reads this.outputTexture, the displayed canvas, rather than the
                // fresh pass-through output.
                if (pendingBitmapCallback != null) {
                    final Bitmap bitmap = captureBitmap(this.outputTexture, gpuVertexBuffer, uvMatrix, 0);
                    pendingBitmapCallback.onBitmapReady(bitmap);
                    pendingBitmapCallback = null;
                    drawOutput(gpuVertexBuffer, uvMatrix);
                } else {

                    // In PROCESSING, the output committed by renderWithTrim is shown again without
                    // redrawing the brush.
                    if (mode != MODE_PROCESSING) {
                        // drawing
                        // draw my main step
                        mainStep.drawBrush(outputTexture, historyTexture, gpuVertexBuffer, flippedTextureBuffer, uvMatrix);

                        ensurePrimaryBuffer();
                        primaryBuffer.clear();
                        finalFilter.a(mainStep.getTextureId(), gpuVertexBuffer, flippedTextureBuffer, uvMatrix);
                        this.outputTexture = primaryBuffer.getTexture();
                    }

                    drawOutput(gpuVertexBuffer, uvMatrix);
                }
            }
        }
    }

    private int renderPassThrough(final int inputTexture, final FloatBuffer gpuVertexBuffer, final FloatBuffer gpuTextureBuffer, final MvpTransform uvMatrix) {
        passThroughFilter.a(inputTexture, gpuVertexBuffer, gpuTextureBuffer, uvMatrix);
        return passThroughFilter.getOutputTexture();
    }

    private void drawOutput(final FloatBuffer gpuVertexBuffer, final MvpTransform uvMatrix) {
        if (z != D || A != E) {
            GLES20.glViewport(0, 0, D, E);
        }
        finalFilter.a(outputTexture, gpuVertexBuffer, flippedTextureBuffer, uvMatrix);
    }

    /**
     * Rebuilds the canvas from the held records, starting at replayIndex. With three records,
     * record 0 draws over baseTexture, record 1 draws over that result, and record 2 draws over
     * that. The last result becomes both outputTexture and historyTexture.
     */
    private void renderHistory(final int originTexture, final FloatBuffer gpuVertexBuffer, final FloatBuffer gpuTextureBuffer, final MvpTransform uvMatrix) {
        System.currentTimeMillis();
        // With no records left, the base canvas serves as both history and output.
        if (appliedRecords.size() == 0) {
            historyTexture = baseTexture;
            ensurePrimaryBuffer();
            primaryBuffer.clear();
            finalFilter.a(baseTexture, gpuVertexBuffer, gpuTextureBuffer, uvMatrix);
            outputTexture = primaryBuffer.getTexture();
            notifyListeners();
        } else {
            for (; replayIndex < appliedRecords.size(); ++replayIndex) {
                addRecord(appliedRecords.get(replayIndex));
                if (replayIndex == 0) {
                    strokeTexture = baseTexture;
                }
                recordStep.drawBrush(originTexture, strokeTexture, gpuVertexBuffer, gpuTextureBuffer, uvMatrix);
                ensureStrokeBuffer();
                strokeBuffer.clear();
                finalFilter.a(recordStep.getTextureId(), gpuVertexBuffer, gpuTextureBuffer, uvMatrix);
                strokeTexture = strokeBuffer.getTexture();
            }

            ensurePrimaryBuffer();
            primaryBuffer.clear();
            finalFilter.a(recordStep.getTextureId(), gpuVertexBuffer, gpuTextureBuffer, uvMatrix);
            outputTexture = primaryBuffer.getTexture();

            ensureSecondaryBuffer();
            secondaryBuffer.clear();
            finalFilter.a(recordStep.getTextureId(), gpuVertexBuffer, gpuTextureBuffer, uvMatrix);
            historyTexture = secondaryBuffer.getTexture();
            // strokeTexture is reset so a later replay starts from the base again.
            strokeTexture = baseTexture;
            notifyListeners();
        }
    }

    /**
     * Each one-shot flag fires its stateListener callback once and is cleared; historyListener
     * hears canUndo and canRedo on every call.
     */
    private void notifyListeners() {
        if (drawNotify) {
            drawNotify = false;
            if (stateListener != null) {
                stateListener.onRedoFinished(true);
            }
        }
        if (undoNotify) {
            undoNotify = false;
            if (stateListener != null) {
                stateListener.onUndoFinished(true);
            }
        }
        if (historyListener != null) {
            historyListener.onUndoRedoStateChanged(canUndo(), canRedo());
        }
    }

    /**
     * Commits the finished stroke: mainStep is drawn over historyTexture, and the result is copied
     * into primaryBuffer as output and into secondaryBuffer as the history the next stroke draws
     * over.
     */
    private void renderWithTrim(final int originTexture, final FloatBuffer gpuVertexBuffer, final FloatBuffer gpuTextureBuffer, final MvpTransform uvMatrix) {
        // drawing
        // draw my main step
        mainStep.drawBrush(originTexture, historyTexture, gpuVertexBuffer, gpuTextureBuffer, uvMatrix);
        ensurePrimaryBuffer();
        primaryBuffer.clear();
        finalFilter.a(mainStep.getTextureId(), gpuVertexBuffer, gpuTextureBuffer, uvMatrix);
        outputTexture = primaryBuffer.getTexture();

        ensureSecondaryBuffer();
        secondaryBuffer.clear();
        finalFilter.a(mainStep.getTextureId(), gpuVertexBuffer, gpuTextureBuffer, uvMatrix);
        historyTexture = secondaryBuffer.getTexture();

        // Bounds the history: the oldest record is removed and drawn over baseTexture into
        // trimBuffer, becoming part of the base, so 10 records remain and undo cannot go back past
        // it.
        if (historyFull) {
            historyFull = false;

            // merge the oldest record into the base texture
            addRecord(appliedRecords.pollFirst());
            appliedRecords.peekFirst().setErase(true);
            recordStep.drawBrush(originTexture, baseTexture, gpuVertexBuffer, gpuTextureBuffer, uvMatrix);
            ensureTrimBuffer();
            trimBuffer.clear();
            finalFilter.a(recordStep.getTextureId(), gpuVertexBuffer, gpuTextureBuffer, uvMatrix);
            baseTexture = trimBuffer.getTexture();


        }
    }


    /**
     * Touch events are ignored until a brush exists.
     */
    public void onTouchDown(final float x, final float y) {
        if (mainStep != null) {
            mainStep.touchDown(x, y);
        }
    }

    public void onTouchMove(final float x, final float y) {
        if (mainStep != null) {
            // Every move queues MODE_DRAWING, which lets live drawing resume after a commit left
            // the mode at PROCESSING.
            mainStep.touchMove(x, y);

            // update mode
            a(new Runnable() {
                @Override
                public void run() {
                    mode = MODE_DRAWING;
                }
            });
        }
    }

    /**
     * The record from finishStroke, if any, is appended and its label counted. Any touch up, even
     * one without a record, empties the redo list. The STROKE_END change is queued, while
     * historyListener is told at once.
     */
    public void onTouchUp(final float x, final float y) {
        if (mainStep != null) {
            mainStep.touchUp(x, y);
            StrokeData record = mainStep.finishStroke();
            if (record != null) {
                appliedRecords.offerLast(record);

                // 为了判断笔类型
                String lableType = record.getStroke().getLabel();
                if (recordCounts.containsKey(lableType)) {
                    recordCounts.put(lableType, recordCounts.get(lableType) + 1);
                } else {
                    recordCounts.put(lableType, 1);
                }
            }
            // A stroke, even one that produced no record, empties the redo list.
            undoneRecords.clear();

            // once finished, we switch to stroke-end mode
             if (appliedRecords.size() == 11) {
                // The list grows by at most one per touch up, so it hits exactly 11 before it can
                // exceed it.
                a(new Runnable() {
                    @Override
                    public void run() {
                        mode = MODE_STROKE_END;
                        historyFull = true;
                    }
                });
            } else {
                 a(new Runnable() {
                     @Override
                     public void run() {
                         mode = MODE_STROKE_END;
                     }
                 });
            }

            if (historyListener != null) {
                historyListener.onUndoRedoStateChanged(canUndo(), canRedo());
            }
        }
    }

    /**
     * Index of the next record renderHistory replays; undo resets it to 0, so every undo replays
     * all held records.
     */
    int replayIndex = 0;
    /**
     * Set by undo and consumed once by notifyListeners.
     */
    boolean undoNotify = false;
    boolean drawNotify = false;

    public boolean canRedo() {
        return undoneRecords.size() != 0;
    }

    public boolean canUndo() {
        return appliedRecords.size() != 0;
    }

    /**
     * Drops every stroke record, so nothing is left to undo or redo.
     */
    public void clear() {
        appliedRecords.clear();
        undoneRecords.clear();
        recordCounts.clear();
    }

    /**
     * Moves the newest record to the redo list, lowers its label count by one, queues a full
     * replay for the next pass, and resets mainStep at once.
     */
    public boolean undo() {
        undoNotify = true;
        StrokeData record = appliedRecords.pollLast();
        undoneRecords.offerLast(record);
        replayIndex = 0;
        // 为了统计笔类型
        recordCounts.put(record.getStroke().getLabel(), recordCounts.get(record.getStroke().getLabel()) - 1);

        a(new Runnable() {
            @Override
            public void run() {
                undoPending = true;
                mode = MODE_IDLE;
            }
        });
        mainStep.reset();
        return true;
    }


    /**
     * Clears a temporary framebuffer, draws outputTexture through finalFilter, and reads the
     * pixels back. Rotations 0 and 180 keep z by A; 90 and 270 swap the sides and use rotation
     * plus 180, so 90 gives 270. Returns null if the bitmap cannot be allocated.
     */
    private Bitmap captureBitmap(final int outputTexture, final FloatBuffer gpuVertexBuffer, final MvpTransform uvMatrix, final int rotation) {

        FloatBuffer flipTextureBuffer = null;
        int width = 0;
        int height = 0;

        if (rotation != 90 && rotation != 270) {
            // only buffer is flipped, width and height is the same.
            flipTextureBuffer = GlBufferUtils.toFloatBuffer(
                    jp.co.cyberagent.android.gpuimage.util.TextureCoords.a(rotation == 0 ? Rotation.NORMAL : Rotation.ROTATION_180, false, false)
            );
            width = z;
            height = A;

        } else {

            flipTextureBuffer = GlBufferUtils.toFloatBuffer(
                    jp.co.cyberagent.android.gpuimage.util.TextureCoords.a(Rotation.fromInt((rotation + 180) % 360), false, false)
            );
            width = A;
            height = z;

        }
        // we need to change buffer and viewport
        GLES20.glViewport(0, 0, width, height);
        final OffscreenFramebuffer tmpBuffer = new OffscreenFramebuffer();
        tmpBuffer.setClearColor(F, G, H);
        tmpBuffer.setSize(width, height);

        tmpBuffer.clear();

        finalFilter.a(outputTexture, gpuVertexBuffer, flipTextureBuffer, uvMatrix);

        // With GL_RGBA and GL_UNSIGNED_BYTE, each pixel is 4 bytes, which is one int, so width *
        // height ints hold the image.
        IntBuffer ib = IntBuffer.allocate(width * height);
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ib);
        Bitmap b = null;
        try {
            b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } catch (Exception ex) {

        } catch (OutOfMemoryError ie) {

        }

        if (b != null) {
            b.copyPixelsFromBuffer(ib);
        }

        tmpBuffer.getTexture();
        tmpBuffer.release();
        // restore the viewport to the output size
        GLES20.glViewport(0, 0, z, A);
        return b;
    }


    /**
     * Applies to the live brush at once and to brushes from later addConfig calls.
     */
    public void setBrushSize(final float size) {
        this.brushSize = size;
        if (mainStep != null) {
            mainStep.setStrokeWidth(size);
        }
    }

    /**
     * The callback is stored at once while the switch to IDLE is queued. Without a mainStep, the
     * callback stays pending.
     */
    public void requestBitmap(final BitmapCallback callback) {
        a(new Runnable() {
            @Override
            public void run() {
                mode = MODE_IDLE;
            }
        });
        this.pendingBitmapCallback = callback;
    }

    public void setStateListener(final PaintGLSurfaceView.FinishUndoRedoListener stateListener) {
        this.stateListener = stateListener;
    }


    public void setHistoryListener(final PaintGLSurfaceView.UndoRedoStateListener historyListener) {
        this.historyListener = historyListener;
    }

    /**
     * Only stored here; brushes take these values the next time addConfig or addRecord prepares
     * them.
     */
    public void setCanvasSize(final int canvasWidth, final int canvasHeight, final float scale) {
        this.viewWidth = canvasWidth;
        this.viewHeight = canvasHeight;
        this.scale = scale;
    }
}
