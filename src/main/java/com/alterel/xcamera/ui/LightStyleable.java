/*
 * Implemented by components that accept a boolean light-style flag from their owner.
 */
package com.alterel.xcamera.ui;

public interface LightStyleable {
    void setLightStyle(boolean lightStyle);
}
