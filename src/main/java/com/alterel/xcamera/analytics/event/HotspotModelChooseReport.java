/*
 * Sends which hotspot model was chosen, by name, with the scene as an int and table version 1,
 * through send().
 */
package com.alterel.xcamera.analytics.event;

import com.alterel.xcamera.report.ReportEvent;

public class HotspotModelChooseReport extends ReportEvent {

	@Override
	public String getKey() {
		return "xcamera_hotspot_model_choose";
	}

	public void reportHotspotModelChoose(String modelName,int scene) {
		putString("model_name", modelName);
		putInt("table_version",1);
		putInt("scene",scene);
		send();
	}

}
