package com.velvoza.mobile.settings2

import android.content.SharedPreferences
import com.velvoza.mobile.MainApplication
import com.velvoza.mobile.settings.BooleanItem
import com.velvoza.mobile.settings.InfoItem
import com.velvoza.mobile.settings.LabelItem
import com.velvoza.mobile.settings.Preference
import com.velvoza.mobile.settings.PreferenceItem
import com.velvoza.mobile.settings.VideoPushItem
import com.velvoza.mobile.settings.VideoQualityItem
import com.velvoza.mobile.R

/**
 * Supplies the settings screens with their entries and writes values into the given
 * SharedPreferences. The application gives localized and English strings, resources, and the
 * feature flags that decide which entries appear.
 */
class SettingsProvider(
    private val sharedPreferences: SharedPreferences,
    private val app: MainApplication
) : SettingsSource {
 
    /**
     * apply() commits the change to memory at once and writes it to disk in the background, so a
     * read straight after this call sees the new value even before the write finishes.
     */
    override fun setBoolean(key: String, value: Boolean) {
        sharedPreferences.edit().putBoolean(key, value).apply()
    }
 
    /**
     * Stored with the same asynchronous apply() as the boolean setter. Reading this key back as
     * another type would fail, so callers must keep each key's type consistent.
     */
    override fun setInt(key: String, value: Int) {
        sharedPreferences.edit().putInt(key, value).apply()
    }
 
    /**
     * Stored asynchronously through apply(). Choice preferences such as "FPS" and "PTZControlMode"
     * hold their choice as a string, so values written here for those keys should match entries in
     * their resource arrays.
     */
    override fun setString(key: String, value: String) {
        sharedPreferences.edit().putString(key, value).apply()
    }
 
    /**
     * A new list is built on every call, so titles, summaries and the build-dependent entries
     * reflect the locale and application state at the moment of the call. Callers may change the
     * returned list without affecting later calls.
     */
    override fun buildGeneralSettings(): ArrayList<Preference> {
        val general = ArrayList<Preference>()
        // The English copy of the section title feeds the accessibility label, so the label stays
        // the same whatever the device locale is; the visible title on the next line uses the
        // localized string.
        val title = app.getStringLocaleEN(R.string.general_setting_title);
        // Section headers get an accessibility label prefixed with "Title_", which keeps them
        // apart from the toggles beneath them whose labels are the bare English title.
        general.add(BooleanItem(title = app.getString(R.string.general_setting_title), a11yLabel = "Title_${title}"))
        // The keep-alive toggle defaults to off until the user changes it. Its accessibility label
        // is the English title without the header prefix.
        general.add(BooleanItem.BooleanPreference(
            title = app.getString(R.string.keepalive_pref_title),
            summary =  app.getString(R.string.keepalive_pref_summary),
            titleId = R.string.keepalive_pref_title,
            sharedPreferences = sharedPreferences,
            key = "KeepAlive",
            defaultValue = false,
            a11yLabel = app.getStringLocaleEN(R.string.keepalive_pref_title)))
        // The hide-demo-server toggle is offered only when the build resources enable the demo
        // server, so the "HideDemoServer" key may never be written on other builds.
        if (app.resources.getBoolean(R.bool.oem_enable_demo_server)) {
            general.add(BooleanItem.BooleanPreference(
                title = app.getString(R.string.hide_demoserver_title),
                summary =  app.getString(R.string.hide_demoserver_summary),
                titleId = R.string.hide_demoserver_title,
                sharedPreferences = sharedPreferences,
                key = "HideDemoServer",
                defaultValue = false,
                a11yLabel = app.getStringLocaleEN(R.string.hide_demoserver_title)))
        }
        // The usage-data summary is formatted with the privacy HTML from the application. A
        // summaryHeight of -2 is passed instead of a fixed height; this entry sets no
        // defaultValue, so whatever default the item type has applies.
        if (app.isAnalyticsAvailable()) {
            general.add(BooleanItem.BooleanPreference(
                title = app.getString(R.string.provide_usage_data),
                summary =  app.getString(R.string.usage_data_description, app.privacyHtml),
                titleId = R.string.provide_usage_data,
                sharedPreferences = sharedPreferences,
                key = "AnalyticsMode",
                summaryHeight = -2,
                a11yLabel = app.getStringLocaleEN(R.string.provide_usage_data)))
        }

        // The push notification toggle is left out entirely when push is disabled for the app. Its
        // default of true applies only while "PushNotifications" has never been stored.
        if (!app.isPushDisabled) {
            general.add(BooleanItem.BooleanPreference(
                title = app.getString(R.string.push_notifications_title),
                summary =  app.getString(R.string.push_notifications_summary),
                titleId = R.string.push_notifications_title,
                sharedPreferences = sharedPreferences,
                key = "PushNotifications",
                defaultValue = true,
                a11yLabel = app.getStringLocaleEN(R.string.push_notifications_title)))
        }

        
        // The order of this list is the order the screen shows: the video quality header and its
        // items, then the controls header and its items, then help and about. Each header must
        // come directly before the entries it groups.
        general.addAll(listOf(
            VideoQualityItem(
                title = app.getString(R.string.video_quality_setting_title),
                a11yLabel = "Title_${app.getStringLocaleEN(R.string.video_quality_setting_title)}"
            ),
            VideoQualityItem.FpsChoice(
                title = app.getString(R.string.fps_pref_title),
                summary =  app.getString(R.string.fps_pref_summary),
                titleId = R.string.fps_pref_title,
                defaultValueTitle = app.getString(R.string.fps_pref_title),
                choices = ArrayList(app.resources.getStringArray(R.array.FPSSettings).asList()),
                sharedPreferences = sharedPreferences,
                defaultValue = "10 frames",
                key = "FPS",
                a11yLabel = app.getStringLocaleEN(R.string.fps_pref_title)
            ),
            VideoQualityItem.VideoToggle(
                title = app.getString(R.string.bandwidth_pref_title),
                summary =  app.getString(R.string.bandwidth_pref_summary),
                titleId = R.string.bandwidth_pref_title,
                sharedPreferences = sharedPreferences,
                key = "BandwidthOptimization",
                defaultValue = true,
                a11yLabel = app.getStringLocaleEN(R.string.bandwidth_pref_title)
            ),
            VideoQualityItem.VideoToggle(
                title = app.getString(R.string.downsampling_pref_title),
                summary =  app.getString(R.string.downsampling_pref_summary),
                titleId = R.string.downsampling_pref_title,
                sharedPreferences = sharedPreferences,
                key = "UserInitiatedDownsampling",
                defaultValue = false,
                a11yLabel = app.getStringLocaleEN(R.string.downsampling_pref_title)
            ),
            VideoQualityItem.VideoToggle(
                title = app.getString(R.string.direct_streaming_settings_title),
                summary = app.getString(R.string.direct_streaming_settings_description),
                titleId = 1,
                sharedPreferences = sharedPreferences,
                key = "DirectStreaming",
                defaultValue = true,
                a11yLabel = app.getStringLocaleEN(R.string.direct_streaming_settings_title)
            ),
            VideoQualityItem.VideoToggle(
                title = app.getString(R.string.grid_keyframes_only_pref_title),
                summary =  app.getString(R.string.grid_keyframes_only_pref_summary),
                titleId = R.string.grid_keyframes_only_pref_title,
                sharedPreferences = sharedPreferences,
                key = "GridKeyFramesOnly",
                defaultValue = true,
                a11yLabel = app.getStringLocaleEN(R.string.grid_keyframes_only_pref_title)
            ),
            VideoQualityItem.VideoToggle(
                title = app.getString(R.string.video_diagnostic_pref_title),
                summary =  app.getString(R.string.video_diagnostic_pref_summary),
                titleId = R.string.video_diagnostic_pref_title,
                sharedPreferences = sharedPreferences,
                key = "VideoDiagnosticsOverlay",
                defaultValue = app.showVideoDiagnosticsByDefault(),
                a11yLabel = app.getStringLocaleEN(R.string.video_diagnostic_pref_title)
            ),

            // Controls settings
            PreferenceItem(
                title = app.getString(R.string.controls_setting_title),
                a11yLabel = "Title_${app.getStringLocaleEN(R.string.controls_setting_title)}"
            ),
            PreferenceItem.TogglePreference(
                title = app.getString(R.string.autohide_video_controls_setting_title),
                summary =  app.getString(R.string.autohide_video_controls_setting_summary),
                titleId = R.string.autohide_video_controls_setting_title,
                sharedPreferences = sharedPreferences,
                key = "Playback_AutoHide",
                defaultValue = false,
                a11yLabel = app.getStringLocaleEN(R.string.autohide_video_controls_setting_title)
            ),
            PreferenceItem.ChoicePreference(
                title = app.getString(R.string.default_ptz_setting_title),
                summary =  app.getString(R.string.default_ptz_setting_summary),
                titleId = R.string.default_ptz_setting_title,
                defaultValueTitle = app.getString(R.string.default_ptz_setting_title),
                choices = ArrayList(app.resources.getStringArray(R.array.PTZSettings).asList()),
                sharedPreferences = sharedPreferences,
                defaultValue = "PTZ Control",
                readOnly = false,
                key = "PTZControlMode",
                a11yLabel = app.getStringLocaleEN(R.string.default_ptz_setting_title)
            ),

            InfoItem(
                title = app.getString(R.string.help_about_title),
                a11yLabel = "Title_${app.getStringLocaleEN(R.string.help_about_title)}"
            ),
            InfoItem.InfoPreference(
                title = app.getString(R.string.menu_milestone),
                value = "",
                titleId = R.string.menu_milestone,
                key = "HELP",
                a11yLabel = app.getStringLocaleEN(R.string.menu_milestone)
            ),
            InfoItem.InfoPreference(
                title = app.getString(R.string.client_version),
                value =  app.getString(R.string.label_version_text, app.getString(R.string.app_version)),
                titleId = R.string.client_version,
                key = "VERSION",
                a11yLabel = app.getStringLocaleEN(R.string.client_version)
            )))

        // The debug block is appended last, after help and about, and only when the debug menu is
        // enabled. Its titles are fixed English text rather than resources, and its titleId of -1
        // marks entries with no string resource behind them.
        if (app.isDebugMenuEnabled()) {
            general.addAll(listOf(LabelItem(title = "Debug", a11yLabel = "Title_DEBUG"),
                LabelItem.ListChoice(
                    title = "Timeline zoom level",
                    summary = "Zoom level of timeline",
                    titleId = -1,
                    dialogTitle = "Choose zoom level of timeline",
                    choices = ArrayList(app.resources.getStringArray(R.array.timeline_zoomlevel).asList()),
                    sharedPreferences = sharedPreferences,
                    defaultValue = "10 minutes",
                    readOnly = false,
                    key = "TimelineZoomLevel",
                    a11yLabel = "TimelineZoomLevel"
                ),
                 LabelItem(
                    title = app.getString(R.string.label_build_number_text),
                    value =  app.getString(R.string.build_number),
                    titleId = -1,
                    key = "",
                    a11yLabel = app.getStringLocaleEN(R.string.label_build_number_text)
                ),
                LabelItem(
                    title = app.getString(R.string.label_global_build),
                    value =   app.getString(R.string.global_number),
                    titleId = -1,
                    key = "",
                    a11yLabel = app.getStringLocaleEN(R.string.label_global_build)
                ),
                LabelItem(
                    title = app.getString(R.string.label_branch_text),
                    value = app.getString(R.string.branch_name),
                    titleId = -1,
                    key = "",
                    a11yLabel = app.getStringLocaleEN(R.string.label_branch_text)
                )))
        }
        
        // The list always holds the general toggles that are not gated, the video and controls
        // sections, and help and about; the gated entries are added only when their condition
        // holds.
        return general
    }
 
    /**
     * Like the general settings, this returns a fresh list each time, read from the current
     * resources and shared preferences.
     */
    override fun buildVideoPushSettings(): ArrayList<Preference> {
        // The video push screen has no header entries and a fixed order: resolution, quality,
        // location. The titleIds here are the numbers 1 to 3, not string resources.
        return ArrayList(listOf(
            VideoPushItem.ResolutionChoice(
                title = app.getString(R.string.videopush_settings_resolution),
                summary = app.getString(R.string.videopush_settings_resolution_summary),
                titleId = 1,
                defaultValueTitle = app.getString(R.string.videopush_settings_resolution),
                choices = ArrayList(app.resources.getStringArray(R.array.VideoPushQualitySettingsHD).asList()),
                sharedPreferences = sharedPreferences,
                defaultValue = "auto",
                key = "CameraResolution",
                a11yLabel = app.getStringLocaleEN(R.string.videopush_settings_resolution)
            ),
            VideoPushItem.QualityChoice(
                title = app.getString(R.string.videopush_settings_quality),
                summary = app.getString(R.string.videopush_settings_quality_summary),
                titleId = 2,
                choices = ArrayList(app.resources.getStringArray(R.array.VideoPushQualitySettings).asList()),
                sharedPreferences = sharedPreferences,
                key = "JPEGQuality",
                a11yLabel = app.getStringLocaleEN(R.string.videopush_settings_quality)
            ),
            VideoPushItem.LocationToggle(
                title = app.getString(R.string.videopush_settings_location),
                summary = app.getString(R.string.videopush_settings_location_summary),
                titleId = 3,
                sharedPreferences = sharedPreferences,
                key = "VideoPushLocation",
                defaultValue = false,
                a11yLabel = app.getStringLocaleEN(R.string.videopush_settings_location)
            )
        ))
    }
}
