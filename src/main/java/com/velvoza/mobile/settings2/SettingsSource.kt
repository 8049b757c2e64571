/*
 * Settings screens get their Preference lists from the build methods and store each changed value
 * through the typed setter for its key.
 */
package com.velvoza.mobile.settings2

import com.velvoza.mobile.settings.Preference

/**
 * Builds the entries of the settings screens and writes their values.
 */
interface SettingsSource {
    fun setBoolean(key: String, value: Boolean)
    fun setInt(key: String, value: Int)
    fun setString(key: String, value: String)
    fun buildGeneralSettings(): ArrayList<Preference>
    fun buildVideoPushSettings(): ArrayList<Preference>
}
