/*
 * Callback pair for start and stop notifications, with no arguments.
 */
package com.velvoza.mobile.timeline.listener

interface PlaybackListener {
    fun onStart()
    fun onStop()
}
