/*
 * Holds one Gson-mapped effect entry of a sticker: a trigger event and action with int handles, an
 * optional audio config, face info, a text Element and per-aspect Layout mappings. Gson fills the
 * private fields by their SerializedName keys, and callers read and change them through the
 * accessors. copy() produces a separate instance that can be edited on its own. clone() forwards
 * to copy(), so it never reaches Object.clone and works without Cloneable.
 */
package com.alterel.xcamera.sticker;

import com.google.gson.annotations.SerializedName;

public class Effect
{

	@SerializedName("event")
	private String event;

	@SerializedName("handle")
	private int handle;

	@SerializedName("action")
	private String action;

	@SerializedName("style")
	private int style;

	@SerializedName("stayTime")
	private int stayTime;

	@SerializedName("audio")
	private AudioConfig audio;

	@SerializedName("audioHandle")
	private int audioHandle;

	@SerializedName("face")
	private FaceInfo face;

	@SerializedName("text")
	private Element text;

	@SerializedName("textStyle")
	private int textStyle;

	@SerializedName("mappings")
	private Layout[] mappings;

	@SerializedName("triggerAudioOverlay")
	private int triggerAudioOverlay;

	@Override
	public Object clone() {
		return copy();
	}

	public int getStayTime() {
		return stayTime;
	}

	public void setStayTime(int aStayTime) {
		this.stayTime = aStayTime;
	}

	public int getTriggerAudioOverlay() {
		return triggerAudioOverlay;
	}

	public void setTriggerAudioOverlay(int aTriggerAudioOverlay) {
		this.triggerAudioOverlay = aTriggerAudioOverlay;
	}

	public int getAudioHandle() {
		return audioHandle;
	}

	public void setAudioHandle(int aAudioHandle) {
		this.audioHandle = aAudioHandle;
	}

	public AudioConfig getAudio() {
		return audio;
	}

	public void setAudio(AudioConfig aAudio) {
		this.audio = aAudio;
	}

	public String getEvent() {
		return event;
	}

	public void setEvent(String aEvent) {
		this.event = aEvent;
	}

	public int getHandle() {
		return handle;
	}

	public void setHandle(int aAction) {
		this.handle = aAction;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String aName) {
		this.action = aName;
	}

	public int getStyle() {
		return style;
	}

	public void setStyle(int aStyle) {
		this.style = aStyle;
	}

	public Layout[] getMappings() {
		return mappings;
	}

	public void setMappings(Layout[] aLayout) {
		this.mappings = aLayout;
	}

	public FaceInfo getFace() {
		return face;
	}

	public void setFace(FaceInfo aFace) {
		this.face = aFace;
	}

	public Element getText() {
		return text;
	}

	public void setText(Element aText) {
		this.text = aText;
	}

	public void setTextStyle(int aTextStyle) {
		this.textStyle = aTextStyle;
	}

	/**
	 * Scalars and strings are copied by value, and audio and face get their own copy() results, so
	 * nested edits on the copy leave those untouched. mappings becomes a new array that holds the
	 * same Layout objects. text is handed over as the same Element instance, so changes inside
	 * either of those show through both objects. Null audio, mappings, face or text stay null in
	 * the copy.
	 */
	public Effect copy(){
		Effect copiedObj = new Effect();
		copiedObj.setAction(action);
		copiedObj.setEvent(event);
		copiedObj.setStyle(style);
		copiedObj.setHandle(handle);
		copiedObj.setAudioHandle(audioHandle);
		copiedObj.setTriggerAudioOverlay(triggerAudioOverlay);
		copiedObj.setStayTime(stayTime);
		if(audio != null){
			copiedObj.setAudio(audio.copy());
		}
		
		if(mappings != null){
			copiedObj.setMappings(mappings.clone());
		}
		
		if(face != null){
			copiedObj.setFace(face.copy());
		}

		if(text != null){
			copiedObj.setText(text);
		}

		copiedObj.setTextStyle(textStyle);

		return copiedObj;
	}
}
