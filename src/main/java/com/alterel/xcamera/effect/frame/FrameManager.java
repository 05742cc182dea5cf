/*
 * Builds and holds two keyed sets of frame sources for one sticker, each keyed by aspect ratio.
 * The primary set comes from the sticker's own mappings and the secondary set from its trigger's
 * mappings. The constructor picks asset-backed or file-backed providers from fromAssets, then
 * selects a default entry in each set. setPosition changes the selection, and every frame, count,
 * readiness and path query goes to whichever provider is selected. When a set has no current
 * provider, queries return null, 0 or false instead of failing.
 */
package com.alterel.xcamera.effect.frame;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.alterel.xcamera.sticker.Layout;
import com.alterel.xcamera.sticker.Material;
import com.alterel.xcamera.sticker.Sticker;
import com.alterel.xcamera.effect.util.FaceUtils;
import com.alterel.xcamera.effect.util.ObservableValue;
import com.alterel.xcamera.util2.Logger;

public class FrameManager {

    private ObservableValue<FrameSource> primaryProviders = new ObservableValue<>();
    private ObservableValue<FrameSource> secondaryProviders = new ObservableValue<>();

    public FrameManager(Sticker sticker, boolean fromAssets, String path){

        // A missing sticker or mapping list is only logged, and the primary set then stays empty.
        if(sticker == null || sticker.getMappings() == null){
            Logger.debug("parameter cannot be null." + path);
        }

        if(sticker != null && sticker.getMappings() != null){

            for(int i=0; i<sticker.getMappings().length; i++){

                Layout mapping = sticker.getMappings()[i];

                if(mapping == null || mapping.getResources() == null){
                    continue;
                }

                // An empty aspect ratio falls back to the "16_9" key. Null mappings and null
                // resource arrays are skipped, so an index in the mapping array need not match any
                // provider.
                primaryProviders.put(TextUtils.isEmpty(mapping.getAspectRatio())? "16_9" : mapping.getAspectRatio(),
                        fromAssets ? new ImageFrameProvider(mapping.getResources(), path)
                                : new FileFrameProvider(mapping.getResources(), path));
            }
        }

        // Trigger mappings fill the secondary set in exactly the same way as the primary one.
        if(FaceUtils.hasTrigger(sticker) &&
                sticker.getTrigger().getMappings() != null){

            for(int i=0; i<sticker.getTrigger().getMappings().length; i++){

                Layout mapping = sticker.getTrigger().getMappings()[i];

                if(mapping == null || mapping.getResources() == null){
                    continue;
                }

                secondaryProviders.put(TextUtils.isEmpty(mapping.getAspectRatio())? "16_9" : mapping.getAspectRatio(),
                        fromAssets ? new ImageFrameProvider(mapping.getResources(), path)
                                : new FileFrameProvider(mapping.getResources(), path));
            }
        }

        // Runs only after both loops have filled their sets, so the selection sees every entry.
        primaryProviders.selectDefault();
        secondaryProviders.selectDefault();
    }

    /**
     * Both sets receive the same index and count, which keeps the primary and secondary selections
     * in step.
     */
    public void setPosition(int index, int count){
        primaryProviders.select(index, count);
        secondaryProviders.select(index, count);
    }

    public Material[] getPrimarySegments(){
        return (primaryProviders.getCurrent() == null ? null : primaryProviders.getCurrent().getSegments());
    }

    public Material[] getSecondarySegments(){
        return (secondaryProviders.getCurrent() == null ? null : secondaryProviders.getCurrent().getSegments());
    }

    public Bitmap loadPrimaryFrame(int audioOverlayIndex, int mappingIndex, long timestamp, boolean keepState){
        return (primaryProviders.getCurrent() != null ? primaryProviders.getCurrent().loadFrame(audioOverlayIndex, mappingIndex, timestamp, keepState) : null);
    }

    public Bitmap loadSecondaryFrame(int audioOverlayIndex, int mappingIndex, long timestamp, boolean keepState){
        return (secondaryProviders.getCurrent() != null ? secondaryProviders.getCurrent().loadFrame(audioOverlayIndex, mappingIndex, timestamp, keepState) : null);
    }

    public String getPrimaryTag(){
        return (primaryProviders != null ? primaryProviders.getCurrentKey() : "");
    }

    public int getPrimaryCount(){
        return (primaryProviders.getCurrent() != null ? primaryProviders.getCurrent().getCount() : 0);
    }

    public int getSecondaryCount(){
        return (secondaryProviders.getCurrent() != null ? secondaryProviders.getCurrent().getCount() : 0);
    }

    public boolean isSecondaryReady(int audioOverlayIndex, int mappingIndex, long timestamp){
        return (secondaryProviders.getCurrent() != null ? secondaryProviders.getCurrent().isFrameReady(audioOverlayIndex, mappingIndex, timestamp) : false);
    }

    public String getPrimaryFramePath(int audioOverlayIndex, int mappingIndex){
        return (primaryProviders.getCurrent() != null ? primaryProviders.getCurrent().getFramePath(audioOverlayIndex, mappingIndex) : null);
    }

    /**
     * Only the currently selected provider of each set is released; other entries are not touched.
     */
    public void releaseResources(){
        if(primaryProviders != null
                && primaryProviders.getCurrent() != null){
            primaryProviders.getCurrent().releaseResources();
        }

        if(secondaryProviders != null
                && secondaryProviders.getCurrent() != null){
            secondaryProviders.getCurrent().releaseResources();
        }
    }

    public void resetPlayback(){

        secondaryProviders.reset();

        primaryProviders.reset();
    }
}
