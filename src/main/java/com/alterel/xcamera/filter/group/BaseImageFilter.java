/*
 * Defines an abstract FilterGroup that the camera's effect filters extend, declaring the control
 * calls they must implement for rendering, face data, listeners, intensity, configuration, audio
 * and pausing. It also maps the short-named hooks d_() and b(int, int) onto overridable methods
 * with readable names. Sub-filters are added and removed by handing a Runnable to a(...), so the
 * filters list changes only when that Runnable runs, not during the add or remove call.
 */
package com.alterel.xcamera.filter.group;

import com.alterel.xcamera.effect.frame.FrameManager;
import com.alterel.xcamera.facedetect.FaceLandmarks;
import com.alterel.xcamera.filter.CameraRenderer;
import com.alterel.xcamera.filter.FilterGroup;
import com.alterel.xcamera.effect.processor.ResultCallback;
import com.alterel.xcamera.sticker.Sticker;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public abstract class BaseImageFilter extends FilterGroup {
    public abstract void setRenderParams(CameraRenderer renderer);

    public abstract void postFaceData(int frontIndex, FaceLandmarks[] landmarks);

    public abstract void addListener(ResultCallback listener);

    public abstract void removeListener(ResultCallback listener);
    public abstract float getIntensity();
    public abstract void setIntensity(float intensity);
    public abstract boolean setConfig(Sticker newSticker,
                                      FrameManager newFrameManager, String newFilterName);

    public abstract boolean enableAudio(Sticker newSticker,
                                        FrameManager newFrameManager, String newFilterName);

    public abstract void releaseFilters();

    public abstract void pauseEffects();

    public abstract void resumeEffects();
    public abstract void setAudioDisabled(boolean disabled);

    public abstract void setFaceIndex(int index);

    public abstract void setText(String text);

    public abstract void setFreezeTime(boolean freezeTime);

    public abstract int getLastResult();
    public abstract void onPauseDetection();
    public abstract void onResumeDetection();

    /**
     * Readable name of the start-animation hook d_().
     */
    public void onPrepareDraw() {
        // A subclass that overrides onPrepareDraw must call super.onPrepareDraw(), because d_()
        // reaches the parent's d_() only through this line.
        super.d_();
    }

    @Override
    public void d_() {
        // Routes the hook through onPrepareDraw so that subclasses override the readable method
        // rather than d_() itself.
        onPrepareDraw();
    }

    /**
     * Readable name of the frame-size hook b(int, int).
     */
    public void onDrawFrame(int width, int height) {
        // As with onPrepareDraw, an override that skips super.onDrawFrame keeps the width and
        // height from reaching the parent's b(int, int).
        super.b(width, height);
    }

    @Override
    public void b(int width, int height) {
        onDrawFrame(width, height);
    }
    /**
     * A null filter is ignored, and a filter not present in the list is left untouched, so
     * repeated removals are harmless.
     */
    public void removeFilter(final GPUImageFilter filter) {
        if (filter != null) {
            a(new Runnable() {
                @Override
                public void run() {
                    // Q() is called only on a filter that is still in the list, so a filter that
                    // was never added, or was already removed, does not receive it twice.
                    if (filters.contains(filter)) {
                        filter.Q();
                        filters.remove(filter);
                    }
                }
            });
        }
    }

    @Override
    public void addSubFilter(final GPUImageFilter filter) {
        if (filter != null) {
            a(new Runnable() {
                @Override
                public void run() {
                    // The contains check skips duplicates, so P() and the setup calls run at most
                    // once for each filter in the list.
                    if (!filters.contains(filter)) {
                        filter.P();
                        // The group's current J, K, L, then z, A, then D, E are passed to the new
                        // filter before it joins the list, so it never appears in the list
                        // unconfigured.
                        filter.a(J, K, L);
                        filter.a(z, A);
                        filter.b(D, E);
                        filters.add(filter);
                    }
                }
            });
        }
    }
}
