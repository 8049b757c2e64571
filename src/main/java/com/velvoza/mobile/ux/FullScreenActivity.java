/*
 * Builds on AbstractVideoActivity: onCreate sets the layout and menu ids before the base class
 * runs, then wires the image, the player, the status icons and the six PTZ buttons. When the
 * stream reports its load result, onLoadResult decides whether the PTZ controls and the presets
 * menu item show, and publishes that on the UI thread. onPrepareOptionsMenu reads the presets list
 * and the session each time the menu is rebuilt. PTZ moves and preset choices go to
 * MainApplication, each on a thread of its own, away from the UI thread.
 */
package com.velvoza.mobile.ux;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.velvoza.mipsdkmobile.communication.Command;
import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.R;
import com.velvoza.mobile.StatusIconUpdater;
import com.velvoza.mobile.player.PlayerController;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * The live video of one camera, full screen: its frames in a zoomable image (pinch, pan, double tap
 * to fit), the status icons and diagnostics the frames carry, a screenshot from the menu, PTZ
 * buttons and presets when the stream says the camera has them, the camera's outputs from the menu
 * where the server has outputs, and a swipe to the next camera of the current camera list
 * (MainApplication's PTZ camera array). The connection banner leaves it out. Started with the
 * extras CameraName, CameraId, CameraWidth, CameraHeight, CameraCount, CameraCurrent and
 * InvokedFromSearch.
 */
public class FullScreenActivity extends AbstractVideoActivity implements PlayerController.PlayerCallbacks.FallbackListener {
    /** Pan, tilt or zoom speed of one press of a PTZ button. */
    private static final int PTZ_SPEED = 50;

    /**
     * Hidden until onLoadResult finds a PTZ camera.
     */
    private View ptzControls;
    /**
     * Written only on the UI thread; while it is empty the presets menu item stays hidden, so the
     * presets dialog is not reached with no entries.
     */
    private List<String> presets = Collections.emptyList();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read by the base class's onCreate, so both must be set before super.onCreate.
        contentLayoutId = R.layout.full_screen;
        menuId = R.menu.full_screen;
        super.onCreate(savedInstanceState);
        actionBar.setTitle(cameraName);
        videoStream.setExtraParams(VideoStreamHelper.KIND_FSVA);
        imageView = findViewById(R.id.fullScreenImage);
        imageView.getZoomHelper().setVideoActivity(this);
        // The player gets the camera's size from the extras and this activity for both listener
        // arguments. Its zoom view, like the image's zoom helper, is given this activity, so
        // gestures on either surface reach it.
        videoView = new PlayerController(findViewById(R.id.videoPlayer), this, this, true, cameraWidth, cameraHeight);
        videoView.getZoomView().setVideoActivity(this);
        // The fourth argument is null: this screen passes no view for it.
        dataHandler = new StatusIconUpdater(messageView, findViewById(R.id.motionIcon), findViewById(R.id.recordingIcon),
                null, this);
        ptzControls = findViewById(R.id.ptzControls);
        // All six buttons share onClick, which tells them apart by id.
        for (int id : new int[] {R.id.ptzLeft, R.id.ptzRight, R.id.ptzUp, R.id.ptzDown, R.id.ptzZoomIn, R.id.ptzZoomOut}) {
            findViewById(id).setOnClickListener(this);
        }
        animateIn(imageView);
    }

    /** Nothing beyond the stream, which onStart and onLayoutChange request again. */
    @Override
    void restoreStream() {
    }

    /**
     * GONE rather than INVISIBLE, so the video takes the space the hidden views leave.
     */
    @Override
    void hideViews(List<View> views) {
        for (View view : views) {
            view.setVisibility(View.GONE);
        }
    }

    @Override
    void showViews(List<View> views) {
        for (View view : views) {
            view.setVisibility(View.VISIBLE);
        }
    }

    /** Once the stream is open: the PTZ buttons and the presets, when it says the camera has them. */
    @Override
    public void onLoadResult(int result) {
        super.onLoadResult(result);
        HashMap<String, Object> info = videoStream.getStreamInfo();
        // Only a result of 1 with the stream's PTZ flag set goes on; in any other case the
        // controls stay as they were, hidden at first.
        if (result != 1 || info == null || !Boolean.TRUE.equals(info.get("PTZ"))) {
            return;
        }
        List<String> names = new ArrayList<>();
        // Preset names are the application's output parameter values for this video id, sorted so
        // the dialog lists them in a stable order. A null collection leaves the list empty: the
        // PTZ buttons still show but the presets item does not.
        if (Boolean.TRUE.equals(info.get("Preset"))) {
            Collection<String> values = getMainApplication().getOutputParamValues(videoStream.getVideoId());
            if (values != null) {
                names.addAll(values);
                Collections.sort(names);
            }
        }
        // The list is built here and published on the UI thread, where the views change;
        // invalidateOptionsMenu makes onPrepareOptionsMenu read the new list.
        runOnUiThread(() -> {
            ptzControls.setVisibility(View.VISIBLE);
            presets = names;
            invalidateOptionsMenu();
        });
    }

    /** A PTZ button: moves the camera at the button's speed. */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Each button moves one axis only. For example, ptzLeft gives pan -50, tilt 0, zoom 0, and
        // ptzZoomIn gives pan 0, tilt 0, zoom 50. The last three zeros are passed to sendPtzMove
        // unchanged.
        int pan = id == R.id.ptzLeft ? -PTZ_SPEED : id == R.id.ptzRight ? PTZ_SPEED : 0;
        int tilt = id == R.id.ptzDown ? -PTZ_SPEED : id == R.id.ptzUp ? PTZ_SPEED : 0;
        int zoom = id == R.id.ptzZoomOut ? -PTZ_SPEED : id == R.id.ptzZoomIn ? PTZ_SPEED : 0;
        String videoId = videoStream.getVideoId();
        // The video id is read on the UI thread and captured; every press starts a new thread for
        // the call.
        new Thread(() -> getMainApplication().sendPtzMove(videoId, pan, tilt, zoom, 0, 0, 0), "PTZ move").start();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.item_ptz_presets).setVisible(!presets.isEmpty());
        MainApplication.ConnectionSession session = getMainApplication().getConnectionSession();
        // The outputs item needs a session that supports outputs and events, checked again each
        // time the menu is prepared.
        menu.findItem(R.id.item_outputs).setVisible(session != null && session.supportsOutputsAndEvents());
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.item_outputs) {
            // The outputs screen gets a one-camera list made from this camera's id and name,
            // marked as coming from a single camera by the string "true".
            ArrayList<Command.SubItem> camera = new ArrayList<>(Collections.singletonList(new Command.SubItem(videoStream.getCameraId(), cameraName, null, null)));
            startActivity(new Intent(this, OutputsActivity.class).putExtra("from_single_camera", "true").putExtra("cameras_list", camera));
            return true;
        }
        if (item.getItemId() != R.id.item_ptz_presets) {
            return super.onOptionsItemSelected(item);
        }
        // The names are fixed when the dialog opens, so the tapped index always maps to the name
        // shown, even if presets is replaced meanwhile.
        String[] names = presets.toArray(new String[0]);
        DialogHelper.createAlertBuilder(this, -1).setTitle(R.string.ptz_presets).setItems(names, (dialog, which) -> {
            String videoId = videoStream.getVideoId();
            // A preset is chosen by setting the camera's "Preset" setting to its name, off the UI
            // thread.
            new Thread(() -> getMainApplication().sendCameraSetting(videoId, "Preset", names[which]), "PTZ preset").start();
        }).show();
        return true;
    }

    /** Opens the next (forward) or the previous camera of the current camera list in place of this one. */
    public void restartFullScreen(boolean forward) {
        // With fewer than two cameras there is no other camera to swipe to.
        if (cameraCount < 2) {
            return;
        }
        // getNextIndex picks the neighbouring index from cameraCurrent and cameraCount. The false
        // flag goes to buildCameraArguments as it is, where the playback screen passes true.
        Bundle arguments = buildCameraArguments(false, getNextIndex(forward, cameraCurrent, cameraCount));
        animateOut(imageView, forward);
        startActivity(new Intent(this, FullScreenActivity.class).putExtras(arguments));
        // Starts a new instance of this screen with the next camera's extras, then finishes, so
        // only one full screen view stays on the back stack.
        finish();
    }

    /** The direct stream cannot be played: transcoded frames instead. */
    @Override
    public void startTranscodeSwitch() {
        videoStream.startTranscodeSwitch();
    }
}
