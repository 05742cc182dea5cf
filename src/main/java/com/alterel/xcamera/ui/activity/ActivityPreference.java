/*
 * Each switch is filled from ConfigStore and writes every toggle straight back, so the screen has
 * no save step. Closing it through the back button only finishes the activity, as nothing is left
 * pending.
 */
package com.alterel.xcamera.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import com.alterel.mastercamera.R;
import com.alterel.xcamera.config.ConfigStore;

/**
 * Settings: auto-save of edited photos and the watermark on taken photos, both kept in
 * ConfigStore.
 */
public class ActivityPreference extends BaseCameraActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preference);

        CompoundButton autoSave = (CompoundButton) findViewById(R.id.preference_auto_save_switch);
        // The value is set before the listener is attached, so opening the screen never writes the
        // stored value back.
        autoSave.setChecked(ConfigStore.isAutoSaveEnabled());
        autoSave.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ConfigStore.setAutoSave(isChecked);
            }
        });

        CompoundButton watermark = (CompoundButton) findViewById(R.id.preference_watermark_switch);
        // Same order as above: read the stored flag first, then listen for changes.
        watermark.setChecked(ConfigStore.isTakePhotoWithWaterMark());
        watermark.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ConfigStore.setTakePhotoWithWaterMark(isChecked);
            }
        });

        // Nothing to commit here, because every toggle has already been stored.
        findViewById(R.id.preference_back_iv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
