/*
 * Holds a toggle settings entry: the outer class is a plain Preference record of display fields,
 * and the nested BooleanPreference is a ToggleItem whose checked state is read from
 * SharedPreferences once, in init, as either a Boolean or an Int, chosen by its defaultValue.
 */
package com.velvoza.mobile.settings

import android.content.SharedPreferences

class BooleanItem(
        override val isEnabled: Boolean = true,
        override val title: String,
        override val description: String? = null,
        override val order: Int = -1,
        override val sharedPreferencesKey: String = "",
        override val contentDescription: String
) : Preference {

    companion object

    class BooleanPreference(
            override val isEnabled: Boolean = false,
            override val title: String,
            override val description: String,
            override val order: Int,
            sharedPreferences: SharedPreferences,
            override val sharedPreferencesKey: String,
            val isDefaultChecked: Boolean = false,
            val defaultValue: Int = Int.MAX_VALUE,
            override val contentDescription: String
    ) : ToggleItem {
        private var checked = false

        init {
            // Read value from Boolean sharedPreferences
            if (defaultValue == Int.MAX_VALUE)
                checked = sharedPreferences.getBoolean(sharedPreferencesKey, isDefaultChecked)
            // Read value from Integer sharedPreferences
            else
                checked = sharedPreferences.getInt(sharedPreferencesKey, defaultValue) == 1
        }

        override var isChecked: Boolean
            get() = checked
            set(value) {
                // Only this field changes; nothing here writes back to SharedPreferences.
                checked = value
            }
    }
}
