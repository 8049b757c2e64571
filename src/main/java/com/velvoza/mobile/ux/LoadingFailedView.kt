/*
 * An error panel with a title and a button. Their text and the button's visibility come from XML
 * attributes and can be changed later through three properties, each of which writes straight to
 * its view. The constructor inflates the layout and finds both views before any attribute is
 * applied, because the property setters touch those views.
 */
package com.velvoza.mobile.ux

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import com.velvoza.mobile.R

class LoadingFailedView : FrameLayout {
    lateinit var title: TextView
    lateinit var button: Button

    var titleText: String = ""
        set(value) {
            field = value
            title.text = value
        }
    var buttonText: String = ""
        set(value) {
            field = value
            button.text = value
        }
    /**
     * false sets GONE, so the hidden button takes no space in the layout.
     */
    var buttonIsVisible: Boolean = true
        set(value) {
            field = value
            button.visibility = if (value) VISIBLE else GONE
        }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        applyAttributes(attrs)
    }

    private fun applyAttributes(attributes: AttributeSet?) {
        inflate(context, R.layout.loading_failed_view_layout, this)
        title = findViewById(R.id.loading_failed_title)
        button = findViewById(R.id.loading_failed_button)

        if (attributes != null) {
            context.obtainStyledAttributes(attributes, R.styleable.LoadingFailedView).let {
                // Missing string attributes become empty strings, and the button's visibility
                // defaults to shown.
                titleText = (it.getString(2) ?: "")
                buttonText = (it.getString(1) ?: "")
                buttonIsVisible = it.getBoolean(0, true)
                // The typed array is released only after all three reads.
                it.recycle()
            }
        }
    }
}
