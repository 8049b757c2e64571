/*
 * Resolves the chosen option for a list setting by reading SharedPreferences once, at
 * construction, into value. Three keys store an index into options, and every other key stores the
 * option string itself, with default used when the key is missing.
 */
package com.velvoza.mobile.settings

import android.content.SharedPreferences

class OptionSelection(val title: String, val description: String, val options: ArrayList<String>, private val sharedPreferences: SharedPreferences, private val default: String, val sharedPreferencesKey: String) {
    var value = when(sharedPreferencesKey) {
        "PTZControlMode" -> options[sharedPreferences.getInt(sharedPreferencesKey, 0)]
        "CameraResolution" -> optionForIndex(sharedPreferences.getInt(sharedPreferencesKey, -1))
        "TimelineZoomLevel" -> options[sharedPreferences.getInt(sharedPreferencesKey, 2)]
        else -> sharedPreferences.getString(sharedPreferencesKey, default)
    }

    // Stored indices run in the reverse order of the options list
    private fun optionForIndex(index: Int) : String {
        // Example: a stored 0 yields options[3], and the missing-key default -1 yields
        // options.last(). Indices 0 to 3 need at least four options.
        return when(index) {
            0 -> options[3]
            1 -> options[2]
            2 -> options[1]
            3 -> options[0]
            else -> options.last()
        }
    }
}
