/*
 * Wraps a lambda as a Filter.FilterListener, handing it the result count.
 */
package com.velvoza.mobile.ux

import android.widget.Filter

internal class FilterCompleteListener(private val callback: (Any) -> Unit) : Filter.FilterListener {
    override fun onFilterComplete(count: Int) {
        callback(count)
    }
}
