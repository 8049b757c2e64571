package com.velvoza.mobile.timeline.listener

/**
 * Receives the label of the item the user selected.
 */
interface ItemSelectionListener {
    fun onItemSelected(item: String)
}
