package com.alterel.xcamera.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alterel.mastercamera.R;
import com.alterel.xcamera.config.ConfigStore;

/**
 * Translucent guide shown over the app a file was shared to, telling where to pick the saved
 * file. Types: 1 WeChat timeline, 2 Qzone video, 3 Qzone picture, 4 Weibo. Each guide is shown
 * once: starting it turns its ConfigStore switch off. A tap closes it.
 */
public class GuideShareActivity extends Activity implements View.OnClickListener {

    private static final String EXTRA_TYPE = "guide_type";
    private static final String EXTRA_GIF = "guide_gif";

    /**
     * gif is true when the shared file is an animated emoji rather than a video.
     */
    public static void startGuide(Context context, int type, boolean gif) {
        switch (type) {
            case 1:
                ConfigStore.setShowGuideVideoWeixinTimeline(false);
                break;
            case 2:
                ConfigStore.setShowGuideVideoQqZone(false);
                break;
            case 3:
                ConfigStore.setShowGuidePictureQqZone(false);
                break;
            case 4:
                ConfigStore.setShowGuideVideoSinaWeibo(false);
                break;
            default:
                return;
        }
        Intent intent = new Intent(context, GuideShareActivity.class);
        intent.putExtra(EXTRA_TYPE, type);
        intent.putExtra(EXTRA_GIF, gif);
        // Often started from the application context, which needs a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide_share);
        int type = getIntent().getIntExtra(EXTRA_TYPE, 3);
        boolean gif = getIntent().getBooleanExtra(EXTRA_GIF, false);
        String file = getString(type == 3 ? R.string.guide_share_picture : gif ? R.string.guide_share_gif : R.string.guide_share_video);
        int textId;
        switch (type) {
            case 1:
                textId = R.string.guide_share_weixin_timeline;
                break;
            case 4:
                textId = R.string.guide_share_weibo;
                break;
            default:
                textId = R.string.guide_share_qq_zone;
                break;
        }
        TextView textView = (TextView) findViewById(R.id.guide_share_text);
        textView.setText(getString(textId, file));
        findViewById(R.id.guide_share_layout).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        finish();
    }
}
