package com.alterel.xcamera.ui.widget;

/**
 * Pager adapter whose tabs in a TabPageIndicator can carry an icon above the title.
 */
public interface IconPagerAdapter {
    /**
     * Drawable resource of the page's tab icon, 0 for none.
     */
    int getPageIcon(int page);
}
