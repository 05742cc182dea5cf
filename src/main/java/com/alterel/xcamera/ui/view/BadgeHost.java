package com.alterel.xcamera.ui.view;

/**
 * A view that draws a badge through a BadgeViewHelper.
 */
public interface BadgeHost {
    void showBadge();

    void hideBadge();

    BadgeViewHelper getBadgeViewHelper();
}
