package com.velvoza.mobile.timeline.listener

/**
 * Receives the label of the item the user selected, or null when none was.
 */
interface ItemSelectionListener {
    fun onItemSelected(item: String?)
}
