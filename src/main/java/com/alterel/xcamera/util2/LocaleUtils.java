package com.alterel.xcamera.util2;

import android.content.Context;

import java.util.Locale;

/**
 * The language of the context's configuration, e.g. "zh_CN"; null when there is none.
 */
public class LocaleUtils {

    public static String getLanguage(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        if (locale == null) {
            return null;
        }
        String country = locale.getCountry();
        return country.isEmpty() ? locale.getLanguage() : locale.getLanguage() + "_" + country;
    }
}
