/*
 * Size helpers for media thumbnails. They fit an image's dimensions inside a bound while keeping
 * its aspect ratio, fill a MediaItem's missing width and height by reading only the file header,
 * and grab a representative video frame. MediaItem keeps width and height as decimal strings, so
 * these methods parse them and write them back as text.
 */
package com.alterel.xcamera.util2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.alterel.xcamera.ui.model.MediaItem;

import java.io.IOException;

public class BitmapUtils {

    /**
     * Expects the item's width and height to be positive integers. It scales by the smaller of the
     * two bound-to-image ratios, so the result fits both limits, and it may enlarge as well as
     * shrink. For 4000x3000 into 800x800 the ratios are 800/3000≈0.267 and 800/4000=0.2, so scale
     * 0.2 gives {800, 600}.
     */
    public static int[] computeScaledSize(final MediaItem mediaItem, final int maxWidth, final int maxHeight) {
        final int imageHeight = Integer.parseInt(mediaItem.height);
        final int imageWidth = Integer.parseInt(mediaItem.width);
        float scaleW = (((float) maxHeight) * 1.0f) / ((float) imageHeight);
        float scaleH = (((float) maxWidth) * 1.0f) / ((float) imageWidth);
        float scale = Math.min(scaleW, scaleH);

        return new int[]{(int) ((float) imageWidth * scale), (int) ((float) imageHeight * scale)};
    }

    /**
     * Only shrinks: an image already inside the hint keeps its size, and a hint with a
     * non-positive side means no limit. If either image side is 0 or less, the hint itself is
     * returned.
     */
    public static ImageSize computeTargetSize(final int imageW, final int imageH, ImageSize sizeHint) {
        ImageSize targetSize = sizeHint;
        if (imageW > 0 && imageH > 0) {
            final int maxHeight = sizeHint.getHeight();
            final int maxWidth = sizeHint.getWidth();
            if (maxHeight > 0 && maxWidth > 0) {
                if (imageW > maxWidth || imageH > maxHeight) {
                    final float scaleW = (((float) maxHeight) * 1.0f) / ((float) imageH);
                    final float scaleH = (((float) maxWidth) * 1.0f) / ((float) imageW);
                    final float scale = Math.min(scaleW, scaleH);
                    targetSize = new ImageSize((int) ((float) imageW * scale), (int) ((float) imageH * scale));
                } else {
                    targetSize = new ImageSize(imageW, imageH);
                }
            } else {
                targetSize = new ImageSize(imageW, imageH);
            }
        }
        return targetSize;
    }

    // return if need to fill image size
    public static boolean fillImageSize(MediaItem mediaItem) {
        boolean needSaveCache;
        if (TextUtils.isEmpty(mediaItem.height) || Integer.parseInt(mediaItem.height) <= 0 ||
                TextUtils.isEmpty(mediaItem.width) || Integer.parseInt(mediaItem.width) <= 0) {

            needSaveCache = true;

            final BitmapFactory.Options options = new BitmapFactory.Options();
            // Only the header is read; if decoding fails, outWidth and outHeight are -1 and get
            // stored as "-1", which hasImageSize still treats as missing.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(mediaItem.path, options);
            mediaItem.width = options.outWidth + "";
            mediaItem.height = options.outHeight + "";
        } else {
            needSaveCache = false;
        }
        return needSaveCache;
    }

    public static boolean hasImageSize(MediaItem mediaItem) {
        return !(TextUtils.isEmpty(mediaItem.height) || Integer.parseInt(mediaItem.height) <= 0 ||
                TextUtils.isEmpty(mediaItem.width) || Integer.parseInt(mediaItem.width) <= 0);
    }

    public static Bitmap createVideoThumbnail(String uri) throws IOException {
        Bitmap bitmapThumb = null;
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(uri);
            // A negative time lets the retriever choose a representative frame. Failures are
            // logged and give null instead of throwing.
            bitmapThumb = mmr.getFrameAtTime(-1);
        } catch (Exception ex) {
            Logger.error("MediaMetadataRetriever createVideoThumbnailBitmap exception " + ex);
        } finally {
            try {
                mmr.release();
            } catch (RuntimeException ex) {
                // Ignore failures while cleaning up.
            }
        }
        return bitmapThumb;
    }

}
