package com.alterel.xcamera.util;

import android.util.Log;

/**
 * A failure of the codec, muxer or EGL surface behind a recording.
 */
class EncoderException extends Exception {
    private static final String TAG = "EncoderException";

    public EncoderException(String message) {
        super(message);
    }

    public EncoderException(String message, Throwable cause) {
        super(message, cause);
    }

    /** The record thread has nobody to hand the failure to: it is logged and the thread ends. */
    public static void handle(EncoderException e) {
        Log.e(TAG, "recording failed", e);
    }
}
