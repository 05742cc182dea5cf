/*
 * Base class for analytics events: subclasses name the event and add typed key-value pairs, and
 * send turns them into a key=value&key=value string that goes to SupportWrapper together with the
 * event name.
 */
package com.alterel.xcamera.report;

import android.content.ContentValues;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public abstract class ReportEvent {

    /**
     * Holds this event's pairs; putting the same key again replaces the earlier value.
     */
    protected ContentValues values = new ContentValues();

    protected void putInt(String key, int value) {
        values.put(key, value);
    }
    
    protected void putShort(String key, short value) {
        values.put(key, value);
    }

    protected void putString(String key, String value) {
        String walueNew = value;

        if (null == value) {
            walueNew = "";
        }

        // An '&' inside a value would split the pair in the query string, so it is replaced with
        // '_': "a&b" becomes "a_b".
        if (!TextUtils.isEmpty(value)) {
            walueNew = value.replace("&", "_");
        }

        values.put(key, walueNew);
    }

    private Map<String, String> toMap() {
        Set<Map.Entry<String, Object>> setPairs = values.valueSet();
        if (setPairs == null) {
            return null;
        }

        Map<String, String> map = new HashMap<String, String>();
        Iterator<Map.Entry<String, Object>> iter = setPairs.iterator();
        while (iter.hasNext()) {
            Map.Entry<String, Object> e = iter.next();
            // Each value is turned into its string form, so a short 3 and an int 3 both give "3".
            map.put(e.getKey(), e.getValue() + "");
        }

        return map;
    }

    protected String toQueryString() {
        Map<String, String> params = this.toMap();
        if (null == params) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        // Pairs come out in HashMap order, not in the order they were put.
        for (Map.Entry<String, String> pair : params.entrySet()) {
            builder.append(pair.getKey()).append("=")
                    .append(pair.getValue()).append("&");
        }

        // Drops the trailing '&'; with no pairs the builder stays empty and "" is returned, which
        // SupportWrapper then skips.
        if (builder.length() > 1) {
            builder.deleteCharAt(builder.length() - 1);
        }

        return builder.toString();
    }

    @Override
    public String toString() {
        return toQueryString();
    }

    public void send() {
        SupportWrapper.getInstance().report(this);
    }

    public void send(boolean realTime) {
        SupportWrapper.getInstance().report(this, realTime);
    }

    /** 获取本事件的 event 名字，由子类实现（getEventName 或 getKey） */
    public String getEventName() {
        // Subclasses override this; by default the call ends in getKey returning null, which
        // doReport treats as empty and does not send.
        return getKey();
    }

    public String getKey() {
        return null;
    }
}
