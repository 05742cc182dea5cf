/*
 * Supplies list rows for media folders, each showing the folder name, an item count and a cover
 * thumbnail. The constructor and setFolders copy the given list, so later changes by the caller do
 * not reach the adapter. removeFolder edits only that copy, and none of these methods call
 * notifyDataSetChanged, so the owner must do it. getView reuses rows through a FolderHolder stored
 * as the view's tag and passes cover loading to the shared Universal Image Loader instance.
 */
package com.alterel.xcamera.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alterel.mastercamera.R;
import com.alterel.xcamera.ui.activity.ActivityGallery;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.download.ImageDownloader.Scheme;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class FolderAdapter extends BaseAdapter{
    private List<ActivityGallery.FolderInfo> folders;
    private DisplayImageOptions displayOptions;
    private ImageSize thumbSize;
    private Context context;

    public FolderAdapter(List<ActivityGallery.FolderInfo> folders, Context context) {
        // The list is copied so that the caller's list and this adapter's list change
        // independently.
        this.folders = new ArrayList<ActivityGallery.FolderInfo>(folders);
        this.context = context;
        initConfig();
    }

    public void setFolders(List<ActivityGallery.FolderInfo> folders) {
        // Replaces the copy without notifying; call notifyDataSetChanged afterwards so the list
        // redraws.
        this.folders = new ArrayList<ActivityGallery.FolderInfo>(folders);
    }

    private void initConfig() {
        // Covers are requested at 150x150 so the loader decodes a downscaled bitmap. The options
        // cache in memory and on disk, honour EXIF rotation and show a placeholder while loading.
        thumbSize = new ImageSize(150, 150);
        displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .showImageOnLoading(R.drawable.ic_gallery_item_bg)
                .bitmapConfig(Bitmap.Config.RGB_565)// 设置为RGB565比起默认的ARGB_8888要节省大量的内存
                .build();
    }

    @Override
    public int getCount() {
        return folders.size();
    }

    @Override
    public Object getItem(int position) {
        return folders.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Removes at most the first folder whose path equals the argument. Folders with a null
     * folderPath are skipped, so a null argument removes nothing. No notify is sent.
     */
    public void removeFolder(String path){
        for(Iterator<ActivityGallery.FolderInfo> itr = folders.iterator(); itr.hasNext();){
            ActivityGallery.FolderInfo folderInfo = itr.next();
            if(folderInfo.folderPath != null && folderInfo.folderPath.equals(path)){
                itr.remove();
                break;
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FolderHolder holder;
        if (convertView == null) {
            holder = new FolderHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_gallery_folder, null);
            holder.countView = (TextView) convertView.findViewById(R.id.tv_gallery_folder_count);
            holder.nameView = (TextView) convertView.findViewById(R.id.tv_gallery_folder_name);
            holder.coverView = (ImageView) convertView.findViewById(R.id.iv_gallery_folder);
            convertView.setTag(holder);
        } else {
            holder = (FolderHolder) convertView.getTag();
        }

        holder.nameView.setText(folders.get(position).folderName);
        // For example, an itemCount of 12 shows "12张".
        holder.countView.setText(String.format(Locale.CHINA, "%d张", folders.get(position).itemCount));
        holder.coverView.setTag(Scheme.FILE.wrap(folders.get(position).coverPath));
        // The scale type is reset on every bind because a recycled row may still carry CENTER from
        // a folder without a cover.
        holder.coverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        ImageViewAware imageViewAware = new ImageViewAware(holder.coverView);
        // A null or empty cover path falls back to a fixed drawable URI. It is loaded with the
        // loader's default options and size and centered rather than cropped.
        if(folders.get(position).coverPath == null
                || folders.get(position).coverPath.length() == 0){
            // 如果默认图无效，则显示默认提示图
            holder.coverView.setScaleType(ImageView.ScaleType.CENTER);
            ImageLoader.getInstance().displayImage("drawable://2130837591",
                    imageViewAware);
        } else {
            ImageLoader.getInstance().displayImage(Scheme.FILE.wrap(folders.get(position).coverPath),
                    imageViewAware, displayOptions, thumbSize, null, null);
        }

        return convertView;
    }

    /**
     * Caches the row's three child views so that findViewById runs only when a row is first
     * inflated.
     */
    static class FolderHolder {
        TextView nameView;
        TextView countView;
        ImageView coverView;
    }
}
