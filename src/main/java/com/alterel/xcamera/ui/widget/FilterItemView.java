/*
 * A list item for a filter picker that shows a round thumbnail and a label and holds the
 * FilterRegistry.FilterInfo it stands for. The item with id 0 can instead show a separate empty
 * icon. setSelectedState and setNormalState switch the label colour and border between two looks.
 */
package com.alterel.xcamera.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alterel.mastercamera.R;
import com.alterel.xcamera.util2.DensityUtil2;
import com.alterel.xcamera.ui.widget.circleimage.CircleImageView;

public class FilterItemView extends LinearLayout {

    public CircleImageView circleIcon;
    public TextView label;
    public ImageView emptyIcon;
    private FilterRegistry.FilterInfo filterInfo;

    public FilterItemView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        // Inflated children are attached to this layout, so the lookups below search its own
        // subtree.
        View.inflate(getContext(), R.layout.filter_item_layout, this);
        circleIcon = (CircleImageView) findViewById(R.id.filter_item_icon);
        label = (TextView) findViewById(R.id.filter_item_text);
        emptyIcon = (ImageView) findViewById(R.id.icon_null);
    }

    public void setText(String text) {
        label.setText(text);
        label.setTextColor(Color.parseColor("#2C2C2C"));
    }

    public void setImg(int drawablePic) {
        circleIcon.setImageResource(drawablePic);
        circleIcon.setBorderWidth(DensityUtil2.dpToPx(2.5f));
    }

    public void setFilterInfo(FilterRegistry.FilterInfo filterInfo) {
        this.filterInfo = filterInfo;
    }

    public FilterRegistry.FilterInfo getFilterInfo() {
        return filterInfo;
    }

    public void setSelectedState() {
        label.setTextColor(Color.rgb(75,207,144));
        circleIcon.showSelectedBorder();
        // Only the item whose view id was set to 0 swaps its empty-icon drawables. Views default
        // to NO_ID (-1), so an item without setId(0) leaves them alone.
        if (getId() == 0) {
            emptyIcon.setImageResource(R.drawable.mainpage_ban_selected);
            emptyIcon.setBackground(getResources().getDrawable(R.drawable.mainpage_mking_item_bg_selected));
        }
    }

    public void setNormalState() {
        label.setTextColor(Color.parseColor("#2C2C2C"));
        circleIcon.showNormalBorder();
        if (getId() == 0) {
            emptyIcon.setImageResource(R.drawable.mainpage_ban_normal);
            emptyIcon.setBackground(getResources().getDrawable(R.drawable.mainpage_mking_item_bg));
        }
    }

    /**
     * Nothing in this class shows the round icon again, so this switch lasts for the life of the
     * view.
     */
    public void showEmptyIcon() {
        emptyIcon.setVisibility(VISIBLE);
        circleIcon.setVisibility(GONE);
    }
}
