// Stand-in for the reporting client's host interface com.cmcm.support.ISupportContext (vendor SDK,
// not on Maven Central): what the host hands the client.
package com.cmcm.support;

import android.content.Context;

public interface ISupportContext {
    String getPublicData();

    Context getApplicationContext();

    Boolean isDebugMode();

    KSupportEnv.Environment getEnv();

    KSupportPublicBean getPublicBean();
}
