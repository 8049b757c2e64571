/*
 * Defines a read-only information entry: the outer class is a plain Preference record of display
 * fields, and the nested InfoPreference is a SummaryItem that adds a nullable value string, shown
 * with title and description, and never reads SharedPreferences.
 */
package com.velvoza.mobile.settings

class InfoItem(
        override val isEnabled: Boolean = true,
        override val title: String,
        override val description: String? = null,
        override val order: Int = -1,
        override val sharedPreferencesKey: String = "",
        override val contentDescription: String
) : Preference {

    companion object

    class InfoPreference(
            override val isEnabled: Boolean = false,
            override val title: String,
            override val description: String?,
            override val order: Int,
            override val sharedPreferencesKey: String = "",
            override val value: String?,
            override val contentDescription: String
    ) : SummaryItem
}
