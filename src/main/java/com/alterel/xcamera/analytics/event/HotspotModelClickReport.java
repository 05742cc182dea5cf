/*
 * Sends a hotspot model click with its source, model name and scene, the numbers as ints, plus
 * table version 1, through send().
 */
package com.alterel.xcamera.analytics.event;

import com.alterel.xcamera.report.ReportEvent;

public class HotspotModelClickReport extends ReportEvent {

	@Override
	public String getKey() {
		return "xcamera_hotspot_model_click";
	}

	public void reportHotspotModelClick(int source, String modelName, int scene) {
		putString("model_name", modelName);
		putInt("table_version",1);
		putInt("scene",scene);
		putInt("source",source);
		send();
	}

}
