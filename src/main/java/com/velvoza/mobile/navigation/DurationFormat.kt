/*
 * Turns a millisecond count into display text in the device locale: a zero-padded clock string for
 * elapsed time, or a localized phrase of days, hours and minutes whose unit words come from plural
 * resources.
 */
package com.velvoza.mobile.navigation

import android.content.Context
import com.velvoza.mobile.ux.common.LocaleMapper
import com.velvoza.mobile.R
import java.util.concurrent.TimeUnit

fun formatElapsedTime(context: Context, millis: Long): String {
    val locale = LocaleMapper.getDeviceLocale(context)
    // Hours are not wrapped at 24, so 3,725,000 ms gives "01:02:05" and 90,000,000 ms gives
    // "25:00:00". Under one hour the hour field is dropped, so 125,000 ms gives "02:05".
    return if (TimeUnit.MILLISECONDS.toHours(millis) > 0) {
        String.format(locale, "%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(millis),
                TimeUnit.MILLISECONDS.toMinutes(millis) % TimeUnit.HOURS.toMinutes(1),
                TimeUnit.MILLISECONDS.toSeconds(millis) % TimeUnit.MINUTES.toSeconds(1))
    } else {
        String.format(locale, "%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(millis) % TimeUnit.HOURS.toMinutes(1),
                TimeUnit.MILLISECONDS.toSeconds(millis) % TimeUnit.MINUTES.toSeconds(1))
    }
}

fun formatDurationText(context: Context?, millis: Long): String {
    if(context == null) {
        return ""
    }

    // Each part stays empty when its count is zero and otherwise starts with a space, so the
    // template receives blanks for missing units. Seconds are never shown.
    var days = ""
    var daysTitle = ""
    var hours = ""
    var hoursTitle = ""
    var minutes = ""
    var minutesTitle = ""

    val locale = LocaleMapper.getDeviceLocale(context)
    val numberOfDays = TimeUnit.MILLISECONDS.toDays(millis)
    if (numberOfDays > 0) {
        days = " ${String.format(locale, "%d", numberOfDays)}"
        daysTitle = " ${context.resources?.getQuantityString(R.plurals.numberOfDays, numberOfDays.toInt())}"
    }
    // Example: 90,060,000 ms is 1 day, then 25 hours mod 24 = 1 hour, then 1501 minutes mod 60 = 1
    // minute.
    val numberOfHours = TimeUnit.MILLISECONDS.toHours(millis) % TimeUnit.DAYS.toHours(1)
    if (numberOfHours > 0) {
        hours = " ${String.format(locale, "%d", numberOfHours)}"
        hoursTitle = " ${context.resources?.getQuantityString(R.plurals.numberOfHours, numberOfHours.toInt())}"
    }
    val numberOfMinutes = TimeUnit.MILLISECONDS.toMinutes(millis) % TimeUnit.HOURS.toMinutes(1)
    if (numberOfMinutes > 0) {
        minutes = " ${String.format(locale, "%d", numberOfMinutes)}"
        minutesTitle = " ${context.resources?.getQuantityString(R.plurals.numberOfMinutes, numberOfMinutes.toInt())}"
    }
    return context.getString(R.string.duration_with_text_up_to_days, days, daysTitle, hours, hoursTitle, minutes, minutesTitle)
}
