/*
 * Shows a fixed list of ready-made views as pager pages and uses each View itself as its page key.
 * instantiateItem adds the view to the container and destroyItem removes it. A null list gives
 * zero pages.
 */
package com.alterel.xcamera.ui.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class PageViewAdapter extends PagerAdapter{
    private List<View> views;

    public PageViewAdapter(List<View> views){
        this.views = views;
    }

    @Override
    public int getCount() {
        return views != null ? views.size() : 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int pos) {
        container.addView(views.get(pos));
        return views.get(pos);
    }

    @Override
    public void destroyItem(ViewGroup container, int pos, Object obj) {
        container.removeView(views.get(pos));
    }
}
