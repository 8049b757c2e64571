package com.velvoza.mobile.ux

import android.os.Bundle
import com.velvoza.mobile.MainApplication

/**
 * Base activity that registers itself with the [ConnectionBannerManager] and keeps the application's
 * current activity up to date.
 */
open class BaseActivity : LocalizedActivity(), UpdateListener {

    protected lateinit var connectionWatcher: ConnectionBannerManager
    protected lateinit var vApp: MainApplication

    /**
     * Each instance makes itself the watcher's listener here, so the most recently created
     * activity receives connection callbacks.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        vApp = application as MainApplication
        connectionWatcher = ConnectionBannerManager.getInstance(this)
        connectionWatcher.setListener(this)
    }

    /**
     * Claims the application's current activity on every resume, so the last resumed activity
     * wins.
     */
    override fun onResume() {
        super.onResume()
        connectionWatcher.attach(this)
        vApp.currentActivity = this
    }

    /**
     * Only clears currentActivity if this activity still owns it; a newer activity may already
     * have taken it in its own onResume.
     */
    override fun onPause() {
        super.onPause()
        connectionWatcher.detach()
        unregisterActivity()
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterActivity()
    }

    override fun refresh() {
        vApp.viewsMap
    }

    private fun unregisterActivity() {
        val currentActivity = vApp.currentActivity
        // Prevents clearing currentActivity when it has already been set by another activity.
        if (this == currentActivity) {
            vApp.currentActivity = null
        }
    }
}
