/*
 * Turns resources, views and drawables into bitmaps. loadBitmap and captureView finish in
 * scaleToOutput, which multiplies both sides by outputWidth over the screen width that
 * DensityUtil2 holds.
 */
package com.alterel.xcamera.util2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Bitmaps for overlays. Art and layouts are made for the screen width, so they are scaled by
 * outputWidth / screen width to match an output of that width.
 */
public class BitmapLoader {

    public static Bitmap loadBitmap(Context context, int resId, int outputWidth) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
        return scaleToOutput(bitmap, outputWidth);
    }

    /**
     * Draws the view at its own measured size, then scales it to the output.
     */
    public static Bitmap captureView(View view, int outputWidth) {
        // UNSPECIFIED on both axes lets the view choose its own wrap size, with no parent limit.
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(spec, spec);
        // Layout must follow measure so the view and its children have positions before draw.
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        // Bitmap.createBitmap rejects a zero side, so an empty view becomes a 1x1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getMeasuredWidth()),
                Math.max(1, view.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return scaleToOutput(bitmap, outputWidth);
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable) {
            // Hands back the bitmap the drawable already holds instead of drawing a new one.
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables without an intrinsic size report -1, which Math.max turns into a 1x1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
                Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    private static Bitmap scaleToOutput(Bitmap bitmap, int outputWidth) {
        // A missing bitmap or an output width of zero or less passes through unscaled.
        if (bitmap == null || outputWidth <= 0) {
            return bitmap;
        }
        // With a 1080 px screen and an output width of 720, scale is 0.667, so a 300x150 bitmap
        // becomes 200x100; each side is kept at 1 px or more.
        float scale = outputWidth * 1.0f / DensityUtil2.getScreenWidth();
        int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, w, h, true);
    }
}
