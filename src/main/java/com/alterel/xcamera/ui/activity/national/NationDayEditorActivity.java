/*
 * Hosts a NationalPreviewFragment that receives this activity's intent extras as its arguments.
 * Back presses are offered to the fragment first, and the fragment's closed callback finishes the
 * activity.
 */
package com.alterel.xcamera.ui.activity.national;

import android.app.FragmentTransaction;
import android.os.Bundle;

import com.alterel.mastercamera.R;
import com.alterel.xcamera.ui.activity.BaseCameraActivity;

public class NationDayEditorActivity extends BaseCameraActivity {
    private NationalPreviewFragment editorFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The saved state is not passed to the superclass; null is given instead.
        super.onCreate(null);

        onReady();

        setContentView(R.layout.activity_picture_editor);

        addEditorFragment(getIntent().getExtras());

    }

    /**
     * Creates the preview fragment with the given bundle and listener and adds it to the
     * pictureEditorFragment container; the commit is allowed to lose state.
     */
    public void addEditorFragment(Bundle bundle) {
        editorFragment = new NationalPreviewFragment();
        editorFragment.setArguments(bundle);
        editorFragment.setListener(fragmentListener);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.add(R.id.pictureEditorFragment, editorFragment);
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        // When the fragment exists and handles back itself, nothing else happens. Otherwise the
        // fragment, if any, is closed before the default back runs.
        if (editorFragment != null? !editorFragment.handleBackPressed(): true) {
            if (editorFragment != null){
                editorFragment.close();
            }
            super.onBackPressed();
        }
    }

    private NationalPreviewFragment.PreviewListener fragmentListener = new NationalPreviewFragment.PreviewListener() {

        @Override
        public void onPreviewReady() {

        }

        @Override
        public void onPreviewClosed() {
            // Closing the preview ends this host activity too.
            NationDayEditorActivity.this.finish();

        }
    };

}
