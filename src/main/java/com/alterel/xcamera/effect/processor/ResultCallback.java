/*
 * Receives a processor together with the int array it produced.
 */
package com.alterel.xcamera.effect.processor;

public interface ResultCallback {
    public void onResult(FilterProcessor processor, int[] result);
}
