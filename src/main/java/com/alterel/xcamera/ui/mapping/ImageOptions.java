package com.alterel.xcamera.ui.mapping;

import android.graphics.Bitmap;

import com.c.a.b.c_2;
import com.c.a.b.c.b;
import com.alterel.mastercamera.R;

public class ImageOptions {

    static c_2 plainOptions;
    static c_2 mappingOptions;

    /**
     * Built on the first call and kept in the static field, so every later call returns the same
     * instance.
     */
    public static c_2 getMappingOptions() {
        if (mappingOptions == null) {
            mappingOptions = new c_2.a_2()
                    .a(true)
                    .b(true)
                    .a(R.drawable.mapping_default)
                    .a(Bitmap.Config.RGB_565)
                    .a(new b(700, true, false, false))
                    .a();
        }
        return mappingOptions;
    }

    /**
     * Same settings as the mapping options, but without the mapping_default drawable and the extra
     * argument object.
     */
    public static c_2 getPlainOptions() {
        if (plainOptions == null) {
            plainOptions = new c_2.a_2()
                    .a(true)
                    .b(true)
                    .a(Bitmap.Config.RGB_565)
                    .a();
        }
        return plainOptions;
    }
}
