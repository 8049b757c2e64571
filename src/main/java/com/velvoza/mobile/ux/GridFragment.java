/*
 * Shows a canvas of camera cells as a grid whose column count and padding depend on orientation.
 * onActivityCreated sizes the grid and creates GridAdapter, whose constructor inflates the first
 * 30 cells into cellViews. getView builds later 30-cell pages on demand and fills positions past
 * itemCount with logo placeholders. canvasItems, fetched by loadCanvasAsync on a worker thread,
 * decides whether a cell gets a video view or an empty image. The adapter adds microphone icons to
 * cells and drives one shared audio player from them, and onResume and onPause register and remove
 * handlers, scroll listeners and that player.
 */
package com.velvoza.mobile.ux;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.velvoza.mipsdkmobile.communication.Command;
import com.velvoza.mipsdkmobile.communication.ConnectivityStateReceiver;
import com.velvoza.mipsdkmobile.communication.ItemNode;
import com.velvoza.mobile.AudioPlayer.AudioErrorListener;
import com.velvoza.mobile.AudioPlayer.AudioIcon;
import com.velvoza.mobile.AudioPlayer.AudioPlayer;
import com.velvoza.mobile.AudioPlayer.AudioSourceItem;
import com.velvoza.mobile.AudioPlayer.AudioToggleCallback;
import com.velvoza.mobile.AudioPlayer.ExoAudioPlayer;
import com.velvoza.mobile.ConnectionManager;
import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.video.VideoImageView;
import com.velvoza.mobile.R;

import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

@SuppressLint("ValidFragment")
public class GridFragment extends ScreenFragment implements UpdateListener {
	protected MainApplication app = null;
	protected AppCompatActivity activity = null;
	protected GridView gridView = null;
	private Display display = null;
	protected int columnWidth = 0;
	protected int cellHeight = 0;
	protected View[] cellViews = null;

	protected int itemCount = 0;
    protected Handler handler;
    protected int emptyCellCount = 0;
	protected boolean initialized = false;
	protected int orientation = 0;
	protected String title = null;
	protected String canvasName = null;
	protected Command.SubItem[] canvasItems;
	public GridAdapter adapter;
	private Context attachedContext = null;

	public GridFragment() {
	}

	/**
	 * itemCount sets the size of cellViews and the number of real cells; canvasName picks the
	 * camera list that loadCanvasAsync fetches.
	 */
	public GridFragment(int itemCount, String title, String canvasName) {
		this.title = title;
		this.itemCount = itemCount;
		this.canvasName = canvasName;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		activity = (AppCompatActivity) getActivity();
		app = (MainApplication) activity.getApplication();
		navigator = ConnectionBannerManager.getInstance(activity);
		// The banner manager gets this fragment as its listener, and refresh here does nothing.
		navigator.setListener(this);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Only an Activity is kept, because GridItemHolder.setProgressVisible casts
		// attachedContext to post to its UI thread; onDetach clears it so those posts stop.
		if (context instanceof Activity) {
			attachedContext = context;
		}

	}
	@Override
	public void onDetach() {
		super.onDetach();
		attachedContext = null;
	}


	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// With no container there is nothing to inflate into, so the fragment has no view.
		if (container == null) {
			return null;
		}
		return inflater.inflate(R.layout.canvas, container, false);
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		showLoading();
		// One slot per real item, filled a page at a time. pageSize is reset to 30 so the
		// adapter's constructor builds only positions 0 to 29.
		cellViews = new View[itemCount];
		pageSize = 30;
		WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		display = wm.getDefaultDisplay();
		gridView = (GridView) getView().findViewById(R.id.gridview);
		// Must run after gridView is found and before the adapter exists, because getCount and
		// getView read emptyCellCount, columnWidth and cellHeight from it.
		updateGridLayout();
		if (app.isKeepAlive()) {
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		// With no navigation drawer in the layout, the action bar shows an up button instead.
		if (activity.findViewById(R.id.drawer_layout) == null) {
			activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		adapter = new GridAdapter(activity);
		gridView.setAdapter(adapter);
		gridView.setDrawingCacheEnabled(true);
		if (this instanceof CameraListFragmentBase) {
			setActionBarTitle(getString(R.string.multicamera_alarm_title));
		} else {
			setActionBarTitle(title);
		}
	}

	/**
	 * Up to maxEmptyCells items, the grid is padded to exactly that many cells; beyond that, only
	 * the last row is filled out. For example, portrait with 3 items gives 5 empty cells (4 rows
	 * of 2), and landscape with 7 items gives 7 % 3 = 1, so 2 empty cells.
	 */
	protected void updateGridLayout() {
		orientation = getResources().getConfiguration().orientation;
		int numColumns;
		int maxEmptyCells;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			numColumns = 3;
			maxEmptyCells = 6;
		} else {
			numColumns = 2;
			maxEmptyCells = 8;
		}
		if (itemCount <= maxEmptyCells) {
			emptyCellCount = maxEmptyCells - itemCount;
		} else {
			if (itemCount % numColumns != 0) {
				emptyCellCount = numColumns - (itemCount % numColumns);
			} else {
				emptyCellCount = 0;
			}
		}
		// Each column gives up 3 pixels of spacing and cells keep a 4:3 ratio: a 1080-pixel
		// portrait width gives (1080 - 6) / 2 = 537 wide and 537 * 3 / 4 = 402 high.
		columnWidth = (getResources().getDisplayMetrics().widthPixels - numColumns * 3) / numColumns;
		cellHeight = (columnWidth * 3) / 4;
		gridView.setNumColumns(numColumns);
		gridView.setColumnWidth(columnWidth);
	}

	protected void loadCanvasAsync() {
		// canvasItems is fetched only when online. onCanvasLoaded runs on this worker thread
		// either way, so overrides must post their UI work. finishLoading sits in finally so the
		// loading indicator is hidden even if the fetch throws.
		new Thread("Creating the canvas") {
			@Override
			public void run() {
				try {
					if (navigator.isOnline() && app != null) {
						canvasItems = app.getCameraList(canvasName);
					}
					onCanvasLoaded();
				} finally {
					finishLoading();
				}
			}
		}.start();
	}

	public void onCanvasLoaded() {
	}

	protected void finishLoading() {
		hideLoading();
	}

	protected void onCanvasReady() {
	}

	public void onResume() {
		super.onResume();
		// Cleared before the grid redraws, so getView hands out real cells again instead of
		// placeholders.
		paused = false;
		ConnectionManager.addHandler(handler);
		ConnectivityStateReceiver.addHandler(handler);
		navigator.attach(getActivity());
		gridView.setOnScrollListener(scrollListeners);
		// CameraGridFragment is excluded from onCanvasReady here; when offline, the connection
		// lost dialog is shown instead.
		if (navigator.isOnline()) {
			if (!(this instanceof CameraGridFragment)) {
				onCanvasReady();
			}
		} else {
			navigator.showConnectionLostDialog();
		}
	}

	private final MultiScrollListener scrollListeners = new MultiScrollListener();

	public void addOnScrollListener(AbsListView.OnScrollListener listener) {
		scrollListeners.addListener(listener);
	}

	public void removeOnScrollListener(AbsListView.OnScrollListener listener) {
		scrollListeners.removeListener(listener);
	}

	public void onPause() {
		super.onPause();
		// Setting paused makes getView return placeholders, and invalidateViews redraws the grid
		// with them; the shared audio player is released before the handlers are removed.
		paused = true;
		gridView.invalidateViews();
		if (gridView.getAdapter() != null) {
			((GridAdapter) gridView.getAdapter()).releasePlayer();
			// The video channel name is cleared only when the push flag was already set before
			// this pause; the flag is then set either way.
			if (app.isPushRegistered()) {
				app.clearVideoChannelName();
			}
			app.setPushRegistered(true);
		}

		ConnectionManager.removeHandler(handler);
		ConnectivityStateReceiver.removeHandler(handler);
		navigator.detach();
		hideLoading();
		gridView.setOnScrollListener(null);
	}

	private int pageSize = 30;

    @Override
	public void refresh() {
		// DO NOTHING
	}

    protected void onCellShown(int position) {
		// do nothing here, used in the subclass
	}

	/**
	 * Adapter over itemCount real cells plus emptyCellCount placeholders. It is also the toggle
	 * callback of the audio icons and the error and playback listener of the player, so all icons
	 * share one audioPlayer, and currentPlayer and previousPlayer record the last microphones
	 * chosen.
	 */
	public class GridAdapter extends BaseAdapter implements AudioErrorListener, AudioToggleCallback, AudioPlayer.PlaybackListener, UpdateListener {
		private LayoutInflater inflater = null;
		private Bitmap emptyBitmap = null;
		private Context context;

		private ArrayList<AudioIcon> audioIcons = new ArrayList<>();
		private AudioPlayer audioPlayer = null;
		private AudioSourceItem currentPlayer = null;
		private AudioSourceItem previousPlayer = null;

		/**
		 * Builds the first page at once, so canvasItems and the grid sizes must already be set for
		 * those cells to get video views.
		 */
		public GridAdapter(Context context) {
			inflater = activity.getLayoutInflater();
			emptyBitmap = app.getCoBrandingLogo(ConnectionManager.getCurrentServer());
			this.context = context;
			loadVisibleViews();
		}

		@Override
		public void refresh() {
			notifyDataSetChanged();
		}

		/**
		 * A cell without a canvas item gets only a holder with its progress bar. A cell with one
		 * gets a title, a video view and its indicators. It also gets a microphone icon when the
		 * current activity is CanvasSpinnerActivity or MainSpinnerActivity and the session
		 * supports incoming audio. cellViewsSize is the end of the page being built.
		 */
		public View createGridItem(int position, final int cellViewsSize) {
			View view = inflater.inflate(R.layout.grid_item, null);

			if (canvasItems != null && position < canvasItems.length && canvasItems[position] != null) {
				((TextView) view.findViewById(R.id.grid_item_title)).setText(canvasItems[position].getType());
				TextView pingView = (TextView) view.findViewById(R.id.grid_item_text);
				pingView.setVisibility(View.GONE);
				VideoImageView videoImageView = (VideoImageView) view.findViewById(R.id.grid_item_image);
				videoImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				videoImageView.setAdjustViewBounds(false);
				ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.grid_item_progressBar);
				progressBar.setVisibility(View.VISIBLE);
				if (app.getCurrentActivity() instanceof CanvasSpinnerActivity || app.getCurrentActivity() instanceof MainSpinnerActivity) {
					if (app.getConnectionSession() !=null && app.getConnectionSession().supportsIncomingAudio()) {
						// Created lazily and shared by every cell's icon.
						if (audioPlayer == null) {
							audioPlayer = new ExoAudioPlayer(null, this);
						}
						audioPlayer.setPlaybackListener(this);

						final AudioIcon audioIcon = new AudioIcon(context);
						audioIcon.setId(R.id.grid_item_sound);
						audioIcon.setCallbackContext(this);
						RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.WRAP_CONTENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT
						);
						layoutParams.addRule(RelativeLayout.BELOW, R.id.titleContainer);
						layoutParams.height = DialogHelper.dpToPixels(30);
						layoutParams.width = DialogHelper.dpToPixels(30);
						layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
						layoutParams.setMargins(0, DialogHelper.dpToPixels(5), DialogHelper.dpToPixels(5), 0);
						audioIcon.setBackgroundColor(GridFragment.this.getResources().getColor(R.color.black_semitransparent));
						audioIcon.setLayoutParams(layoutParams);
						audioIcon.setVisibility(View.GONE);
						// The off selector image is set only while fewer icons exist than the page
						// end.
						if (audioIcons != null && audioIcons.size() < cellViewsSize) {
							audioIcon.setImageResource(R.drawable.speaker_shadow_off_selector);
						}
						final ItemNode micCameraById = app.getMicrophoneForCamera(canvasItems[position].getName());

						((RelativeLayout) view.findViewById(R.id.GridItem)).addView(audioIcon);
						// The new icon is appended, then takes the audio state of the list entry
						// whose index equals position, if the list is that long.
						if (audioIcons != null) {
							audioIcons.add(audioIcon);
							for (int y = 0; y < audioIcons.size(); y++) {
								if (position == y) {
									audioIcon.setAudioStateExplicitly(audioIcons.get(y).getAudioState());
								}
							}
						}

						// The icon shows only when the camera has a microphone with a non-empty
						// id. A Live property of No shows the insufficient rights state and
						// attaches no touch handling.
						if (micCameraById != null && micCameraById.getId() != null && !micCameraById.getId().toString().isEmpty()) {
							audioIcon.setVisibility(View.VISIBLE);
							if (micCameraById.getProperty("Live") != null && micCameraById.getProperty("Live").equals("No")) {
								audioIcon.setIconState(AudioIcon.IconState.INSUFFICIENT_RIGHTS_STATE);
							} else {
								audioIcon.setOnTouchListener(new View.OnTouchListener() {
									@Override
									public boolean onTouch(View view, MotionEvent motionEvent) {
										// Touches are consumed but ignored while there is no
										// player or the player is busy.
										if (audioPlayer == null || !audioPlayer.isIdle()) {
											return true;
										}
										if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
											int[] states = {android.R.attr.state_pressed};
											audioIcon.setImageState(states, false);
										} else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
											// Switching an icon on first turns every icon off when
											// the microphone's Live property is Yes. It then
											// records the previous and new source so canEnable can
											// tell a change of source from a resume.
											if (!((AudioIcon) view).getAudioState()) {
												for (AudioIcon di : audioIcons) {
													if (micCameraById != null && micCameraById.getProperty("Live") != null &&
															micCameraById.getProperty("Live").equals("Yes")) {
														di.setAudioStateExplicitly(false);
													}
												}
												previousPlayer = currentPlayer;
												currentPlayer = new AudioSourceItem(micCameraById);
												app.setVideoChannelName(currentPlayer.getId());
											}
											audioIcon.onClick(view);
											int[] states = {-android.R.attr.state_pressed};
											audioIcon.setImageState(states, false);
										} else {
											int[] states = {-android.R.attr.state_pressed};
											audioIcon.setImageState(states, false);
										}
										// Refreshed after every touch so the grid redraws icon
										// states.
										if (adapter != null) {
											adapter.notifyDataSetChanged();
										}
										return true;
									}
								});
							}
						}
					}
					if (app.isVideoDiagnosticsOverlayEnabled()) {
						videoImageView.setVideoOverlay(new DiagnosticOverlay(view.findViewById(R.id.videoOverlay)));
					}
				}

				videoImageView.setVisibility(View.VISIBLE);
				videoImageView.setupIndicators(GridFragment.this.activity, (ImageView) view.findViewById(R.id.grid_item_motion),
						(ImageView)  view.findViewById(R.id.grid_item_recording), progressBar, pingView);
				videoImageView.setActive(false);
				GridItemHolder cellHolder = new GridItemHolder(position, videoImageView, progressBar, pingView);
				view.setTag(cellHolder);
			} else {
				ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.grid_item_progressBar);
				ImageView emptyImageView = (ImageView) view.findViewById(R.id.grid_item_image);
				emptyImageView.setScaleType(ImageView.ScaleType.CENTER);
				GridItemHolder cellHolder = new GridItemHolder(position, null, progressBar, null);
				view.setTag(cellHolder);
			}

			return view;
		}

		public void stopAudioAt(int position) {
			// Acts only when position is within audioIcons and that icon is on: the channel name
			// is cleared, playback cancelled and the icon turned off.
			if (audioIcons.size() > position && audioIcons.get(position).getAudioState()) {
				if (app != null) {
					app.clearVideoChannelName();
				}
				if (audioPlayer != null) {
					audioPlayer.cancelPlayback();
				}
				audioIcons.get(position).setAudioStateExplicitly(false);
			}
		}

		public void stopAudioFrom(int position) {
			// Visits each icon from position to the end of the list.
			for (int i = position; i < audioIcons.size(); i++) {
				stopAudioAt(i);
			}
		}

		/**
		 * Setting the player to null makes the posted prepare and pause tasks skip, and the next
		 * audio-capable createGridItem creates a new player.
		 */
		public void releasePlayer() {
			if (audioPlayer != null) {
				audioPlayer.release();
				audioPlayer = null;
			}
		}

		@Override
		public int getCount() {
			return itemCount + emptyCellCount;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public boolean isEnabled(int position) {
			// Only positions backed by a canvas item are enabled; placeholders are disabled, and
			// while canvasItems is null every position is.
			return canvasItems != null && position <= canvasItems.length - 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (cellViews != null && cellViews.length > position) {
				View view = cellViews[position];

				// A position whose page is not built yet (the next page, or any page after the cells
				// were made anew with pageSize kept) builds that page: position 30 builds 30 to 59.
				if (view == null) {
					pageSize = (position / 30 + 1) * 30;
					loadVisibleViews();
					view = cellViews[position];
				}

				// While paused, or when no cell could be built, the position falls through to a
				// placeholder.
				if (view != null && isActive()) {
                    onCellShown(position);
					view.setLayoutParams(new AbsListView.LayoutParams(columnWidth, cellHeight));
					return view;
				}
			}

			ImageView imageView = new ImageView(activity);
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			// Placeholders alternate emptyBitmap and the default logo, and in portrait every odd
			// row shifts the index by one, giving a checkerboard. With 3 portrait items: position
			// 3 gives 0 + 1 = 1 (logo), 4 gives 1 (logo), 5 gives 2 (bitmap), 6 gives 3 + 1 = 4
			// (bitmap) and 7 gives 5 (logo). Without emptyBitmap every placeholder shows the logo.
			int emptyCellIndex = position - cellViews.length;
			if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				if ((position / 2 & 1) != 0) {
					emptyCellIndex++;
				}
			}
			if (emptyBitmap != null && (emptyCellIndex & 1) == 0) {
				imageView.setImageBitmap(emptyBitmap);
			} else {
				imageView.setImageResource(R.drawable.ico_empty_cell_logo);
			}
			imageView.setLayoutParams(new AbsListView.LayoutParams(columnWidth, cellHeight));
			imageView.setClickable(false);
			imageView.setEnabled(false);
			return imageView;
		}

		/**
		 * Builds only the latest 30-position page: pageSize 30 builds 0 to 29, and pageSize 60
		 * with itemCount 45 builds 30 to 44, leaving earlier pages as they are. It then refreshes
		 * the grid and hides the loading indicator.
		 */
		public void loadVisibleViews() {
			int startPosition;
			final int end = Math.min(itemCount, pageSize);
			if (pageSize > 30) {
				startPosition = pageSize - 30;
			} else {
				startPosition = 0;
			}
			for (int i = startPosition; i < end; i++) {
				cellViews[i] = createGridItem(i, end);
			}
			notifyDataSetChanged();
			hideLoading();
		}

		@Override
		public void onError(final String error) {
			// Clears the channel on the calling thread. Then, on the UI thread, it turns every
			// icon off except those whose content description marks them disabled, and shows the
			// error as a toast when one is given.
			app.clearVideoChannelName();
			if (getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						for (AudioIcon icon : audioIcons) {
							if (!icon.getContentDescription().equals("audio_icon_disabled_state")) {
								icon.setAudioStateExplicitly(false);
							}
						}
						if (error != null) {
							DialogHelper.makeToast(app.getApplicationContext(), error, Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		}

		@Override
		public void onSourceReady(final com.google.android.exoplayer2.source.MediaSource source) {
			if (getActivity() != null && audioPlayer != null) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Checked again inside the task because releasePlayer may have set the
						// player to null before the task runs.
						if (audioPlayer != null) {
							audioPlayer.prepare(source);
						}
					}
				});
			}
		}

		@Override
		public void onStopRequested() {
			if (getActivity() != null && audioPlayer != null) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (audioPlayer != null) {

							// Pauses the player rather than releasing it.
							audioPlayer.pause();
						}
					}
				});
			}
		}

		/**
		 * Returns whether the toggle may switch on. A source that differs from a recorded previous
		 * one is played fresh; a first choice or the same source again is set as primary and
		 * resumed. Either way, a busy or missing player gives false.
		 */
		@Override
		public boolean canEnable() {
			if (!currentPlayer.equals(previousPlayer) && previousPlayer != null) {
				if (audioPlayer != null && audioPlayer.isIdle()) {
					audioPlayer.play(currentPlayer, null);
					return true;
				} else {
					return false;
				}
			} else {
				if (audioPlayer != null) {
					audioPlayer.setPrimarySource(currentPlayer);
				}
				if (audioPlayer != null && audioPlayer.isIdle()) {
					audioPlayer.resume();
					return true;
				} else {
					return false;
				}
			}
		}

		@Override
		public boolean canDisable() {
			// Stops only an idle player and clears the channel name; otherwise it returns false.
			if (audioPlayer != null && audioPlayer.isIdle()) {
				audioPlayer.stop();
				app.clearVideoChannelName();
				return true;
			} else {
				return false;
			}
		}

	}

	private boolean paused = false;

	protected boolean isActive() {
		return !paused;
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only landscape and portrait recompute the layout; cells already built keep their views
		// and get the new size from the layout params set in getView.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
				|| newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			updateGridLayout();
		}
	}

	/**
	 * Stored as each cell view's tag, tying the position to its video view, progress bar and text
	 * view; the video and text views are null for cells without a canvas item.
	 */
	protected class GridItemHolder {
		private int position = 0;
		private VideoImageView videoView = null;
		private TextView titleView = null;
		private ProgressBar progressBar = null;
		private Lock viewLock = new ReentrantLock();
		private Lock loadLock = new ReentrantLock();
		/**
		 * Starts true, and here only markUnloaded changes it.
		 */
		private boolean loaded = true;

		public GridItemHolder(int position, VideoImageView view, ProgressBar progressBar, TextView titleView) {
			this.position = position;
			videoView = view;
			this.progressBar = progressBar;
			this.titleView = titleView;
		}

		public int getPosition() {
			return position;
		}

		public VideoImageView getVideoView() {
			return videoView;
		}

		public TextView getTitleView() {
			return titleView;
		}

		public Lock getViewLock() {
			return viewLock;
		}

		public boolean isLoaded() {
			return loaded;
		}

		protected void markUnloaded() {
			loaded = false;
		}

		public void setProgressVisible(final boolean visible) {
			// Skipped for position 0 when that cell has a video view. The change is posted to the
			// attached activity's UI thread and dropped once the fragment is detached.
			if (position != 0 || videoView == null) {
				if (attachedContext != null) {
					((Activity) attachedContext).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (progressBar != null) {
								progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
							}
						}
					});
				}
			}
		}
	}

}
