// Stand-in for the reporting client's settings com.cmcm.support.KSupportEnv (vendor SDK): the
// environment the host describes the client with.
package com.cmcm.support;

public class KSupportEnv {

    public interface Environment {
        String getFmtAssetFileName();

        String getCtrlAssetFileName();

        String getFmtDstFilePath();

        String getCtrlDstFilePath();

        String getNativeLibPathName();

        String getCacheDirectoryName();

        String getPreferenceConfigName();

        int getMaxCacheCount();

        int getDeleteCacheNum();

        int getIntervalWifiNet();

        int getIntervalMobileNet();

        String getClientVersion();

        String getClientPrefix();
    }
}
