package com.alterel.xcamera.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives ACTION_CLOSE_SYSTEM_DIALOGS and tells the listener by its "reason": the home key and
 * recent apps (the app leaves the screen) give onDialogClosed, the screen lock onDialogAction, any
 * other reason onDialogEvent.
 */
public class SystemDialogReceiver extends BroadcastReceiver {
    private ReceiverListener listener;

    public void setListener(ReceiverListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener == null || !Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())) {
            return;
        }
        String reason = intent.getStringExtra("reason");
        if ("homekey".equals(reason) || "recentapps".equals(reason)) {
            listener.onDialogClosed();
        } else if ("lock".equals(reason)) {
            listener.onDialogAction();
        } else {
            listener.onDialogEvent();
        }
    }
}
