/*
 * Shows a video stream's status on overlay views from a flag word carried in the width of
 * VideoCommand.Dimensions. updateStatus runs on the UI thread. A connection-lost flag shows the
 * error text and hides the progress bar and every icon. Otherwise the error text is hidden, and
 * the motion and recording icons follow their flags, either by being shown or hidden or by
 * swapping between active and inactive drawables. hasStatusChanged lets callers skip updates whose
 * flags match the last applied ones.
 */
package com.velvoza.mobile;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velvoza.mipsdkmobile.communication.VideoCommand;
import com.velvoza.mobile.video.VideoImageView;
import com.velvoza.mobile.R;

public class StatusIconUpdater {
    private TextView errorText;
    private ImageView motionIcon;
    private ImageView motionIconAlt;
    private ImageView recordingIcon;
    private ImageView recordingIconAlt;
    private ProgressBar progressBar;
    /**
     * Flags from the last update that ran; starts at 0, so a first status of 0 counts as
     * unchanged.
     */
    private int lastState;
    private Activity activity;
    /**
     * True shows or hides icons by flag; false keeps them visible and swaps their drawables.
     */
    private boolean showStaticIcons = true;

    public StatusIconUpdater(TextView errorText, ImageView motionIcon, ImageView recordingIcon, ProgressBar progressBar, Activity activity) {
        this.errorText = errorText;
        this.motionIcon = motionIcon;
        this.recordingIcon = recordingIcon;
        this.progressBar = progressBar;
        this.activity = activity;
    }

    public boolean hasStatusChanged(final VideoCommand.Dimensions dimensions) {
        // lastState is written inside the posted runnable, so a check made before a queued update
        // runs still sees the older flags.
        return lastState != dimensions.getWidth();
    }

    public void setStaticIcons(boolean useStatic) {
        showStaticIcons = useStatic;
    }

    public void updateStatus(final VideoCommand.Dimensions dimensions) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int flags = dimensions.getWidth();
                lastState = flags;
                // Masking and comparing with the flag itself tests that all its bits are set;
                // connection loss wins, so motion and recording bits are ignored while it is set.
                if ((flags & VideoImageView.FLAG_CONNECTION_LOST) == VideoImageView.FLAG_CONNECTION_LOST) {
                    if (errorText != null) {
                        errorText.setText(activity.getString(R.string.error_text_connection_lost));
                        errorText.setVisibility(View.VISIBLE);
                        errorText.bringToFront();
                    }
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                    if (motionIcon != null) {
                        motionIcon.setVisibility(View.GONE);
                    }
                    if (recordingIcon != null) {
                        recordingIcon.setVisibility(View.GONE);
                    }
                    if (motionIconAlt != null) {
                        motionIconAlt.setVisibility(View.GONE);
                    }
                    if (recordingIconAlt != null) {
                        recordingIconAlt.setVisibility(View.GONE);
                    }
                } else {
                    if (errorText != null) {
                        errorText.setVisibility(View.GONE);
                    }
                    boolean motion = (flags & VideoImageView.FLAG_MOTION) == VideoImageView.FLAG_MOTION;
                    boolean recording = (flags & VideoImageView.FLAG_RECORDING) == VideoImageView.FLAG_RECORDING;
                    if (showStaticIcons) {
                        setIconVisible(motionIcon, motion);
                        setIconVisible(recordingIcon, recording);
                        setIconVisible(motionIconAlt, motion);
                        setIconVisible(recordingIconAlt, recording);

                    } else {
                        setIconState(motionIcon, R.drawable.ic_motion_inactive_live, R.drawable.ic_motion_active_live, motion);
                        setIconState(recordingIcon, R.drawable.ic_recording_inactive_live, R.drawable.ic_recording_active_live, recording);
                        setIconState(motionIconAlt, R.drawable.ic_motion_inactive_live, R.drawable.ic_motion_active_live, motion);
                        setIconState(recordingIconAlt, R.drawable.ic_recording_inactive_live, R.drawable.ic_recording_active_live, recording);
                    }
                }
            }
        });
    }

    private void setIconState(ImageView target, int inactiveIcon, int activeIcon, boolean value) {
        if (target == null) {
            return;
        }

        // An icon hidden by a connection-lost update is made visible again here, since drawable
        // mode never hides icons.
        if (target.getVisibility() == View.GONE) {
            target.setVisibility(View.VISIBLE);
        }

        if (value) {
            target.setImageDrawable(activity.getDrawable(activeIcon));
        } else {
            target.setImageDrawable(activity.getDrawable(inactiveIcon));
        }
    }

    private void setIconVisible(ImageView target, boolean value) {
        if (target == null) {
            return;
        }
        // Hiding uses GONE, so in static mode inactive icons take no layout space.
        target.setVisibility(value ? View.VISIBLE : View.GONE);
    }
}
