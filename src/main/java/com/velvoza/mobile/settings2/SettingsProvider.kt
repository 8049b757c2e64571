/*
 * Builds the lists of entries for the general and video-push settings pages, and writes single
 * values into SharedPreferences. SettingsProvider holds one SharedPreferences instance and the
 * application. The builders read localized strings, English strings, string arrays and feature
 * flags from the application. Each entry that stores a value receives that same SharedPreferences
 * instance along with its key and default, and the set methods write through the same instance. A
 * list's order is the order of the add calls, and the flags checked at call time decide whether
 * whole entries or sections are included.
 */
package com.velvoza.mobile.settings2

import android.content.SharedPreferences
import com.velvoza.mobile.MainApplication
import com.velvoza.mobile.settings.BooleanItem
import com.velvoza.mobile.settings.InfoItem
import com.velvoza.mobile.settings.LabelItem
import com.velvoza.mobile.settings.Preference
import com.velvoza.mobile.settings.PreferenceItem
import com.velvoza.mobile.settings.BasePreference
import com.velvoza.mobile.settings.StaticPreference
import com.velvoza.mobile.R

/**
 * Implements SettingsSource over a single SharedPreferences instance, with the application
 * supplying the strings, arrays and flags that shape each list.
 */
class SettingsProvider(
    private val sharedPreferences: SharedPreferences,
    private val app: MainApplication
) : SettingsSource {
 
    /**
     * Each setter opens its own editor and calls apply(), which updates the in-memory values at
     * once and writes to disk in the background. A later read through the same instance therefore
     * sees the new value right away. A key that already holds a value of another type is replaced,
     * so calling this with a key stored as an Int, such as AnalyticsMode, changes the type stored
     * under it.
     */
    override fun setBoolean(key: String, value: Boolean) {
        sharedPreferences.edit().putBoolean(key, value).apply()
    }
 
    /**
     * Same single-edit, apply() pattern as setBoolean, for Int values such as the AnalyticsMode
     * described in buildGeneralSettings.
     */
    override fun setInt(key: String, value: Int) {
        sharedPreferences.edit().putInt(key, value).apply()
    }
 
    /**
     * Same single-edit, apply() pattern, storing a String under the key.
     */
    override fun setString(key: String, value: String) {
        sharedPreferences.edit().putString(key, value).apply()
    }
 
    /**
     * Produces the general page from top to bottom: a title entry and keep-alive, then the
     * optional demo-server, usage-data and push entries, then the fixed video, controls and help
     * sections, then an optional debug section. Each call creates a new list and new entry
     * objects, so strings and flags are read again every time.
     */
    override fun buildGeneralSettings(): ArrayList<Preference> {
        val general = ArrayList<Preference>()
        // The English title is used only for the title entry's content description, so that
        // description stays the same in any device language, while the visible title is localized.
        val title = app.getEnglishString(R.string.general_setting_title);
        general.add(BooleanItem(title = app.getString(R.string.general_setting_title), contentDescription = "Title_${title}"))
        // The order argument receives the title's string resource id, as most entries here do.
        // Direct Streaming passes 1 instead, and the debug rows pass -1. The content description
        // is the English title, with no Title_ prefix.
        general.add(BooleanItem.BooleanPreference(
            title = app.getString(R.string.keepalive_pref_title),
            description =  app.getString(R.string.keepalive_pref_summary),
            order = R.string.keepalive_pref_title,
            sharedPreferences = sharedPreferences,
            sharedPreferencesKey = "KeepAlive",
            isDefaultChecked = false,
            contentDescription = app.getEnglishString(R.string.keepalive_pref_title)))
        // The demo-server entry is added only when this resource boolean is true. When it is
        // false, nothing here reads or clears a stored HideDemoServer value; the entry is just
        // left out of the list.
        if (app.resources.getBoolean(R.bool.oem_enable_demo_server)) {
            general.add(BooleanItem.BooleanPreference(
                title = app.getString(R.string.hide_demoserver_title),
                description =  app.getString(R.string.hide_demoserver_summary),
                order = R.string.hide_demoserver_title,
                sharedPreferences = sharedPreferences,
                sharedPreferencesKey = "HideDemoServer",
                isDefaultChecked = false,
                contentDescription = app.getEnglishString(R.string.hide_demoserver_title)))
        }
        // The usage-data summary is formatted with the privacy HTML from the application. The
        // mode is stored as an Int, so the Int defaultValue -2 (no choice made yet, as in
        // MainApplication) makes the item read it with getInt rather than getBoolean.
        if (app.isAnalyticsAvailable()) {
            general.add(BooleanItem.BooleanPreference(
                title = app.getString(R.string.provide_usage_data),
                description =  app.getString(R.string.usage_data_description, app.privacyHtml),
                order = R.string.provide_usage_data,
                sharedPreferences = sharedPreferences,
                sharedPreferencesKey = "AnalyticsMode",
                defaultValue = -2,
                contentDescription = app.getEnglishString(R.string.provide_usage_data)))
        }

        // The push entry is left out when the application reports push as disabled. It is the only
        // boolean entry in this method that defaults to checked.
        if (!app.isPushDisabled) {
            general.add(BooleanItem.BooleanPreference(
                title = app.getString(R.string.push_notifications_title),
                description =  app.getString(R.string.push_notifications_summary),
                order = R.string.push_notifications_title,
                sharedPreferences = sharedPreferences,
                sharedPreferencesKey = "PushNotifications",
                isDefaultChecked = true,
                contentDescription = app.getEnglishString(R.string.push_notifications_title)))
        }

        
        // These three sections are always added, in this order. Each opens with a title-only entry
        // whose content description carries the Title_ prefix. The FPS choice gets its default as
        // the literal 8 frames rather than from its options array. The video diagnostics default
        // is read from the application when the list is built. The PTZ choice passes isEnabled =
        // false.
        general.addAll(listOf(
            StaticPreference(
                title = app.getString(R.string.video_quality_setting_title),
                contentDescription = "Title_${app.getEnglishString(R.string.video_quality_setting_title)}"
            ),
            StaticPreference.ChoicePreference(
                title = app.getString(R.string.fps_pref_title),
                description =  app.getString(R.string.fps_pref_summary),
                order = R.string.fps_pref_title,
                page = app.getString(R.string.fps_pref_title),
                optionsList = ArrayList(app.resources.getStringArray(R.array.FPSSettings).asList()),
                sharedPreferences = sharedPreferences,
                defaultValue = "8 frames",
                sharedPreferencesKey = "FPS",
                contentDescription = app.getEnglishString(R.string.fps_pref_title)
            ),
            StaticPreference.TogglePreference(
                title = app.getString(R.string.bandwidth_pref_title),
                description =  app.getString(R.string.bandwidth_pref_summary),
                order = R.string.bandwidth_pref_title,
                sharedPreferences = sharedPreferences,
                sharedPreferencesKey = "BandwidthOptimization",
                defaultValue = true,
                contentDescription = app.getEnglishString(R.string.bandwidth_pref_title)
            ),
            StaticPreference.TogglePreference(
                title = app.getString(R.string.downsampling_pref_title),
                description =  app.getString(R.string.downsampling_pref_summary),
                order = R.string.downsampling_pref_title,
                sharedPreferences = sharedPreferences,
                sharedPreferencesKey = "UserInitiatedDownsampling",
                defaultValue = false,
                contentDescription = app.getEnglishString(R.string.downsampling_pref_title)
            ),
            StaticPreference.TogglePreference(
                title = app.getString(R.string.direct_streaming_settings_title),
                description = app.getString(R.string.direct_streaming_settings_description),
                order = 1,
                sharedPreferences = sharedPreferences,
                sharedPreferencesKey = "DirectStreaming",
                defaultValue = true,
                contentDescription = app.getEnglishString(R.string.direct_streaming_settings_title)
            ),
            StaticPreference.TogglePreference(
                title = app.getString(R.string.grid_keyframes_only_pref_title),
                description =  app.getString(R.string.grid_keyframes_only_pref_summary),
                order = R.string.grid_keyframes_only_pref_title,
                sharedPreferences = sharedPreferences,
                sharedPreferencesKey = "GridKeyFramesOnly",
                defaultValue = true,
                contentDescription = app.getEnglishString(R.string.grid_keyframes_only_pref_title)
            ),
            StaticPreference.TogglePreference(
                title = app.getString(R.string.video_diagnostic_pref_title),
                description =  app.getString(R.string.video_diagnostic_pref_summary),
                order = R.string.video_diagnostic_pref_title,
                sharedPreferences = sharedPreferences,
                sharedPreferencesKey = "VideoDiagnosticsOverlay",
                defaultValue = app.isDefaultVideoDiagnosticsOverlay(),
                contentDescription = app.getEnglishString(R.string.video_diagnostic_pref_title)
            ),

            // Controls settings
            PreferenceItem(
                title = app.getString(R.string.controls_setting_title),
                contentDescription = "Title_${app.getEnglishString(R.string.controls_setting_title)}"
            ),
            PreferenceItem.TogglePreference(
                title = app.getString(R.string.autohide_video_controls_setting_title),
                description =  app.getString(R.string.autohide_video_controls_setting_summary),
                order = R.string.autohide_video_controls_setting_title,
                sharedPreferences = sharedPreferences,
                sharedPreferencesKey = "Playback_AutoHide",
                isDefaultChecked = false,
                contentDescription = app.getEnglishString(R.string.autohide_video_controls_setting_title)
            ),
            PreferenceItem.ChoicePreference(
                title = app.getString(R.string.default_ptz_setting_title),
                description =  app.getString(R.string.default_ptz_setting_summary),
                order = R.string.default_ptz_setting_title,
                page = app.getString(R.string.default_ptz_setting_title),
                optionsList = ArrayList(app.resources.getStringArray(R.array.PTZSettings).asList()),
                sharedPreferences = sharedPreferences,
                defaultValue = "PTZ Control",
                isEnabled = false,
                sharedPreferencesKey = "PTZControlMode",
                contentDescription = app.getEnglishString(R.string.default_ptz_setting_title)
            ),

            InfoItem(
                title = app.getString(R.string.help_about_title),
                contentDescription = "Title_${app.getEnglishString(R.string.help_about_title)}"
            ),
            InfoItem.InfoPreference(
                title = app.getString(R.string.menu_milestone),
                description = "",
                order = R.string.menu_milestone,
                value = "HELP",
                contentDescription = app.getEnglishString(R.string.menu_milestone)
            ),
            InfoItem.InfoPreference(
                title = app.getString(R.string.client_version),
                description =  app.getString(R.string.label_version_text, app.getString(R.string.app_version)),
                order = R.string.client_version,
                value = "VERSION",
                contentDescription = app.getEnglishString(R.string.client_version)
            )))

        // The debug section uses hard-coded English text and order -1 throughout. The zoom-level
        // choice and the build, global build and branch labels all pass isEnabled = false. The
        // labels take their descriptions from string resources, and the zoom-level choice stores
        // under TimelineZoomLevel with a default of 10 minutes.
        if (app.shouldShowDebugInfo()) {
            general.addAll(listOf(LabelItem(title = "Debug", contentDescription = "Title_DEBUG"),
                LabelItem.ListChoice(
                    title = "Timeline zoom level",
                    description = "Zoom level of timeline",
                    order = -1,
                    page = "Choose zoom level of timeline",
                    optionsList = ArrayList(app.resources.getStringArray(R.array.timeline_zoomlevel).asList()),
                    sharedPreferences = sharedPreferences,
                    defaultValue = "10 minutes",
                    isEnabled = false,
                    sharedPreferencesKey = "TimelineZoomLevel",
                    contentDescription = "TimelineZoomLevel"
                ),
                 LabelItem(
                    title = app.getString(R.string.label_build_number_text),
                    description =  app.getString(R.string.build_number),
                    order = -1,
                    isEnabled = false,
                    contentDescription = app.getEnglishString(R.string.label_build_number_text)
                ),
                LabelItem(
                    title = app.getString(R.string.label_global_build),
                    description =   app.getString(R.string.global_number),
                    order = -1,
                    isEnabled = false,
                    contentDescription = app.getEnglishString(R.string.label_global_build)
                ),
                LabelItem(
                    title = app.getString(R.string.label_branch_text),
                    description = app.getString(R.string.branch_name),
                    order = -1,
                    isEnabled = false,
                    contentDescription = app.getEnglishString(R.string.label_branch_text)
                )))
        }
        
        // The caller gets a new mutable list; this class keeps no reference to it.
        return general
    }
 
    /**
     * Returns three entries with orders 1, 2 and 3, with no conditions. The resolution choice
     * takes its options from the HD quality array and defaults to auto. The JPEGQuality entry
     * passes no defaultValue, so its constructor's default applies. Location defaults to off.
     */
    override fun buildVideoPushSettings(): ArrayList<Preference> {
        return ArrayList(listOf(
            BasePreference.ChoicePreference(
                title = app.getString(R.string.videopush_settings_resolution),
                description = app.getString(R.string.videopush_settings_resolution_summary),
                order = 1,
                page = app.getString(R.string.videopush_settings_resolution),
                optionsList = ArrayList(app.resources.getStringArray(R.array.VideoPushQualitySettingsHD).asList()),
                sharedPreferences = sharedPreferences,
                defaultValue = "auto",
                sharedPreferencesKey = "CameraResolution",
                contentDescription = app.getEnglishString(R.string.videopush_settings_resolution)
            ),
            BasePreference.SelectablePreference(
                title = app.getString(R.string.videopush_settings_quality),
                description = app.getString(R.string.videopush_settings_quality_summary),
                order = 2,
                optionsList = ArrayList(app.resources.getStringArray(R.array.VideoPushQualitySettings).asList()),
                sharedPreferences = sharedPreferences,
                sharedPreferencesKey = "JPEGQuality",
                contentDescription = app.getEnglishString(R.string.videopush_settings_quality)
            ),
            BasePreference.TogglePreference(
                title = app.getString(R.string.videopush_settings_location),
                description = app.getString(R.string.videopush_settings_location_summary),
                order = 3,
                sharedPreferences = sharedPreferences,
                sharedPreferencesKey = "VideoPushLocation",
                defaultValue = false,
                contentDescription = app.getEnglishString(R.string.videopush_settings_location)
            )
        ))
    }
}
