/*
 * Keeps the row's checked state only in its check box, so a list that checks the row reads and
 * sets that box.
 */
package com.velvoza.mobile.ux

import android.content.Context
import android.util.AttributeSet
import android.widget.CheckBox
import android.widget.Checkable
import android.widget.RelativeLayout
import com.velvoza.mobile.R

/**
 * The row of list_item_checkable: a multiple-choice list checks the row, and its check box shows
 * it (the view filter's rows).
 */
class CheckableRowLayout(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs), Checkable {
    /**
     * Looked up on every access; the layout must contain a view with the id checkbox.
     */
    private val checkBox: CheckBox
        get() = findViewById(R.id.checkbox)

    override fun isChecked(): Boolean = checkBox.isChecked

    override fun setChecked(checked: Boolean) {
        checkBox.isChecked = checked
    }

    override fun toggle() = checkBox.toggle()
}
