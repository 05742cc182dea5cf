/*
 * Sends market-comment actions with table_version 1 over the non-real-time send:
 * reportMarketComment sets action to "2" and carries the chosen market, while reportCommentAction
 * carries the action and sets market to "0".
 */
package com.alterel.xcamera.analytics.event;

import com.alterel.xcamera.report.ReportEvent;

public class MarketCommentEvent extends ReportEvent {
    @Override
    public String getEventName() {
        return "xcamera_market_comment";
    }

    public void reportMarketComment(String mMarketSelect) {
        putShort("table_version", (short) 1);
        putString("action", "2");
        putString("market", mMarketSelect);
        send();
    }

    public void reportCommentAction(String mActionSelect) {
        putShort("table_version", (short) 1);
        putString("action", mActionSelect);
        putString("market", "0");
        send();
    }
}
