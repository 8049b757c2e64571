/*
 * Caps the edit text's visible line count by screen orientation, setting it on construction and
 * again on each configuration change so that a rotation re-applies the limit.
 */
package com.velvoza.mobile.bookmark

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

open class BookmarkEditText : AppCompatEditText {
    constructor(ctx: Context, attrs: AttributeSet) : super(ctx, attrs) {
        updateMaxLines()
    }

    constructor(ctx: Context, attrs: AttributeSet, style: Int) : super(ctx, attrs, style) {
        updateMaxLines()
    }

    /**
     * Without this override the line limit chosen at construction would remain after the device is
     * rotated.
     */
    override fun onConfigurationChanged(configuration: Configuration?) {
        super.onConfigurationChanged(configuration)
        updateMaxLines()
    }

    // Portrait gets more lines; anything else (or an unknown configuration) gets fewer
    private fun updateMaxLines() {
        val maxLines = if (resources?.configuration?.orientation == Configuration.ORIENTATION_PORTRAIT)
            4
        else
            2
        this.maxLines = maxLines
    }
}
