/*
 * Plays a camera's recorded video limited to one bookmark. The bookmark is fetched on a background
 * thread at start. Until it arrives, the bookmarkLoaded flag makes the overridden stream, timeline
 * and transcode callbacks do nothing; showBookmark then sets the range and calls them in order.
 * Seeks are clamped to the bookmark's start and end, and the timeline shows only the bookmark's
 * own event marker. A wrapping listener handles some position events and forwards the rest to the
 * listener the base class had set.
 */
package com.velvoza.mobile.bookmark.activity

import android.os.Bundle
import com.velvoza.mobile.bookmark.BookmarkItem
import com.velvoza.mobile.timeline.model.TimelineItem
import com.velvoza.mobile.timeline.model.TimelineItemImpl
import com.velvoza.mobile.ux.AbstractVideoActivity
import com.velvoza.mobile.ux.InvestigationCameraPreviewActivity
import com.velvoza.mobile.R

open class BookmarkCameraPreviewActivity : InvestigationCameraPreviewActivity() {
    private var bookmarkId: String? = null
    private var bookmarkLoaded = false
    private lateinit var bookmarkItem: BookmarkItem
    /**
     * Playback speed passed in by the caller, where 0.0 means none; it is applied on the first
     * event 1 and then reset to 0.0 so it applies only once.
     */
    private var playingState = 0.0
    /**
     * Listener that was in place before BookmarkVideoEventListener replaced it; events are
     * forwarded to it.
     */
    private var videoListener: AbstractVideoActivity.PositionListener? = null

    override fun onCreate(bundle: Bundle?) {
        // The id is read before the rest of onCreate so an activity without a bookmark id finishes
        // before the rest of the video screen is set up.
        bookmarkId = intent?.getStringExtra("BookmarkId")
        // isNullOrEmpty covers both a missing extra and an empty string; super.onCreate still has
        // to run before finish.
        if (bookmarkId.isNullOrEmpty()) {
            super.onCreate(bundle)
            finish()
            return
        }
        super.onCreate(bundle)
        splashImage?.setImageDrawable(getDrawable(R.drawable.ic_bookmark_no_background))
        // A missing Time extra gives 0, which ensureTimeInRange treats as no time given.
        initialTime = intent?.getLongExtra("Time", 0L) ?: 0L
        playingState = intent?.getDoubleExtra("PlayingState", 0.0) ?: 0.0
        autoRefresh = true
    }

    override fun onStart() {
        // The load starts on every onStart, so returning to the activity fetches the bookmark
        // again.
        loadBookmark()
        super.onStart()
    }

    override fun onResume() {
        super.onResume()
        // onResume can run more than once; without this check videoListener could end up holding
        // the wrapper itself, and forwarding would loop back into it.
        if (listener !is BookmarkVideoEventListener)
            videoListener = listener
        listener = BookmarkVideoEventListener()
    }

    private fun loadBookmark() {
        Thread {
            // A null bookmarkHelper gives a null bookmark, which showBookmark handles like a
            // bookmark that was not found.
            val bookmark = bookmarkHelper?.getBookmarkById(bookmarkId)
            runOnUiThread {
                showBookmark(bookmark)
            }
        }.start()
    }

    private fun showBookmark(bn: BookmarkItem?) {
        if (bn == null) {
            setResult(113)
            finish()
            return
        }
        bookmarkItem = bn
        actionBar?.title = bookmarkItem.title
        lastPlaybackTime = bookmarkItem.startTime
        lastSeekTime = bookmarkItem.endTime
        // Must be set before the calls below, since each is an override that returns early while
        // the flag is false.
        bookmarkLoaded = true
        updatePlaybackButtons()
        refreshTimeline()
        loadTimelineData(true)
        // Runs before scrollToTime and the stream start so both use the corrected time, e.g. a
        // range of 1000..2000 with initialTime 2500 falls back to eventTime.
        ensureTimeInRange()
        timeline?.scrollToTime(initialTime, false)
        // The stream, held back until now, starts at the bookmark's time (trackPlayback).
        onTranscodeStopped()
        onVideoReady()
        showControls()
    }

    // Falls back to the event time when no time was given or it lies outside the bookmark
    private fun ensureTimeInRange() {
        if (initialTime == 0L || initialTime < bookmarkItem.startTime || initialTime > bookmarkItem.endTime)
            initialTime = bookmarkItem.eventTime
    }

    override fun onStreamResumed() {
        if (bookmarkLoaded) {
            super.onStreamResumed()
            updateMarkers()
        }
    }

    override fun onStreamPaused() {
        if (bookmarkLoaded)
            super.onStreamPaused()
    }

    private fun updateMarkers() {
        timeline?.markerEvents = listOf(TimelineItemImpl(bookmarkId, bookmarkItem.eventTime, TimelineItem.Anchor.Point()))
    }

    // The bookmark loader keeps the marks shown: the bookmark's own, which updateMarkers places.
    override fun buildMarkerEvents(bookmarks: List<BookmarkItem>?, type: TimelineItem.Anchor): List<TimelineItem> =
        timeline.markerEvents

    override fun refreshTimeline() {
        if (bookmarkLoaded)
            super.refreshTimeline()
    }

    override fun loadTimelineData(refresh: Boolean) {
        if (bookmarkLoaded)
            super.loadTimelineData(refresh)
    }

    override fun onTranscodeStopped() {
        if (bookmarkLoaded)
            super.onTranscodeStopped()
    }

    override fun onVideoReady() {
        if (bookmarkLoaded)
            super.onVideoReady()
    }

    override fun trackPlayback() {
        if (bookmarkLoaded) {
            // Passes the start time and the bookmark's range as pending stream parameters, used
            // when the stream starts.
            val hashMap = HashMap<String, String>()
            hashMap["Time"] = initialTime.toString()
            hashMap["TimeRangeBegin"] = bookmarkItem.startTime.toString()
            hashMap["TimeRangeEnd"] = bookmarkItem.endTime.toString()
            videoStream?.setPendingParams(hashMap)
        }
    }

    override fun reloadEvents() {
        super.reloadEvents()
        // Going through runOnUiThread keeps the timeline refresh on the UI thread whichever thread
        // calls reloadEvents.
        runOnUiThread {
            refreshTimeline()
        }
    }

    // Keeps the seek position within the bookmark's time range
    override fun onSeekRequested(position: Long) {
        var l = position
        // With an inverted range (start after end) coerceIn would throw, so the position is then
        // passed on unclamped; with 1000..2000, a request for 2500 becomes 2000.
        if (lastPlaybackTime <= lastSeekTime)
            l = l.coerceIn(lastPlaybackTime..lastSeekTime)
        super.onSeekRequested(l)
    }

    inner class BookmarkVideoEventListener : AbstractVideoActivity.PositionListener {
        override fun onPositionSelected(i: Int) {
            when (i) {
                1 -> {
                    videoListener?.onPositionSelected(i)
                    if (playingState != 0.0) {
                        setPlaybackSpeed(playingState)
                        playingState = 0.0
                        updatePlaybackButtons()
                    }
                }
                55 -> {
                    runOnUiThread { timeline?.refresh() }
                    videoListener?.onPositionSelected(55)
                }
                56 -> {
                    runOnUiThread { timeline?.refresh() }
                    videoListener?.onPositionSelected(55)
                }
                57 -> {
                    updatePlaybackButtons()
                    // Event 57 seeks to the current seek position after the buttons are updated.
                    seekVideo(SEEK_TO_TIME, currentSeekTime)
                }
                else -> videoListener?.onPositionSelected(i)
            }
        }
    }
}
