/*
 * Sends a hot text click with table version 2, the byte codes widened to shorts, and the text
 * content and color as strings.
 */
package com.alterel.xcamera.analytics.event;

import com.alterel.xcamera.report.ReportEvent;

public class HottextClickReport extends ReportEvent {

	@Override
	public String getKey() {
		return "xcamera_hottext_click";
	}

	public void reportHottextClick(byte source, byte switch_value, 
			byte similarity,String text_content,String text_color,
			byte src,byte scene){
		int table = 2;  //标识表版本
		putShort("table_version", (short)table);
		putShort("source", (short)source);
		putShort("switch", (short)switch_value);
		putShort("similarity", (short)similarity);
		// Newlines are stripped from the text before sending, e.g. "a\nb" becomes "ab".
		// text_content must not be null because replace is called on it.
		putString("text_content", text_content.replace("\n",""));
		putString("text_color", text_color);
		putShort("src", (short)src);
		putShort("sence", (short)scene);
		send();
	
	}
}
