/*
 * Draws a horizontal row of equally wide buttons with a shared rounded border, tracks one optional
 * selected button by index, and reports clicks and selection changes to listeners. The buttons are
 * built only when the view is first attached, each inflated from button_view_layout and given a
 * two-layer border/fill background. A selection set before that is only stored, and
 * createButtonView applies it. Setting the color properties rebuilds the backgrounds or text
 * colors of the buttons that already exist; the selected button's label is drawn bold.
 */
package com.velvoza.mobile.uielements

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.velvoza.mobile.R

open class ButtonsLayout @JvmOverloads constructor(
  context: Context,
  attributeSet: AttributeSet? = null,
  defStyle: Int = R.attr.buttonsLayoutStyle,
  defRes: Int = R.style.ButtonsLayoutDefaultStyle
) : LinearLayout(context, attributeSet, defStyle) {

  /**
   * Number of buttons created on attach; it also decides which index counts as the last, rounded
   * and fully bordered, button.
   */
  protected open var buttonsCount: Int = 2
  /**
   * Buttons in index order, whatever their child order in the layout.
   */
  private val buttons: ArrayList<View> = arrayListOf()

  var selectedIndex: Int? = null
    set(value) {
      // Assigning the current value does nothing. Otherwise the old and new buttons are restyled
      // and the listener gets both indexes.
      val oldValue = field
      field = value

      if (field != oldValue) {
        updateSelection(value, oldValue)
      }
    }

  var onSelectedIndexChangedListener: OnSelectedIndexChangedListener? = null

  var onButtonClickListener: OnButtonClickListener? = null

  /**
   * These have no setters, so changing them alone leaves existing backgrounds as they are; the
   * next fillColor or borderColor assignment rebuilds them with the new values.
   */
  var borderWidth: Int = 0
  var borderRadius: Float = 0f

  var fillColor: ColorStateList? = null
    set(value) {
      field = value
      updateBackgrounds()
    }

  var borderColor: ColorStateList? = null
    set(value) {
      field = value
      updateBackgrounds()
    }

  var textColor: ColorStateList? = null
    set(value) {
      field = value
      updateTextColors()
    }

  init {
    context.theme.obtainStyledAttributes(
      attributeSet,
      R.styleable.ButtonsLayout,
      defStyle,
      defRes
    ).let {
      try {
        // Styleable indices follow R.styleable.ButtonsLayout: 0 border color, 1 radius, 2
        // width, 3 fill, 4 text color.
        borderWidth = it.getDimension(2, borderWidth.toFloat()).toInt()
        borderRadius = it.getDimension(1, borderRadius)

        borderColor = it.getColorStateList(0)
        fillColor = it.getColorStateList(3)
        textColor = it.getColorStateList(4)
      } finally {
        it.recycle()
      }
    }
  }

  /**
   * Buttons are added on the first attach; a later detach and reattach keeps the set already in
   * the view and the list.
   */
  override fun onAttachedToWindow() {
    val isLayoutDirectionRightToLeft = layoutDirection == LAYOUT_DIRECTION_RTL

    // Only indexes missing from the list are created. In right-to-left layouts each new view is
    // inserted at child position 0, so three buttons end up as children 2, 1, 0.
    for (index in buttons.size until buttonsCount) {
      val item = createButtonView(index)
      addView(item, if (isLayoutDirectionRightToLeft) 0 else index)
      buttons.add(item)
    }

    super.onAttachedToWindow()
  }

  fun getButtonAt(index: Int): View? {
    return if (index in 0 until buttons.size) buttons[index] else null
  }

  fun setButtonsEnabled(enabled: Boolean) {
    with(buttons) {
      forEach { button ->
        button.isEnabled = enabled
        // Disabled buttons are drawn at half opacity.
        button.alpha = if (enabled) 1f else 0.5f
      }
    }
  }

  protected open fun createButtonView(index: Int): View {
    LayoutInflater.from(context).inflate(R.layout.button_view_layout, this, false).run {
      // Padding by the border width keeps the content off the border ring.
      setPadding(borderWidth, borderWidth, borderWidth, borderWidth)
      // A click only notifies the listener and does not change selectedIndex; the listener has to
      // set it.
      setOnClickListener { dispatchButtonClick(index) }

      isSelected = selectedIndex != null && index == selectedIndex
      background = createButtonBackground(index)

      // Zero width with weight 1 gives every button an equal share of the row.
      layoutParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)

      val icon = getButtonIcon(index)
      val holder = ButtonLayoutViewHolder(this)
      holder.textView.text = getButtonLabel(index)
      holder.textView.setTextColor(textColor)
      holder.textView.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null)
      holder.textView.setCompoundDrawableTintList(textColor)
      // applyTypeface and updateTextColors read the holder back from the tag, so it must be stored
      // before applyTypeface runs.
      tag = holder

      applyTypeface(this)
      return this
    }
  }

  protected open fun createButtonBackground(index: Int): Drawable {
    val borderShape = GradientDrawable().apply {
      setColor(borderColor)
      applyCornerRadii(this, index)
    }
    val fillShape = GradientDrawable().apply {
      setColor(fillColor)
      applyCornerRadii(this, index)
    }

    // Outer edges get the full border and inner edges half, so neighbors add up to one divider.
    // With borderWidth 4, button 0 has insets 4 and 2, and button 1 adds 2 on its left, a 4 px
    // divider; an odd width of 5 gives 2 + 2 = 4.
    val leftInset = if (index == 0) borderWidth else borderWidth / 2
    val topInset = borderWidth
    val rightInset = if (index == buttonsCount - 1) borderWidth else borderWidth / 2
    val bottomInset = borderWidth

    return LayerDrawable(arrayOf(borderShape, fillShape)).apply {
      // Only the fill layer is inset, so the border layer shows around it.
      setLayerInset(1, leftInset, topInset, rightInset, bottomInset)
    }
  }

  protected open fun applyCornerRadii(drawable: GradientDrawable, index: Int) {
    val radiusLeft = if (index == 0) { borderRadius } else { 0f }
    val radiusRight = if (index == buttonsCount - 1) { borderRadius } else { 0f }

    // Pairs are x and y radii for top-left, top-right, bottom-right and bottom-left. A single
    // button (buttonsCount 1) gets all four corners rounded.
    val radii = floatArrayOf(
            radiusLeft, radiusLeft,
            radiusRight, radiusRight,
            radiusRight, radiusRight,
            radiusLeft, radiusLeft)

    drawable.cornerRadii = radii
  }

  protected open fun applyTypeface(buttonLayout: View) {
    val style = if (buttonLayout.isSelected) Typeface.BOLD else Typeface.NORMAL
    val typeface = Typeface.create(Typeface.SANS_SERIF, style)
    val holder = buttonLayout.tag as ButtonLayoutViewHolder
    holder.textView.typeface = typeface
  }

  /**
   * Subclasses supply icons and labels; by default there is no icon and the label is the index,
   * such as "0".
   */
  protected open fun getButtonIcon(index: Int): Drawable? {
    return null
  }

  protected open fun getButtonLabel(index: Int): String {
    return index.toString()
  }

  fun clearSelection() {
    // Goes through the setter, so the listener is told the selection became null.
    if (hasSelection()) selectedIndex = null
  }

  fun hasSelection(): Boolean {
    return selectedIndex != null
  }

  private fun updateSelection(value: Int?, oldValue: Int?) {
    if (oldValue == value) return

    oldValue?.let {
      val buttonLayout = getButtonAt(it)

      if (buttonLayout != null) {
        buttonLayout.isSelected = false
        applyTypeface(buttonLayout)
      }
    }

    value?.let {
      val buttonLayout = getButtonAt(it)

      if (buttonLayout != null) {
        buttonLayout.isSelected = true
        applyTypeface(buttonLayout)
      }
    }

    // Called even when neither index has a button, such as before attach, so listeners hear of
    // every change.
    onSelectedIndexChangedListener?.onSelectedIndexChanged(this, value, oldValue)
  }

  private fun dispatchButtonClick(index: Int) {
    onButtonClickListener?.onButtonClick(index)
  }

  private fun updateBackgrounds() {
    // Each background is rebuilt with the current border width, radius and colors.
    for (index in 0 until buttons.size) {
      buttons[index].background = createButtonBackground(index)
    }
  }

  private fun updateTextColors() {
    for (button in buttons) {
      val holder = button.tag as ButtonLayoutViewHolder
      holder.textView.setTextColor(textColor)
      holder.textView.setCompoundDrawableTintList(textColor)
    }
  }

  interface OnSelectedIndexChangedListener {
    fun onSelectedIndexChanged(layout: ButtonsLayout, selectedIndex: Int?, oldSelectedIndex: Int?)
  }

  interface OnButtonClickListener {
    /**
     * dispatchButtonClick only ever passes a non-null index.
     */
    fun onButtonClick(index: Int?)
  }

  class ButtonLayoutViewHolder(itemView: View) {
    /**
     * button_view_layout must contain a view with this id.
     */
    val textView: TextView = itemView.findViewById(R.id.buttonTextView)
  }
}
