/*
 * Shows video thumbnails in ImageViews, creating each once as a PNG in the thumbnail directory,
 * named after the source file plus ".png". display asks the image loader's disk cache for that
 * PNG. On a hit, it sizes the image against the target hint and lets the image loader show it. On
 * a miss, a ThumbnailTask grabs a frame in the background, posts it to the view, writes the PNG,
 * then hands that file to the image loader on the main thread. Call setTargetSize before display,
 * because sizing reads the hint.
 */
package com.alterel.xcamera.util2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.LruCache;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.alterel.xcamera.ui.model.MediaItem;
import com.alterel.xcamera.util.AppDirs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ThumbnailLoader {
    private ImageSize thumbnailSize;

    public interface ThumbnailCallback {
        void onThumbnailLoaded(String thumbnailFile, MediaItem mediaItem);
    }

    private LruCache<String, Bitmap> memoryCache;
    private String cacheDir;
    private DisplayImageOptions displayOptions;
    private List<ThumbnailTask> tasks = new ArrayList<ThumbnailTask>();

    public ThumbnailLoader() {
        int cacheSize = (int)(Runtime.getRuntime().maxMemory() / 4);
        memoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return sizeInBytes(key, value);
            }

            protected int sizeInBytes(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
        cacheDir = AppDirs.getThumbnailDir();
        // Image-loader options: memory and disk caching, EXIF orientation applied, and RGB_565,
        // which uses half the memory per pixel of ARGB_8888.
        displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    /**
     * Bounds each thumbnail's displayed size; a side of 0 or less turns off scaling.
     */
    public void setTargetSize(ImageSize targetSize) {
        thumbnailSize = targetSize;
    }

    public File getCachedFile(String sourceFile) {
        File cachedFile = ImageLoader.getInstance().getDiskCache().get(ImageDownloader.Scheme.FILE.wrap(cacheDir + "/" + new File(sourceFile).getName() + ".png"));
        return cachedFile;
    }

    public void display(final MediaItem mediaItem, final ImageView imageView, final ThumbnailCallback callback) {
        // A miss starts a background task; a hit shows the cached PNG directly and reports it to
        // the callback at once.
        File cacheFile = getCachedFile(mediaItem.path);
        if (cacheFile == null) {
            new ImageViewAware(imageView);
            ThumbnailTask thumbnailTask = new ThumbnailTask(imageView, mediaItem, thumbnailSize, callback);
            // Tracked so cancelAll can cancel it; onPostExecute removes it again.
            tasks.add(thumbnailTask);
            thumbnailTask.execute(mediaItem.path);
        } else {
            int imageW = 0;
            int imageH = 0;
            // When the item has no size, it is read from the cached PNG's header and written back
            // to the item for later calls.
            if (!BitmapUtils.hasImageSize(mediaItem)) {
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(cacheFile.getAbsolutePath(), options);
                mediaItem.width = options.outWidth + "";
                mediaItem.height = options.outHeight + "";
                imageW = options.outWidth;
                imageH = options.outHeight;
            } else {
                imageW = Integer.parseInt(mediaItem.width);
                imageH = Integer.parseInt(mediaItem.height);
            }
            ImageSize targetSize = BitmapUtils.computeTargetSize(imageW, imageH, thumbnailSize);
            ImageViewAware imageAware = new ImageViewAware(imageView);
            String thumbnailFile = cacheDir + "/" + new File(mediaItem.path).getName() + ".png";
            ImageLoader.getInstance().displayImage(ImageDownloader.Scheme.FILE.wrap(thumbnailFile), imageAware, this.displayOptions, targetSize, null, null);
            if (callback != null) {
                callback.onThumbnailLoaded(thumbnailFile, mediaItem);
            }
        }
    }

    /**
     * Cancelled tasks don't run onPostExecute, so nothing is shown through the image loader or
     * reported to the callback for them.
     */
    public void cancelAll() {
        for (ThumbnailTask thumbnailTask : tasks) {
            thumbnailTask.cancel(true);
        }
        tasks.clear();
    }

    /**
     * Makes the thumbnail for one item off the main thread; its result is the PNG path, or null on
     * failure.
     */
    class ThumbnailTask extends AsyncTask<String, Bitmap, String> {

        private ImageView imageView;
        private MediaItem item;
        private ImageSize thumbnailSizeHint;
        private ThumbnailCallback callback;
        private ImageSize targetSize;

        public ThumbnailTask(final ImageView imageView, final MediaItem item,
                             final ImageSize thumbnailSizeHint, final ThumbnailCallback callback) {
            this.imageView = imageView;
            this.item = item;
            this.thumbnailSizeHint = thumbnailSizeHint;
            this.callback = callback;
        }

        @Override
        protected String doInBackground(String... params) {
            return decodeInBackground(params);
        }

        protected String decodeInBackground(String... params) {
            long start = System.currentTimeMillis();
            String thumbnailFile = null;
            try {
                String cacheFileName = cacheDir + "/" + new File(item.path).getName() + ".png";
                // A bitmap already in the image loader's memory cache under the thumbnail's URI is
                // reused, so no frame is extracted again.
                Bitmap bitmap = ImageLoader.getInstance().getMemoryCache().get(ImageDownloader.Scheme.FILE.wrap(cacheFileName));
                if (bitmap == null) {
                    bitmap = BitmapUtils.createVideoThumbnail(params[0]);
                }
                this.targetSize = BitmapUtils.computeTargetSize(bitmap.getWidth(), bitmap.getHeight(), thumbnailSizeHint);
                if (bitmap != null) {
                    final Bitmap thumb = bitmap;
                    // Shows the frame at once on the main thread, but only if the view's tag still
                    // equals this item's path, since the view may meanwhile show another item.
                    imageView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (item.path.equals(ThumbnailTask.this.imageView.getTag())) {
                                ThumbnailTask.this.imageView.setImageBitmap(thumb);
                            }
                        }
                    });

                    // Records the frame size on the item, so later display calls skip decoding
                    // bounds.
                    this.item.width = bitmap.getWidth() + "";
                    this.item.height = bitmap.getHeight() + "";
                    thumbnailFile = cacheDir + "/" + new File(item.path).getName() + ".png";
                    File saveFile = new File(thumbnailFile);

                    // An existing PNG is left as it is. Otherwise a full-quality PNG is written,
                    // and a failed compress becomes an exception so that the catch deletes the
                    // file.
                    if (!saveFile.exists()) {
                        FileOutputStream saveImgOut = new FileOutputStream(saveFile);
                        boolean written = bitmap.compress(Bitmap.CompressFormat.PNG, 100, saveImgOut);
                        saveImgOut.flush();
                        saveImgOut.close();
                        if (!written) {
                            throw new IOException("Thumbnail not written: " + thumbnailFile);
                        }

                        long end = System.currentTimeMillis();
                        Logger.debug("createVideoThumbnailBitmap time = " + (end - start));
                    }
                }
            } catch (final Exception e) {
                e.printStackTrace();
                // After any failure once the path was set, the file is deleted and null returned,
                // so showResult displays nothing.
                if (thumbnailFile != null) {
                    new File(thumbnailFile).delete();
                    thumbnailFile = null;
                }
            }
            return thumbnailFile;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread whether or not the task succeeded; the task leaves the
            // tracking list either way.
            tasks.remove(this);
            showResult(result);
        }

        protected void showResult(String result) {
            // Shows the PNG only if the view still belongs to this item and the file exists; the
            // callback fires only in that case.
            if (imageView.getTag() == null || !imageView.getTag().equals(item.path)) {
                return;
            }
            if (result == null || !new File(result).exists()) {
                return;
            }
            ImageViewAware imageAware = new ImageViewAware(imageView);
            ImageLoader.getInstance().displayImage(ImageDownloader.Scheme.FILE.wrap(result), imageAware, displayOptions, this.targetSize, null, null);
            if (this.callback != null) {
                callback.onThumbnailLoaded(result, this.item);
            }
        }
    }
}
