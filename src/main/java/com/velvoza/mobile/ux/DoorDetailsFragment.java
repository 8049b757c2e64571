/*
 * Shows one access-control door: live video from its cameras, a door-state line with its last
 * update time, optional category, system and type rows, and one button per door command. onCreate
 * reads the door, its cameras and its commands from the fragment arguments, and setupViews builds
 * the screen once the activity exists. Door state is polled: refreshDoorState queries on a
 * background thread and posts the result to messageHandler on the main looper, and each handled
 * result schedules the next query. Swipes pick another camera index, and a CarouselThread then
 * replaces the streamer and video player for it. The lifecycle callbacks pause, resume and release
 * the shared streamer, videoSurface and audioPlayer.
 */
package com.velvoza.mobile.ux;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.exoplayer2.ui.PlayerView;
import com.velvoza.mipsdkmobile.Logger;
import com.velvoza.mipsdkmobile.communication.Command;
import com.velvoza.mipsdkmobile.communication.ConnectivityStateReceiver;
import com.velvoza.mipsdkmobile.communication.ItemNode;
import com.velvoza.mipsdkmobile.communication.VideoCommand;
import com.velvoza.mobile.ConnectionManager;
import com.velvoza.mobile.AudioPlayer.AudioErrorListener;
import com.velvoza.mobile.AudioPlayer.AudioIcon;
import com.velvoza.mobile.AudioPlayer.AudioSourceItem;
import com.velvoza.mobile.AudioPlayer.AudioToggleCallback;
import com.velvoza.mobile.AudioPlayer.ExoAudioPlayer;
import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.PushToTalk.PushToTalkIcon;
import com.velvoza.mobile.StatusIconUpdater;
import com.velvoza.mobile.player.PlayerController;
import com.velvoza.mobile.R;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class DoorDetailsFragment extends CameraStreamActivity implements View.OnLongClickListener, com.google.android.exoplayer2.source.MediaSourceEventListener, AudioErrorListener, AudioToggleCallback, PlayerController.PlayerCallbacks.FallbackListener, VideoOverlayView.ViewTouchListener {


	/**
	 * Request code for the full-screen activity started in onTap; onActivityResult does not check
	 * it and rebuilds the direct player for any result.
	 */
	public static int fullScreenRequestCode = 4;
	/**
	 * Together with accessControlSystemId, identifies the door passed to getAccessControlDoorState
	 * on every poll.
	 */
	protected String itemId;
	/**
	 * Filled by filterCameras, so when arguments were supplied it is a list, possibly empty, whose
	 * entries all have a name and an id.
	 */
	protected ArrayList<ItemNode> cameras;
	protected ItemNode speakerCamera;
	protected String accessControlSystemId;
	protected PushToTalkIcon pushToTalkIcon;
	protected String title;
	protected ConstraintLayout contentLayout;
	private VideoOverlayView videoOverlay;
	private FrameLayout videoContainer;
	private LinearLayout audioIconHolder;
	private AudioIcon audioIcon = null;
	private ItemNode liveCamera = null;
	/**
	 * Static, so it holds the dots view created by the latest setupViews call that found more than
	 * one camera.
	 */
	private static PageDotsView dotsView;
	/**
	 * Set only when a push-to-talk stream muted live audio, so onStreamStopped turns audio back on
	 * only in that case.
	 */
	private boolean pushToTalkActive = false;
	private String itemName;
	private String doorType;
	private int accessControlSystemsCount;
	private String accessControlSystemName;
	private ArrayList<ItemNode> categories;
	private ArrayList<ItemNode> commands;
	private String eventId;
	private LinearLayout cameraNameHolder;

	private final int carouselMaxCameras = 5;
	private final int carouselDelayMs = 2000;
	private TextView cameraNameText;
	private TextView liveStatusText;
	private TextView liveStatusUpdateText;
	private TextView categoriesText;
	private TextView accessControlSystemText;
	private LinearLayout buttonsLayout;
	private Dialog loadingDialog;
	private CarouselThread carouselThread;
	private int carouselIndex = 0;
	/**
	 * Compared with a command's AccessControlCommandType to choose between the settings query and
	 * the doors query in addCommandButtons.
	 */
	private final String ruleCommandType = "RuleCommand";
	private final String commandLabelKey = "AccessControlCommandLabel";
	private DiagnosticOverlay overlayHelper = null;
	/**
	 * Format string with one placeholder for the formatted time; it is loaded in setupViews before
	 * onResume starts polling, and message 102 fills it in.
	 */
	private String updatedOnFormat = null;
	/**
	 * Counts consecutive null door-state results across the polling threads; a successful query
	 * resets it to 0.
	 */
	private final AtomicInteger retryCount = new AtomicInteger(0);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// Only the holder layout is inflated here; setupViews later looks its views up through
			// getActivity().
			return inflater.inflate(R.layout.door_details_fragment_holder, container, false);
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);

		// Swaps in a listener that turns position 2 into message 2 on uiHandler, and marks the
		// stream kind on the current streamer.
		positionListener = new CameraSwitchListener();
		streamer.setExtraParams(VideoStreamHelper.KIND_FSVA);

		videoOverlay = (VideoOverlayView) view.findViewById(R.id.videoOverlayView);
		// Registers this fragment for the overlay's touch events, which arrive as onTap and
		// onSwipe.
		videoOverlay.setViewTouchListener(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null) {
			// Every string argument falls back to "" when missing, so later isEmpty checks, such
			// as the one on doorType, never see null.
			itemId = getArguments().getString("ITEM_ID") != null ? getArguments().getString("ITEM_ID") : "";
			itemName = getArguments().getString("ITEM_NAME") != null ? getArguments().getString("ITEM_NAME") : "";
			doorType = getArguments().getString("DOOR_TYPE") != null ? getArguments().getString("DOOR_TYPE") : "";
			accessControlSystemsCount = getArguments().getInt("AccessControlSystemsCount");
			accessControlSystemName = getArguments().getString("ITEM_ACCESS_CONTROL_SYSTEM") != null ? getArguments().getString("ITEM_ACCESS_CONTROL_SYSTEM") : "";
			accessControlSystemId = getArguments().getString("ITEM_ACCESS_CONTROL_SYSTEM_ID") != null ? getArguments().getString("ITEM_ACCESS_CONTROL_SYSTEM_ID") : "";
			// Categories and commands may be null here; updateCategoriesText and addCommandButtons
			// both check before use.
			categories = (ArrayList<ItemNode>) getArguments().getSerializable("DOOR_CATEGORY");
			commands = (ArrayList<ItemNode>) getArguments().getSerializable("ITEM_COMMANDS");
			cameras = filterCameras((ArrayList<ItemNode>) getArguments().getSerializable("ITEM_CAMERAS"));

			// Always starts on the first camera of the filtered list.
			cameraCurrent = 0;
			eventId = getArguments().getString("EVENT_ID") != null ? getArguments().getString("EVENT_ID") : "";
		}

		// Shown in the action bar by onActivityCreated.
		title = itemName;
	}


	/**
	 * Runs from onActivityCreated and finds every view through the activity. The video, audio and
	 * push-to-talk parts are set up only when at least one camera exists; otherwise a placeholder
	 * icon fills the video area.
	 */
	private void setupViews() {
		audioIconHolder = (LinearLayout) getActivity().findViewById(R.id.audioIconHolder);
		contentLayout = (ConstraintLayout) getActivity().findViewById(R.id.constraintLayout);
		videoView = (ImageView) getActivity().findViewById(R.id.imageView1);
		videoContainer = (FrameLayout)getActivity().findViewById(R.id.frameLayoutVideoView);

		if (cameras != null && cameras.size() > 0) {
			cameraNameText = (TextView) getActivity().findViewById(R.id.txtCameraName);
			cameraNameText.setText(cameras.get(cameraCurrent).getName());
			cameraNameHolder = (LinearLayout) getActivity().findViewById(R.id.live_camera_name_holder);
			cameraNameHolder.setVisibility(View.VISIBLE);
			
			snapshotView = (ImageView) getActivity().findViewById(R.id.fs_motion);
			overlayView = (ImageView) getActivity().findViewById(R.id.fs_recording);

			// Status icon updater for the motion and recording icons of the live stream.
			dataSink = new StatusIconUpdater(this.noConnectionText, this.snapshotView,
					this.overlayView, null, getActivity());
			dataSink.setStaticIcons(false);
			if (this.app.isVideoDiagnosticsOverlayEnabled()) {
				overlayHelper = new DiagnosticOverlay(getActivity().findViewById(R.id.videoOverlay));
				streamer.setStatusListener(overlayHelper);
			}
			// Direct streaming is used only when the app enables it and the session supports
			// direct live streaming; then a player view is built and the streamer is labelled
			// FragmentedMP4, otherwise Transcoded. The same three-part test recurs in
			// switchToCamera, onLayoutChange, onActivityResult and message 1003.
			if ((app.getConnectionSession() != null && app.isDirectStreaming() && app.getConnectionSession().supportsDirectStreamingLive())) {
				setupVideoPlayer();
				streamer.setStatusMessage("FragmentedMP4");
				if (overlayHelper != null) {
					overlayHelper.setCodec("Direct");
				}
			} else {
				streamer.setStatusMessage("Transcoded");
				if (overlayHelper != null) {
					overlayHelper.setCodec("Transcoded");
				}
			}

			audioIcon = (AudioIcon) getActivity().findViewById(R.id.item_sound);
			audioIcon.setCallbackContext(this);

			pushToTalkIcon = (PushToTalkIcon) getActivity().findViewById(R.id.item_push_to_talk);
			// When a talk stream starts while live audio is on, the audio icon is switched off and
			// canDisable stops the player; the flag lets onStreamStopped undo only this.
			pushToTalkIcon.setEventsListener(new PushToTalkIcon.EventsListener() {
				@Override
				public void onStreamStarted() {

					if (audioIcon != null && audioIcon.getAudioState()) {
						pushToTalkActive = true;
						audioIcon.setAudioState(false);
						canDisable();
					}
				}

				@Override
				public void onStreamStopped() {

					if (audioIcon != null && pushToTalkActive) {
						pushToTalkActive = false;
						audioIcon.setAudioState(true);
						canEnable();
					}
				}
			});
			updatePushToTalk(cameras.get(cameraCurrent).getId().toString());

		} else {
			// No cameras: the video area shows a centred icon on the primary colour instead of a
			// stream.
			videoView.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
			videoView.setVisibility(ImageView.VISIBLE);
			videoView.setImageResource(R.drawable.alarm_with_cameras_icon);
			videoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

			// handle the case with no cameras associated.
			updatePushToTalk("");
		}

		// Needs videoContainer, which was looked up at the start of this method.
		this.applyLayoutForOrientation(this.getResources().getConfiguration());

		// With no cameras, the size check in updateAudioState fails and it falls through to
		// hideAudioControls, which tolerates the null audioIcon.
		updateAudioState();

		liveStatusText = (TextView) getActivity().findViewById(R.id.txtLiveStatus);
		liveStatusUpdateText = (TextView) getActivity().findViewById(R.id.txtLiveStatusUpdateTime);
		updatedOnFormat = getString(R.string.txtUpdatedOn);
		// Until the first door state arrives, the update row shows the format with an empty time.
		String updatedOn = String.format(updatedOnFormat, "");
		liveStatusUpdateText.setText(updatedOn);

		if (categories != null && categories.size() > 0) {
			((LinearLayout)getActivity().findViewById(R.id.layoutCategories)).setVisibility(View.VISIBLE);
			categoriesText = (TextView) getActivity().findViewById(R.id.txtCategories);
			updateCategoriesText();
		}

		// The system row appears only when the user has more than one access control system.
		if (accessControlSystemsCount > 1) {
			getActivity().findViewById(R.id.layoutSystem).setVisibility(View.VISIBLE);
			accessControlSystemText = (TextView) getActivity().findViewById(R.id.txtAccessControlSystem);
			accessControlSystemText.setText(accessControlSystemName);
		}

		if (!doorType.isEmpty()) {
			((LinearLayout)getActivity().findViewById(R.id.layoutType)).setVisibility(View.VISIBLE);
			((TextView)getActivity().findViewById(R.id.txtType)).setText(doorType);
		}

		buttonsLayout = (LinearLayout) getActivity().findViewById(R.id.layoutButtons);
		addCommandButtons();

		// Publishes the cameras to the app in list order; switchToCamera later reads each camera's
		// name back by index, so this must run before any swipe.
		this.updateCameraList();

		// Page dots appear only for two or more cameras, in a row 20 dp high with a 4 dp top
		// margin.
		if (this.cameras.size() > 1)
		{
			dotsView = new PageDotsView(getActivity(), this.cameras.size(), this.cameraCurrent);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DialogHelper.dpToPixels(20));
			params.setMargins(0, DialogHelper.dpToPixels(4), 0, 0);

			LinearLayout dotsContainer = (LinearLayout) getActivity().findViewById(R.id.layoutDots);
			dotsContainer.setLayoutParams(params);
			dotsContainer.addView(dotsView);
		}
	}

	/**
	 * Releases any existing controller before building a new one on the same PlayerView, so at
	 * most one controller holds it; does nothing while detached from an activity.
	 */
	private void setupVideoPlayer() {

		if (getActivity() != null) {
			if (videoSurface != null) {
				videoSurface.release();
			}
			videoSurface = new PlayerController((PlayerView) getActivity().findViewById(R.id.videoPlayer), getActivity(), this, false, 0, 0);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);
		this.setupViews();
	}

	@Override
	public void onResume() {

		super.onResume();

		// Listens for connectivity changes while visible, and starts the door-state poll chain at
		// once.
		ConnectivityStateReceiver.addHandler(messageHandler);

		this.refreshDoorState(false);

		// Only a paused direct-streaming player is resumed; transcoded video is not driven through
		// videoSurface here.
		if (videoSurface != null && videoSurface.isPaused() && !streamer.isTranscoded()) {
			videoSurface.resume();
		}
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The video height depends on orientation, and the dots are redrawn because onDraw places
		// them by the current screen width.
		this.applyLayoutForOrientation(newConfig);

		PageDotsView v = dotsView;
		if(v != null) {
			v.invalidate();
		}
	}

	@Override
	public void onPause() {

		super.onPause();

		ConnectivityStateReceiver.removeHandler(messageHandler);

		// onTap clears the push-registered flag before opening full screen, so pausing for that
		// activity keeps the video channel name. A pause with the flag set clears it. Either way
		// the flag ends up set.
		if (this.audioPlayer != null) {
			this.audioPlayer.cancelPlayback();
			if(this.app.isPushRegistered()) {
				this.app.clearVideoChannelName();
			}
			this.app.setPushRegistered(true);
		}

		if (videoSurface != null && !streamer.isTranscoded()) {
			videoSurface.pause();
		}

		// Turns the audio icon off without callbacks when the current microphone is marked Live =
		// Yes.
		if (this.liveCamera != null && this.liveCamera.getProperty("Live") != null && this.liveCamera.getProperty("Live").equals("Yes")) {
			audioIcon.setAudioStateExplicitly(false);
		}
	}

    @Override
	public void onDestroy() {
        super.onDestroy();

        if (videoSurface != null) {
            videoSurface.release();
            videoSurface = null;
        }

	}

    @Override
	public void onDestroyView() {
        super.onDestroyView();
        if (this.audioPlayer != null) {
            this.audioPlayer.release();
            this.audioPlayer = null;
        }
        // Drops pending polls, camera switches and stream messages so none run against a destroyed
        // view.
        messageHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
		super.onLayoutChange(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);

		// Resizing applies only to direct streaming rendered into a TextureView, and passes the
		// player view's current width and height.
		if (app.getConnectionSession() != null && app.isDirectStreaming() && app.getConnectionSession().supportsDirectStreamingLive() && videoSurface != null) {

			PlayerView playerView = videoSurface.getVideoView();
			if (playerView.getVideoSurfaceView() instanceof TextureView) {

				videoSurface.resize(videoSurface.getVideoView().getWidth(), videoSurface.getVideoView().getHeight());
			}
		}
	}

	/**
	 * Can run off the main thread when started from CarouselThread, so view changes go through
	 * runOnUiThread. The old streamer is stopped with auto-stop off, and a new helper is built
	 * from the camera name the app holds at cameraIndex. Both runnables queue on the main thread
	 * in order, so the old player is released before setupVideoPlayer creates the new one.
	 * Streaming starts only when connected and the display size is known.
	 */
	protected void switchToCamera(int cameraIndex) {

		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {

				videoView.setImageDrawable(null);
				if(overlayHelper != null){
					overlayHelper.resetOverlay();
				}

				if (videoSurface != null && app.isDirectStreaming() && (app.getConnectionSession() != null && app.getConnectionSession().supportsDirectStreamingLive())) {
					videoSurface.release();
				}
			}
		});



		streamer.setTranscoded(false);
		streamer.stopStream();
		streamer.setAutoStop(false);
		streamer = new VideoStreamHelper((MainApplication)getActivity().getApplication(),
				app.getPtzCameraAt(cameraIndex).getName(), overlayHelper, this,  this, false);

		if (app.getConnectionSession() != null && app.isDirectStreaming() && app.getConnectionSession().supportsDirectStreamingLive()) {
			this.streamer.setStatusMessage("FragmentedMP4");
			Logger.logDebug("RECEIVE_VIDEO", "switchToCamera: DIRECT STREAMING");
		} else {
			Logger.logDebug("RECEIVE_VIDEO", "switchToCamera: TRANSCODED");
			this.streamer.setStatusMessage("Transcoded");
		}


		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {

				if ((app.getConnectionSession() != null && app.isDirectStreaming() && app.getConnectionSession().supportsDirectStreamingLive())) {
					setupVideoPlayer();
				}
			}
		});

		if (ConnectionManager.isConnected() && hasDisplaySize()){
			onTranscodeStopped();
		}
	}

	/**
	 * Succeeds only with an idle audio player. It resumes playback and names the video channel
	 * after the live microphone when that has a non-empty id.
	 */
	@Override
	public boolean canEnable() {
		if (this.audioPlayer != null && this.audioPlayer.isIdle()) {
			this.audioPlayer.resume();
			if(this.liveCamera != null && this.liveCamera.getId() != null && !this.liveCamera.getId().toString().isEmpty()){
				app.setVideoChannelName(this.liveCamera.getId().toString());
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean canDisable() {
		if (this.audioPlayer != null && this.audioPlayer.isIdle()) {
			this.audioPlayer.stop();
			this.app.clearVideoChannelName();
			return true;
		}
		return false;
	}


	@Override
	public void onError(final String error)
	{
		// The toast appears only for a non-null message, but the audio icon is always switched
		// off, on the UI thread.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (error != null) {
					DialogHelper.makeToast(getActivity(), error, Toast.LENGTH_LONG).show();
				}
				audioIcon.setAudioState(false);
			}
		});
	}

	@Override
	public void onFrameReceived(VideoCommand vCmd) {
		Logger.logDebug("RECEIVE_VIDEO", "vCmd: "+vCmd.getVideoId()+" videoId: "+streamer.getVideoId());
		// Frames are ignored until the streamer is ready.
		if (!this.streamer.isReady())
			return;

		super.onFrameReceived(vCmd);

		// Keeps the camera name label drawn above the freshly updated video.
		if (this.cameraNameHolder != null && this.cameraNameHolder.getVisibility() == View.VISIBLE) {
			getActivity().runOnUiThread(this::bringNameToFront);
		}

		if (this.overlayHelper != null)
			getActivity().runOnUiThread(() -> forwardToOverlay(vCmd));

		// A frame the streamer takes for hardware decoding is not passed to the player controller.
		if (streamer.tryHardwareDecoding(vCmd)) {
			return;
		}

		if (videoSurface != null) {
			videoSurface.onFrameReceived(vCmd);
		}
	}

	private void bringNameToFront() {
		this.cameraNameHolder.bringToFront();
	}

	private void forwardToOverlay(VideoCommand vCmd) {
		overlayHelper.onFrameInfo(vCmd);
	}

	@Override
	public void startTranscodeSwitch() {
		this.streamer.startTranscodeSwitch();
	}


	@Override
	public void onTap() {

		// Nothing opens without cameras. Otherwise the current camera's name, id, index and the
		// camera count are passed, with width and height left at 0.
		if (cameras == null || cameras.isEmpty()) {
			return;
		}

		// open the full-screen view for the current camera
		UUID cameraId = cameras.get(cameraCurrent).getId();
		if (cameraId != null) {
			Bundle args = new Bundle();
			args.putString("CameraName", cameras.get(cameraCurrent).getName());
			args.putString("CameraId", cameraId.toString());
			args.putInt("CameraWidth", 0);
			args.putInt("CameraHeight", 0);
			args.putInt("CameraCount", cameras.size());
			args.putInt("CameraCurrent", cameraCurrent);
			args.putBoolean("InvokedFromSearch", true);

			Intent intent = new Intent().setAction(Intent.ACTION_VIEW).setClass(getActivity(), FullScreenActivity.class).putExtras(args);

            // Cleared before the activity starts so the onPause that follows keeps the video
            // channel name.
            this.app.setPushRegistered(false);
            startActivityForResult(intent, fullScreenRequestCode);
        }
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// Returning from full screen rebuilds the direct-streaming player;
				// setupVideoPlayer releases the old one first.
				if ((app.getConnectionSession() != null && app.isDirectStreaming() && app.getConnectionSession().supportsDirectStreamingLive())) {
					setupVideoPlayer();
				}
			}
		});
	}

	@Override
	public void onSwipe(boolean backwards) {

		int oldIndex = this.cameraCurrent;

		if (backwards) {
			if (cameraCurrent > 0) {
				cameraCurrent--;
			}
		} else {
			if (cameraCurrent < cameras.size() - 1) {
				cameraCurrent++;
			}
		}

		if (oldIndex != this.cameraCurrent) {
			stopCarouselThread();

			this.uiHandler.sendEmptyMessage(3);

			carouselIndex = 0;
			carouselThread = new CarouselThread(this.cameraCurrent);
			carouselThread.start();

			updatePushToTalk(cameras.get(cameraCurrent).getId().toString());
			updateAudioState();

			if(cameraNameText != null){
				this.cameraNameText.setText(cameras.get(cameraCurrent).getName());
			}
			if(dotsView != null){
				dotsView.setSelectedIndex(this.cameraCurrent);
				dotsView.invalidate();
			}
		}
	}


	/**
	 * Keeps only cameras with a non-empty name and a non-null id, so later code can call
	 * getId().toString() on any entry; null input gives an empty list.
	 */
	private ArrayList<ItemNode> filterCameras(ArrayList<ItemNode> cameraList) {

		ArrayList<ItemNode> filteredArrayList = new ArrayList<ItemNode>();
		if (cameraList != null) {
			for (int i = 0; i < cameraList.size(); i++) {
				ItemNode cameraItemNode = cameraList.get(i);
				if (cameraItemNode.getName() != null && !cameraItemNode.getName().isEmpty() &&
						cameraItemNode.getId() != null) {
					filteredArrayList.add(cameraItemNode);
				}
			}
		}

		return filteredArrayList;
	}


	/**
	 * Removes a queued result first so only one pending result remains. When connected, a new
	 * thread queries the door and joins its state names with ", ", e.g. Closed and Locked give
	 * "Closed, Locked". It posts them with the received time as message 102. The delay applies to
	 * posting the result, not to the query, so with addDelay true the query runs now and its
	 * result is shown 2 s later.
	 */
	private void refreshDoorState(boolean addDelay) {
		if (messageHandler.hasMessages(102)) {
			messageHandler.removeMessages(102);
		}
		if (ConnectionManager.isConnected()) {
			new Thread("Thread for refreshing door state") {

				@Override
				public void run() {
					final ItemNode itemNode = app.getAccessControlDoorState(itemId, accessControlSystemId);
					if (itemNode != null) {

						retryCount.set(0);
						ArrayList<ItemNode> doorStates = app.findChildrenByName(itemNode.getChildren(), "AccessControlDoorStateNames");
						if (itemNode != null && doorStates != null) {

							String doorState = "";
							for (ItemNode state : doorStates) {
								if (!doorState.isEmpty()) {
									doorState += ", ";
								}
								doorState += state.getName();
								doorState.equals(state.getName());
							}

							String[] doorStateAndDate = new String[2];
							doorStateAndDate[0] = doorState;
							doorStateAndDate[1] = itemNode.getProperty("AccessControlDoorStatesReceivedTime");

							Message dataMsg = new Message();
							dataMsg.what = 102;
							dataMsg.obj = doorStateAndDate;

							if (!addDelay) {
								messageHandler.sendMessage(dataMsg);
							} else {
								messageHandler.sendMessageDelayed(dataMsg, 2000);
							}
						} else {
							Message errorMsg = new Message();
							errorMsg.what = 103;
							messageHandler.sendMessageDelayed(errorMsg, 2000);
						}
					} else {
						// getAndIncrement reads 0 to 5 on six failures, so six immediate retries
						// follow the first failure, seven queries in all. The count is not reset
						// there, so later failures post 103 directly and polling falls back to
						// every 2 s until a success resets it.
						if (retryCount.getAndIncrement() <= 5) {
							refreshDoorState(false);
						} else {
							Message errorMsg = new Message();
							errorMsg.what = 103;
							messageHandler.sendMessageDelayed(errorMsg, 2000);
						}
					}
				}
			}.start();
		} else {
			// no session yet, try again later
			Message errorMsg = new Message();
			// Not connected: tries again in 2 s through message 104.
			errorMsg.what = 104;
			messageHandler.sendMessageDelayed(errorMsg, 2000);
		}
	}

	/**
	 * Bound to the main looper, so handleMessage runs on the main thread and may touch views.
	 * Codes 102 to 104 are dropped once the fragment has no view, which ends the polling chain.
	 */
	protected Handler messageHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {

			if (msg.what >= 102 && msg.what <= 104 && getView() == null) {
				return;
			}

			switch (msg.what) {
				case 101: {
					// Switches the stream to the camera index carried in arg1.
					Logger.logDebug("RECEIVE_VIDEO", "-> received MSG_NOT_RECEIVED_VIDEO_ID for camera #" + msg.arg1);
					switchToCamera(msg.arg1);
					break;
				}
				case 1003: {
					// Rebuilds the direct player when direct streaming applies, restarts the poll,
					// then releases and restarts the stream.
					if (app.getConnectionSession() != null && app.isDirectStreaming() && app.getConnectionSession().supportsDirectStreamingLive()) {
						setupVideoPlayer();
					}
					refreshDoorState(false);
					onReleaseStream();
					onTranscodeStopped();
					break;
				}
				case 1000: {
					streamer.stopStream();
					onPrepareStream();
					break;
				}
				case 102: {

					final String[] doorStateArray = (String[]) msg.obj;

					// The state text changes only for a non-empty value that differs from what is
					// shown.
					if (doorStateArray[0] != null && !doorStateArray[0].isEmpty() && !liveStatusText.getText().equals(doorStateArray[0])) {
						liveStatusText.setText(doorStateArray[0]);
					}

					if (doorStateArray[1] != null && !doorStateArray[1].isEmpty()) {

						// The received time is read as milliseconds since the epoch and shown in
						// the device's default time zone through updatedOnFormat.
						long timeLong = Long.parseLong(doorStateArray[1]);
						DateFormat currFormatter = DateFormat.getDateTimeInstance();
						currFormatter.setTimeZone(TimeZone.getDefault());

						Date d = new Date(timeLong);
						String updated = String.format(updatedOnFormat, currFormatter.format(d));
						liveStatusUpdateText.setText(updated);
					}

					// Each displayed result schedules the next poll, so polling runs every 2 s
					// while the view exists.
					refreshDoorState(true);

					break;
				}
				case 103:
				case 104: {
					refreshDoorState(true);
					break;
				}
				case 105: {
					Logger.logDebug("RECEIVE_VIDEO", "Carousel timeout reached. Going to stop the thread");
					stopCarouselThread();
					break;
				}
				default:
					break;
			}
		}
	};

	protected class CameraSwitchListener implements PositionListener {

		@Override
		public void onPosition(int pos) {
			// Only position 2 is forwarded, as message 2 on uiHandler; other positions are
			// ignored.
			if (pos == 2) {
				uiHandler.sendEmptyMessage(2);
			}
		}
	}

	/**
	 * Updates the camera information
	 */
	private void updateCameraList() {

		// One SubItem per camera, with id string, name, type and no sub-items, in list order so
		// the app's index matches cameraCurrent; without cameras the app's array is cleared.
		if (cameras != null) {
			Command.SubItem[] cameraList = new Command.SubItem[cameras.size()];

			for (int i = 0; i < cameras.size(); i ++) {
				ItemNode item = cameras.get(i);
				cameraList[i] = new Command.SubItem(item.getId().toString(), item.getName(), item.getType(), null);
			}

			this.app.setPtzCameraArray(cameraList);

		} else {
			this.app.setPtzCameraArray((Command.SubItem[])null);
		}
	}


	/**
	 * Sets the text after each name and before its separator, so the last text has no trailing ",
	 * "; e.g. A then B shows "A", then "A, B".
	 */
	private void updateCategoriesText() {
		if (categories != null && categories.size() > 0) {
			String categoriesAll = "";
			for (final ItemNode category : categories) {
				categoriesAll += category.getName();
				categoriesText.setText(categoriesAll);
				categoriesAll += ", ";
			}
		}
	}

	/**
	 * Adds a full-width button per command with the button_height dimension, 7 dp above and below,
	 * labelled by the command's label property. A click shows a progress dialog and queries on a
	 * background thread. Rule commands go to the settings query with system, instance and type
	 * ids; others go to the doors query with the event, trigger source and kind ids.
	 */
	private void addCommandButtons() {
		if (commands != null && commands.size() > 0) {
			for (final ItemNode command : commands) {

				int buttonHeight = (int) getResources().getDimension(R.dimen.button_height);

				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, buttonHeight);
				params.setMargins(0,
						DialogHelper.dpToPixels(7),
						0,
						DialogHelper.dpToPixels(7));

				Button button =(Button)getLayoutInflater().inflate(R.layout.styled_button, null);
				button.setLayoutParams(params);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						loadingDialog = ProgressDialog.show(getActivity(), "", getString(R.string.accessControlLoadingDetails), true);

						new Thread(new Runnable() {
							@Override
							public void run() {
								if (ConnectionManager.isConnected()) {

									if (command.getProperty("AccessControlCommandType").equals(ruleCommandType)) {

										new AsyncTask() {

											@Override
											protected Object doInBackground(Object[] objects) {

												com.velvoza.mobile.connection.Command response = app.queryAccessControlSettings(accessControlSystemId, command.getProperty("AccessControlOperationalInstanceId"), command.getProperty("AccessControlCommandTypeId"));

												// An error code of zero or less counts as success
												// and refreshes the door state at once; anything
												// else shows a message naming the access control
												// system.
												if (response != null && response.getErrorCode() <= 0) {

													refreshDoorState(false);
												} else {
													showMessageDialog(getString(R.string.accessControlDoorActionDisabledMessage, new Object[]{accessControlSystemName}));
												}

												return null;
											}
										}.execute();
									} else {

										new AsyncTask() {

											@Override
											protected Object doInBackground(Object[] objects) {

												com.velvoza.mobile.connection.Command response = app.queryAccessControlDoors(eventId, command.getProperty("AccessControlTriggerSourceObjectId"), command.getProperty("AccessControlKindId"));

												if (response != null && response.getErrorCode() <= 0) {

													refreshDoorState(false);
												} else {
													showMessageDialog(getString(R.string.accessControlDoorActionDisabledMessage, new Object[]{accessControlSystemName}));
												}

												return null;
											}
										}.execute();
									}
								}

								// Runs as soon as the task has been started, without waiting for
								// its query.
								if (loadingDialog != null) {
									loadingDialog.dismiss();
								}
							}
						}).start();
					}
				});

				button.setText(command.getProperty(commandLabelKey));
				buttonsLayout.addView(button);
			}
		}
	}


	/**
	 * May be called from any thread; it closes a showing progress dialog and shows a one-button
	 * alert on the UI thread.
	 */
	public void showMessageDialog(final String message) {

		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {

				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}

				AlertDialog.Builder builder = DialogHelper.createAlertBuilder(getActivity(), -1);
				builder.setMessage(message);
				builder.setPositiveButton(R.string.dlgSetBtn, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				AlertDialog alert = builder.create();
				alert.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialog) {
						// The positive button exists only once the dialog is shown, so its colour
						// is set in the show listener.
						alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorAccent));
					}
				});
				// Outside touches do not close it; only the button does.
				alert.setCanceledOnTouchOutside(false);
				alert.show();
			}
		});
	}

	/**
	 * Shows or hides the audio icon holder.
	 */
	protected void setAudioIconVisible(boolean flag) {
		if (flag) {
			audioIconHolder.setVisibility(View.VISIBLE);
		} else {
			audioIconHolder.setVisibility(View.GONE);
		}
	}

	/**
	 * Hides the audio icon and stops playback. The holder stays visible while the push-to-talk
	 * icon is visible and is hidden otherwise.
	 */
	private void hideAudioControls() {
		if (audioIcon != null) {
			audioIcon.setVisibility(View.GONE);
		}
		if (audioPlayer != null) {
			audioPlayer.stop();
		}

		if(pushToTalkIcon != null && pushToTalkIcon.getVisibility() == View.VISIBLE){
			setAudioIconVisible(true);
		} else {
			setAudioIconVisible(false);
		}
	}

	/**
	 * Updates the visibility of the audio icon for the currently selected camera
	 * and initializes the audio player
	 */
	protected void updateAudioState() {
		// The player is created once, and only when there are cameras, with this fragment as error
		// and playback listener.
		if (this.audioPlayer == null) {
			if (cameras != null && cameras.size() > 0) {
				this.audioPlayer = new ExoAudioPlayer(null, this);
				this.audioPlayer.setPlaybackListener(this);
			}
		}

		// Audio needs a session that supports incoming audio and an index inside the camera list.
		if ((app.getConnectionSession() != null && app.getConnectionSession().supportsIncomingAudio()) && cameras != null
				&& cameras.size() > cameraCurrent && cameras.get(cameraCurrent) != null) {

			liveCamera = app.getMicrophoneForCamera(cameras.get(cameraCurrent).getId().toString());

			if (liveCamera != null && liveCamera.getId() != null && !liveCamera.getId().toString().isEmpty()) {
				audioIcon.setVisibility(View.VISIBLE);
				audioIcon.setAudioState(false);
				// A microphone marked Live = No still becomes the primary source, but its icon
				// shows the insufficient-rights state.
				if (liveCamera.getProperty("Live") != null && liveCamera.getProperty("Live").equals("No")) {
					audioIcon.setIconState(AudioIcon.IconState.INSUFFICIENT_RIGHTS_STATE);
				}

				this.audioPlayer.setPrimarySource(new AudioSourceItem(liveCamera));
				setAudioIconVisible(true);

			} else {
				hideAudioControls();
			}
		} else {
			hideAudioControls();
		}
	}

	@Override
	public void onClick(View view) {

	}

	@Override
	public boolean onLongClick(View arg0) {
		// Returning false leaves long presses unconsumed.
		return false;
	}

	/**
	 * The video area is a third of the screen height in portrait and half in landscape; e.g. 1920
	 * px tall gives 640 px, and 1080 px tall gives 540 px. Without cameras a 15 dp margin
	 * surrounds the placeholder.
	 */
	private void applyLayoutForOrientation(Configuration configuration) {

		LinearLayout.LayoutParams params = null;

		if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
			params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					getResources().getDisplayMetrics().heightPixels / 3);
		} else {
			params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					getResources().getDisplayMetrics().heightPixels / 2);
		}

		if(cameras == null || cameras.size() == 0){
			params.setMargins(DialogHelper.dpToPixels(15), DialogHelper.dpToPixels(15), DialogHelper.dpToPixels(15), DialogHelper.dpToPixels(15));
		}

		videoContainer.setLayoutParams(params);
		videoContainer.invalidate();
	}

	//Method for updating the pushToTalk icon state
	private void updatePushToTalk(String camId) {

		// The icon is shown only when the session supports outgoing push-to-talk and a speaker
		// with a non-empty id is found.
		if ((app.getConnectionSession() != null && app.getConnectionSession().supportsOutgoingPttAudio())) {

			speakerCamera = app.getSpeakerForCamera(camId);

			if (speakerCamera != null && speakerCamera.getId() != null && !speakerCamera.getId().toString().isEmpty()) {

				if(pushToTalkIcon != null)
				{
					// Speak = No keeps the icon visible but flags insufficient rights; the speaker
					// id is set in both cases.
					if (speakerCamera.getProperty("Speak") != null && speakerCamera.getProperty("Speak").equals("No")) {
						pushToTalkIcon.setInsufficientRightsFlag(true);
					} else {
						pushToTalkIcon.setInsufficientRightsFlag(false);
					}
					pushToTalkIcon.setSpeakerID(speakerCamera.getId().toString());
					pushToTalkIcon.setVisibility(true);
				}
			} else {
				if (pushToTalkIcon != null) {
					pushToTalkIcon.setVisibility(false);
				}
			}
		} else {
			if(pushToTalkIcon != null)
			{
				pushToTalkIcon.setVisibility(false);
			}
		}
	}


	/**
	 * Makes one switchToCamera call on its own thread, keeping the stream stop and helper creation
	 * off the thread that handled the swipe.
	 */
	private class CarouselThread extends Thread {

		private int cameraIndex;

		public CarouselThread(int cameraIndex) {
			this.cameraIndex = cameraIndex;
		}

		public void run() {

			Logger.logDebug("RECEIVE_VIDEO", "Starting carousel thread for camera " + this.cameraIndex);
			switchToCamera(this.cameraIndex);

		}
	}


	/**
	 * Interrupts the thread only while it is alive, and always drops the reference so the next
	 * swipe starts fresh.
	 */
	private void stopCarouselThread() {

		if (carouselThread != null && carouselThread.isAlive()) {
			try {
				carouselThread.interrupt();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		carouselThread = null;
	}


	/**
	 * Draws dotCount circles centred on the screen width; the selected dot gets one colour and all
	 * others a darker one. Built with the one-argument constructor, dotCount stays 0 and nothing
	 * is drawn.
	 */
	private class PageDotsView extends View
	{
		Paint dotPaint = null;
		private int dotCount;
		private int selectedDot;

		public PageDotsView(Context context)
		{
			super(context);
			this.dotPaint = new Paint();
		}

		private PageDotsView(Context context, int dotCount, int selectedIndex)
		{
			this(context);
			this.dotCount = dotCount;
			this.selectedDot = selectedIndex;
		}

		public void setSelectedIndex(int selectedIndex)
		{
			this.selectedDot = selectedIndex;
		}

		protected void onDraw(Canvas canvas)
		{
			super.onDraw(canvas);

			DisplayMetrics metrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

			int radius = DialogHelper.dpToPixels(4);
			// Dot centres are four radii apart, and the row is centred on the screen width. E.g.
			// radius 8 px, 3 dots and a 1080 px wide screen give first = 540 - 48 + 16 = 508. The
			// centres are then 508, 540 and 572, so the middle dot sits at the centre.
			int first = (metrics.widthPixels / 2) - ((dotCount * radius * 2 * 2) / 2) + (radius * 2);

			for(int i = 0; i < dotCount; i++)
			{
				if (i == selectedDot)
				{
					this.dotPaint.setColor(Color.rgb(48, 149, 223));
				} else
				{
					this.dotPaint.setColor(Color.rgb(68, 68, 68));
				}
				// The vertical centre is radius plus a quarter radius, e.g. 8 + 2 = 10 px for an 8
				// px radius.
				canvas.drawCircle(first + (i * radius * 2 * 2), (radius / 4) + radius, radius, this.dotPaint);
			}
		}
	}


}
