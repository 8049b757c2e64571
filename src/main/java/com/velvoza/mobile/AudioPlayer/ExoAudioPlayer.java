package com.velvoza.mobile.AudioPlayer;

import android.net.Uri;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.velvoza.mipsdkmobile.Logger;
import com.velvoza.mipsdkmobile.callbacks.ErrorCallback;
import com.velvoza.mipsdkmobile.callbacks.SuccessCallback;
import com.velvoza.mipsdkmobile.communication.Command;
import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.R;

import java.lang.ref.WeakReference;
import java.util.NoSuchElementException;
import java.util.Timer;
import java.util.TimerTask;

/*
 *  Handles audio playback
 */
public class ExoAudioPlayer implements AudioPlayer {

	/**
	 * Audio player built on the bundled media library. Server stream setup and teardown run on
	 * background threads, guarded by the idle flag.
	 */
	private SimpleExoPlayer exoPlayer = null;

	private MediaSource mediaSource;

	private String logTag = "NonSwappableExoPlayerAudioImplementation";
	private WeakReference<AudioErrorListener> errorListener = null;
	
	private String streamUrl = null;
	private com.google.android.exoplayer2.LoadControl loadControl = null;
	private com.google.android.exoplayer2.trackselection.ExoTrackSelection.Factory trackSelectionFactory =
			new com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory();
	private TrackSelector trackSelector = new DefaultTrackSelector(trackSelectionFactory);

	private PlayerState playerState = PlayerState.NEW;
	private Timer timeoutTimer = null;
	private TimerTask timeoutTask = null;

	private long restartWindowEnd;
	private int restartCount;

	/**
	 * Idle is cleared while a stream request or stop request is in flight. Calls that arrive
	 * meanwhile are dropped, not queued.
	 */
	private volatile boolean idle = true;
	private boolean cancelled = false;

	private boolean errored = false;
	private int sourceMode = 1;
	private int rebufferCount = 0;
	public LoadingListener loadingListener;
	private PlaybackListener playbackListener;
	private AudioSourceItem fallbackSource;
	private AudioSourceItem primarySource;
	private String videoId = null;
	private String sessionToken = null;
	private volatile boolean isPlaying = false;
	/**
	 * Set false by the audio session callback when the session changes while not playing; checked
	 * once playback reaches state 3.
	 */
	private volatile boolean sessionReady = true;
	private AudioBufferConfig configurator;

	private enum PlayerState {
        NEW,
        PLAYING,
        STOPPED
	}

	/*
	 * Creates the player with the given buffer configuration
	 */
	public ExoAudioPlayer (final AudioBufferConfig configurator, final AudioErrorListener errorListener) {

		if (configurator != null) {
			this.configurator = configurator;
		} else {
			this.configurator = new AudioBufferConfig();
		}

		// Weak reference, so the listener can be garbage collected without this player keeping it
		// alive.
		this.errorListener = new WeakReference<>(errorListener);
		if (exoPlayer != null) {
			exoPlayer.stop();
			exoPlayer.release();
			exoPlayer = null;
		}

		DefaultLoadControl.Builder loadBuilder = new DefaultLoadControl.Builder();
		// Example with the defaults: min 10 ms, max 200 ms, playback 10 ms, rebuffer 10 ms.
		loadBuilder.setBufferDurationsMs(this.configurator.getMinBufferMs(),
				this.configurator.getMaxBufferMs(),
				this.configurator.getPlaybackBufferMs(),
				this.configurator.getMinBufferMs());
		loadBuilder.setAllocator(new DefaultAllocator(true, 1));
		loadControl = loadBuilder.build();
		exoPlayer = new SimpleExoPlayer.Builder(MainApplication.getAppContext()).setTrackSelector(trackSelector)
				.setLoadControl(loadControl).build();

		exoPlayer.addListener(new Player.EventListener() {
										@Override
										public void onTracksChanged(TrackGroupArray trackGroupArray,
				TrackSelectionArray g) {
											Logger.logDebug(logTag, "onTracksChanged");
										}
										@Override
										public void onLoadingChanged(boolean isLoading) {
											Logger.logDebug(logTag, "onLoadingChanged" +
													" - is loading : "
													+ isLoading);
											// Loading stopped while still marked as playing
											// restarts the whole stream through play().
											if (playerState == PlayerState.PLAYING && !isLoading) {
												play(primarySource, fallbackSource);
											}

											if(!isLoading) {
												rebufferCount++;
												// The first loading stop after a request is
												// expected; any later one arms the 5 s timeout.
												if (rebufferCount > 1) {
													startTimeout();
												}
											}
										}

										@Override
										public void onPlayerStateChanged(boolean playWhenReady,
				int playbackState) {

											Logger.logDebug(logTag, "onPlayerStateChanged");
											Logger.logDebug(logTag, "onPlayerStateChanged"
													+ " - playWhenReady: "
													+ playWhenReady);
											Logger.logDebug(logTag, "onPlayerStateChanged"
													+ " - playbackState: "
													+ playbackState);


											// State 3 is treated as playing and 2 as buffering.
											// Only buffering keeps the timeout running.
											isPlaying = (playbackState == 3);

											if(playbackState != 2){
												cancelTimeout();
											} else{
												startTimeout();
											}
			
											if (playbackState == 3) {
												playerState = PlayerState.PLAYING;

												// The audio session changed while not playing, so check the
												// content buffer position to see if the stream needs restarting.
												if (!sessionReady) {
													sessionReady = true;

													// if the content buffer position is less than 500ms, we may need to restart audio
													long bufferEstimatedSize = exoPlayer.getContentBufferedPosition();
													Logger.logDebug(logTag,
															"Player not ready on audio session. "
																	+ "Content buffer position is: "
																	+ bufferEstimatedSize);
													// A buffer below 500 ms after a session change goes
													// through the rate-limited restart.
													if (bufferEstimatedSize < 500) {
														restartAudio();
													}
												}
											}
										}

										@Override
										public void onRepeatModeChanged(int repeatMode) {
											Logger.logDebug(logTag, "onRepeatModeChanged");
										}

										@Override
										public void onPlayerError(com.google.android.exoplayer2.ExoPlaybackException error) {
											Logger.logDebug(logTag, "onPlayerError");
										}

										@Override
										public void onPlaybackParametersChanged(PlaybackParameters w) {
											Logger.logDebug(logTag, "onPlaybackParametersChanged");
										}
									}
				);

		exoPlayer.addAudioListener(new com.google.android.exoplayer2.audio.AudioListener() {
			@Override
			public void onAudioSessionIdChanged(int arg0) {
				// Playing at the moment of the session change counts as ready, so no restart check
				// is needed.
				sessionReady = isPlaying;
			}
		});

	}


	// Stops the previous stream, if any, and then resumes with the given sources.
	@Override
	public void play (final AudioSourceItem primarySource, final AudioSourceItem secondarySource) {
		Logger.logDebug(logTag, "updateAudioStream called");
		// Captures the current URL before a new request can overwrite it, so the right stream gets
		// stopped.
		final String url = streamUrl;
		playerState = PlayerState.STOPPED;
		cancelled = false;

		// A call made while a request is in flight is ignored, but playerState has already been
		// set to STOPPED.
		if (idle) {
			startTimeout();
			idle = false;
			// Kick off thread to send stopStream request and then start a new stream
			Thread stopThenStartThread = new Thread(new Runnable() {
				@Override
				public void run() {
					// Stop previous audio stream, if we have the url (otherwise we just start with new url)
					if (url != null) {
						// The stream id is the last path segment of the URL. A URL ending in "/"
						// gives an empty id and skips the stop.
						String streamId = url.substring(url.lastIndexOf("/") + 1);

						// Make sure we got a streamId
						if ((streamId != null) && (!streamId.isEmpty())) {
							// Stop connected stream
							if (MainApplication.protocol != null) {
								MainApplication.protocol.stopVideoStream(streamId, new SuccessCallback() {
									@Override
									public void onSuccess(Command arg0) {
										Logger.logDebug(logTag, "Successfully stopped " +
												"stream");
										// When your callback goes off, re-attempt to stream
										resumeWithSources(primarySource, secondarySource);
									}
								}, new ErrorCallback() {
									@Override
									public void onErrorOccurred(Command arg0) {
										// Stopping failed; log the Command's error string if there is one
										if (arg0 != null
												&& arg0.getErrorString()
												!= null) {
											Logger.
													logError(
			logTag,
			"Failed" +
					" at " +
					"stopping stream:"+arg0.getErrorString());
										} else {
											// The error string was null
											Logger.logError(logTag,
													"Failed at stopping stream with unknown error");

										}
										resumeWithSources(primarySource, secondarySource);
									}
								});
							} else {
								// No channel to stop the stream with, so just attempt to start
								resumeWithSources(primarySource, secondarySource);
							}

						} else {
							// Stream not stopped, because we don't have a streamId, so just attempt to start
							resumeWithSources(primarySource, secondarySource);
						}

					} else {
						// Stream not stopped, because we never started one, so just attempt to
						// start
						resumeWithSources(primarySource, secondarySource);
					}
				}
			});
			stopThenStartThread.start();
		}
	}

	@Override
	public void stop() {
		cancelTimeout();
		closeStream();
		playerState = PlayerState.STOPPED;
		// Throws if no playback listener has been set.
		playbackListener.onStopRequested();
	}

	@Override
	public void resume() {
		Logger.logDebug(logTag, "Resume audio called");
		cancelled = false;
		requestStream();
	}

	@Override
	public void prepare(MediaSource source) {
		if (exoPlayer != null) {
			exoPlayer.setPlayWhenReady(true);
			exoPlayer.prepare(source);
			Logger.logDebug(logTag, "Audio player prepared.");
		}
	}

	@Override
	public void pause(){
		if (exoPlayer != null) {
			exoPlayer.stop();
			Logger.logDebug(logTag, "Audio player stopped.");
		}
	}

	@Override
	public void playVideo(final String videoId, final String sessionToken) {
		Logger.logDebug(logTag, "Resume playback audio called");
		cancelled = false;
		if (videoId != null) {
			this.videoId = videoId;
			this.sessionToken = sessionToken;
			requestStream();
		} else {
			Logger.logError(logTag, "Resume playback audio called without video ID!");
			reportError(MainApplication.getAppContext().getString(R.string.audioStreamErrorNetwork));
		}
	}

	@Override
	public void setLoadingListener(LoadingListener loadingListener) {
		this.loadingListener = loadingListener;
	}

	@Override
	public void setPlaybackListener(PlaybackListener playbackListener) {
		this.playbackListener = playbackListener;
	}

	@Override
	public void setPrimarySource(AudioSourceItem primarySource) {
		this.primarySource = primarySource;
	}

	@Override
	public void setSecondarySource(AudioSourceItem secondarySource) {
		this.fallbackSource = secondarySource;
	}

	@Override
	public void setSourceMode(int sourceMode) {
		this.sourceMode = sourceMode;
	}

	@Override
	public void cancelPlayback(){
		// Checked after the URL comes back, so a stream that arrives late is closed instead of
		// played.
		cancelled = true;
		stop();
	}

	@Override
	public boolean isIdle() {
		return idle;
	}

	@Override
	public void release() {
		playerState = PlayerState.STOPPED;
		idle = true;
		cancelTimeout();
		closeStream();
		if (exoPlayer != null) {
			exoPlayer.stop();
			exoPlayer.release();
			exoPlayer = null;
		}
	}

	/**
	 * This is a convenience helper method to call 'resume' while also passing new values for primary and secondary audio sources.
	 */
	private void resumeWithSources(AudioSourceItem primarySource, AudioSourceItem secondarySource) {
		// Mark as idle so that the stream request can proceed
		idle = true;
		// Now we pick up setting our audio sources and resume
		this.primarySource = primarySource;
		this.fallbackSource = secondarySource;
		resume();
	}
	
	/*
	 * Requests an audio stream session from the server.
	 */
	private void requestStream() {
		// Armed before validation, and the error path does not cancel it unless an error listener
		// exists.
		startTimeout();

		Logger.logDebug(logTag, "getAudioStream called");
		// Resets the count so the expected first loading stop does not arm the timeout.
		rebufferCount = 0;
			
			if ((primarySource == null) && (fallbackSource == null)) {
				Logger.logError(logTag, "AudioSource not found");
				reportError(MainApplication.getAppContext().getString(R.string.audioStreamErrorGeneric));
				return;
			}
			
			if (idle) {
				idle = false;
				// Kick off asynch worker to fetch the audio stream
				fetchStreamUrl();
			}
	}
	
	/*
	 * Fetch a stream URL from the server for the audio play
	 */
	private void fetchStreamUrl() {
		Thread audioPreparing = new Thread(new Runnable() {
			@Override
			public void run() {
				errored = false;
				if (loadingListener != null) {
					loadingListener.isLoadingAudio(true);
				}

				Command comandToRun;

				// In modes 0 to 2 the chosen sources must not be null; a null one throws outside
				// the try, and the thread dies without reporting.
				if(videoId != null) {
					// We're asked to start audio for a particular video.
					switch (sourceMode) {
						case 0:

							String[] bundle = {primarySource.getId(), fallbackSource.getId()};
							comandToRun = ((MainApplication) MainApplication.getAppContext()).
									requestAudio(bundle, videoId, sessionToken);
							break;
						case 1:

							comandToRun = ((MainApplication) MainApplication.getAppContext()).
									requestAudio(primarySource.getId(), videoId,
											sessionToken);
							break;
						case 2:
							comandToRun = ((MainApplication) MainApplication.getAppContext()).
									requestAudio(fallbackSource.getId(), videoId, sessionToken);
							break;
						case 3:

							if (loadingListener != null) {
								loadingListener.isLoadingAudio(false);
							}
							// Idle has to be set before stop(), or closeStream would skip sending
							// the stop request.
							idle = true;
							stop();


							return;
						default:
							if (primarySource != null) {
								comandToRun = ((MainApplication) MainApplication.getAppContext()).
										requestAudio(primarySource.getId(), videoId,
												sessionToken);
							} else {
								comandToRun = ((MainApplication) MainApplication.getAppContext()).requestAudio(fallbackSource.getId(), videoId, sessionToken);
							}
							break;
					}
				} else {
					// We're asked to start audio streaming without having a video source to be played with.
					if (primarySource != null) {
						comandToRun = ((MainApplication) MainApplication.getAppContext()).requestPushAudio(primarySource.getId());
					} else {
						comandToRun = ((MainApplication) MainApplication.getAppContext()).requestPushAudio(fallbackSource.getId());
					}
				}

				// Cleared before the result is checked, so new requests are accepted even while
				// this result is handled.
				idle = true;

				try {
					if (comandToRun == null || comandToRun.getResult() == null || comandToRun
							.getResult().isEmpty() || comandToRun.getResult().equals("Error")) {
						// Error code 25 is reported as insufficient rights; every other failure is
						// reported as a network error.
						if (comandToRun != null && comandToRun.getErrorCode() == 25) {
							reportError(MainApplication.getAppContext()
									.getString(R.string.msg_insufficient_rights));
						} else {
							reportError(MainApplication.getAppContext()
									.getString(R.string.audioStreamErrorNetwork));
						}
						if (loadingListener != null) {
							loadingListener.isLoadingAudio(false);
						}
						return;
					} else {
						streamUrl = comandToRun.getResult();
						// Whether a cancel happened during the fetch decides between using this
						// stream and closing it.
						if (!cancelled) {

							Logger.logDebug(logTag, streamUrl);
							DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(MainApplication.getAppContext(), Util.getUserAgent(MainApplication.getAppContext(),"MP3 Stream App"));

							Uri streamURI = Uri.parse(streamUrl);
							// Build the media source for the stream
							mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory,
									new DefaultExtractorsFactory()).createMediaSource(MediaItem.fromUri(streamURI));
							// errored may be set by the timeout while the fetch ran; then the
							// source is built but not handed on.
							if (!errored) {
								Logger.logDebug(logTag, "Preparing audio player...");
								if (playbackListener != null) {
									playbackListener.onSourceReady(mediaSource);
								}
							} else {
								Logger.logDebug(logTag, "Stream received but audio has been " +
										"stopped or error has occurred");
							}
						} else {
							// Playback was cancelled, so close the stream again
							closeStream();
							cancelled = false;
						}
						if (loadingListener != null) {
							loadingListener.isLoadingAudio(false);
						}
					}

				} catch (Exception e){
					Logger.logDebug(logTag, "Audio player preparing not successful. " +
							"" + e.getMessage());
				}
			}
		});
		audioPreparing.start();
	}

	private void closeStream() {
		Logger.logDebug(logTag, "closeAudioStream called");
		final String url = streamUrl;
		if (idle) {
			idle = false;
			// Kick off thread to send stopStream request
			Thread stopThenStartThread = new Thread(new Runnable() {
				@Override
				public void run() {
					// Stop previous audio stream, if we have the url
					if (url != null) {
						// Same id rule as in play(): the last path segment of the URL.
						String streamId = url.substring(url.lastIndexOf("/") + 1);
						if ((streamId == null) || (streamId.isEmpty())) {
							// Stream not stopped, because we don't have a streamId
							idle = true;
							return;
						}
						// Stop connected stream
						if (MainApplication.protocol != null) {
							MainApplication.protocol.stopVideoStream(streamId, new SuccessCallback() {
								@Override
								public void onSuccess(Command arg0) {
									Logger.logDebug(logTag, "Successfully stopped " +
											"stream");
								}
							}, new ErrorCallback() {
								@Override
								public void onErrorOccurred(Command arg0) {
									// Stopping failed; log the Command's error string if there is one
									if (arg0 != null && arg0.getErrorString() != null) {
										Logger.logError(logTag, "Failed at " +
												"stopping stream:"+arg0.getErrorString());
									} else {
										// The error string was null
										Logger.logError(logTag,
												"Failed at stopping stream with unknown error");

									}
								}
							});
						}

					} else {
						// Stream not stopped, because we never started one
						idle = true;
						return;
					}
					// Runs right after the async stop is sent, not when it completes.
					idle = true;
				}
			});
			stopThenStartThread.start();
		}
	}


	
	/*
	 * Notifies AudioErrorListener of error through listener's onError method
	 */
	private void reportError(String error) {
		playerState = PlayerState.STOPPED;
		idle = true;
		try {
			// Throws if no playback listener has been set; only NoSuchElementException is caught.
			playbackListener.onStopRequested();
		} catch(NoSuchElementException e) {
			Logger.logError("Test Automation", "Error with No Such Element exception occurred");
		}

		if (loadingListener != null) {
			loadingListener.isLoadingAudio(false);
		}
		errored = true;
		if (errorListener != null && errorListener.get() != null) {
			errorListener.get().onError(error);
			// The timeout is cancelled only when a listener received the error.
			cancelTimeout();
		}	
	}

	/**
	 * Each call replaces any pending timeout, so the 5 s count always starts from the latest call.
	 */
	private synchronized void startTimeout(){
		cancelTimeout();
		timeoutTask = new HandleTimerTimeout();
		timeoutTimer = new Timer();
		Logger.logDebug(logTag, "Starting the timeout timer");
		timeoutTimer.schedule(timeoutTask, 5000);
	}

	private synchronized void cancelTimeout(){
		Logger.logDebug(logTag, "Stopping the timeout timer");
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
			timeoutTimer.purge();
			timeoutTimer = null;
		}
		if (timeoutTask != null) {
			timeoutTask.cancel();
			timeoutTask = null;
		}
	}

	private class HandleTimerTimeout extends TimerTask {
		public void run() {
			Logger.logDebug(logTag, "AudioPlayer has stopped");
			reportError(MainApplication.getAppContext()
					.getString(R.string.audioStreamErrorNetwork));
		}
	};
	
	/**
	 * Allows at most 2 restarts per 5 s window; a third within the window reports an error.
	 * Example: restarts at 0 s, 1 s and 2 s give restart, restart, error.
	 */
	private synchronized void restartAudio() {
		// count number of restarts that happen in the past 5s
		// if more than 2 in that period, we declare an issue

		long now = System.currentTimeMillis();
		if (now > restartWindowEnd) {
			// Start a new window to track the number of restarts
			restartWindowEnd = now + 5000;
			restartCount = 0;
		}

		// Now see how many restarts in this counting period
		if (now < restartWindowEnd) {
			restartCount++;
			if (restartCount <= 2) {
				// less than 3, so we attempt to restart playback
				if (playbackListener != null) {
					Logger.logDebug(logTag, "Restarting audio");
					// The restart replays the last built media source without requesting a new one
					// from the server.
					playbackListener.onStopRequested();
					playbackListener.onSourceReady(mediaSource);
				}
			} else {
				// we reached our threshold, so we should just report an error
				reportError(MainApplication.getAppContext()
						.getString(R.string.investigation_error));
			}
		}
	}

}
