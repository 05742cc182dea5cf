package com.alterel.xcamera.effect.frame;

import android.graphics.Bitmap;

import com.alterel.xcamera.cache.BitmapCache;
import com.alterel.xcamera.sticker.Material;

import java.io.File;

/**
 * Base of the frame sources: the segments of one layout and the folder their frames live in.
 * Decoded frames are kept in the shared BitmapCache, keyed by frame path.
 */
public abstract class FrameProvider implements FrameSource {

    protected String tag = getClass().getSimpleName();
    protected Material[] segments;
    /**
     * Ends with a separator, so a frame path is basePath plus the frame's own name.
     */
    protected String basePath;

    public FrameProvider(Material[] segments, String localPath) {
        this.segments = segments;
        this.basePath = (localPath == null || localPath.endsWith(File.separator)) ? localPath : localPath + File.separator;
    }

    protected abstract String buildFramePath(Material segment, int position);

    protected Bitmap getCachedBitmap(String key) {
        return BitmapCache.getInstance().getBitmap(key);
    }

    protected void putCachedBitmap(String key, Bitmap bitmap) {
        if (key != null && bitmap != null) {
            BitmapCache.getInstance().putBitmap(key, bitmap);
        }
    }

    @Override
    public int getCount() {
        return segments == null ? 0 : segments.length;
    }

    /**
     * Path of frame position of the segment at index.
     */
    @Override
    public String getFramePath(int index, int position) {
        return (index < 0 || index >= getCount()) ? null : buildFramePath(segments[index], position);
    }

    @Override
    public Material[] getSegments() {
        return segments;
    }
}
