/*
 * An abstract base for lists of StickerInfo icons, built on HolderAdapter. Subclasses create and
 * bind views and call bindImage to draw an icon. bindImage chooses a source from info.getFrom(): 0
 * is a drawable resource named by the icon URL, 1 tries that lookup and otherwise loads the URL
 * through Universal Image Loader, and 2 decodes a local file. Loader options come from
 * ImageOptions, and the target size is 50 dp.
 */
package com.alterel.xcamera.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;

import com.alterel.mastercamera.R;
import com.alterel.xcamera.dao.StickerInfo;
import com.alterel.xcamera.effect.frame.FileFrameProvider;
import com.alterel.xcamera.ui.mapping.ImageOptions;
import com.alterel.xcamera.util2.DensityUtil2;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

public abstract class MediaThumbnailAdapter extends HolderAdapter<StickerInfo, HolderAdapter.ViewHolder> {
	
	/**
	 * 加载图片的网络配置
	 */
	private DisplayImageOptions displayOptions;
	/** 加载图片的网络大小 */
	private ImageSize imageSize;

	private void initConfig() {
		// Network icons are requested as a 50 dp square converted to pixels.
		int size = DensityUtil2.dp2px(50.0F);
		imageSize = new ImageSize(size, size);
		displayOptions = ImageOptions.getMappingOptions();
	}

	public MediaThumbnailAdapter(Context context) {
		super(context);
		initConfig();
	}
	
	protected void bindImage(StickerInfo info, ImageView imageView) {
		if(info != null) {
			String url = info.getIconUrl();
			int resId = R.drawable.mapping_default;
			int from = info.getFrom();
			// Any pending load for this view is cancelled first, so a recycled view cannot later
			// receive an earlier row's network icon over the image set here.
			ImageLoader.getInstance().cancelDisplayTask(imageView);
			switch (from) {
			case 0: // 内置资源
				// getIdentifier returns 0 when the package has no drawable with that name, and the
				// default icon is used in that case.
				resId = context.getResources().getIdentifier(url,
						"drawable", "com.alterel.mastercamera");
				imageView.setImageResource(resId != 0 ? resId : R.drawable.mapping_default);
				break;
			case 1: // 网络图标
				resId = context.getResources().getIdentifier(url,
						"drawable", "com.alterel.mastercamera");
				// The default icon is shown first. A network load starts only for a non-empty URL
				// that did not resolve to a drawable.
				imageView.setImageResource(R.drawable.mapping_default);
				if (!TextUtils.isEmpty(url) && resId == 0) {
					ImageViewAware imageWrapper = new ImageViewAware(imageView);
					ImageLoader.getInstance().displayImage(url, imageWrapper,
							displayOptions, imageSize, null, null);
				} else {
					imageView
							.setImageResource(resId != 0 ? resId : R.drawable.mapping_default);
				}
				break;
			case 2: // 本地文件
				if(TextUtils.isEmpty(url)){
					imageView.setImageResource(R.drawable.mapping_default);
					break;
				}
				// The file is decoded on the calling thread. A null bitmap falls back to the
				// default icon.
				Bitmap bm = FileFrameProvider.decodeFile(url);
				if(bm != null) {
					imageView.setImageBitmap(bm);
				}else{
					imageView.setImageResource(R.drawable.mapping_default);
				}
				break;
			// For any other from value, bindImage only cancels the pending load and leaves the
			// view's current image.
			default:
				break;
			}
		}
	}
}
