package com.alterel.xcamera.ui.activity;

import android.app.Activity;
import android.content.Intent;

import com.alterel.xcamera.analytics.event.SpecialEffectsEvent;
import com.alterel.xcamera.util.CameraUtil;

/**
 * Video editor for a clip recorded by the camera.
 */
public class VideoEditorActivity2 extends Activity {

    public static void launch(Activity activity, CameraUtil cameraUtil, int from, int orientation,
                              SpecialEffectsEvent.EffectParams effectsData) {
        Intent intent = new Intent(activity, VideoEditorActivity2.class);
        intent.putExtra("para_recordParameter", cameraUtil);
        intent.putExtra("para_from", from);
        intent.putExtra("para_rotation", orientation);
        intent.putExtra("param_special_effects_data", effectsData);
        activity.startActivity(intent);
    }
}
