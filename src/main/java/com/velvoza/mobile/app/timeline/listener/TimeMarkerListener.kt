/*
 * Callbacks through which a timeline reports its moved marker and its new start or end time.
 */
package com.velvoza.mobile.app.timeline.listener

import com.velvoza.mobile.app.timeline.event.TimeMarkerModel

/**
 * Receives the changes of the timeline's internal event (start, inner and end time).
 */
interface TimeMarkerListener {
    fun onMarkerChanged(marker: TimeMarkerModel)
    fun onStartChanged(time: Long)
    fun onEndChanged(time: Long)
}
