/*
 * Serves animation frames stored as PNG files on local storage for a set of sticker segments. A
 * per-segment timing tracker turns an overlay index, a segment index and a timestamp into a frame
 * offset. That offset is wrapped by the segment's frame count and mapped to a file path, and the
 * path is also the key into the inherited bitmap cache. Files are decoded no larger than needed
 * for the screen. Calling loadFrame with keepState set records a time mark before the offset is
 * computed.
 */
package com.alterel.xcamera.effect.frame;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.alterel.xcamera.mapping2.TimestampTracker;
import com.alterel.xcamera.sticker.Material;
import com.alterel.xcamera.util2.DensityUtil2;
import com.alterel.xcamera.util2.Logger;

import java.io.File;

public class FileFrameProvider extends FrameProvider {

    /**
     * Created with one slot per segment, so only mappingIndex values below segments.length are
     * accepted by the methods here.
     */
    private TimestampTracker cache;

    public FileFrameProvider(Material[] segments, String localPath) {
        super(segments, localPath);

        cache = new TimestampTracker(segments.length);
    }

    @Override
    protected String buildFramePath(Material segment, int position) {

        String fileFullName = null;

        do{
            if(segment == null || TextUtils.isEmpty(segment.getName())){
                Logger.debug(tag, "getFileFullName failed: " + (segment != null ? segment.getName() : ""));
                break;
            }

            // Example: name "stickers/heart" with separator "/" gives p = 8 + 1 = 9 and "heart",
            // so position 3 becomes basePath + "stickers/heart/heart_3.png". A name without a
            // separator gives lastIndexOf -1, p = 0, and reuses the whole name.
            int p = segment.getName().lastIndexOf(File.separator) + File.separator.length();

            String segmentIndex = segment.getName().substring(p);

            fileFullName = segment.getName() + File.separator + segmentIndex + "_" + position + ".png";

            // basePath is joined with no separator added, so it must already end with one.
            fileFullName = basePath + fileFullName;
        }while(false);

        return fileFullName;
    }

    /**
     * Returns -1 for an out-of-range index, a null segment, or a segment with zero frames or zero
     * frame duration. The zero-frame check also keeps the later modulo by frame count from
     * dividing by zero. Otherwise the result is the tracker's value for this segment's frame
     * duration.
     */
    private long computeFrameOffset(int audioOverlayIndex, int mappingIndex, long timestamp){
        long offset = -1;

        do{
            if(mappingIndex < 0 || mappingIndex >= segments.length){
                break;
            }

            Material segment = segments[mappingIndex];

            if(segment == null || 0 == segment.getFrameCount() || 0 == segment.getFrameDuration()){
                break;
            }

            offset = cache.elapsedPerUnit(audioOverlayIndex, mappingIndex, timestamp, (long)segment.getFrameDuration());
        }while(false);

        return offset;
    }

    @Override
    public boolean isFrameReady(int audioOverlayIndex, int mappingIndex, long timestamp) {
        boolean ready = false;

        long offset = computeFrameOffset(audioOverlayIndex, mappingIndex, timestamp);
        do{
            if(offset < 0){
                break;
            }

            // Ready only once the offset has reached the frame count, meaning every frame has been
            // passed at least once. Indexing is safe here because a non-negative offset means
            // computeFrameOffset already validated the index and segment.
            if (offset < segments[mappingIndex].getFrameCount()) {
                break;
            }

            ready = true;
        }while(false);

        return ready;
    }

    @Override
    public Bitmap loadFrame(int audioOverlayIndex, int mappingIndex, long timestamp, boolean keepState) {
        Bitmap bmp = null;

        do{
            if(mappingIndex < 0 || mappingIndex >= segments.length){
                break;
            }

            Material segment = segments[mappingIndex];
            if(keepState){
                cache.markTime(audioOverlayIndex, mappingIndex, timestamp);
            }

            long offset = computeFrameOffset(audioOverlayIndex, mappingIndex, timestamp);
            if(offset < 0){
                break;
            }
            // Wrapping makes the sequence loop: with 10 frames, an offset of 23 selects frame 3.
            String cacheKey = buildFramePath(segment, (int)(offset % segment.getFrameCount()));

            try{
                bmp = getCachedBitmap(cacheKey);
                // A recycled bitmap cannot be drawn, so it is decoded again and the cache entry
                // replaced.
                if (null == bmp || bmp.isRecycled()){

                    bmp = decodeFile(cacheKey);

                    putCachedBitmap(cacheKey, bmp);

                }
            }catch (Exception e){
                // Any failure during lookup or decode yields null instead of propagating to the
                // caller.
                e.printStackTrace();
                bmp = null;
            }

        }while(false);

        return bmp;
    }

    public static Bitmap decodeFile(String path) {
        return decodeSampled(path, DensityUtil2.getScreenWidth(), DensityUtil2.getScreenHeight());
    }

    public static Bitmap decodeSampled(String path, int reqWidth, int reqHeight) {
        Bitmap bmp = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();

            // With non-positive bounds the file is decoded at full size in one pass. Otherwise a
            // bounds-only pass reads the dimensions first, so a sample size is chosen before
            // pixels are allocated.
            if (reqWidth > 0 && reqHeight > 0) {
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);

                options.inSampleSize = FileFrameProvider.calculateSampleSize(options, reqWidth, reqHeight);
                options.inJustDecodeBounds = false;
            }

            bmp = BitmapFactory.decodeFile(path, options);
        }catch (Exception e){
            e.printStackTrace();
            bmp = null;
        }

        return bmp;
    }

    public static int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

        int sampleSize = 1;
        int height = options.outHeight;
        int width = options.outWidth;

        // Example: a 4000x3000 image for a 1080x1920 request gives heightRatio round(1.56) = 2 and
        // widthRatio round(3.70) = 4. The smaller value, 2, is used, so the image decodes near
        // 2000x1500 rather than shrinking further. Images already within the request keep 1.
        if (height > reqHeight || width > reqWidth) {

            int heightRatio = Math.round((float) height / (float) reqHeight);
            int widthRatio = Math.round((float) width / (float) reqWidth);
            sampleSize = (heightRatio < widthRatio) ? heightRatio : widthRatio;
        }

        return sampleSize;
    }

    @Override
    public void releaseResources() {
        if(null != cache){
            cache.reset();
        }
    }
}
