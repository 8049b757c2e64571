package com.velvoza.mobile.ux;

import com.velvoza.mobile.timeline.model.TimelineItem;

/**
 * Loads bookmarks for the timeline on a cancellable worker; mirrors the sequence loader and shares
 * its progress indicator.
 */
class PlaybackActivity$18 extends PlaybackActivity.CancellableThread {
   final PlaybackActivity playbackActivity;
   final boolean forceRefresh;

   PlaybackActivity$18(PlaybackActivity activity, String name, boolean refresh) {
      activity.super(name);
      this.playbackActivity = activity;
      this.forceRefresh = refresh;
   }

   @Override
   public void run() {
      if (this.forceRefresh) {
         this.playbackActivity.runOnUiThread(() -> {
            this.refreshPlayback();
         });
      }

      this.playbackActivity.bookmarkEvents = this.playbackActivity.loadBookmarkEvents(this);
      this.playbackActivity.runOnUiThread(() -> {
         this.onFrameReady(this.forceRefresh);
      });
   }

   private void refreshPlayback() {
      this.playbackActivity.setProgressVisible(true);
   }

   private void onFrameReady(boolean refreshed) {
      if (this.isRunning()) {
         this.playbackActivity.fetchingBookmarks = false;
         // Hides the progress indicator only if the sequence load has also finished.
         if (refreshed && !this.playbackActivity.fetchingSequences) {
            this.playbackActivity.setProgressVisible(false);
         }

         this.playbackActivity.setStatusVisible(this.playbackActivity.noMarkerEvents || this.playbackActivity.noBookmarks);
         // Marker events are rebuilt from the freshly loaded bookmarks on every run.
         this.playbackActivity.timeline.setMarkerEvents(this.playbackActivity.buildMarkerEvents(this.playbackActivity.bookmarkEvents, new TimelineItem.Anchor.AnchorOffsetImpl()));
      }
   }
}
