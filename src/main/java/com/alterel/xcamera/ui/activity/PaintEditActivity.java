package com.alterel.xcamera.ui.activity;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;

import com.alterel.mastercamera.R;

/**
 * Hosts PaintFragment for the picture editors. The bitmap comes and goes through
 * UndoRedoBitmapStore; extras "pic_from_type" (report mode) and "top_height" (top margin of a square
 * picture) are handed to the fragment before its view is created.
 */
public class PaintEditActivity extends BaseCameraActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null stops a saved fragment from being restored without its bitmap.
        super.onCreate(null);
        setContentView(R.layout.activity_paint_edit);
        Intent intent = getIntent();
        PaintFragment fragment = new PaintFragment();
        fragment.setMode(intent.getIntExtra("pic_from_type", 1));
        fragment.setTopMargin(intent.getIntExtra("top_height", 0));
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.add(R.id.paint_edit_container, fragment);
        transaction.commitAllowingStateLoss();
    }
}
