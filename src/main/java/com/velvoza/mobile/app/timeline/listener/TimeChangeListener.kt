/*
 * Called when the timeline's current time moves to a new value.
 */
package com.velvoza.mobile.app.timeline.listener

interface TimeChangeListener {
    /**
     * time is in ms.
     */
    fun onTimeChanged(time: Long)
}
