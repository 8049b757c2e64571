/*
 * Lets the user adjust a bookmark's start, event and end times on a playback timeline and return
 * them to the caller. The three times arrive as intent extras and are written into the timeline as
 * its internal event. They are also mirrored on a three-button layout. Picking a button or a
 * timeline marker locks the timeline for that time and seeks there, and picking it again unlocks.
 * A stream resume stashes the lock mode, and the next pause restores it. Save returns the buttons'
 * times with result code 117.
 */
package com.velvoza.mobile.bookmark.activity

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import com.googlecode.android.widgets.DateSlider.DateTimeSlider
import com.velvoza.mobile.timeline.listener.ItemSelectionListener
import com.velvoza.mobile.timeline.model.LockMode
import com.velvoza.mobile.uielements.BookmarkTimesButtonsLayout
import com.velvoza.mobile.uielements.ButtonsLayout
import com.velvoza.mobile.ux.PlaybackActivity
import com.velvoza.mobile.R

/**
 * Serves as both the timeline's event-time click listener and the buttons layout's click listener;
 * both routes end in showSnackbar.
 */
class BookmarkEditTimesActivity : PlaybackActivity(), ItemSelectionListener,
    ButtonsLayout.OnButtonClickListener {
    private lateinit var buttonsLayout: BookmarkTimesButtonsLayout
    /**
     * The three times are seeded from the intent and refreshed from the timeline in
     * attachLiveViewPlayer.
     */
    private var startTime: Long = 0
    private var eventTime: Long = 0
    private var endTime: Long = 0
    /**
     * Holds the lock mode captured on resume until setupAudioSources re-enters it;
     * internalModeSaved blocks a second resume from overwriting it.
     */
    private var savedInternalMode: LockMode? = null
    /**
     * Volatile because onStreamResumed sets it on its calling thread, while the UI-thread runnable
     * from onStreamPaused reads and clears it.
     */
    @Volatile
    private var internalModeSaved = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        buttonsLayout = findViewById(R.id.bookmarkTimesLayout)

        val color = resources?.getColor(
            R.color.edit_time_frame_video_background_color,
            null
        )
        if (color != null) {
            findViewById<View>(R.id.playBackLayout)?.setBackgroundColor(color)
        }
        splashImage?.setImageDrawable(getDrawable(R.drawable.ic_bookmark_no_background))

        val extras = intent
        if (extras != null) {
            startTime = extras.getLongExtra("StartTime", 0)
            eventTime = extras.getLongExtra("EventTime", 0)
            endTime = extras.getLongExtra("EndTime", 0)
            setupBottomSheet()
            // The scale is half the span, e.g. start 10000 and end 70000 give 30000.
            timeline.setTimelineScale((endTime - startTime) / 2)
            buttonsLayout.startTime = startTime
            buttonsLayout.eventTime = eventTime
            buttonsLayout.endTime = endTime
            (extras.getIntExtra("SelectedIndex", -1)).also {
                if (it != -1) {
                    showSnackbar(timeIdForIndex(it))
                }
            }
        }

        // This check runs after the extras are applied; without a mode the screen ends before any
        // listener is attached.
        if (!timeline.hasMode()) {
            finish()
            return
        }


        onTimelineGestureStart()
        setPipEnabled(false)
        liveViewEnabled = false
        timeline.drawEventsOutsideInternalEvents = true
        timeline.onEventTimeClickListener = this
        buttonsLayout.onButtonClickListener = this
        buttonsLayout.visibility = View.VISIBLE
        canAddBookmark = false
        bookmarkView?.visibility = View.GONE
    }

    private fun onTimelineGestureStart() {
        actionBar?.setTitle(getString(R.string.edit_time_frame_screen_title))
        actionBar?.setHomeAsUpIndicator(R.drawable.close_white)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.edit_time_frame_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
            }
            // Save sends the buttons layout's times, not this activity's fields; home finishes
            // without setting a result here.
            R.id.item_save_changes -> {
                val intent = Intent()
                intent.putExtra("StartTime", buttonsLayout.startTime)
                intent.putExtra("EventTime", buttonsLayout.eventTime)
                intent.putExtra("EndTime", buttonsLayout.endTime)
                setResult(117, intent)
                finish()
            }
        }
        return true
    }

    override fun getControlViews(): ArrayList<View> {
        val views = super.getControlViews()
        views.add(buttonsLayout)
        return views
    }

    override fun onTimeChanged(eventTime: Long) {
        super.onTimeChanged(eventTime)
        // buttonsLayout is only assigned in onCreate after super.onCreate, so any earlier call
        // skips the layout.
        if (::buttonsLayout.isInitialized) {
            buttonsLayout.setSelectedTime(eventTime)
        }
        timeline?.setSelectedTime(eventTime)
    }

    override fun onItemSelected(eventID: String?) {
        showSnackbar(eventID)
    }

    private fun onTimelineGestureEnd() {
        timeline.clearSelection()
        buttonsLayout.clearSelection()
    }

    private fun setupBottomSheet() {
        timeline.setInternalEventStartTime(startTime)
        timeline.setInternalEventInnerTime(eventTime)
        timeline.setInternalEventEndTime(endTime)
    }

    /**
     * Toggles one of the three times. A null id, or the id the timeline already has selected,
     * unlocks everything through saveMargins. Otherwise the timeline enters the lock mode paired
     * with that time, selects its marker and the matching button, and seeks to the selected time.
     * For example, tapping start once locks with LOCK_BEFORE_EVENT_INNER_TIME and sets index 0;
     * tapping it again hits the same-id branch and unlocks. An unknown non-null id matches no
     * branch, so only the seek runs.
     */
    private fun showSnackbar(eventID: String?) {
        val timeline = this.timeline ?: return
        if (eventID == null || eventID == timeline.getSelectedTimeId()) {
            saveMargins()
            return
        }
        when (eventID) {
            "EventStartTime" -> {
                timeline.enterInternalMode(LockMode.LOCK_BEFORE_EVENT_INNER_TIME)
                timeline.selectStartTime()
                buttonsLayout.selectedIndex = 0
            }
            "EventInnerTime" -> {
                timeline.enterInternalMode(LockMode.LOCK_BETWEEN_EVENT_START_AND_END_TIME)
                timeline.selectInnerTime()
                buttonsLayout.selectedIndex = 1 }
            "EventEndTime" -> {
                timeline.enterInternalMode(LockMode.LOCK_AFTER_EVENT_INNER_TIME)
                timeline.selectEndTime()
                buttonsLayout.selectedIndex = 2
            }
        }

        timeline.getSelectedTime()?.let { seekToTime(it) }
    }

    /**
     * Hides the marker and turns on the internal event fill while editing; saveMargins reverses
     * both.
     */
    private fun seekToTime(timeInMillis: Long) {
        setMarkerVisible(false)
        timeline.drawFillColorInsideInternalEventEdit = true
        timeline.scrollToTime(timeInMillis)
        updatePlaybackButtons()
        seekAndPause(4, timeInMillis)
    }

    /**
     * Maps back the selectedIndex values that showSnackbar sets; a null or out-of-range selection
     * yields null.
     */
    private fun timeIdForIndex(selection: Int?) = when (selection) {
        0 -> "EventStartTime"
        1 -> "EventInnerTime"
        2 -> "EventEndTime"
        else -> null
    }

    private fun saveMargins() {
        timeline?.drawFillColorInsideInternalEventEdit = false
        timeline?.enterInternalMode(LockMode.UNLOCKED)
        onTimelineGestureEnd()
        setMarkerVisible(true)
    }

    override fun onClick(view: View?) {
        super.onClick(view)
        saveMargins()
    }

    /**
     * While the timeline is locked, the slider is bounded by the locked start and end, which
     * matches the clamp in seekAndRefresh; when unlocked, both bounds are off.
     */
    override fun createDateSliderBuilder(activeView: Int, dialog: Dialog?): DateTimeSlider {
        cancelHideControls()
        val builder: DateTimeSlider = super.createDateSliderBuilder(activeView, dialog)

        if (timeline.isLocked()) {
            builder.setMinTime(timeline.getInternalEventLockedStartTime())
            builder.setMaxTime(timeline.getInternalEventLockedEndTime())
            builder.setMinTimeEnabled(true)
            builder.setMaxTimeEnabled(true)
        } else {
            builder.setMinTimeEnabled(false)
            builder.setMaxTimeEnabled(false)
        }

        return builder
    }

    override fun seekAndRefresh(timeInMillis: Long) {
        var timeInMillis = timeInMillis
        // The clamp applies only to a non-empty locked range, since coerceIn throws when the start
        // exceeds the end. Example: locked 1000..5000 with a request for 7000 seeks to 5000.
        if (timeline.isLocked() && timeline.getInternalEventLockedStartTime() <= timeline.getInternalEventLockedEndTime()) {
            timeInMillis = timeInMillis.coerceIn(
                timeline.getInternalEventLockedStartTime()..timeline.getInternalEventLockedEndTime()
            )
        }
        super.seekAndRefresh(timeInMillis)
    }

    override fun onStreamResumed() {
        super.onStreamResumed()
        attachLiveViewPlayer()
        runOnUiThread { updateAudioState() }
    }

    override fun onStreamPaused() {
        super.onStreamPaused()
        runOnUiThread { setupAudioSources() }
    }


    /**
     * Captures once per resume/pause cycle. Timeline times that are set (not -1) replace the
     * fields, so setupAudioSources writes back the edited values rather than the originals.
     */
    private fun attachLiveViewPlayer() {
        if (!internalModeSaved) {
            val timeline = this.timeline
            if (timeline != null) {
                savedInternalMode = timeline.getCurrentInternalMode()
                internalModeSaved = true

                if (timeline.getInternalEventStartTime() != -1L) {
                    startTime = timeline.getInternalEventStartTime()
                }
                if (timeline.getInternalEventInnerTime() != -1L) {
                    eventTime = timeline.getInternalEventInnerTime()
                }
                if (timeline.getInternalEventEndTime() != -1L) {
                    endTime = timeline.getInternalEventEndTime()
                }
            }
        }
    }

    private fun updateAudioState() {
        timeline.setInternalMode(true)
        buttonsLayout.clearSelection()
    }

    /**
     * Acts only if a mode was captured and the timeline exists; otherwise the capture stays
     * pending. The saved times are reapplied, and the capture is cleared before re-entering the
     * mode, so the next resume records afresh.
     */
    private fun setupAudioSources() {
        if (internalModeSaved) {
            val timeline = this.timeline
            val lockMode = savedInternalMode
            if (timeline != null && lockMode != null) {
                setupBottomSheet()

                internalModeSaved = false
                savedInternalMode = null
                timeline.enterInternalMode(lockMode)
            }
        }
    }

    /**
     * The time buttons follow the enabled flag; the base class decides the return value.
     */
    override fun canUpdateDonut(enabled: Boolean): Boolean {
        buttonsLayout.setButtonsEnabled(enabled)
        return super.canUpdateDonut(enabled)
    }

    override fun onButtonClick(selection: Int?) {
        showSnackbar(timeIdForIndex(selection))
    }

    /**
     * Seeks are dropped while the timeline is scrolling.
     */
    override fun seekIfChanged(timeInMillis: Long) {
        if (!timeline.scrolling) {
            super.seekIfChanged(timeInMillis)
        }
    }

    companion object

}
