/*
 * Builds a vertical list of sticker groups. Each showGroup call appends a title view inflated from
 * a layout, then a four-column grid whose cells load sticker images from the app assets through
 * Universal Image Loader. A tap on a cell is resolved through the PasterItem stored as that cell's
 * tag. It is then passed to the registered PasterClickCallback as a group id and an item index.
 * The callback is read at click time, so it may be set before or after groups are shown.
 */
package com.alterel.xcamera.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.alterel.mastercamera.R;
import com.alterel.xcamera.ui.model.PasterGroup;
import com.alterel.xcamera.ui.model.PasterItem;
import com.alterel.xcamera.util2.DensityUtil2;

import java.util.ArrayList;

public class PasterLinearlayout extends LinearLayout implements View.OnClickListener
{

    /**
     * Read on every click; while it is null, taps are ignored.
     */
    private PasterClickCallback callback;
    /**
     * Holds only the adapter of the most recently added grid, because each addGrid call replaces
     * it.
     */
    private PasterAdapter adapter;
    public PasterLinearlayout(Context context) {
        super(context);
    }

    public PasterLinearlayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCallback(PasterClickCallback callback)
    {
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        // Expects the view's tag to be a PasterItem, as set by PasterAdapter.getView.
        if (callback != null) {
            PasterItem item = (PasterItem) v.getTag();
            callback.onClick(item.groupId,item.index);
        }
    }

    public void showGroup(PasterGroup group)
    {
        // A null group, or a group with a null or empty item list, adds nothing, not even a title,
        // so no empty section appears.
        if (group != null) {
            if (group.items != null && group.items.size() > 0) {
                addTitle(group.title);
                addGrid(group.groupId,group.items, group.title);
            }
        }
    }




    private void addGrid(int groupid,ArrayList<PasterItem> lists,String gridviewTag)
    {
        PasterGridView gridview = new PasterGridView(this.getContext());
        gridview.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT));
        gridview.setNumColumns(4);

        // Tighter spacing on hdpi screens
        if (getResources().getDisplayMetrics().density == 1.5)
        {
            gridview.setHorizontalSpacing(DensityUtil2.dp(18.0F));
            gridview.setVerticalSpacing(DensityUtil2.dp(18.0F));
        } else
        {
            gridview.setHorizontalSpacing(DensityUtil2.dp(26.0F));
            gridview.setVerticalSpacing(DensityUtil2.dp(27.0F));
        }
        // A fully transparent drawable as the selector, so pressed or focused cells show no
        // highlight.
        gridview.setSelector(new ColorDrawable(0));
        adapter = new PasterAdapter(this.getContext(), lists);
        gridview.setAdapter(adapter);
        // The grid is tagged with the raw title and its title view with the title plus "_title",
        // so the two views of one group can be told apart by tag.
        gridview.setTag(gridviewTag);
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView,
                        View view, int index, long l) {
                if (callback != null)
                {
                    // The cell's tag is the PasterItem bound in getView, so the item's own groupId
                    // and index are reported rather than the grid position.
                    PasterItem item = (PasterItem) view.getTag();
                    callback.onClick(item.groupId, item.index);
                }

            }
        });
        addView(gridview);
    }

    public void clearCache()
    {
        // Does nothing until at least one grid has been added.
        if (adapter != null) {
            adapter.clearImageCache();
        }
    }

    /**
     * Adapter for one group's grid; it binds each PasterItem to an ImageView and loads its picture
     * asynchronously.
     */
    class PasterAdapter extends BaseAdapter{
        private Context context;
        private DisplayImageOptions imageOptions;
        private com.nostra13.universalimageloader.core.assist.ImageSize imageSize;
        private ArrayList<PasterItem> items;
        private int thumbSize;
        PasterAdapter(Context context,ArrayList<PasterItem> lists)
        {
            this.context = context;
            items = lists;
            thumbSize = DensityUtil2.dp(200.0F);
            // The decode target is thumbSize by thumbSize and is passed to every displayImage
            // call, independent of the smaller cell size.
            imageSize = new com.nostra13.universalimageloader.core.assist.ImageSize(thumbSize,thumbSize);
            // Images are cached in memory and on disk, and decoded as RGB_565 at two bytes per
            // pixel instead of four.
            imageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
        }
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the PasterItem; click handling reads the
            // item from the view tag instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView;
            // Recycled views are reused as they are; only new ones get the fixed dp(48) square
            // layout and CENTER_INSIDE scaling.
            if (convertView == null) {
                imageView = new ImageView(context);
                AbsListView.LayoutParams lp = new AbsListView.LayoutParams(DensityUtil2.dp(48.0F), DensityUtil2.dp(48.0F));
                imageView.setLayoutParams(lp);
                imageView.setAdjustViewBounds(false);
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            } else {
                imageView = (ImageView) convertView;
            }
            PasterItem item = items.get(position);
            // The tag is set on every bind, including on reused views, so a click reports the item
            // currently shown.
            imageView.setTag(item);

            // Wrapping the view in ImageViewAware lets the loader tie each load to this view, so a
            // reused cell ends up showing the image of its latest binding.
            com.nostra13.universalimageloader.core.imageaware.ImageViewAware imageAware = new com.nostra13.universalimageloader.core.imageaware.ImageViewAware(imageView);
            ImageLoader.getInstance().displayImage("assets://static_mapping/"+items.get(position).fileName, imageAware,
                imageOptions, imageSize, null, null);
            return imageView;
        }

        public void clearImageCache()
        {
            // Empties the whole memory cache of the ImageLoader singleton, including images shown
            // by other views.
            ImageLoader.getInstance().clearMemoryCache();
        }
    }


    private void addTitle(String title)
    {
        // Inflated with a null parent, so addView supplies default layout params.
        View titleView = inflate(this.getContext(),R.layout.tiezhi_title_layout,null);
        TextView tv = (TextView) titleView.findViewById(R.id.tiezhi_title_tv);
        tv.setText(title);
        titleView.setTag(String.format("%s_title",title));
        addView(titleView);
    }
    /**
     * Implemented by the host to receive the group id and index of a tapped sticker.
     */
    public static interface PasterClickCallback
    {
        public void onClick(int groupId,int index);
    }
}
