/*
 * Groups two kinds of settings entry under a plain Preference record. TogglePreference loads a
 * Boolean checked state from SharedPreferences once, at construction, and ChoicePreference wraps
 * an OptionSelection that reads the stored choice the same way. Neither writes back to
 * SharedPreferences, so changes live only in these objects.
 */
package com.velvoza.mobile.settings

import android.content.SharedPreferences

class PreferenceItem(
        override val isEnabled: Boolean = true,
        override val title: String,
        override val description: String? = null,
        override val order: Int = -1,
        override val sharedPreferencesKey: String = "",
        override val contentDescription: String
) : Preference {

    companion object

    class TogglePreference(
            override val isEnabled: Boolean = false,
            override val title: String,
            override val description: String?,
            override val order: Int,
            sharedPreferences: SharedPreferences,
            override val sharedPreferencesKey: String,
            val isDefaultChecked: Boolean,
            private val defaultValue: Int = -1,
            override val contentDescription: String
    ) : ToggleItem {
        private var checked = false

        init {
            // A missing key yields isDefaultChecked; unlike BooleanPreference, Int storage is
            // never consulted.
            checked = sharedPreferences.getBoolean(sharedPreferencesKey, isDefaultChecked)
        }

        override var isChecked: Boolean
            get() = checked
            set(value) {
                checked = value
            }
    }

    class ChoicePreference(
            override val isEnabled: Boolean = false,
            override val title: String,
            override val description: String?,
            override val order: Int,
            page: String,
            optionsList: ArrayList<String>,
            sharedPreferences: SharedPreferences,
            val defaultValue: String = "",
            withDescription: Boolean = true,
            override val sharedPreferencesKey: String,
            override val contentDescription: String
    ) : ChoiceItem {
        /**
         * The description reaches the selection only when withDescription is true, and a null
         * description becomes an empty string.
         */
        override val selection = OptionSelection(page, if(withDescription) description ?: "" else "", optionsList, sharedPreferences, defaultValue, sharedPreferencesKey)
    }
}
