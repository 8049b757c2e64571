/*
 * Shows a paged list of alarms fetched on background threads, narrowed by the current AlarmFilter
 * and by a "my alarms / all" selector, with per-row thumbnails and a swipe-to-acknowledge panel.
 * loadAlarms starts a worker that queries 30 alarms and posts a what=100 message to the fragment's
 * handler. The handler appends the result, adds a placeholder "more" row after a full page and
 * updates the empty-state text. The loading flag blocks overlapping list loads, and the loads
 * counter lets the handler drop results of superseded loads. Thumbnails are requested for visible
 * rows, and pendingThumbnails maps loader handles back to list positions for the ThumbnailListener
 * callbacks. The handler is registered with ConnectionManager and ConnectivityStateReceiver only
 * between onResume and onPause.
 */
package com.velvoza.mobile.ux;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velvoza.mipsdkmobile.Logger;
import com.velvoza.mipsdkmobile.communication.ConnectivityStateReceiver;
import com.velvoza.mipsdkmobile.communication.ItemNode;
import com.velvoza.mobile.AlarmFilter;
import com.velvoza.mobile.ConnectionManager;
import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.ThumbnailLoader;
import com.velvoza.mobile.alarm.AlarmInfo;
import com.velvoza.mobile.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

@SuppressLint("ValidFragment")
public class AlarmsFragment extends BaseFragment implements ThumbnailLoader.ThumbnailListener {
	private static final String TAG = "f";

	private static TimeZone defaultTimeZone = TimeZone.getDefault();
	/**
	 * Scroll state of the list, captured by onSaveInstanceState (which onPause calls) and restored
	 * in onResume. A non-null value on resume also triggers a fresh reload, after which it is
	 * cleared.
	 */
	private Parcelable listState = null;

	/**
	 * Backing list shared with the adapter, which receives this same instance. Changes must be
	 * followed by notifyDataSetChanged. The list may end with a placeholder Alarm whose alarmId is
	 * null.
	 */
	private List<Alarm> alarms = new ArrayList<>();
	private AlarmAdapter adapter;
	private long initialTimestamp = ConnectionManager.getCounter() - 1;
	private ThumbnailLoader thumbnailLoader;
	/**
	 * Maps a thumbnail loader handle to the absolute list position it was requested for. A fresh
	 * load clears it, and each callback removes its own entry.
	 */
	private Map<Long, Integer> pendingThumbnails = new HashMap<>();
	/**
	 * Alarm id to open on the next onResume. It is also read by openAlarm to decide whether a
	 * failed lookup shows a toast.
	 */
	private String pendingAlarmId;
	/**
	 * Written by the worker thread's finally block and read on the UI thread, hence volatile.
	 */
	private volatile boolean loading;
	// the latest load; one taken as abandoned (the selector's reload started after it) shows nothing
	private int loads = 0;
	private SwipeRefreshLayout swipeRefresh = null;
	/**
	 * Set by pull-to-refresh and cleared by the handler once a load result arrives.
	 */
	private boolean refreshing = false;
	private boolean paused = false;
	/**
	 * Alarm states and priorities keyed by category, such as "States". It is filled from
	 * MainApplication by the worker thread and by the handler. It stays null until the first load,
	 * and openFilters requires it to be non-empty.
	 */
	private Map<String, List<AlarmInfo>> filterStates = null;
	private MainApplication application;
	private MenuItem filterMenuItem = null;
	private TextView emptyView = null;
	private FilterSpinner filterSpinner = null;
	/**
	 * Static, so it is shared by all instances. It is set for 500 ms after an alarm is opened, so
	 * a second tap in that window is ignored, and onResume clears it.
	 */
	private static boolean clickBlocked = false;
	/**
	 * True when the last load returned an empty list, false when it returned null.
	 * updateEmptyState uses it to choose its message.
	 */
	private boolean loadFailed = false;
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			// Becoming visible starts a fresh load. Becoming hidden clears the loading flag, so the
			// next loadAlarms call is not ignored.
			loadAlarms(0);
		}
		else {
			if (loading) {
				loading = false;
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// Registers this fragment as listener, so onThumbnail and onThumbnailFailed receive the
		// loader's results.
		thumbnailLoader = new ThumbnailLoader(getActivity());
		thumbnailLoader.addListener(this);
		application = (MainApplication) getActivity().getApplication();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.alarms_list_layout, container, false);

		setLoadingLayout((LoadingLayout)view.findViewById(R.id.loading));
		filterSpinner =  (FilterSpinner) view.findViewById(R.id.my_alarms_selector);
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_text_view,
				getResources().getStringArray(R.array.my_alarms_selector));
		spinnerAdapter.setDropDownViewResource(R.layout.spinner_drop_down_view);
		// Selector position 0 means "my alarms only" and 1 means all alarms, matching the pos == 0
		// test in filterSelectedListener.
		if(AlarmFilter.getCurrent() != null)
			filterSpinner.setSelection(AlarmFilter.getCurrent().isMyAlarmsOnly() ? 0 : 1);
		else
			filterSpinner.setSelection(0);
		filterSpinner.setUpAdapter(filterSelectedListener, spinnerAdapter);

		swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.alarmsRefreshLayout);
		if (swipeRefresh != null) {
			// Marks the refresh so the handler can reset the indicator, then starts a full reload.
			// If a load is already running, loadAlarms returns at once and refreshing stays true
			// until that load's message arrives.
			swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {
					Logger.logDebug(TAG, "Refresh alarms...");
					refreshing = true;
					loadAlarms(0);
					swipeRefresh.setRefreshing(false);
					clearEmptyText();
				}
			});
		}


		// The list is looked up inside the refresh layout, so the swipe listener and the adapter
		// work on the same ListView.
		ListView listView = (ListView) swipeRefresh.findViewById(android.R.id.list);
		final SwipeTouchListener swipeTouchListener = new SwipeTouchListener(listView, new SwipeTouchListener.SwipeListener() {
			// Position of the row whose acknowledge panel is open, or -1 when none is open. It
			// keeps at most one panel open at a time.
			private int lastSwipedPosition = -1;

			@Override
			public void onDismiss(ListView listView, int[] reverseSortedPositions) {
				// For each dismissed row, any other open panel is closed first, then this row's
				// panel is toggled. Opening picks the acknowledge look from the alarm state: state
				// 1 gives look 1, state 4 gives look 2, and any other state gives look 5. The
				// swiped flag is kept on the Alarm so getView can redraw the panel after views are
				// recycled.
				for (int position : reverseSortedPositions) {
					View itemView = findItemView(listView, position);
					if (itemView != null) {
						// The bound check guards against a reload having shortened the list since
						// that row was swiped.
						if (lastSwipedPosition >= 0 && lastSwipedPosition != position && lastSwipedPosition < listView.getAdapter().getCount()) {
							View v = findItemView(listView, lastSwipedPosition);
							v.findViewById(R.id.acknowledge_alarm_layout).setVisibility(View.GONE);
							alarms.get(lastSwipedPosition).swiped = false;

						}
						if (itemView.findViewById(R.id.acknowledge_alarm_layout).getVisibility() == View.VISIBLE) {
							itemView.findViewById(R.id.acknowledge_alarm_layout).setVisibility(View.GONE);
							alarms.get(position).swiped = false;
							lastSwipedPosition = -1;
						} else {
							itemView.findViewById(R.id.acknowledge_alarm_layout).setVisibility(View.VISIBLE);
							if(alarms.get(position).state == 1) {
								Alarm.applyAcknowledgeState(itemView, 1, getActivity());
							} else if(alarms.get(position).state == 4) {
								Alarm.applyAcknowledgeState(itemView, 2, getActivity());
							} else {
								Alarm.applyAcknowledgeState(itemView, 5, getActivity());
							}
							alarms.get(position).swiped = true;
							lastSwipedPosition = position;
						}
					}
				}
			}

			@Override
			public boolean canDismiss(int position) {
				return true;
			}

			// Returns the on-screen child for visible positions. For other positions it builds a
			// detached view through the adapter. For example, with first visible 5 and 4 children,
			// positions 5 to 8 map to children 0 to 3, so position 7 gives child 2.
			private View findItemView(ListView listView, int position) {
				int first = listView.getFirstVisiblePosition();
				int last = first + listView.getChildCount() - 1;
				return position >= first && position <= last
						? listView.getChildAt(position - first)
						: listView.getAdapter().getView(position, null, listView);
			}
		}, swipeRefresh);
		listView.setOnTouchListener(swipeTouchListener);

		// The adapter receives the shared alarms list and the swipe listener, so touches on row
		// buttons also reach the swipe handling.
		adapter = new AlarmAdapter(getActivity(), R.id.title, alarms, swipeTouchListener);

		setListAdapter(adapter);
		return view;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		this.filterMenuItem = menu.findItem(R.id.item_view_filter);
		updateFilterIcon(this.filterMenuItem);
	}
	
	/**
	 * Shows the active icon only when connected, attached, and the current filter has priority or
	 * state text. The plain icon is kept when filter.matchesCount(filterStates) returns true.
	 */
	private void updateFilterIcon(MenuItem menuItem) {
		boolean filtered = false;

		if (ConnectionManager.isConnected() && isAdded()) {
			AlarmFilter filter = AlarmFilter.getCurrent();
			filtered = !filter.getPrioritiesText().isEmpty() || !filter.getStatesText().isEmpty();
			
			if (filtered && filter.matchesCount(this.filterStates)) {
				filtered = false;
			}
		}

		menuItem.setIcon(
			getResources().getDrawable(
				filtered ? R.drawable.ic_filter_active : R.drawable.ic_filter
			)
		);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.alarmstab_menu, menu);
	}



	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.id.item_view_filter) {
			// Ends a visible loading overlay before the filter dialog opens. The loading flag is
			// left as it is.
			if(getLoadingLayout() != null && getLoadingLayout().isShowing()) {
				onLoadFinished();
			}

			openFilters();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void openFilters() {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Opens the dialog only when at least one category of states was loaded; otherwise
				// it shows a toast.
				if (filterStates != null && filterStates.size() >= 1) {
					showFilterDialog();
				} else {
					DialogHelper.makeToast(getActivity(), "Failed to load filter settings", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	private void showFilterDialog() {
		// Removes any dialog already tagged "filters_dialog" before showing a new one. Request
		// code 10 routes the dialog's result back to onActivityResult.
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment prev = getFragmentManager().findFragmentByTag("filters_dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);
		DialogFragment fragment = AlarmFilterDialogFragment.newInstance();
		fragment.setTargetFragment(this, 10);
		fragment.show(ft, "filters_dialog");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Code 10 is the request code set in showFilterDialog, and an OK result reloads the list
		// from scratch.
		if (requestCode == 10 && resultCode == Activity.RESULT_OK) {
			loadAlarms(0);
		}
	}

	@Override
	public void onResume() {
		// The handler is registered with both message sources only while resumed. Offline, the
		// user is sent to the server list instead of loading.
		super.onResume();
		clickBlocked = false;
		ConnectionManager.addHandler(handler);
		ConnectivityStateReceiver.addHandler(handler);

		ConnectionBannerManager.getInstance(getActivity()).attach(getActivity());

		if(ConnectionBannerManager.getInstance(getActivity()).isOnline()) {
			// listState is non-null only after onSaveInstanceState ran with a view, as in a
			// previous onPause. A first resume therefore does not reload here; setUserVisibleHint
			// starts that load.
			if(listState != null) {
				getListView().onRestoreInstanceState(listState);
				if (isAdded())
					loadAlarms(0);
			}
			listState = null;
			((MainSpinnerActivity) getActivity()).startConnectionSession();
			// The pending id is cleared right after its fetch starts, so it is opened once.
			if(pendingAlarmId != null) {
				loadAlarmById(pendingAlarmId);
				pendingAlarmId = null;
			}
		} else {
			ConnectionBannerManager.getInstance(getActivity()).goToServerList();
		}
	}

	@Override
	public void onPause() {
		// Hides the loading UI and unregisters the handler before the fragment stops being
		// resumed.
		onLoadFinished();
		ConnectionManager.removeHandler(handler);
		ConnectivityStateReceiver.removeHandler(handler);

		ConnectionBannerManager.getInstance(getActivity()).detach();
		super.onPause();

		// Captured into a throwaway bundle only to set listState, so onResume can restore the
		// scroll position.
		onSaveInstanceState(new Bundle());
		((MainSpinnerActivity) getActivity()).stopConnectionSession();
	}

	/**
	 * Chooses the empty-list message: an empty result gives "unable to load" plus the swipe hint,
	 * a connected state gives "error retrieving" plus the hint, and otherwise "no connection". The
	 * empty view is looked up once and cached.
	 */
	protected void updateEmptyState() {
		if (getView() == null) {
			return;
		}

		if (emptyView == null) {
			emptyView = (TextView) getView().findViewById(android.R.id.empty);
		}

		StringBuilder text = new StringBuilder();

		if (loadFailed) {
			text.append(getString(R.string.error_unable_to_load_alarms));
			text.append("\n");
			text.append(getString(R.string.swipe_to_refresh));
		} else if (ConnectionManager.isConnected()) {
			text.append(getString(R.string.error_retrieving_alarms));
			text.append("\n");
			text.append(getString(R.string.swipe_to_refresh));
		} else {
			text.append(getString(R.string.error_text_NoConnection));
		}

		emptyView.setText(text);
		getView().setBackgroundResource(R.drawable.tiled_background);
	}

	private void clearEmptyText() {
		if (getView() == null) {
			return;
		}
		if (emptyView == null) {
			emptyView = (TextView) getView().findViewById(android.R.id.empty);
		}
		emptyView.setText("");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(getView() != null) {
			listState = getListView().onSaveInstanceState();
			outState.putParcelable("AlarmsState", listState);
		}

	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
		// Re-requests thumbnails for the newly visible range and refreshes the selector after a
		// configuration change.
		updateThumbnails();
		filterSpinner.refreshSpinner();
    }

    @Override
	public void onListItemClick(ListView listView, View view, int position,
			long id) {

		// A row with a null alarmId is the placeholder added by the handler; any other row opens
		// its alarm details.
		final Alarm alarm = alarms.get(position);
		if(alarm.alarmId != null) {
			if(!clickBlocked) {
				openAlarm(alarm);
				clickBlocked = true;
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						clickBlocked = false;
					}
				}, 500L);
			}
		} else {
			// the "more" row: load older alarms and drop the placeholder
			if (loading)
				return;
			// The placeholder is last, so size - 2 is the oldest real alarm. For example, 30
			// alarms plus the placeholder make 31 rows, and index 29 supplies the paging
			// timestamp. The placeholder is removed before the non-zero load appends the next
			// page.
			long timestamp = alarms.get(alarms.size()-2).timestamp;

			alarms.remove(alarms.size()-1);
			loadAlarms(timestamp);


		}

	}

	/**
	 * A timestamp of 0 is a fresh load: it clears the list and pending thumbnails. Any other value
	 * pages back from that alarm's timestamp and appends. The call is ignored while a load runs.
	 * When not connected, the list is cleared but no thread starts and loading stays false.
	 */
	public void loadAlarms(final long timestamp) {
		if (loading) {
			return;
		}
		if (timestamp==0) {
			if(alarms != null)
				alarms.clear();
			pendingThumbnails.clear();
		}

		if(adapter != null)
			adapter.notifyDataSetChanged();
		Activity activity = getActivity();
        if (activity == null) {
			return;
		}

		// Rebuilding the menu runs onPrepareOptionsMenu, which refreshes filterMenuItem and its
		// icon.
		getActivity().invalidateOptionsMenu();

        if (ConnectionManager.isConnected()) {
			loading = true;
			// Each started load gets the next number. The handler ignores results whose arg1
			// differs from loads, so only the most recent load fills the list.
			final int load = ++loads;
			setLoadingState();
            new Thread("Thread for pulling alarms") {
                public void run() {
                    List<Alarm> alarms = null;
                    try {
                        AlarmFilter filter = AlarmFilter.getCurrent();
						// Cached states from MainApplication are preferred, and they are loaded
						// only if still missing. The run ends early when no states are available,
						// or when there is no filter and the fragment is detached. The finally
						// block still posts a null result then.
						if(application.getAlarmStatesAndPriorities() != null && !application.getAlarmStatesAndPriorities().isEmpty())
							filterStates = application.getAlarmStatesAndPriorities();
						if (filterStates == null || filterStates.isEmpty())
							filterStates = application.loadAlarmStatesAndPriorities();
						if(filter != null && filterStates != null)
							filter.apply(getActivity(), filterStates);
						else if(filterStates == null || isDetached())
							return;
                        if (timestamp == 0) {
                            Logger.logDebug(TAG, "Fetching alarms...");
							// Passes the current time in milliseconds. The UTC calendar yields the
							// same epoch value as any zone. The page size of 30 matches the >= 30
							// check in the handler.
							Calendar calendar = GregorianCalendar.getInstance(TimeZone.getTimeZone("UTC"));
                            alarms = application.queryAlarms(30, calendar.getTimeInMillis(), false, filter);
                        } else {
							alarms = application.queryAlarms(30, timestamp, false, filter);
						}
                    } finally {
                        // Always runs, even when the query threw or returned early. It clears
                        // loading, posts what=100 tagged with this load's number and the result
                        // (possibly null), and refreshes the filter icon on the UI thread when the
                        // result is non-empty.
                        loading = false;
                        Activity activity = getActivity();
                        Message message = new Message();
                        message.what = 100;
                        message.arg1 = load;
                        message.obj = alarms;
						handler.sendMessage(message);
						if(activity != null) {
							final List<Alarm> result = alarms;
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (filterMenuItem != null
										&& result != null
										&& result.size() > 0
										&& isAdded()) {
										updateFilterIcon(filterMenuItem);
									}
								}
							});
						}
                    }

                };

            }.start();
        }
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// what=100 carries a list load result and 101 a single alarm from loadAlarmById. Codes
			// 0 to 2 are accepted and do nothing.
			switch (msg.what) {
			case 0:
				break;
			case 1:
				break;
			case 2:
				break;
			case 100:
				if (msg.arg1 != loads)
					break;
				onLoadFinished();
				List<Alarm> alarms = (List<Alarm>) msg.obj;
				if (alarms != null) {
					AlarmsFragment.this.alarms.addAll(alarms);
					// A full page suggests more alarms exist. For example, 30 results give 31
					// rows, the last being "more"; 12 results add no placeholder.
					if (alarms.size() >= 30) {
						// placeholder row for loading older alarms
						Alarm moreAlarm = new Alarm();
						moreAlarm.alarmId = null;
						AlarmsFragment.this.alarms.add(moreAlarm);
					}
				}
				// A null result leaves the message to the connection state, an empty result
				// selects the "unable to load" text, and a non-empty result leaves loadFailed as
				// it was.
				if (alarms == null) {
					loadFailed = false;
					updateEmptyState();
				} else if (alarms.size() == 0) {
					loadFailed = true;
					updateEmptyState();
				}
				if (refreshing) {
					if(swipeRefresh != null)
						swipeRefresh.setRefreshing(false);
					refreshing = false;
				}
				adapter.notifyDataSetChanged();
				loading = false;
				ListView list = null;

				try {
					list = getListView();
				}
				catch (IllegalStateException ise) {
					// no list view available
				}
				if (list != null) {
					// When scrolling stops, thumbnails are requested for the rows now visible.
					// Pull-to-refresh is enabled only when the first row sits at the top, so the
					// gesture does not fire mid-list.
					addOnScrollListener(new AbsListView.OnScrollListener() {
						@Override
						public void onScrollStateChanged(AbsListView absListView, int scrollState) {
							if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
								updateThumbnails();
						}

						@Override
						public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
							if (view != null && view.getChildCount() > 0) {
								if (firstVisibleItem == 0 && view.getChildAt(0).getTop() == 0)
									swipeRefresh.setEnabled(true);
								else
									swipeRefresh.setEnabled(false);
							}
							else
								swipeRefresh.setEnabled(true);
						}
					});
				}
				if(alarms != null) {
					// Runs 200 ms after the list was notified. It requests thumbnails for the rows
					// visible then and refreshes filterStates from MainApplication.
					postDelayed(new Runnable() {
						@Override
						public void run() {
							updateThumbnails();
							if (application.getAlarmStatesAndPriorities() != null && !application.getAlarmStatesAndPriorities().isEmpty()) {
								filterStates = application.getAlarmStatesAndPriorities();
							} else {
								filterStates = application.loadAlarmStatesAndPriorities();
							}
						}
					}, 200);
				}
				break;
			case 101:
				// A null alarm goes to openAlarm, which handles it through its toast branch.
				onLoadFinished();
				Alarm alarm = (Alarm) msg.obj;
				openAlarm(alarm);
				break;
			}
		}
	};

	/**
	 * Without a drawer layout it starts AlarmDetailsActivity with extra "alarmId". With one, it
	 * closes the drawers and swaps in an AlarmDetailsFragment with argument "ALARM_ID", added to
	 * the back stack. A null alarm shows a toast only when pendingAlarmId is set and differs from
	 * the fixed id literal.
	 */
	public void openAlarm(Alarm alarm){
		if(alarm != null) {
			if (getActivity().findViewById(R.id.drawer_layout) == null) {
				startActivity(new Intent().
						putExtra("alarmId", alarm.alarmId).
						setAction(Intent.ACTION_VIEW).setClass(getActivity(), AlarmDetailsActivity.class));

			} else {
				((DrawerLayout) getActivity().findViewById(R.id.drawer_layout)).closeDrawers();

				Bundle bundle = new Bundle();
				bundle.putString("ALARM_ID", alarm.alarmId);

				AlarmDetailsFragment detailsFrag = new AlarmDetailsFragment();
				detailsFrag.setArguments(bundle);
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.replace(R.id.mainDrawerActivityContent, detailsFrag).addToBackStack(null).commit();
			}
		} else  {
			if(pendingAlarmId != null && !pendingAlarmId.equals("00000000-0000-0000-0000-000000000000")) {
				DialogHelper.makeToastFromResource(getActivity(), R.string.cannot_open_notification_details,
					Toast.LENGTH_LONG).show();
			}
		}
	}

	private void updateThumbnails() {
		if (getView() == null || getListView() == null)
			return;

		Logger.logDebug(TAG, "===> updateThumbnails");
		// Covers the visible range plus one row past it. For example, first 3 and last 7 request
		// positions 3 to 8 if the list is that long. The placeholder and rows whose thumbnailId
		// equals the fixed id literal are skipped, since getView shows a static image for them.
		for(int idx = getListView().getFirstVisiblePosition(), last = getListView().getLastVisiblePosition(); idx <= last + 1 && idx < alarms.size(); idx++) {
			Alarm alarm = alarms.get(idx);
			if(alarm.alarmId != null) {
				if(!alarm.thumbnailId.equals("00000000-0000-0000-0000-000000000000")) {
					Long imgId = thumbnailLoader.requestThumbnail(alarm.thumbnailId, alarm.timestamp);
					Logger.logDebug(TAG, "Requesting thumbnail id:" + imgId + ", position: " + idx);
					pendingThumbnails.put(imgId, idx);
				}
			}
		}

		Logger.logDebug(TAG, "===- updateThumbnails");
	}

	@Override
	public void onThumbnail(long imgId, Bitmap bitmapImage) {
		if(getView() == null)
			return;
		// Handle positions are absolute, so subtracting the first visible position gives the child
		// index. For example, position 12 with first visible 10 gives child 2. A row scrolled off
		// screen has no child, and its bitmap is dropped.
		int position = findPositionById(imgId);
		if (position >= 0) {
			Logger.logDebug(TAG, "Received thumbnail id:" + imgId + ", position: " + position);
			// get position relative to visible items
			position -= getListView().getFirstVisiblePosition();
			View item = getListView().getChildAt(position);
			Logger.logDebug(TAG, "Thumbnail Received; item view is " + item);
			if (item != null) {
				ImageView imageLayout = (ImageView) item.findViewById(R.id.listIcon);
				imageLayout.setVisibility(View.VISIBLE);
				imageLayout.setBackgroundColor(0); // transparent
				imageLayout.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imageLayout.setImageBitmap(bitmapImage);
				item.findViewById(R.id.thumbnailLoadingIndicator).setVisibility(
						View.GONE);
			}
		}
		// The handle is removed whether or not a row was updated.
		pendingThumbnails.remove(imgId);
	}

	/**
	 * Returns -1 for handles not in the map, such as those cleared by a fresh load.
	 */
	private int findPositionById(long imgId) {
		if (pendingThumbnails.containsKey(imgId)) {
			return pendingThumbnails.get(imgId);
		}

		return -1;
	}

	@Override
	public void onThumbnailFailed(long handle) {
		if(getView() == null)
			return;
		int position = findPositionById(handle);
		if (position >= 0) {
			Logger.logDebug(TAG, "Failed to get thumbnail id:" + handle + ", position: " + position);
			// get position relative to visible items
			position -= getListView().getFirstVisiblePosition();
			View item = getListView().getChildAt(position);
			if (item != null) {
				ImageView imageLayout = (ImageView) item.findViewById(R.id.listIcon);
				imageLayout.setVisibility(View.VISIBLE);
				item.findViewById(R.id.thumbnailLoadingIndicator).setVisibility(
						View.GONE);
			}
		}
		pendingThumbnails.remove(handle);
	}

	/**
	 * Static adapter over the fragment's shared alarms list. The constructor casts the context to
	 * Activity, so an Activity context is required.
	 */
	public static class AlarmAdapter extends ArrayAdapter<Alarm> {
		private Context context;
		private List<Alarm> items;
		private MainApplication application;
		private SwipeTouchListener touchListener;

		public AlarmAdapter(Context context, int textViewResourceId,
				List<Alarm> items, SwipeTouchListener swipeTouchListener) {
			super(context, textViewResourceId, items);
			this.context = context;
			this.items = items;
			this.touchListener = swipeTouchListener;
			this.application = (MainApplication)
					((Activity) this.context).getApplication();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			final Alarm alarm = items.get(position);
			LayoutInflater vi = (LayoutInflater) context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);

			// The placeholder row is always inflated fresh from recording_button_row and never
			// reuses convertView.
			if(alarm.alarmId == null) {
				view = vi.inflate(R.layout.recording_button_row, null);
				return view;
			}

			if (convertView == null) {
				convertView = vi.inflate(R.layout.alarm_list_row, null);
			}

			if (alarm != null) {
				// A recycled view without alarmMessage is not an alarm row, so a new
				// alarm_list_row replaces it.
				View dummy = convertView.findViewById(R.id.alarmMessage);
				if(dummy == null) {
					convertView = vi.inflate(R.layout.alarm_list_row, null);
				}
				TextView tvAlarmMessage = (TextView) convertView
						.findViewById(R.id.alarmMessage);
				TextView tvAlarmTitle = (TextView) convertView
						.findViewById(R.id.alarmSource);
				TextView tvTime = (TextView) convertView
						.findViewById(R.id.alarmTime);
				TextView tvState = (TextView) convertView
						.findViewById(R.id.alarm_state);
				TextView tvDate = (TextView) convertView
						.findViewById(R.id.alarmDate);
				ImageView imageLayout = (ImageView) convertView
						.findViewById(R.id.listIcon);
				View loadingLayout = convertView
						.findViewById(R.id.thumbnailLoadingIndicator);




				tvAlarmMessage.setText(alarm.message);
				tvAlarmTitle.setText(alarm.sourceName);
				tvState.setText(getStateLabel(alarm.state));
				tvTime.setText(alarm.formattedTime());
				tvDate.setText(alarm.formattedDate());
				// Each bind resets the icon to a hidden camera image with a visible loading
				// indicator, so a recycled row never shows another alarm's bitmap until
				// onThumbnail fills it.
				imageLayout.setScaleType(ImageView.ScaleType.CENTER);
				imageLayout.setBackgroundColor(context.getResources().getColor(R.color.colorPrimary));
				imageLayout.setImageResource(R.drawable.camera);
				imageLayout.setVisibility(View.GONE);
				loadingLayout.setVisibility(View.VISIBLE);
				// Redraws the acknowledge panel from the swiped flag, using the same state-to-look
				// mapping as onDismiss.
				if(!alarm.swiped){
					convertView.findViewById(R.id.acknowledge_alarm_layout).setVisibility(View.GONE);
				} else {
					convertView.findViewById(R.id.acknowledge_alarm_layout).setVisibility(View.VISIBLE);
					if(items.get(position).state == 1) {
						Alarm.applyAcknowledgeState(convertView, 1, context);
					} else if(items.get(position).state == 4) {
						Alarm.applyAcknowledgeState(convertView, 2, context);
					} else {
						Alarm.applyAcknowledgeState(convertView, 5, context);
					}
				}
				final View rowView = convertView;
				ImageButton arrow_undo_button = (ImageButton) convertView.findViewById(R.id.undoArrow);
				arrow_undo_button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						rowView.findViewById(R.id.acknowledge_alarm_layout).setVisibility(View.GONE);
					}
				});
				// Forwarding touches from the undo button and the swipe text lets the swipe
				// listener see gestures that start on the panel.
				arrow_undo_button.setOnTouchListener(touchListener);
				convertView.findViewById(R.id.textForSwipe).setOnTouchListener(touchListener);
				Button acknowledge_button = (Button)convertView.findViewById(R.id.acknowledge_button);
				// Picks the state whose priority is 4 from the "States" list; if several match,
				// the last one wins, and if none match no State value is sent. updateSetting's
				// result decides the look: success shows look 3 and sets state 4, so later binds
				// use look 2, while failure shows look 4.
				acknowledge_button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Dialog dlg = DialogHelper.createLoadingDialog(context, (DialogInterface.OnDismissListener) null);
						dlg.show();
						HashMap<String, String> values = new HashMap<>();
						for (AlarmInfo state : application.getAlarmStatesAndPriorities().get("States")) {
							if (state.getPriority() == 4) {
								values.put("State", state.getAlarmId().toString());
							}
						}
						boolean result = application.updateSetting(alarm.alarmId, values);
						dlg.dismiss();
						if(result) {
							Alarm.applyAcknowledgeState(rowView, 3, context);
							alarm.state = 4;
							alarm.stateText = getStateLabel(alarm.state);
							TextView state = (TextView)rowView.findViewById(R.id.alarm_state);
							state.setText(alarm.stateText);
						} else {
							Alarm.applyAcknowledgeState(rowView, 4, context);
						}
					}
				});

				// Rows with the fixed id literal get the static output image with no loading
				// indicator; updateThumbnails never requests these.
				if (alarm.thumbnailId.equals("00000000-0000-0000-0000-000000000000")) {
					imageLayout.setVisibility(View.VISIBLE);
					imageLayout.setImageBitmap(((BitmapDrawable) context.getResources().getDrawable(R.drawable.output)).getBitmap());
					loadingLayout.setVisibility(View.GONE);
				}
			}
			return convertView;
		}

		/**
		 * Despite the parameter name, callers pass the alarm state. It returns the text of the
		 * first "States" entry whose priority equals that value, or "" when the map is null or
		 * nothing matches.
		 */
		private String getStateLabel(int priority) {
			Map<String, List<AlarmInfo>> states = application.getAlarmStatesAndPriorities();
			if(states == null) {
				return "";
			}
			List<AlarmInfo> alarmInfos = states.get("States");
			for(AlarmInfo a : alarmInfos){
				if(a.getPriority() == priority){
					return a.getState();
				}
			}
			return "";
		}
	}

	private AdapterView.OnItemSelectedListener filterSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

			if(!isAdded())
				return;
			// Clears an overlay and the loading flag left by a finished load, so the reload below
			// is not ignored.
			if (getLoadingLayout() != null && getLoadingLayout().isShowing() && !getLoadingFlag()) {
				onLoadFinished();
				loading = false;
			}
			final int pos = position;
			// After 300 ms it shows the loading state, stores the "my alarms" choice (position 0)
			// in the filter, reapplies the filter, cleans up video files and reloads from scratch.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					AlarmFilter filter = AlarmFilter.getCurrent();
					setLoadingState();
					boolean isMyAlarms = pos == 0;
					if(filter != null) {
						filter.setMyAlarmsOnly(isMyAlarms);
						if (isAdded())
							filter.apply(getActivity(), filterStates);
						application.cleanUpVideoFiles();
					}
					if(isAdded())
						loadAlarms(0);
				}
			}, 300);


		}
		@Override
		public void onNothingSelected(AdapterView<?> adapterView) {
			getLoadingLayout().isShowing();
		}
	};

	public void loadAlarmById(final String id) {
		// Null or empty ids are ignored. The fetch is not gated by the loading flag or counted in
		// loads, and it posts what=101 with the alarm or null.
		if(id != null && !id.isEmpty()) {
			setLoadingState();
			new Thread("Thread for getting alarm details"){
				@Override
				public void run() {
					Alarm alarm = null;
					try {
						Logger.logDebug(TAG, "Fetching alarms...");
						alarm = application.getAlarmById(id);
					} finally {
						Message message = new Message();
						message.what = 101;
						message.obj = alarm;
						handler.sendMessage(message);
					}
				}
			}.start();
		}
	}

	/**
	 * The stored id is opened and then cleared on the next onResume.
	 */
	public void setPendingAlarmId(String id) {
		this.pendingAlarmId = id;
	}

	/**
	 * Re-enables the filter menu item, hides the overlay and refreshes the empty text; the loading
	 * flag is left unchanged.
	 */
	private void onLoadFinished() {
		if(filterMenuItem != null)
			filterMenuItem.setEnabled(true);
		hideLoading();
		updateEmptyState();
	}

	/**
	 * Counterpart of onLoadFinished: it disables the filter menu item, shows the overlay and
	 * blanks the empty text.
	 */
	private void setLoadingState() {
		if(filterMenuItem != null)
			filterMenuItem.setEnabled(false);
		showLoading(new View[]{});
		clearEmptyText();
	}
}
