/*
 * Holds the times of the timeline's internal event and which one is selected, and reports every
 * change to the ChangeListener. Setters and reset() go through changed(), which applies the edit
 * and then calls onChanged(). setSelectedTime() also sends the new start-to-end span as a
 * Recording marker. lockedStart and lockedEnd turn the lock mode into the range that the timeline
 * may move in.
 */
package com.velvoza.mobile.app.timeline.drawing

import com.velvoza.mobile.app.timeline.event.TimeMarkerModel
import com.velvoza.mobile.timeline.model.LockMode

private const val START_TIME_ID = "EventStartTime"
private const val END_TIME_ID = "EventEndTime"
private const val INNER_TIME_ID = "EventInnerTime"
private const val UNSET = -1L

/**
 * The timeline's internal event: a start, an inner time (the limit) and an end, all in ms; a time
 * that is not positive is unset (reset sets -1). One of them may be selected, and then follows the timeline's time. The lock mode
 * bounds where the timeline may move: between start and end, before the inner time or after it.
 */
class TimeSelectionController(private val listener: ChangeListener) {

    interface ChangeListener {
        fun onChanged()
        fun onMarkerChanged(marker: TimeMarkerModel)
    }

    var start: Long = UNSET
        private set
    var end: Long = UNSET
        private set
    var limit: Long = UNSET
        private set
    var mode: LockMode = LockMode.UNLOCKED
        private set
    var selectedTimeId: String? = null
        private set

    val hasStart: Boolean get() = start > 0
    val hasEnd: Boolean get() = end > 0
    val hasLimit: Boolean get() = limit > 0

    /** An internal event exists once both its start and end are set. */
    val hasMode: Boolean get() = hasStart && hasEnd
    val isLocked: Boolean get() = mode != LockMode.UNLOCKED

    /**
     * Example: with start 1000, end 5000 and limit 3000, LOCK_AFTER_EVENT_INNER_TIME gives the
     * range 3000 to Long.MAX_VALUE, LOCK_BEFORE_EVENT_INNER_TIME 0 to 3000, and the between mode
     * 1000 to 5000.
     */
    val lockedStart: Long get() = when (mode) {
        LockMode.LOCK_BETWEEN_EVENT_START_AND_END_TIME -> start
        LockMode.LOCK_AFTER_EVENT_INNER_TIME -> limit
        else -> 0
    }
    val lockedEnd: Long get() = when (mode) {
        LockMode.LOCK_BETWEEN_EVENT_START_AND_END_TIME -> end
        LockMode.LOCK_BEFORE_EVENT_INNER_TIME -> limit
        else -> Long.MAX_VALUE
    }

    val isStartSelected: Boolean get() = selectedTimeId == START_TIME_ID
    val isEndSelected: Boolean get() = selectedTimeId == END_TIME_ID
    val isInnerSelected: Boolean get() = selectedTimeId == INNER_TIME_ID

    /**
     * Returns the stored value even when it is unset, so -1 can come back; null means no
     * selection.
     */
    val selectedTime: Long? get() = when (selectedTimeId) {
        START_TIME_ID -> start
        END_TIME_ID -> end
        INNER_TIME_ID -> limit
        else -> null
    }

    /**
     * Only the selected id gets the suffix, for example "EventStartTime selected".
     */
    fun getLabel(timeId: String): String = if (timeId == selectedTimeId) "$timeId selected" else timeId

    /**
     * The mode is stored even when hasMode is false; nothing here checks the times.
     */
    fun setMode(mode: LockMode) = changed { this.mode = mode }

    fun reset() = changed {
        start = UNSET
        end = UNSET
        limit = UNSET
        mode = LockMode.UNLOCKED
        selectedTimeId = null
    }

    fun setStart(time: Long) = changed { start = time }

    fun setEnd(time: Long) = changed { end = time }

    fun setLimit(time: Long) = changed { limit = time }

    fun selectTime(timeId: String) = changed { selectedTimeId = timeId }

    fun clearSelection() = changed { selectedTimeId = null }

    fun hasSelection(): Boolean = selectedTimeId != null

    /**
     * Moves the selected time to the given one and reports the event's new span; without a
     * selection nothing changes.
     */
    fun setSelectedTime(time: Long) {
        when (selectedTimeId) {
            START_TIME_ID -> start = time
            END_TIME_ID -> end = time
            INNER_TIME_ID -> limit = time
            else -> return
        }
        // The marker always spans start to end, even when it was the inner time that moved, and it
        // is sent before onChanged().
        listener.onMarkerChanged(TimeMarkerModel(start, end, TimeMarkerModel.MarkerType.Recording()))
        listener.onChanged()
    }

    /**
     * Every call notifies, even when the value stayed the same.
     */
    private fun changed(change: () -> Unit) {
        change()
        listener.onChanged()
    }
}
