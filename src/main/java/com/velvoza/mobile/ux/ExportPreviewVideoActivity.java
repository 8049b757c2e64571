/*
 * Plays back a preview of an export interval whose bounds arrive as the StartTime and EndTime
 * intent extras, and keeps playback and a 0–100 seek bar inside that interval. onCreate stores the
 * bounds and asks the stream to start at StartTime. onDataReceived stops fast playback that
 * reaches either bound and moves the bar through seekToTime; user drags are throttled into
 * SEEK_TO_TIME requests. If the first frame lies past the end or in a gap, or the listener gets
 * event 3, a dialog offers a download, sets result 1 when accepted and finishes either way.
 * onResume installs PlaybackEventForwarder as the listener, and it forwards other events to the
 * wrapped listener until onPause.
 */
package com.velvoza.mobile.ux;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.velvoza.mipsdkmobile.Logger;
import com.velvoza.mipsdkmobile.communication.VideoCommand;
import com.velvoza.mobile.R;

import java.util.HashMap;

public class ExportPreviewVideoActivity extends PlaybackActivity implements SeekBar.OnSeekBarChangeListener {

	private static final String TAG = ExportPreviewVideoActivity.class.getSimpleName();

	/**
	 * Buttons whose clicks setupButtons routes to onClick.
	 */
	private static final int[] playbackButtonIds = new int[] { R.id.button_playForward, R.id.button_playBackward };

	private Button playBackwardButton = null;
	private Button playForwardButton = null;
	private SeekBar seekBar = null;

	private long playbackStartTime = 0;
	private long playbackEndTime = 0;
	/**
	 * Milliseconds per seek bar step; the division in onCreate is on longs, so the fraction is
	 * lost before it is stored as a double.
	 */
	private double progressUnitDuration = 0;

	/**
	 * Wall-clock time of the last accepted user seek; drag updates within 200 ms of it are
	 * dropped.
	 */
	private long lastSeekTime2 = 0;

	/**
	 * Stays true until the first non-empty frame, so the missing-data check in onDataReceived runs
	 * only for that frame.
	 */
	private boolean awaitingInitialData = true;
	/**
	 * Last progress set by code or by the user, restored after a configuration change.
	 */
	private int seekProgress = 0;

	/**
	 * Target the forwarder passes events to; null while paused, so events arriving then are
	 * dropped.
	 */
	private AbstractVideoActivity.PositionListener previousListener = null;
	/**
	 * The original listener, kept across resumes so the forwarder never ends up wrapping another
	 * forwarder.
	 */
	private AbstractVideoActivity.PositionListener wrappedListener = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		overlayAutoHide = getMainApplication().isPlaybackAutoHide();

		menuId = R.menu.menu_export_preview;

		videoStream.setExtraParams(VideoStreamHelper.KIND_EPVA);

		Intent intent = getIntent();

		playbackStartTime = intent.getLongExtra("StartTime", 0);
		playbackEndTime = intent.getLongExtra("EndTime", 0);

		// Only a positive start time becomes the "Time" request parameter; existing parameters are
		// kept.
		if (playbackStartTime > 0) {
			if (requestParams == null) {
				requestParams = new HashMap<String, String>();
			}
			requestParams.put("Time", Long.toString(playbackStartTime));
		}

		// Example: start 1000 and end 1250 give 250 / 100 = 2 ms per step.
		progressUnitDuration = (playbackEndTime - playbackStartTime) / 100;

		getSupportActionBar().setTitle(getString(R.string.exportPreview_Title));
	}

	@Override
	public void onResume() {
		super.onResume();

		// The instanceof check matters on a second resume, when listener is already the forwarder
		// installed before.
		if (listener != null && !(listener instanceof PlaybackEventForwarder)) {
			wrappedListener = listener;
		}
		previousListener = wrappedListener;
		// Each resume wraps the original listener, so events the forwarder does not handle still
		// reach it. The same forwarder also receives the server-error event.
		listener = new PlaybackEventForwarder();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Forwarding stops until the next onResume.
		previousListener = null;
	}

	@Override
	protected void setupButtons(int initialPlaybackSpeed) {

		playbackButtonsView = null;
		LinearLayout playbackButtonsLayout = (LinearLayout) findViewById(R.id.playbackButtons);
		// Clearing first stops repeated calls from stacking several button rows.
		playbackButtonsLayout.removeAllViews();
		playbackButtonsView = getLayoutInflater().inflate(R.layout.export_preview_buttons, playbackButtonsLayout);

		for (int id : playbackButtonIds) {
			bindClick(playbackButtonsView, id);
		}

		playBackwardButton = (Button) findViewById(R.id.button_playBackward);
		playForwardButton = (Button) findViewById(R.id.button_playForward);
		seekBar = (SeekBar) findViewById(R.id.playbackSeekBar);
		seekBar.setOnSeekBarChangeListener(this);

		// Icons start out matching the current speed, and the controls start hidden with a hide
		// scheduled.
		updatePlaybackButtons();
		controlsVisible = false;
		scheduleHideControls();
	}

	@Override
	public void onClick(View clickedView) {

		scheduleHideControls();

		switch (clickedView.getId()) {
		case R.id.button_playBackward:
			// During fast playback, backward reverses a forward run or pauses a backward one; when
			// stopped, it starts only if the last event is after the start.
			if (isFastPlaying()) {
				if (isPlayingForward()) {
					setPlaybackSpeed(-getPlaybackSpeed());
					playForwardButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_play_selector);
					playBackwardButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_pauseback_selector);
				} else {
					playBackwardButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_back_selector);
					setPlaybackSpeed(0.0);
				}
			} else if (playbackStartTime < getLastEventTime()) {
				setPlaybackSpeed(-getPlaybackSpeed());
				playBackwardButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_pauseback_selector);
			}
			break;
		case R.id.button_playForward:
			if (isFastPlaying()) {
				if (isPlayingForward()) {
					playForwardButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_play_selector);
					setPlaybackSpeed(0.0);
				} else {
					setPlaybackSpeed(getPlaybackSpeed());
					playBackwardButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_back_selector);
					playForwardButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_pauseplay_selector);
				}
			} else if (playbackEndTime > getLastEventTime()) {
				setPlaybackSpeed(getPlaybackSpeed());
				playForwardButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_pauseplay_selector);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Restore the progress last set on the seek bar.
		Logger.logDebug(TAG, "onConfigurationChanged: goint to " + seekProgress);
		// Skips setProgress when the bar already shows the saved value.
		if (seekProgress != seekBar.getProgress()) {
			seekBar.setProgress(seekProgress);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Leaving through the home button finishes without setting a result.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;

		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onDataReceived(VideoCommand command) {

		super.onDataReceived(command);

		// Null or empty frames skip everything below, including clearing awaitingInitialData.
		if (command == null || command.getFrameSize() <= 0) {
			return;
		}

		// Camera size is taken from the first frame that reports sizes, and only while it is
		// unknown.
		if (cameraHeight == 0 || cameraWidth == 0) {
			if (command.sizes != null) {
				cameraHeight = command.sizes.getHeight();
				cameraWidth = command.sizes.getWidth();
			}
		}

		if (isFastPlaying()) {
			// Keep fast playback within the export interval: stop and seek
			// back to the nearest boundary when the frame lies outside it.
			long disconnectTimeMs = 0;
			// A timestamp strictly inside the interval, or exactly at the start while playing forward,
			// leaves playback running. Otherwise, at or beyond either end, fast playback stops on that end.
			if ((command.getTimeStamp() > playbackStartTime
					|| (isPlayingForward() && command.getTimeStamp() == playbackStartTime))
					&& command.getTimeStamp() < playbackEndTime) {
				disconnectTimeMs = 0;
			} else if (command.getTimeStamp() <= playbackStartTime) {
				disconnectTimeMs = playbackStartTime;
			} else {
				disconnectTimeMs = playbackEndTime;
			}
			// Example with start 1000 and end 5000: a frame at 800 stops playback and seeks to
			// 1000, and one at 5000 seeks to 5000.
			if (disconnectTimeMs != 0) {
				setPlaybackSpeed(0.0);

				// seekVideo moves the stream and seekToTime moves the bar to the same boundary.
				seekVideo(SEEK_TO_TIME, disconnectTimeMs);

				seekToTime(disconnectTimeMs);
			}
		} else if (awaitingInitialData) {

			// Ask whether to download the export when the first frame lies
			// past the end time or falls in a gap.
			if (command.getTimeStamp() > playbackEndTime
					|| (command.secondaryDimensions != null && hasGap(command.secondaryDimensions.getWidth()))) {

				// Shows the download prompt.
				onTimelineGestureStart();
			}
		}

		// The bar follows frame timestamps only during fast playback; otherwise it stays where the
		// last seek left it.
		if (isFastPlaying()) {
			seekToTime(command.getTimeStamp());
		}

		updatePlaybackButtons();
		awaitingInitialData = false;
	}

	private void onTimelineGestureStart() {

		AlertDialog.Builder builder;
		// Both buttons finish the activity; only the positive one sets result 1. The dialog cannot
		// be cancelled, so one button must be chosen.
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					setResult(1);
				}
				finish();
			}
		};

		builder = DialogHelper.createAlertBuilder(this, -1).setTitle(R.string.exportPreview_MissingTitle)
				.setMessage(R.string.exportPreview_MissingMsg)
				.setPositiveButton(R.string.download_menu_item, clickListener)
				.setNegativeButton(R.string.dlgCancelBtn, clickListener).setCancelable(false);

		final AlertDialog.Builder builderFinal = builder;
		// Showing is posted to the UI thread because the prompt is raised from the data and event
		// callbacks.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				builderFinal.show();
			}
		});
	}

	@Override
	protected void updatePlaybackButtons() {

		// The direction that is playing shows its pause icon and the other its play icon; when not
		// fast playing both show play icons.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isFastPlaying()) {
					if (isPlayingForward()) {
						playForwardButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_pauseplay_selector);
						playBackwardButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_back_selector);
					} else {
						playForwardButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_play_selector);
						playBackwardButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_pauseback_selector);
					}
				} else {
					playForwardButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_play_selector);
					playBackwardButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_back_selector);
				}
			}
		});
	}

	@Override
	protected String buildFpsText() {
		// No FPS text is shown in this preview.
		return "";
	}

	@Override
	public int getNextIndex(boolean nextCamera, int previous, int count) {
		// Always stays on the same camera.
		return previous;
	}

	private void seekToTime(final long timeStamp) {
		// Updates the seek bar on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Logger.logVerbose(TAG, "timeStamp: " + timeStamp + ", playbackStartTime: " + playbackStartTime
						+ ", duration: " + progressUnitDuration);

				int progress = 0;
				// Example with start 1000, end 1250 and 2 ms per step: a timestamp of 1100 gives
				// progress 50. Timestamps at or outside the bounds clamp to 0 or 100.
				if (timeStamp <= playbackStartTime) {
					progress = 0;
				} else if (timeStamp >= playbackEndTime) {
					progress = 100;
				} else {
					progress = (int) ((timeStamp - playbackStartTime) / progressUnitDuration);
				}

				// seekProgress changes only when the bar is actually moved.
				if (progress != seekBar.getProgress()) {
					Logger.logDebug(TAG, "progress: " + progress);
					seekBar.setProgress(progress);
					seekProgress = progress;
				}
			}
		});
	}

	/*
	 * SeekBar listener callbacks
	 */

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

		if (fromUser) {

			scheduleHideControls();

			long now = System.currentTimeMillis();
			// Throttles drag updates to at most one seek per 200 ms.
			if (now - lastSeekTime2 > 200) {
				lastSeekTime2 = now;

				seekProgress = progress;
				long seekTime;
				// Ends snap to the exact bounds, because the truncated step size would miss them:
				// with 2 ms steps, 100 * 2 + 1000 is 1200, not 1250.
				if (progress == 0) {
					seekTime = playbackStartTime;
				} else if (progress == 100) {
					seekTime = playbackEndTime;
				} else {
					// Inverse of seekToTime: progress 50 gives 50 * 2 + 1000 = 1100.
					seekTime = (long) (progress * progressUnitDuration) + playbackStartTime;
				}
				// Fast playback is stopped so it does not carry on past the new position.
				if (isFastPlaying()) {
					setPlaybackSpeed(0.0);
				}
				seekVideo(SEEK_TO_TIME, seekTime);
			}
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// nop
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Seek to the final position even if the last move was throttled.
		lastSeekTime2 = 0;
		// Goes through the user path, so the final position is always sent.
		onProgressChanged(seekBar, seekBar.getProgress(), true);
	}

	/**
	 * Replaces the activity listener while resumed; it handles event 3 itself and passes every
	 * other event to previousListener.
	 */
	protected class PlaybackEventForwarder implements AbstractVideoActivity.PositionListener {

		@Override
		public void onPositionSelected(final int event) {

			// Event 3 only prompts when stream info is present; otherwise it is forwarded like any
			// other event.
			if (event == 3 && videoStream.getStreamInfo() != null) {

				// The error code is only logged, and the prompt is shown whether or not one is
				// present.
				Integer error = (Integer) videoStream.getStreamInfo().get("ErrorCode");
				if (error != null) {
					Logger.logDebug(TAG, "Server error: " + error);
				}
				onTimelineGestureStart();
			} else {
				if (previousListener != null) {
					previousListener.onPositionSelected(event);
				}
			}
		}
	}
}
