/*
 * Lists the ruler's tick intervals from a day down to a minute. Each level derives its tick and
 * label scale bounds from its length in seconds, and formats its labels with its own date pattern
 * in the device locale.
 */
package com.velvoza.mobile.app.timeline.drawing

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * A tick interval of the timeline ruler. Scales are in the timeline's units per inch (seconds per
 * inch): a level's ticks are drawn while offset < scale <= maxScale, at least a tenth of an inch
 * apart, and labelled while scale <= minScale, at least half an inch apart. No level is hidden
 * when zoomed in, so every offset is 0.
 */
enum class ZoomLevel(val seconds: Int, val factor: Float, private val pattern: String) {
    DAY(86400, 1.0F, "d MMM"),
    SIX_HOURS(21600, 0.85F, "HH:mm"),
    HOUR(3600, 0.7F, "HH:mm"),
    QUARTER(900, 0.5F, "HH:mm"),
    FIVE_MINUTES(300, 0.4F, "HH:mm"),
    MINUTE(60, 0.3F, "HH:mm");

    val offset: Double = 0.0
    /**
     * Example: HOUR labels its ticks while the scale is at most 7200 and draws them up to 36000
     * seconds per inch.
     */
    val minScale: Double get() = seconds * 2.0
    val maxScale: Double get() = seconds * 10.0

    /**
     * The label of a tick; time is in seconds.
     */
    fun format(time: Long): String = SimpleDateFormat(pattern, Locale.getDefault()).format(Date(time * 1000))

    companion object {
        /** From the coarsest level to the finest. */
        fun getLevels(): List<ZoomLevel> = values().toList()
    }
}
