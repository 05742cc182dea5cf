/*
 * Shows an image through a filter by placing a GLSurfaceView child inside the layout and binding a
 * GPUImage to it; setFilter, setScaleType and the bitmap setter only forward to that GPUImage.
 * a(width, height) stores a forced size, which ImageSurfaceView.onMeasure turns into exact measure
 * specs, then asks for a new layout. The file loader decodes on a new thread in two passes and
 * posts the bitmap back to the view's thread, where it is shown and handed to the callback.
 */
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.File;

import jp.co.cyberagent.android.gpuimage.util.BitmapCompressor;

/**
 * A FrameLayout holding a GLSurfaceView that shows an image through a filter. a(width, height)
 * forces the surface size.
 */
public class GPUImageView extends FrameLayout {
    private final ImageSurfaceView surfaceView;
    private final GPUImage gpuImage;
    /**
     * Null until a(width, height) is called; while null the surface measures as its parent asks.
     */
    private c forcedSize;

    public GPUImageView(Context context) {
        this(context, null);
    }

    public GPUImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new ImageSurfaceView(context);
        addView(surfaceView);
        // Starts with a base GPUImageFilter until setFilter replaces it.
        gpuImage = new GPUImage(context, new GPUImageFilter());
        gpuImage.a(surfaceView);
    }

    public GPUImage getGPUImage() {
        return gpuImage;
    }

    public void setFilter(GPUImageFilter filter) {
        gpuImage.a(filter);
    }

    public void setScaleType(GPUImage.d scaleType) {
        gpuImage.a(scaleType);
    }

    public void a(Bitmap bitmap, boolean recycle) {
        gpuImage.a(bitmap, recycle);
    }

    public void a() {
        gpuImage.a();
    }

    public void a(int width, int height) {
        forcedSize = new c(width, height);
        // requestLayout makes onMeasure run again so the new exact size takes effect.
        surfaceView.requestLayout();
        gpuImage.a();
    }

    /**
     * Decodes the file off the main thread, sampled down so its longer side stays at or above the
     * view's longer side, shows it, then hands the bitmap (null when it can't be decoded) to the
     * callback on the main thread.
     */
    public void a(final File file, final boolean recycle, final b callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // First pass fills only outWidth and outHeight, allocating no pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                // Read on the worker thread; before layout both are 0, so the sample size stays 1
                // and the file decodes at full size.
                int refSize = Math.max(getWidth(), getHeight());
                options.inSampleSize = refSize > 0 ? BitmapCompressor.calculateSampleSize(options.outWidth, options.outHeight, refSize) : 1;
                options.inJustDecodeBounds = false;
                // Returns null when the file is missing or can't be decoded.
                final Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap != null) {
                            a(bitmap, recycle);
                        }
                        // Runs even when decoding failed, passing null, so callback must not be
                        // null.
                        callback.a(bitmap);
                    }
                });
            }
        }).start();
    }

    public static class c {
        public int a;
        public int b;

        public c(int a, int b) {
            this.a = a;
            this.b = b;
        }
    }

    public interface b {
        void a(Bitmap bitmap);
    }

    private class ImageSurfaceView extends GLSurfaceView {
        ImageSurfaceView(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            if (forcedSize != null) {
                // EXACTLY specs pin the surface to the forced size whatever the parent offers.
                super.onMeasure(MeasureSpec.makeMeasureSpec(forcedSize.a, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(forcedSize.b, MeasureSpec.EXACTLY));
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }
}
