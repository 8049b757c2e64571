package com.velvoza.mobile.AudioPlayer;

import com.google.android.exoplayer2.source.MediaSource;

/**
 * General interface for building
 * audio player features
 */
public interface AudioPlayer {
    /**
     * Stops any current stream and starts playback
     * with the given primary and secondary audio sources.
     *
     * @param primarySource Primary source for
     *                      an audio player
     * @param secondarySource Secondary source for
     *                        an audio player
     */
    void play(AudioSourceItem primarySource, AudioSourceItem secondarySource);

    /**
     * Stops audio playback
     */
    void stop();

    /**
     * Resumes audio playback. It requests the audio stream
     * and notifies the playback listener once the source is ready.
     */
    void resume();

    /**
     * Starts audio for the given video
     * @param videoId String containing the ID of the video.
     * @param sessionToken String passed along with the video ID in the audio request.
     */
    void playVideo(String videoId, String sessionToken);

    /**
     * Cancels current audio playback
     */
    void cancelPlayback();

    /**
     * Indicates if the audio player is idle
     * 
     * @return True if the audio player is idle (not playing
     * or pending to play), false otherwise.
     */
    boolean isIdle();

    /**
     * Listeners and sources are stored by the implementation and read later from its worker
     * threads.
     */
    void setLoadingListener (LoadingListener loadingListener);
    void setPlaybackListener (PlaybackListener playbackListener);
    void setPrimarySource (AudioSourceItem primarySource);
    void setSecondarySource (AudioSourceItem secondarySource);
    /**
     * Selects which sources are requested: 0 both, 1 primary, 2 secondary, 3 none; other values
     * prefer primary, falling back to secondary.
     */
    void setSourceMode (int sourceMode);
    /**
     * Hands the media source to the underlying player and starts it playing when ready.
     */
    void prepare (MediaSource mediaSource);
    void pause();
    void release ();

    interface LoadingListener{
        void isLoadingAudio(boolean isLoading);
    }
    /**
     * Receives the built media source. It must call prepare itself, because the player does not
     * prepare on its own.
     */
    interface PlaybackListener{
        void onSourceReady(MediaSource mediaSource);
        void onStopRequested();
    }
}
