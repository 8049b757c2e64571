/*
 * Pairs a fixed preference, whose values come only from its constructor, with toggle and choice
 * kinds that load their current state from SharedPreferences when they are built. The outer class
 * is enabled by default, with order -1 and an empty key.
 */
package com.velvoza.mobile.settings

import android.content.SharedPreferences

class StaticPreference(
        override val isEnabled: Boolean = true,
        override val title: String,
        override val description: String? = null,
        override val order: Int = -1,
        override val sharedPreferencesKey: String = "",
        override val contentDescription: String
) : Preference {

    class TogglePreference(
            override val isEnabled: Boolean = false,
            override val title: String,
            override val description: String?,
            override val order: Int,
            sharedPreferences: SharedPreferences,
            override val sharedPreferencesKey: String,
            val defaultValue: Boolean,
            private val index: Int = -1,
            override val contentDescription: String
    ) : ToggleItem {
        /**
         * Set from the stored boolean under the key, or from defaultValue when the key is absent.
         * Later assignments are not written back here.
         */
        override var isChecked: Boolean = sharedPreferences.getBoolean(sharedPreferencesKey, defaultValue)
    }

    class ChoicePreference(
            override val isEnabled: Boolean = false,
            override val title: String,
            override val description: String?,
            override val order: Int,
            page: String,
            optionsList: ArrayList<String>,
            sharedPreferences: SharedPreferences,
            val defaultValue: String,
            override val sharedPreferencesKey: String,
            override val contentDescription: String
    ) : ChoiceItem {
        /**
         * A null description becomes an empty string before OptionSelection receives it.
         */
        override val selection = OptionSelection(page, description ?: "", optionsList, sharedPreferences, defaultValue, sharedPreferencesKey)
    }

    companion object {}

}
