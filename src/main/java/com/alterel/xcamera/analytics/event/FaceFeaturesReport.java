/*
 * Collects per-frame face feature flags and a frame rate on one instance; toMap then writes them
 * all as fields and sends the event under the key "xcamera_fps". Each setter turns a boolean into
 * 1 for true or 2 for false. A flag never set keeps its initial 3, so the report tells unset apart
 * from false.
 */
package com.alterel.xcamera.analytics.event;

import com.alterel.xcamera.report.ReportEvent;

public class FaceFeaturesReport extends ReportEvent {
	@Override
	public String getKey() {
		return "xcamera_fps";
	}

	/**
	 * 3 marks a flag that no setter has touched.
	 */
	private byte sticker = 3;
	private byte eye = 3;
	private byte nose = 3;
	private byte bridge = 3;
	private byte blusher = 3;
	private byte pouch = 3;
	private byte shape = 3;
	private byte skin = 3;

	/**
	 * Stays 0 unless setFps is called.
	 */
	private int fps = 0;
	
	public void setSticker(boolean hasSticker) {
		this.sticker = hasSticker ? (byte)1 : (byte)2;
	}

	public void setEye(boolean hasEye) {
		this.eye = hasEye ? (byte)1 : (byte)2;
	}

	public void setNose(boolean hasNose) {
		this.nose = hasNose ? (byte)1 : (byte)2;
	}

	public void setBridge(boolean hasBridge) {
		this.bridge = hasBridge ? (byte)1 : (byte)2;
	}

	public void setBlusher(boolean hasBlusher) {
		this.blusher = hasBlusher ? (byte)1 : (byte)2;
	}

	public void setPouch(boolean hasPouch) {
		this.pouch = hasPouch ? (byte)1 : (byte)2;
	}

	public void setShape(boolean hasShape) {
		this.shape = hasShape ? (byte)1 : (byte)2;
	}

	public void setSkin(boolean hasSkin) {
		this.skin = hasSkin ? (byte)1 : (byte)2;
	}

	public void setFps(int fps) {
		this.fps = fps;
	}
	
	/**
	 * Nothing is reset after sending, so calling toMap again on the same instance resends the
	 * earlier values along with any newer setter changes.
	 */
	public void toMap() {
		putShort("have_sticker", (short) this.sticker);
		putShort("have_eye", (short) this.eye);
		putShort("have_nose", (short) this.nose);
		putShort("have_bridge", (short) this.bridge);
		putShort("have_blusher", (short) this.blusher);
		putShort("have_pouch", (short) this.pouch);
		putShort("have_shape", (short) this.shape);
		putShort("have_skin", (short) this.skin);
		putInt("fps", this.fps);
		
		send();
	}
	
}
