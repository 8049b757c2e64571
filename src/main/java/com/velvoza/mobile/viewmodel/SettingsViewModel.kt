/*
 * Android ViewModel for a settings screen that acts as its own command handler and LiveData
 * source. It holds one preference list loaded from SettingsSource and writes user changes back
 * through the repository's setInt, setBoolean and setString. One of the two load methods must run
 * before setSwitchState, selectOption or applyStringSetting, since those read the list. Switch and
 * text values pass through applyValue, which picks the stored type per preference. Slider
 * qualities and resolutions turn labels from string-array resources into ints.
 */
package com.velvoza.mobile.viewmodel

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.velvoza.mobile.MainApplication
import com.velvoza.mobile.settings.BooleanItem.BooleanPreference
import com.velvoza.mobile.settings.BasePreference.ChoicePreference as ResolutionChoice
import com.velvoza.mobile.settings.ChoiceItem
import com.velvoza.mobile.settings.LabelItem
import com.velvoza.mobile.settings.OptionSelection
import com.velvoza.mobile.settings.Preference
import com.velvoza.mobile.settings.PreferenceItem.ChoicePreference
import com.velvoza.mobile.settings.SelectableItem
import com.velvoza.mobile.settings.ToggleItem
import com.velvoza.mobile.settings2.SettingsSource
import com.velvoza.mobile.R

/**
 * app supplies strings and arrays, and repository is both the list source and the value store;
 * with these constructor arguments it needs a custom ViewModelProvider.Factory.
 */
class SettingsViewModel(
    private val app: MainApplication,
    private val repository: SettingsSource
) : AndroidViewModel(app), SettingsCommands, SettingsHost, SettingsLiveData {
    /**
     * Both host properties return this object itself, so commands and events share one instance
     * and one state.
     */
    override val commands: SettingsCommands
        get() = this
    override val events: SettingsLiveData
        get() = this

    override val itemLiveData = MutableLiveData<OptionSelection>()
    override val helpLiveData = MutableLiveData<Unit>()
    override val versionLiveData = MutableLiveData<Unit>()
    override val categoriesLiveData = MutableLiveData<ArrayList<Preference>>()
    /**
     * Set only by the two load methods, so reading it earlier throws
     * UninitializedPropertyAccessException. The same list object is posted to categoriesLiveData,
     * so in-place changes such as isChecked are visible through it.
     */
    private lateinit var localData: ArrayList<Preference>

    /**
     * Replaces the list with the repository's general settings and publishes it to observers.
     */
    override fun loadFromCache() {
        localData = repository.buildGeneralSettings()
        categoriesLiveData.value = localData
    }

    /**
     * Same as loadFromCache, but with the video push settings list.
     */
    override fun loadFromDefaults() {
        localData = repository.buildVideoPushSettings()
        categoriesLiveData.value = localData
    }

    /**
     * Finds the preference equal to category that has the same order. No match returns without
     * storing anything, and a match that is not a ToggleItem throws on the cast. The flag is set
     * on the in-memory item before applyValue persists it.
     */
    override fun setSwitchState(category: Preference, order: Int, checked: Boolean) {
        // apply checked value to Preferences object
        val find = localData.find { it == category && it.order == order } ?: return
        (find as ToggleItem).isChecked = checked
        applyValue(find, checked)
    }

    override fun selectOption(category: Preference, order: Int) {
        // The match must exist and be a ChoiceItem, because a null result or any other type makes
        // the cast throw.
        val findChoice = localData.find { it == category && it.order == order } as ChoiceItem
        // An option with an empty title is not published, so observers see no change.
        if (findChoice.selection.title.isNotEmpty()) {
            itemLiveData.value = findChoice.selection
        }
    }

    /**
     * Does nothing for an empty item. Otherwise every ChoiceItem whose title matches key, ignoring
     * case, is stored as text.
     */
    override fun applyStringSetting(key: String, item: String) {
        var lens: ChoiceItem? = null
        if (item.isNotEmpty()) {
            for (preference in localData) {
                if(preference is ChoiceItem) {
                    if (preference.selection.title.equals(key, ignoreCase = true)) {
                        applyValue(preference, text = item)
                        lens = preference
                    }
                    // This check runs apart from the title match, so on every call this preference
                    // receives item as a resolution label; if its title also matches key, the text
                    // write happens first.
                    if (preference.selection.sharedPreferencesKey == "CameraResolution") {
                        applyValue(preference, resolution = item)
                        lens = preference
                    }
                }
            }
            // Only the last matched preference gets item in its in-memory selection; with no match
            // lens stays null and nothing changes.
            lens?.selection?.value = item
        }
    }

    override fun slidedTo(
        item: String,
        currentItem: SelectableItem,
        high: Boolean,
        low: Boolean
    ) {
        // high and low store fixed qualities; otherwise the quality follows the chosen label
        var qsValue = 70
        // high is checked first, so passing high and low together stores 70.
        if (high) {
            repository.setInt(currentItem.sharedPreferencesKey, 70)
            return
        }
        if (low) {
            repository.setInt(currentItem.sharedPreferencesKey, 10)
            return
        }

        // The array needs at least three entries for the indexing below; a label that matches none
        // of them keeps the initial 70.
        val qualitySettings = app.resources.getStringArray(R.array.VideoPushQualitySettings)
        // Example: an item equal to the second entry, ignoring case, stores 50, and one equal to
        // the third stores 100.
        if (item.equals(qualitySettings[0], ignoreCase = true)) {
            qsValue = 10
        } else if (item.equals(qualitySettings[1], ignoreCase = true)) {
            qsValue = 50
        } else if (item.equals(qualitySettings[2], ignoreCase = true)) {
            qsValue = 100
        }
        repository.setInt(currentItem.sharedPreferencesKey, qsValue)
    }

    /**
     * Only the exact strings HELP and VERSION emit, and any other value is ignored. setValue
     * notifies observers even when Unit is set again, so repeated requests still reach them.
     */
    override fun openPage(opensPage: String) {
        when (opensPage) {
            "HELP" -> helpLiveData.value = Unit
            "VERSION" -> versionLiveData.value = Unit
        }
    }

    /**
     * Each non-null argument is handled on its own, though the callers here pass only one per
     * call.
     */
    private fun applyValue(
        category: Preference,
        checked: Boolean? = null,
        text: String? = null,
        resolution: String? = null
    ) {
        // Example: checked true gives 1, stored as int 1 for the usage data preference, or as
        // boolean true (1 != 0) for any other.
        if (checked != null)
            checked.let {
                val checkedInt = if (it) 1 else 0
                // the usage data setting is stored as an int, all other switches as booleans
                if (
                    category is BooleanPreference &&
                    category.title == app.getString(R.string.provide_usage_data)
                )
                    repository.setInt(category.sharedPreferencesKey, checkedInt)
                else repository.setBoolean(category.sharedPreferencesKey, checkedInt != 0)
            }
        // The int path needs both the right class and the right key; any other preference stores
        // the label as a string.
        if (text != null) {
            // some choices are stored as the index of the selected option
            if (category is ChoicePreference && category.selection.sharedPreferencesKey == "PTZControlMode") {
                // Example: text equal to the third option stores 2, and text that matches no
                // option stores 0.
                repository.setInt(category.sharedPreferencesKey, indexOfOption(category.selection, text))
            } else if (category is LabelItem.ListChoice && category.selection.sharedPreferencesKey == "TimelineZoomLevel") {
                repository.setInt(category.sharedPreferencesKey, indexOfOption(category.selection, text))
            } else {
                repository.setString(category.sharedPreferencesKey, text)
            }
        }
        if (resolution != null) {
            // Loaded on every resolution call, even when the category check below fails.
            val resolutionArr = app.resources.getStringArray(R.array.VideoPushQualitySettingsHD)
            // ResolutionChoice is the aliased BasePreference.ChoicePreference, a different type
            // from the PreferenceItem.ChoicePreference checked for PTZControlMode.
            if (
                category is ResolutionChoice &&
                category.selection.sharedPreferencesKey == "CameraResolution"
            ) {
                // resolutions are stored in reverse order of the displayed list
                when {
                    // Example: the first listed label stores 3 and the fourth stores 0, while a
                    // label that matches no entry stores nothing.
                    resolution.equals(resolutionArr[0], ignoreCase = true) ->
                        repository.setInt(category.sharedPreferencesKey, 3)
                    resolution.equals(resolutionArr[1], ignoreCase = true) ->
                        repository.setInt(category.sharedPreferencesKey, 2)
                    resolution.equals(resolutionArr[2], ignoreCase = true) ->
                        repository.setInt(category.sharedPreferencesKey, 1)
                    resolution.equals(resolutionArr[3], ignoreCase = true) ->
                        repository.setInt(category.sharedPreferencesKey, 0)
                }
            }
        }
    }

    /**
     * Returns the position of the last option equal to value, or 0 when none matches. Example:
     * options A, B, A with value A gives 2.
     */
    private fun indexOfOption(option: OptionSelection, value: String): Int {
        val options = option.options
        var index = 0
        var pos = 0
        for (opt in options) {
            if (opt == value)
                index = pos
            pos++
        }
        return index
    }
}
