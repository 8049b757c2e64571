package com.velvoza.mobile.ux

/**
 * Callback reporting whether any filter is currently in effect, and the host's indicators that
 * its fragments switch.
 */
interface FilterChangeListener {
    fun onFilterChanged(filterApplied: Boolean) {}

    fun setLoadingIndicator(loading: Boolean) {}

    fun setVideoPushActive(videoPushActive: Boolean) {}
}
