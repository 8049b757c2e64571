package com.velvoza.mobile.ux;

/**
 * Loads sequence events for the playback timeline on a cancellable worker and applies them on the
 * UI thread.
 */
class PlaybackActivity$17 extends PlaybackActivity.CancellableThread {
   final PlaybackActivity playbackActivity;
   final boolean forceRefresh;

   PlaybackActivity$17(PlaybackActivity activity, String name, boolean refresh) {
      activity.super(name);
      this.playbackActivity = activity;
      this.forceRefresh = refresh;
   }

   @Override
   public void run() {
      // The spinner is shown only when no data request is already pending, so it is not turned on
      // twice.
      if (this.forceRefresh && !this.playbackActivity.waitingForData) {
         this.playbackActivity.runOnUiThread(() -> {
            this.refreshPlayback();
         });
      }

      this.playbackActivity.sequenceEvents = this.playbackActivity.loadSequenceEvents(this);
      this.playbackActivity.runOnUiThread(() -> {
         this.onFrameReady(this.forceRefresh);
      });
   }

   private void refreshPlayback() {
      this.playbackActivity.setProgressVisible(true);
   }

   private void onFrameReady(boolean refreshed) {
      // A thread cancelled meanwhile must not overwrite the state of a newer load.
      if (this.isRunning()) {
         this.playbackActivity.fetchingSequences = false;
         // The progress indicator is shared with the bookmark loader and is hidden only once
         // neither load is still running.
         if (refreshed && !this.playbackActivity.fetchingBookmarks) {
            this.playbackActivity.setProgressVisible(false);
         }

         if (this.playbackActivity.sequenceEvents != null) {
            this.playbackActivity.timeline.setVideoEvents(this.playbackActivity.sequenceEvents);
            // While playing at normal speed, re-seeks when the playhead is within 10 s (10000 ms)
            // of lastStartTime or past it, so playback continues into the newly loaded sequences.
            if (this.playbackActivity.speedNormal && this.playbackActivity.speedCheckEnabled && this.playbackActivity.timeline.getCurrentTime() >= this.playbackActivity.lastStartTime - 10000L && this.playbackActivity.timeline.isPlaying()) {
               this.playbackActivity.lastStartTime = this.playbackActivity.timeline.getCurrentTime();
               this.playbackActivity.seekVideo(4, this.playbackActivity.timeline.getCurrentTime());
            }
         }

         this.playbackActivity.timeline.refresh();
         this.playbackActivity.setStatusVisible(this.playbackActivity.noMarkerEvents || this.playbackActivity.noBookmarks);
         this.playbackActivity.sequencesReady = true;
      }
   }
}
