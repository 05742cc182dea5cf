/*
 * Builds its cell in code as a vertical, horizontally centred stack: a 56 dp square image with 3
 * dp padding on the effect-item background, and a dark 12 sp label below it. setName and setImage
 * only fill these two children.
 */
package com.alterel.xcamera.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alterel.mastercamera.R;
import com.alterel.xcamera.util2.DensityUtil2;

/**
 * A special effect cell: its image over its name. Selecting the cell rings the image.
 */
public class EffectItemView extends LinearLayout {
    private ImageView image;
    private TextView name;

    public EffectItemView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        image = new ImageView(context);
        image.setBackgroundResource(R.drawable.effect_item_bg);
        int padding = DensityUtil2.dp2px(3);
        // The padding insets the picture inside the 56 dp box, so a 3 dp edge of the background
        // shows around it.
        image.setPadding(padding, padding, padding, padding);
        addView(image, new LayoutParams(DensityUtil2.dp2px(56), DensityUtil2.dp2px(56)));
        name = new TextView(context);
        name.setTextColor(Color.parseColor("#2C2C2C"));
        name.setTextSize(12);
        addView(name, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setName(String text) {
        name.setText(text);
    }

    public void setImage(int resId) {
        image.setImageResource(resId);
    }
}
