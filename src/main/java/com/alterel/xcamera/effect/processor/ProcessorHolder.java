/*
 * Wraps an optional FilterProcessor. When one is set, process and getProcessorType delegate to it;
 * otherwise they return a four-slot zero array and -1.
 */
package com.alterel.xcamera.effect.processor;

import com.alterel.xcamera.facedetect.FaceLandmarks;

public class ProcessorHolder {
    /**
     * The same zero array is returned on every call while no processor is set.
     */
    private int[] defaultResult = new int[4];

    private FilterProcessor processor;

    public int[] process(FaceLandmarks[] faceLandmarks) {
        if (processor != null) {
            return processor.process(faceLandmarks);
        } else {
            return defaultResult;
        }
    }

    public void setProcessor(FilterProcessor processor) {
        this.processor = processor;
    }

    public FilterProcessor getProcessor() {
        return processor;
    }

    public int getProcessorType() {
        if(processor != null)
            return processor.getType();
        else
            return -1;

    }
}
