package com.alterel.xcamera.sticker;

public class Effect
{

	@com.b.a.a.b(a = "event")
	private String event;

	@com.b.a.a.b(a = "handle")
	private int handle;

	@com.b.a.a.b(a = "action")
	private String action;

	@com.b.a.a.b(a = "style")
	private int style;

	@com.b.a.a.b(a = "stayTime")
	private int stayTime;

	@com.b.a.a.b(a = "audio")
	private AudioConfig audio;

	@com.b.a.a.b(a = "audioHandle")
	private int audioHandle;

	@com.b.a.a.b(a = "face")
	private FaceInfo face;

	@com.b.a.a.b(a = "text")
	private Element text;

	@com.b.a.a.b(a = "textStyle")
	private int textStyle;

	@com.b.a.a.b(a = "mappings")
	private Layout[] mappings;

	@com.b.a.a.b(a = "triggerAudioOverlay")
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

	/**
	 * The parameter names do not match the fields: aAction sets handle, and setAction below takes
	 * aName.
	 */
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

	/**
	 * textStyle has no getter here; copy() still carries it.
	 */
	public void setTextStyle(int aTextStyle) {
		this.textStyle = aTextStyle;
	}

	/**
	 * Copy depth is mixed. audio and face get their own copies. mappings is a new array holding
	 * the same Layout objects. text is the same Element instance as in this effect, so edits to it
	 * show in both.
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
