/*
 * Owns the single analytics client and forwards events to it. getInstance lazily builds the one
 * instance from AppContextHolder.context; the constructor initialises the client with an
 * ISupportContext backed by SupportConfig's public data and environment, then pushes the channel
 * key. Each event then goes from report to doReport to client.report with its query string, event
 * name and real-time flag.
 */
package com.alterel.xcamera.report;

import android.content.Context;
import android.text.TextUtils;

import com.alterel.xcamera.util2.ChannelUtils;
import com.alterel.xcamera.util2.StoragePaths;
import com.cmcm.support.ISupportCallback;
import com.cmcm.support.ISupportContext;
import com.cmcm.support.KSupportClientWrap;
import com.cmcm.support.KSupportEnv;
import com.cmcm.support.KSupportPublicBean;

import java.io.File;

public class SupportWrapper {

    /**
     * volatile makes the double-checked creation in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile SupportWrapper instance = null;
    private Context context = null;

    private String channelKey = null;
    private KSupportClientWrap client = null;
    private String fmtFilePath = null;
    private int productId = 0;

    private SupportWrapper(Context context){
        if (null == context) {
            // Creation needs a non-null context, so AppContextHolder.context must be set before
            // the first getInstance call.
            throw  new RuntimeException("Invalid Context for SupportWrapper");
        }
        this.context = context;
        fmtFilePath = StoragePaths.getFilesPath(this.context)+File.separator + "kfmt.dat";

        client = new KSupportClientWrap();

        // The callback field is already set here, because instance field initialisers run before
        // the constructor body wherever they appear in the source.
        client.init(new ISupportContext() {
            @Override
            public String getPublicData() {
                // Rebuilt from current device state each time the client asks.
                return SupportConfig.buildPublicData(SupportWrapper.this.context);
            }

            @Override
            public Context getApplicationContext() {
                return SupportWrapper.this.context;
            }

            @Override
            public Boolean isDebugMode() {
                return false;
            }

            @Override
            public KSupportEnv.Environment getEnv()
            {
                return SupportConfig.getEnvironment();
            }

            @Override
            public KSupportPublicBean getPublicBean()
            {
                return null;
            }
        }, callback);

        // channelKey starts null, so on this first call a non-null key always differs and the
        // client is asked to update its public data.
        refreshPublicData();

        productId = client.getProductId();

    }

    private  ISupportCallback callback = new ISupportCallback() {
        @Override
        public void onPrintLog(String s) {
        }
    };

    public static void init() {
        getInstance();
    }
    public static SupportWrapper getInstance() {

        if (null == instance) {
            synchronized (SupportWrapper.class) {
                if (null == instance) {
                    instance = new SupportWrapper(jp.co.cyberagent.app.context.AppContextHolder.context);
                }
            }
        }

        return instance;
    }

    private void refreshPublicData() {
        String newChannelKey = ChannelUtils.getChannelKey(context);
        if (!newChannelKey.equals(channelKey)) {
            channelKey = newChannelKey;
            client.updatePublicData();
        }
    }

    public void report(final ReportEvent data) {
        if (data != null) {
            // A null event is ignored here; a non-null one goes out on the non-real-time path.
            report(data, false);
        }
    }

    public void report(final ReportEvent data, boolean realReport) {
        doReport(data.getEventName(), data.toString(), realReport);
    }

    private boolean doReport(String eventId, String queryString,
                             boolean bRealTime) {
        boolean res = false;

        // An empty event name or query string drops the event without calling the client, and
        // report does not use the false result.
        if (!TextUtils.isEmpty(eventId) && !TextUtils.isEmpty(queryString)) {

            client.report(queryString, eventId, bRealTime);
            res = true;
        }

        return res;
    }

}
