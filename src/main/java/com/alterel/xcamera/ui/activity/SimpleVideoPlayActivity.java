/*
 * Plays a recorded video file in a loop and lets the user share it or close the screen. onCreate
 * checks the path extra, then initPlayer wires a hidden MediaController and listeners that restart
 * on completion and finish on error. Sharing opens the system chooser, or, when timeline targets
 * exist, a ShareDialog whose pick goes through handleShareTarget. handleShareTarget launches the
 * chosen app and may schedule a guide through the main-looper handler. shareTarget is the state
 * shared by the dialog, handleShareTarget and the handler's guide message.
 */
package com.alterel.xcamera.ui.activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.alterel.mastercamera.R;
import com.alterel.xcamera.analytics.event.EditPageVideoReport;
import com.alterel.xcamera.config.ConfigStore;
import com.alterel.xcamera.share.QqShareHelper;
import com.alterel.xcamera.share.ShareTargets;
import com.alterel.xcamera.share.WeChatShareHelper;
import com.alterel.xcamera.share.WeiboShareHelper;
import com.alterel.xcamera.ui.dialog.LoadingDialog;
import com.alterel.xcamera.ui.dialog.ShareDialog;
import com.alterel.xcamera.ui.view.AlphaBtn;

import java.io.File;

public class SimpleVideoPlayActivity extends BaseCameraActivity implements View.OnClickListener {

    private MediaController mediaController;
    private VideoView videoView;
    private String videoPath;
    private AlphaBtn shareButton;
    private AlphaBtn closeButton;
    private LoadingDialog loadingDialog;
    /**
     * -1 matches no case, so handleShareTarget and openGuide do nothing until a target is picked.
     */
    private int shareTarget = -1;
    private ShareDialog sharePicker;
    /**
     * Bound to the main looper, so every case runs on the UI thread. Message 1 dismisses the
     * loading dialog and handles the chosen target, 2 opens the guide for shareTarget, and 4
     * dismisses the dialog and opens the system chooser.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        // Any exception from dismiss is caught and logged, so the share step after
                        // it still runs.
                        try {
                            loadingDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    handleShareTarget();
                    break;
                }

                case 2: {
                    openGuide(shareTarget);
                    break;
                }

                case 4: {
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        try {
                            loadingDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    shareVideo(videoPath);
                    break;
                }
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_video_play);

        // hasValidPath also stores videoPath, which the player setup and onResume use.
        if (!hasValidPath()) {
            Toast.makeText(getApplicationContext(), "未知错误", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        initPlayer();
        bindClickListeners();
        new EditPageVideoReport().reportEditVideoAction((byte) 1, (byte) 2, (byte) 1);
    }

    /**
     * True only when the intent carries a path extra that names an existing file.
     */
    private boolean hasValidPath() {
        Intent intent = getIntent();
        if (intent != null) {
            videoPath = intent.getStringExtra("path");
            if (videoPath != null && new File(videoPath).exists()) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onResume() {

        super.onResume();
        // Checks the file again each time the screen returns and closes the screen if the video is
        // gone.
        if (!new File(videoPath).exists()) {
            finish();
            Toast.makeText(getApplicationContext(), "文件丢失", Toast.LENGTH_SHORT).show();
            return;
        }
        if (videoView != null) {
            videoView.resume();
        }
    }

    private void initPlayer() {
        shareButton = (AlphaBtn) findViewById(R.id.simple_video_play_share_iv);
        closeButton = (AlphaBtn) findViewById(R.id.simple_video_play_close);
        videoView = (VideoView) findViewById(R.id.simple_video_play_video);

        mediaController = new MediaController(this);
        // The controller is attached but hidden, so no playback controls appear.
        mediaController.setVisibility(View.GONE);
        videoView.setMediaController(mediaController);
        videoView.setVideoPath(videoPath);
        mediaController.setMediaPlayer(videoView);
        videoView.requestFocus();
        videoView.start();
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Starts playback once the player is prepared and loops the clip.
                mp.start();
                mp.setLooping(true);
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Reloads the same path and restarts it when playback completes.
                videoView.setVideoPath(videoPath);
                videoView.start();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer player, int arg1, int arg2) {
                Toast.makeText(getApplicationContext(), "格式错误", Toast.LENGTH_SHORT).show();
                finish();
                // Returning true reports the error as handled.
                return true;
            }
        });
    }

    private void bindClickListeners() {
        shareButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.simple_video_play_share_iv:
                // With at least one timeline share target a picker is shown; otherwise the system
                // chooser opens directly. Action 3 is reported either way.
                if (ShareTargets.getTimelineShareTargets().size() > 0) {
                    showShareDialog();
                } else {
                    shareVideo(videoPath);
                }
                new EditPageVideoReport().reportEditVideoAction((byte) 1, (byte) 2, (byte) 3);
                break;
            // Reports action 9, then closes the screen.
            case R.id.simple_video_play_close: {
                new EditPageVideoReport().reportEditVideoAction((byte) 1, (byte) 2, (byte) 9);
                finish();
            }
            default:
                break;
        }
    }

    public void shareVideo(String path) {
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shareIntent.setType("video/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + path));
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Master相机");
        startActivity(Intent.createChooser(shareIntent, "来自Master相机"));
    }

    public void showShareDialog() {
        // The picker is built once, with the target list at that moment, and reused on later taps.
        if (sharePicker == null) {
            sharePicker = new ShareDialog(this);
            sharePicker.setTargets(ShareTargets.getTimelineShareTargets());
            sharePicker.setOnShareItemClickListener(new ShareDialog.OnShareItemClickListener() {
                @Override
                public void onClick(ShareTargets.ShareTarget target) {
                    shareTarget = target.targetType;
                    handleShareTarget();
                }
            });
        }
        sharePicker.show();
    }

    /**
     * Launches the app for the picked target and, if ConfigStore enables that target's guide,
     * posts message 2 after 600 ms so openGuide runs. Example: target 2 launches Weibo and then
     * calls openGuide(2), which starts the guide with type 4.
     */
    private void handleShareTarget() {
        switch (shareTarget) {
            case 4: {
                WeChatShareHelper.launchWeChat(this);
                if (ConfigStore.isShowGuideVideoWeixinTimeline()) {
                    handler.sendEmptyMessageDelayed(2, 600);
                }
                break;
            }
            case 2: {
                WeiboShareHelper.launchWeibo(this);
                if (ConfigStore.isShowGuideVideoSinaWeibo()) {
                    handler.sendEmptyMessageDelayed(2, 600);
                }
                break;
            }
            case 5: {
                QqShareHelper.launchQq(this);
                if (ConfigStore.isShowGuideVideoQqZone()) {
                    handler.sendEmptyMessageDelayed(2, 600);
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onPause() {

        super.onPause();
        // canPause guards the pause; onResume resumes the same view.
        if (videoView != null && videoView.canPause()) {
            videoView.pause();
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // Playback is stopped only if the video is still playing when the activity is destroyed.
        if (videoView != null && videoView.isPlaying()) {
            videoView.stopPlayback();
            if (videoView.canPause()) {
                videoView.pause();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Result code 2 is set before the default Back finishes the activity.
        setResult(2);
        super.onBackPressed();
    }

    /**
     * Maps a share target to a guide type: 2 to 4, 5 to 2 and 4 to 1; any other value opens
     * nothing.
     */
    public void openGuide(int target) {
        switch (target) {
            case 2: {
                GuideShareActivity.startGuide(getApplicationContext(), 4,false);
                break;
            }
            case 5: {
                GuideShareActivity.startGuide(getApplicationContext(), 2,false);
                break;
            }
            case 4: {
                GuideShareActivity.startGuide(getApplicationContext(), 1,false);
                break;
            }
            default:
                break;
        }
    }
}
