package jp.co.cyberagent.a.a;

import android.content.Context;

/**
 * Holds the application context, set once in MyApplication.attachBaseContext.
 */
public class a_2 {
    public static Context a;
}
