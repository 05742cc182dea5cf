package com.alterel.xcamera.filter.group;

import com.alterel.xcamera.facedetect.FaceLandmarks;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * A filter of a group that also takes the faces the group receives.
 */
public class FilterCallback extends GPUImageFilter {

    protected int faceCount;
    protected FaceLandmarks[] faces;

    public void setFaceData(int count, FaceLandmarks[] landmarks) {
        faceCount = count;
        faces = landmarks;
    }

    public void onFaceData(int count, FaceLandmarks[] landmarks) {
        setFaceData(count, landmarks);
    }

    public void onFaces(int count, FaceLandmarks[] landmarks) {
        setFaceData(count, landmarks);
    }
}
