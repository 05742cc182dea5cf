/*
 * Hosts the picture editing fragment. onCreate adds a new PicEditFragment that takes the launch
 * intent's extras as its arguments, and the fragment's exit callback finishes the activity. Back
 * is offered to the fragment first.
 */
package com.alterel.xcamera.ui.activity;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.PersistableBundle;

import com.alterel.mastercamera.R;

public class PictureEditorActivity extends BaseCameraActivity {
    private PicEditFragment editorFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of the saved state means no earlier state is restored, so each
        // creation starts from the newly added fragment.
        super.onCreate(null);
        onReady();

        setContentView(R.layout.activity_picture_editor);
        showEditorFragment(getIntent().getExtras());
    }

    public void showEditorFragment(Bundle params) {
        editorFragment = new PicEditFragment();
        editorFragment.setArguments(params);
        editorFragment.setListener(editorListener);
        FragmentTransaction trans = getFragmentManager().beginTransaction();
        trans.add(R.id.pictureEditorFragment, editorFragment);
        // Commits even if the activity state has already been saved; in that case the transaction
        // may be lost.
        trans.commitAllowingStateLoss();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
        if (savedInstanceState != null) {
            // Removes the saved fragment state before the framework restores the rest.
            savedInstanceState.remove("android:support:fragments");
        }
        super.onRestoreInstanceState(savedInstanceState, persistentState);
    }

    @Override
    public void onBackPressed() {
        // When the fragment consumes Back, nothing else happens. Otherwise, or with no fragment,
        // the fragment is told to exit and the default Back finishes the activity.
        if (editorFragment != null ? !editorFragment.onBackPressedHandled() : true) {
            if (editorFragment != null) {
                editorFragment.exit();
            }
            super.onBackPressed();
        }
    }

    private PicEditFragment.PicEditListener editorListener = new PicEditFragment.PicEditListener() {

        @Override
        public void onLayoutReady() { }

        @Override
        public void onExit() {
            finish();
        }
    };
}
