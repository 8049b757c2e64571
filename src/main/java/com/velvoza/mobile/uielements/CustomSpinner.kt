/*
 * Spinner that reports performClick calls to its own listener before running the normal click. It
 * also calls the item-selected listener when setSelection picks the position stored from its
 * previous call.
 */
package com.velvoza.mobile.uielements

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatSpinner

class CustomSpinner(context: Context, attrs: AttributeSet) : AppCompatSpinner(context, attrs) {

  interface OnPerformClickListener {
    fun onPerformClick()
  }

  private var lastSelectedPosition: Int = 0
  var performClickListener: OnPerformClickListener? = null

  /**
   * Notifies the item selected listener also when the same position is selected again.
   */
  override fun setSelection(position: Int) {
    super.setSelection(position)
    // Runs after super, so selectedItemPosition is the new position; a match with the stored value
    // means the same position was chosen again.
    if (lastSelectedPosition == selectedItemPosition) {
      onItemSelectedListener?.onItemSelected(
        this, selectedView,
        position, selectedItemId
      )
    }
    lastSelectedPosition = position
  }

  override fun performClick(): Boolean {
    performClickListener?.onPerformClick()
    return super.performClick()
  }
}
