/*
 * Plays the audio for an editing screen through three MediaPlayer instances: one for the source
 * sound file, one for optional background music, and one for a video whose source and listeners
 * the caller supplies. The constructor prepares the source-sound player at once and creates the
 * background player without a data source, which prepareBgm later loads from bgmPath. Shared flags
 * stopped, autoPlayEnabled and suppressAutoStart gate the listeners, so a finished track seeks to
 * zero and the seek-complete callback starts it again, looping until stopped is set. releaseAll
 * ends the life of all three players. It also builds the music catalogue from assets and starts
 * share and guide screens.
 */
package com.alterel.xcamera.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.alterel.xcamera.ui.model.MusicItem;
import com.alterel.xcamera.ui.model.WatermarkInfo;
import com.alterel.xcamera.util.EmojiSaver;
import com.alterel.xcamera.util.PhotoTask;
import com.alterel.xcamera.util2.AssetUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MediaSoundController {

    /**
     * Passed as the first argument to EmojiSaver.applyEffect; set only through setFilePath.
     */
    private String filePath;
    /**
     * The source sound path given to the constructor, loaded into effectPlayer and also passed to
     * EmojiSaver.applyEffect.
     */
    private String soundFilePath;

    private MediaPlayer effectPlayer;
    private MediaPlayer bgmPlayer;
    private MediaPlayer videoPlayer;
    private PhotoTask editorHelper;

    /**
     * Null means no background music: startPlayback skips bgmPlayer, togglePlayback skips it when
     * null or empty, and prepareBgm starts the current player instead of loading a new file.
     */
    private String bgmPath = null;

    private Context context;

    /**
     * Mirrors the last volume set by muteEffect or unmuteEffect; it does not change when
     * effectPlayer is null.
     */
    private boolean effectMuted = false;

    /**
     * When true, both seek-complete listeners leave their player paused instead of restarting it
     * after a seek.
     */
    private boolean suppressAutoStart = false;

    private final Object lock = new Object();

    /**
     * Second gate on the seek-complete restart; turning it off stops the loop after the next
     * completion, since completion only seeks.
     */
    private boolean autoPlayEnabled = true;

    /**
     * True only until EmojiSaver.applyEffect returns; isProcessing reads it.
     */
    private boolean processing = false;

    private SaveMode saveMode = SaveMode.NORMAL_SAVE;

    /**
     * Checked by the prepared, seek-complete and completion listeners; once true, no listener
     * starts or rewinds a player.
     */
    private boolean stopped = false;

    /**
     * Passes the three stored paths plus originStatus and path to EmojiSaver.applyEffect; needBlur
     * is accepted but the call gets only the other values.
     */
    public void applyEffect(String path, int needBlur, int originStatus) {
        processing = true;
        EmojiSaver.applyEffect(filePath, soundFilePath, bgmPath, originStatus, path);
        processing = false;
    }

    public boolean isProcessing() {
        return processing;
    }

    private boolean disabled = false;

    public enum SaveMode {
        NORMAL_SAVE, SHARE_SAVE, GIF_SAVE
    }

    public static class SaveOptions {
        public String label = null;

        public int width = 0;

        public int height = 0;

        public int quality = 0;

        public String format = null;
    }

    /**
     * Because stopped starts false, the source sound begins playing as soon as its prepared
     * callback runs after construction.
     */
    public MediaSoundController(Context context, String srcVideoPath) {
        this.context = context;
        this.soundFilePath = srcVideoPath;
        initEffectPlayer(srcVideoPath);
        initBgmPlayer();
    }

    /**
     * Background music starts only when a path has been set; the source sound starts whenever its
     * player exists.
     */
    public void startPlayback() {
        if (effectPlayer != null)
            effectPlayer.start();
        if (bgmPlayer != null && bgmPath != null)
            bgmPlayer.start();
    }

    /**
     * Starts copying the music assets on a separate thread and parses the config from the APK
     * assets without waiting for it, so item paths point into files/music before the copy may have
     * finished. Items with index 0 get id 0; others take consecutive ids shared across all groups,
     * e.g. group 0 [a index 1, b index 0] and group 1 [c index 2] give a=1, b=0, c=2. On a parse
     * error the groups filled so far are returned.
     */
    public SparseArray<List<MusicItem>> loadMusicGroups() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                copyMusicAssets(context);
            }
        }).start();
        SparseArray<List<MusicItem>> result = new SparseArray<>();
        try {
            String content = AssetUtil.readAssetText(context, "music/config.json");
            JSONObject reader = (JSONObject) new JSONTokener(content).nextValue();
            JSONArray groupList = reader.getJSONArray("group");
            // One counter for the whole catalogue, not reset per group, so ids stay unique across
            // groups.
            int musicId = 1;
            for (int groupIndex = 0; groupIndex < groupList.length(); groupIndex++) {

                String groupName = groupList.getJSONObject(groupIndex).getString("name");
                JSONArray itemList = groupList.getJSONObject(groupIndex).getJSONArray("music");

                List<MusicItem> musicItems = new ArrayList<>();
                for (int itemIndex = 0; itemIndex < itemList.length(); itemIndex++) {
                    String musicName = itemList.getJSONObject(itemIndex).getString("name");
                    int isLevel = itemList.getJSONObject(itemIndex).getInt("index");
                    String coverName = itemList.getJSONObject(itemIndex).getString("cover");

                    MusicItem musicItem = new MusicItem();
                    if (isLevel != 0) {
                        musicItem.setId(musicId++);
                    } else {
                        musicItem.setId(0);
                    }
                    musicItem.setIndex(isLevel);
                    musicItem.setName(musicName);
                    musicItem.setPath(context.getFilesDir() + "/" + "music" + "/" + musicName);
                    musicItem.setState(0);
                    // The cover is looked up by drawable name; a name with no matching drawable
                    // gives resource id 0 from getIdentifier.
                    musicItem.setCoverResId(jp.co.cyberagent.app.context.AppContextHolder.context.getResources().getIdentifier(coverName, "drawable", "com.alterel.mastercamera"));
                    musicItem.setColor(Color.parseColor("#80FFFFFF"));
                    musicItem.setGroupName(groupName);
                    musicItems.add(musicItem);
                }
                // Groups are keyed by their position in the config array.
                result.put(groupIndex, musicItems);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public void setAutoPlayEnabled(boolean enable) {
        autoPlayEnabled = enable;
    }

    public List<WatermarkInfo> getEffectItems() {
        return WatermarkCache.getWatermarkItems();
    }

    private void copyMusicAssets(Context context) {
        //config.json存在，该music下的文件应该都存在
        File file = new File(context.getFilesDir() + "/" + "music" + "/" + "config.json");
        if (!file.exists()) {
            // Fills files/music, the directory loadMusicGroups uses for every item path.
            AssetUtil.copyAssetDir(context, "music", context.getFilesDir() + "/" + "music");
        }
    }

    private void initEffectPlayer(String srcVideoPath) {
        if (effectPlayer == null) {
            effectPlayer = new MediaPlayer();
            effectPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            // Together with the completion and seek-complete listeners below this makes the source
            // sound loop: completion seeks to 0, the finished seek starts it again.
            effectPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {

                    if(!stopped) mp.start();
                }
            });

            effectPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mp) {
                    if (!suppressAutoStart) {
                        if (autoPlayEnabled && (!stopped)) {
                            mp.start();
                        }
                    }
                }
            });

            effectPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if(!stopped) mp.seekTo(0);
                }
            });

            // A missing file is turned into an exception so it is only logged; the player is then
            // left without a prepared source and start calls on it fail inside MediaPlayer.
            try {
                if (!new File(srcVideoPath).exists())
                    throw new FileNotFoundException("origin sound file not exist " + srcVideoPath);
                effectPlayer.setDataSource(srcVideoPath);
                effectPlayer.prepare();
            } catch (Exception err) {
                err.printStackTrace();
            }
        }
    }

    private void initBgmPlayer() {
        if (bgmPlayer == null) {
            bgmPlayer = new MediaPlayer();

            bgmPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mp) {
                    if (!suppressAutoStart) {
                        if (autoPlayEnabled && (!stopped)) {
                            mp.start();
                        }
                    }
                }
            });

            // Instead of starting directly, preparation seeks to 0 and lets the seek-complete
            // listener start playback, so a freshly loaded track obeys autoPlayEnabled and
            // suppressAutoStart.
            bgmPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.seekTo(0);
                }
            });

            bgmPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if(!stopped) mp.seekTo(0);
                }
            });
        }
    }

    public void muteEffect() {
        if (effectPlayer != null) {
            // Volume zero keeps the player running silently, so playback position stays in step
            // with the background track.
            effectPlayer.setVolume(0, 0);
            effectMuted = true;
        }
    }

    public void unmuteEffect() {
        if (effectPlayer != null) {
            effectPlayer.setVolume(1.0f, 1.0f);
            effectMuted = false;
        }
    }

    public void stopBgm() {
        if (bgmPlayer != null && bgmPlayer.isPlaying()) {
            bgmPlayer.stop();
        }
    }

    /**
     * Throws before touching the player when the file is missing, so the current track keeps its
     * state. reset() is needed because MediaPlayer accepts setDataSource only in its idle state;
     * prepare() then fires the prepared listener, which seeks and so starts the new track.
     */
    public void prepareBgm() throws IOException {
        if (bgmPlayer != null) {
            if (bgmPath != null) {

                if (!new File(bgmPath).exists())
                    throw new FileNotFoundException("background music file not exist " + bgmPath);

                if (bgmPlayer.isPlaying()) {
                    bgmPlayer.pause();
                }

                bgmPlayer.reset();
                bgmPlayer.setDataSource(bgmPath);
                bgmPlayer.prepare();
            } else {
                bgmPlayer.start();
            }
        }
    }

    private void pauseEffect() {
        if (effectPlayer != null && effectPlayer.isPlaying()) {
            effectPlayer.pause();
        }
    }

    private void pauseBgm() {
        if (bgmPlayer != null && bgmPlayer.isPlaying()) {
            bgmPlayer.pause();
        }
    }

    public void setStopped(boolean stopped) { this.stopped = stopped; }

    /**
     * Each player is stopped if playing, reset, then released; the fields keep their references,
     * so no player method should be called after this.
     */
    public void releaseAll() {
        if (effectPlayer != null) {
            if (effectPlayer.isPlaying())
                effectPlayer.stop();
            effectPlayer.reset();
            effectPlayer.release();
        }

        if (videoPlayer != null) {
            if (videoPlayer.isPlaying())
                videoPlayer.stop();
            videoPlayer.reset();
            videoPlayer.release();
        }

        if (bgmPlayer != null) {
            if (bgmPlayer.isPlaying())
                bgmPlayer.stop();
            bgmPlayer.reset();
            bgmPlayer.release();
        }
    }

    /**
     * Only rewinds; whether the video starts again depends on the seek-complete listener given to
     * setVideoListeners.
     */
    public void replayVideo() {
        if (videoPlayer != null) {
            Log.d("xCamera", "replay video");
            if (videoPlayer.isPlaying()) {
                videoPlayer.pause();
            }
            videoPlayer.seekTo(0);
        }
    }

    public void startVideo() {
        if (videoPlayer != null) {
            videoPlayer.start();
        }
    }

    /**
     * Never pauses: a playing track is rewound and restarted by its seek-complete listener, a
     * stopped one is started.
     */
    public void togglePlayback() {
        toggleEffectPlayback();

        // TextUtils.isEmpty treats both null and an empty path as no background music.
        if (!TextUtils.isEmpty(bgmPath) && bgmPlayer != null) {
            if (bgmPlayer.isPlaying()) {
                bgmPlayer.seekTo(0);
            } else {
                bgmPlayer.start();
            }
        }
    }

    public void toggleEffectPlayback() {
        if (effectPlayer != null) {
            if (effectPlayer.isPlaying()) {
                effectPlayer.seekTo(0);
            } else {
                effectPlayer.start();
            }
        }
    }

    public void playEffect() {
        if (effectPlayer != null) {
            effectPlayer.start();
        }
    }

    public void playBgm() {
        if (bgmPlayer != null) {
            bgmPlayer.start();
        }
    }

    public void setFilePath(String value) {
        filePath = value;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setBgmPath(String filePath) { this.bgmPath = filePath; }

    public String getBgmPath() { return bgmPath; }

    public void pauseVideo() {
        if (videoPlayer != null) {
            if (videoPlayer.isPlaying()) {
                videoPlayer.pause();
            }
        }
    }

    public void pauseAll() {
        pauseEffect();
        pauseBgm();
    }

    public SaveMode getSaveMode() {
        return saveMode;
    }

    public void setSaveMode(SaveMode mode) {
        saveMode = mode;
    }

    public boolean isSuppressAutoStart() {
        return suppressAutoStart;
    }

    public void shareFile(String filePath) {
        Intent share = new Intent(Intent.ACTION_SEND);
        // Needed so startActivity works when context is not an Activity.
        share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        share.setType("video/*");
        share.putExtra(Intent.EXTRA_STREAM,Uri.parse("file://" + filePath));
        share.putExtra(Intent.EXTRA_SUBJECT, "Master相机");
        context.startActivity(Intent.createChooser(share, "来自Master相机"));
    }

    /**
     * Maps action flags 2, 4 and 5 to guide types 4, 1 and 2; any other flag does nothing.
     */
    public void openGuideShare(int actionFlag) {
        switch (actionFlag) {
            case 2:
                GuideShareActivity.startGuide(context, 4, false);
                break;
            case 4:
                GuideShareActivity.startGuide(context, 1, false);
                break;
            case 5:
                GuideShareActivity.startGuide(context, 2, false);
                break;
            default:
                break;
        }
    }

    public boolean isEffectMuted() {
        return effectMuted;
    }

    public MediaPlayer getVideoPlayer() {
        return videoPlayer;
    }

    /**
     * Creates the video player on first use and reuses it afterwards. It sets the source but does
     * not prepare it; the caller prepares it through getVideoPlayer, and preparedListener then
     * receives the callback. Errors are only logged.
     */
    public void setVideoSource(final String videoPath, MediaPlayer.OnPreparedListener preparedListener) {
        try {
            if (videoPlayer == null) {
                videoPlayer = new MediaPlayer();
            }
            videoPlayer.setOnPreparedListener(preparedListener);
            videoPlayer.setDataSource(videoPath);
            videoPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Has no effect until setVideoSource has created the player, so it must be called after that.
     */
    public void setVideoListeners(MediaPlayer.OnCompletionListener completionListener,
          MediaPlayer.OnSeekCompleteListener seekCompleteListener) {
        if (videoPlayer != null) {
            videoPlayer.setOnCompletionListener(completionListener);
            videoPlayer.setOnSeekCompleteListener(seekCompleteListener);
        }
    }

    public PhotoTask getEditorHelper()
    {
        return editorHelper;
    }
}
