package com.alterel.xcamera;

import com.alterel.mastercamera.R;

/**
 * Attribute arrays read by the custom views, in the index order their readers use.
 */
public class StyleableAttrs {

    public static class PageIndicatorStyleable {
        public static final int[] AlphaBtn = R.styleable.AlphaBtn;
        public static final int[] MagicProgressBar = R.styleable.MagicProgressBar;
        public static final int[] PicEditSaveButton = R.styleable.PicEditSaveButton;
    }
}
