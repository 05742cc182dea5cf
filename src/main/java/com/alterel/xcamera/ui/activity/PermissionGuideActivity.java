/*
 * Displays a tap-to-dismiss guide with one panel each for storage, camera and microphone, showing
 * only the panels for permissions named in the intent's request_permissions extra. onCreate reads
 * the intent, binds views, hooks the root click and then refreshes the panels, since the refresh
 * needs both the array and the views. onNewIntent repeats the read and refresh, so a reused
 * instance shows the new list. Panel labels and the title text come from PermissionGuideHelper.
 */
package com.alterel.xcamera.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alterel.mastercamera.R;
import com.alterel.xcamera.permission.PermissionGuideHelper;

public class PermissionGuideActivity extends BaseCameraActivity implements View.OnClickListener {
    private View rootView;

    private RelativeLayout cameraGuide;
    private RelativeLayout recordGuide;
    private RelativeLayout storageGuide;
    private TextView cameraText;
    private TextView audioText;
    private TextView storageText;
    private TextView titleText;

    /**
     * Set from the intent in parseIntent and walked by updatePermissionViews on each refresh.
     */
    private String[] permissions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission_guide);

        // Both the array and the views must exist before updatePermissionViews runs at the end of
        // onCreate.
        parseIntent(getIntent());
        initViews();
        setListeners();
        updatePermissionViews();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        parseIntent(intent);
        updatePermissionViews();
    }

    private void parseIntent(Intent intent) {
        if (intent != null) {
            permissions = intent.getStringArrayExtra("request_permissions");
        }
    }

    private void updatePermissionViews() {
        // Hiding every panel first keeps panels from an earlier intent from staying visible after
        // onNewIntent.
        storageGuide.setVisibility(View.GONE);
        cameraGuide.setVisibility(View.GONE);
        recordGuide.setVisibility(View.GONE);

        // Empty entries and permissions other than the three are ignored, and duplicates just show
        // the same panel again. Example: [CAMERA, RECORD_AUDIO] shows the camera and record panels
        // and leaves storage hidden.
        for (String perm : permissions) {
            if (!TextUtils.isEmpty(perm)) {
                if (perm.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    storageGuide.setVisibility(View.VISIBLE);
                } else if (perm.equals(Manifest.permission.CAMERA)) {
                    cameraGuide.setVisibility(View.VISIBLE);
                } else if (perm.equals(Manifest.permission.RECORD_AUDIO)) {
                    recordGuide.setVisibility(View.VISIBLE);
                }
            }
        }
        // All three labels are filled, even for panels that stay hidden.
        cameraText.setText(PermissionGuideHelper.getPermissionLabel(Manifest.permission.CAMERA));
        audioText.setText(PermissionGuideHelper.getPermissionLabel(Manifest.permission.RECORD_AUDIO));
        storageText.setText(PermissionGuideHelper.getPermissionLabel(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        titleText.setText(PermissionGuideHelper.getGuideTitle());
    }

    private void initViews() {
        rootView = findViewById(R.id.permission_guide_root);
        storageGuide = (RelativeLayout) findViewById(R.id.permission_float_window_guide_storage);
        cameraGuide = (RelativeLayout) findViewById(R.id.permission_float_window_guide_camera);
        recordGuide = (RelativeLayout) findViewById(R.id.permission_float_window_guide_record);
        cameraText = (TextView) findViewById(R.id.permission_float_window_camera_tv);
        audioText = (TextView) findViewById(R.id.permission_float_window_audio_tv);
        storageText = (TextView) findViewById(R.id.permission_float_window_storage_tv);
        titleText = (TextView) findViewById(R.id.guide_title);
    }

    private void setListeners() {
        // A click on the root reaches onClick, which closes the guide.
        rootView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.permission_guide_root:
                finish();
                break;

            default:
                break;
        }
    }
}
