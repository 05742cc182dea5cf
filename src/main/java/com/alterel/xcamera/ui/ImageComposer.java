/*
 * Start returns at once and runs compose on a new background thread. Compose builds an offscreen
 * renderer at the source bitmap's size, stacks the configured stages onto the pipeline in
 * addFilters, then hands EmojiSaver.encodeVideo a frame source paced against the uptime clock. The
 * setters only fill plain fields with no locking, so they should all be called before start. Both
 * the early exit for a missing source and the end of encoding report through notifyResult, which
 * posts to the main looper; a null path there means onFailed.
 */
package com.alterel.xcamera.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;

import com.alterel.xcamera.dao.StickerInfo;
import com.alterel.xcamera.effect.frame.FrameManager;
import com.alterel.xcamera.filter.CameraRenderer;
import com.alterel.xcamera.filter.ImageOverlayFilter;
import com.alterel.xcamera.filter.group.MappingFilterGroup;
import com.alterel.xcamera.sticker.Sticker;
import com.alterel.xcamera.ui.widget.EffectCatalog;
import com.alterel.xcamera.util.EmojiSaver;
import com.alterel.xcamera.util2.BitmapLoader;

import java.io.File;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageRenderer;
import jp.co.cyberagent.android.gpuimage.PixelBuffer;
import jp.co.cyberagent.android.gpuimage.RenderMode;

/**
 * Renders the picture emoji offscreen, on its own thread: the source picture through the same
 * filter pipeline as the preview, with the effect, the sticker, the text layer and the watermark,
 * one frame every 1/FRAME_RATE s of real time (the effects animate by the clock) for the given
 * duration, into an mp4 at the source's size. The listener hears the result on the main thread.
 */
public class ImageComposer {
    /**
     * Also paces frame capture. Example: 2000 ms gives 2000 * 32 / 1000 = 64 frames, and frame 1
     * is due 1000 / 32 = 31 ms after start in integer math.
     */
    public static final int FRAME_RATE = 32;

    /**
     * Called on the main thread through mainHandler; a success carries the cache mp4 path,
     * FRAME_RATE and the planned frame count.
     */
    public interface ComposeListener {
        void onFailed();

        void onCanceled();

        void onSucceeded(String path, int frameRate, int frameCount);
    }

    private final Context context;
    /**
     * Bound to the main looper so listener callbacks leave the compose thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Bitmap sourceBitmap;
    private Bitmap textBitmap;
    /**
     * Milliseconds; compose turns it into a frame count of at least one, even for zero or negative
     * values.
     */
    private int duration;
    /**
     * Drawable resource id; 0 means no watermark, which is what addFilters checks.
     */
    private int watermarkResId;
    /**
     * addFilters adds no effect stage when the catalog returns null for this type.
     */
    private EffectCatalog.EffectType effectType = EffectCatalog.EffectType.UNKNOWN;
    private StickerInfo stickerInfo;
    private Sticker sticker;
    private String stickerText;
    private ComposeParams composeParams;
    private ComposeListener listener;

    public ImageComposer(Context context) {
        this.context = context;
    }

    public void setSourceBitmap(Bitmap bitmap) {
        sourceBitmap = bitmap;
    }

    /** A layer of the source's shape laid over every frame. */
    public void setTextBitmap(Bitmap bitmap) {
        textBitmap = bitmap;
    }

    public void setDuration(int durationMs) {
        duration = durationMs;
    }

    public void setWatermark(int resId) {
        watermarkResId = resId;
    }

    public void setEffectType(EffectCatalog.EffectType type) {
        effectType = type;
    }

    /**
     * The sticker group is built only when info, sticker and params are all non-null; text is
     * optional.
     */
    public void setSticker(StickerInfo info, Sticker sticker, String text, ComposeParams params) {
        stickerInfo = info;
        this.sticker = sticker;
        stickerText = text;
        composeParams = params;
    }

    public void setListener(ComposeListener listener) {
        this.listener = listener;
    }

    /**
     * Returns at once; the result arrives later through the listener.
     */
    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                compose();
            }
        }).start();
    }

    private void compose() {
        // Without a source there is nothing to size the buffer by, so the listener hears onFailed.
        if (sourceBitmap == null) {
            notifyResult(null, 0);
            return;
        }
        // This is the width; it sets the renderer's reference width and is the watermark's size
        // argument, while the height is read from the bitmap separately.
        final int size = sourceBitmap.getWidth();
        // The pixel buffer's context is current on this thread, where every frame is drawn.
        final PixelBuffer pixelBuffer = new PixelBuffer(size, sourceBitmap.getHeight());
        CameraRenderer pipeline = new CameraRenderer(RenderMode.DEFAULT);
        GPUImageRenderer renderer = new GPUImageRenderer(pipeline);
        renderer.setRefWidth(size);
        pixelBuffer.a(renderer);
        addFilters(pipeline, size);
        renderer.setImage(sourceBitmap, false);

        // Example: 1500 ms gives 1500 * 32 / 1000 = 48 frames; 20 ms gives 640 / 1000 = 0, raised
        // to 1.
        final int frameCount = Math.max(1, duration * FRAME_RATE / 1000);
        // Uptime clock, so pacing ignores wall-clock changes.
        final long startTime = SystemClock.uptimeMillis();
        // Same file name in the cache directory on every run.
        String path = new File(context.getCacheDir(), "emoji_compose.mp4").getAbsolutePath();
        boolean saved = EmojiSaver.encodeVideo(new EmojiSaver.FrameSource() {
            @Override
            public Bitmap getFrame(int index) {
                // Past the last index the source returns null instead of a frame.
                if (index >= frameCount) {
                    return null;
                }
                // Frame index is due index * 1000 / FRAME_RATE ms after start, e.g. index 10 at
                // 312 ms. Sleeping until then lets clock-driven effects advance by real time; a
                // late frame is taken at once with no catching up.
                long wait = startTime + index * 1000L / FRAME_RATE - SystemClock.uptimeMillis();
                if (wait > 0) {
                    SystemClock.sleep(wait);
                }
                return pixelBuffer.b();
            }
        }, size, sourceBitmap.getHeight(), FRAME_RATE, path);
        // Released only after encodeVideo has returned, still on the thread that drew the frames.
        pipeline.release();
        pixelBuffer.c();
        // Success is judged only by encodeVideo's return; the count reported is the planned one.
        notifyResult(saved ? path : null, frameCount);
    }

    private void addFilters(CameraRenderer pipeline, int size) {
        GPUImageFilter effect = EffectCatalog.createEffect(effectType);
        // These two effects go into the overlay slot; any other non-null effect is appended to the
        // filter list.
        if (effectType == EffectCatalog.EffectType.SHAKE_BROW || effectType == EffectCatalog.EffectType.BLINK) {
            pipeline.setOverlayFilter(effect);
        } else if (effect != null) {
            pipeline.addFilter(effect);
        }
        if (sticker != null && stickerInfo != null && composeParams != null) {
            // The group gets the pipeline and becomes its current effect before its content is
            // loaded.
            MappingFilterGroup group = new MappingFilterGroup(composeParams.getGroupType());
            group.setRenderParams(pipeline);
            pipeline.setCurrentEffect(group);
            FrameManager frameManager = new FrameManager(sticker, stickerInfo.isFromDefault(), stickerInfo.getLocalPath());
            // Type -6 is the article template, loaded as the editor loads it.
            if (-6 == composeParams.getGroupType()) {
                // Type -6 releases the group's filters and loads through enableAudio; every other
                // type loads through setConfig.
                group.releaseFilters();
                group.enableAudio(sticker, frameManager, stickerInfo.getLocalPath());
            } else {
                group.setConfig(sticker, frameManager, stickerInfo.getLocalPath());
            }
            if (stickerText != null) {
                group.setText(stickerText);
            }
            // ComposeParams' filter type is used as the group's face index.
            group.setFaceIndex(composeParams.getFilterType());
        }
        // The text layer is a normal-blend filter appended after the effect and sticker stages.
        if (textBitmap != null) {
            jp.co.cyberagent.android.gpuimage.GPUImageNormalBlendFilter textFilter = new jp.co.cyberagent.android.gpuimage.GPUImageNormalBlendFilter();
            textFilter.a(textBitmap);
            pipeline.addFilter(textFilter);
        }
        if (watermarkResId != 0) {
            // Loaded with the source width as its size argument, pinned bottom-right, and placed
            // in the mask slot rather than the filter list.
            ImageOverlayFilter logo = new ImageOverlayFilter(BitmapLoader.loadBitmap(context, watermarkResId, size),
                    Gravity.RIGHT | Gravity.BOTTOM, false);
            logo.setVisible(true);
            pipeline.setMaskFilter(logo);
        }
    }

    /**
     * The listener is read when the posted runnable runs, so a listener cleared meanwhile hears
     * nothing.
     */
    private void notifyResult(final String path, final int frameCount) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (path != null) {
                    listener.onSucceeded(path, FRAME_RATE, frameCount);
                } else {
                    listener.onFailed();
                }
            }
        });
    }
}
