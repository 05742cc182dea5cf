/*
 * Callbacks for events from the system dialog broadcast receiver.
 */
package com.alterel.xcamera.receiver;

public interface ReceiverListener {
    public void onDialogClosed();
    public void onDialogEvent();
    public void onDialogAction();
}
