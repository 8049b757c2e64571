/*
 * Sends Firebase Analytics events about server connections, server features, views, screens and
 * bookmarks, gated by a tracking flag. updateTrackingState reads the stored analytics mode and the
 * application's flags, sets isTracking and trackingStatus, and turns the SDK's own collection on
 * or off to match. Each event method first writes a debug line prefixed with trackingStatus,
 * returns early when isTracking is false, and otherwise fills a Bundle and logs a named event.
 * updateTrackingState must run before any event can be sent, because the flag starts false.
 */
package com.velvoza.mobile.analytics

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.velvoza.mipsdkmobile.Logger
import com.velvoza.mipsdkmobile.communication.Command
import com.velvoza.mobile.MainApplication

class AnalyticsTracker(vApp: MainApplication) {
    private val app: MainApplication = vApp
    private val firebaseAnalytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(vApp)

    /**
     * Both fields start unset, so before the first updateTrackingState call nothing is sent and
     * debug lines carry no status prefix.
     */
    private var isTracking = false
    private var trackingStatus = ""

    fun updateTrackingState() {
        val prefs: SharedPreferences = app.getSharedPreferences("XProtectMobile_Preferences", Context.MODE_PRIVATE)
        // A missing key yields -2, which falls into the not-tracking branch, so tracking only
        // starts after mode 1 has been stored.
        val mode = prefs.getInt("AnalyticsMode", -2)

        // Tracking needs mode 1 and analytics available, on a real device (not an emulator) whose
        // server does not turn usage data off. Any other mix turns collection off.
        if (mode == 1 && app.isAnalyticsAvailable) {
            if (app.isAndroidOperator) {
                trackingStatus = "Blocked in debug/sim."
                isTracking = false
            } else {
                if (app.isServerUsageDataDisabled) {
                    trackingStatus = "Disabled on server."
                    isTracking = false
                } else {
                    trackingStatus = "Tracking..."
                    isTracking = true
                }
            }
        } else {
            trackingStatus = "NOT Tracking..."
            isTracking = false
        }

        // Runs on every call, so changing the stored mode and calling again updates both the local
        // gate and the SDK's collection setting.
        Logger.logDebug("Firebase Analytics", trackingStatus)
        firebaseAnalytics.setAnalyticsCollectionEnabled(isTracking)
    }

    fun logServerConnected(connectionSession: MainApplication.ConnectionSession?) {
        connectionSession ?: return

        val connectionType = if (connectionSession.isSecureConnection) "HTTPS" else "HTTP"

        // The status is joined without a separator, giving for example "Tracking...Server
        // connected: HTTPS"; this line is written even when not tracking.
        Logger.logDebug("Firebase Analytics", trackingStatus + "Server connected: " + connectionType)
        if (!isTracking) {
            return
        }

        // Unlike the other events, this one is skipped entirely when no user hash is available.
        if (app.analyticsUserHash != null) {
            val params = Bundle()
            params.putString("Connection", connectionType)
            params.putString("ServerId", app.analyticsUserHash)
            firebaseAnalytics.logEvent("ServerConnected", params)
        }
    }

    fun logServerFeatures(connectionSession: MainApplication.ConnectionSession?) {
        connectionSession ?: return

        Logger.logDebug("Firebase Analytics", trackingStatus + "Server features: " + connectionSession.serverFeatures)

        if (!isTracking) {
            return
        }

        val params = Bundle()
        val serverId = app.analyticsUserHash

        params.putString("ServerId", serverId)

        // Keys not handled in the when below are ignored; the pass-through keys are copied
        // unchanged under their renamed parameter.
        val featurePairs = connectionSession.serverFeatures.entries

        // These start at "No" and change only on an exact "Yes", so paired keys act as an OR in
        // any order: SupportsOutgoingPTTAudio="No" with SupportsOutgoingAudio="Yes" still gives
        // AudioOut "Yes", while a value such as "yes" leaves "No".
        var audioOutVal = "No"
        var audioInVal = "No"
        var bookmarksVal = "No"
        var directStreamVal = "No"

        for (entry in featurePairs) {
            val key = entry.key
            val value = entry.value

            when (key) {
                "ServerDescription" -> params.putString("Description", value)
                "SupportsAlarms" -> params.putString("Alarms", value)
                "Exports" -> params.putString("Exports", value)
                "Investigations" -> params.putString("Investigations", value)
                "OutputsAndEvents" -> params.putString("Outputs", value)
                "SupportsAccessControl" -> params.putString("AccessControl", value)
                "VideoPush" -> params.putString("VideoPush", value)
                "VideoPushLocation" -> params.putString("VideoPushLocation", value)
                "VideoPushAudio" -> params.putString("VideoPushAudio", value)

                "SupportsOutgoingPTTAudio", "SupportsOutgoingAudio" -> {
                    if (value == "Yes") audioOutVal = value
                }

                "SupportsIncomingAudio" -> {
                    if (value == "Yes") audioInVal = value
                }

                "SupportsBookmarks" -> {
                    if (value == "Yes") bookmarksVal = value
                }

                "DirectStreamingPlayback", "DirectStreamingLive" -> {
                    if (value == "Yes") directStreamVal = value
                }
            }
        }

        // Set after the loop so these four parameters are present even when the server reports
        // none of their keys.
        params.putString("AudioOut", audioOutVal)
        params.putString("AudioIn", audioInVal)
        params.putString("SupportsBookmarks", bookmarksVal)
        params.putString("DirectStreaming", directStreamVal)

        firebaseAnalytics.logEvent("ServerFeatures", params)
    }

    fun trackAppStart() {
        Logger.logDebug("Firebase Analytics", trackingStatus + "App started")
        if (!isTracking) {
            return
        }

        firebaseAnalytics.logEvent("AppStart", Bundle())
    }

    fun logServersLoaded(serverCount: Int) {
        Logger.logDebug("Firebase Analytics", trackingStatus + "Servers loaded: " + serverCount)
        if (!isTracking) {
            return
        }

        val params = Bundle()
        params.putInt("Count", serverCount)
        firebaseAnalytics.logEvent("ServersLoaded", params)
    }

    /**
     * totalViews counts every group under every key, the all-cameras key included, and
     * totalCameras ends as the largest child count of any other group. For {ALLCAMERAS_ID: [10
     * children], v1: [3, 5]} this gives 3 views and 5 cameras; with ALLCAMERAS_ID alone holding
     * one 10-child group it gives 1 view and 10.
     */
    fun logViewConfiguration(allCamerasAndViews: HashMap<String, ArrayList<Command.SubItemGroup>>) {
        var totalViews = 0
        var totalCameras = 0

        for (viewKey in allCamerasAndViews.keys) {
            val subItemGroupArrayList = allCamerasAndViews[viewKey]!!
            for (i in subItemGroupArrayList.indices) {
                totalViews++
                val children = subItemGroupArrayList[i]?.children
                // A null group or a null child list counts as zero cameras.
                val camerasInView = children?.size ?: 0

                // The all-cameras group only counts when it is the only group
                totalCameras = if (!viewKey.equals("ALLCAMERAS_ID", ignoreCase = true)) {
                    if (camerasInView > totalCameras) camerasInView else totalCameras
                } else {
                    if (allCamerasAndViews.keys.size == 1) camerasInView else totalCameras
                }
            }
        }

        Logger.logDebug("Firebase Analytics", trackingStatus + "Total views:" + totalViews)

        // TotalCameras comes from the current session's camera list rather than from the map, and
        // is 0 when there is no session.
        val allCamerasCount = app.connectionSession?.cameras?.size ?: 0

        Logger.logDebug("Firebase Analytics", trackingStatus + "Total cameras:" + allCamerasCount)

        if (!isTracking) {
            return
        }

        val params = Bundle()
        params.putInt("TotalViews", totalViews)
        params.putInt("TotalCameras", allCamerasCount)
        // The per-view maximum is the totalCameras figure computed in the loop above.
        params.putInt("MaxCamerasPerView", totalCameras)
        params.putString("ServerId", app.analyticsUserHash)

        firebaseAnalytics.logEvent("ViewConfiguration", params)
    }

    fun logBookmarkButtonClicked(screenName: String) {
        Logger.logDebug("Firebase Analytics", trackingStatus + "Bookmark button clicked on screen: " + screenName)
        if (!isTracking) {
            return
        }

        val params = Bundle()
        params.putString("Screen", screenName)
        params.putString("ServerId", app.analyticsUserHash)
        firebaseAnalytics.logEvent("BookmarkButtonClicked", params)
    }

    fun logBookmarkListTabOpened() {
        Logger.logDebug("Firebase Analytics", trackingStatus + "Bookmark list tab is opened")
        if (!isTracking) {
            return
        }

        val params = Bundle()
        params.putString("ServerId", app.analyticsUserHash)
        firebaseAnalytics.logEvent("BookmarkListTab", params)
    }

    fun logScreenView(screenName: String) {
        Logger.logDebug("Firebase Analytics", trackingStatus + "Opened screen: " + screenName)
        if (!isTracking) {
            return
        }

        val params = Bundle()
        params.putString("Screen", screenName)
        params.putString("ServerId", app.analyticsUserHash)
        firebaseAnalytics.logEvent("ScreenViews", params)
    }

    fun logBookmarkEdited(vEditedFrom: String?) {
        Logger.logDebug("Firebase Analytics", trackingStatus + "Bookmark edited from screen: " + vEditedFrom)
        if (!isTracking) {
            return
        }

        // A null or empty screen name sends nothing, although the debug line above has already
        // been written.
        if (vEditedFrom.isNullOrEmpty()) {
            return
        }

        val params = Bundle()
        params.putString("Screen", vEditedFrom)
        params.putString("ServerId", app.analyticsUserHash)
        firebaseAnalytics.logEvent("BookmarkEdit", params)
    }
}
