/*
 * Passes each scroll callback of one AbsListView on to every registered listener, so several
 * listeners can watch the same list.
 */
package com.velvoza.mobile.ux

import android.widget.AbsListView
import java.util.HashSet

class MultiScrollListener : AbsListView.OnScrollListener {
    /**
     * A HashSet ignores duplicate registrations and gives no guaranteed call order.
     */
    private val listeners: MutableSet<AbsListView.OnScrollListener> = HashSet<AbsListView.OnScrollListener>()

    fun addListener(listener: AbsListView.OnScrollListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: AbsListView.OnScrollListener) {
        listeners.remove(listener)
    }

    override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {
        for (listener in listeners) listener.onScrollStateChanged(view, scrollState)
    }

    override fun onScroll(view: AbsListView?, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
        for (listener in listeners) listener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount)
    }
}
