/*
 * A layout holding one watermark ImageView whose drawable, placement and rotation follow the
 * watermark settings read from WatermarkUtil. applyOrientation picks a rotation and alignment from
 * the photo's orientation, then loads the drawable named by the settings, which setImageResource
 * rotates to match. refreshWatermark and setWatermarkInfo reload the image, optionally scaled by
 * the factor passed to setScale. adjustForBottomSpace slides the image up, or back down, to keep
 * it clear of a bottom panel, and getMarkRectF and getMarkResId report where the mark is and which
 * mark is shown.
 */
package com.alterel.xcamera.ui.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alterel.mastercamera.R;
import com.alterel.xcamera.ui.model.PictureInfo;
import com.alterel.xcamera.ui.model.WatermarkItem;
import com.alterel.xcamera.util2.Logger;
import com.alterel.xcamera.util2.WatermarkUtil;

public class WatermarkView extends RelativeLayout {

	private ImageView imageView;
	private int watermarkResId;
	/**
	 * Only 0, 90 and 270 are handled by setImageResource. Only applyOrientation changes this
	 * value, so an orientation outside its two ranges keeps the previous rotation.
	 */
	private int rotationDegrees = 0;
	private String watermarkName;
	/**
	 * Read only by loadScaledBitmap; calling setScale does not reload the image.
	 */
	private float scale = 1.0f;
	
	public WatermarkView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public String getWatermarkName() {
		return watermarkName;
	}

	public WatermarkView(Context context) {
		this(context, null);
	}

	public WatermarkView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		LayoutInflater.from(context).inflate(R.layout.layout_decorate_watermark, this, true);
		findViews();
	}

	private void findViews() {
		imageView = (ImageView) findViewById(R.id.iv_decorate_watermark);
	}

	/**
	 * Clicks are attached to the inner image rather than to the layout itself.
	 */
	@Override
	public void setOnClickListener( View.OnClickListener listener ) {
		imageView.setOnClickListener( listener );
	}

	/**
	 * Gap in pixels between the image's bottom edge and the display height, negative when the
	 * image extends past that height. Example: display height 1920, image top 1700, image height
	 * 100 gives 120.
	 */
	private int getDistanceToButtom() {
		int loaction[] = new int[2];
		imageView.getLocationOnScreen(loaction);

		WindowManager wm = (WindowManager) getContext()
				.getSystemService(Context.WINDOW_SERVICE);
		int height = wm.getDefaultDisplay().getHeight();

		Logger.debug("height - loaction[1] = " + (height - (loaction[1] + imageView.getHeight())) );

		return height - (loaction[1] + imageView.getHeight());
	}
	
	/**
	 * When going up and the gap is smaller than bottomViewHeight, translationY is animated from 0
	 * to minus (bottom margin + shortfall) over 100 ms. Example: margin 16, gap 120 and panel 200
	 * give a 96 px lift. When going down, any negative translation is animated back to 0.
	 */
	public void adjustForBottomSpace(int bottomViewHeight, boolean up) {
		if (up) {
			if (getDistanceToButtom() < bottomViewHeight) {
				imageView.clearAnimation();
				int dist = ((LayoutParams) imageView.getLayoutParams()).bottomMargin
						+ (bottomViewHeight - getDistanceToButtom());
				ObjectAnimator anim = ObjectAnimator.ofFloat(imageView, "translationY", 0, -dist);
				anim.setDuration(100);
				anim.start();
			}
		} else {
			float translateY = imageView.getTranslationY();
			Logger.debug("translateY = " + translateY);
			if (translateY < 0) {
				imageView.clearAnimation();
				ObjectAnimator anim = ObjectAnimator.ofFloat(imageView, "translationY", translateY, 0);
				anim.setDuration(100);
				anim.start();
			}
		}
	}

    public void applyOrientation(PictureInfo photoInfo){
		if(!WatermarkUtil.isWatermarkEnabled()){
			setVisibility(GONE);
			return;
		}

		//横向调整
		int orientation = photoInfo.getOrientation();
		// Orientations from 240 to 300 move the image to the left edge, and orientations from 60
		// to 120 drop the bottom alignment. Other values leave placement and rotation as they
		// were.
		if ( orientation >= 240 && orientation <= 300) {
			rotationDegrees = 270;
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
			params.removeRule(ALIGN_PARENT_RIGHT);
			params.addRule(ALIGN_PARENT_LEFT);
			imageView.setLayoutParams(params);
		}
		else if(orientation >= 60 && orientation <= 120){
			rotationDegrees = 90;
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
			params.removeRule(ALIGN_PARENT_BOTTOM);
			imageView.setLayoutParams(params);
		}

        watermarkName = WatermarkUtil.getWatermarkName(getContext());
		// The drawable is looked up by the name "watermark_" plus the stored name. getIdentifier
		// returns 0 when no drawable has that name.
		watermarkResId = getResources().getIdentifier("watermark_" + watermarkName, "drawable", "com.alterel.mastercamera");

		setImageResource(watermarkResId);
		imageView.setVisibility(View.VISIBLE);

	}

	/**
	 * A rotation is applied by copying the decoded bitmap through a rotation matrix: -90 for 90
	 * and -270 for 270. A failed decode clears the image.
	 */
	private void setImageResource(int resId) {
		if (rotationDegrees == 0) {
			imageView.setImageResource(resId);
		} else if (rotationDegrees == 90) {
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId);
			if (bitmap == null) {
				imageView.setImageBitmap(null);
				return;
			}
			Matrix matrix = new Matrix();
			matrix.postRotate(-90f);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
					bitmap.getHeight(), matrix, false);
			imageView.setImageBitmap(bitmap);
		} else if ( rotationDegrees == 270){
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId);
			if (bitmap == null) {
				imageView.setImageBitmap(null);
				return;
			}
			Matrix matrix = new Matrix();
			matrix.postRotate(-270f);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
					bitmap.getHeight(), matrix, false);
			imageView.setImageBitmap(bitmap);
		}
	}

	/**
	 * When setScale is true, the scaled bitmap is shown without rotation. When false, the image
	 * goes through setImageResource, which applies the current rotation without scaling.
	 */
	public void setWatermarkInfo(WatermarkItem watermarkItem, boolean setScale) {
		watermarkName = watermarkItem.getName();
		watermarkResId = watermarkItem.getResId();

		if (setScale) {
			Bitmap bmp = loadScaledBitmap();
			imageView.setImageBitmap(bmp);
		} else {
			setImageResource(watermarkResId);
		}
	}

	public boolean shouldShowWatermark() {
		// A null name, the name "0", or a hidden or disabled setting all mean no watermark is
		// shown.
		return !WatermarkUtil.isWatermarkHidden(getContext()) && WatermarkUtil.isWatermarkEnabled() && watermarkName != null && !watermarkName.equals("0");
	}
	/**
	 * Screen-coordinate bounds built from the image's on-screen position and its laid-out width
	 * and height.
	 */
	public RectF getMarkRectF() {
		RectF rectF = new RectF();
		int[] location = new int[2];
		imageView.getLocationOnScreen(location);

		rectF.set(location[0], location[1], location[0] + imageView.getWidth(), location[1] + imageView.getHeight());
		return rectF;
	}

	public void setMargins(int left, int top, int right, int bottom) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
		// Dropping bottom alignment lets the top margin decide the image's vertical position.
		params.removeRule(ALIGN_PARENT_BOTTOM);
		params.leftMargin = left;
		params.topMargin = top;
		params.rightMargin = right;
		params.bottomMargin = bottom;

		imageView.setLayoutParams(params);
	}

	public void setScale(float scale) {
		this.scale = scale;
	}

	/**
	 * Unlike applyOrientation, this path applies the scale but no rotation.
	 */
	public void refreshWatermark() {
		if(WatermarkUtil.isWatermarkEnabled()) {
			watermarkName = WatermarkUtil.getWatermarkName(getContext());
			watermarkResId = getResources().getIdentifier("watermark_" + watermarkName, "drawable", "com.alterel.mastercamera");

			Bitmap bmp = loadScaledBitmap();
			imageView.setImageBitmap(bmp);
			imageView.setVisibility(View.VISIBLE);

		} else {
			setVisibility(View.GONE);
		}
	}

	private Bitmap loadScaledBitmap() {
		Bitmap bmp = BitmapFactory.decodeResource(getResources(), watermarkResId);
		if (bmp == null) {
			return null;
		}
		// Example: a 300 x 100 bitmap at scale 0.5 becomes 150 x 50. The casts truncate fractional
		// sizes toward zero.
		bmp = Bitmap.createScaledBitmap(bmp, (int) (bmp.getWidth() * scale), (int) (bmp.getHeight() * scale), false);
		return bmp;
	}

	public int getMarkResId() {
		// Returns 0 when the watermark is hidden or disabled, so callers can treat 0 as no mark.
		if (!WatermarkUtil.isWatermarkHidden(getContext()) && WatermarkUtil.isWatermarkEnabled()) {
			return watermarkResId;
		}
		return 0;
	}

	@Override
	public boolean performClick() {
		return super.performClick();
	}
}
