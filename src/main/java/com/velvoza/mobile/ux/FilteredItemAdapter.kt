/*
 * Narrows the rows the base list adapter shows to the items whose id the current server reports as
 * enabled, while keeping the full list for later refreshes. The constructor starts with every item
 * visible and then filters. getItem, getPosition and getCount read only the visible subset, so
 * list positions index into it. Each refreshItems call rebuilds the subset and notifies the list
 * view.
 */
package com.velvoza.mobile.ux

import android.content.Context
import com.velvoza.mobile.ConnectionManager
import com.velvoza.mobile.R

class FilteredItemAdapter : ItemsListAdapter {
    // Keeps all items passed to the adapter
    private val allItems: ArrayList<ListDataItem>
    // Contains only filtered entries
    private val visibleItems = ArrayList<ListDataItem>()
    // Marks that some items were excluded
    private var hiddenFlag = false

    constructor(context: Context, items: ArrayList<ListDataItem>):
            super(context, R.layout.list_item_regular, items) {
        allItems = items
        visibleItems.addAll(items)
        refreshItems()
    }

    override fun getItem(position: Int): ListDataItem {
        return visibleItems[position]
    }

    override fun getPosition(item: ListDataItem?): Int {
        return visibleItems.indexOf(item)
    }

    override fun getCount(): Int {
        return visibleItems.size
    }

    fun hasHiddenItems(): Boolean {
        return hiddenFlag
    }

    fun refreshItems() {
        // Without a current server, the previous visible list and hidden flag are kept unchanged.
        if (ConnectionManager.getCurrentServer() == null) return
        hiddenFlag = false
        visibleItems.clear()
        for (item in allItems) {
            // Only items available on the current server stay visible
            if (ConnectionManager.getCurrentServer().isViewEnabled(item.id)) {
                visibleItems.add(item)
            } else {
                hiddenFlag = true
            }
        }
        notifyDataSetChanged()
    }
}
