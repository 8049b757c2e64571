/*
 * Shows a row of text labels above a SeekBar whose steps map one-to-one to a list of interval
 * strings. onFinishInflate fills the view with the interval_seekbar layout. setIntervals then adds
 * the labels and sets the bar's range, and setListener hooks the bar so each progress change
 * reports the matching string. The labels share the width equally and are re-aligned on layout
 * changes so the outer ones sit at the edges.
 */
package com.velvoza.mobile.uielements

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import com.velvoza.mobile.R

class IntervalSeekbar(context: Context, attributeSet: AttributeSet) : LinearLayout(context, attributeSet) {

  private lateinit var intervalList : List<String>
  private var listener: IntervalSelectedListener? = null

  private lateinit var layout: LinearLayout
  private lateinit var bar: SeekBar
  /**
   * The context must be an Activity, or the cast throws.
   */
  private val activity: Activity
    get() = context as Activity

  interface IntervalSelectedListener {
    fun onIntervalSelected(interval: String)
  }

  override fun onFinishInflate() {
    super.onFinishInflate()
    // Inflating with this view as root adds the layout's views under it, so the lookups below find
    // them.
    val view = activity.layoutInflater.inflate(R.layout.interval_seekbar, this)
    layout = view.findViewById(R.id.intervals)
    bar = view.findViewById(R.id.seekbar)
  }

  /**
   * Re-aligns the interval labels whenever the layout changes.
   *
   * @see setFirstLabelGravity for aligning the first label to the start edge.
   * @see setMiddleLabelGravities for centering the middle labels.
   * @see setLastLabelGravity for aligning the last label to the end edge.
   */
  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    super.onLayout(changed, left, top, right, bottom)
    // Skipped until setIntervals has added labels.
    if (changed && layout.childCount > 0) {
      applyGravities()
    }
  }

  /**
   * ==============================================
   * Methods below allow to change the [layout]
   * gravities and align its child views as expected
   * ==============================================
   */

  private fun applyGravities() {
    setFirstLabelGravity()
    setMiddleLabelGravities()
    setLastLabelGravity()
  }

  private fun setFirstLabelGravity() {
    // Every child is expected to be a TextView. With a single interval the first and last label
    // are the same view, and setLastLabelGravity runs last, so it ends up END.
    val firstView = layout.getChildAt(0) as TextView
    firstView.gravity = Gravity.START
  }

  private fun setMiddleLabelGravities() {
    LayoutParams(3, 8).run {
      gravity = Gravity.CENTER_HORIZONTAL
    }
    for (index in 1 until layout.childCount - 1) {
      (layout.getChildAt(index) as TextView).gravity = Gravity.CENTER_HORIZONTAL
    }
  }

  private fun setLastLabelGravity() {
    val lastView = layout.getChildAt(layout.childCount - 1) as TextView
    lastView.gravity = Gravity.END
  }

  @Throws(RuntimeException::class)
  fun setIntervals(intervals: List<String>) {
    // An empty list would make the bar's max -1.
    if (intervals.isEmpty()) {
      throw RuntimeException("Interval list must not be empty")
    }

    this.intervalList = intervals
    addLabels(intervals)
    // Four intervals give max 3, so progress 0 to 3 indexes the list directly.
    bar.max = intervals.size - 1
  }

  fun setListener(listener: IntervalSelectedListener) {
    // Each call replaces the bar's change listener. setIntervals must have run first, because
    // onProgressChanged reads intervalList.
    attachSeekListener()
    this.listener = listener
  }

  private fun addLabels(list: List<String>) {
    // Labels are added only while the row is empty.
    if (layout.childCount == 0)
      list.forEach { it ->
        createLabel(it).let {
          setLabelLayoutParams(it)
          layout.addView(it)
        }
      }
  }

  private fun createLabel(s: String): TextView {
    // Inflated without a parent; setLabelLayoutParams then supplies its layout params.
    return LayoutInflater.from(context)
      .inflate(R.layout.seekbar_with_intervals_labels, null)
      .findViewById<TextView>(R.id.textViewInterval).apply {
        id = View.generateViewId()
        text = s
      }
  }

  private fun setLabelLayoutParams(view: View) {
    LayoutParams(
      LayoutParams.WRAP_CONTENT,
      LayoutParams.WRAP_CONTENT
    ).run {
      // Equal weights give each label the same share of the row.
      weight = 1f
      view.layoutParams = this
    }
  }

  private fun attachSeekListener() {
    // Shared by the callbacks below to compare the thumb's x position at touch start and touch
    // end.
    var startPosition = 0
    var stopPosition = 0
    bar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
      override fun onStartTrackingTouch(seekBar: SeekBar) {
        startPosition = computeThumbPosition(seekBar)
      }

      override fun onStopTrackingTouch(seekBar: SeekBar) {
        stopPosition = computeThumbPosition(seekBar)
        // If the thumb ends where it started, progress moves one step: back from max, forward
        // otherwise. With max 3, progress 3 becomes 2 and progress 1 becomes 2.
        if (startPosition == stopPosition) seekBar.apply {
          progress = if (progress == seekBar.max) {
            progress - 1
          } else {
            progress + 1
          }
        }
      }

      override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Called for user and programmatic changes alike, including setProgress and the step
        // above.
        listener?.onIntervalSelected(intervalList[progress])
      }
    })
  }

  /**
   * @return the horizontal position of the progress thumb
   */
  private fun computeThumbPosition(bar: SeekBar): Int {
    val progressX = bar.width - bar.paddingLeft - bar.paddingRight
    // With a width of 300, padding 0 and max 3, progress 2 gives 200; max 0 gives the left edge.
    return bar.paddingLeft + progressX * bar.progress / bar.max.coerceAtLeast(1)
  }

  override fun setEnabled(enabled: Boolean) {
    // The labels are disabled too, and the bar also stops taking clicks.
    for (index in 0 until layout.childCount) {
      layout.getChildAt(index)?.run {
        isEnabled = enabled
      }
    }
    bar.isEnabled = enabled
    bar.isClickable = enabled
    super.setEnabled(enabled)
  }

  fun setProgress(option: String) {
    var selectedIndex = 0
    // Matching ignores case and the last match wins; with no match the first interval, index 0, is
    // chosen. intervalList must already be set.
    intervalList.forEachIndexed { index, s ->
      if (s.equals(option, true)) {
        selectedIndex = index
      }
    }
    bar.progress = selectedIndex
  }
}
