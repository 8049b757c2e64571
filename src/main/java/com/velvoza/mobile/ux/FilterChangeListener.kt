package com.velvoza.mobile.ux

/**
 * Callback reporting whether any filter is currently in effect.
 */
interface FilterChangeListener {
    fun onFilterChanged(filterApplied: Boolean)
}
