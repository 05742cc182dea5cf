/*
 * A list item for a music choice, inflating music_item_layout with a round image, a label and a
 * second image used for the empty entry. The isNull flag, set by the owner, decides how select and
 * deselect draw the state. A regular item only switches the border of its round image. An empty
 * item hides the round image and shows the ban drawable with a selected or normal background. The
 * label turns green when selected and translucent white otherwise.
 */
package com.alterel.xcamera.ui.widget;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alterel.mastercamera.R;
import com.alterel.xcamera.ui.widget.circleimage.CircleImageView;
import com.alterel.xcamera.util2.DensityUtil2;

public class MusicItemView extends RelativeLayout {
    private CircleImageView icon;
    private TextView label;
    private ImageView nullIcon;

    private boolean isNull = false;

    /**
     * Only the Context constructor exists, so the item is built in code rather than from XML
     * attributes.
     */
    public MusicItemView(Context context) {
        super(context);
        initView();
    }

    private void initView(){
        inflate(getContext(), R.layout.music_item_layout, this);
        icon = (CircleImageView) findViewById(R.id.filter_item_icon);
        label = (TextView) findViewById(R.id.filter_item_text);
        nullIcon = (ImageView) findViewById(R.id.icon_null);
    }

    /**
     * Set this before the first select or deselect; it is read only by those two methods and
     * getNull.
     */
    public void setIsNull(boolean flag){
        isNull = flag;
    }

    public boolean getNull(){
        return isNull;
    }

    public void setText(String text){
        // setText also resets the label to the unselected color, so a later select is needed to
        // show green again.
        label.setText(text);
        label.setTextColor(getResources().getColor(R.color.white_translucence));
    }

    public void setImg(int resId){
        icon.setImageResource(resId);
        // The 2.5 dp border width is converted to pixels by DensityUtil2 each time an image is
        // set.
        icon.setBorderWidth(DensityUtil2.dp2px(2.5f));
    }

    public void showSelected(){
        // Both states of the empty item hide the round image, so only the ban drawable shows.
        nullIcon.setVisibility(VISIBLE);
        icon.setVisibility(GONE);
        nullIcon.setImageResource(R.drawable.mainpage_ban_selected);
        nullIcon.setBackground(getResources().getDrawable(R.drawable.mainpage_mking_item_bg_selected));
        label.setTextColor(getResources().getColor(R.color.text_green));
    }

    public void showNormal(){
        nullIcon.setVisibility(VISIBLE);
        icon.setVisibility(GONE);
        nullIcon.setImageResource(R.drawable.mainpage_ban_normal);
        nullIcon.setBackground(getResources().getDrawable(R.drawable.mainpage_mking_item_bg));
        label.setTextColor(getResources().getColor(R.color.white_translucence));
    }

    public void select(){
        label.setTextColor(getResources().getColor(R.color.text_green));
        // Green is set first for both kinds; showSelected sets it again for the empty item.
        if(isNull){
            showSelected();
        }else{
            icon.showSelectedBorder();
        }
    }

    public void deselect (){
        label.setTextColor(getResources().getColor(R.color.white_translucence));
        if(isNull){
            showNormal();
        }else{
            icon.showNormalBorder();
        }
    }
}
