// Stand-in for the reporting client com.cmcm.support.KSupportClientWrap (vendor SDK with a native
// library, not on Maven Central). It sends nothing: each report is written to the log under the tag
// "KSupport" as "eventName: k=v&..." followed by the public data the host last gave it.
package com.cmcm.support;

import android.util.Log;

public class KSupportClientWrap {
    private static final String TAG = "KSupport";

    private ISupportContext context;
    private ISupportCallback callback;
    private String publicData = "";

    public void init(ISupportContext context, ISupportCallback callback) {
        this.context = context;
        this.callback = callback;
        Log.i(TAG, "init: client " + context.getEnv().getClientPrefix() + context.getEnv().getClientVersion());
    }

    /**
     * Reads the public data from the host again.
     */
    public void updatePublicData() {
        publicData = context.getPublicData();
        Log.i(TAG, "public: " + publicData);
    }

    /**
     * The stand-in has no product table; 0 is "none".
     */
    public int getProductId() {
        return 0;
    }

    public void report(String query, String eventName, boolean realTime) {
        String line = eventName + ": " + query + "&" + publicData;
        Log.i(TAG, line);
        if (callback != null) {
            callback.onPrintLog(line);
        }
    }
}
