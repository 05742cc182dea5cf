/*
 * Produces and shows video thumbnails, cached as PNG files in the app's thumbnail directory.
 * loadThumbnail asks the Universal Image Loader disk cache for a file keyed by the video's file
 * name. On a hit it displays that PNG. Otherwise it shows a placeholder and starts an AsyncTask
 * that grabs a frame with ThumbnailUtils, writes it as a PNG and displays it only if the target
 * view's tag still names that video. Running tasks are kept in a list and removed when they finish
 * or are cancelled, which lets cancelAll stop them.
 */
package com.alterel.xcamera.ui.adapter;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.LruCache;

import com.alterel.mastercamera.R;
import com.alterel.xcamera.ui.view.RecycleImageView;
import com.alterel.xcamera.util.AppDirs;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.download.ImageDownloader.Scheme;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class ThumbnailLoader {
    private LruCache<String, Bitmap> cache;
    private List<ThumbnailTask> tasks = new ArrayList<ThumbnailTask>();
    private String cacheDir;
    private ImageSize imageSize;
    private DisplayImageOptions displayOptions;

    public ThumbnailLoader() {
        // sizeOf returns getByteCount, so the limit is in bytes and equals a quarter of the
        // maximum heap. For example, a 256 MB heap gives 64 MB.
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 4);
        cache = new LruCache<String, Bitmap>(maxMemory) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return sizeOfBitmap(key, bitmap);
            }

            protected int sizeOfBitmap(String key, Bitmap bitmap) {
                return bitmap.getByteCount();
            }
        };

        cacheDir = AppDirs.getThumbnailDir();

        imageSize = new ImageSize(200, 200);
        displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .considerExifParams(true)
                .cacheOnDisk(true)
                .showImageOnLoading(R.drawable.ic_gallery_item_bg)
                .bitmapConfig(Bitmap.Config.RGB_565)// 设置为RGB565比起默认的ARGB_8888要节省大量的内存
                .build();
    }

    public File getCacheFile(String path) {
        File diskFile = ImageLoader.getInstance().getDiskCache().get(
                Scheme.FILE.wrap(cacheDir + "/" + new File(path).getName() + ".png"));
        return diskFile;
    }

    public void loadThumbnail(String videoPath, RecycleImageView imageView) {
        File thumbFile = getCacheFile(videoPath);
        // This branch runs when the disk cache returns no file for that key.
        if (thumbFile == null) {
            ImageViewAware iv = new ImageViewAware(imageView);
            ImageLoader.getInstance().displayImage("drawable://2130837777",
                    iv, displayOptions, imageSize, null, null);
            ThumbnailTask task = new ThumbnailTask(imageView, videoPath);
            // Tasks are kept until they finish so cancelAll can stop them.
            tasks.add(task);
            task.execute(videoPath);

        } else {
            ImageViewAware iv = new ImageViewAware(imageView);
            String uri= cacheDir + "/" + new File(videoPath).getName() + ".png";
            ImageLoader.getInstance().displayImage(Scheme.FILE.wrap(uri),
                    iv, displayOptions, imageSize, null, null);
        }
    }

    public void cancelAll() {
        for (ThumbnailTask task : tasks) {
            // cancel(true) may interrupt the background work. Each task then removes itself in
            // onCancelled, on the main thread, after its background call returns.
            task.cancel(true);
        }
    }

    class ThumbnailTask extends AsyncTask<String, Void, String> {

        private RecycleImageView target;
        private String path;

        public ThumbnailTask(RecycleImageView target, String path) {
            this.target = target;
            this.path = path;
        }

        @Override
		protected String doInBackground(String... params) {
			return generateThumbnail(params);
		}

        @Override
        protected void onPostExecute(String result) {
            // The task is removed before its result is shown, so cancelAll no longer reaches
            // finished tasks.
            tasks.remove(this);
            showResult(result);
        }

        @Override
        protected void onCancelled(String result) {
            tasks.remove(this);
        }

        protected String generateThumbnail(String... params) {
            String thumbnailPath = null;
            try {
                // The loader's memory cache is checked under the same file URI first. On a miss, a
                // MINI_KIND frame is taken from the video.
                Bitmap bitmap = ImageLoader.getInstance().getMemoryCache().get(
                        Scheme.FILE.wrap(cacheDir + "/" + new File(path).getName() + ".png"));
                if (bitmap == null) {
                    bitmap = ThumbnailUtils.createVideoThumbnail(params[0], MediaStore.Video.Thumbnails.MINI_KIND);
                }
                if (bitmap != null) {
                    thumbnailPath = cacheDir + "/" + new File(path).getName() + ".png";
                    File file = new File(thumbnailPath);
                    // An existing PNG is reused without being rewritten.
                    if (file.exists()) {
                        return thumbnailPath;
                    }
                    FileOutputStream memFile = new FileOutputStream(file);
                    // If compress returns false or throws, the finally block closes the stream and
                    // deletes the partial file. The path is still returned, and showResult then
                    // finds no file and shows the placeholder.
                    boolean written = false;
                    try {
                        boolean compressed = bitmap.compress(Bitmap.CompressFormat.PNG, 100, memFile);
                        memFile.flush();
                        memFile.close();
                        written = compressed;
                    } finally {
                        if (!written) {
                            memFile.close();
                            file.delete();
                        }
                    }
                    bitmap.recycle();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return thumbnailPath;
        }

        protected void showResult(String result) {
            // Results are drawn only while the view's tag still equals this task's video path.
            // This rule skips views that have been recycled for another item or bound to an
            // existing thumbnail.
            if (target.getTag() != null && target.getTag().equals(path)) {
                if (result != null && new File(result).exists()) {
                    ImageViewAware v = new ImageViewAware(target);
                    ImageLoader.getInstance().displayImage(Scheme.FILE.wrap(result),
                            v, displayOptions, imageSize, null, null);

                } else {
                    ImageViewAware v = new ImageViewAware(target);
                    ImageLoader.getInstance().displayImage("drawable://2130837777",
                            v, displayOptions, imageSize, null, null);
                }
            }
        }
    }
}
