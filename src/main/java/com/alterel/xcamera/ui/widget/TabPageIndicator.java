/*
 * setViewPager installs this indicator as the pager's page listener, builds one tab per adapter
 * page and selects the pager's current page. When the pager moves, onPageSelected calls
 * setCurrentItem, which selects and centres that tab, and then forwards the event. Tab clicks set
 * the pager's item by the tab's child index. setCurrentItem and tab clicks use viewPager, so
 * setViewPager has to run first.
 */
package com.alterel.xcamera.ui.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.alterel.xcamera.ui.view.AlphaTextView;

/**
 * Row of tabs for a ViewPager, one AlphaTextView per page (the caller sets their texts). Tapping a
 * tab shows its page; the tab of the current page is selected and scrolled into view. Page
 * changes are passed on to the listener set with setOnPageChangeListener.
 */
public class TabPageIndicator extends HorizontalScrollView implements ViewPager.OnPageChangeListener {

    private final LinearLayout tabLayout;
    private ViewPager viewPager;
    /**
     * This listener receives all three pager callbacks, after the indicator's own handling.
     */
    private ViewPager.OnPageChangeListener listener;

    private final OnClickListener tabClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // A tab's child index equals its page index because tabs are added in page order.
            viewPager.setCurrentItem(tabLayout.indexOfChild(view));
        }
    };

    public TabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        tabLayout = new LinearLayout(context);
        // The tab row wraps its width, so it can be wider than this view and scroll; it fills the
        // height.
        addView(tabLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        // This takes the pager's single page listener slot; other code can listen through
        // setOnPageChangeListener here instead.
        pager.setOnPageChangeListener(this);
        // Old tabs are removed so that calling this again does not stack a second set.
        tabLayout.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        // 12 dp in pixels; at density 3 that is 36 px on each side.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < adapter.getCount(); i++) {
            AlphaTextView tab = new AlphaTextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, 0, padding, 0);
            tab.setOnClickListener(tabClickListener);
            if (adapter instanceof IconPagerAdapter) {
                // The icon goes in the top slot, above the text; 0 sets no drawable.
                tab.setCompoundDrawablesWithIntrinsicBounds(0, ((IconPagerAdapter) adapter).getPageIcon(i), 0, 0);
            }
            tabLayout.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        setCurrentItem(pager.getCurrentItem());
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    public View getTabView(int position) {
        return tabLayout.getChildAt(position);
    }

    public void setCurrentItem(int item) {
        viewPager.setCurrentItem(item);
        for (int i = 0; i < tabLayout.getChildCount(); i++) {
            // Exactly one tab is selected, the one matching item; an item out of range leaves none
            // selected.
            tabLayout.getChildAt(i).setSelected(i == item);
        }
        final View tab = tabLayout.getChildAt(item);
        if (tab != null) {
            // The scroll is deferred with post, so it reads the tab's left and width when the
            // runnable runs rather than now, when freshly added tabs may not be laid out yet.
            post(new Runnable() {
                @Override
                public void run() {
                    // This centres the tab. For example, a view 1080 wide with a tab at left 1500
                    // and width 200 scrolls to 1500 − 440 = 1060; HorizontalScrollView clamps
                    // values past its ends.
                    smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
                }
            });
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        setCurrentItem(position);
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }
}
