/*
 * A video cell's image view that filters incoming frames. Frames are dropped unless the view is
 * active and setupIndicators has run. Status icons are updated only when a frame's status changes,
 * and the diagnostic overlay is fed on the main thread. Frames that carry image data are drawn
 * through VideoStreamHelper.
 */
package com.velvoza.mobile.video;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.velvoza.mipsdkmobile.communication.VideoCommand;
import com.velvoza.mobile.StatusIconUpdater;
import com.velvoza.mobile.ux.DiagnosticOverlay;
import com.velvoza.mobile.ux.VideoStreamHelper;

/**
 * The image of one video cell: shows the decoded frames of a channel and, through its indicators,
 * the status flags the frames carry.
 */
public class VideoImageView extends AppCompatImageView {
    /** Status flags of a frame (the width of its primary dimensions): motion, recording, connection lost. */
    public static final int FLAG_MOTION = 0x1;
    /**
     * The bits are tested separately: a width of 5 means motion and connection lost, and 3 means
     * motion and recording.
     */
    public static final int FLAG_RECORDING = 0x2;
    public static final int FLAG_CONNECTION_LOST = 0x4;

    private DiagnosticOverlay videoOverlay;
    private StatusIconUpdater statusIcons;
    private ProgressBar progressBar;
    private Activity activity;
    private boolean active;

    public VideoImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVideoOverlay(DiagnosticOverlay overlay) {
        videoOverlay = overlay;
    }

    public void setupIndicators(Activity activity, ImageView motionIcon, ImageView recordingIcon, ProgressBar progressBar,
                                TextView errorText) {
        this.activity = activity;
        this.progressBar = progressBar;
        statusIcons = new StatusIconUpdater(errorText, motionIcon, recordingIcon, progressBar, activity);
    }

    /** An active view has a channel whose frames it shows. */
    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    /** Shows a frame of the channel; may be called from any thread. */
    public void setFrame(VideoCommand frame) {
        // A view not marked active, or never given its indicators so that activity is unset, drops
        // every frame.
        if (!active || activity == null) {
            return;
        }
        if (frame.primaryDimensions != null && statusIcons.hasStatusChanged(frame.primaryDimensions)) {
            statusIcons.updateStatus(frame.primaryDimensions);
        }
        if (videoOverlay != null) {
            activity.runOnUiThread(() -> videoOverlay.onFrameInfo(frame));
        }
        // A frame of size 0 updates only the status and the overlay. The progress bar is hidden
        // with the first frame that has image data.
        if (frame.getFrameSize() > 0) {
            VideoStreamHelper.displayFrame(frame, this);
            activity.runOnUiThread(() -> progressBar.setVisibility(View.GONE));
        }
    }
}
