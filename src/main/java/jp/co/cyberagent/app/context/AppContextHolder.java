package jp.co.cyberagent.app.context;

import android.content.Context;

/**
 * Holds the application context, set once in MyApplication.attachBaseContext.
 */
public class AppContextHolder {
    public static Context context;
}
