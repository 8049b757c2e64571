/*
 * Operations a settings screen issues to its model: loading a preference list from one of two
 * sources, storing choice, switch and slider values, and opening named pages.
 */
package com.velvoza.mobile.viewmodel

import com.velvoza.mobile.settings.Preference
import com.velvoza.mobile.settings.SelectableItem

interface SettingsCommands {
    fun loadFromCache()
    fun loadFromDefaults()
    fun applyStringSetting(key: String, item: String)
    fun slidedTo(
        item: String = "",
        currentItem: SelectableItem,
        high: Boolean = false,
        low: Boolean = false
    )
    fun openPage(opensPage: String)
    fun selectOption(category: Preference, order: Int)
    fun setSwitchState(category: Preference, order: Int, checked: Boolean)
}
