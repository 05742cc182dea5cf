/*
 * Shows a bitmap fitted inside the view with a movable crop window over it, and turns that window
 * back into bitmap pixels on request. Two view-space rectangles carry the state: imageRect is
 * where the whole bitmap is drawn, and cropRect is the window. Layout, rotation, flip, reset and
 * setAspectRatio recompute both rectangles. Touch input drags a corner of cropRect or pans and
 * pinch-zooms imageRect, and when fingers lift a correction step moves or scales imageRect to
 * cover cropRect again. setBitmap must come before the first measure pass because onMeasure reads
 * the bitmap, and getCropImage maps cropRect into the bitmap through the scale between imageRect
 * and the bitmap size.
 */
package com.alterel.xcamera.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import com.alterel.mastercamera.R;
import com.alterel.xcamera.util2.DensityUtil2;

/**
 * Custom view for cropping photos.
 */
public class CropView extends View {

    /**
     * Presets accepted by setAspectRatio. _ORIGIN has no case there, so choosing it only stores
     * the value and leaves both rectangles as they are. moveHandle treats _ORIGIN like _FREE_STYLE
     * and does not hold the ratio, and updateMinSize has no case for it, so the minimum height
     * keeps whatever value it last had.
     */
    public enum AspectRatio {
        _FREE_STYLE,
        _ORIGIN,//原图
        _1_1,
        _3_4,
        _4_3,
        _9_16,
        _16_9,
    }

    /**
     * Gap kept between each view edge and the fitted image or crop window by the layout, rotation
     * and preset code. The horizontal and vertical values are equal, and each is subtracted twice,
     * once per side.
     */
    private static final int horizontalMargin = DensityUtil2.dpToPx(12.0f);
    private static final int verticalMargin = DensityUtil2.dpToPx(12.0f);

    /**
     * Size of the bitmap as passed to setBitmap; rotations don't update it. getOriginImage uses it
     * as the region to copy, and updateMinSize uses the width to turn 70 bitmap pixels into screen
     * pixels.
     */
    private int originalHeight;//原图的高
    private int originalWidth;//原图的宽
    private int fallbackWidth;
    private int fallbackHeight;
    /**
     * Smallest crop window size in view pixels, recomputed by updateMinSize on every corner-drag
     * move before moveHandle reads it.
     */
    private float minCropWidth;//拖动的最小宽度
    private float minCropHeight;//拖动的最小高度
    /**
     * Source region for drawBitmap, which is the whole bitmap, so the full image is stretched into
     * imageRect.
     */
    private Rect bitmapBounds = new Rect();
    private Bitmap bitmap;
    /**
     * Where the bitmap is drawn, in view coordinates. After zooming or panning it can extend past
     * the view and past cropRect.
     */
    private RectF imageRect = new RectF();
    /**
     * Last imageRect that zoom accepted; zoom puts it back when a pinch step would make the image
     * more than five times the crop window.
     */
    private RectF savedImageRect = new RectF();


    /**
     * Fitted rectangle computed by resetRects and getDefaultAspectRatio and then copied into
     * cropRect and imageRect.
     */
    private RectF defaultCropRect = new RectF();//默认的剪切区域
    /**
     * The crop window in view coordinates. Drawing, hit testing, the mask and getCropImage all
     * read it, and the correction steps keep imageRect around it.
     */
    private RectF cropRect = new RectF();
    private Paint maskPaint;
    private Paint fillPaint;
    private Paint gridPaint;
    private Paint bitmapPaint;
    private Paint borderPaint;
    private Paint sizeTextPaint;

    /**
     * Length of each arm of the L-shaped corner marks drawn by drawCorners.
     */
    private int cornerLength = DensityUtil2.dpToPx(30f);

    /**
     * Thickness of the corner marks; drawCorners also uses it, and its integer half, to push the
     * marks outside the crop edge.
     */
    private int strokeWidth = DensityUtil2.dpToPx(3f);


    /**
     * Measured view size, stored by onMeasure. The fitting code centers on viewWidth / 2 and
     * viewHeight / 2, which are integer divisions, so an odd size centers half a pixel low.
     */
    private int viewHeight;//控件的高度
    private int viewWidth;//控件的宽度

    /**
     * Current preset. It decides whether moveHandle holds the ratio and how updateMinSize rewrites
     * the vertical drag.
     */
    private AspectRatio aspectRatio = AspectRatio._FREE_STYLE;
    private boolean aspectLocked = false;
    private int touchOffset = 0;
    /**
     * Half the side of the square touch area that findHandle places on each crop corner.
     */
    private int handleTouchRadius = DensityUtil2.dpToPx(20f);
    /**
     * Current bitmap size held as floats, so that bitmapWidth / bitmapHeight gives a fractional
     * ratio instead of an integer division; it is refreshed after each bitmap replacement.
     */
    private float bitmapWidth;
    private float bitmapHeight;
    /**
     * Bitmap size stored only by onMeasure. drawSizeText scales the crop window by it to show the
     * crop size in bitmap pixels.
     */
    private int imageHeight;
    private int imageWidth;
    int zeroOffset = 0;

    /**
     * Position of the last accepted move event. Each move applies only the distance from here, not
     * the distance from the down position.
     */
    private float lastTouchX;
    private float lastTouchY;
    /**
     * Scratch matrix shared by rotation, flip, zoom, pan and fitting. Each user sets or resets it
     * first, so no transform carries over from one to the next.
     */
    private Matrix matrix;
    /**
     * Signed quarter turns in degrees applied since the last reset, which reset turns back.
     * flipped records whether the bitmap is currently mirrored.
     */
    private int rotationDegrees = 0;
    private boolean flipped = false;

    /**
     * Set when the touch went down on a crop corner and cleared on up. Besides showing the size
     * label, it switches move events from panning the image to resizing the crop, and it blocks
     * pinch zoom.
     */
    private boolean showSizeText = false;

    /**
     * Gesture mode. dragging runs from a down event until a second finger starts a pinch or the
     * finger lifts, and scaling lasts while a pinch is active.
     */
    private boolean dragging = false;
    private boolean scaling = false;
    /**
     * Movement of the current move event. For fixed ratios updateMinSize replaces dragDy with a
     * value derived from dragDx, and moveHandle sets its sign or zeroes both deltas when it
     * refuses a step.
     */
    private float dragDx;
    private float dragDy;

    private float secondTouchX;
    private float secondTouchY;

    private enum DragHandle {
        LEFT_TOP, LEFT_BOTTOM, RIGHT_TOP, RIGHT_BOTTOM
    }

    /**
     * Corner chosen by findHandle on the down event, or null when the touch started elsewhere.
     */
    private DragHandle activeHandle;

    /**
     * Finger distance at the previous pinch step. zoom scales by the ratio of the new distance to
     * this one and then stores the new one.
     */
    private double pinchDistance;
    /**
     * Image center when the pinch began. fitImageToCrop centers the refitted image on it when the
     * pinch shrank the image inside the crop window.
     */
    private Point pivotPoint = new Point();

    /**
     * Each constructor only creates the paints and the matrix. No bitmap exists yet, so setBitmap
     * must be called before the view is measured.
     */
    public CropView(Context context) {
        super(context);
        initPaints();
    }

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public CropView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    /**
     * Every layout pass rebuilds imageRect and cropRect from the bitmap, so a relayout drops any
     * crop, pan or zoom the user made.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        setupLayout();
    }

    private void setupLayout() {
        getDefaultAspectRatio();

    }

    /**
     * Fits the bitmap into the view minus the margins, keeping its ratio and centering it, and
     * sets imageRect, defaultCropRect and cropRect to that same rectangle, so the crop starts as
     * the whole image. Nothing happens when no bitmap is set. Example with a 1000x1600 view,
     * margins of 20 and a 4000x3000 bitmap: the ratio is 1.333, filling the width gives a height
     * of 960 / 1.333 = 720, which fits in 1560, so imageRect is (20, 440, 980, 1160).
     */
    private void getDefaultAspectRatio() {
        if (bitmap != null) {
            bitmapWidth = bitmap.getWidth();
            bitmapHeight = bitmap.getHeight();

            float imageType = bitmapWidth / bitmapHeight;//图片的比例

            if (bitmapWidth > bitmapHeight) {//横图
                // Landscape case: if filling the width would make the image taller than the space
                // between the margins, the height limits the image instead and the width is
                // derived from it.
                if (((viewWidth - horizontalMargin * 2) / imageType) > (viewHeight - verticalMargin * 2)) {//按宽铺满时图片的高超过了控件的高
                    float tmpWidth = (float) ((viewHeight - verticalMargin * 2) * imageType);//根据高使图片居中显示
                    imageRect.top = verticalMargin;
                    imageRect.bottom = viewHeight - verticalMargin;
                    imageRect.left = viewWidth / 2 - tmpWidth / 2;
                    imageRect.right = viewWidth / 2 + tmpWidth / 2;
                } else {//按宽铺满
                    imageRect.left = horizontalMargin;
                    imageRect.top = (viewHeight / 2 - ((viewWidth - horizontalMargin * 2) / imageType) / 2);
                    imageRect.right = viewWidth - horizontalMargin;
                    imageRect.bottom = (viewHeight / 2 + ((viewWidth - horizontalMargin * 2) / imageType) / 2);
                }
            } else {//竖图、方图
                // Portrait or square case: if filling the height would make the image wider than
                // the space, the width limits it. Example: a 3000x4000 bitmap in a 1000x1600 view
                // needs 1560 x 0.75 = 1170 > 960, so the height becomes 960 / 0.75 = 1280 and
                // imageRect is (20, 160, 980, 1440).
                if (((viewHeight - verticalMargin * 2) * imageType) > (viewWidth - horizontalMargin * 2)) {//按高铺满时图片的宽超过了控件的宽
                    float tmpHeight = (float) ((viewWidth - horizontalMargin * 2) / imageType);

                    imageRect.top = (viewHeight / 2 - tmpHeight / 2);
                    imageRect.left = horizontalMargin;
                    imageRect.right = viewWidth - horizontalMargin;
                    imageRect.bottom = viewHeight / 2 + tmpHeight / 2;
                } else {//按高铺满
                    imageRect.top = verticalMargin;
                    imageRect.bottom = viewHeight - verticalMargin;
                    imageRect.left = viewWidth / 2 - (float) ((viewHeight - verticalMargin * 2) * imageType) / 2;
                    imageRect.right = viewWidth / 2 + (float) ((viewHeight - verticalMargin * 2) * imageType) / 2;
                }
            }

            defaultCropRect.set(imageRect);
            cropRect.set(imageRect);

            // Whole bitmap as the draw source.
            bitmapBounds.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }

    }

    /**
     * Stores the measured size that all the fitting code uses, along with the bitmap sizes that
     * drawSizeText reads. The bitmap is read without a null check, so measuring before setBitmap
     * throws a NullPointerException.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        imageHeight = bitmap.getHeight();
        imageWidth = bitmap.getWidth();

        bitmapWidth = bitmap.getWidth();
        bitmapHeight = bitmap.getHeight();

        viewHeight = getMeasuredHeight();
        viewWidth = getMeasuredWidth();
    }

    /**
     * Stores the bitmap and its size but neither invalidates nor requests layout; the rectangles
     * are built on the next layout pass. rotationDegrees and flipped keep their values.
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        originalWidth = bitmap.getWidth();
        originalHeight = bitmap.getHeight();
        fallbackHeight = originalHeight;
        fallbackWidth = originalWidth;
    }

    /**
     * Creates the shared matrix and all paints once. The mask color comes from resources and is
     * painted over everything outside cropRect.
     */
    private void initPaints() {

        matrix = new Matrix();
        maskPaint = new Paint();
        maskPaint.setStyle(Paint.Style.FILL);
        maskPaint.setColor(getResources().getColor(R.color.black_translucence));

        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.parseColor("#DBDBDB"));

        gridPaint = new Paint();
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(1.0f);
        gridPaint.setColor(getResources().getColor(R.color.white));

        borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(strokeWidth);
        borderPaint.setColor(getResources().getColor(R.color.white));

        sizeTextPaint = new Paint();
        sizeTextPaint.setTextAlign(Paint.Align.CENTER);
        sizeTextPaint.setTextSize(45.0f);
        sizeTextPaint.setColor(getResources().getColor(R.color.white));

        // Filtering and dithering smooth the bitmap when drawBitmap scales it into imageRect.
        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bitmapPaint.setFilterBitmap(true);
        bitmapPaint.setDither(true);
    }

    /**
     * Turns the image a quarter turn counter-clockwise by replacing the bitmap with a rotated
     * copy. It then refits both rectangles to the new shape and reapplies the current preset,
     * which drops any crop, pan or zoom.
     */
    public void rotateLeft() {

        int bmpW = bitmap.getWidth();
        int bmpH = bitmap.getHeight();

        matrix.setRotate(-90.0f);
        // The bitmap turns counter-clockwise, but the counter grows by +90 (by -90 while mirrored,
        // as mirroring reverses the sense of rotation). It holds the clockwise angle reset()
        // applies, once un-flipped, to turn the bitmap back.
        rotationDegrees += flipped ? -90 : 90;

        // createBitmap with a rotation matrix returns a bitmap with width and height swapped, so
        // 4000x3000 becomes 3000x4000. The last argument turns filtering off.
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bmpW, bmpH, matrix, false);

        // resetRects reads these fields, not the bitmap, so they have to be refreshed before it
        // runs.
        bitmapWidth = bitmap.getWidth();
        bitmapHeight = bitmap.getHeight();
        resetRects();

        // Passing false keeps setAspectRatio from calling reset, which would undo the rotation
        // just made.
        setAspectRatio(aspectRatio, false);

        invalidate();
    }

    /**
     * Uses the same fitting as getDefaultAspectRatio, but driven by the bitmapWidth and
     * bitmapHeight fields. It builds defaultCropRect centered in the view within the margins, then
     * copies it to cropRect and imageRect and points bitmapBounds at the whole bitmap. Squares
     * take the landscape branch here and the portrait branch in getDefaultAspectRatio; both give
     * the same rectangle.
     */
    private void resetRects() {
        float imageRatio = bitmapWidth / bitmapHeight;//图片的比例

        if (bitmapHeight > bitmapWidth) {//竖图
            // Example: a 3000x4000 bitmap in a 1000x1600 view with margins of 20 gives 1560 x 0.75
            // = 1170 > 960, so the width limits it, the height is 960 / 0.75 = 1280 and the
            // rectangle is (20, 160, 980, 1440).
            if ((viewHeight - verticalMargin * 2) * imageRatio > viewWidth - horizontalMargin * 2) {//图片的宽超过了控件的宽
                float tmpHeight = (float) ((viewWidth - horizontalMargin * 2) / imageRatio);
                defaultCropRect.set(viewWidth / 2 - (float) (viewWidth - horizontalMargin * 2) / 2, viewHeight / 2 - tmpHeight / 2, (float) (viewWidth - horizontalMargin * 2) / 2 + viewWidth / 2, tmpHeight / 2 + viewHeight / 2);
            } else {//按高铺满
                defaultCropRect.set(viewWidth / 2 - (float) ((viewHeight - verticalMargin * 2) * imageRatio) / 2, verticalMargin, (float) ((viewHeight - verticalMargin * 2) * imageRatio) / 2 + viewWidth / 2, viewHeight - verticalMargin);
            }
        } else {//横图 或者 方图
            // Landscape or square: if the height at full width is too tall, the height limits the
            // image and the width is height times ratio.
            if ((float) ((viewWidth - horizontalMargin * 2) / imageRatio) > viewHeight - verticalMargin * 2) {//图片的高超过了控件的高
                float tmpWidth = (viewHeight - verticalMargin * 2) * imageRatio;
                defaultCropRect.set(viewWidth / 2 - tmpWidth / 2, viewHeight / 2 - (float) (viewHeight - verticalMargin * 2) / 2, tmpWidth / 2 + viewWidth / 2, (float) (viewHeight - verticalMargin * 2) / 2 + viewHeight / 2);
            } else {//按宽铺满
                defaultCropRect.set(horizontalMargin, viewHeight / 2 - (float) ((viewWidth - horizontalMargin * 2) / imageRatio) / 2, viewWidth - horizontalMargin, (float) ((viewWidth - horizontalMargin * 2) / imageRatio) / 2 + viewHeight / 2);
            }

        }

        cropRect.set(defaultCropRect);
        imageRect.set(cropRect);
        // The cast truncates, which changes nothing because the fields hold whole bitmap sizes.
        bitmapBounds.set(0, 0, (int) bitmapWidth, (int) bitmapHeight);

    }

    /**
     * Mirrors the bitmap left to right by replacing it with a transformed copy, and toggles
     * flipped. The size doesn't change, so imageRect, cropRect and bitmapBounds stay valid and
     * only a redraw is needed.
     */
    public void flipHorizontal() {

        flipped = !flipped;

        // Values in Matrix's row-major 3x3 order: x is scaled by -1 and everything else is the
        // identity, which mirrors about the vertical axis.
        float[] flip = {-1, 0, 0, 0, 1, 0, 0, 0, 1};
        matrix.setValues(flip);

        bitmapWidth = bitmap.getWidth();
        bitmapHeight = bitmap.getHeight();

        // createBitmap shifts the mirrored result back to positive coordinates, so the copy has
        // the same width and height.
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, (int) bitmapWidth,
                (int) bitmapHeight, matrix, false);

        bitmapWidth = bitmap.getWidth();
        bitmapHeight = bitmap.getHeight();

        invalidate();
    }

    /**
     * Undoes flips and rotations, sets the preset back to free style and refits both rectangles,
     * so the whole image becomes the crop again. The rotation undo and the refit run only while
     * the bitmap is not recycled.
     */
    public void reset() {
        if (flipped) {
            // flipHorizontal does not touch rotationDegrees, and calling it here also sets flipped
            // back to false.
            flipHorizontal();
        }

        // Set before the refit. When setAspectRatio calls reset first, it stores its own preset
        // over this value afterwards.
        aspectRatio = AspectRatio._FREE_STYLE;

        if (!bitmap.isRecycled()) {

            int w = bitmap.getWidth();
            int h = bitmap.getHeight();

            matrix.reset();

            // Java's % keeps the sign of the dividend: 270 stays 270 (a clockwise turn that undoes
            // three left turns), and -270 stays -270.
            matrix.setRotate(rotationDegrees % 360);

            // Cleared once the matrix holds the angle, so a second reset rotates by 0.
            rotationDegrees = 0;

            // Example: after one left turn of a 4000x3000 bitmap, the bitmap is 3000x4000 and
            // rotationDegrees is 90; rotating 90 clockwise gives back 4000x3000 in the original
            // orientation.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, false);

            bitmapWidth = bitmap.getWidth();
            bitmapHeight = bitmap.getHeight();

            // Leaves the shared matrix as identity for the next user.
            matrix.reset();

            // Re-reads the restored bitmap and rebuilds imageRect, defaultCropRect and cropRect.
            getDefaultAspectRatio();

            invalidate();
        }

    }

    /**
     * Maps cropRect into bitmap pixels by dividing view distances by the screen size of one bitmap
     * pixel, then returns that region as a new bitmap. Example: an imageRect 960 wide for a
     * 4000-wide bitmap gives 0.24 view pixels per bitmap pixel. A crop starting 20 px right of
     * imageRect.left and 480 px wide then becomes cropLeft 83 (83.3 truncated) and cropWidth 2000.
     */
    public Bitmap getCropImage() {

        // Screen pixels per bitmap pixel in each direction; the two are equal while imageRect
        // keeps the bitmap's ratio.
        float hs = imageRect.height() / bitmap.getHeight();
        float ws = imageRect.width() / bitmap.getWidth();

        // Offsets are negative when the crop window reaches past the image edge; they are clamped
        // below.
        int cropLeft = (int) ((cropRect.left - imageRect.left) / ws);
        int cropTop = (int) ((cropRect.top - imageRect.top) / hs);
        int cropWidth = (int) (cropRect.width() / (imageRect.width() / bitmap.getWidth()));
        int cropHeight = (int) (cropRect.height() / (imageRect.height() / bitmap.getHeight()));

        // Odd sizes are raised by one, so 1999 becomes 2000. The clamps further down can make a
        // size odd again.
        if (cropWidth % 2 != 0) {
            cropWidth++;
        }
        if (cropHeight % 2 != 0) {
            cropHeight++;
        }

        // A size within 5 px of the full side becomes the full side, so 3996 of 4000 becomes 4000.
        if (Math.abs(bitmap.getHeight() - cropHeight) < 6) {
            cropHeight = bitmap.getHeight();
        }

        if (Math.abs(bitmap.getWidth() - cropWidth) < 6) {
            cropWidth = bitmap.getWidth();
        }

        // Clamping keeps the region inside the bitmap. createBitmap throws an
        // IllegalArgumentException for a region past the bitmap's edges, or for a width or height
        // of zero or less.
        if (cropLeft < 0) {
            cropLeft = 0;
        }

        if (cropTop < 0) {
            cropTop = 0;
        }

        // Example: cropLeft 2100 with cropWidth 2000 on a 4000-wide bitmap would end at 4100, so
        // the width is cut to 1900.
        if ((cropLeft + cropWidth) > bitmap.getWidth()) {
            cropWidth = bitmap.getWidth() - cropLeft;
        }

        if ((cropTop + cropHeight) > bitmap.getHeight()) {
            cropHeight = bitmap.getHeight() - cropTop;
        }

        return  Bitmap.createBitmap(bitmap, cropLeft, cropTop, cropWidth, cropHeight);
    }

    /**
     * Calls reset to undo rotation and flip and to refit the view. It then copies the region of
     * the size recorded by setBitmap, which after the reset is the whole bitmap.
     */
    public Bitmap getOriginImage() {
        reset();
        return Bitmap.createBitmap(bitmap, 0, 0, originalWidth, originalHeight);
    }

    /**
     * Places cropRect for the chosen ratio, centered in the view, and sizes imageRect to the
     * bitmap's ratio around it. When reset is true, rotation, flip and earlier changes are undone
     * first. Free style and _ORIGIN leave both rectangles unchanged. If the result leaves the
     * image entirely inside the crop window, the image is scaled about its center until it spans
     * the crop's height, or else its width.
     */
    public void setAspectRatio(AspectRatio aspectRatio, boolean reset) {

        if (reset) {
            reset();
        }

        // Bitmap ratio read from the bitmap itself; the branches below also use the float fields,
        // which hold the same size.
        float bp = (float) bitmap.getWidth() / (float) bitmap.getHeight();

        this.aspectRatio = aspectRatio;

        switch (aspectRatio) {
            case _FREE_STYLE:
                break;

            // Landscape or square: the crop is a square as wide as the view minus the margins. The
            // image height is set to that side and its width comes from the ratio, so the image
            // covers the square. Example: a side of 960 with a 4000x3000 bitmap gives an image
            // 1280 wide that overhangs the square by 160 on each side.
            case _1_1:
                if (bitmapWidth >= bitmapHeight) {//横图、方图
                    float centerX = viewWidth / 2;
                    float centerY = viewHeight / 2;

                    cropRect.set(horizontalMargin, centerY - ((viewWidth - horizontalMargin * 2) / 2), viewWidth - horizontalMargin, centerY + ((viewWidth - horizontalMargin * 2) / 2));
                    float tw = viewWidth - horizontalMargin * 2;
                    float th = bitmapWidth * tw / bitmapHeight;
                    imageRect.set(centerX - th / 2, centerY - tw / 2, centerX + th / 2, centerY + tw / 2);

                } else {//竖图
                    // Portrait: the image is as wide as the square and taller than it, since its
                    // height is the width divided by a ratio below 1.
                    float tmpHeight = (float) ((viewWidth - horizontalMargin * 2) / bp);
                    cropRect.left = horizontalMargin;
                    cropRect.right = viewWidth - horizontalMargin;
                    cropRect.top = viewHeight / 2 - (float) cropRect.width() / 2;
                    cropRect.bottom = viewHeight / 2 + (float) cropRect.width() / 2;

                    imageRect.left = horizontalMargin;
                    imageRect.right = viewWidth - horizontalMargin;
                    imageRect.top = viewHeight / 2 - (float) tmpHeight / 2;
                    imageRect.bottom = viewHeight / 2 + (float) tmpHeight / 2;
                }
                aspectLocked = bitmapWidth >= bitmapHeight;
                break;

            // 3:4: the crop is as wide as the view minus the margins and 4/3 as tall, whatever the
            // view height. With a landscape bitmap the image gets the same width and a smaller
            // height, so the containment step below scales it up. Example in a 1000x1600 view with
            // margins of 20: the crop is 960x1280, a 4000x3000 bitmap gives an image of 960x720,
            // and that image is scaled by 1280 / 720 = 1.78 to about 1707x1280.
            case _3_4:
                if (bitmapWidth >= bitmapHeight) {//横图、方图
                    int tmpw = (int) ((float) (viewHeight - verticalMargin * 2) * (3f / 4));
                    cropRect.left = horizontalMargin;
                    cropRect.right = viewWidth - horizontalMargin;
                    cropRect.top = viewHeight / 2 - (float) cropRect.width() / (3f / 4) / 2;
                    cropRect.bottom = viewHeight / 2 + (float) cropRect.width() / (3f / 4) / 2;

                    float tw = viewWidth - horizontalMargin * 2;
                    float th = (float) tw / bp;
                    float centerX = viewWidth / 2;
                    float centerY = viewHeight / 2;
                    imageRect.set(centerX - tw / 2, centerY - th / 2, centerX + tw / 2, centerY + th / 2);
                } else {//竖图
                    // Portrait: the image is as wide as the crop and width / bp tall.
                    cropRect.left = horizontalMargin;
                    cropRect.right = viewWidth - horizontalMargin;
                    cropRect.top = viewHeight / 2 - (float) cropRect.width() / (3f / 4) / 2;
                    cropRect.bottom = viewHeight / 2 + (float) cropRect.width() / (3f / 4) / 2;

                    float th = (float) (viewWidth - horizontalMargin * 2) / bp;
                    imageRect.left = horizontalMargin;
                    imageRect.right = viewWidth - horizontalMargin;
                    imageRect.top = viewHeight / 2 - th / 2;
                    imageRect.bottom = viewHeight / 2 + th / 2;
                }
                aspectLocked = bitmapWidth >= bitmapHeight;
                break;

            // 4:3: the crop is as wide as the space and 3/4 as tall, and the image gets the same
            // width. A 4:3 bitmap therefore matches the crop exactly, while a wider bitmap ends up
            // inside the crop and is scaled up below.
            case _4_3:
                if (bitmapWidth >= bitmapHeight) {//横图、方图
                    cropRect.set(horizontalMargin, (float) viewHeight / 2f - (viewWidth - horizontalMargin * 2) / (4f / 3f) / 2, viewWidth - horizontalMargin, viewHeight / 2 + (viewWidth - horizontalMargin * 2) / (4f / 3f) / 2);

                    float tw = viewWidth - horizontalMargin * 2;
                    float th = tw / bp;
                    float centerX = viewWidth / 2;
                    float centerY = viewHeight / 2;
                    imageRect.set(centerX - tw / 2, centerY - th / 2, centerX + tw / 2, centerY + th / 2);
                } else {//竖图
                    float tmpHeight = (float) ((viewWidth - horizontalMargin * 2) / bp);
                    cropRect.left = horizontalMargin;
                    cropRect.right = viewWidth - horizontalMargin;
                    cropRect.top = viewHeight / 2 - (float) cropRect.width() / (4f / 3f) / 2;
                    cropRect.bottom = viewHeight / 2 + (float) cropRect.width() / (4f / 3f) / 2;

                    imageRect.left = horizontalMargin;
                    imageRect.right = viewWidth - horizontalMargin;
                    imageRect.top = viewHeight / 2 - (float) tmpHeight / 2;
                    imageRect.bottom = viewHeight / 2 + (float) tmpHeight / 2;
                }
                aspectLocked = bitmapWidth >= bitmapHeight;
                break;
            case _9_16:
                // 9:16 with a landscape bitmap: the crop spans the full height between the margins
                // and is height x 9/16 wide, truncated to whole pixels. The image has the same
                // height and is wider than the crop.
                if (bitmapWidth >= bitmapHeight) {//横图、方图
                    int tmpw = (int) ((float) (viewHeight - verticalMargin * 2) * (9f / 16f));
                    cropRect.set(viewWidth / 2 - tmpw / 2, verticalMargin, viewWidth / 2 + tmpw / 2, viewHeight - verticalMargin);

                    float th = viewHeight - verticalMargin * 2;
                    float tw = bitmapWidth / bitmapHeight * th;
                    float centerX = viewWidth / 2;
                    float centerY = viewHeight / 2;

                    imageRect.set(centerX - tw / 2, centerY - th / 2, centerX + tw / 2, centerY + th / 2);
                } else {//竖图
                    // Portrait: the crop and the image share the full height between the margins,
                    // and the image is bp times that height wide.
                    cropRect.top = verticalMargin;
                    cropRect.bottom = viewHeight - verticalMargin;
                    cropRect.left = viewWidth / 2 - (float) cropRect.height() * (9f / 16f) / 2;
                    cropRect.right = viewWidth / 2 + (float) cropRect.height() * (9f / 16f) / 2;

                    float tw = bp * (viewHeight - verticalMargin * 2);
                    imageRect.top = verticalMargin;
                    imageRect.bottom = viewHeight - verticalMargin;
                    imageRect.left = viewWidth / 2 - tw / 2;
                    imageRect.right = viewWidth / 2 + tw / 2;
                }
                aspectLocked = bitmapWidth >= bitmapHeight;
                break;
            case _16_9:
                // 16:9: the crop is as wide as the space and 9/16 as tall, and the image gets the
                // same width. With a portrait bitmap the image is taller than it is wide, so it
                // covers the short crop band.
                if (bitmapWidth >= bitmapHeight) {//横图、方图
                    cropRect.left = horizontalMargin;
                    cropRect.right = viewWidth - horizontalMargin;
                    cropRect.top = viewHeight / 2 - (float) cropRect.width() / ((float) 16 / (float) 9) / 2;
                    cropRect.bottom = viewHeight / 2 + (float) cropRect.width() / ((float) 16 / (float) 9) / 2;

                    float tw = viewWidth - horizontalMargin * 2;
                    float th = tw / (bitmapWidth / bitmapHeight);
                    float centerX = viewWidth / 2;
                    float centerY = viewHeight / 2;
                    imageRect.set(centerX - tw / 2, centerY - th / 2, centerX + tw / 2, centerY + th / 2);
                } else {//竖图
                    cropRect.left = horizontalMargin;
                    cropRect.right = viewWidth - horizontalMargin;
                    cropRect.top = viewHeight / 2 - (float) cropRect.width() / ((float) 16 / (float) 9) / 2;
                    cropRect.bottom = viewHeight / 2 + (float) cropRect.width() / ((float) 16 / (float) 9) / 2;

                    float th = (float) (viewWidth - horizontalMargin * 2) / bp;
                    imageRect.left = horizontalMargin;
                    imageRect.right = viewWidth - horizontalMargin;
                    imageRect.top = viewHeight / 2 - th / 2;
                    imageRect.bottom = viewHeight / 2 + th / 2;
                }
                aspectLocked = false;
                break;
        }

        // RectF.contains is true when the image lies inside the crop, edges included. If the
        // image's top is below the crop's top, the image is scaled about its own center by crop
        // height over image height. Otherwise, if its left edge is inside the crop, it is scaled
        // by the width ratio. An image exactly equal to the crop is left alone.
        if (cropRect.contains(imageRect)) {

            matrix.reset();
            float cs;
            if (imageRect.top > cropRect.top) {
                cs = cropRect.height() / imageRect.height();
                matrix.setScale(cs, cs, imageRect.centerX(), imageRect.centerY());
                matrix.mapRect(imageRect);
            } else if (imageRect.left > cropRect.left) {
                cs = cropRect.width() / imageRect.width();
                matrix.setScale(cs, cs, imageRect.centerX(), imageRect.centerY());
                matrix.mapRect(imageRect);
            }
        }

        invalidate();

    }

    /**
     * The order matters: the bitmap is drawn first, then the mask, the grid, the corner marks and
     * the size label over it.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        drawImage(canvas);

        drawMask(canvas);

        drawGrid(canvas);

        drawCorners(canvas);

        drawSizeText(canvas);
    }

    /**
     * Shown only during a corner drag. The label gives the crop size in bitmap pixels, taking the
     * image size times the crop's share of imageRect: with imageWidth 4000, an imageRect 960 wide
     * and a crop 480 wide, the width shown is 2000. The text is centered horizontally on the crop,
     * with its baseline at the crop's vertical center.
     */
    private void drawSizeText(Canvas canvas) {
        if (showSizeText) {
            canvas.drawText("" + (int) (imageWidth * cropRect.width() / imageRect.width()) + "x" + (int) (imageHeight * cropRect.height() / imageRect.height()), (cropRect.left + cropRect.width() / 2), (cropRect.top + cropRect.height() / 2), sizeTextPaint);
        }
    }

    /**
     * Skipped when no bitmap is set or it has been recycled, so after recycleBitmap only the
     * overlay is drawn.
     */
    private void drawImage(Canvas canvas) {
        if (bitmap != null && !bitmap.isRecycled()) {
            canvas.drawBitmap(bitmap, bitmapBounds, imageRect, bitmapPaint);
        }
    }

    /**
     * Four bands cover everything outside cropRect: full-width bands above and below, and side
     * bands limited to the crop's height. No area is painted twice, so the translucent color stays
     * even.
     */
    private void drawMask(Canvas canvas) {
        // semi-transparent mask on top of image

        canvas.drawRect(0, 0, viewWidth, cropRect.top, maskPaint);
        canvas.drawRect(0, cropRect.top, cropRect.left, cropRect.bottom, maskPaint);
        canvas.drawRect(cropRect.right, cropRect.top, viewWidth, cropRect.bottom, maskPaint);
        canvas.drawRect(0, cropRect.bottom, viewWidth, viewHeight, maskPaint);
    }

    /**
     * Draws four evenly spaced lines in each direction, at 0, 1, 2 and 3 thirds of the crop size.
     * The outer lines trace the crop border, and the inner two split it into nine cells.
     */
    private void drawGrid(Canvas canvas) {
        // rule of thirds guide

        float width = cropRect.width();
        float height = cropRect.height();

        float h3 = width / 3;
        float v3 = height / 3;

        canvas.drawLine(cropRect.left, cropRect.top, cropRect.right, cropRect.top, gridPaint);
        canvas.drawLine(cropRect.left, cropRect.top + v3 * 1, cropRect.right, cropRect.top + v3 * 1, gridPaint);
        canvas.drawLine(cropRect.left, cropRect.top + v3 * 2, cropRect.right, cropRect.top + v3 * 2, gridPaint);
        canvas.drawLine(cropRect.left, cropRect.top + v3 * 3, cropRect.right, cropRect.top + v3 * 3, gridPaint);

        canvas.drawLine(cropRect.left, cropRect.top, cropRect.left, cropRect.bottom, gridPaint);
        canvas.drawLine(cropRect.left + h3 * 1, cropRect.top, cropRect.left + h3 * 1, cropRect.bottom, gridPaint);
        canvas.drawLine(cropRect.left + h3 * 2, cropRect.top, cropRect.left + h3 * 2, cropRect.bottom, gridPaint);
        canvas.drawLine(cropRect.left + h3 * 3, cropRect.top, cropRect.left + h3 * 3, cropRect.bottom, gridPaint);

    }

    /**
     * Draws an L at each crop corner. The lines are offset outward by half the stroke so the thick
     * border sits just outside the crop edge, and each horizontal arm starts a full stroke past
     * the corner so it covers the end of the vertical arm. strokeWidth / 2 is integer division, so
     * a stroke of 9 gives an offset of 4.
     */
    private void drawCorners(Canvas canvas) {
        // top-left
        canvas.drawLine(cropRect.left - strokeWidth, cropRect.top - strokeWidth / 2, cropRect.left + cornerLength, cropRect.top - strokeWidth / 2, borderPaint);
        canvas.drawLine(cropRect.left - strokeWidth / 2, cropRect.top, cropRect.left - strokeWidth / 2, cropRect.top + cornerLength, borderPaint);

        // top-right
        canvas.drawLine(cropRect.right - cornerLength, cropRect.top - strokeWidth / 2, cropRect.right + strokeWidth, cropRect.top - strokeWidth / 2, borderPaint);
        canvas.drawLine(cropRect.right + strokeWidth / 2, cropRect.top, cropRect.right + strokeWidth / 2, cropRect.top + cornerLength, borderPaint);

        // bottom-left
        canvas.drawLine(cropRect.left - strokeWidth, cropRect.bottom + strokeWidth / 2, cropRect.left + cornerLength, cropRect.bottom + strokeWidth / 2, borderPaint);
        canvas.drawLine(cropRect.left - strokeWidth / 2, cropRect.bottom - cornerLength, cropRect.left - strokeWidth / 2, cropRect.bottom, borderPaint);

        // bottom-right
        canvas.drawLine(cropRect.right - cornerLength, cropRect.bottom + strokeWidth / 2, cropRect.right + strokeWidth, cropRect.bottom + strokeWidth / 2, borderPaint);
        canvas.drawLine(cropRect.right + strokeWidth / 2, cropRect.bottom - cornerLength, cropRect.right + strokeWidth / 2, cropRect.bottom, borderPaint);
    }

    /**
     * Runs the gesture state. A down on a corner resizes the crop, a down elsewhere pans the
     * image, and a second finger pinch-zooms unless a corner is held. When a pinch's finger lifts,
     * the image is refit at once; when the last finger lifts, the settle step (after a pan) or the
     * fit step (after a resize) is posted with a 20 ms delay. Returns true except for moves that
     * belong to no active mode.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        boolean handled = true;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:

                // A new gesture starts from zero deltas and no pinch.
                dragDx = 0;
                dragDy = 0;
                pinchDistance = 0;

                dragging = true;
                scaling = false;

                lastTouchX = event.getX();
                lastTouchY = event.getY();

                // A hit on a corner switches this gesture to resizing; showSizeText then carries
                // that mode through the move and up events.
                activeHandle = findHandle(event.getX(), event.getY());

                if (activeHandle != null) {
                    showSizeText = true;
                }

                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // getPointerCount includes the finger just added, so a pinch starts only for a
                // second finger, and never while a corner is held.
                if (event.getPointerCount() <= 2) {
                    if (!showSizeText) {
                        dragging = false;
                        scaling = true;

                        secondTouchX = event.getX(1);
                        secondTouchY = event.getY(1);

                        // Image center and finger distance at the start of the pinch. zoom updates
                        // the distance on each step, and fitImageToCrop reuses the center.
                        pivotPoint.set((int) imageRect.centerX(), (int) imageRect.centerY());
                        pinchDistance = distance(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                    }
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // When one of two fingers lifts, the pinch ends and the image is refit to cover
                // the crop window. dragging stays false, so the remaining finger does nothing
                // until the next down.
                if (event.getPointerCount() <= 2) {
                    secondTouchX = 0;
                    secondTouchY = 0;

                    fitImageToCrop();

                    scaling = false;
                }
                break;

            case MotionEvent.ACTION_MOVE:

                // Moves under 1 px on both axes are dropped without updating the last position, so
                // slow movement accumulates until it passes the threshold.
                if (Math.abs(event.getY() - lastTouchY) < 1.0f && Math.abs(event.getX() - lastTouchX) < 1.0f) {
                    break;
                }

                //缩放
                if (event.getPointerCount() > 1 && !showSizeText) {

                    // A multi-finger move with no active pinch is reported as unhandled.
                    if (!scaling) {
                        handled = false;
                        break;
                    }

                    // Only the first two pointers drive the zoom.
                    zoom(event.getX(0), event.getY(0), event.getX(1), event.getY(1));

                    postInvalidate();

                    secondTouchX = event.getX(1);
                    secondTouchY = event.getY(1);

                } else {

                    // No drag mode after a pinch: dragging was cleared when the pinch began, and
                    // only a new down sets it again.
                    if (!dragging) {
                        handled = false;
                        break;
                    }

                    //剪切区域尺寸改变
                    if (showSizeText) {
                        // Deltas are per event, measured from the last accepted position.
                        dragDx = event.getX() - lastTouchX;
                        dragDy = event.getY() - lastTouchY;

                        // updateMinSize runs first because, for fixed ratios, it rewrites dragDy
                        // from dragDx, and moveHandle then applies that value.
                        updateMinSize();
                        moveHandle(activeHandle);
                    } else {//图片移动
                        dragDx = event.getX() - lastTouchX;
                        dragDy = event.getY() - lastTouchY;
                        // Pans the image by the delta with no bounds. The settle step after the
                        // finger lifts pulls the image back over the crop.
                        matrix.reset();
                        matrix.setTranslate(dragDx, dragDy);
                        matrix.mapRect(imageRect);
                    }

                    postInvalidate();
                }

                lastTouchX = event.getX();
                lastTouchY = event.getY();
                break;

            case MotionEvent.ACTION_UP:

                // The pinch's pointer-up clears scaling, so by the time the last finger lifts it
                // is normally false, and the settle step also runs after a pinch.
                if (!scaling) {
                    if (!showSizeText) {
                        scheduleSettle();
                    } else {
                        scheduleFit();
                    }
                }

                // The mode flags are cleared here, so the delayed steps posted above read only the
                // rectangles.
                dragging = false;
                showSizeText = false;
                activeHandle = null;

                break;
        }

        return handled;
    }

    /**
     * Scales imageRect by the change in finger distance since the previous step, so successive
     * steps multiply: going from 200 to 220 px gives 1.1, then 220 to 242 gives another 1.1. A
     * step that would make the image more than 5 times the crop window in either direction is
     * undone by restoring the last accepted rectangle.
     */
    private void zoom(float x0, float y0, float x1, float y1) {
        matrix.reset();

        double newDistance = distance(x0, y0, x1, y1);
        double scale;

        if (newDistance > pinchDistance) {//放大
            double d = newDistance - pinchDistance;
            scale = newDistance / pinchDistance;
        } else {//缩小
            double d = pinchDistance - newDistance;
            scale = newDistance / pinchDistance;
        }

        // Stored so the next step scales relative to this one.
        pinchDistance = newDistance;

        // The zoom pivot is the midpoint of the two fingers.
        float scaleX = (x0 + x1) / 2f;
        float scaleY = (y0 + y1) / 2f;

        matrix.setScale((float) scale, (float) scale, scaleX, scaleY);
        matrix.mapRect(imageRect);

        // Example: with a crop 400 wide, a step that makes the image 2100 wide (a ratio of 5.25)
        // is rejected.
        if (imageRect.width() / cropRect.width() > 5.0f || imageRect.height() / cropRect.height() > 5.0f) {
            imageRect.set(savedImageRect);
        } else {
            savedImageRect.set(imageRect);
        }

        invalidate();
    }

    /**
     * Euclidean distance between two points, used for the pinch spacing and for corner distances
     * in fitImageToCrop.
     */
    private double distance(float x0, float y0, float x1, float y1) {
        return Math.sqrt((x1 - x0) * (x1 - x0) + (y1 - y0) * (y1 - y0));
    }

    /**
     * Sets the smallest crop width to the screen size of 70 bitmap pixels at the current zoom, and
     * derives the smallest height from it by the preset's ratio. For fixed ratios it also replaces
     * dragDy with the unsigned vertical change that matches dragDx, leaving the sign to
     * moveHandle. Example: an imageRect 960 wide for an originalWidth of 4000 gives a minimum
     * width of 16.8 px; with 3:4 the minimum height is 22.4, and a dragDx of -6 gives a dragDy of
     * 8.
     */
    private void updateMinSize() {
        float ratio = (float) (imageRect.width() * 70) / (float) originalWidth;
        minCropWidth = ratio;

        switch (aspectRatio) {
            case _FREE_STYLE:
                minCropHeight = minCropWidth;
                break;

            case _1_1:
                minCropHeight = minCropWidth;
                dragDy = Math.abs(dragDx);
                break;

            case _3_4:
                minCropHeight = minCropWidth / (3f / 4f);
                dragDy = Math.abs(dragDx / (3f / 4f));
                break;

            case _4_3:
                minCropHeight = minCropWidth / (4f / 3f);
                dragDy = Math.abs(dragDx / (4f / 3f));
                break;

            case _9_16:
                minCropHeight = minCropWidth / (9f / 16f);
                dragDy = Math.abs(dragDx / (9f / 16f));
                break;

            case _16_9:
                minCropHeight = minCropWidth / (16f / 9f);
                dragDy = Math.abs(dragDx / (16f / 9f));
                break;
        }
    }

    /**
     * 移动剪切框
     */
    private void moveHandle(DragHandle dragHandle) {
        // Moves the two crop edges that meet at the held corner by dragDx and dragDy. With a fixed
        // ratio, the sign of dragDy is set so both edges grow or shrink together, and the whole
        // step is refused if either edge would leave imageRect. Otherwise each edge moves only if
        // it stays on the image, and an edge is put back if the crop would fall below the minimum
        // size. dragHandle is non-null here, because onTouchEvent calls this only while
        // showSizeText is set, which requires a corner hit.
        float left = cropRect.left;
        float top = cropRect.top;

        boolean maintainAspectRatio = aspectRatio != AspectRatio._FREE_STYLE && aspectRatio != AspectRatio._ORIGIN;

        switch (dragHandle) {

            // Example for the top-left corner with 3:4: a dx of -6 grows the crop, so dragDy
            // becomes -8 and the top moves up 8 while the left moves left 6.
            case LEFT_TOP:
                if (maintainAspectRatio) {
                    if (dragDx > 0) {
                        dragDy = Math.abs(dragDy);
                    } else {
                        dragDy = -Math.abs(dragDy);
                    }

                    // Refusing the step with both deltas zeroed keeps the two edges in ratio,
                    // rather than moving one edge alone.
                    if ((cropRect.left + dragDx) < imageRect.left) {//左边超过
                        dragDy = 0;
                        dragDx = 0;
                        return;
                    }

                    if ((cropRect.top + dragDy) < imageRect.top) {//上边超过
                        dragDy = 0;
                        dragDx = 0;
                        return;
                    }

                }

                float originTop = cropRect.top;
                float originLeft = cropRect.left;

                // In free style each edge is clamped separately: an edge that would cross the
                // image edge skips this move.
                if ((cropRect.left + dragDx) >= imageRect.left) {
                    cropRect.left += dragDx;
                } else {
                    dragDx = 0;
                }

                if ((cropRect.top + dragDy) >= imageRect.top) {
                    cropRect.top += dragDy;
                } else {
                    dragDy = 0;
                }

                // Undoes only the edge that made the crop too small, using the value saved on
                // entry.
                if (cropRect.width() < minCropWidth) {
                    cropRect.left = left;
                }

                if (cropRect.height() < minCropHeight) {
                    cropRect.top = top;
                }

                break;

            case RIGHT_TOP:

                if (maintainAspectRatio) {
                    if (dragDx > 0) {
                        dragDy = -Math.abs(dragDy);
                    } else {
                        dragDy = Math.abs(dragDy);
                    }

                    if ((cropRect.right + dragDx) > imageRect.right) {
                        dragDy = 0;
                        dragDx = 0;
                        return;
                    }

                    if ((cropRect.top + dragDy) < imageRect.top) {
                        dragDy = 0;
                        dragDx = 0;
                        return;
                    }

                }

                float originRight = cropRect.right;
                originTop = cropRect.top;

                if ((cropRect.right + dragDx) <= imageRect.right) {
                    cropRect.right += dragDx;
                } else {
                    dragDx = 0;
                }

                if ((cropRect.top + dragDy) >= imageRect.top) {
                    cropRect.top += dragDy;
                } else {
                    dragDy = 0;
                }

                if (cropRect.width() < minCropWidth) {
                    cropRect.right = originRight;
                }

                // The top ends at originTop, its value before this step.
                if (cropRect.height() < minCropHeight) {
                    cropRect.top -= minCropHeight - cropRect.height();
                    cropRect.top = originTop;
                }

                break;

            case LEFT_BOTTOM:

                if (maintainAspectRatio) {

                    if (dragDx > 0) {
                        dragDy = -Math.abs(dragDy);
                    } else {
                        dragDy = Math.abs(dragDy);
                    }

                    if ((cropRect.left + dragDx) < imageRect.left) {
                        dragDy = 0;
                        dragDx = 0;
                        return;
                    }

                    if ((cropRect.bottom + dragDy) > imageRect.bottom) {
                        dragDy = 0;
                        dragDx = 0;
                        return;
                    }

                }

                originLeft = cropRect.left;
                float originBottom = cropRect.bottom;

                if ((cropRect.left + dragDx) >= imageRect.left) {
                    cropRect.left += dragDx;
                } else {
                    dragDx = 0;
                }

                if ((cropRect.bottom + dragDy) <= imageRect.bottom) {
                    cropRect.bottom += dragDy;
                } else {
                    dragDy = 0;
                }

                if (cropRect.width() < minCropWidth) {
                    cropRect.left = originLeft;
                }

                if (cropRect.height() < minCropHeight) {
                    cropRect.bottom = originBottom;
                }

                break;

            case RIGHT_BOTTOM:

                if (maintainAspectRatio) {
                    if (dragDx < 0) {
                        dragDy = -Math.abs(dragDy);
                    } else {
                        dragDy = Math.abs(dragDy);
                    }

                    if ((cropRect.right + dragDx) > imageRect.right) {
                        dragDy = 0;
                        dragDx = 0;
                        return;
                    }

                    if ((cropRect.bottom + dragDy) > imageRect.bottom) {
                        dragDy = 0;
                        dragDx = 0;
                        return;
                    }

                }

                originRight = cropRect.right;
                originBottom = cropRect.bottom;

                // Unlike the other corners, the bottom-right corner places an overshooting edge
                // onto the image edge instead of leaving it in place.
                if ((cropRect.right + dragDx) <= imageRect.right) {
                    cropRect.right += dragDx;
                } else {
                    dragDx = 0;
                    cropRect.right = imageRect.right;
                }

                if ((cropRect.bottom + dragDy) <= imageRect.bottom) {
                    cropRect.bottom += dragDy;
                } else {
                    dragDy = 0;
                    cropRect.bottom = imageRect.bottom;
                }

                if (cropRect.width() < minCropWidth) {
                    cropRect.right = originRight;
                }

                if (cropRect.height() < minCropHeight) {
                    cropRect.bottom = originBottom;
                }
                break;
        }

        // Each of these shifts imageRect without resizing it, by the gap on that side: one edge is
        // set and the opposite edge moves by the same amount. For example, an image whose left
        // edge is 10 px inside the crop moves 10 px left.
        if (imageRect.left > cropRect.left) {
            float delta = Math.abs(imageRect.left - cropRect.left);
            imageRect.left = cropRect.left;
            imageRect.right -= delta;
        }

        if (imageRect.right < cropRect.right) {
            float delta = Math.abs(imageRect.right - cropRect.right);
            imageRect.right = cropRect.right;
            imageRect.left += delta;
        }

        if (imageRect.top > cropRect.top) {
            float delta = Math.abs(imageRect.top - cropRect.top);
            imageRect.top = cropRect.top;
            imageRect.bottom -= delta;
        }

        if (imageRect.bottom < cropRect.bottom) {
            float delta = Math.abs(imageRect.bottom - cropRect.bottom);
            imageRect.bottom = cropRect.bottom;
            imageRect.top += delta;
        }
    }

    /**
     * Tests a square of side twice handleTouchRadius around each crop corner, in the order
     * top-left, bottom-left, top-right, bottom-right, and returns the first hit. When the crop is
     * small the squares overlap and the earlier corner wins. null means the touch pans the image.
     */
    private DragHandle findHandle(float x, float y) {

        RectF widgetRect = new RectF(cropRect.left - handleTouchRadius, cropRect.top - handleTouchRadius, cropRect.left + handleTouchRadius, cropRect.top + handleTouchRadius);
        if (widgetRect.contains(x, y)) {
            return DragHandle.LEFT_TOP;
        } else {
            widgetRect = new RectF(cropRect.left - handleTouchRadius, cropRect.bottom - handleTouchRadius, cropRect.left + handleTouchRadius, cropRect.bottom + handleTouchRadius);
            if (widgetRect.contains(x, y)) {
                return DragHandle.LEFT_BOTTOM;
            } else {
                widgetRect = new RectF(cropRect.right - handleTouchRadius, cropRect.top - handleTouchRadius, cropRect.right + handleTouchRadius, cropRect.top + handleTouchRadius);
                if (widgetRect.contains(x, y)) {
                    return DragHandle.RIGHT_TOP;
                } else {
                    widgetRect = new RectF(cropRect.right - handleTouchRadius, cropRect.bottom - handleTouchRadius, cropRect.right + handleTouchRadius, cropRect.bottom + handleTouchRadius);
                    if (widgetRect.contains(x, y)) {
                        return DragHandle.RIGHT_BOTTOM;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Runs after a pan ends and moves imageRect, without resizing it, back over cropRect. A gap on
     * two adjacent sides moves the image corner onto that crop corner, and a gap on one side moves
     * that edge onto the crop edge. An image smaller than the crop in some direction can't cover
     * it this way, and a gap stays.
     */
    private Runnable settleRunnable = new Runnable() {
        @Override
        public void run() {

            // nothing to do when the image already extends past every edge of the crop window
            boolean isOverlappingWidget = imageRect.left < cropRect.left && imageRect.right > cropRect.right && imageRect.top < cropRect.top && imageRect.bottom > cropRect.bottom;
            if (isOverlappingWidget) {
                return;
            }

            float w = imageRect.width();
            float h = imageRect.height();

            // The corner cases come before the single-side cases, so a corner gap moves the image
            // in both directions at once. Example: image left 40 and top 200 against a crop at 20
            // and 160 moves the image to 20 and 160 at its current size.
            if (imageRect.left > cropRect.left && imageRect.top > cropRect.top) {
                imageRect.set(cropRect.left, cropRect.top, cropRect.left + w, cropRect.top + h);
            } else if (imageRect.right < cropRect.right && imageRect.top > cropRect.top) {
                imageRect.set(cropRect.right - w, cropRect.top, cropRect.right, cropRect.top + h);
            } else if (imageRect.left > cropRect.left && imageRect.bottom < cropRect.bottom) {
                imageRect.set(cropRect.left, cropRect.bottom - h, cropRect.left + w, cropRect.bottom);
            } else if (imageRect.right < cropRect.right && imageRect.bottom < cropRect.bottom) {
                imageRect.set(cropRect.right - w, cropRect.bottom - h, cropRect.right, cropRect.bottom);
            } else if (imageRect.bottom < cropRect.bottom) { // force down
                imageRect.top += Math.abs(imageRect.bottom - cropRect.bottom);
                imageRect.bottom = cropRect.bottom;
            } else if (imageRect.top > cropRect.top) { // force up
                imageRect.bottom -= Math.abs(cropRect.top - imageRect.top);
                imageRect.top = cropRect.top;
            } else if (imageRect.left > cropRect.left) { // force left
                imageRect.right -= Math.abs(imageRect.left - cropRect.left);
                imageRect.left = cropRect.left;
            } else if (imageRect.right < cropRect.right) { // force right
                imageRect.left += Math.abs(imageRect.right - cropRect.right);
                imageRect.right = cropRect.right;
            }

            invalidate();
        }
    };

    /**
     * Replaces any pending settle with one posted 20 ms later on the view's handler. getHandler()
     * returns null while the view is detached, so this needs an attached view.
     */
    private void scheduleSettle() {
        getHandler().removeCallbacks(settleRunnable);
        getHandler().postDelayed(settleRunnable, 20);
    }


    /**
     * Refits imageRect after a pinch so it covers cropRect at the bitmap's ratio. The cases depend
     * on how many image corners lie in cropRect; RectF.contains counts the left and top edges as
     * inside but not the right and bottom. Three or four corners mean the image shrank inside the
     * window and is rescaled around pivotPoint. One corner means it moves to that crop corner and
     * is enlarged if needed, two mean one side lies inside, and none means it covers, crosses or
     * misses the window.
     */
    private void fitImageToCrop() {

        Point tl = null, bl = null, tr = null, br = null;

        int count = 0;

        if (cropRect.contains(imageRect.left, imageRect.top)) {//图片的左上角在cropRect内
            tl = new Point((int) imageRect.left, (int) imageRect.top);
            count++;
        }

        if (cropRect.contains(imageRect.left, imageRect.bottom)) {//图片的左下角在cropRect内
            bl = new Point((int) imageRect.left, (int) imageRect.bottom);
            count++;
        }

        if (cropRect.contains(imageRect.right, imageRect.top)) {//图片的右上角在cropRect内
            tr = new Point((int) imageRect.right, (int) imageRect.top);
            count++;
        }

        if (cropRect.contains(imageRect.right, imageRect.bottom)) {//图片的右下角在cropRect内
            br = new Point((int) imageRect.right, (int) imageRect.bottom);
            count++;
        }
        //图片有三个以上的角在剪切区域内
        if (count > 2) {

            // How much the crop exceeds the image in each direction; the larger gap decides which
            // dimension is matched first.
            float ow = cropRect.width() - imageRect.width();
            float oh = cropRect.height() - imageRect.height();
            float od = imageRect.width() - imageRect.height();

            boolean zoomInByWidth = ow > oh;

            if (zoomInByWidth) {
                //判断放大图片是否遮挡住了剪切区域
                float dh = cropRect.width() / (bitmapWidth / bitmapHeight);

                // Matching the crop width would leave the image shorter than the crop, so the
                // height is matched instead, with the width taken from the ratio. The image is
                // centered on pivotPoint and shifted back if a side gap opens. Example: a 960x1280
                // crop with ratio 4/3 gives a dh of 720, which is too short, so the image becomes
                // 1707x1280.
                if (dh < cropRect.height()) {//超出剪切区域
                    float dw = cropRect.height() * (bitmapWidth / bitmapHeight);

                    imageRect.top = cropRect.top;
                    imageRect.bottom = cropRect.bottom;
                    imageRect.left = pivotPoint.x - (float) dw / 2;
                    imageRect.right = pivotPoint.x + (float) dw / 2;

                    if (imageRect.left > cropRect.left) {
                        float delta = imageRect.left - cropRect.left;
                        imageRect.left -= delta;
                        imageRect.right -= delta;
                    } else if (imageRect.right < cropRect.right) {

                        float delta = cropRect.right - imageRect.right;
                        imageRect.right += delta;
                        imageRect.left += delta;
                    }

                }
                // 不超出，上下移动就行
                else {
                    // Matching the width is enough: the image spans the crop's width, is centered
                    // vertically on pivotPoint, and is then moved up or down to close a gap.
                    imageRect.left = cropRect.left;
                    imageRect.right = cropRect.right;
                    imageRect.top = pivotPoint.y - (float) dh / 2;
                    imageRect.bottom = pivotPoint.y + (float) dh / 2;

                    if (imageRect.top > cropRect.top) {
                        float delta = imageRect.top - cropRect.top;
                        imageRect.top -= delta;
                        imageRect.bottom -= delta;
                    } else if (imageRect.bottom < cropRect.bottom) {
                        float delta = cropRect.bottom - imageRect.bottom;
                        imageRect.bottom += delta;
                        imageRect.top += delta;
                    }

                }
            }
            //按高度放大
            else {
                // Height first: dw is the image width if it spanned the crop's height. If that is
                // narrower than the crop, the width is matched instead.
                float dw = cropRect.height() * (bitmapWidth / bitmapHeight);

                if (dw < cropRect.width()) {//超出剪切区域，上下移动
                    float dh = cropRect.width() / (bitmapWidth / bitmapHeight);
                    imageRect.left = cropRect.left;
                    imageRect.right = cropRect.right;
                    imageRect.top = pivotPoint.y - (float) dh / 2;
                    imageRect.bottom = pivotPoint.y + (float) dh / 2;

                    if (imageRect.top > cropRect.top) {
                        float delta = imageRect.top - cropRect.top;
                        imageRect.top -= delta;
                        imageRect.bottom -= delta;
                    } else if (imageRect.bottom < cropRect.bottom) {
                        float delta = cropRect.bottom - imageRect.bottom;
                        imageRect.bottom += delta;
                        imageRect.top += delta;
                    }

                } else {// 不超出，左右移动就行
                    imageRect.top = cropRect.top;
                    imageRect.bottom = cropRect.bottom;
                    imageRect.left = pivotPoint.x - (float) dw / 2;
                    imageRect.right = pivotPoint.x + (float) dw / 2;

                    if (imageRect.left > cropRect.left) {
                        float delta = imageRect.left - cropRect.left;
                        imageRect.left -= delta;
                        imageRect.right -= delta;
                    } else if (imageRect.right < cropRect.right) {
                        float delta = cropRect.right - imageRect.right;
                        imageRect.right += delta;
                        imageRect.left += delta;
                    }

                }
            }

        }
        //图片在剪切区域内的角不超过两个
        else {

            int w = (int) imageRect.width();
            int h = (int) imageRect.height();

            //图片的角都不在剪切区域内
            if (count == 0) {
                // intersect overwrites imageRect with the overlap when one exists, so a copy is
                // kept to restore the rectangle in either outcome.
                RectF sr = new RectF(imageRect);
                boolean inside = imageRect.intersect(cropRect);
                if (!inside) {  // no intersection, ie: image and crop window outside of each other
                    imageRect.set(sr);
                    float y = imageRect.centerY();
                    float x = imageRect.centerX();

                    // Distances from the image center to each crop corner. The image corner facing
                    // the farthest crop corner is moved onto it, which carries the image across to
                    // the far side of the window. Example: an image wholly to the left of the crop
                    // is farthest from a right corner, so its right edge lands on the crop's right
                    // edge.
                    float d1 = (float) distance(x, y, cropRect.left, cropRect.top);
                    float d2 = (float) distance(x, y, cropRect.left, cropRect.bottom);
                    float d3 = (float) distance(x, y, cropRect.right, cropRect.top);
                    float d4 = (float) distance(x, y, cropRect.right, cropRect.bottom);

                    float max = Math.max(Math.max(d1, d2), Math.max(d3, d4));
                    if (max == d1) {
                        matrix.reset();
                        matrix.setTranslate(cropRect.left - imageRect.left, cropRect.top - imageRect.top);
                        matrix.mapRect(imageRect);
                    } else if (max == d2) {
                        matrix.reset();
                        matrix.setTranslate(cropRect.left - imageRect.left, cropRect.bottom - imageRect.bottom);
                        matrix.mapRect(imageRect);
                    } else if (max == d3) {
                        matrix.reset();
                        matrix.setTranslate(cropRect.right - imageRect.right, cropRect.top - imageRect.top);
                        matrix.mapRect(imageRect);
                    } else {
                        matrix.reset();
                        matrix.setTranslate(cropRect.right - imageRect.right, cropRect.bottom - imageRect.bottom);
                        matrix.mapRect(imageRect);
                    }

                    // After the move, an image still narrower or shorter than the crop is resized
                    // at the bitmap ratio and centered on the crop, matching whichever of width or
                    // height makes it cover.
                    if (imageRect.width() < cropRect.width()) {

                        float dh = cropRect.width() / (bitmapWidth / bitmapHeight);
                        if (dh < cropRect.height()) {//左右重叠->水平放大到与高度一样的宽度
                            float dw = cropRect.height() * (bitmapWidth / bitmapHeight);

                            imageRect.left = cropRect.centerX() - dw / 2;
                            imageRect.right = cropRect.centerX() + dw / 2;
                            imageRect.top = cropRect.top;
                            imageRect.bottom = cropRect.bottom;
                        } else {//左右重叠->垂直放大到与宽度一样的高度

                            imageRect.left = cropRect.left;
                            imageRect.right = cropRect.right;
                            imageRect.top = cropRect.centerY() - dh / 2;
                            imageRect.bottom = cropRect.centerY() + dh / 2;
                        }

                    } else if (imageRect.height() < cropRect.height()) {//上下重叠

                        float dw = cropRect.height() * (bitmapWidth / bitmapHeight);
                        if (dw < cropRect.width()) {//上下重叠->垂直放大到与宽度一样的高度

                            float dh = cropRect.width() / (bitmapWidth / bitmapHeight);
                            imageRect.left = cropRect.left;
                            imageRect.right = cropRect.right;
                            imageRect.top = cropRect.centerY() - dh / 2;
                            imageRect.bottom = cropRect.centerY() + dh / 2;
                        } else {//上下重叠->水平放大到与高度一样的宽度
                            imageRect.left = cropRect.centerX() - dw / 2;
                            imageRect.right = cropRect.centerX() + dw / 2;

                            imageRect.top = cropRect.top;
                            imageRect.bottom = cropRect.bottom;
                        }
                    }
                } else {
                    // The image and crop overlap with no image corner inside the window, so the
                    // image covers or crosses it; the rectangle is restored unchanged here.
                    imageRect.set(sr);
                }


            } else if (count == 1) {
                float dw, dh;
                // With one corner inside, exactly one of the four points is non-null, so the final
                // branch handles the bottom-right corner.
                if (tl != null) {

                    // Moves the image so its top-left corner sits on the crop's top-left corner.
                    matrix.reset();
                    matrix.setTranslate(cropRect.left - imageRect.left, cropRect.top - imageRect.top);
                    matrix.mapRect(imageRect);

                    // Still not covering: the size is chosen so both sides reach the crop at the
                    // bitmap ratio. Whichever side is tried first, the other takes over if the
                    // result falls short, so the final size is at least the crop size. Example:
                    // with a 960x1280 crop and ratio 4/3, a width of 960 gives a height of 720,
                    // too short, so the height becomes 1280 and the width 1707.
                    if (!imageRect.contains(cropRect)) {
                        float rw = cropRect.right - imageRect.right;
                        float rh = cropRect.bottom - imageRect.bottom;
                        if (rw > rh) {

                            dw = cropRect.width();
                            dh = dw / (bitmapWidth / bitmapHeight);

                            if (dh < cropRect.height()) {

                                dh = cropRect.height();
                                dw = dh * (bitmapWidth / bitmapHeight);
                            }

                        } else {

                            dh = cropRect.height();
                            dw = dh * (bitmapWidth / bitmapHeight);

                            if (dw < cropRect.width()) {

                                dw = cropRect.width();
                                dh = dw / (bitmapWidth / bitmapHeight);
                            }
                        }
                        imageRect.left = cropRect.left;
                        imageRect.top = cropRect.top;
                        imageRect.right = cropRect.left + dw;
                        imageRect.bottom = cropRect.top + dh;
                    }

                } else if (bl != null) {

                    // Bottom-left inside: the image's bottom-left corner goes on the crop's, and
                    // any resize keeps that corner fixed.
                    matrix.reset();
                    matrix.setTranslate(cropRect.left - imageRect.left, cropRect.bottom - imageRect.bottom);
                    matrix.mapRect(imageRect);

                    if (!imageRect.contains(cropRect)) {

                        float rw = imageRect.right - cropRect.right;
                        float rh = cropRect.bottom - imageRect.bottom;

                        if (rw > rh) {

                            dw = cropRect.width();
                            dh = dw / (bitmapWidth / bitmapHeight);

                            if (dh < cropRect.height()) {

                                dh = cropRect.height();
                                dw = dh * (bitmapWidth / bitmapHeight);
                            }

                        } else {
                            dh = cropRect.height();
                            dw = dh * (bitmapWidth / bitmapHeight);

                            if (dw < cropRect.width()) {

                                dw = cropRect.width();
                                dh = dw / (bitmapWidth / bitmapHeight);
                            }

                        }

                        imageRect.left = cropRect.left;
                        imageRect.top = cropRect.bottom - dh;
                        imageRect.right = cropRect.left + dw;
                        imageRect.bottom = cropRect.bottom;
                    }

                } else if (tr != null) {

                    // Top-right inside: any resize keeps the top-right corner fixed and grows the
                    // image left and down.
                    matrix.reset();
                    matrix.setTranslate(cropRect.right - imageRect.right, cropRect.top - imageRect.top);
                    matrix.mapRect(imageRect);

                    if (!imageRect.contains(cropRect)) {

                        float rw = cropRect.right - imageRect.right;
                        float rh = imageRect.top - cropRect.top;
                        if (rw > rh) {

                            dw = cropRect.width();
                            dh = dw / (bitmapWidth / bitmapHeight);

                            if (dh < cropRect.height()) {
                                dh = cropRect.height();
                                dw = dh * (bitmapWidth / bitmapHeight);
                            }

                        } else {
                            dh = cropRect.height();
                            dw = dh * (bitmapWidth / bitmapHeight);

                            if (dw < cropRect.width()) {

                                dw = cropRect.width();
                                dh = dw / (bitmapWidth / bitmapHeight);
                            }
                        }

                        imageRect.left = cropRect.right - dw;
                        imageRect.top = cropRect.top;
                        imageRect.right = cropRect.right;
                        imageRect.bottom = cropRect.top + dh;
                    }

                } else {

                    // Bottom-right inside: any resize keeps the bottom-right corner fixed.
                    matrix.reset();
                    matrix.setTranslate(cropRect.right - imageRect.right, cropRect.bottom - imageRect.bottom);
                    matrix.mapRect(imageRect);


                    if (!imageRect.contains(cropRect)) {

                        float rw = cropRect.right - imageRect.right;
                        float rh = imageRect.bottom - cropRect.bottom;

                        if (rw > rh) {

                            dw = cropRect.width();
                            dh = dw / (bitmapWidth / bitmapHeight);

                            if (dh < cropRect.height()) {

                                dh = cropRect.height();
                                dw = dh * (bitmapWidth / bitmapHeight);
                            }
                        } else {
                            dh = cropRect.height();
                            dw = dh * (bitmapWidth / bitmapHeight);

                            if (dw < cropRect.width()) {

                                dw = cropRect.width();
                                dh = dw / (bitmapWidth / bitmapHeight);
                            }
                        }

                        imageRect.left = cropRect.right - dw;
                        imageRect.top = cropRect.bottom - dh;
                        imageRect.right = cropRect.right;
                        imageRect.bottom = cropRect.bottom;
                    }
                }

            } else if (count == 2) {

                float dw, dh;

                // The image's left side lies inside the window: its left edge goes on the crop's
                // left edge and it is sized to cover. If filling the crop height leaves it too
                // narrow, the width is matched instead and the image is centered on the view's
                // vertical middle, not the crop's.
                if (tl != null && bl != null) {//左边重叠

                    dw = cropRect.height() * (bitmapWidth / bitmapHeight);
                    if (dw < cropRect.width()) {

                        dw = cropRect.width();
                        dh = dw / (bitmapWidth / bitmapHeight);
                        imageRect.left = cropRect.left;
                        imageRect.right = cropRect.left + dw;
                        imageRect.top = viewHeight / 2 - (float) dh / 2;
                        imageRect.bottom = viewHeight / 2 + (float) dh / 2;
                    } else {
                        imageRect.left = cropRect.left;
                        imageRect.top = cropRect.top;
                        imageRect.right = cropRect.left + dw;
                        imageRect.bottom = cropRect.bottom;
                    }

                } else if (tl != null && tr != null) {//上边重叠

                    dh = cropRect.width() / (bitmapWidth / bitmapHeight);
                    if (dh < cropRect.height()) {

                        dh = cropRect.height();
                        dw = dh * (bitmapWidth / bitmapHeight);
                        imageRect.top = cropRect.top;
                        imageRect.bottom = cropRect.top + dh;
                        imageRect.left = viewWidth / 2 - (float) dw / 2;
                        imageRect.right = viewWidth / 2 + (float) dw / 2;
                    } else {

                        imageRect.left = cropRect.left;
                        imageRect.top = cropRect.top;
                        imageRect.bottom = cropRect.top + dh;
                        imageRect.right = cropRect.right;
                    }

                } else if (tr != null && br != null) {//右边重叠

                    dw = cropRect.height() * (bitmapWidth / bitmapHeight);
                    if (dw < cropRect.width()) {

                        dw = cropRect.width();
                        dh = dw / (bitmapWidth / bitmapHeight);
                        imageRect.right = cropRect.right;
                        imageRect.left = cropRect.right - dw;
                        imageRect.top = viewHeight / 2 - (float) dh / 2;
                        imageRect.bottom = viewHeight / 2 + (float) dh / 2;
                    } else {

                        imageRect.top = cropRect.top;
                        imageRect.left = cropRect.right - dw;
                        imageRect.right = cropRect.right;
                        imageRect.bottom = cropRect.bottom;
                    }

                } else if (bl != null && br != null) {//下边重叠

                    dh = cropRect.width() / (bitmapWidth / bitmapHeight);
                    if (dh < cropRect.height()) {

                        dh = cropRect.height();
                        dw = dh * (bitmapWidth / bitmapHeight);
                        imageRect.left = viewWidth / 2 - (float) dw / 2;
                        imageRect.top = cropRect.bottom - dh;
                        imageRect.right = viewWidth / 2 + (float) dw / 2;
                        imageRect.bottom = cropRect.bottom;
                    } else {
                        imageRect.top = cropRect.bottom - dh;
                        imageRect.left = cropRect.left;
                        imageRect.right = cropRect.right;
                        imageRect.bottom = cropRect.bottom;
                    }
                }
            }
        }

        // Last pass: an image still shorter than the crop takes the crop's top and bottom and
        // widens about its center by the bitmap ratio. Otherwise, an image that is too narrow
        // takes the crop's sides and grows in height. Example: a height of 1280 with ratio 4/3
        // gives a width of 1707, added as half the difference on each side.
        if (imageRect.height() < cropRect.height()) {
            imageRect.top = cropRect.top;
            imageRect.bottom = cropRect.bottom;
            float w = imageRect.height() * (bitmapWidth / bitmapHeight);
            float dw = w - imageRect.width();
            imageRect.left -= dw / 2;
            imageRect.right += dw / 2;

        } else if (imageRect.width() < cropRect.width()) {
            imageRect.left = cropRect.left;
            imageRect.right = cropRect.right;

            float h = imageRect.width() / (bitmapWidth / bitmapHeight);
            float dh = h - imageRect.height();
            imageRect.top -= dh / 2;
            imageRect.bottom += dh / 2;
        }

        invalidate();

    }


    /**
     * Same debounce as scheduleSettle, used for the resize fit.
     */
    private void scheduleFit() {
        getHandler().removeCallbacks(fitToCropRunnable);
        getHandler().postDelayed(fitToCropRunnable, 20);
    }

    /**
     * Runs after a corner drag. It enlarges cropRect at its current ratio to the largest size that
     * fits in the view between the margins, centered in the view. imageRect is scaled by the same
     * factor so that the old crop center lands on the view center, which keeps the same part of
     * the image in the window. Remaining gaps are closed by stretching the image, and edges within
     * 5 px are then snapped.
     */
    private Runnable fitToCropRunnable = new Runnable() {
        @Override
        public void run() {

            float cw = cropRect.width();
            float ch = cropRect.height();

            // The old crop window is kept to compute the scale factor and the image offset.
            RectF prevCropRect = new RectF(cropRect);

            // Both orientation branches take the same steps; the portrait one truncates the
            // width-limited height to whole pixels.
            if (bitmapWidth >= bitmapHeight) {

                float ratio = cw / ch;
                int cx = (int) (viewWidth / 2f);
                int cy = (int) (viewHeight / 2f);

                float nw = cw;
                float nh = ch;

                // Width first: the test divides the full view width by the ratio, and when the
                // result fits, the crop becomes as wide as the view minus the margins. Example: a
                // 480x640 crop (ratio 0.75) in a 1000x1600 view with margins of 20 gives 1333,
                // which fits in 1560, so the crop becomes 960x1280, twice its size.
                if ((viewWidth / ratio) <= viewHeight - verticalMargin * 2) {

                    nw = viewWidth - horizontalMargin * 2;
                    nh = (float) nw / ratio;
                } else {

                    nh = viewHeight - verticalMargin * 2;
                    nw = nh * ratio;

                    // If the height-limited width would exceed the space, the width limits the
                    // crop after all.
                    if (nw >= viewWidth - horizontalMargin * 2) {
                        nw = viewWidth - horizontalMargin * 2;
                        nh = (float) nw / ratio;
                    }
                }

                cropRect.set(cx - nw / 2, cy - nh / 2, cx + nw / 2, cy + nh / 2);

                // Image size scaled by the factor between the new and old crop sizes.
                float mM = imageRect.width() * (cropRect.width() / prevCropRect.width());
                float nM = imageRect.height() * (cropRect.height() / prevCropRect.height());

                // Distance from the image's left and top edges to the old crop center, scaled.
                // Placing the image at the view center minus these keeps that point under the new
                // crop center. Example: with a factor of 2, an image left edge at 20 and the old
                // crop from 260 to 740, dx is (260 - 20 + 240) x 2 = 960, so the new image left is
                // 500 - 960 = -460.
                float dx = (prevCropRect.left - imageRect.left + prevCropRect.width() / 2) * cropRect.width() / prevCropRect.width();
                float dy = (prevCropRect.top - imageRect.top + prevCropRect.height() / 2) * cropRect.height() / prevCropRect.height();

                imageRect.set(cx - dx, cy - dy, mM - dx + cx, nM - dy + cy);
            } else if (bitmapWidth < bitmapHeight) {//竖图

                float ratio = cw / ch;
                int cx = (int) (viewWidth / 2f);
                int cy = (int) (viewHeight / 2f);

                float nw = cw;
                float nh = ch;

                if ((viewWidth / ratio) <= viewHeight - verticalMargin * 2) {
                    nw = viewWidth - horizontalMargin * 2;
                    nh = (float) nw / ratio;
                } else {

                    nh = viewHeight - verticalMargin * 2;
                    nw = nh * ratio;

                    if (nw >= viewWidth - horizontalMargin * 2) {
                        nw = viewWidth - horizontalMargin * 2;
                        nh = (int) ((float) nw / ratio);
                    }
                }

                cropRect.set(cx - nw / 2, cy - nh / 2, cx + nw / 2, cy + nh / 2);

                float mM = imageRect.width() * (cropRect.width() / prevCropRect.width());
                float nM = imageRect.height() * (cropRect.height() / prevCropRect.height());

                float dx = (prevCropRect.left - imageRect.left + prevCropRect.width() / 2) * cropRect.width() / prevCropRect.width();
                float dy = (prevCropRect.top - imageRect.top + prevCropRect.height() / 2) * cropRect.height() / prevCropRect.height();

                imageRect.set(cx - dx, cy - dy, mM - dx + cx, nM - dy + cy);

            }

            // If the scaled image is shorter than the crop, its top and bottom are pulled to the
            // crop and its width grows by the same factor about its center; the width check below
            // works the same way.
            if (imageRect.height() < cropRect.height()) {

                float scaleH = cropRect.height() / imageRect.height();
                if (imageRect.top > cropRect.top) {
                    imageRect.top = cropRect.top;
                }
                if (imageRect.bottom < cropRect.bottom) {
                    imageRect.bottom = cropRect.bottom;
                }
                float nw = scaleH * imageRect.width();
                float dw = nw - imageRect.width();
                imageRect.left -= dw / 2;
                imageRect.right += dw / 2;
            }

            if (imageRect.width() < cropRect.width()) {

                float scaleW = cropRect.width() / imageRect.width();
                if (imageRect.left > cropRect.left) {
                    imageRect.left = cropRect.left;
                }
                if (imageRect.right < cropRect.right) {
                    imageRect.right = cropRect.right;
                }
                float nh = scaleW * imageRect.height();
                float dh = nh - imageRect.height();
                imageRect.top -= dh / 2;
                imageRect.bottom += dh / 2;
            }
            // Closes gaps of under 5 px left by the float math.
            snapToEdges();
            postInvalidate();
        }
    };

    /**
     * Moves each image edge that lies within 5 px of the matching crop edge onto it. Edges are
     * handled one by one, so the image size and ratio can change by those few pixels.
     */
    private void snapToEdges() {
        float margin = 5.0f;
        if (Math.abs(imageRect.left - cropRect.left) < margin) {
            imageRect.left = cropRect.left;
        }
        if (Math.abs(imageRect.top - cropRect.top) < margin) {
            imageRect.top = cropRect.top;
        }
        if (Math.abs(imageRect.right - cropRect.right) < margin) {
            imageRect.right = cropRect.right;
        }
        if (Math.abs(imageRect.bottom - cropRect.bottom) < margin) {
            imageRect.bottom = cropRect.bottom;
        }
    }

    /**
     * Frees the current bitmap's pixels. Afterwards drawImage skips drawing, and reset skips the
     * rotation undo and refit.
     */
    public void recycleBitmap() {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Returns the current bitmap instance itself, with the rotations and flips applied so far, not
     * a copy.
     */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
