package com.velvoza.mobile.ux

/**
 * Read-only view of playback state for the UI.
 */
interface MediaStatus {
    fun isPaused(): Boolean
    fun isActive(): Boolean
}
