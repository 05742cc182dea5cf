/*
 * Supplies the analytics client with its configuration: buildPublicData assembles the shared
 * device and app fields sent with reports, and the Environment object gives the client its asset
 * and cache file names, native library path, cache limits and network intervals. SupportWrapper
 * hands both to the client through its ISupportContext.
 */
package com.alterel.xcamera.report;

import android.content.Context;
import android.os.Build;

import com.alterel.common.device.DeviceCompat;
import com.alterel.xcamera.util2.ChannelUtils;
import com.alterel.xcamera.util2.DensityUtil2;
import com.alterel.xcamera.util2.LocaleUtils;
import com.alterel.xcamera.util2.MacUtils;
import com.alterel.xcamera.util2.RomDetector;
import com.alterel.xcamera.util2.VersionUtils;
import com.cmcm.support.KSupportEnv;

public class SupportConfig{

    public static int cpuCount = 0;
    static {
        // Read once when the class loads and reused for every cpu_core value.
        cpuCount =  Runtime.getRuntime().availableProcessors();
    }

    public static String buildPublicData(Context context){

        StringBuilder stbPublic = new StringBuilder();

        // The imei key is sent with an empty value.
        stbPublic.append("xaid=").append(DeviceCompat.getXaid(context))
                .append("&imei=");

        String mcc = DeviceCompat.getMcc(jp.co.cyberagent.app.context.AppContextHolder.context);
        // A null mcc or language is sent as an empty value instead of the text "null" that append
        // would produce.
        if( mcc == null )
            mcc = "";
        stbPublic.append("&mcc=").append(mcc);
        // The version field is a constant, the same one getClientVersion falls back to.
        stbPublic.append("&version=").append(10311017);
        stbPublic.append("&channel_key=").append(ChannelUtils.getChannelKey(context));

        String lang = LocaleUtils.getLanguage(jp.co.cyberagent.app.context.AppContextHolder.context);
        if(lang == null)
            lang = "";
        stbPublic.append("&lang=").append(lang);
        stbPublic.append("&osver=").append(Build.VERSION.RELEASE);
        stbPublic.append("&brand=" + Build.BRAND);
        stbPublic.append("&model=" + Build.MODEL);
        stbPublic.append("&resolution=" + DensityUtil2.getResolution(context));
        // mnc and network are always sent as 0.
        stbPublic.append("&mnc=0");

        stbPublic.append("&mac=" + MacUtils.getMacAddress());
        stbPublic.append("&serial=" + Build.SERIAL);
        stbPublic.append("&cpu_core=" + cpuCount);

        RomDetector.RomInfo romInfo = RomDetector.detectRom();
        stbPublic.append("&rom_type=").append(romInfo.getName())
                .append("&rom_version=").append(romInfo.getVersion());

        stbPublic.append("&network=0");

        return stbPublic.toString();
    }

    /**
     * One shared Environment instance; every getter returns a constant except getClientVersion.
     */
    private static KSupportEnv.Environment environment = new KSupportEnv.Environment()
    {
        @Override
        public String getFmtAssetFileName()
        { return "kfmt.dat"; }

        @Override
        public String getCtrlAssetFileName()
        { return "kctrl.dat"; }

        @Override
        public String getFmtDstFilePath()
        { return "kfmt.dat"; }

        @Override
        public String getCtrlDstFilePath()
        { return "kctrl.dat"; }

        @Override
        public String getNativeLibPathName()
        { return "/lib/libcmcm_support.so"; }

        @Override
        public String getCacheDirectoryName()
        { return "support_"; }

        @Override
        public String getPreferenceConfigName()
        { return "support_cfg"; }

        @Override
        public int getMaxCacheCount()
        {
            // Constant cache sizes for the client: 2000 as the maximum cache count and 500 as the
            // delete count.
            return 2000;
        }

        @Override
        public int getDeleteCacheNum()
        {
            return 500;
        }

        @Override
        public int getIntervalWifiNet()
        {
            // Intervals in milliseconds: 5 * 60 * 1000 is 300000 (five minutes) on Wi-Fi and 30 *
            // 60 * 1000 is 1800000 (thirty minutes) on mobile networks.
            return 5 * 60 * 1000;
        }

        @Override
        public int getIntervalMobileNet()
        {
            return 30 * 60 * 1000;
        }

        @Override
        public String getClientVersion()
        {
            int versionCode = VersionUtils.getVersionCode(jp.co.cyberagent.app.context.AppContextHolder.context);

            // A version code of 0 falls back to the constant, so 0 gives "10311017" while 205
            // gives "205".
            return String.valueOf(versionCode == 0 ? 10311017 : versionCode);
        }

        @Override
        public String getClientPrefix()
        {
            return "host_";
        }
    };

    public static KSupportEnv.Environment getEnvironment()
    {
        return environment;
    }

}
