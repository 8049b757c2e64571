/*
 * Describes a list view that reports its scroll position and state, takes scroll listeners and can
 * stop scrolling.
 */
package com.velvoza.mobile.ux

import android.widget.AbsListView

interface ScrollableListView {

    val firstVisibleIndex: Int

    val isScrolling: Boolean

    val isAtTop: Boolean

    fun addOnScrollListener(listener: AbsListView.OnScrollListener?)

    fun removeOnScrollListener(listener: AbsListView.OnScrollListener?)

    fun setScrollEnabled(enabled: Boolean)
}
