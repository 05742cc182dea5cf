/*
 * Bitmap loading and resizing helpers that produce images with even width and height. Any image
 * whose shorter side is under 640 is scaled up so that side becomes 640, with the aspect ratio
 * kept. loadSampledBitmap decodes a file with a sample size chosen from ScreenUtils.fitSize.
 * getFixedImage then applies the same size rule and rotates the pixels to match the file's EXIF
 * orientation through rotateAndCenter. loadFixedBitmap and fitBitmap apply the size rule without
 * EXIF handling, to a file and to an in-memory bitmap respectively.
 */
package com.cmcm.xcamera.faceswap.swap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.util.Log;

import com.alterel.xcamera.util2.ScreenUtils;

import java.io.IOException;

public class ImageUtil {
    /**
     * Each odd dimension is raised by one pixel and the image is stretched to fill the new size;
     * e.g. 641x480 becomes 642x480. An even bitmap is returned as the same object.
     */
    public static Bitmap ensureEvenSize(Bitmap src) {
        int width = src.getWidth();
        int height = src.getHeight();
        if (width % 2 != 0 || height % 2 != 0) {
            // make sure it's even size
            int newWidth = width % 2 == 1 ? width + 1 : width;
            int newHeight = height % 2 == 1 ? height + 1 : height;
            Bitmap dst = resizeBitmap(src, newWidth, newHeight);
            return dst;
        }
        return src;
    }

    /**
     * Always allocates a new ARGB_8888 bitmap, clears it to transparent, and draws the whole
     * source stretched to width x height, so the aspect ratio is not kept.
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
        Bitmap back = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(back);
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawBitmap(bitmap,
                new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                new Rect(0, 0, width, height),
                null);
        return back;
    }

    public static Bitmap loadFixedBitmap(String path) {
        // Example: a 480x800 file gives cloneWidth 640 and cloneHeight (int)(800*640/480)=1066,
        // which is already even. A 500x375 file gives height 640 and width (int)(500*640/375)=853,
        // which is rounded up to 854.
        int minWidth = 640;

        Bitmap srcBitmap = BitmapFactory.decodeFile(path);
        // Returns null when the file cannot be decoded.
        if (srcBitmap == null)
            return null;
        Bitmap dstBitmap = null;
        int cloneWidth = 0;
        int cloneHeight = 0;
        int width = srcBitmap.getWidth();
        int height = srcBitmap.getHeight();

        if (width < minWidth || height < minWidth) {
            if (width < height) {
                cloneWidth = minWidth;
                cloneHeight = (int)(height * (minWidth* 1.0f)/width);
                if(cloneHeight%2 == 1){
                    cloneHeight++;
                }
            } else {
                cloneWidth = (int)(width * (minWidth* 1.0f)/height);
                if(cloneWidth%2 ==1 ){
                    cloneWidth++;
                }
                cloneHeight = minWidth;
            }
            // With the filter flag false, the image is scaled without bilinear filtering.
            dstBitmap = Bitmap.createScaledBitmap(srcBitmap,
                    cloneWidth,
                    cloneHeight, false);
        } else {
            dstBitmap = ensureEvenSize(srcBitmap);
        }

        return dstBitmap;
    }

    /**
     * Applies the same size rule as loadFixedBitmap to a bitmap already in memory. The source
     * itself is returned when it is large enough and already even.
     */
    public static Bitmap fitBitmap(Bitmap src) {
        int maxWidth = 640;

        int width = src.getWidth();
        int height = src.getHeight();

        Bitmap dst = null;
        if (width < maxWidth || height < maxWidth) {
            int newWidth;
            int newHeight;

            if (width < height) {
                newWidth = maxWidth;
                newHeight = (int) (height * (maxWidth * 1.0f) / width);
                if (newHeight % 2 == 1) {
                    newHeight++;
                }
            } else {
                newWidth = (int) (width * (maxWidth * 1.0f) / height);
                if (newWidth % 2 == 1) {
                    newWidth++;
                }
                newHeight = maxWidth;
            }
            dst = Bitmap.createScaledBitmap(src,
                    newWidth,
                    newHeight, false);
        } else {
            dst = ensureEvenSize(src);
        }

        return dst;
    }

    /**
     * minSize and the file's bounds go to ScreenUtils.fitSize. The sample size then grows by one
     * until both sampled dimensions fit inside the returned size.
     */
    public static Bitmap loadSampledBitmap(String path, int minSize) {
        Bitmap temp = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the bounds and decodes no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int imageWidth = options.outWidth;
        int imageHeight = options.outHeight;
        int sampleSize = 1;
        ScreenUtils.FitSize size = ScreenUtils.fitSize(minSize, imageWidth, imageHeight);
        // This is a linear search. For example, a 4000x3000 image with a fitted size of 1000x750
        // stops at sampleSize 4. The decoder may round sample sizes that are not powers of two
        // down, so the decoded image can be larger than the fitted size.
        while (anyTrue(
                imageWidth / sampleSize > size.width,
                imageHeight / sampleSize > size.height)) {
            sampleSize++;
        }
        if (sampleSize < 1) { // 小图
            sampleSize = 1;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inPurgeable = true;
        options.inTempStorage = new byte[32 * 1024];
        temp = BitmapFactory.decodeFile(path, options);
        // A failed decode returns null before any EXIF handling.
        if (temp == null)
            return null;
        temp = getFixedImage(path, temp);
        return temp;
    }

    private static boolean anyTrue(boolean b1, boolean b2) {
        return b1 || b2;
    }

    /**
     * 根据文件路径读取图片旋转信息，大小需要过装的时候，做过装处理
     *
     * */
    private static Bitmap getFixedImage(String path, Bitmap image) {
        // result starts as the decoded image. If reading the EXIF data throws IOException, the
        // bitmap is returned without resizing or rotation.
        Bitmap result = image;
        try {
            int minWidth = 640;

            int orientation = readExifOrientation(path);
            int width = image.getWidth();
            int height = image.getHeight();

            int dstWidth = 0;
            int dstHeight = 0;
            if (width < minWidth || height < minWidth) {
                if (width < height) {
                    dstWidth = minWidth;
                    dstHeight = (int) (minWidth * 1.0f * height / width);
                    if (dstHeight % 2 == 1) {
                        dstHeight++;
                    }
                } else {
                    dstWidth = (int) (minWidth * 1.0f * width / height);
                    if (dstWidth % 2 == 1) {
                        dstWidth++;
                    }
                    dstHeight = minWidth;
                }
            } else {
                // Large images are only padded up to even sizes here, and resizeBitmap stretches
                // the image over the padding.
                if(width %2 ==1){
                    dstWidth = width+1;
                }
                else {
                    dstWidth = width;
                }
                if(height%2 == 1){
                    dstHeight = height+1;
                }
                else {
                    dstHeight = height;
                }
            }
            Log.e("magic",
                    "[ImageUtil.getFixedImage] width=" + width + ", height="
                    + height + ", dstWidth=" + dstWidth + ", dstHeight=" + dstHeight + ", orientation=" + orientation);
            // orientation is 0 for normal and for every unrecognised EXIF value, because
            // readExifOrientation maps only the three rotations.
            if(orientation ==0){
                // 如果没有旋转，则先对图片进行过装处理，采用直接放大或者平铺的方式
                result = resizeBitmap(image, dstWidth, dstHeight);
            }
            else {
                // 将图像放大到过装尺寸，然后平移后再旋转处理
                image = resizeBitmap(image, dstWidth, dstHeight);
                // For quarter turns the output canvas swaps its width and height. For example, a
                // 640x1066 image with orientation 90 is drawn onto a 1066x640 canvas.
                if(orientation ==90 || orientation == 270){
                    int temp = dstWidth;
                    dstWidth = dstHeight;
                    dstHeight = temp;
                }
                result = rotateAndCenter(image, orientation, dstWidth, dstHeight);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }


    /**
     * 将图片放入中心位置并平移，然后旋转角度
     * @param src 源图片
     * @param orientation 旋转角度
     * @param srcWidth 新图片的宽度
     * @param srcHeight 新图片的高度
     * @return 新合成的Bitmap
     */
    private static Bitmap rotateAndCenter(Bitmap src, int orientation, int srcWidth, int srcHeight) {

        // Centres src on a srcWidth x srcHeight canvas, then rotates it about the canvas centre.
        // For a quarter turn of a w x h image onto an h x w canvas, the translation ((h-w)/2,
        // (w-h)/2) moves the image's centre to (h/2, w/2), which is the canvas centre, so the
        // rotated image fills the frame. Because the callers pass even sizes, the divisions are
        // exact.
        int dstWidth = srcWidth;
        int dstHeight = srcHeight;
        int width = src.getWidth();
        int height = src.getHeight();

        Matrix matrix = new Matrix();

        int deltaX = (dstWidth - width)/2;
        int deltaY = (dstHeight - height)/2;
        // 先将图片平移
        matrix.postTranslate(deltaX,deltaY);
        // 再旋转，旋转中心点在新图片的中心
        matrix.postRotate(orientation,dstWidth/2,dstHeight/2);

        Bitmap newBitmap = Bitmap.createBitmap(dstWidth,dstHeight, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        Canvas canvas = new Canvas(newBitmap);
        canvas.drawARGB(1,1,0,0);
        canvas.drawBitmap(src, matrix, paint);

        return newBitmap;
    }

    /**
     *
     * 旋转信息计算
     */
    protected static int readExifOrientation(String filepath) throws IOException {
        // Returns 90, 180 or 270 for the matching EXIF rotation tags, and 0 for anything else,
        // including a missing tag. Throws IOException when ExifInterface cannot read the file.
        int orientation = 0;
        ExifInterface exif = new ExifInterface(filepath);

        int ori = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);
        switch (ori) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                orientation = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                orientation = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                orientation = 270;
                break;
        }

        return orientation;
    }
}
