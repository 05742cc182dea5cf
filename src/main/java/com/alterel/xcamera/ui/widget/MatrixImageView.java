/*
 * ImageView with no behaviour of its own beyond the two standard constructors, so it can be built
 * in code or inflated from layout XML.
 */
package com.alterel.xcamera.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView of the editor screen.
 */
public class MatrixImageView extends ImageView {

    public MatrixImageView(Context context) {
        super(context);
    }

    public MatrixImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
