/*
 * Single-method callback that asks the implementer to reload its events.
 */
package com.velvoza.mobile.timeline.listener

interface EventsReloadListener {
    fun reloadEvents()
}
