/*
 * Installs one OnPageChangeListener in its constructor and fans every callback out to a private
 * list, so other code adds listeners through addOnPageChangeListener. A later
 * setOnPageChangeListener call would replace the fan-out and stop the following. Scroll callbacks
 * move the follower by pixels, and selection jumps it to the page.
 */
package com.alterel.xcamera.ui.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

/**
 * ViewPager that drags a second pager along: while this one scrolls, the follower shows the same
 * position, and it ends on the same page. Page changes go to every listener added with
 * addOnPageChangeListener.
 */
public class FollowViewPager extends ViewPager {

    private ViewPager followPager;
    /**
     * Called in the order added; a listener added twice is called twice, and none can be removed.
     */
    private final List<OnPageChangeListener> listeners = new ArrayList<OnPageChangeListener>();

    public FollowViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (followPager != null && getWidth() > 0) {
                    // Position plus offset gives the page as a fraction, scaled by the follower's
                    // own width: position 1 at offset 0.25 on a 400-pixel follower scrolls it to
                    // 500.
                    followPager.scrollTo((int) ((position + positionOffset) * followPager.getWidth()), 0);
                }
                for (OnPageChangeListener listener : listeners) {
                    listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                if (followPager != null) {
                    // false sets the page without a second animation on top of the pixel
                    // scrolling.
                    followPager.setCurrentItem(position, false);
                }
                for (OnPageChangeListener listener : listeners) {
                    listener.onPageSelected(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                for (OnPageChangeListener listener : listeners) {
                    listener.onPageScrollStateChanged(state);
                }
            }
        });
    }

    public void setFollowViewPager(ViewPager followPager) {
        this.followPager = followPager;
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        listeners.add(listener);
    }
}
