package com.alterel.xcamera.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The sticker's tip text, shown for a moment like a filter name.
 */
public class MappingNameText extends FilterNameText {

    public MappingNameText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
