/*
 * Holds fixed millisecond buffer durations with no setters, so every instance returns 10, 200 and
 * 10 from its minimum, maximum and playback getters.
 */
package com.velvoza.mobile.AudioPlayer;

public class AudioBufferConfig {

    private String tag = "AudioPlayerConfigurator";
    private int startBufferMs = 100;
    private int minBufferMs = 10;
    private int maxBufferMs = 200;
    private int playbackBufferMs = 10;
    private int rebufferBufferMs = 200;
    private int timeoutMs = 2000;


    public int getMinBufferMs() {
        return minBufferMs;
    }

    public int getMaxBufferMs() {
        return maxBufferMs;
    }

    public int getPlaybackBufferMs() {
        return playbackBufferMs;
    }
}
