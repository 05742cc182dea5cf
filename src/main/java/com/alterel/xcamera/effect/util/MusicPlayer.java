/*
 * Plays one sound from either the app's assets or a file path, repeating it a set number of times.
 * playAsset or playFile records the source and loop count, creates a single MediaPlayer lazily,
 * and prepares it asynchronously. The prepared callback starts playback; the completion callback
 * either restarts it or stops and notifies the listener. Both callbacks share the stopped flag
 * with stop, pause and resume, so a stop or pause issued before preparation finishes keeps the
 * sound from starting.
 */
package com.alterel.xcamera.effect.util;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.text.TextUtils;

import com.alterel.xcamera.util2.IoUtils;
import com.alterel.xcamera.util2.Logger;

import java.io.IOException;

public class MusicPlayer {
    private int loopCount = 0;
    private int completedCount = 0;
    private String path = "";
    private MediaPlayer player;
    private PlaybackListener listener;
    private boolean stopped = false;
    private boolean fromAssets = false;

    public boolean isPlaying(){
        return (null != player ? player.isPlaying() : false);
    }

    /**
     * Creates the player and wires its callbacks only once. Later calls reuse the same player
     * until release clears it.
     */
    private void initPlayer(){
        if(null == player){
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    if(!stopped){
                        mp.start();
                    }
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if(!stopped){

                        // Example with loopCount 3: completions one and two restart the player,
                        // and the third stops it and reports 3 to the listener.
                        completedCount++;

                        // a loop count of 0 repeats forever
                        if(0 == loopCount){

                            player.start();

                        }else if(completedCount < loopCount){

                            player.start();

                        }else{

                            stop();

                            if(null != listener){
                                listener.onPlaybackFinished(MusicPlayer.this, loopCount);
                            }
                        }
                    }
                }
            });
        }
    }

    public void setListener(PlaybackListener listener) {
        this.listener = listener;
    }

    private void prepareSource(){

        initPlayer();

        if(fromAssets){

            // Reset returns the player to the idle state, so a new data source can be set even
            // when a previous sound was loaded.
            player.reset();
            AssetFileDescriptor fd = null;
            try {
                // Every "/mapping/" is rewritten to "mapping/" because asset paths are relative to
                // the assets root, with no leading slash.
                fd = jp.co.cyberagent.app.context.AppContextHolder.context.getAssets().openFd(path.replace("/mapping/", "mapping/"));
                // The descriptor is closed once setDataSource has returned, on both SDK branches,
                // before prepareAsync runs.
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());

                if (Build.VERSION.SDK_INT >= 19){
                    IoUtils.closeQuietly(fd);
                }else{
                    fd.close();
                }

                player.prepareAsync();
            } catch (IOException e) {
                e.printStackTrace();
                Logger.info("startFile Exception= " + e.toString());
                if (null != fd) {
                    try {
                        fd.close();
                    } catch (IOException ignored) {
                    }
                }
            }

        }else{

            try {

                player.reset();
                player.setDataSource(path);
                player.prepareAsync();

            }catch(IOException e){
                e.printStackTrace();
                Logger.info("startFile Exception= " + e.toString());
            }
        }
    }

    /**
     * Keeps the player object so a later play call can reset and reuse it.
     */
    public void stop(){
        if (player != null) {
            Logger.debug("Music onStop");
            stopped = true;
            player.stop();
        }
    }

    /**
     * After release, the next play call builds a fresh player through initPlayer.
     */
    public void release(){
        if (player != null) {
            Logger.debug("Music onDestroy");
            stopped = true;
            player.stop();
            player.release();
            player = null;
        }
    }

    public void resume() {
        if (player != null) {
            Logger.debug("MediaPlayer resume ,");
            stopped = false;
            player.start();
        }
    }

    public void pause() {
        // Setting stopped keeps a pending prepare from starting; the player is paused only while
        // sound is playing.
        stopped = true;
        if (isPlaying()) {
            Logger.debug("MediaPlayer pause ,");
            player.pause();
        }
    }

    /**
     * Resetting completedCount and stopped makes each new play count its loops from zero and undo
     * an earlier stop or pause.
     */
    private void configure(String path, int loopCount, boolean fromAssets){
        this.path = path;
        this.loopCount = loopCount;
        this.completedCount = 0;
        this.stopped = false;
        this.fromAssets = fromAssets;
    }

    public void playAsset(String path, int loopCount){
        // An empty path is ignored, and any current playback continues.
        if(TextUtils.isEmpty(path)){
            return;
        }

        configure(path, loopCount, true);

        prepareSource();
    }

    public void playFile(String path, int loopCount){
        if(TextUtils.isEmpty(path)){
            return;
        }

        configure(path, loopCount, false);

        prepareSource();
    }

    public static interface PlaybackListener {
        void onPlaybackFinished(MusicPlayer player, int loopCount);
    }
}
