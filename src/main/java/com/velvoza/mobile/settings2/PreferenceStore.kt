/*
 * Declares a store that exposes two preference lists and key-based setters for boolean, string and
 * integer values.
 */
package com.velvoza.mobile.settings2

import com.velvoza.mobile.settings.Preference

interface PreferenceStore {
    val preferences: ArrayList<Preference>
    val allPreferences: ArrayList<Preference>

    fun setValue(key: String, value: Boolean)
    fun setValue(key: String, value: String)
    fun setValue(key: String, value: Int)
}
