package com.alterel.xcamera.ui.view;

/**
 * A view whose state is a percent from 0 to 1.
 */
public interface PercentView {
    float getPercent();

    void setPercent(float percent);
}
