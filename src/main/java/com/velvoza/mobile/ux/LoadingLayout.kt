/*
 * A linear layout that can be hidden and can report whether it is currently visible.
 */
package com.velvoza.mobile.ux

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

class LoadingLayout(ctx: Context, attrs: AttributeSet) : LinearLayout(ctx, attrs) {
    fun hide() {
        visibility = GONE
    }

    fun isShowing() = visibility == VISIBLE
}
