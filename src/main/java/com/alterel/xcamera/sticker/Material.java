/*
 * Gson-mapped settings for one sticker material. They include a name, a frame count and duration,
 * a type code, four edge floats, a scale, orientation, crop and fit strings, a group number, an
 * increase flag and an optional ReplaceFaceConfig. Several fields have defaults that hold when the
 * JSON leaves them out. copy rebuilds every field through its setter and deep-copies replaceFace,
 * and clone returns that same copy.
 */
package com.alterel.xcamera.sticker;

import com.google.gson.annotations.SerializedName;

public class Material {

    @SerializedName("name")
    private String name;

    @SerializedName("frame_count")
    private int frameCount;

    @SerializedName("frame_duration")
    private int frameDuration;

    /**
     * The -1 default remains when the JSON has no "type" key, which tells an omitted type apart
     * from an explicit 0.
     */
    @SerializedName("type")
    private int type = -1;

    @SerializedName("left")
    private float left;

    @SerializedName("right")
    private float right;

    @SerializedName("top")
    private float top;

    @SerializedName("bottom")
    private float bottom;

    @SerializedName("scale")
    private float scale;

    @SerializedName("orientation")
    private String orientation;

    /**
     * The crop value defaults to "top" when the JSON omits "crop".
     */
    @SerializedName("crop")
    private String crop = "top";

    @SerializedName("group")
    private int group;

    /**
     * increase starts true, so an omitted "increase" reads as true, while a plain boolean field
     * would otherwise default to false.
     */
    @SerializedName("increase")
    private boolean increase = true;

    /**
     * The fit value defaults to "noFit" when the JSON omits "fit".
     */
    @SerializedName("fit")
    private String fit = "noFit";

    @SerializedName("replaceFace")
    private ReplaceFaceConfig replaceFace;

    @Override
    public Object clone() {
        return  this.copy();
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getFrameCount() {
        return frameCount;
    }

    public void setFrameCount(int frameCount) {
        this.frameCount = frameCount;
    }

    public int getFrameDuration() {
        return frameDuration;
    }

    public void setFrameDuration(int frameDuration) {
        this.frameDuration = frameDuration;
    }

    public float getLeft() {
        return left;
    }

    public void setLeft(float left) {
        this.left = left;
    }

    public float getRight() {
        return right;
    }

    public void setRight(float right) {
        this.right = right;
    }

    public float getTop() {
        return top;
    }

    public void setTop(float top) {
        this.top = top;
    }

    public float getBottom() {
        return bottom;
    }

    public void setBottom(float bottom) {
        this.bottom = bottom;
    }

    public String getOrientation() {
        return orientation;
    }

    public void setOrientation(String orientation) {
        this.orientation = orientation;
    }

    public String getCrop() {
        return crop;
    }

    public void setCrop(String crop) {
        this.crop = crop;
    }

    public int getGroup() {
        return group;
    }

    public void setGroup(int group) {
        this.group = group;
    }

    public Material() {


    }

    /**
     * All fifteen fields are carried over. The strings are shared as they are, and replaceFace
     * gets its own object through ReplaceFaceConfig.copy; it stays null when the source has none.
     */
    public Material copy() {
        Material tmpMaterial = new Material();
        tmpMaterial.setBottom(this.bottom);
        tmpMaterial.setLeft(this.left);
        tmpMaterial.setRight(this.right);
        tmpMaterial.setTop(this.top);
        tmpMaterial.setName(this.name);
        tmpMaterial.setFrameCount(this.frameCount);
        tmpMaterial.setFrameDuration(this.frameDuration);
        tmpMaterial.setType(this.type);
        tmpMaterial.setScale(this.scale);
        tmpMaterial.setOrientation(this.orientation);
        tmpMaterial.setCrop(this.crop);
        tmpMaterial.setGroup(this.group);
        tmpMaterial.setIncrease(this.increase);
        tmpMaterial.setFit(this.fit);
        if (this.replaceFace != null){
            tmpMaterial.setReplaceFace(this.replaceFace.copy());
        }
        return tmpMaterial;
    }

    public boolean isIncrease() {
        return increase;
    }

    public void setIncrease(boolean increase) {
        this.increase = increase;
    }

    public ReplaceFaceConfig getReplaceFace() {
        return replaceFace;
    }

    public void setReplaceFace(
            ReplaceFaceConfig replaceFace) {
        this.replaceFace = replaceFace;
    }

    public String getFit() {
        return fit;
    }

    public void setFit(String fit) {
        this.fit = fit;
    }

}
