/*
 * Fills a grid of media items and picks one of three tile layouts from each item's MIME type:
 * JPEG/PNG stills, GIFs, and everything else, which is drawn as a video with a duration label.
 * getView stores each holder under a tag keyed by its layout id, so a recycled view is reused only
 * if it already carries the holder for the needed type. Image tiles, GIF tiles and video tiles
 * with an existing thumbnail file load through the shared Universal Image Loader. Videos without a
 * thumbnail go to a ThumbnailLoader, whose pending tasks cancelLoading stops. Taps are forwarded
 * to the OnItemActionListener, which must be set before any tile is tapped.
 */
package com.alterel.xcamera.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alterel.mastercamera.R;
import com.alterel.xcamera.ui.model.MediaItem;
import com.alterel.xcamera.ui.view.RecycleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.download.ImageDownloader.Scheme;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GalleryAdapter extends BaseAdapter {

    private static final String TAG = GalleryAdapter.class.getSimpleName();

    private List<MediaItem> items;
    private LayoutInflater inflater;
    private DisplayImageOptions displayOptions;
    private ImageSize thumbSize;
    /**
     * Receives tile taps. onClick calls it without a null check, so setItemListener must run
     * first.
     */
    private OnItemActionListener itemListener;
    /**
     * Each adapter has its own loader, so cancelLoading stops only the tasks this adapter started.
     */
    private ThumbnailLoader thumbnailLoader;
    private boolean selectMode = false;

    public GalleryAdapter(Context context, List<MediaItem> items) {
        // A copy, like the one made in setItems. Neither method notifies the grid.
        this.items = new ArrayList<MediaItem>(items);
        inflater = LayoutInflater.from(context);
        thumbnailLoader = new ThumbnailLoader();

        initOptions();
    }

    public void setItems(List<MediaItem> items) {
        this.items = new ArrayList<MediaItem>(items);
    }

    /**
     * Returns the adapter's internal copy, so edits made through it change what the grid shows
     * after the next notify.
     */
    public List<MediaItem> getItems() {
        return this.items;
    }

    private void initOptions() {
        // Tiles are requested at 200x200 with the same caching, EXIF and placeholder options as
        // the folder list.
        thumbSize = new ImageSize(200, 200);
        displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .considerExifParams(true)
                .cacheOnDisk(true)
                .showImageOnLoading(R.drawable.ic_gallery_item_bg)
                .bitmapConfig(Bitmap.Config.RGB_565)// 设置为RGB565比起默认的ARGB_8888要节省大量的内存
                .build();
    }

    public void setItemListener(OnItemActionListener l) {
        this.itemListener = l;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.getMediaItem(position);
    }

    public MediaItem getMediaItem(int position) {
        return this.items.get(position);
    }

    @Override
	public long getItemId(int position) {
		return position;
	}

    /**
     * Shifts every later item down one position without notifying. Call notifyDataSetChanged so
     * that tiles rebind, because each click listener reads items by the position it was bound
     * with.
     */
    public void removeItem(int pos) {
        items.remove(pos);
    }

    /**
     * The comparison ignores case, so "image/PNG" gives 0, "image/gif" gives 1, and "video/mp4" or
     * a null mimeType gives 2.
     */
    @Override
    public int getItemViewType(int position) {
        if ("image/jpeg".equalsIgnoreCase(items.get(position).mimeType)
                || "image/png".equalsIgnoreCase(items.get(position).mimeType)
                || "image/jpg".equalsIgnoreCase(items.get(position).mimeType)) {
            return 0;
        } else if ("image/gif".equalsIgnoreCase(items.get(position).mimeType)) {
            return 1;
        } else {
            return 2;
        }
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ImageHolder imageHolder = null;
        EmojiHolder emojiHolder = null;
        VideoHolder videoHolder = null;
        int type = getItemViewType(position);
        View view = convertView;
        // A recycled view without a tag for the needed layout was inflated for a different type.
        // It is dropped so that a fresh layout is inflated below.
        if (view != null) {
            // 复用的VIEW没有对应类型的HOLDER时重新创建
            switch (type) {
                case 0:
                    if (view.getTag(R.layout.item_gallery_gridview) != null) {
                        imageHolder = (ImageHolder) view
                                .getTag(R.layout.item_gallery_gridview);
                    } else {
                        view = null;
                    }
                    break;
                case 1:
                    if (view.getTag(R.layout.item_emoji_gallery_gridview) != null) {
                        emojiHolder = (EmojiHolder) view
                                .getTag(R.layout.item_emoji_gallery_gridview);
                    } else {
                        view = null;
                    }
                    break;
                case 2:
                    if (view.getTag(R.layout.item_video_gallery_gridview) != null) {
                        videoHolder = (VideoHolder) view
                                .getTag(R.layout.item_video_gallery_gridview);
                    } else {
                        view = null;
                    }
                    break;
            }
        }

        if (view == null) {
            switch (type) {
                case 0:
                    // Inflating against the parent without attaching applies the grid's layout
                    // params to the tile root.
                    view = inflater.inflate(R.layout.item_gallery_gridview, parent, false);
                    break;
                case 1:
                    view = inflater.inflate(R.layout.item_emoji_gallery_gridview, parent, false);
                    break;
                case 2:
                    view = inflater.inflate(R.layout.item_video_gallery_gridview, parent, false);
                    break;
            }
        }

        // A new holder is stored under its own layout key and the other two keys are cleared, so a
        // later bind of another type cannot pick up a stale holder from this view.
        switch (type) {
            case 0:
                if (imageHolder == null) {
                    imageHolder = new ImageHolder();
                    imageHolder.thumbView = (RecycleImageView) view.findViewById(R.id.iv_gallery_item);
                    view.setTag(R.layout.item_gallery_gridview, imageHolder);
                    view.setTag(R.layout.item_emoji_gallery_gridview, null);
                    view.setTag(R.layout.item_video_gallery_gridview, null);
                }
                break;
            case 1:
                if (emojiHolder == null) {
                    emojiHolder = new EmojiHolder();
                    emojiHolder.thumbView = (RecycleImageView) view.findViewById(R.id.iv_gallery_item);
                    view.setTag(R.layout.item_emoji_gallery_gridview, emojiHolder);
                    view.setTag(R.layout.item_gallery_gridview, null);
                    view.setTag(R.layout.item_video_gallery_gridview, null);
                }
                break;
            case 2:
                if (videoHolder == null) {
                    videoHolder = new VideoHolder();
                    videoHolder.thumbView = (RecycleImageView) view.findViewById(R.id.iv_gallery_item);
                    videoHolder.durationView = (TextView) view.findViewById(R.id.video_duration);
                    view.setTag(R.layout.item_gallery_gridview, null);
                    view.setTag(R.layout.item_emoji_gallery_gridview, null);
                    view.setTag(R.layout.item_video_gallery_gridview, videoHolder);
                }
                break;
        }

        switch (type) {
            case 0:
                String imgPath = items.get(position).path;
                ImageViewAware imageViewAware = new ImageViewAware(imageHolder.thumbView);
                ImageLoader.getInstance().displayImage(Scheme.FILE.wrap(imgPath),
                        imageViewAware, displayOptions, thumbSize, null, null);
                // The path is read again at click time, using the position captured when the tile
                // was bound.
                imageHolder.thumbView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String path = items.get(position).path;
                        itemListener.onPhotoClick(path, position);
                    }
                });
                break;
            case 1:
                String emojiPath = items.get(position).path;
                ImageViewAware iv = new ImageViewAware(emojiHolder.thumbView);
                ImageLoader.getInstance().displayImage(Scheme.FILE.wrap(emojiPath),
                        iv, displayOptions, thumbSize, null, null);
                emojiHolder.thumbView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String path = items.get(position).path;
                        itemListener.onPhotoClick(path, position);
                    }
                });
                break;
            case 2:
                String vp = items.get(position).thumbnailPath;
                // duration is in milliseconds. For example, 500 gives "00:01", 7400 gives "00:07"
                // and 42000 gives "00:42".
                float duration = items.get(position).duration / 1000.0f;
                // Clips shorter than a second show "00:01" instead of "00:00".
                if (duration < 1.0f) {
                    videoHolder.durationView.setText("00:01");
                } else if (duration < 10.0f) {
                    videoHolder.durationView.setText("00:0"
                            + (int) (duration));
                } else if (duration < 60.0f) {
                    videoHolder.durationView.setText("00:"
                            + (int) (duration));
                } else {
                    // 125000 ms gives min 2 and sec 5, shown as "02:05". 754 s gives "12:34".
                    // Minutes are not capped at 59, so 3725 s gives "62:05".
                    int min = (int) (duration / 60.0f);
                    int sec = (int) (duration - min * 60);
                    String secText = (sec < 10 ? "0" : "") + sec;
                    if (min < 10) {
                        videoHolder.durationView.setText("0"
                                + min
                                + ":"
                                + secText);
                    } else {
                        videoHolder.durationView.setText(min
                                + ":"
                                + secText);
                    }
                }
                // The tag is cleared so that a ThumbnailTask still running for this recycled view
                // will not draw over it, because showResult only draws when the tag equals its own
                // video path.
                if (vp != null && new File(vp).exists()) {
                    videoHolder.thumbView.setTag(null);
                    ImageViewAware v = new ImageViewAware(videoHolder.thumbView);
                    ImageLoader.getInstance().displayImage(Scheme.FILE.wrap(vp),
                            v, displayOptions, thumbSize, null, null);
                } else {
                    // The tag names the video so that a late thumbnail result is drawn only if the
                    // view is still bound to this item.
                    videoHolder.thumbView.setTag(items.get(position).path);
                    thumbnailLoader.loadThumbnail(items.get(position).path, videoHolder.thumbView);
                }
                videoHolder.thumbView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String path = items.get(position).path;
                        itemListener.onVideoClick(path, position);
                    }
                });
                break;
        }

        return view;
    }

    public void setSelectMode(boolean select) {
        this.selectMode = select;
    }

    /**
     * Cancels the tasks still tracked by the loader. Thumbnails already written to disk stay in
     * place.
     */
    public void cancelLoading(){
        if(thumbnailLoader != null)thumbnailLoader.cancelAll();
    }
    /**
     * onPhotoClick serves types 0 and 1 and onVideoClick serves type 2. Each receives the item
     * path and the position the tile was bound with.
     */
    public static interface OnItemActionListener {
        public void onPhotoClick(String path, int position);
        public void onVideoClick(String path, int position);
    }

    private class ImageHolder {
        RecycleImageView thumbView;
    }

    private class EmojiHolder {
        RecycleImageView thumbView;
    }

    private class VideoHolder {
        RecycleImageView thumbView;
        TextView durationView;
    }
}
