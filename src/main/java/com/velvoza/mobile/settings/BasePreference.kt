/*
 * Builds preference items whose state is read from SharedPreferences once, when each item is
 * constructed. The selectable kind maps a stored integer to a checked flag or an option, the
 * choice kind passes its inputs to an OptionSelection, and the toggle kind reads a stored boolean.
 * None of them writes values back.
 */
package com.velvoza.mobile.settings

import android.content.SharedPreferences

/**
 * Every property has a private setter, and nothing in this class assigns one, so an instance
 * always keeps false, empty, null and zero.
 */
class BasePreference : Preference {
    override var isEnabled: Boolean = false
        private set
    override var title: String = ""
        private set
    override var description: String? = null
        private set
    override var order: Int = 0
        private set
    override var sharedPreferencesKey: String = ""
        private set
    override var contentDescription: String = ""
        private set

    class SelectablePreference(
        override val isEnabled: Boolean = false,
        override val title: String,
        override val description: String?,
        override val order: Int,
        optionsList: ArrayList<String>,
        sharedPreferences: SharedPreferences,
        override val sharedPreferencesKey: String,
        override val contentDescription: String
    ) : SelectableItem {
        override var options: ArrayList<String> = optionsList
            private set
        override var isChecked: Boolean = false
        override var selectedValue: String = ""

        init {
            // A stored 70 turns the item on; 10, 50 and 100 pick the first three options, anything else the last one
            val sharedValue = sharedPreferences.getInt(sharedPreferencesKey, -1)
            // A missing key reads as -1, which is not mapped, so it falls through to the last
            // option. A stored 70 leaves selectedValue empty.
            isChecked = sharedValue == 70
            if (!isChecked) {
                // The options list needs at least three entries when 10, 50 or 100 is stored, and
                // at least one entry for any other value, or the lookup throws.
                selectedValue = when(sharedValue) {
                    10 -> options[0]
                    50 -> options[1]
                    100 -> options[2]
                    else -> options.last()
                }
            }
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
        val defaultValue: String,
        override val sharedPreferencesKey: String,
        override val contentDescription: String
    ) : ChoiceItem {
        /**
         * A null description reaches OptionSelection as an empty string.
         */
        override val selection = OptionSelection(page, description ?: "", optionsList, sharedPreferences, defaultValue, sharedPreferencesKey)
    }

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
         * When the key is absent, defaultValue is used. Assigning isChecked later does not store
         * anything.
         */
        override var isChecked: Boolean = sharedPreferences.getBoolean(sharedPreferencesKey, defaultValue)
    }

    companion object {}

}
