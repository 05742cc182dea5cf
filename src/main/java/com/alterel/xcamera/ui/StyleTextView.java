/*
 * A text view that switches between two text appearance styles through the LightStyleable
 * interface.
 */
package com.alterel.xcamera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.alterel.mastercamera.R;

public class StyleTextView extends TextView implements LightStyleable {

    public StyleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setLightStyle(boolean lightStyle) {
        // In light style the gray style is used, and otherwise the default button text style is
        // used.
        if (lightStyle) {
            this.setTextAppearance(getContext(), R.style.button_text_style_gray);
        } else {
            this.setTextAppearance(getContext(), R.style.button_text_style);
        }
    }
}
