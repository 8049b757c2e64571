/*
 * Lists outputs and events fetched from the server and lets the user trigger one after a
 * confirmation dialog. A fetch starts when the page becomes visible, when it resumes without
 * loaded data, or from the retry button. It runs on a background thread, builds items through
 * OutputEventLoader, then posts the new list and message 100 to the handler. Message 100 marks the
 * data loaded, shows an error status when the list is empty and refreshes the adapter. The static
 * loading flag only stops setUserVisibleHint from starting a second fetch, and ConnectionManager
 * holds the handler only between onResume and onPause.
 */
package com.velvoza.mobile.ux;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvoza.mipsdkmobile.Logger;
import com.velvoza.mipsdkmobile.communication.Command.CommandItem;
import com.velvoza.mobile.ConnectionManager;
import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressLint("ValidFragment")
public class OutputsAndEventsFragment extends BaseFragment {
	private static final String TAG = "ar";
	
	/**
	 * Static, so shared by every instance of this fragment; set when a fetch starts, cleared when
	 * it ends or when the page is hidden.
	 */
	static boolean loading = false;
	
	private MainApplication app = null;
    private long defaultIdOffset = ConnectionManager.getCounter() - 1L;
    private List<OutputEventItem> items = new ArrayList<>();
    private ForegroundTracker adapter = null;
    /**
     * Scroll state captured in onSaveInstanceState and restored at most once in onResume, then
     * dropped.
     */
    private Parcelable listState = null;
    private TextView statusText;
    /**
     * Set when message 100 is handled; keeps onResume from refetching.
     */
    private boolean dataLoaded = false;
    private Button retryButton = null;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		app = (MainApplication) getActivity().getApplication();
		// The adapter wraps the list that receives the loader thread's results on the UI thread,
		// so the list must only be shown after message 100 triggers notifyDataSetChanged.
		adapter = new ForegroundTracker(getActivity(), R.id.title, items);
		setListAdapter(adapter);
		
		ListView lv = getListView();
		// An empty StateListDrawable removes the default press highlight from rows.
		lv.setSelector(new StateListDrawable());
		FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		fp.setMargins(0, 0, 0, 0);
		lv.setLayoutParams(fp);
		lv.setDivider(null);
		lv.setDividerHeight(0);
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser && !loading) {
			loadOutputsAndEvents();
			// Clears any earlier error text and hides retry as the new fetch starts.
			clearStatus();
		}
		// When hidden mid-fetch, the flag is reset so the next show starts a new fetch.
		if (!isVisibleToUser && loading) {
			loading = false;
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setHasOptionsMenu(true);	
	}
	@Override
	public void onCreateOptionsMenu(
			Menu menu,
			MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Registered here and removed in onPause, so ConnectionManager holds this handler only
		// while the fragment is resumed.
		ConnectionManager.addHandler(handler);
		// Don't reinitialize if there's data available
		if (isVisible() && !dataLoaded) {
			// Restores the scroll position saved in onPause before refetching.
			if (listState != null)
				getListView().onRestoreInstanceState(listState);
			loadOutputsAndEvents();
		}
		listState = null;
		((MainSpinnerActivity)getActivity()).startConnectionSession();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		View view = inflater.inflate(R.layout.layout_action_list, container, false);
		LoadingLayout loadingLayout = (LoadingLayout)view.findViewById(R.id.loading);
		setLoadingLayout(loadingLayout);		
		
		statusText = (TextView) view.findViewById(R.id.action_list_text);
		retryButton = (Button) view.findViewById(R.id.action_list_retry_button);
		// Set listener for button
		retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Retry refetches without checking the loading flag.
				loadOutputsAndEvents();
				clearStatus();
			}
		});
		
		view.setBackgroundResource(R.drawable.tiled_background);
		
		return view;

	}


	@Override
	public void onPause() {
		ConnectionManager.removeHandler(handler);
		super.onPause();
		
		Bundle saveState = new Bundle();
		// The bundle is local and not kept; the call's effect is that onSaveInstanceState stores
		// the list state in listState for onResume.
		onSaveInstanceState(saveState);
		((MainSpinnerActivity)getActivity()).stopConnectionSession();
	}

	@Override
	public void onListItemClick(ListView l, final View v, int position,
			final long id) {
		// Only rows containing clickable_list_row react, and the position must still fall inside
		// items.
		if (v.findViewById(R.id.clickable_list_row) != null &&
				position < items.size()) {
			final OutputEventItem item = items.get(position);
			if (item != null) {
				final String itemId = item.getId();
				final int messageRes;
				// Row type 2 picks the output message, command and dialog; every other type is
				// handled as an event.
				if (item.getRowType() == 2) {
					messageRes = R.string.oe_output_activated;
				} else {
					messageRes = R.string.oe_event_activated;
				}
				final String triggerType = item.getRowType() == 2 ? "TriggerOutput" : "TriggerEvent";
				// Show an activation dialog. 
		        DialogInterface.OnClickListener diagListener = new DialogInterface.OnClickListener() { @Override public void onClick( DialogInterface dialog, int button ) {
		        	// Only the positive button triggers; Cancel, and the no-rights dialog whose OK
		        	// is set as a negative button, do nothing.
		        	if (button != DialogInterface.BUTTON_POSITIVE) {
		        		return;
		        	}
					Logger.logInfo(TAG, "Activate output/event '" + itemId + "'");
					// The trigger call runs off the UI thread; the toast is posted back to the UI
					// thread afterwards, through the screen it was triggered from, also once it was left.
					final Activity activity = getActivity();
					new Thread("Send Activate output/event command") {
						@Override
						public void run() {
							app.executeCommand(triggerType, null, itemId, null, null);
							// The message is built after executeCommand returns.
							final String message = activity.getString(messageRes, item.getTitle());
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									DialogHelper.makeToast(activity, message, Toast.LENGTH_SHORT).show();
								}
							});
						}
					}.start();	        	
				}};
				AlertDialog.Builder alert;
				// Items that are not selectable get an insufficient-rights notice instead of a
				// confirmation.
				if (item.isSelectable()) {
					if (item.getRowType() == 2) {
					    alert = new AlertDialog.Builder(getActivity())
						.setTitle(getString(R.string.dlgOutputActivateTitle))
						.setMessage(getString(R.string.dlgOutputActivateMessage, item.getTitle()))
						.setPositiveButton(R.string.dlgOKBtn, diagListener)
						.setNegativeButton(R.string.dlgCancelBtn, diagListener);
					} else {
					    // Events use DialogHelper's builder with the default theme, while outputs
					    // use a plain builder.
					    alert = DialogHelper.createAlertBuilder(getActivity(), -1)
						.setTitle(getString(R.string.dlgEventActivateTitle))
						.setMessage(getString(R.string.dlgEventActivateMessage, item.getTitle()))
						.setPositiveButton(R.string.dlgOKBtn, diagListener)
						.setNegativeButton(R.string.dlgCancelBtn, diagListener);
					}
				}
				else {
					alert = new AlertDialog.Builder(getActivity())
					.setTitle(getString(R.string.msg_insufficient_rights))
					.setMessage(getString(R.string.event_not_available))
					.setNegativeButton(R.string.dlgOKBtn, diagListener);
				}
        	    alert.show();
			}
		}
		super.onListItemClick(l, v, position, id);
	}
	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only message 100 is handled; any other is ignored.
			switch (msg.what) {
			case 100:
				Activity activity = getActivity();
				// Skipped when the fragment is no longer attached to an activity.
				if (activity != null) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							dataLoaded = true;
		            		// The list-swap runnable posted before message 100 has already run,
		            		// since both go through this handler in order, so the count reflects
		            		// the fetched items.
		            		if (adapter.getCount() > 0) {
		            			clearStatus();
		            		} else {
		            			showStatus();
		            		}
							adapter.notifyDataSetChanged();
						}
					});
				}
				break;
			}
		}
	};
	
    @Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		// Save relevant UI state
		if (getView() != null) {
			// Kept in listState as well as the bundle, so onResume can restore it without the
			// bundle.
			listState = getListView().onSaveInstanceState();
			savedInstanceState.putParcelable("OutputsAndEventsState", listState);
		}
	}
    
	/**
	 * Clears the item list and, when connected, fetches all outputs and
	 * events on a separate thread while the loading view is shown.
	 */
	protected void loadOutputsAndEvents() {
		// Cleared before the connection check, so a disconnected call empties the list without
		// starting a fetch.
		items.clear();
		// Must be connected to server. 
		if (!ConnectionManager.isConnected()) {
			return;
		}
		if (app == null) {
			return;
		}
		// Set before the thread starts so setUserVisibleHint skips another fetch meanwhile.
		loading = true;
		showLoading(new View[0]);
		Thread getThread = new Thread("Thread for pulling outputs and events") {
			@Override
			public void run() {
				OutputEventLoader loader = new OutputEventLoader(getActivity());
				final List<OutputEventItem> fetched = new ArrayList<>();
				try {
					Logger.logDebug(TAG, "Fetching all outputs and events...");
					HashMap<String, List<List<CommandItem>>> alarms =
							app.getOutputsAndEvents(null);
					
					// Outputs are added before events, so they come first in the list.
					loader.addOutputs(fetched, alarms);
					loader.addEvents(fetched, alarms);
				} finally {
					// The finally block runs even when fetching throws, so the loading view is
					// hidden and message 100 still arrives, with whatever items were added before
					// the failure.
					loading = false;
					// The swap of items runs through the handler rather than on this thread;
					// posting it before message 100 makes it happen first.
					handler.post(new Runnable() {
						@Override
						public void run() {
							items.clear();
							items.addAll(fetched);
						}
					});
					// Done fetching data, safe to hide the loading view.
					hideLoading();
					handler.sendEmptyMessage(100);
				}
			}
		};
		getThread.start();
	}

	protected void showStatus() {
		if (getView() == null) {
			return;
		}
		// When connected, the load error text and retry button are shown; otherwise the
		// no-connection text is shown with retry hidden.
		if (ConnectionManager.isConnected()) {
			statusText.setText(getString(R.string.error_unable_to_load_outputs_events));
			retryButton.setVisibility(View.VISIBLE);
		} else {
			statusText.setText(getString(R.string.error_text_NoConnection));
			retryButton.setVisibility(View.INVISIBLE);
		}

	}
	
	private void clearStatus() {
		// Without a view, statusText and retryButton may be unset, so nothing is changed.
		if (getView() == null) {
			return;
		}
		statusText.setText("");
		retryButton.setVisibility(View.INVISIBLE);		
	}
}
