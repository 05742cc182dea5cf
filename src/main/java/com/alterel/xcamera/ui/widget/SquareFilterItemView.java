/*
 * A square-thumbnail variant of the filter list item: it inflates its own layout, shows a bordered
 * square image and a label, and keeps the FilterRegistry.FilterInfo it represents. Selection only
 * swaps the label colour and the border.
 */
package com.alterel.xcamera.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alterel.mastercamera.R;
import com.alterel.xcamera.util2.DensityUtil2;

public class SquareFilterItemView extends LinearLayout {

    public SquareBorderImageView squareIcon;
    public TextView label;
    private FilterRegistry.FilterInfo filterInfo;

    public SquareFilterItemView(Context context) {
        super(context);

        initViews();
    }

    private void initViews() {
        View.inflate(getContext(), R.layout.filter_item_large_square_layout, this);

        squareIcon = (SquareBorderImageView) findViewById(R.id.square_filter_item_icon);

        label = (TextView) findViewById(R.id.square_filter_item_text);
    }

    public void setText(String text) {
        label.setText(text);
        // An eight-digit colour string is read alpha first, so the label is a translucent dark
        // grey with alpha 0x99 (153 of 255). setNormalState restores the same value.
        label.setTextColor(Color.parseColor("#992C2C2C"));
    }

    public void setImg(int drawablePic) {
        squareIcon.setImageResource(drawablePic);
        // The border width is set on every image change, converted from 2.5 dp through
        // DensityUtil2.
        squareIcon.setBorderWidth(DensityUtil2.dpToPx(2.5f));
    }

    public void setFilterInfo(FilterRegistry.FilterInfo filterInfo) {
        this.filterInfo = filterInfo;
    }

    public FilterRegistry.FilterInfo getFilterInfo() {
        return filterInfo;
    }

    public void setSelectedState() {
        label.setTextColor(Color.rgb(75,207,144));
        squareIcon.showSelectedBorder();
    }

    public void setNormalState() {
        label.setTextColor(Color.parseColor("#992C2C2C"));
        squareIcon.showNormalBorder();
    }
}
