/*
 * EffectPipeline turns each frame's face landmarks into sticker grids through the converter set by
 * setPipeline, then runs the trigger processor to fill per-face states and hand them to listeners.
 * A sticker change from setConfig is queued and applied only at the start of the next setFaceData,
 * on the thread that calls it. The size, rotation and frame manager setters only store values that
 * the next convert call reads. Drawers read the converter's grids with getLayerLists and the
 * trigger states with getFaceStates.
 */
package com.alterel.xcamera.grid;

import android.text.TextUtils;

import com.alterel.xcamera.facedetect.FaceLandmarks;
import com.alterel.xcamera.effect.frame.FrameManager;
import com.alterel.xcamera.effect.render.GeometryParams;
import com.alterel.xcamera.effect.processor.ChannelValidator;
import com.alterel.xcamera.effect.processor.FilterProcessor;
import com.alterel.xcamera.effect.processor.ProcessorHolder;
import com.alterel.xcamera.effect.processor.ResultCallback;
import com.alterel.xcamera.sticker.Sticker;
import com.alterel.xcamera.effect.util.FaceUtils;
import com.alterel.xcamera.render.grid.GridConverter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.cyberagent.android.gpuimage.Rotation;

public class EffectPipeline {
    private GridConverter converter;

    /**
     * Four per-face trigger states, overwritten in place on each processed frame. getFaceStates
     * returns this same array, so a caller's reference sees later frames. With no processor it
     * keeps its last values.
     */
    private int[] resultArray = new int[4];

    public ProcessorHolder processorHolder = new ProcessorHolder();

    /**
     * Copy-on-write lets a listener be added or removed while notifyCallbacks is iterating.
     */
    private List<ResultCallback> callbacks = new CopyOnWriteArrayList<>();

    public void resume() {

    }

    public void pause() {

    }

    /**
     * Clears only the processor and the listeners. The converter and any queued sticker change
     * stay.
     */
    public void release() {
        if (processorHolder != null) {
            processorHolder.setProcessor((FilterProcessor) null);
        }
        callbacks.clear();
    }

    private final Queue<Runnable> pending = new LinkedList<>();

    private Sticker sticker;
    private FrameManager frameManager;
    private int textureWidth;
    private int textureHeight;
    private Rotation rotation;
    private int viewWidth;
    private int viewHeight;

    public void setFaceData(int faceCount, FaceLandmarks[] landmarks) {
        // Queued sticker changes run first, so this frame is converted with the newest sticker and
        // processor.
        runPending(pending);
        if (converter != null) {
            converter.convert(landmarks, sticker, frameManager, textureWidth, textureHeight, rotation, viewWidth, viewHeight);
        }

        if (processorHolder != null && processorHolder.getProcessor() != null) {
            // Only the first four entries of the processor's result are copied, so the result must
            // hold at least four.
            System.arraycopy(processorHolder.process(landmarks), 0, resultArray, 0, 4);
            notifyCallbacks(resultArray);
        }
    }

    private void runPending(final Queue<Runnable> queue) {
        // Locks on the same queue as enqueue, so a change added from another thread during the
        // drain is either run now or kept for the next frame.
        synchronized (queue) {
            while (!queue.isEmpty()) {
                queue.poll().run();
            }
        }
    }

    private void notifyCallbacks(int[] triggers) {
        for (ResultCallback callback : callbacks) {
            callback.onResult(processorHolder.getProcessor(), triggers);
        }
    }

    public GridConverter getPipeline() {
        return converter;
    }

    public void setPipeline(GridConverter converter) {
        this.converter = converter;
    }

    public void setFaceIndex(int offset) {
        if (converter != null) {
            converter.setOffset(offset);
        }
    }

    public void setFrameSize(int width, int height) {
        this.textureWidth = width;
        this.textureHeight = height;
    }

    public void setOutputSize(int viewWidth, int viewHeight) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
    }

    public void setRotation(Rotation rotation) {
        this.rotation = rotation;
    }

    public void setFrameManager(FrameManager frameManager) {
        this.frameManager = frameManager;
    }

    private void enqueue(Runnable runnable) {
        synchronized (pending) {
            pending.add(runnable);
        }
    }

    /**
     * Nothing changes yet. Until the next setFaceData, getProcessorType and the grids still
     * reflect the previous sticker.
     */
    public void setConfig(final Sticker sticker, final FrameManager frameManager) {
        enqueue(new Runnable() {
            @Override
            public void run() {
                EffectPipeline.this.sticker = sticker;
                EffectPipeline.this.frameManager = frameManager;
                applySticker(EffectPipeline.this.sticker);
            }
        });
    }

    public ArrayList<GeometryParams>[] getLayerLists() {
        if (converter != null) {
            return converter.getGrids();
        }
        return null;
    }

    public int[] getFaceStates() {
        return resultArray;
    }

    private void applySticker(Sticker sticker) {
        // Only stickers with secondary frames get a trigger processor. Any other sticker clears
        // it, so setFaceData then skips processing and stops notifying listeners.
        if (FaceUtils.hasSecondaryFrames(sticker)) {
            applyEffect(sticker.getTrigger().getEvent());
        } else {
            applyProcessor(null);
        }
    }

    public void addListener(ResultCallback callback) {
        if (callbacks != null && callback != null) {
            if (!callbacks.contains(callback)) {
                callbacks.add(callback);
            }
        }
    }

    public void removeListener(ResultCallback callback) {
        if (callbacks != null && callback != null) {
            callbacks.remove(callback);
        }
    }

    private void applyEffect(String effect) {
        if (TextUtils.isEmpty(effect)) {
            applyProcessor(null);
        } else {
            // Event "a" selects ChannelValidator. An empty or unknown event clears the processor.
            switch (effect) {
                case "a":
                    applyProcessor(new ChannelValidator());
                    break;
                default:
                    applyProcessor(null);
                    break;
            }
        }
    }

    private void applyProcessor(FilterProcessor processor) {
        if (processorHolder != null) {
            processorHolder.setProcessor(processor);
        }
    }

    public int getProcessorType() {
        return processorHolder != null ? processorHolder.getProcessorType() : -1;
    }

    /**
     * Clears only the converter's state. The processor, listeners and stored sizes are kept.
     */
    public void clear() {
        if (converter != null) {
            converter.clear();
        }
    }
}
