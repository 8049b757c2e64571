/*
 * Defines a settings entry whose nested ListChoice picks one of several strings. It builds an
 * OptionSelection at construction, which reads the current choice from SharedPreferences under its
 * key right away.
 */
package com.velvoza.mobile.settings

import android.content.SharedPreferences

class LabelItem(
        override val isEnabled: Boolean = true,
        override val title: String,
        override val description: String? = null,
        override val order: Int = -1,
        override val sharedPreferencesKey: String = "",
        override val contentDescription: String
) : Preference {

    companion object

    class ListChoice(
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
         * The selection is titled with page. Its description is this item's description, or empty
         * when withDescription is false or description is null.
         */
        override val selection = OptionSelection(page, if(withDescription) description ?: "" else "", optionsList, sharedPreferences, defaultValue, sharedPreferencesKey)
    }
}
