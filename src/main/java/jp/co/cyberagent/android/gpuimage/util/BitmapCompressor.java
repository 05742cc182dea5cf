/*
 * Sizing helpers for bitmaps. calculateSampleSize picks a downsampling factor, calculateOutputSize
 * works out a target size for a reference box under a ScaleType, and transformBitmap combines
 * rotation, flips and that size into one Matrix applied with a single Bitmap.createBitmap call.
 * scaleBitmap scales uniformly so both sides reach at least the requested size. No method keeps
 * any state.
 */
package jp.co.cyberagent.android.gpuimage.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Log;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

public class BitmapCompressor {
    public static Bitmap scaleBitmap(Bitmap bitmap, int image_w, int image_h){
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // create a matrix for the manipulation
        Matrix matrix = new Matrix();
        // Taking the larger ratio keeps both sides at or above the target: a 400x200 bitmap with
        // target 100x100 gets scale 0.5 and comes out 200x100.
        float scale = Math.max(image_w/(float)width, image_h/(float)height);
        matrix.postScale(scale, scale);
        Bitmap resizedBitmap = Bitmap.createBitmap(
                bitmap, 0, 0, width, height, matrix, true);
        return resizedBitmap;
    }

    /**
     * 计算inSampleSize的值
     */
    public static int calculateSampleSize(int w, int h, int ref_size)
    {
        // Counts up until the longer side divided by the factor no longer exceeds ref_size, then
        // steps back one. For example, 4000x3000 with ref_size 1000 stops the loop at 4 (4000/4 =
        // 1000) and returns 3. A longer side already at or below ref_size returns 1.
        int sample_size=1;
        int origin_size=w>h?w:h;

        while(origin_size/sample_size > ref_size){
            sample_size++;
        }
        if(sample_size>1) sample_size--;

        return sample_size;
    }

    /**
     * 根据屏幕的宽和高的大小来对照片进行缩放
     */
    public static Bitmap transformBitmap(Bitmap bitmap, int w, int h,
                                         int ratation, boolean flip_horizontal, boolean flipVertical,
                                         ScaleType scale_type){
        boolean need_transform=false;

        //创建Matrix对象
        Matrix m=new Matrix();

        //旋转
        if(ratation!=0){
            // Matrix operations are post-concatenated, so the rotation applies first, then the
            // flips, then the scale appended below.
            m.postRotate(ratation);
            need_transform=true;
        }
        //水平方向翻转
        if(flip_horizontal){
            m.postScale(-1,1);   //水平翻转
            need_transform=true;
        }
        //垂直方向翻转
        if(flipVertical){
            m.postScale(1,-1);   //垂直翻转
            need_transform=true;
        }

        int scaled_w= bitmap.getWidth();
        int scaled_h=bitmap.getHeight();

        // A 90 or 270 degree turn swaps the output's sides, so sizes are computed on the rotated
        // dimensions. calculateOutputSize is then given rotation 0 so it does not swap them a
        // second time.
        if(ratation==90 || ratation==270){
            int temp=scaled_w;
            scaled_w=scaled_h;
            scaled_h=temp;
        }

        //需要缩放的最小尺寸
        GPUImageView.c s=BitmapCompressor.calculateOutputSize(scaled_w, scaled_h, w, h, 0, scale_type);

        //需要对照片进行缩放
        float scale;
        // When s.a differs from the rotated width, one uniform factor, s.a divided by that width,
        // is appended to the matrix.
        if(scaled_w!=s.a){
            scale=s.a/(float)scaled_w;
            m.postScale(scale,scale);
            need_transform=true;
        }


        // When no transform applies, the input bitmap itself is returned rather than a copy.
        if(!need_transform) Log.d("ccx","no compress");

        return need_transform?Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true):bitmap;
    }

    public static GPUImageView.c calculateOutputSize(int w, int h, int ref_w, int ref_h, int rotation, ScaleType scale_type){
        int output_w=w;
        int output_h=h;

        if(rotation==90||rotation==270){
            int temp=output_w;
            output_w=output_h;
            output_h=temp;
        }

        // size before scaling, used for the final fit check
        int origin_w=output_w;
        int origin_h=output_h;

        // With CENTER_CROP, or with an image already inside the reference box, the size is kept at
        // this step.
        if(scale_type==ScaleType.CENTER_CROP|| (output_w<=ref_w && output_h<=ref_h)){
        }else if(scale_type==ScaleType.CENTER_INSIDE){
            // CENTER_INSIDE fits by aspect ratio: 4000x1000 into 1080x1920 has ratio 4, which is
            // above 0.5625, so the width becomes 1080 and the height 270.
            float scale=output_w*1.0f/output_h;

            if(scale>ref_w*1.0f/ref_h){
                output_w=ref_w;
                output_h=(int)(ref_w/scale);
            }else{
                output_h=ref_h;
                output_w=(int)(output_h*scale);
            }

        }

        // For any scale type, the size is recomputed with the smaller ratio only when both
        // original sides exceed the box. For example, 4000x3000 into 1080x1920 gives min(0.27,
        // 0.64) and 1080x810. A CENTER_CROP 4000x1000 image keeps 4000x1000 because its height
        // fits.
        if(origin_w>ref_w&&origin_h>ref_h){
            float scale= Math.min(ref_w * 1.0f / origin_w, ref_h * 1.0f / origin_h);
            output_w = (int) (origin_w * scale);
            output_h = (int) (origin_h * scale);
        }

        return new GPUImageView.c(output_w, output_h);
    }

    public enum ScaleType{
        CENTER_INSIDE,
        CENTER_CROP,
    }

    public static Bitmap a(Bitmap bitmap, int image_w, int image_h){
        return scaleBitmap(bitmap, image_w, image_h);
    }
}
