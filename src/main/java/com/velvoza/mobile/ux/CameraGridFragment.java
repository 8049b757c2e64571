/*
 * A grid's life runs in this order: loadCameras asks for the canvas, onCanvasLoaded posts
 * showCameras, and showCameras builds the cells and starts a thread that opens one channel per
 * cell through requestVideo. videoIds maps cell positions to channel ids and is the state that the
 * request thread, the frame timer and the UI thread share. While the grid is resumed, a timer
 * calls showFrames every 100 ms to draw each channel's newest frame. onPause stops the timer and
 * the channels, and onResume opens them again.
 */
package com.velvoza.mobile.ux;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.velvoza.mipsdkmobile.communication.Command;
import com.velvoza.mipsdkmobile.communication.VideoCommand;
import com.velvoza.mobile.R;
import com.velvoza.mobile.navigation.ViewNavigatorKt;
import com.velvoza.mobile.video.VideoImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The live grid of one view: loads the view's cameras, opens a live channel for each cell and
 * shows the channel's frames in it. A tap on a cell opens that camera full screen.
 */
@SuppressLint("ValidFragment")
public class CameraGridFragment extends GridFragment {
    // How often the cells take the newest frame of their channels.
    private static final long FRAME_PERIOD_MILLIS = 100;

    /**
     * A copy of the loaded canvas items, null until loaded. It tells onResume that the cameras are
     * known, and it goes to the outputs screen.
     */
    protected ArrayList<Command.SubItem> cameras = null;
    // filled by the thread that requests the channels while the UI thread reads and clears it
    private final ConcurrentHashMap<Integer, String> videoIds = new ConcurrentHashMap<>();
    private LoadingLayout loadingLayout = null;
    /**
     * A new timer is made on every resume, because a cancelled Timer cannot schedule again.
     */
    private Timer frameTimer = null;

    public CameraGridFragment() {
    }

    public CameraGridFragment(String name, String id, int count) {
        super(count, name, id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a reconnect (1003) the cameras and their channels are loaded again.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1003) {
                    refresh();
                }
            }
        };
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setScreenTitle(title);
        gridView.setOnItemClickListener((parent, view, position, id) -> {
            // the full screen's swipe goes through the view's cameras
            app.setPtzCameraArray(canvasItems);
            // position is the cell's index, which is also its camera's index in canvasItems.
            ViewNavigatorKt.openFullScreen(canvasItems[position].getName(), vApp.getConnectionSession(), activity, itemCount, position);
        });
        loadCameras();
    }

    protected void loadCameras() {
        loadCanvasAsync();
    }

    @Override
    public void onCanvasLoaded() {
        // Kept as a list for the outputs extra; the cells themselves are built from canvasItems.
        cameras = canvasItems == null ? null : new ArrayList<>(Arrays.asList(canvasItems));
        // Without an activity the cells are not built now; onResume builds them later because
        // cameras is set.
        if (activity != null) {
            activity.runOnUiThread(this::showCameras);
        }
    }

    /** Builds a cell for each camera and opens their channels. */
    private void showCameras() {
        if (!isAdded()) {
            return;
        }
        // Old channels are stopped and leave videoIds first, so requestVideo opens a new channel
        // for every cell.
        stopAllVideos();
        // A missing canvas gives zero cells, and the request thread then does nothing.
        itemCount = canvasItems == null ? 0 : canvasItems.length;
        cellViews = new View[itemCount];
        updateGridLayout();
        adapter.loadVisibleViews();
        onRefresh();
        // Channels are requested one cell after another, so the UI thread never runs the requests.
        new Thread("Requesting the videos of the grid") {
            @Override
            public void run() {
                for (int i = 0; i < itemCount; i++) {
                    requestVideo(i);
                }
            }
        }.start();
    }

    /** Opens the live channel of the camera in this cell, sized to the cell. */
    protected void requestVideo(int position) {
        // No request is made for a stopped grid, for a position past the current canvas, or for a
        // cell that already has a channel.
        if (!isLoadAllowed() || canvasItems == null || position >= canvasItems.length || videoIds.containsKey(position)) {
            return;
        }
        HashMap<String, Object> video = app.requestVideoStreamSized(canvasItems[position].getName(), null, columnWidth, cellHeight,
                "Live", false, " (grid cell " + position + ")");
        if (video != null && video.get("VideoId") != null) {
            String videoId = (String) video.get("VideoId");
            if (videoIds.putIfAbsent(position, videoId) != null) {
                // the cells were shown twice (resumed as their cameras came): the cell keeps one channel
                app.stopVideoChannel(videoId);
            } else if (!isLoadAllowed()) {
                // the grid stopped while the channel was requested: it keeps none (its stop may have taken the id already)
                videoIds.remove(position, videoId);
                app.stopVideoChannel(videoId);
            } else {
                // the cell is looked up on the UI thread: the cells may have been built again since (shown twice)
                handler.post(() -> setCellActive(position, true));
            }
        }
    }

    private void setCellActive(int position, boolean active) {
        // The cells may have been rebuilt smaller, or not built at all, since the channel was
        // stored.
        if (position >= cellViews.length || cellViews[position] == null) {
            return;
        }
        VideoImageView videoView = ((GridItemHolder) cellViews[position].getTag()).getVideoView();
        if (videoView != null) {
            videoView.setActive(active);
        }
    }

    private void showFrames() {
        // Runs on the timer thread and walks a copy, so channels added or removed meanwhile do not
        // disturb the loop.
        for (Map.Entry<Integer, String> channel : new HashMap<>(videoIds).entrySet()) {
            Queue<VideoCommand> frames = app.getFrameQueue(channel.getValue());
            VideoCommand frame = null;
            // Drains the queue and keeps only the last frame: with three frames waiting, the first
            // two are dropped and only the third is drawn.
            for (VideoCommand next = frames.poll(); next != null; next = frames.poll()) {
                frame = next;
            }
            // A position beyond the rebuilt cells draws nothing, but its queue is still drained.
            View cell = channel.getKey() < cellViews.length ? cellViews[channel.getKey()] : null;
            if (frame != null && cell != null) {
                ((GridItemHolder) cell.getTag()).getVideoView().setFrame(frame);
            }
        }
    }

    public void stopAllVideos() {
        // each channel leaves the map as it is stopped: one that a request thread adds meanwhile stays there to be stopped
        for (Integer position : videoIds.keySet()) {
            // The id that is stopped is the one removed from the map, so a channel added after the
            // loop starts stays mapped for a later stop.
            app.stopVideoChannel(videoIds.remove(position));
            setCellActive(position, false);
        }
    }

    protected boolean isLoadAllowed() {
        return isAdded() && isActive();
    }

    @Override
    public void onResume() {
        super.onResume();
        frameTimer = new Timer("Frames of the grid");
        // The first run comes after 100 ms and then every 100 ms, on the timer's own thread.
        frameTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                showFrames();
            }
        }, FRAME_PERIOD_MILLIS, FRAME_PERIOD_MILLIS);
        // After a pause stopped all channels the map is empty, so the cells and channels are built
        // again; before the cameras are loaded, nothing happens here.
        if (cameras != null && videoIds.isEmpty()) {
            showCameras();
        }
        onResumed();
    }

    @Override
    public void onPause() {
        frameTimer.cancel();
        // stopped first, so that a channel requested now is stopped by the one or the other
        super.onPause();
        // Stopping runs off the UI thread, and onPaused follows at once without waiting for it.
        new Thread(this::stopAllVideos, "Stopping the videos of the grid").start();
        onPaused();
    }

    protected void onResumed() {
    }

    protected void onPaused() {
    }

    /** After a reconnect the cameras and channels are loaded again. */
    @Override
    public void refresh() {
        // Subclasses hook in here before the canvas is loaded again.
        onStartRefresh();
        loadCameras();
    }

    protected void onStartRefresh() {
    }

    /** Called on the UI thread when the cameras are loaded and their cells built. */
    protected void onRefresh() {
    }

    public void setLoadingLayout(LoadingLayout loadingLayout) {
        this.loadingLayout = loadingLayout;
    }

    public void setLoading(boolean loading) {
        if (loadingLayout != null) {
            loadingLayout.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    public void showLoading(View[] selectors) {
        if (selectors != null) {
            for (View selector : selectors) {
                selector.setEnabled(false);
            }
        }
        setLoading(true);
    }

    @Override
    protected void finishLoading() {
        super.finishLoading();
        if (activity != null) {
            // The layout is hidden on the UI thread, whatever thread calls this.
            activity.runOnUiThread(() -> setLoading(false));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The outputs item appears only when a session exists and supports outputs and events.
        if (vApp.getConnectionSession() != null && vApp.getConnectionSession().supportsOutputsAndEvents()) {
            menu.add(Menu.NONE, R.id.item_outputs, Menu.NONE, R.string.menu_outputs);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.item_outputs) {
            openOutputs(false);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Lists the outputs of this grid's cameras, or all the server's outputs. */
    protected void openOutputs(boolean allOutputs) {
        // cameras is still null if the canvas has not loaded yet.
        startActivity(new Intent(activity, OutputsActivity.class)
                .putExtra("from_single_camera", "false")
                .putExtra("cameras_list", cameras)
                .putExtra("all_outputs", allOutputs));
    }

    protected void setScreenTitle(String screenTitle) {
        setActionBarTitle(screenTitle);
    }

    /** Shows this view's grid anew in the same place. */
    protected void reopenFragment() {
        // A new fragment with the same title, canvas and cell count takes this one's container, so
        // the grid loads from scratch.
        getParentFragmentManager().beginTransaction().replace(getId(), new CameraGridFragment(title, canvasName, itemCount)).commit();
    }
}
