/*
 * Extends the player controller so that received video frames also drive status icons.
 * setStatusViews must be called first: it builds a StatusIconUpdater around the given views. After
 * that, each frame whose command carries primaryDimensions is checked against it, and the icons
 * are redrawn only when it reports a change. Before that call, frames are still handled by the
 * base class, but no status is shown.
 */
package com.velvoza.mobile.ux

import android.app.Activity
import android.content.Context
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.google.android.exoplayer2.ui.PlayerView
import com.velvoza.mipsdkmobile.communication.VideoCommand
import com.velvoza.mobile.StatusIconUpdater
import com.velvoza.mobile.player.PlayerController

class PlayerStatusController(
    playerView: PlayerView,
    ctx: Context,
    fallbackListener: PlayerController.PlayerCallbacks.FallbackListener
) :
    PlayerController(playerView, ctx, fallbackListener, true, 0, 0) {
    private var statusIndicators: StatusIconUpdater? = null

    fun setStatusViews(
        errorTView: TextView,
        motionView: ImageView,
        recordingView: ImageView,
        bar: ProgressBar?,
        activity: Activity
    ) {
        statusIndicators =
            StatusIconUpdater(errorTView, motionView, recordingView, bar, activity)
        // Icons are switched out of their static mode as soon as the updater exists.
        statusIndicators!!.setStaticIcons(false)
    }

    override fun onFrameReceived(videoCommand: VideoCommand?) {
        // The base class always handles the frame first, whether or not status views have been
        // set.
        super.onFrameReceived(videoCommand)
        if (videoCommand?.primaryDimensions != null) {
            if (statusIndicators != null && videoCommand.primaryDimensions != null) {
                if (statusIndicators!!.hasStatusChanged(videoCommand.primaryDimensions)) statusIndicators!!.updateStatus(
                    videoCommand.primaryDimensions
                )
            }
        }
    }
}
