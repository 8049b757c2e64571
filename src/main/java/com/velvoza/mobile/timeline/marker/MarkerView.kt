package com.velvoza.mobile.timeline.marker

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.velvoza.mobile.R
import java.text.DateFormat
import java.util.Calendar

/**
 * Marker is a small rectangle representing current time.
 * You can set color of the center line, corner radius and background color of the marker
 * via xml params.
 * Also you can set values of the textViews from xml or dynamically via [setHour], [setDate] or [setTime] methods.
 * Also you can omit [date_hour_holder] by setting showDateHourHolder in the xml param to false, in this
 * way marker will show only the center line.
 *
 * @property className the simple class name of this [MarkerView]
 * @property dateFormat the format for date
 * @property timeFormat format for time
 * @property date_hour_holder holder layout of two textViews for date and hour
 * @property dateTextView TextView representing date
 * @property hourTextView TextView representing hour
 * @property centerLine View representing center line
 */
class MarkerView(ctx: Context, attrs: AttributeSet) : ConstraintLayout(ctx, attrs) {
    private val className = javaClass.simpleName
    lateinit var date_hour_holder: LinearLayout
    lateinit var dateTextView : TextView
    lateinit var hourTextView : TextView
    lateinit var centerLine: View
    private lateinit var dateFormat: DateFormat
    private lateinit var timeFormat: DateFormat

    init {
        // The date format follows the device locale and user settings, while the time format comes
        // from the default JVM locale.
        dateFormat = android.text.format.DateFormat.getDateFormat(getContext())
        timeFormat = DateFormat.getTimeInstance()

        // The attribute indexes used below follow the order of the MarkerView styleable array, so
        // they must change if that array is reordered.
        val a = context.obtainStyledAttributes(attrs, R.styleable.MarkerView)
        val dateText = a.getString(2) ?: ""
        // A size of 0 means the attribute is absent, and the size set in the layout is kept.
        val dateSize = a.getDimension(5, 0f)
        val dateColor = a.getColor(4, resources.getColor(
            R.color.timeLineMarkerTextColor
        ))

        val hourText = a.getString(7) ?: ""
        val hourSize = a.getDimension(9, 0f)
        val hourColor = a.getColor(8, resources.getColor(
            R.color.timeLineMarkerTextColor
        ))

        val bgColor = a.getColor(3, resources.getColor(
            R.color.timelineMarkerBaseColor
        ))
        val radius = a.getDimension(6, 0f)
        val centerLineColor = a.getColor(1, resources.getColor(
            R.color.timelineMarkerBaseColor
        ))
        val showDateHourHolder = a.getBoolean(10, true)

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // The layout must be inflated before the findViewById calls below, otherwise the lateinit
        // views stay unset.
        inflater.inflate(R.layout.view_marker, this, true)

        date_hour_holder = findViewById(R.id.date_hour_holder)
        if (showDateHourHolder)
            date_hour_holder.visibility = View.VISIBLE
        else
            date_hour_holder.visibility = View.GONE
        // With showDateHourHolder false the holder is GONE, but its text views still get their
        // text and colours.
        dateTextView = findViewById(R.id.date)
        hourTextView = findViewById(R.id.hour)
        centerLine = findViewById(R.id.center_line)

        dateTextView.text = dateText
        if (dateSize != 0f)
            dateTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dateSize)
        dateTextView.setTextColor(dateColor)

        hourTextView.text = hourText
        if (hourSize != 0f)
            hourTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, hourSize)
        hourTextView.setTextColor(hourColor)

        // The holder and the line have separate default colour sources, with the same colour
        // resource as the fallback for both. All four corners use the same radius, given as x/y
        // pairs.
        val backgroundShape = GradientDrawable().apply {
            setColor(ColorStateList.valueOf(bgColor))
            cornerRadii = floatArrayOf(radius, radius, radius, radius, radius, radius, radius, radius)
        }
        date_hour_holder.background = backgroundShape

        centerLine.setBackgroundColor(centerLineColor)

        // Recycle only after every attribute has been read. Reading the TypedArray after recycle()
        // is not allowed.
        a.recycle()
    }

    /**
     * Sets [hourTextView] text
     * @param hour representing hour will be set to [hourTextView].
     */
    fun setHour(hour: String)
    {
        hourTextView.text = hour
    }

    /**
     * Sets [dateTextView] text
     * @param date representing date will be set to [dateTextView].
     */
    fun setDate(date: String)
    {
        dateTextView.text = date
    }

    /**
     * Formats time milliseconds with [timeFormat] and [dateFormat] and sets them.
     * @param timeMillis representing time in milliseconds
     */
    fun setTime(timeMillis: Long)
    {
        // If setHourFormat or setDateFormat were called earlier, the formats they set are used
        // here.
        val hour = timeFormat.format(timeMillis)
        hourTextView.text = hour
        val date = dateFormat.format(timeMillis).toString()
        dateTextView.text = date
    }

    /**
     * Extracts time from [calendar] and sets it formatted with [timeFormat] and [dateFormat].
     * @param calendar representing the time to show
     */
    fun setTime(calendar: Calendar)
    {
        this.setTime(calendar.timeInMillis)
    }

    /**
     * Set hour format.
     * @param format to be set as this [timeFormat]
     */
    fun setHourFormat(format: DateFormat)
    {
        timeFormat = format
    }

    /**
     * Set Date format.
     * @param format to be set as this [dateFormat]
     */
    fun setDateFormat(format: DateFormat)
    {
        dateFormat = format
    }

    /**
     * Sets [View.OnClickListener] to [date_hour_holder] only.
     * @param listener [View.OnClickListener] for [date_hour_holder]
     */
    override fun setOnClickListener(listener: OnClickListener?) {
        // Clicks go only to the holder, so the center line and the empty marker area never trigger
        // the listener. This override runs after init; calling it before the holder is set would
        // throw.
        date_hour_holder.setOnClickListener(listener)
    }

    /**
     * Sets visibility of view.
     * @param aVisibility used to set visibility to this view
     */
    override fun setVisibility(aVisibility: Int) {
        // Any running animation is cleared first, so it cannot override the new visibility.
        clearAnimation()
        super.setVisibility(aVisibility)
    }
}
