/*
 * Builds two image-loading option sets once, on first request, and hands the same shared instance
 * back on every later call. Both keep images in memory and on disk and decode them as RGB_565.
 * Only the mapping set also shows the mapping_default drawable while an image loads and fades the
 * image in when it arrives.
 */
package com.alterel.xcamera.ui.mapping;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.alterel.mastercamera.R;

public class ImageOptions {

    static DisplayImageOptions plainOptions;
    static DisplayImageOptions mappingOptions;

    public static DisplayImageOptions getMappingOptions() {
        if (mappingOptions == null) {
            // The fade-in lasts 700 ms and, by this displayer's argument order, plays only for
            // images fetched from the network, not for images read from the disk or memory cache.
            mappingOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .showImageOnLoading(R.drawable.mapping_default)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .displayer(new FadeInBitmapDisplayer(700, true, false, false))
                    .build();
        }
        return mappingOptions;
    }

    public static DisplayImageOptions getPlainOptions() {
        if (plainOptions == null) {
            plainOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
        }
        return plainOptions;
    }
}
