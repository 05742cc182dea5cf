/*
 * Contract shared by the asset-backed and file-backed frame providers. Callers can load timed
 * frames, check readiness, read segments and release state without knowing where images live.
 */
package com.alterel.xcamera.effect.frame;

import android.graphics.Bitmap;

import com.alterel.xcamera.sticker.Material;

public interface FrameSource {
    Bitmap loadFrame(int audioOverlayIndex, int mappingIndex, long timestamp, boolean keepState);
    boolean isFrameReady(int audioOverlayIndex, int mappingIndex, long timestamp);
    int getCount();
    String getFramePath(int audioOverlayIndex, int mappingIndex);
    void releaseResources();
    Material[] getSegments();
}
