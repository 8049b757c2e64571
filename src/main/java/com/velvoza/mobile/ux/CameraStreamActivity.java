/*
 * Shows one camera's live video inside a fragment, either as still frames decoded into an
 * ImageView or through a player surface, and ties the stream's life to the fragment's. onCreate
 * reads the arguments and builds a VideoStreamHelper. Once the connection is up and the content
 * view has a non-zero size, onTranscodeStopped starts a thread that collects the target size and
 * options and asks the helper for a direct or a transcoded stream. Frames come back through
 * onFrameReceived, which decodes them on the calling thread and posts the bitmap to the UI thread,
 * where uiHandler hides the loading layer. Pause, resume, stop, layout and orientation callbacks
 * pause, resume or stop the helper, or send it a new size.
 */
package com.velvoza.mobile.ux;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.google.android.exoplayer2.source.MediaSource;

import com.velvoza.mipsdkmobile.Logger;
import com.velvoza.mipsdkmobile.callbacks.PlaybackListener;
import com.velvoza.mipsdkmobile.communication.VideoCommand;
import com.velvoza.mipsdkmobile.communication.VideoStream;
import com.velvoza.mobile.AudioPlayer.AudioPlayer;
import com.velvoza.mobile.ConnectionManager;
import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.StatusIconUpdater;
import com.velvoza.mobile.player.PlayerController;
import com.velvoza.mobile.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * The views and helpers used here (videoView, videoSurface, audioPlayer, dataSink, streamParams)
 * are never assigned in this class, so every branch that reads them depends on a subclass setting
 * them.
 */
public abstract class CameraStreamActivity
		extends BaseFragment
		implements
			View.OnClickListener,
			View.OnLayoutChangeListener,
			PlaybackListener,
			AudioPlayer.PlaybackListener,
			VideoStreamHelper.VideoStreamListener
		{
    private static final String TAG = "a";
	protected MainApplication app;

	protected VideoStreamHelper streamer;
    /**
     * Holds the bytes of the frame being decoded; it is reset to null in the finally block after
     * each decode.
     */
    private         ByteArrayInputStream    imageStream = null;
    /**
     * Written by the decoding thread and read by the UI runnable posted right after the decode.
     */
    private         Bitmap                  frameBitmap = null;

    private boolean         suppressError = false;
    /**
     * Starts true so onLayoutChange cannot start a stream before the first onResume.
     */
    private boolean         paused = true;

    protected ImageView     videoView = null;
    protected PlayerController videoSurface = null;
	protected	ImageView	snapshotView = null;
	protected	ImageView	overlayView = null;

	protected	String			cameraName = null;

	/**
	 * Stays at zero until initFromArguments runs, which falls back to 1920 by 1200 when the
	 * arguments hold zero.
	 */
	protected	int				cameraWidth = 0;
	protected	int				cameraHeight = 0;

	protected StatusIconUpdater dataSink;

	/**
	 * Receives the positions that the helper reports through onLoadResult.
	 */
	protected	interface		PositionListener {
		void onPosition(int pos);
	}

	protected	PositionListener	positionListener = null;

	protected	boolean			resizeEnabled = true;

	protected	int				cameraCount;
	protected	int				cameraCurrent;
	protected	boolean			doNotKeepActivity = false;
	protected	ActionBar		actionBar = null;
	protected	SpinnerAdapter	spinnerAdapter = null;

	/**
	 * Set in onConfigurationChanged when the helper has no video channel; it is never cleared in
	 * this class.
	 */
	protected	boolean			streamMissing = false;

	private View donutLayer = null;
	protected TextView noConnectionText = null;
	protected java.util.TimeZone utcZone = java.util.TimeZone.getTimeZone("UTC");

	protected	long			lastTimestamp = 0;
	private		long			pendingTime = 0;

	protected AudioPlayer audioPlayer = null;

	protected	void onReleaseStream() {}
	protected	void onPrepareStream() {}

	protected	boolean			stopped = false;
	/**
	 * Size of the window's content view, taken from onLayoutChange; zero means not measured yet,
	 * and onStatusChanged sets both back to zero.
	 */
	protected   int			    displayWidth;
	protected   int			    displayHeight;

	protected HashMap<String, String> streamParams = null;

	protected	int				cameraWidthOrg = 0;
	protected	int				cameraHeightOrg = 0;

    /**
     * Bound to the looper of the thread that constructs the fragment. Message 2 means data has
     * arrived and message 3 means show the loading layer; onLoadProgress can send other codes, and
     * those only reach super.
     */
    protected  Handler uiHandler  = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case 2:
					if(donutLayer != null) {
						// The loading layer is hidden only after onDataReceived has marked the
						// stream live.
						if(streamer.isLive()) {
							donutLayer.setVisibility(View.GONE);
						}
					}
					// A null video id means no stream was granted, so the picture is dimmed and an
					// error text is shown.
					if (streamer.getVideoId() == null) {
						if(streamer.isLive()) {
							if (videoView != null)
								videoView.setAlpha(64);
							if(noConnectionText != null) {
								int msgId = R.string.error_text_camera_not_available;
								if (streamer.getStreamInfo() != null) {
									Integer error = (Integer) streamer.getStreamInfo().get("ErrorCode");
									if (error != null) {
										// The ErrorCode from the stream info picks the text: 25
										// gives the rights message, 2000 the stream error, and any
										// other code keeps the default camera-unavailable text.
										switch (error) {
											case 25:
												msgId = R.string.msg_insufficient_rights;
												break;
											case 2000:
												msgId = R.string.error_text_stream_error;
												break;
										}
									}
								}
								noConnectionText.setText(getString(msgId));
								noConnectionText.setVisibility(View.VISIBLE);
								noConnectionText.bringToFront();
							}
						}
					}
					break;
				case 3:
					if(donutLayer != null) {
						donutLayer.setVisibility(View.VISIBLE);
					}
					break;
			}
			super.handleMessage(msg);
		}
	};

    @Override
	public void onCreate(Bundle aSavedState) {
		super.onCreate(aSavedState);
		app = (MainApplication)getActivity().getApplication();

		resizeEnabled = app.isPlaybackAutoHide();

		// Creates streamer, so it must run before any other callback here, since they all
		// dereference it.
		initFromArguments();
	}

	@Override
	public void onActivityCreated(Bundle savedState) {
		super.onActivityCreated(savedState);
		// This listener is what fills displayWidth and displayHeight, which onStart needs before
		// it will request a stream.
		getActivity().getWindow().findViewById(android.R.id.content).addOnLayoutChangeListener(this);

		if (app.isKeepAlive()) {
			getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		noConnectionText = (TextView)getActivity().findViewById(R.id.txtNoConnection);
		donutLayer = getActivity().findViewById(R.id.donut_layer);
	}

	/**
	 * Runs on the request thread. For example, a visible 1080 by 608 ImageView yields DestWidth
	 * "1080" and DestHeight "608"; otherwise the size of the player surface is sent, so
	 * videoSurface must then be set.
	 */
	private void requestStream() {

		HashMap stream = new HashMap<String, String>();

		streamer.refreshPullFrames();
		// The caller's parameters go in first, so the keys written below replace any entries with
		// the same names.
		if (streamParams != null && !streamParams.isEmpty()) {
			stream.putAll(streamParams);
		}

		if (app.getConnectionSession().supportsNoScaledImages()) {
			stream.put("ResizeAvailable", "Yes");
		}

		if (videoView != null && videoView.getVisibility() == View.VISIBLE) {
			stream.put("DestWidth", Integer.toString(videoView.getWidth()));
			stream.put("DestHeight", Integer.toString(videoView.getHeight()));
		}
		else {
			stream.put("DestWidth", Integer.toString(videoSurface.getVideoView().getWidth()));
			stream.put("DestHeight", Integer.toString(videoSurface.getVideoView().getHeight()));
		}

		stream.put("UserInitiatedDownsampling", (app.isUserInitiatedDownsampling() ? "Yes" : "No") );
		sendStreamRequest(stream);
	}

	@Override
	public synchronized void onTranscodeStopped() {
		if (streamer.getFrameThread() == null && !streamer.isStreaming()) {
			streamer.setStreaming(true);
			(new Thread("Request video stream") {
				public void run() {
					Logger.logDebug("RECEIVE_VIDEO", " started ");
					requestStream();
				}
			}).start();
		}
	}

	private void sendStreamRequest(HashMap aStream) {
		if(getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Undoes the dimming applied by uiHandler when a stream was refused.
					if(videoView != null)
						videoView.setAlpha(255);

				}
			});
		}

		// With no session or camera id, the method returns here and no stream is opened.
		if(app.getConnectionSession() == null || streamer.getCameraId() == null)
			return;

		// Direct streaming needs all four conditions: server support, the user setting, a stream
		// that is not transcoded, and live mode. Any other mix falls back to transcoding.
		if (app.getConnectionSession().supportsDirectStreamingLive() && app.isDirectStreaming() && !streamer.isTranscoded() && streamer.isLive()) {
			streamer.startDirectStream(aStream);
		} else {
			streamer.startTranscodedStream(aStream);
		}
	}

	@Override
	public void onStart() {
		// Shows the bitmap cached from a previous screen while the new stream starts, but only
		// when frames will be drawn into the ImageView. The cache is cleared either way, so it is
		// shown only once.
		Bitmap b = app.getLastBitmap();
		if(b != null) {
			try {
				if ((app.getConnectionSession() != null && !app.getConnectionSession().supportsDirectStreamingLive()) || streamer.isTranscoded() || !app.isDirectStreaming()) {
					if (videoView != null) {
						videoView.setImageBitmap(b);
					}
				}
				if (videoView != null) {
					videoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				}
			}
			catch (final Throwable e)
			{
			}
			app.setLastBitmap(null);
		}

		// On a first start the view may not be measured yet; the stream then starts from
		// onLayoutChange.
		if(ConnectionManager.isConnected() && hasDisplaySize())
			onTranscodeStopped();
		super.onStart();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Checked by onLayoutChange, so size changes while paused do not restart the stream.
		paused = true;
		streamer.pauseStream();
	}

	@Override
	public void onResume() {
		super.onResume();
		paused = false;
		setFullscreen(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
		if(donutLayer != null) {
			// The loading layer is shown only when there is a camera to wait for.
			if(streamer.getCameraId() != null)
				donutLayer.setVisibility(View.VISIBLE);
		}

		// When disconnected, no stream is resumed here; reconnect is only requested.
		if(ConnectionManager.isConnected())
		{
			streamer.resumeStream();
		}
		else
		{
			ConnectionManager.reconnect();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		streamer.stopStream();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// stopStream() also runs in onStop; it is called again here before auto stop is turned off,
		// so a channel that still opens is stopped at once.
		streamer.stopStream();
		streamer.setAutoStop(false);
		// Drops pending messages 2 and 3 so none of them touch views after destroy.
		uiHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Logger.logDebug(TAG, "onConfigurationChanged");

		VideoStream videoChannel = streamer.getVideoChannel();

		if ( videoChannel == null ) {
			streamMissing = true;
		}

		setFullscreen(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);

        // Waits for the next layout pass to read the new size, then removes the listener so it
        // fires only once. videoView must not be null here.
        if(videoView.getVisibility() == View.VISIBLE) {
            videoView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            CameraStreamActivity.this.setVideoSize(videoView.getWidth(), videoView.getHeight());
                            videoView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    });
        }
        else
        {
            videoSurface.getVideoView().getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            CameraStreamActivity.this.setVideoSize(videoSurface.getVideoView().getWidth(), videoSurface.getVideoView().getHeight());
                            videoSurface.getVideoView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    });
        }

		super.onConfigurationChanged(newConfig);
	}

    /**
     * Runs the size change on a new thread so the request stays off the UI thread.
     */
    public void setVideoSize(int width, int height) {
        Logger.logDebug(TAG, "changeVideoStream called");

        (new Thread("Change image parameters") {
            public void run() {
                app.changeImageSize(streamer.getVideoId(), width, height);
            }
        }).start();
    }

	/**
	 * Acts only while the loading layer is visible, so message 2 is sent for the first frames and
	 * not for each one after that.
	 */
	private void onDataReceived() {
		if(donutLayer != null) {
			if(donutLayer.getVisibility() == View.VISIBLE) {
				streamer.setLive(true);
				uiHandler.sendEmptyMessage(2);
			}
		}
	}

	void setFullscreen(boolean fullscreen) {

		View decorView = getActivity().getWindow().getDecorView();
		// SYSTEM_UI_FLAG_VISIBLE is zero, so the test below is true only when fullscreen was asked
		// for.
		int uiOptions = fullscreen ? View.SYSTEM_UI_FLAG_FULLSCREEN : View.SYSTEM_UI_FLAG_VISIBLE;
		decorView.setSystemUiVisibility(uiOptions);

		if (uiOptions != 0) {
			updateWindowFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}
		else {
			updateWindowFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	/**
	 * Adds one window flag and clears the other, so fullscreen and forced non-fullscreen are never
	 * both set.
	 */
	private	void	updateWindowFlags(int aAdd, int aRemove) {
		getActivity().getWindow().addFlags(aAdd);
		getActivity().getWindow().clearFlags(aRemove);
	}

    @Override
	public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
    {
		// Acts only on a real size change. For example, a rotation from 1080 by 1920 to 1920 by
		// 1080 stores the new size and, if connected, not streaming and not paused, requests a
		// stream.
		if(displayWidth != (right - left) || displayHeight != (bottom - top)) {
			displayWidth = right - left;
			displayHeight = bottom - top;
			Logger.logDebug(TAG, "onLayoutChange , displayWidth = " + displayWidth + " displayHeight=" + displayHeight);
			Logger.logDebug(TAG, "onLayoutChange , cameraWidth = " + cameraWidth + " cameraHeight=" + cameraHeight);
			if(ConnectionManager.isConnected() && !streamer.isStreaming() && !paused)
				onTranscodeStopped();
		}
    }

	protected	boolean		hasDisplaySize() {
		return displayWidth != 0 && displayHeight != 0;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				"VENDOR".equals("moi");
				getActivity().finish();
				return true;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Bundle.getInt returns 0 for a missing key, so an absent or zero size becomes 1920 by 1200.
	 * Without arguments the camera id is empty, the name stays null, and a helper is still built.
	 */
	protected	void initFromArguments() {
		String cameraId;
		if ( getArguments() != null ) {
			cameraName = getArguments().getString("CameraName");
			cameraId = getArguments().getString("CameraId");

			if (getArguments().getInt("CameraWidth") != 0)
				cameraWidth = getArguments().getInt("CameraWidth");
			else
				cameraWidth = 1920;

			if (getArguments().getInt("CameraHeight") != 0)
				cameraHeight = getArguments().getInt("CameraHeight");
			else
				cameraHeight = 1200;

			cameraCount = getArguments().getInt("CameraCount");
			cameraCurrent = getArguments().getInt("CameraCurrent");
			doNotKeepActivity = getArguments().getBoolean("DoNotKeepCurrentActivity");

		} else {
			cameraId = "";
		}
		streamer = new VideoStreamHelper((MainApplication)getActivity().getApplication(), cameraId, null, this, this, false);
	}

    @Override
	public void onFrameReceived(VideoCommand aCommand) {
    	// Segmented, H264 and H265 streams are played by the surface, so for them only the arrival
    	// of data is noted and no bitmap is decoded.
    	if(!"Segmented".equals(streamer.getStatusMessage()) && !"H264".equals(streamer.getStatusMessage()) && !"H265".equals(streamer.getStatusMessage()) ) {
			// Empty frames are skipped, so the last picture stays on screen.
			if (aCommand.getFrameSize() > 0) {
				if (imageStream != null) {
					try { imageStream.close(); } catch (IOException ignore) {}
				}

				// Only the first getFrameSize() bytes of the payload are read as the image.
				imageStream = new ByteArrayInputStream(aCommand.getPayload(), 0, aCommand.getFrameSize());

				try {
					// decodeStream returns null for data it cannot decode, and that null is then
					// passed to the view.
					frameBitmap = BitmapFactory.decodeStream(imageStream);

					// Once the fragment is detached, the decoded frame is dropped instead of being
					// posted.
					android.app.Activity activity = getActivity();
					if (activity != null)
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							onDataReceived();
							if (videoView != null && videoView.getVisibility() == View.VISIBLE) {
								videoView.setImageBitmap(frameBitmap);
							}
							if(suppressError && noConnectionText != null) {
								noConnectionText.setVisibility(View.GONE);
							}
						}
					});
				}
				catch (OutOfMemoryError e) {
					// Shows the error text once, then waits 1.5 seconds on this fragment's
					// monitor. wait releases that monitor, so onTranscodeStopped is not blocked in
					// the meantime.
					if(!suppressError && getActivity() != null) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if(noConnectionText != null) {
									noConnectionText.setText("OutOfMemoryError");
									noConnectionText.setTextColor(Color.WHITE);
									noConnectionText.setBackgroundResource(R.drawable.rounded_edges);
									noConnectionText.setPadding(12, 12, 12, 12);
									noConnectionText.setVisibility(View.VISIBLE);
									noConnectionText.bringToFront();
								}
							}
						});
					}
					// Back off before decoding the next frame
					synchronized (this) {
						try {
							wait(1500);
						} catch (InterruptedException ignore) {
						}
					}
				} finally {
					// Runs after a normal decode as well as after an error, so each frame's stream
					// is closed before the next one arrives.
					if (imageStream != null) {
						try {
							imageStream.close();
						} catch (Exception ignore) {}
						imageStream = null;
					}
				}
			}
		}
		else {
			if(aCommand.getFrameSize() > 0) {
				onDataReceived();
			}
		}
		// The status icons are updated only when the reported dimensions differ from what dataSink
		// already shows.
		if(aCommand.primaryDimensions != null) {
			if (dataSink != null && dataSink.hasStatusChanged(aCommand.primaryDimensions)) {
				dataSink.updateStatus(aCommand.primaryDimensions);
			}
		}
	}

    @Override
    public void onStatusChanged() {
		if (getActivity() != null)
			getActivity().runOnUiThread(new Runnable() {
									 @Override
									 public void run()
										 {
											 displayHeight = 0;
											 displayWidth = 0;
											 // Any non-empty status other than "Transcoded" means
											 // video for the player surface; an empty or null
											 // status, or "Transcoded", means ImageView frames.
											 if (streamer.getStatusMessage() != null && !streamer.getStatusMessage().isEmpty() && !streamer.getStatusMessage().equals("Transcoded")) {
												 if(videoView != null)
													 videoView.setVisibility(View.GONE);
												 if(videoSurface != null) {
													 videoSurface.getVideoView().setVisibility(View.VISIBLE);
												 }
											 } else {
												 if(videoView != null)
													 videoView.setVisibility(View.VISIBLE);
												 if(videoSurface != null) {
													 videoSurface.getVideoView().setVisibility(View.GONE);
												 }
											 }
											 // A slow-connection warning is hidden when the status
											 // changes; other error texts stay visible.
											 if(noConnectionText != null && getString(R.string.error_slow_connection).equals(noConnectionText.getText()))
												 noConnectionText.setVisibility(View.GONE);
										 }
									});
		
	}

	@Override
	public void onSourceReady(final MediaSource source) {
    	if(getActivity() != null && audioPlayer != null)
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run(){
					audioPlayer.prepare(source);
				}
			});
	}

	@Override
	public void onStopRequested() {
    	if(getActivity() != null && audioPlayer != null)
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run(){
					audioPlayer.pause();
				}
			});
	}

	@Override
	public void onLoadResult(int position) {
		if(positionListener != null)
			positionListener.onPosition(position);
	}

	/** Not asked for: the streams are opened without the original-size check. */
	@Override
	public void onOriginalSizeReported() {}

	@Override
	public void onLoadProgress(int messageType) {
		uiHandler.sendEmptyMessage(messageType);
	}

	@Override
	public void onTranscodeStarted() {
		if(videoSurface != null)
			videoSurface.reset();
	}

	/**
	 * Does nothing here; a subclass can override it.
	 */
	public void onConnectionClosed() {}
}
