/*
 * Pairs an aspect ratio string, which defaults to 16_9 when the JSON omits it, with the Material
 * resources used for that ratio, and deep-copies both through copy().
 */
package com.alterel.xcamera.sticker;

import com.google.gson.annotations.SerializedName;

public class Layout
{
	@SerializedName("aspectRatio")
	private String aspectRatio = "16_9";

	@SerializedName("resources")
	private Material[] resources;
	
	@Override
	public Object clone() {
		return copy();
	}
	
	public String getAspectRatio() {
		return aspectRatio;
	}

	public void setAspectRatio(String aAspectRatio) {
		this.aspectRatio = aAspectRatio;
	}

	public Material[] getResources() {
		return resources;
	}

	public void setResources(Material[] aResources) {
		this.resources = aResources;
	}

	public Layout copy(){
		Layout copiedObj = new Layout();
		copiedObj.setAspectRatio(aspectRatio);
		// Each entry is copied through Material.copy() with no null check, so every element of
		// resources must be non-null here.
		if(resources != null){
			Material[] tmpData = new Material[resources.length];
			for(int i=0;i<tmpData.length;i++){
				tmpData[i] = resources[i].copy();
			}
			copiedObj.setResources(tmpData);
		}
		return copiedObj;  
	}
}
