/*
 * Observable outputs of a settings model: Unit signals for the help and version pages, an option
 * to show, and the category list.
 */
package com.velvoza.mobile.viewmodel

import androidx.lifecycle.MutableLiveData
import com.velvoza.mobile.settings.OptionSelection
import com.velvoza.mobile.settings.Preference

interface SettingsLiveData {
    val helpLiveData: MutableLiveData<Unit>
    val versionLiveData: MutableLiveData<Unit>
    val itemLiveData: MutableLiveData<OptionSelection>
    val categoriesLiveData: MutableLiveData<ArrayList<Preference>>
}
