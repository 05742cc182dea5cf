/*
 * Serves animation frames packaged as PNG assets inside the app, using the same timing and caching
 * scheme as the file-based provider. A timing tracker gives a frame offset, which is wrapped by
 * frame count and turned into an asset URI. That URI keys the inherited bitmap cache. Assets are
 * opened through the asset manager and decoded at full resolution.
 */
package com.alterel.xcamera.effect.frame;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.text.TextUtils;

import com.alterel.xcamera.mapping2.TimestampTracker;
import com.alterel.xcamera.sticker.Material;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class ImageFrameProvider extends FrameProvider {

    private TimestampTracker cache;

    public ImageFrameProvider(Material[] segments, String localPath) {
        super(segments, localPath);

        // The asset URI prefix is stripped so basePath is stored relative. buildFramePath adds the
        // prefix back exactly once.
        if(basePath != null && basePath.startsWith("file:///android_asset/")){
            basePath = basePath.replace("file:///android_asset/", "");
        }

        cache = new TimestampTracker(segments.length);
    }

    @Override
    protected String buildFramePath(Material segment, int position) {

        int p = segment.getName().lastIndexOf(File.separator) + File.separator.length();
        String imgName = segment.getName().substring(p);

        return "file:///android_asset/" + basePath + segment.getName() + File.separator + imgName + "_" + position + ".png";
    }

    /**
     * Follows the same rules as the file provider. Returns -1 for a bad index, a null segment, or
     * zero frames or zero duration; otherwise it returns the tracker's value for the segment's
     * frame duration.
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

            // Ready only once the offset reaches the frame count, meaning every frame has been
            // passed at least once.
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

            // The offset wraps over the frame count so the animation loops, and the full URI is
            // the cache key.
            String cacheKey = buildFramePath(segment, (int)(offset % segment.getFrameCount()));

            try{
                bmp = getCachedBitmap(cacheKey);
                if (null == bmp || bmp.isRecycled()){

                    // Uses the statically held application context, because this provider is never
                    // given a context of its own.
                    bmp = decodeAsset(jp.co.cyberagent.app.context.AppContextHolder.context, cacheKey);

                    putCachedBitmap(cacheKey, bmp);
                }
            }catch (Exception e){
                e.printStackTrace();
                bmp = null;
            }

        }while(false);

        return bmp;
    }

    public static Bitmap decodeAsset(Context context, String filePath) {
        InputStream is = null;
        Bitmap resizeBitmap = null;
        do{
            if(TextUtils.isEmpty(filePath)){
                break;
            }

            try {

                String localPath;

                // The prefix is removed because the asset manager opens paths relative to the
                // assets root.
                if(filePath.startsWith("file:///android_asset/")){
                    localPath = filePath.replace("file:///android_asset/", "");
                }else{
                    localPath = filePath;
                }

                is = context.getAssets().open(localPath);
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                // No downsampling is applied here, unlike the file provider; the empty Rect only
                // receives padding.
                resizeBitmap = BitmapFactory.decodeStream(is, new Rect(0, 0, 0, 0), options);

            } catch (IOException e) {
                // An IOException, such as a missing asset, leaves the result null, and the finally
                // block closes the stream either way.
                e.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }while(false);

        return resizeBitmap;
    }

    @Override
    public void releaseResources() {
        if(null != cache){
            cache.reset();
        }
    }
}
