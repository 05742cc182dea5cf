/*
 * Wraps a single switch type string from the JSON key type; it can be set, copied into a new
 * instance and printed as type=[value], but has no getter.
 */
package com.alterel.xcamera.sticker;

import com.google.gson.annotations.SerializedName;

public class SwitchInfo
{
	@SerializedName("type")
	private String type;

	@Override
	public Object clone() {
		return copy();
	}

	public void setType(String aType) {
		this.type = aType;
	}
	
	public SwitchInfo copy(){
		SwitchInfo copiedObj = new SwitchInfo();
		copiedObj.setType(type);
		return copiedObj;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("type=[").append(type).append("]");
		return sb.toString();
	}
}
