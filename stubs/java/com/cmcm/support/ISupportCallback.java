// Stand-in for the reporting client's log callback com.cmcm.support.ISupportCallback (vendor SDK).
package com.cmcm.support;

public interface ISupportCallback {
    void onPrintLog(String log);
}
