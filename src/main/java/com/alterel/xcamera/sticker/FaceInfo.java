/*
 * Gson-mapped face settings made of a name, a float level, an integer param, an array of point
 * indices and one extra point. isValid checks the ranges that param, points and level must meet.
 * copy builds an independent instance with its own points array.
 */
package com.alterel.xcamera.sticker;

import com.google.gson.annotations.SerializedName;

public class FaceInfo {

    @SerializedName("name")
    private String name;

    @SerializedName("level")
    private float level;

    @SerializedName("param")
    private int param;

    @SerializedName("points")
    private int[] points;

    @SerializedName("additionPoint")
    private int additionPoint;

    public FaceInfo() {
    }

    @Override
    public Object clone() {
        return copy();
    }

    public int getParam() {
        return param;
    }

    public void setParam(int param) {
        this.param = param;
    }

    public int[] getPoints() {
        return points;
    }

    public void setPoints(int[] points) {
        this.points = points;
    }

    public float getLevel() {
        return level;
    }

    public void setLevel(float level) {
        this.level = level;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isValid() {
        // True only when param is 1 to 61, points has at least one entry and level lies in 0 to 1;
        // for example, param 0, an empty points array or level 1.5 each makes it false.
        return param > 0 && param <= 61 && points != null && points.length > 0 && level >= 0 && level <= 1;
    }

    public int getAdditionPoint() {
        return additionPoint;
    }

    public void setAdditionPoint(
            int additionPoint) {
        this.additionPoint = additionPoint;
    }


    public FaceInfo copy() {
        FaceInfo tmpFaceInfo = new FaceInfo();
        tmpFaceInfo.setLevel(this.level);
        tmpFaceInfo.setParam(this.param);
        // A null points array stays null in the copy; otherwise the values go into a new array, so
        // later edits to either array don't reach the other.
        if (this.points != null) {
            int[] temp = new int[this.points.length];
            System.arraycopy(this.points, 0, temp, 0, temp.length);
            tmpFaceInfo.setPoints(temp);
        }
        tmpFaceInfo.setName(this.name);
        tmpFaceInfo.setAdditionPoint(this.additionPoint);
        return tmpFaceInfo;
    }
}
