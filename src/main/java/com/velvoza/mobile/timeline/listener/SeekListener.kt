/*
 * Single-method callback that passes a Long position to the implementer.
 */
package com.velvoza.mobile.timeline.listener

interface SeekListener {
    fun seekTo(position: Long)
}
