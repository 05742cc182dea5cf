/*
 * Hosts a HalloweenPreviewFragment built from the launching intent's extras, finishes when the
 * fragment reports it has closed, and lets back through only when the fragment is not busy.
 */
package com.alterel.xcamera.ui.activity.halloween;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;

import com.alterel.mastercamera.R;
import com.alterel.xcamera.analytics.event.PassportEditEvent;
import com.alterel.xcamera.ui.activity.BaseCameraActivity;

public class HalloweenEditorActivity extends BaseCameraActivity {

    private HalloweenPreviewFragment fragment;

    private HalloweenPreviewFragment.PreviewCallback editorListener = new HalloweenPreviewFragment.PreviewCallback() {
        @Override
        public void onLayoutReady() {

        }

        @Override
        public void onClosed() {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // do not restore fragment automatically, we will create fragment.
        super.onCreate(null);

        onReady();

        setContentView(R.layout.activity_picture_editor);

        Intent intent = getIntent();
        showEditorFragment(intent.getExtras());
    }

    /**
     * The bundle becomes the fragment's arguments; commitAllowingStateLoss lets the transaction go
     * through even after the activity state has been saved.
     */
    public void showEditorFragment(Bundle savedInstanceState) {
        fragment = new HalloweenPreviewFragment();
        fragment.setArguments(savedInstanceState);
        fragment.setCallback(editorListener);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.add(R.id.pictureEditorFragment, fragment);
        transaction.commitAllowingStateLoss();

        PassportEditEvent.reportPassportEditAction((byte) 1);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the fragment is busy; otherwise the fragment is closed first and
        // the default handling finishes the activity.
        boolean back = (fragment == null) || !fragment.isBusy();

        if (back) {
            if (fragment != null) {
                fragment.close();
            }
            super.onBackPressed();
        }
    }

}
