/*
 * Gson-mapped audio settings made of an audio string and an integer loop value. copy builds a new
 * instance field by field, and clone returns that same copy instead of using Object.clone.
 */
package com.alterel.xcamera.sticker;

import com.google.gson.annotations.SerializedName;

public class AudioConfig {
    @SerializedName("audio")
    private String audio;
    @SerializedName("loop")
    private int loop;

    public AudioConfig() {
    }

    @Override
    public Object clone() {
        return copy();
    }

    public String getAudio() {
        return audio;
    }

    public void setAudio(String audio) {
        this.audio = audio;
    }

    public int getLoop() {
        return loop;
    }

    public void setLoop(int loop) {
        this.loop = loop;
    }

    /**
     * Both fields are a String or a primitive, so this field-by-field copy leaves nothing mutable
     * shared with the source.
     */
    public AudioConfig copy() {
        AudioConfig tmpAudioConfig = new AudioConfig();
        tmpAudioConfig.setAudio(this.audio);
        tmpAudioConfig.setLoop(this.loop);
        return tmpAudioConfig;
    }
}
