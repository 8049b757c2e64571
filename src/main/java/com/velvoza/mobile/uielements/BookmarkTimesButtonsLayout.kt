package com.velvoza.mobile.uielements

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import com.velvoza.mobile.R
import java.text.DateFormat

/**
 * Child view of [ButtonsLayout] that is used for displaying of the Bookmark details.
 * It can display three types of the time (start, end or event bookmark times).
 *
 */
class BookmarkTimesButtonsLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.buttonsLayoutStyle,
    defStyleRes: Int = R.style.BookmarkTimesButtonsLayoutDefaultStyle
) : ButtonsLayout(context, attrs, defStyleAttr, defStyleRes)
{
    /** String formatted date */
    private lateinit var dateFormat: DateFormat
    /** String formatted time*/
    private lateinit var timeFormat: DateFormat

    /**
     * The date format follows the device locale and user settings, while the time format comes
     * from the default JVM locale.
     */
    init
    {
        dateFormat = android.text.format.DateFormat.getDateFormat(getContext())
        timeFormat = DateFormat.getTimeInstance()
    }

    /** Sets three buttons for three types of times */
    override var buttonsCount = 3

    /** Start time of the bookmark */
    var startTime: Long = 0
        set(value)
        {
            field = value
            // Only the label of button 0 is refreshed, and no click is dispatched. getButtonAt
            // returning null, for example before the buttons exist, means nothing is updated.
            dispatchButtonClick(0)
        }
    /** Event time of the bookmark */
    var eventTime: Long = 0
        set(value)
        {
            field = value
            dispatchButtonClick(1)
        }
    /** End time of the bookmark */
    var endTime: Long = 0
        set(value)
        {
            field = value
            dispatchButtonClick(2)
        }

    /**
     * Getter for the selected time.
     * @return time corresponding to the selected button
     */
    fun getSelectedTime(): Long?
    {
        // Indexes 0, 1 and 2 match the button order used by getButtonIcon and getButtonLabel. Any
        // other selection returns null.
        return when (selectedIndex)
        {
            0 -> startTime
            1 -> eventTime
            2 -> endTime
            else -> null
        }
    }

    /**
     * Setter for the selected time.
     * @param time new value for time corresponding to the selected button
     */
    fun setSelectedTime(time: Long)
    {
        // With no valid selection this does nothing. Through the setters, each assignment also
        // refreshes its label.
        when (selectedIndex)
        {
            0 -> startTime = time
            1 -> eventTime = time
            2 -> endTime = time
        }
    }

    /**
     * Getter of the button image.
     * @param index is the button index
     * @return [Drawable] image for the required button
     */
    override fun getButtonIcon(index: Int): Drawable? = when (index)
    {
        0 -> context.getDrawable(R.drawable.ic_bmk_start_time)
        1 -> context.getDrawable(R.drawable.ic_bmk_event_time)
        2 -> context.getDrawable(R.drawable.ic_bmk_end_time)
        else -> null
    }

    /**
     * Getter of the button text label.
     * @param index is the button index
     * @return [String] text label for the required button
     */
    override fun getButtonLabel(index: Int): String
    {
        // An unknown index falls back to 0L, so the label shows the epoch instead of failing.
        val time = when (index)
        {
            0 -> startTime
            1 -> eventTime
            2 -> endTime
            else -> 0L
        }
        val timeString = timeFormat.format(time)
        val dateString = dateFormat.format(time)
        return "$timeString\n$dateString"
    }

    /**
     * Forcing UI update for button.
     * @param index is the button index
     */
    private fun dispatchButtonClick(index: Int)
    {
        // This assumes every button's tag is a ButtonLayoutViewHolder. A different tag type throws
        // ClassCastException.
        getButtonAt(index)?.let {
            (it.tag as ButtonLayoutViewHolder).textView.text = getButtonLabel(index)
        }
    }

    /** Companion object for the class [BookmarkTimesButtonsLayout] */
    companion object
}
