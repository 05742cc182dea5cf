/*
 * MediaSoundController owns every player: the muted video player drawn on the SurfaceView, the
 * clip's own sound and the background music. The two picker rows and the original-sound box change
 * the controller's state and clear savedPath, which holds the last finished export. While
 * exporting is set, picks and button clicks are ignored and playback stays paused;
 * onExportFinished clears it, restarts playback unless the screen is paused, then saves or shares.
 * paused follows onPause and onResume so an export ending in the background does not restart
 * sound.
 */
package com.alterel.xcamera.ui.activity;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alterel.mastercamera.R;
import com.alterel.xcamera.analytics.event.SpecialEffectsEvent;
import com.alterel.xcamera.ui.VideoWatermarkRecorder;
import com.alterel.xcamera.ui.model.MusicItem;
import com.alterel.xcamera.ui.model.WatermarkInfo;
import com.alterel.xcamera.ui.view.AlphaBtn;
import com.alterel.xcamera.ui.widget.MusicItemView;
import com.alterel.xcamera.ui.widget.PicEditSaveButton;
import com.alterel.xcamera.util.AppDirs;
import com.alterel.xcamera.util.CameraUtil;
import com.alterel.xcamera.util2.DensityUtil2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.Rotation;

/**
 * Video editor for a clip recorded by the camera: the clip loops with its own sound, which can be
 * turned off, under a background music and a watermark picked from their rows. Save renders the
 * watermark into a new mp4 (VideoWatermarkRecorder), puts the sound under it
 * (MediaSoundController.applyEffect) and adds the result to the MediaStore; share does the same,
 * then offers the file to other apps.
 */
public class VideoEditorActivity2 extends BaseCameraActivity implements View.OnClickListener {

    /**
     * Parcelable parameters from launch; their path, width and height drive the preview size and
     * the export.
     */
    private CameraUtil recordParams;
    /**
     * Built from para_rotation and handed to VideoWatermarkRecorder.
     */
    private Rotation rotation;
    /**
     * May be null; when present it is filled with the chosen music and watermark and reported at
     * export start.
     */
    private SpecialEffectsEvent.EffectParams effectsData;
    private MediaSoundController soundController;
    private SurfaceView surfaceView;
    private PicEditSaveButton saveBtn;
    private AlphaBtn closeBtn;
    private AlphaBtn shareBtn;
    private CheckBox originSoundBox;
    private final List<MusicItemView> musicViews = new ArrayList<>();
    private final List<ImageView> watermarkViews = new ArrayList<>();
    private List<WatermarkInfo> watermarks;
    private MusicItem selectedMusic;
    private WatermarkInfo selectedWatermark;
    /**
     * True from startExport until onExportFinished; blocks clicks, picks and surface-driven
     * restarts.
     */
    private boolean exporting = false;
    /**
     * Path of the last finished export; any edit clears it so share makes a fresh file.
     */
    private String savedPath;
    /**
     * Makes sure prepareAsync is called once; later surfaces only restart the prepared player.
     */
    private boolean videoPrepareRequested = false;
    /**
     * Set in onPause and cleared in onResume; an export that ends while paused leaves playback
     * stopped.
     */
    private boolean paused = false;

    /**
     * Each extra is read back in onCreate by the same key; the orientation goes through
     * Rotation.fromInt.
     */
    public static void launch(Activity activity, CameraUtil cameraUtil, int from, int orientation,
                              SpecialEffectsEvent.EffectParams effectsData) {
        Intent intent = new Intent(activity, VideoEditorActivity2.class);
        intent.putExtra("para_recordParameter", cameraUtil);
        intent.putExtra("para_from", from);
        intent.putExtra("para_rotation", orientation);
        intent.putExtra("param_special_effects_data", effectsData);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        recordParams = getIntent().getParcelableExtra("para_recordParameter");
        // Leaves before any layout or field is set, which is why onResume, onPause and onDestroy
        // null-check soundController.
        if (recordParams == null || recordParams.getPath() == null || !new File(recordParams.getPath()).exists()) {
            finish();
            return;
        }
        // Defaults to 0 when the extra is absent.
        rotation = Rotation.fromInt(getIntent().getIntExtra("para_rotation", 0));
        effectsData = getIntent().getParcelableExtra("param_special_effects_data");
        setContentView(R.layout.activity_video_editor);

        surfaceView = (SurfaceView) findViewById(R.id.video_editor_surface);
        saveBtn = (PicEditSaveButton) findViewById(R.id.video_editor_save);
        closeBtn = (AlphaBtn) findViewById(R.id.video_editor_close);
        shareBtn = (AlphaBtn) findViewById(R.id.video_editor_share);
        originSoundBox = (CheckBox) findViewById(R.id.video_editor_origin_sound);
        saveBtn.setOnClickListener(this);
        closeBtn.setOnClickListener(this);
        shareBtn.setOnClickListener(this);

        // The preview keeps the clip's shape at the screen's width.
        ViewGroup.LayoutParams params = surfaceView.getLayoutParams();
        // Integer math keeps the clip's aspect: a 720x1280 clip on a 1080 px wide screen gives
        // 1080 * 1280 / 720 = 1920 px. A width of 0 throws an ArithmeticException.
        params.height = DensityUtil2.getScreenWidth() * recordParams.getHeight() / recordParams.getWidth();
        surfaceView.setLayoutParams(params);

        // Created before setupVideo and the pickers, which all call into it.
        soundController = new MediaSoundController(this, recordParams.getPath());
        setupVideo();
        originSoundBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Any change to the sound makes the last export out of date.
                savedPath = null;
                if (isChecked) {
                    soundController.unmuteEffect();
                } else {
                    soundController.muteEffect();
                }
            }
        });
        bindMusic((LinearLayout) findViewById(R.id.video_editor_music_list));
        bindWatermarks((LinearLayout) findViewById(R.id.video_editor_watermark_list));
    }

    /**
     * The video player plays the picture only; the clip's sound comes from the controller's
     * effect player, so it can be muted alone. Both loop.
     */
    private void setupVideo() {
        soundController.setVideoSource(recordParams.getPath(), new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setVolume(0, 0);
                soundController.startVideo();
            }
        });
        // Completion calls replayVideo, and each finished seek starts the video again; together
        // they keep the clip looping.
        soundController.setVideoListeners(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                soundController.replayVideo();
            }
        }, new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                soundController.startVideo();
            }
        });
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                MediaPlayer player = soundController.getVideoPlayer();
                if (player != null) {
                    player.setDisplay(holder);
                    // The first surface starts preparation, and onPrepared then plays; a surface
                    // created again later only restarts the prepared player, unless an export is
                    // running.
                    if (!videoPrepareRequested) {
                        videoPrepareRequested = true;
                        player.prepareAsync();
                    } else if (!exporting) {
                        soundController.startVideo();
                    }
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Losing the surface pauses only the picture; the sound is paused in onPause.
                soundController.pauseVideo();
            }
        });
    }

    /** One row of all music groups; the index-0 item means no music and is selected first. */
    private void bindMusic(LinearLayout list) {
        SparseArray<List<MusicItem>> groups = soundController.loadMusicGroups();
        for (int g = 0; g < groups.size(); g++) {
            for (final MusicItem item : groups.valueAt(g)) {
                final MusicItemView view = new MusicItemView(this);
                view.setIsNull(item.getIndex() == 0);
                // Drops the last extension for display: "rain.mp3" shows as "rain", "a.b.mp3" as
                // "a.b", and a name without a dot stays as it is.
                view.setText(item.getName().replaceFirst("\\.[^.]*$", ""));
                if (item.getIndex() != 0) {
                    view.setImg(item.getCoverResId());
                }
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectMusic(item, view);
                    }
                });
                musicViews.add(view);
                list.addView(view);
                // selectMusic sets selectedMusic, so only the first index-0 item met across all
                // groups is picked automatically.
                if (item.getIndex() == 0 && selectedMusic == null) {
                    selectMusic(item, view);
                }
                // Real music items start deselected; the none item keeps the mark selectMusic gave
                // it.
                if (item.getIndex() != 0) {
                    view.deselect();
                }
            }
        }
    }

    private void selectMusic(MusicItem item, MusicItemView selected) {
        // Ignored during export because the sound is mixed from the controller's state after the
        // video is recorded.
        if (exporting) {
            return;
        }
        for (MusicItemView view : musicViews) {
            view.deselect();
        }
        selected.select();
        selectedMusic = item;
        savedPath = null;
        // Index 0 stops and clears the music; any other item sets its path and prepares it, and a
        // failed prepare is only printed.
        if (item.getIndex() == 0) {
            soundController.stopBgm();
            soundController.setBgmPath(null);
        } else {
            soundController.setBgmPath(item.getPath());
            try {
                soundController.prepareBgm();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** One icon per watermark; the first (id 0) means none and is selected first. */
    private void bindWatermarks(LinearLayout list) {
        // The list must not be empty, since selectWatermark(0) below reads its first entry.
        watermarks = soundController.getEffectItems();
        // Each icon is a 56 dp square.
        int size = DensityUtil2.dpToPx(56.0f);
        for (int i = 0; i < watermarks.size(); i++) {
            final int position = i;
            ImageView view = new ImageView(this);
            view.setLayoutParams(new LinearLayout.LayoutParams(size, size));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectWatermark(position);
                }
            });
            watermarkViews.add(view);
            list.addView(view);
        }
        selectWatermark(0);
    }

    private void selectWatermark(int position) {
        if (exporting) {
            return;
        }
        for (int i = 0; i < watermarks.size(); i++) {
            WatermarkInfo info = watermarks.get(i);
            // The selected flag on each WatermarkInfo picks its icon; only the entry at position
            // ends up marked.
            info.selected = i == position;
            watermarkViews.get(i).setImageResource(info.selected ? info.selectedRes : info.normalRes);
        }
        selectedWatermark = watermarks.get(position);
        savedPath = null;
    }

    @Override
    public void onClick(View v) {
        // Every button, close included, is ignored while an export runs.
        if (exporting) {
            return;
        }
        switch (v.getId()) {
            case R.id.video_editor_close:
                finish();
                break;
            case R.id.video_editor_save:
                // The save mode is read back in onExportFinished to choose between the saved toast
                // and sharing.
                soundController.setSaveMode(MediaSoundController.SaveMode.NORMAL_SAVE);
                startExport(2);
                break;
            case R.id.video_editor_share:
                // A saved export is shared as it is; otherwise it is made first.
                if (savedPath != null && new File(savedPath).exists()) {
                    soundController.shareFile(savedPath);
                } else {
                    soundController.setSaveMode(MediaSoundController.SaveMode.SHARE_SAVE);
                    startExport(3);
                }
                break;
        }
    }

    /**
     * action is the report's scene: 2 save, 3 share.
     */
    private void startExport(int action) {
        // Set first so clicks and picks arriving during setup are ignored, and savedPath is
        // cleared so a failed export leaves nothing to share.
        exporting = true;
        savedPath = null;
        saveBtn.startRotation();
        // Both sound and picture are paused before recording starts.
        soundController.pauseAll();
        soundController.pauseVideo();
        if (effectsData != null) {
            // Music id and watermark name are reported as empty strings when nothing is selected;
            // action 2 or 3 tells save from share.
            effectsData.musicId = selectedMusic != null ? String.valueOf(selectedMusic.getId()) : "";
            effectsData.watermarkId = selectedWatermark != null ? selectedWatermark.name : "";
            SpecialEffectsEvent.reportSpecialEffects(2, action, effectsData);
        }
        // A new parameter set with only the clip's size and path; the other fields are 0 or null.
        CameraUtil exportParams = new CameraUtil(recordParams.getWidth(), recordParams.getHeight(),
                0, null, null, recordParams.getPath());
        VideoWatermarkRecorder recorder = new VideoWatermarkRecorder(getApplicationContext(), rotation, exportParams, true);
        // Id 0 means no watermark, so the recorder is given none.
        if (selectedWatermark != null && selectedWatermark.id != 0) {
            recorder.setWatermarkInfo(selectedWatermark);
        }
        recorder.setProgressListener(new VideoWatermarkRecorder.ProgressListener() {
            @Override
            public void onStopped() {
                onExportFinished(null);
            }

            @Override
            public void onSaved(final String videoSavePath, int videoWidth, int videoHeight) {
                // Mixing runs on its own thread; the UI is touched only through runOnUiThread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final String outPath = AppDirs.getExternalVideoPath();
                        soundController.setFilePath(videoSavePath);
                        // The original-sound choice is taken from the box at this moment and
                        // passed as 1 or 0.
                        soundController.applyEffect(outPath, 0, originSoundBox.isChecked() ? 1 : 0);
                        // The intermediate recording is deleted whether or not mixing produced the
                        // output.
                        new File(videoSavePath).delete();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Success is judged only by the output file existing.
                                onExportFinished(outPath != null && new File(outPath).exists() ? outPath : null);
                            }
                        });
                    }
                }).start();
            }

            @Override
            public void onCancelled() {
                onExportFinished(null);
            }
        });
        recorder.start();
    }

    private void onExportFinished(String path) {
        exporting = false;
        saveBtn.finishRotation();
        // While paused, nothing restarts here; onResume restarts the sound and the surface
        // callback restarts the picture.
        if (!paused) {
            soundController.startPlayback();
            soundController.startVideo();
        }
        if (path == null) {
            Toast.makeText(this, R.string.video_editor_save_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        // Kept so a later share reuses this file until an edit clears it.
        savedPath = path;
        addToMediaStore(path);
        // The mode set by whichever button started this export.
        if (soundController.getSaveMode() == MediaSoundController.SaveMode.SHARE_SAVE) {
            soundController.shareFile(path);
        } else {
            Toast.makeText(this, R.string.video_editor_saved, Toast.LENGTH_SHORT).show();
        }
    }

    private void addToMediaStore(String path) {
        File file = new File(path);
        ContentValues values = new ContentValues();
        // Inserts a MediaStore row for the file, then also asks the media scanner to index it.
        values.put(MediaStore.Video.Media.DATA, path);
        values.put(MediaStore.Video.Media.TITLE, file.getName());
        values.put(MediaStore.Video.Media.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.SIZE, file.length());
        getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        MediaScannerConnection.scanFile(getApplicationContext(), new String[]{path}, new String[]{"video/mp4"}, null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        // During an export the players stay paused; onExportFinished restarts them.
        if (soundController != null && !exporting) {
            soundController.setStopped(false);
            soundController.startPlayback();
        }
    }

    @Override
    protected void onPause() {
        // Set before pausing so an export that finishes afterwards does not restart playback.
        paused = true;
        if (soundController != null) {
            soundController.setStopped(true);
            soundController.pauseAll();
            soundController.pauseVideo();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (soundController != null) {
            // Null only when onCreate left early for a missing clip.
            soundController.releaseAll();
        }
        super.onDestroy();
    }
}
