/*
 * Declares a Preference that shows an extra, possibly null, value string.
 */
package com.velvoza.mobile.settings

interface SummaryItem : Preference {
    val value: String?
}
