/*
 * Playback follows a fixed order: setDataSource builds a new MediaPlayer, prepare() starts
 * asynchronous preparation, and only after the prepared callback sets prepared do startPlay,
 * restart and a live setSpeed act. The speed is stored apart from the player and is applied on
 * each start.
 */
package com.alterel.xcamera.util;

import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.view.Surface;

import java.io.IOException;

/**
 * Plays a clip on a Surface at a chosen speed. Listeners hear when it is prepared and when it
 * starts or stops playing (a finished clip reports false).
 */
public class VideoPlayer {

    public interface PlayerPreparedListener {
        void onPrepared(VideoPlayer player);
    }

    public interface PlayerStateListener {
        void onStateChanged(VideoPlayer player, boolean playing);
    }

    private MediaPlayer player;
    private PlayerPreparedListener preparedListener;
    private PlayerStateListener stateListener;
    /**
     * release() leaves this alone, so a chosen speed carries over to the next source.
     */
    private float speed = 1.0f;
    private boolean prepared = false;

    public void setOnPreparedListener(PlayerPreparedListener listener) {
        preparedListener = listener;
    }

    public void setOnStateListener(PlayerStateListener listener) {
        stateListener = listener;
    }

    /**
     * A new source replaces any earlier one. With mute the clip's sound is not played.
     */
    public void setDataSource(Surface surface, String path, boolean mute) {
        // The old MediaPlayer is freed before the new one is built.
        release();
        prepared = false;
        player = new MediaPlayer();
        player.setSurface(surface);
        if (mute) {
            player.setVolume(0f, 0f);
        }
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                if (preparedListener != null) {
                    preparedListener.onPrepared(VideoPlayer.this);
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                notifyState(false);
            }
        });
        // On an IOException the player is released and null, so prepare() and startPlay() then do
        // nothing, and no listener is told.
        try {
            player.setDataSource(path);
        } catch (IOException e) {
            e.printStackTrace();
            release();
        }
    }

    public void prepare() {
        if (player != null) {
            // Returns at once; prepared turns true later, in the listener above.
            player.prepareAsync();
        }
    }

    /** Takes effect at once while prepared, else when playback starts. */
    public void setSpeed(float speed) {
        this.speed = speed;
        // Applied at once only while the clip is playing. Otherwise the value is stored and
        // startPlay() applies it.
        if (player != null && prepared && player.isPlaying()) {
            applySpeed();
        }
    }

    public void startPlay() {
        if (player != null && prepared) {
            player.start();
            // The stored speed is applied on every start, so a speed set while paused takes effect
            // here.
            applySpeed();
            notifyState(true);
        }
    }

    /** Plays again from the start. */
    public void restart() {
        if (player != null && prepared) {
            // startPlay() runs straight after the seek, without waiting for it to complete.
            player.seekTo(0);
            startPlay();
        }
    }

    public void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void applySpeed() {
        player.setPlaybackParams(new PlaybackParams().setSpeed(speed));
    }

    private void notifyState(boolean playing) {
        if (stateListener != null) {
            stateListener.onStateChanged(this, playing);
        }
    }
}
