package com.alterel.xcamera.ui.dialog;

import android.app.Dialog;
import android.content.Context;

/**
 * A plain dialog shown while something is being prepared.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context);
    }
}
