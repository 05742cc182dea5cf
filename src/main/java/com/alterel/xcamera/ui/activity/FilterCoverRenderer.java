/*
 * Renders filtered preview covers of one source bitmap on background worker threads and hands each
 * finished bitmap to a view on the main thread. The first applyFilterCover call builds the
 * executor. Its thread factory sizes each FilterThread's pixel buffer from the bitmap, swapping
 * width and height for 90 or 270 degree rotation. Each CoverTask builds the filters for its index,
 * renders through its thread's buffer with renderFilter, and posts the result. Worker and
 * main-thread code both check the released flag, while pendingCount is decremented under the
 * instance lock after every task.
 */
package com.alterel.xcamera.ui.activity;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.alterel.xcamera.filter.FilterGroup2;
import com.alterel.xcamera.ui.widget.FilterRegistry;
import com.alterel.xcamera.ui.widget.SquareBorderImageView;
import com.alterel.xcamera.ui.widget.circleimage.CircleImageView;
import com.alterel.xcamera.util2.CoverExecutor;
import com.alterel.xcamera.util2.DensityUtil2;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageRenderer;
import jp.co.cyberagent.android.gpuimage.PixelBuffer;
import jp.co.cyberagent.android.gpuimage.Rotation;

public class FilterCoverRenderer implements CoverExecutor.ExecutionListener {

    /**
     * Volatile because release writes it on the caller's thread while workers and posted
     * main-thread runnables read it.
     */
    private volatile boolean released = false;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * afterExecute changes this under the lock on this instance, but setPendingCount writes it
     * without that lock.
     */
    private int pendingCount;
    private Bitmap sourceBitmap;
    private Rotation rotation;

    private CoverExecutor executor;
    /**
     * Only the FilterThread constructor increments this, so threads are named
     * filter-cover-thread-1, filter-cover-thread-2 and so on.
     */
    private int threadCounter = 1;

    /**
     * Example: a 300x400 bitmap with ROTATION_90 gives the thread a 400x300 buffer size, while
     * ROTATION_0 keeps 300x400.
     */
    private ThreadFactory threadFactory = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            int w = sourceBitmap.getWidth();
            int h = sourceBitmap.getHeight();
            if (rotation == Rotation.ROTATION_90 || rotation == Rotation.ROTATION_270) {
                w = sourceBitmap.getHeight();
                h = sourceBitmap.getWidth();
            }

            Thread t = new FilterThread(r, w, h);
            // Worker threads are always made non-daemon, whatever the creating thread was.
            if (t.isDaemon()) {
                t.setDaemon(false);
            }
            return t;
        }
    };

    /**
     * The bitmap and rotation stay fixed for this instance, and every task renders from them.
     */
    public FilterCoverRenderer(Bitmap sourceBitmap, Rotation rotation) {
        this.sourceBitmap = sourceBitmap;
        this.rotation = rotation;
    }

    public void setPendingCount(int pendingCount) {
        this.pendingCount = pendingCount;
    }

    @Override
    public void beforeExecute(Thread thread, Runnable r) {
    }

    @Override
    public void afterExecute(Runnable r, Throwable t) {
        // setPendingCount must hold the number of queued covers. Once it reaches zero or below,
        // the finishing worker's buffer is torn down.
        ((FilterThread) Thread.currentThread()).usageCount--;
        synchronized (FilterCoverRenderer.this) {
            pendingCount--;
            // Once all pending covers are done, release this worker's pixel buffer on its own thread
            FilterThread thread = (FilterThread) Thread.currentThread();
            // The null check stops the buffer from being torn down twice, because FilterThread.run
            // also tears it down when the thread ends.
            if (pendingCount <= 0 && thread.renderer != null) {
                thread.renderer.c();
                thread.renderer = null;
            }
        }
    }

    private static int poolSize;

    // Use two worker threads only on devices reporting enough total memory
    static {
        // The chosen size is used for both arguments of the executor that take poolSize.
        if (jp.co.cyberagent.android.gpuimage.util.MemInfo.a() >= 1572864L) {
            poolSize = 2;
        } else {
            poolSize = 1;
        }
    }

    public void applyFilterCover(final int position, final View targetView) {
        if (sourceBitmap == null) return;
        // No threads exist until the first cover is requested, because the executor is only built
        // here.
        if (executor == null) {
            executor = new CoverExecutor(poolSize, poolSize, 0L, TimeUnit.MILLISECONDS,
                    new LinkedBlockingQueue<Runnable>(),
                    threadFactory);
            executor.setExecutionListener(this);
        }

        // The no-argument LinkedBlockingQueue is unbounded, so requests beyond the running workers
        // wait in the queue instead of being rejected.
        executor.execute(new CoverTask(position, targetView));
    }

    class CoverTask implements Runnable {
        int index;
        View targetView;

        public CoverTask(int index, View targetView) {
            this.index = index;
            this.targetView = targetView;
        }

        @Override
        public void run() {
            // Once release has run, tasks still in the queue return here without doing any
            // rendering.
            if (released) return;

            List<GPUImageFilter> filters = FilterRegistry.createBlendGpuFilters(jp.co.cyberagent.app.context.AppContextHolder.context, index);
            // If the list is empty, nothing is rendered and the view is left unchanged.
            if (!filters.isEmpty()) {
                FilterThread thread = (FilterThread) Thread.currentThread();
                // The buffer is normally made in FilterThread.run, but afterExecute may have
                // cleared it once pendingCount hit zero, so it is rebuilt here for later tasks.
                if (thread.renderer == null) {
                    thread.renderer = new PixelBuffer(thread.width, thread.height);
                }
                FilterGroup2 group = new FilterGroup2(filters);
                PixelBuffer renderer = thread.renderer;

                final Bitmap bitmap = renderFilter(renderer, sourceBitmap, rotation, group);
                // The view is updated on the main looper, and released is checked again there
                // because release can happen between rendering and delivery.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!released) {
                            // Views of any other type receive nothing.
                            if (targetView instanceof CircleImageView) {
                                ((CircleImageView) targetView).setBorderWidth(DensityUtil2.dpToPx(2.5f));
                                ((CircleImageView) targetView).setImageBitmap(bitmap);
                            } else if (targetView instanceof SquareBorderImageView) {
                                ((SquareBorderImageView) targetView).setBorderWidth(DensityUtil2.dpToPx(2.5f));
                                ((SquareBorderImageView) targetView).setImageBitmap(bitmap);
                            }

                        }
                    }
                });
            }
        }
    }

    /**
     * h is the bitmap width unless rotation is 90 or 270, where it becomes the height. For a
     * 300x400 bitmap this gives 300 at ROTATION_0 and 400 at ROTATION_90.
     */
    public Bitmap renderFilter(PixelBuffer renderer, Bitmap bitmap, Rotation rotation,
                               GPUImageFilter filter) {
        int w = bitmap.getWidth();
        int h = w;
        if (rotation == Rotation.ROTATION_90 || rotation == Rotation.ROTATION_270) {
            h = bitmap.getHeight();
        }
        GPUImageRenderer imageRenderer = new GPUImageRenderer(filter);
        imageRenderer.a(h);
        imageRenderer.setRotationAndFlip(rotation, false, false);
        imageRenderer.setScaleType(GPUImage.d.CENTER_CROP);

        // The renderer is attached to the buffer before the image is set, and the result is read
        // before the filter, renderer and buffer calls that follow.
        renderer.setRenderer(imageRenderer);
        imageRenderer.setImage(bitmap, false);
        Bitmap result = renderer.b();
        filter.Q();
        imageRenderer.a();
        renderer.a();
        return result;
    }

    /**
     * The buffer fields are only touched through Thread.currentThread, so each buffer is used
     * solely by the thread that owns it.
     */
    private class FilterThread extends Thread {
        PixelBuffer renderer;
        int usageCount = 0;
        int width;
        int height;

        FilterThread(Runnable runnable, int width, int height) {
            super(runnable, "filter-cover-thread-" + (threadCounter++));
            this.width = width;
            this.height = height;
        }

        // The pixel buffer is created on the worker thread that renders with it
        @Override
        public void run() {
            if (renderer == null) {
                renderer = new PixelBuffer(width, height);
            }
            try {
                super.run();
            } finally {
                // The finally block tears the buffer down even when the task loop throws.
                if (renderer != null) {
                    renderer.c();
                    renderer = null;
                }
            }
        }
    }

    /**
     * After this call, queued tasks skip their work and pending main-thread posts leave their
     * views alone.
     */
    public void release() {
        released = true;
        if (executor != null) {
            executor.shutdown();
        }
    }
}
