/*
 * Reuses one static Toast, so a new message replaces the current text instead of queuing another
 * toast.
 */
package com.alterel.xcamera.util2;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

public class ToastUtils {
    private static Toast toast = null;
    /**
     * Created when the class loads, on the loading thread's Looper.
     */
    private static Handler handler = new Handler();
    private static Runnable cancelToastTask = new Runnable() {
        @Override
        public void run() {
            toast.cancel();
        }
    };

    public static void showToast(Context context, String text) {
        toast = obtainToast(context);
        toast.setText(text);
        toast.show();
    }

    private static Toast obtainToast(Context context) {
        if (toast == null) {
            synchronized (ToastUtils.class) {
                if (toast == null) {
                    // The context of the first caller creates the Toast, and later calls reuse it.
                    toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
                }
            }
        }

        return toast;
    }
}
