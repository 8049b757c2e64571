/*
 * Shows a labelled date and time, inflated from a layout, with an edit button. Assigning time
 * formats the value with the locale's date format and the default time format into the time text
 * view. The label, the text sizes and the click listener go straight to child views, so each
 * constructor inflates the layout before any of them is used.
 */
package com.velvoza.mobile.bookmark

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.velvoza.mobile.R

class BookmarkTimeView : LinearLayout {
    private val dateFormat = android.text.format.DateFormat.getDateFormat(context)
    private val timeFormat = java.text.DateFormat.getTimeInstance()

    /**
     * The formatted text is written to the view before the new value is stored in the backing
     * field.
     */
    var time: Long = 0L
        set(value) {
            findViewById<TextView>(R.id.bookmark_time).apply {
                text = "${dateFormat.format(value)} - ${timeFormat.format(value)}"
            }
            field = value
        }

    constructor(ctx: Context, attrs: AttributeSet) : super(ctx, attrs) {
        inflate(context, R.layout.bookmark_time_view_layout, this)
    }

    constructor(ctx: Context, attrs: AttributeSet, style: Int) : super(ctx, attrs, style) {
        inflate(context, R.layout.bookmark_time_view_layout, this)
    }

    fun setLabel(label: String?) {
       findViewById<TextView>(R.id.bookmark_time_label).text = label
    }

    fun setLabelTextSize(size: Float) {
        findViewById<TextView>(R.id.bookmark_time_label).textSize = size
    }

    fun setTimeTextSize(size: Float) {
        findViewById<TextView>(R.id.bookmark_time).textSize = size
    }

    /**
     * Clicks go only to the edit button; the layout itself gets no listener, since super is not
     * called.
     */
    override fun setOnClickListener(listener: OnClickListener?) {
        findViewById<Button>(R.id.bookmark_edit_time_btn).setOnClickListener(listener)
    }
}
