/*
 * Declares the display and storage fields that every settings entry shares.
 */
package com.velvoza.mobile.settings

interface Preference {
    val isEnabled: Boolean
    val title: String
    val description: String?
    val order: Int
    val sharedPreferencesKey: String
    val contentDescription: String

    companion object
}
