/*
 * Builds the watermark panel in code as a horizontally scrolling row: a close button followed by
 * one cell per entry of NAMES. The cell whose name matches the saved watermark name starts out
 * selected. A tap on a cell updates selectedName and the selected state of every cell, then
 * reports the item and its position to the listener; a tap on close only calls onClose. The choice
 * is written back as the saved name only when hidePanel or onPanelHidden is called.
 */
package com.alterel.xcamera.ui.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alterel.mastercamera.R;
import com.alterel.xcamera.ui.model.WatermarkItem;
import com.alterel.xcamera.util2.WatermarkUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The watermark panel: a close button and a row of watermarks. A tap selects one and tells the
 * listener; the choice is kept as the default when the panel is hidden.
 */
public class WatermarkFragment extends Fragment implements View.OnClickListener {

    /**
     * "0" is the no-watermark entry and is shown as text. Each other name is looked up as the
     * drawable "watermark_" followed by the name.
     */
    private static final String[] NAMES = {"0", "master", "time", "film"};

    private final List<WatermarkItem> items = new ArrayList<>();
    /**
     * Parallel to items: the view at each index shows the item at the same index.
     */
    private final List<View> itemViews = new ArrayList<>();
    private WatermarkFragmentListener listener;
    private View rootView;
    /**
     * Kept so that a color set before the view exists is applied in onCreateView.
     */
    private int backgroundColor;
    private String selectedName;

    public interface WatermarkFragmentListener {
        void onClose();

        void onWatermarkSelected(View view, WatermarkItem item, int position);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        selectedName = WatermarkUtil.getWatermarkName(getActivity());
        // Cleared so that recreating the view does not append a second set of items.
        items.clear();
        itemViews.clear();
        LinearLayout row = new LinearLayout(getActivity());
        row.setGravity(Gravity.CENTER_VERTICAL);
        int size = getResources().getDimensionPixelSize(R.dimen.watermark_item_size);
        TextView close = new TextView(getActivity());
        close.setId(R.id.watermark_close);
        close.setText(R.string.watermark_close);
        close.setGravity(Gravity.CENTER);
        close.setOnClickListener(this);
        // Close is the row's first child, so the cells follow it, but their positions still count
        // from 0.
        row.addView(close, new LinearLayout.LayoutParams(size, size));
        for (String name : NAMES) {
            // getIdentifier returns 0 when no such drawable exists.
            int resId = getResources().getIdentifier("watermark_" + name, "drawable", "com.alterel.mastercamera");
            WatermarkItem item = new WatermarkItem(name, resId);
            View view;
            if ("0".equals(name)) {
                TextView text = new TextView(getActivity());
                text.setText(R.string.watermark_none);
                text.setGravity(Gravity.CENTER);
                view = text;
            } else {
                ImageView image = new ImageView(getActivity());
                image.setImageResource(resId);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                view = image;
            }
            // The tag is the item's index, which is items.size() before the add, so "time" gets 2;
            // onClick reads it back to find the item.
            view.setTag(items.size());
            view.setSelected(name.equals(selectedName));
            view.setBackgroundResource(R.drawable.watermark_item_bg);
            view.setOnClickListener(this);
            items.add(item);
            itemViews.add(view);
            row.addView(view, new LinearLayout.LayoutParams(size, size));
        }
        HorizontalScrollView scrollView = new HorizontalScrollView(getActivity());
        scrollView.addView(row);
        rootView = scrollView;
        rootView.setBackgroundColor(backgroundColor);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        // Only the close button has this id. The cells have no id set, so their taps fall through
        // to the tag lookup.
        if (v.getId() == R.id.watermark_close) {
            if (listener != null) {
                listener.onClose();
            }
            return;
        }
        int position = (Integer) v.getTag();
        WatermarkItem item = items.get(position);
        selectedName = item.getName();
        for (View view : itemViews) {
            // Exactly one cell ends up selected: the tapped one.
            view.setSelected(view == v);
        }
        if (listener != null) {
            listener.onWatermarkSelected(v, item, position);
        }
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
        if (rootView != null) {
            rootView.setBackgroundColor(color);
        }
    }

    public void setPanelBackgroundColor(int color) {
        setBackgroundColor(color);
    }

    public void setListener(WatermarkFragmentListener listener) {
        this.listener = listener;
    }

    public void setWatermarkFragmentListener(WatermarkFragmentListener listener) {
        setListener(listener);
    }

    /**
     * The panel was hidden: the selected watermark becomes the default for the next pictures.
     */
    public void hidePanel() {
        // Nothing is saved before onCreateView has read the saved name, or once the fragment is
        // detached from its activity.
        if (selectedName != null && getActivity() != null) {
            WatermarkUtil.setWatermarkName(getActivity(), selectedName);
        }
    }

    public void onPanelHidden() {
        hidePanel();
    }
}
