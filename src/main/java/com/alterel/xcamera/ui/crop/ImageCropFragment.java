/*
 * Shows one or several images, loaded from file paths in the arguments, in a CropImageView and
 * hands the cropped result to the hosting ActivityPicEmojiEdit. Each image is decoded at reduced
 * size and turned upright from its EXIF orientation. With several images, a Handler loop swaps the
 * displayed image every 200 ms; saving stops the loop and crops every image in turn. Hiding the
 * fragment recycles the bitmaps, and showing it again reloads them through bindViews.
 */
package com.alterel.xcamera.ui.crop;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alterel.mastercamera.R;
import com.alterel.xcamera.ui.activity.ActivityPicEmojiEdit;
import com.alterel.xcamera.ui.view.AlphaBtn;
import com.alterel.xcamera.ui.view.CropImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ImageCropFragment extends Fragment {

    private View rootView;
    private String sourcePath;
    private boolean isMultiImage;
    private CropImageView cropView;
    private Bitmap singleBitmap;
    /**
     * Used only in multi-image mode. It is cleared and refilled on each bindViews, and on hide its
     * bitmaps are recycled but not removed.
     */
    private ArrayList<Bitmap> bitmaps = new ArrayList<>();

    private AlphaBtn saveButton;

    /**
     * Index of the next image the slideshow shows; it wraps to 0 after the last one, so with 3
     * images it runs 0, 1, 2, 0.
     */
    private int slideIndex = 0;
    // Cycles through the loaded images every 200 ms while the crop view is ready.
    private Runnable slideshowTask = new Runnable() {
        @Override
        public void run() {
            // When the view is not ready, the tick is skipped and the index stays where it is.
            if(cropView.isReady()) {
                BitmapDrawable drawable = new BitmapDrawable(bitmaps.get(slideIndex));
                cropView.setDrawable(drawable, false);
                slideIndex++;
                if(slideIndex  >= bitmaps.size()) {
                    slideIndex = 0;
                }
            }
            // Reposts every time. Only the removeCallbacks calls in releaseBitmaps,
            // saveMultiCrops and onDestroy stop the loop.
            handler.postDelayed(slideshowTask, 200);
        }
    };

    /**
     * Created along with the fragment, so it posts to the looper of the thread that built it. The
     * slideshow uses it for both the first post and every repost.
     */
    private Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.image_crop_frag_layout, null);
        bindViews();
        return rootView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding frees the decoded images; showing again decodes them anew from the same argument
        // paths.
        if(hidden) {
            releaseBitmaps();
        } else {
            resetView();
        }
    }

    private void resetView() {
        bindViews();
    }

    private void releaseBitmaps() {
        // The drawable is detached first, so the view no longer references the bitmaps that are
        // about to be recycled.
        cropView.setDrawable(null, false);
        if(isMultiImage) {
            handler.removeCallbacks(slideshowTask);
            for(Bitmap b: bitmaps) {
                if(b != null) {
                    b.recycle();
                }
            }
        } else {
            if(singleBitmap != null) {
                singleBitmap.recycle();
            }
        }
    }

    public static ImageCropFragment newInstance(Bundle bundle) {
        ImageCropFragment fragment = new ImageCropFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    private void bindViews() {
        cropView = (CropImageView) findView(R.id.crop_image);
        saveButton = (AlphaBtn) findView(R.id.crop_image_save_btn);

        isMultiImage = getArguments().getBoolean("IS_MULTI_IMAGE");
        if(isMultiImage) {
            bitmaps.clear();

            ArrayList<String> paths = getArguments().getStringArrayList("MULTI_IMAGE_PATHS");
            // Multi mode needs more than one path in MULTI_IMAGE_PATHS.
            if(paths != null && paths.size() > 1) {
                for(String path: paths) {
                    Bitmap bitmap = loadSampledBitmap(path);
                    bitmaps.add(bitmap);
                    // The first decoded image is shown right away, before the remaining paths are
                    // decoded.
                    if(bitmaps.size() == 1) {
                        BitmapDrawable drawable = new BitmapDrawable(bitmaps.get(0));
                        cropView.setDrawable(drawable, true);
                    }
                }
                startSlideshow();
                saveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        saveMultiCrops();
                    }
                });
            } else {
                onDestroy();
            }
        } else {
            // Single mode reads its one path under the key SOUTH_PATH.
            sourcePath = getArguments().getString("SOUTH_PATH");
            singleBitmap = loadSampledBitmap(sourcePath);
            BitmapDrawable drawable = new BitmapDrawable(singleBitmap);
            cropView.setDrawable(drawable, true);
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bitmap bitmap = cropView.getCropImage();
                    // The host activity must be an ActivityPicEmojiEdit, or this cast throws.
                    ActivityPicEmojiEdit pe = (ActivityPicEmojiEdit) getActivity();
                    pe.setPreviewBitmap(bitmap);
                }
            });
        }

    }

    private void startSlideshow() {
        handler.post(slideshowTask);
    }

    private void saveMultiCrops() {
        // The loop is stopped first so a timer tick cannot swap the drawable while each image is
        // being cropped. The result list keeps the order of bitmaps.
        handler.removeCallbacks(slideshowTask);
        List<Bitmap> cropBitmaps = new ArrayList<>();
        for(Bitmap bitmap: bitmaps) {
            BitmapDrawable drawable = new BitmapDrawable(bitmap);
            cropView.setDrawable(drawable, false);
            cropView.invalidate();
            cropBitmaps.add(cropView.getCropImage());
        }
        ActivityPicEmojiEdit pe = (ActivityPicEmojiEdit) getActivity();
        pe.replaceBitmaps(cropBitmaps);
    }

    protected int readExifRotation(String filePath) throws IOException {
        ExifInterface exifInterface = new ExifInterface(filePath);
        int rotation = 0;
        // Only the three plain rotations map to degrees; a missing tag or any other orientation
        // value, such as a flip, gives 0.
        int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotation = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotation = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotation = 270;
                break;
        }
        return rotation;
    }

    protected Bitmap decodeWithOptions(BitmapFactory.Options opts, String path) {
        return BitmapFactory.decodeFile(path, opts);
    }

    /**
     * Decodes in two passes: a bounds-only pass reads the size, then a sampled pass decodes the
     * pixels. Returns null if the EXIF read or the decode fails.
     */
    private Bitmap loadSampledBitmap(String path) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        decodeWithOptions(opts, path);
        int width = opts.outWidth;
        int height = opts.outHeight;
        try {
            int rotation = readExifRotation(path);
            // For a 90 or 270 degree image the sizes are swapped, so the sample is chosen from the
            // upright width.
            if (90 == rotation || 270 == rotation) {
                width = opts.outHeight;
                height = opts.outWidth;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        int size = Math.min(width, height);
        int out_size = 640;
        int sample = 1;
        // Finds the first sample that brings the width to 640 or below, then steps back by one.
        // For example, a width of 4000 stops at 7 (571) and becomes 6 (about 666), while a width
        // of 640 or less ends at 1.
        while (width / sample > out_size) {
            sample++;
        }
        sample -= 1;
        if (sample < 1) {
            sample = 1;
        }
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = sample;
        // RGB_565 stores two bytes per pixel, half of ARGB_8888, and has no alpha channel.
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        opts.inPurgeable = true;
        opts.inTempStorage = new byte[32 * 1024];
        Bitmap slice = decodeWithOptions(opts, path);
        if (slice == null) {
            return null;
        }
        return rotateBitmap(slice, path);
    }

    /**
     * Reads the EXIF orientation again and, when it is non-zero, returns a rotated copy and
     * recycles the input. On a read error the input is returned unrotated.
     */
    private Bitmap rotateBitmap(Bitmap bitmap, String file) {
        if (bitmap == null) {
            return null;
        }

        try {
            int rotation = readExifRotation(file);
            if(rotation == 0) {
                return bitmap;
            }
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            bitmap.recycle();
            bitmap = rotatedBitmap;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Removing the callbacks before the superclass teardown means no queued slideshow tick
        // runs after destruction.
        handler.removeCallbacks(slideshowTask);
        super.onDestroy();
    }

    private View findView(int id) {
        return rootView.findViewById(id);
    }
}
