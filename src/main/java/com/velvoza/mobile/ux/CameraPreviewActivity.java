/*
 * Playback screen for one camera that opens at a time from the intent, or at the timeline time
 * handed on by a relaunch. Switching camera starts a fresh instance at the current timeline time.
 * Frames that arrive far from the start time before playback begins bring up a no-video notice.
 */
package com.velvoza.mobile.ux;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.Toast;

import com.velvoza.mipsdkmobile.communication.VideoCommand;
import com.velvoza.mobile.R;

public class CameraPreviewActivity extends PlaybackActivity {

    private long startTime;
    /**
     * Same unit as frame timestamps; with startTime 10000, frames from 8000 to 12000 pass.
     */
    private final int tolerance = 2000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overlayAutoHide = getMainApplication().isPlaybackAutoHide();

        Intent intent = getIntent();
        startTime = intent.getLongExtra("CameraStartTime", 0);

        // Set only by relaunch; 0 means absent, so the original start time stays.
        long updateTime = intent.getLongExtra("CameraUpdateTime", 0);
        if (updateTime != 0)
            startTime = updateTime;

        currentSeekTime = startTime;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void relaunch(boolean animationDirection) {
        // Switching needs at least two cameras.
        if (cameraCount < 2) return;
        returningFromActivity = false;
        int newCameraIndex = getNextIndex(animationDirection, cameraCurrent, cameraCount);
        animateOut(imageView, animationDirection);
        videoStream.stopStream();
        Intent intent = new Intent(this, CameraPreviewActivity.class);
        intent.putExtras(buildCameraArguments(true, newCameraIndex));
        // Only the false direction suppresses the transition.
        if (!animationDirection)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("CameraUpdateTime", timeline.getCurrentTime());
        intent.putExtra("VisibleLiveView", isFullScreenOnly());
        startActivityForResult(intent, 999);
        // When activities are not kept, this instance finishes after starting its replacement.
        if(doNotKeepActivity) finish();
    }

    @Override
    public void onDataReceived(VideoCommand command) {
        super.onDataReceived(command);
        if (command == null || command.getPayload() == null) return;
        // Only the opening frames (paused, before the user plays or seeks) are checked; a frame
        // more than 2000 outside startTime in either direction shows the notice and a placeholder icon.
        if (!isFastPlaying() && getUserSpeedFlag() == null && (command.getTimeStamp() > startTime + tolerance || command.getTimeStamp() < startTime - tolerance)) {
            // View changes go through runOnUiThread because the views belong to the UI thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    DialogHelper.makeToast(CameraPreviewActivity.this, getString(R.string.playback_NoVideo), Toast.LENGTH_SHORT).show();
                    imageView.setImageResource(R.drawable.alarm_with_cameras_icon);
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                }
            });
        }
    }
}
