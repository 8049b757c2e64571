/*
 * Shows one of three access-control lists, picked by a spinner: doors (0), events (1) or access
 * requests (2). setFilter points visibleItems at the matching shared list, wraps it in a new
 * ItemAdapter and calls loadData. loadData runs the matching fetch method on a worker thread and
 * reports the outcome to loadHandler as message 2002 or 2000, where the adapter is notified and
 * the empty view is updated. The volatile loading flag stops a second load from starting while one
 * is marked as running. Door search swaps in a second adapter over searchResults, which
 * refreshList filters from doors. Tapping a row opens door, event or request details, either as a
 * fragment in the drawer layout or as a separate activity, with extras packed into a Bundle.
 */
package com.velvoza.mobile.ux;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.velvoza.mipsdkmobile.Logger;
import com.velvoza.mipsdkmobile.communication.ItemNode;
import com.velvoza.mobile.AcEventFilter;
import com.velvoza.mobile.ConnectionManager;
import com.velvoza.mobile.ItemHolder;
import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.ObjectNode;
import com.velvoza.mobile.PagedItems;
import com.velvoza.mobile.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class AccessControlFragment extends BaseFragment {

    private static final String LOG_TAG = "b";
    private static TimeZone defaultTimeZone = TimeZone.getDefault();
    /**
     * Filled by buildCardholderData and put into the details extras under
     * "EVENT_ITEM_CARDHOLDER_DATA", which is why it is Serializable. The fields start as empty
     * strings and an empty list, so a holder with no children gives blank values rather than
     * nulls.
     */
    public static class CardholderData implements Serializable {
        /**
         * Both keys are child names passed to app.findChildrenByName when reading each credential
         * holder's sub-items.
         */
        public static String rolesKey = "AccessControlCredentialHolderRoles";
        public static String propertiesKey = "AccessControlCredentialHolderProperties";

        public String name = "";
        public String pictureData = "";
        public String roles = "";
        public ArrayList<ItemNode> properties = new ArrayList<>();
    }
    private final int snackbarDelayMs = 3000;
    /**
     * Set in loadData and cleared by loadHandler or setUserVisibleHint(false). Volatile so each
     * thread that reads it sees the latest write.
     */
    private volatile boolean loading = false;

    private SwipeRefreshLayout swipeRefresh = null;
    private FilterSpinner filterSpinner = null;
    private Snackbar snackbar;
    /**
     * Index into the spinner: 0 doors, 1 events, 2 access requests. It selects the fetch in
     * loadData, the row layout in ItemAdapter, which menu items are visible and which details
     * screen opens.
     */
    private int filterType = 0;
    private TextView emptyText;
    private ItemAdapter listAdapter = null;
    /**
     * Aliases one of the three lists below rather than copying it, so whatever the fetch methods
     * write into that list shows through listAdapter on the next notify.
     */
    private List<ObjectNode> visibleItems = null;
    private List<ObjectNode> events = new ArrayList<>();
    private List<ObjectNode> doors = new ArrayList<>();
    private List<ObjectNode> accessRequests = new ArrayList<>();
    /**
     * Loaded once from app.loadAccessControlState() in fetchEvents and reused for every later
     * page, and across full reloads as well.
     */
    private ItemHolder eventFilter = null;
    /**
     * Start of the event query window, fixed on the first page so every later page queries from
     * the same moment.
     */
    private long eventsStartTime = 0;
    /**
     * Page index passed to queryAccessControlEvents. It is reset on a full reload and incremented
     * by the load-more row.
     */
    private int eventsOffset = 0;
    /**
     * Copied from pi.limit after a door load. bindDoorView hides the system name when it is
     * exactly 1, and it is passed to every details screen.
     */
    private int doorSystemsCount = 0;
    private MainApplication app = null;
    /**
     * Set by loadHandler from the last result message and checked in onResume, where true skips
     * the automatic reload.
     */
    private boolean loadFailed = false;
    /**
     * Written by the load thread in its finally block as the inverse of the fetch result.
     * fetchEvents and updateEmptyView read it, so fetchEvents sees the previous load's outcome.
     */
    private boolean requestFailed = false;
    private LoadingFailedView loadingFailedView;
    private SearchView searchView;
    /**
     * True between enterSearchMode and exitSearchMode. While set, onListItemClick indexes into
     * searchResults instead of visibleItems.
     */
    private boolean searchMode = false;
    private ItemAdapter searchAdapter = null;
    private List<ObjectNode> searchResults = null;
    /**
     * Id of an access request to open on the next onResume. It is cleared once a request with that
     * id is found.
     */
    private String pendingItemId = null;
    /**
     * True while the expiry snackbar should be shown. onPause sets it when the activity's snackbar
     * is still visible, and the snackbar's dismiss callback clears it.
     */
    private boolean expiredNotified = false;
    private int eventSystemsCount = 0;
    private int requestSystemsCount = 0;

    /**
     * Trimmed search text typed by the user. refreshList filters doors by it.
     */
    private String searchQuery = "";
    /**
     * Text put back into the search view when the menu is rebuilt in search mode.
     */
    private String savedQuery = "";
    private View actionButton;
    public AccessControlFragment() { super(); }

    /**
     * A Handler built without a Looper is bound to the looper of the thread that constructs the
     * fragment. Result messages and the Runnables posted by setDoors therefore run there, in the
     * order they were sent.
     */
    private Handler loadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The adapter is notified first, whatever the result, so the list reflects what the
            // fetch methods wrote before the empty view is chosen.
            listAdapter.notifyDataSetChanged();
            if (swipeRefresh != null)
                swipeRefresh.setRefreshing(false);
            // The flag is cleared before the switch so that the loadData(true) call for message 0
            // is not rejected as a duplicate.
            loading = false;
            // 0 marks success and starts another full load, 2000 marks a failure, and 2002 marks a
            // success that needs no further load.
            switch (msg.what) {
                case 0:
                    loadFailed = false;
                    updateEmptyView();
                    loadData(true);
                    break;
                case 2000:
                    loadFailed = true;
                    updateEmptyView();
                    break;
                case 2002:
                    loadFailed = false;
                    updateEmptyView();
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu and onPrepareOptionsMenu would never run for this
        // fragment.
        setHasOptionsMenu(true);
        // Cached once here, because every fetch and detail lookup below goes through the
        // application object.
        app = (MainApplication) getActivity().getApplication();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getListView().setContentDescription("AccessControlList");

        // Without a connection session nothing is set up: no filter, no adapter, no scroll
        // listener and no load.
        if (app.getConnectionSession() == null)
            return;

        // Starts on the doors list and already launches a load. The loadData(true) call below then
        // returns early if that load is still marked as running.
        setFilter(0);

        registerForContextMenu(getListView());
        addOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Swipe-to-refresh is enabled only when the list has no rows or its first row sits
                // fully at the top. A downward drag further down the list then scrolls instead of
                // refreshing.
                boolean enable = (view == null || view.getChildCount() <= 0) ||
                        (firstVisibleItem == 0 && view.getChildAt(0).getTop() == 0);
                swipeRefresh.setEnabled(enable);
            }
        });
        loadData(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.access_ctrl_list_layout, container, false);
        filterSpinner = (FilterSpinner) v.findViewById(R.id.events_selector);

        // Set before the session checks, so showLoading and hideLoading have a layout even when
        // the early returns below skip the rest of the setup.
        setLoadingLayout((LoadingLayout) v.findViewById(R.id.loading));

        if (app.getConnectionSession() == null) {
            return v;
        }

        if (app.getConnectionSession().getServerInfo() == null) {
            return v;
        }

        // The action button belongs to the activity's layout, not this view. enterSearchMode hides
        // it and exitSearchMode shows it again.
        actionButton  = getActivity().findViewById(R.id.action_button);

        emptyText = (TextView) v.findViewById(android.R.id.empty);
        loadingFailedView = (LoadingFailedView) v.findViewById(R.id.items_list_loading_failed);
        loadingFailedView.button.setOnClickListener(this::onLoadFailedClick);
        ArrayAdapter commandsAdapter;
        // With flag 32 set, the last selector entry (access requests) is left out
        if (app.getConnectionSession().getServerInfo().hasFlag(32)) {
            // Arrays.copyOf with length - 1 keeps the first n - 1 strings of an n-entry array, so
            // the spinner positions that remain still match filterType values 0 and 1.
            commandsAdapter = new ArrayAdapter<>(
                    getActivity(),
                    R.layout.spinner_text_view,
                    Arrays.copyOf(getResources().getStringArray(R.array.events_selector),
                        getResources().getStringArray(R.array.events_selector).length - 1));
        }
        else {
            commandsAdapter = new ArrayAdapter<>(
                    getActivity(),
                    R.layout.spinner_text_view,
                    getResources().getStringArray(R.array.events_selector));
        }

        commandsAdapter.setDropDownViewResource(R.layout.spinner_drop_down_view);
        // filterSelectedListener passes the spinner position straight to setFilter, so the order
        // of the selector entries must match the filterType numbering.
        filterSpinner.setUpAdapter(filterSelectedListener, commandsAdapter);

        swipeRefresh = v.findViewById(R.id.refreshLayout);
        if (swipeRefresh != null) {
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Starts a full reload, reapplies the search to the current doors, and stops
                    // the spinner at once. loadHandler stops it again when the load ends.
                    loadData(true);
                    refreshList();
                    swipeRefresh.setRefreshing(false);
                    hideEmptyView();
                }
            });
        }

        return v;
    }

    /**
     * Retry button of the failure view. It hides the view and starts a full reload of the current
     * filter.
     */
    private void onLoadFailedClick(View view) {
        loadingFailedView.setVisibility(View.GONE);
        loadData(true);
    }

    @Override
    public void onResume() {
        hideLoading(new View[] {filterSpinner});
        super.onResume();

        // After a failed load the list is not reloaded automatically, so the failure text stays
        // until the user retries or swipes.
        if (isAdded() && !loadFailed)
            loadData(true);

        // pendingItemId is set from outside through setPendingItemId. expiredNotified carries the
        // snackbar state across a pause (see onPause()).
        if ((pendingItemId != null || expiredNotified) && isAdded()) {
            // With flag 32 set, access requests are unavailable. A settings snackbar is shown
            // instead, and its action stores the current server id in the application and closes
            // the activity.
            if (app.getConnectionSession().getServerInfo().hasFlag(32)) {
                snackbar = Snackbar.make(getActivity().findViewById(android.R.id.list),
                        getActivity().getString(R.string.accessControlSettingDisabled),
                        Snackbar.LENGTH_INDEFINITE).setAction(getActivity().getString(R.string.tab_settings).toUpperCase(), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        app.setPendingEditServerId(app.getConnectionSession().getServerInfo().getId());
                        getActivity().finish();
                    }
                });
                // Lets long snackbar messages wrap to five lines instead of being cut off.
                TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                if (textView != null) {
                    textView.setMaxLines(5);
                }

                // Message 3000 is handled by snackbarHandler, which shows the current snackbar.
                snackbarHandler.sendEmptyMessage(3000);

                // The shown callback stores the snackbar on the activity so onPause can check
                // whether it is still visible.
                snackbar.addCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        super.onDismissed(snackbar, event);
                    }

                    @Override
                    public void onShown(Snackbar snackbar) {
                        MainSpinnerActivity activity = (MainSpinnerActivity) AccessControlFragment.this.getActivity();
                        activity.currentSnackbar = snackbar;
                        super.onShown(snackbar);
                    }
                });
            } else {
                // Runs synchronously on the UI thread. The result is copied before setFilter(2),
                // because setFilter starts a worker load whose fetchRequests clears accessRequests
                // again while the loop below reads it.
                fetchRequests();
                List<ObjectNode> fetchedRequests = new ArrayList<>(accessRequests);
                setFilter(2);
                for (ObjectNode node : fetchedRequests) {
                    ObjectNode.ObjectEvent accessRequest = (ObjectNode.ObjectEvent) node;
                    // On a match the details open at once and pendingItemId is cleared. The return
                    // skips the expiry snackbar.
                    if (accessRequest.id.equals(pendingItemId)) {
                        openItemDetails(node);
                        pendingItemId = null;
                        return;
                    }
                }

                // When no fetched request matched, an expiry snackbar is built. Its action
                // switches the list to the events filter.
                if (!"00000000-0000-0000-0000-000000000000".equals(pendingItemId) || expiredNotified == true) {
                    snackbar = Snackbar.make(getActivity().findViewById(android.R.id.list),
                            getActivity().getString(R.string.accessControlHasExpired),
                            Snackbar.LENGTH_INDEFINITE).setAction(getActivity().getString(R.string.oe_header_events).toUpperCase(), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            setFilter(1);
                        }
                    });
                    TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                    if (textView != null) {
                        textView.setMaxLines(5);
                    }

                    // Shown through snackbarHandler, so show() runs from the message queue rather
                    // than inside this call.
                    if (!snackbar.isShown())
                        snackbarHandler.sendEmptyMessage(3000);
                    // Stays true until the snackbar is dismissed, so a pause and resume in between
                    // shows it again.
                    expiredNotified = true;
                    snackbar.addCallback(new Snackbar.Callback() {
                        @Override
                        public void onDismissed(Snackbar snackbar, int event) {
                            super.onDismissed(snackbar, event);
                            expiredNotified = false;
                        }

                        @Override
                        public void onShown(Snackbar snackbar) {
                            MainSpinnerActivity activity = (MainSpinnerActivity) AccessControlFragment.this.getActivity();
                            activity.currentSnackbar = snackbar;
                            super.onShown(snackbar);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The spinner is refreshed on configuration changes such as rotation.
        filterSpinner.refreshSpinner();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        // Becoming visible starts a load. Becoming hidden during a load hides the spinner and
        // clears the flag, but the worker thread keeps running and still posts its result message.
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser)
            loadData(true);
        else if (loading && getActivity() != null)
        {
            hideLoading(new View[] {filterSpinner});
            loading = false;
        }
    }

    /**
     * The id is only stored here and is acted on in the next onResume.
     */
    public void setPendingItemId(String itemId)
    {
        pendingItemId = itemId;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.access_ctrl_tab_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem searchItem = menu.findItem(R.id.item_search);
        if (searchItem != null) {
            searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        }
        if (searchView != null) {
            // Lifts the default width cap so the expanded search view can use the full toolbar.
            searchView.setMaxWidth(Integer.MAX_VALUE);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    Logger.logDebug(LOG_TAG, "OnQueryText submit: " + query);
                    // Submitting opens the first match. searchResults is created when the search
                    // item expands, through enterSearchMode.
                    if (!searchResults.isEmpty()) {
                        openItemDetails(searchResults.get(0));
                    }
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    Logger.logDebug(LOG_TAG, "==> Searching for: \"" + newText.trim() + "\"");
                    // Each keystroke refilters the door list. Returning false leaves the rest of
                    // the handling to the SearchView.
                    searchQuery = newText.trim();
                    refreshList();
                    return false;
                }
            });
            MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem menuItem) {
                    // The loading layout is hidden so it does not cover the search results.
                    if (getLoadingLayout() != null && getLoadingLayout().isShowing()) {
                        getLoadingLayout().hide();
                    }

                    setMenuItemsVisible(menu, menuItem, false);
                    // Other menu items are hidden while searching and restored on collapse.
                    enterSearchMode();
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                    setMenuItemsVisible(menu, menuItem, true);
                    exitSearchMode();
                    return true;
                }
            });
        }
    }

    /**
     * Items without an action view are hidden in both directions, so visible = true only restores
     * items that have one. The search item itself is never touched here.
     */
    private void setMenuItemsVisible(Menu menu, MenuItem searchMenuItem, boolean visible) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getActionView() == null) {
                item.setVisible(false);
            } else if (item != searchMenuItem) {
                item.setVisible(visible);
            }
        }
    }

    /**
     * Rebuilds searchResults from doors. An empty query copies every door. Otherwise a door is
     * kept when its name contains the query, ignoring case, so "GATE" matches a door named "North
     * gate". It returns early when search mode has never created searchResults.
     */
    public void refreshList() {
        if (searchResults == null || doors == null) {
            return;
        }

        searchResults.clear();

        if (searchQuery.isEmpty()) {
            searchResults.addAll(doors);
        }
        else {
            // The query is lowered once here rather than on every pass of the loop.
            String query = searchQuery.toLowerCase();
            for (ObjectNode item : doors) {
                // Every entry of doors is cast to ObjectGroup, which holds because fetchDoors is
                // the only source of this list.
                ObjectNode.ObjectGroup gr = (ObjectNode.ObjectGroup) item;
                if (gr.doorName.toLowerCase().contains(query)) {
                    searchResults.add(gr);
                }
            }
        }

        searchAdapter.notifyDataSetChanged();
    }

    /**
     * Starts one background load for the current filter. It does nothing when the fragment is
     * detached or not added, or while another load is running. The loading flag is only cleared
     * by loadHandler or by setUserVisibleHint(false), so a load whose activity is gone before the
     * finally block leaves loading set.
     */
    private void loadData(boolean withUpdate) {

        if (getActivity() == null)
            return;

        if (!isAdded())
            return;

        if (loading)
            return;

        loading = true;
        // runOnUiThread runs the Runnable at once when called on the UI thread and posts it
        // otherwise.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideEmptyView();
                showLoading(new View[0]);
            }
        });

        (new Thread("Thread for pulling access control doors list") {
            @Override
            public void run() {
                // Stays false when filterType has no matching case, which is then reported as a
                // failure.
                boolean result = false;
                try {
                    // filterType is read when the thread runs. If setFilter changes it meanwhile,
                    // the result message still notifies whatever adapter is current by then.
                    switch (filterType) {
                        case 0:
                            result = fetchDoors();
                            break;

                        case 1:
                            result = fetchEvents(withUpdate);
                            break;

                        case 2:
                            result = fetchRequests();
                            break;

                        default:
                            break;
                    }
                } catch (Exception e) {
                    // Any exception from a fetch counts as a failed load rather than ending the
                    // thread.
                    result = false;
                } finally {
                    // Written on the worker thread before the result message is posted, so
                    // updateEmptyView sees the new value when that message is handled.
                    requestFailed = !result;
                    Activity activity = getActivity();

                    // When the activity is gone no message is posted, so loading stays true until
                    // setUserVisibleHint(false) clears it or the fragment is recreated.
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                hideLoading();
                            }
                        });

                        // Fetch methods report success as true: a good load posts 2002, a failed
                        // one 2000, which the handler treats as a load failure. Message 0 is never
                        // posted here.
                        loadHandler.sendEmptyMessage(result ? 2002 : 2000);
                    }
                }
            }
        }).start();
    }

    /**
     * Clears and refills the shared doors list on the UI thread through loadHandler, where the
     * adapter reads it. Returns false only when the server gives no page. Being offline
     * leaves the list empty and still returns true.
     */
    private boolean fetchDoors() {
        // The clear is posted to loadHandler first and the fill later, followed by the result
        // message. All three run in that order, so the notify in handleMessage sees the filled
        // list.
        setDoors(new ArrayList<ObjectNode>());
        if (ConnectionManager.isConnected()) {
            Logger.logDebug(LOG_TAG, "Fetching doors list...");

            PagedItems pi = app.getAccessControlSystems();
            if (pi == null) {
                return false;
            }

            Logger.logInfo(LOG_TAG, "Doors Loaded: " + pi.items.size());

            setDoors(pi.items);
            // In search mode the visible results are rebuilt from the new doors on the UI thread.
            if (searchMode && getActivity() != null)
                getActivity().runOnUiThread(() -> reloadList());
            // The page limit is kept as the door system count, which drives system-name visibility
            // in rows and is passed to the details screens.
            if (doorSystemsCount != pi.limit)
            {
                doorSystemsCount = pi.limit;
            }
        }
        return true;
    }

    private void reloadList() {
        refreshList();
    }

    /**
     * doors is changed only on loadHandler's thread, the same thread that notifies the adapter, so
     * the worker thread never touches this list directly.
     */
    private void setDoors(final Collection<? extends ObjectNode> items) {
        loadHandler.post(() -> {
            doors.clear();
            doors.addAll(items);
            listAdapter.notifyDataSetChanged();
        });
    }

    /**
     * Same pattern as fetchDoors for access requests. onResume() also calls it directly on the UI thread.
     */
    private boolean fetchRequests() {
        // Unlike the doors list, accessRequests is cleared and filled directly on the calling
        // thread, which is the worker thread from loadData or the UI thread from onResume.
        accessRequests.clear();
        if (ConnectionManager.isConnected()) {
            Logger.logDebug(LOG_TAG, "Fetching requests list...");
            PagedItems pi = app.getAccessControlEvents();
            if (pi == null) {
                return false;
            }

            Logger.logInfo(LOG_TAG, "Requests Loaded: " + pi.items.size());
            accessRequests.addAll(pi.items);
            // The page limit is kept as the request system count, which bindEventView uses to show
            // or hide system names.
            if (requestSystemsCount != pi.limit)
            {
                requestSystemsCount = pi.limit;
            }
        }
        return true;
    }

    /**
     * Records an expiry snackbar that is still showing so onResume() shows it again.
     */
    @Override
    public void onPause() {
        hideLoading();
        super.onPause();

        // The activity is cast to MainSpinnerActivity, whose currentSnackbar is set by the
        // snackbars' shown callbacks.
        if (((MainSpinnerActivity) getActivity()).currentSnackbar != null && ((MainSpinnerActivity) getActivity()).currentSnackbar.isShown()) {
            expiredNotified = true;
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem searchItem = menu.findItem(R.id.item_search);
        // Search is offered only on the doors list, and the filter item only on events.
        searchItem.setVisible(filterType == 0);

        final MenuItem filterItem = menu.findItem(R.id.item_filter);
        filterItem.setVisible(filterType != 0 && filterType != 2);

        // Checking whether a filter is active needs network data, so it runs on a worker thread.
        // The icon is updated on the UI thread, through the activity, as the fragment may detach first.
        if (filterType != 0) {
            final Activity activity = getActivity();
            // The activity is captured before the thread starts, so the icon update does not
            // depend on this fragment still being attached.
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean isActive = false;
                    if (ConnectionManager.isConnected()) {
                        AcEventFilter filter = AcEventFilter.getCurrent();
                        if (filter != null && !filter.getDisplayText().isEmpty()) {
                            // The filter counts as active only when it has display text and does
                            // not match the size of the full access-control state. A filter
                            // covering every item therefore keeps the plain icon.
                            isActive = !filter.matchesSize(app.loadAccessControlState().items);
                        }
                    }

                    final boolean hasActiveFilter = isActive;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            filterItem.setIcon(activity.getResources().getDrawable(hasActiveFilter ? R.drawable.ic_filter_active : R.drawable.ic_filter));
                        }
                    });
                }
            });
            t.start();
        } else {
            // When the menu is rebuilt on the doors list during a search, the action view is
            // expanded again and the saved query is put back.
            if (searchMode) {
                searchItem.expandActionView();
                searchView.setQuery(savedQuery, false);
            }
        }
    }

    /**
     * The row is looked up on a worker thread. A null id marks the "more" placeholder. It is
     * removed and the next page is requested with withUpdate false, and eventsOffset counts pages,
     * not rows. The remove runs on the UI thread, where the adapter reads the same list.
     */
    @Override
    public void onListItemClick(ListView l, View v, final int position, long id) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // The list is chosen when the thread runs, so position must still be valid for the
                // list visible at that moment.
                final ObjectNode node = (searchMode ? searchResults : visibleItems).get(position);

                if (node.id != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showLoading(new View[0]);
                            openItemDetails(node);
                        }
                    });
                } else {
                    // Placeholder row: load the next page of events
                    getActivity().runOnUiThread(() -> {
                        // A load is already running, so the click is ignored and the placeholder
                        // row stays.
                        if (loading)
                            return;
                        // The last row is the placeholder that fetchEvents appended.
                        visibleItems.remove(visibleItems.size() - 1);
                        listAdapter.notifyDataSetChanged();
                        eventsOffset++;
                        // withUpdate false keeps the loaded events and start time, so the next
                        // page is appended after the existing rows.
                        loadData(false);
                    });
                }

            }
        });
        t.start();
    }

    /**
     * Fetches fresh details by id from the application. A null result shows an error dialog naming
     * the item's system. Doors always open DoorDetailsActivity. Events open EventDetailsFragment
     * in the drawer layout or EventDetailsActivity. Requests open EventDetailFragment in the
     * drawer layout or AccessRequestDetailsActivity.
     */
    private void openItemDetails(ObjectNode node) {
        if (((MainSpinnerActivity)getActivity()).isDrawerLayoutPresent())
        {
            // In the drawer layout the drawers are closed for events and requests, and the loading
            // spinner is hidden before anything opens.
            if (filterType != 0)
                ((DrawerLayout)getActivity().findViewById(R.id.drawer_layout)).closeDrawers();
            hideLoading();
        }

        if (filterType == 0) {

            ObjectNode.ObjectGroup group = (ObjectNode.ObjectGroup) node;
            ObjectNode.ObjectGroup door = app.getAccessControlDoorDetails(group.id);
            if (door == null) {
                showErrorDialog(getString(R.string.accessControlDoorDisabledMessage, new Object[]{node.systemName}));
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putSerializable("ITEM_ID", door.id);
            bundle.putSerializable("ITEM_NAME", door.doorName);
            bundle.putSerializable("DOOR_TYPE", door.doorType);
            bundle.putSerializable("ITEM_ACCESS_CONTROL_SYSTEM", door.systemName);
            bundle.putSerializable("ITEM_ACCESS_CONTROL_SYSTEM_ID", door.systemId);
            bundle.putSerializable("DOOR_CATEGORY", door.categories);
            bundle.putSerializable("ITEM_COMMANDS", door.commands);
            // The door system count is passed for every item type, including events and requests.
            bundle.putSerializable("AccessControlSystemsCount", doorSystemsCount);

            // Camera keys are added only when the item has at least one camera with a name and an
            // id.
            putCameras(door.relatedCameras, bundle);

            // Fixed camera defaults: no size, one camera, and the first one current.
            bundle.putSerializable("CameraWidth", 0);
            bundle.putSerializable("CameraHeight", 0);
            bundle.putSerializable("CameraCount", 1);
            bundle.putSerializable("CameraCurrent", 0);
            bundle.putSerializable("InvokedFromSearch", false);

            startActivity(new Intent().putExtras(bundle).setAction(Intent.ACTION_VIEW).setClass(getActivity(), DoorDetailsActivity.class));
        }
        else {
            if (filterType == 1) {
                ObjectNode.ObjectEvent event = app.getAccessControlEventDetails(node.id);
                if (event == null) {
                    showErrorDialog(getString(R.string.accessControlEventDisabledMessage, new Object[]{node.systemName}));
                    return;
                }

                Bundle extras = new Bundle();
                extras.putSerializable("EVENT_ITEM_SOURCE", event.source);
                extras.putSerializable("EVENT_ITEM_SOURCE_ID", event.sourceId);
                extras.putSerializable("EVENT_ITEM_MESSAGE", event.message);
                extras.putSerializable("EVENT_ITEM_REASON", event.reason);
                extras.putSerializable("EVENT_ITEM_TIMESTAMP", event.timeMillis);
                extras.putSerializable("ITEM_ID", event.id);
                extras.putSerializable("ITEM_ACCESS_CONTROL_SYSTEM", event.systemName);
                extras.putSerializable("ITEM_ACCESS_CONTROL_SYSTEM_ID", event.systemId);
                extras.putSerializable("ITEM_COMMANDS", event.commands);
                extras.putSerializable("AccessControlSystemsCount", doorSystemsCount);

                putCameras(event.relatedCameras, extras);

                // Null when the event has no credential holders, so the receiver has to handle a
                // missing cardholder.
                extras.putSerializable("EVENT_ITEM_CARDHOLDER_DATA", event.credentialHolders != null ? buildCardholderData(event.credentialHolders) : null);

                if (((MainSpinnerActivity)getActivity()).isDrawerLayoutPresent())
                {
                    ((DrawerLayout)getActivity().findViewById(R.id.drawer_layout)).closeDrawers();

                    Fragment fragment = new EventDetailsFragment();
                    fragment.setArguments(extras);
                    // replace plus addToBackStack lets the back key return from the details to
                    // this list.
                    getFragmentManager().beginTransaction()
                            .replace(R.id.mainDrawerActivityContent, fragment)
                            .addToBackStack(null)
                            .commit();
                }
                else
                    startActivity(new Intent().putExtras(extras).setAction(Intent.ACTION_VIEW).setClass(getActivity(), EventDetailsActivity.class));
            }
            else {
                ObjectNode.ObjectEvent event = app.getAccessControlEventDetails(node.id);
                if (event == null) {
                    showErrorDialog(getString(R.string.accessControlEventDisabledMessage, new Object[]{node.systemName}));
                    return;
                }
                Bundle bundle = new Bundle();
                bundle.putSerializable("EVENT_ITEM_SOURCE", event.source );
                bundle.putSerializable("EVENT_ITEM_SOURCE_ID", event.sourceId );
                bundle.putSerializable("EVENT_ITEM_MESSAGE", event.message );
                bundle.putSerializable("EVENT_ITEM_REASON", event.reason );
                bundle.putSerializable("EVENT_ITEM_TIMESTAMP", event.timeMillis );
                bundle.putSerializable("ITEM_ID", event.id );
                bundle.putSerializable("ITEM_ACCESS_CONTROL_SYSTEM", event.systemName );
                bundle.putSerializable("ITEM_ACCESS_CONTROL_SYSTEM_ID", event.systemId );
                bundle.putSerializable("ITEM_COMMANDS", event.commands );
                bundle.putSerializable("AccessControlSystemsCount", doorSystemsCount);

                putCameras(event.relatedCameras, bundle);

                bundle.putSerializable("CameraWidth", 0 );
                bundle.putSerializable("CameraHeight", 0 );
                bundle.putSerializable("CameraCount", 1 );
                bundle.putSerializable("CameraCurrent", 0 );
                bundle.putSerializable("InvokedFromSearch", false );

                bundle.putSerializable("EVENT_ITEM_CARDHOLDER_DATA", event.credentialHolders != null ? buildCardholderData(event.credentialHolders) : null);

                if (((MainSpinnerActivity)getActivity()).isDrawerLayoutPresent())
                {
                    ((DrawerLayout)getActivity().findViewById(R.id.drawer_layout)).closeDrawer(Gravity.START);

                    Fragment fragment = new EventDetailFragment();
                    fragment.setArguments(bundle);
                    getFragmentManager().beginTransaction()
                            .replace(R.id.mainDrawerActivityContent, fragment)
                            .addToBackStack(null)
                            .commit();
                }
                else
                {
                    startActivity(new Intent().putExtras(bundle).setAction(Intent.ACTION_VIEW).setClass(getActivity(), AccessRequestDetailsActivity.class));
                }
            }
        }
    }

    /**
     * The first usable camera supplies the CameraName and CameraId extras, and the whole filtered
     * list goes under ITEM_CAMERAS. With no usable camera, no camera keys are written.
     */
    private void putCameras(ArrayList<ItemNode> list, Bundle extras) {
        ArrayList<ItemNode> cameras = filterCameras(list);
        if (cameras.size() > 0) {
            extras.putString("CameraName", cameras.get(0).getName());
            extras.putString("CameraId", cameras.get(0).getId().toString());
            extras.putSerializable("ITEM_CAMERAS", cameras);
        }
    }

    /**
     * A camera is kept when its name is non-null and non-empty and its id is non-null. A null list
     * gives an empty result.
     */
    private ArrayList<ItemNode> filterCameras(ArrayList<ItemNode> list) {
        ArrayList<ItemNode> res = new ArrayList<>();
        if (list != null) {
            for (int i = 0; i < list.size(); ++i) {
                ItemNode cameraItem = list.get(i);
                if (cameraItem.getName() != null && !cameraItem.getName().isEmpty() && cameraItem.getId() != null) {
                    res.add(cameraItem);
                }
            }
        }
        return res;
    }

    /**
     * Walks every child of the holder item. name and pictureData are overwritten on each pass, so
     * the last child's values win. Roles accumulate across all children, joined by ", ", so roles
     * A and B followed by role C become "A, B, C". properties is taken from the last child that
     * has any.
     */
    private CardholderData buildCardholderData(ItemNode item) {
        CardholderData cardholderData = new CardholderData();
        List<ItemNode> children = item.getChildren();
        if (children != null && children.size() > 0) {
            for (ItemNode child : children) {
                cardholderData.name = child.getProperty("AccessControlCredentialHolderName");
                cardholderData.pictureData = child.getProperty("AccessControlCredentialHolderPictureData");
                List<ItemNode> subItems = child.getChildren();

                if (subItems != null && subItems.size() > 0) {

                    List<ItemNode> roles = app.findChildrenByName(subItems, CardholderData.rolesKey);
                    if (roles != null && roles.size() > 0) {
                        for (ItemNode itemRole : roles) {
                            if (!cardholderData.roles.isEmpty())
                                cardholderData.roles += ", ";
                            cardholderData.roles += itemRole.getName();
                        }
                    }

                    List<ItemNode> properties = app.findChildrenByName(subItems, CardholderData.propertiesKey);
                    if (properties != null && properties.size() > 0) {
                        cardholderData.properties = (ArrayList<ItemNode>) properties;
                    }
                }
            }
        }
        return cardholderData;
    }

    /**
     * Also built without a Looper, so show() runs when the 3000 message is handled on that
     * thread's queue. Other messages only reach the base handler.
     */
    private Handler snackbarHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            if (msg.what == 3000 && snackbar != null)
                snackbar.show();
            super.handleMessage(msg);
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The filter item hides any loading overlay before opening the dialog.
        if(itemId == R.id.item_filter) {
            if (getLoadingLayout() != null) {
                if (getLoadingLayout().isShowing()) {
                    getLoadingLayout().hide();
                }
            }
            showFilterDialog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Any earlier dialog with the same tag is removed so only one is shown. Request code 10 on the
     * target fragment routes the dialog's result to onActivityResult.
     */
    private void showFilterDialog() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("filters_dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack((String) null);

        DialogFragment newFragment = EventsFilterDialogFragment.newInstance();
        newFragment.setTargetFragment(this, 10);
        newFragment.show(ft, "filters_dialog");
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // -1 is Activity.RESULT_OK. The menu is rebuilt so the filter icon is recomputed, and the
        // list reloads with the new filter.
        if (requestCode == 10 && resultCode == -1) {
            getActivity().invalidateOptionsMenu();
            loadData(true);
        }
    }

    private boolean fetchEvents(boolean withUpdate) {
        // A full reload starts a new query window from page 0. withUpdate false appends to what is
        // already loaded.
        if (withUpdate) {
            eventsStartTime = 0;
            eventsOffset = 0;
            events.clear();
        }

        if (ConnectionManager.isConnected()) {
            Logger.logDebug(LOG_TAG, "Fetching access ctrl events...");
            if (eventsStartTime == 0) {
                // getTimeInMillis gives epoch milliseconds whatever the zone. The window starts
                // when the first page is requested.
                eventsStartTime = GregorianCalendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis();
            }

            if (eventFilter == null)
                eventFilter = app.loadAccessControlState();

            AcEventFilter filter = AcEventFilter.getCurrent();
            // A current filter is applied against the cached state items. With no current filter
            // the query goes ahead with a null filter, unless the state is missing or
            // requestFailed still marks the previous load as failed.
            if (filter != null && eventFilter != null) {
                filter.apply(getActivity(), eventFilter.items);
            } else if (eventFilter == null || requestFailed) {
                return false;
            }

            // Pages hold 30 events. eventsOffset is the page index, not a row count.
            PagedItems pi = app.queryAccessControlEvents(eventsStartTime, eventsOffset, 30, filter);
            if (pi == null) {
                return false;
            }

            Logger.logInfo(LOG_TAG, "Events Loaded: " + pi.items.size());
            events.addAll(pi.items);
            // A placeholder row is added while fewer events are loaded than pi.offset. With
            // pi.offset 75 and two pages of 30 loaded, 60 < 75, so the load-more row is appended.
            if (events.size() < pi.offset) {
                // Empty event acts as the "load more" row
                ObjectNode.ObjectEvent loadMoreEvents = new ObjectNode.ObjectEvent();
                events.add(loadMoreEvents);
            }

            // The page limit is kept as the event system count, which decides whether event rows
            // show system names.
            if (eventSystemsCount != pi.limit)
            {
                eventSystemsCount = pi.limit;
            }
        }
        return true;
    }

    /**
     * The menu is invalidated so search and filter items follow the new type. An unknown index
     * keeps the previous visibleItems. A fresh adapter is then bound to the chosen list, and the
     * load is started before that adapter exists.
     */
    private void setFilter(int index) {
        filterType = index;
        getActivity().invalidateOptionsMenu();
        switch (index) {
            case 0:
                visibleItems = doors;
                break;

            case 1:
                visibleItems = events;
                break;

            case 2:
                visibleItems = accessRequests;
                break;

            default:
                break;
        }

        loadData(true);

        filterSpinner.setSelection(index);
        // A new adapter per filter means loadHandler always notifies the adapter of the list on
        // screen.
        listAdapter = new ItemAdapter(getActivity(), visibleItems);
        setListAdapter(listAdapter);
    }

    private AdapterView.OnItemSelectedListener filterSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            setFilter(position);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * Resource 0 is enough because getView builds every row itself. A null item or a null id gives
     * the load-more row. Types 1 and 2 use the event row, and every other type uses the door row.
     */
    public class ItemAdapter extends ArrayAdapter<ObjectNode> {

        public ItemAdapter(Context context, List<ObjectNode> items) {
            super(context, 0, items);

            this.context = context;
        }

        private Context context = null;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ObjectNode node = getItem(position);
            if (node == null || node.id == null) {
                LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // The load-more row is inflated fresh on every call and convertView is not reused.
                return mInflater.inflate(R.layout.recording_button_row, null);
            }

            return (filterType == 1 || filterType == 2) ?
                    bindEventView(position, convertView, parent):
                    bindDoorView(position, convertView, parent);
        }


        private View bindEventView(int position, View convertView, ViewGroup parent) {
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final ObjectNode.ObjectEvent group = (ObjectNode.ObjectEvent) getItem(position);
            // A recycled view is reused only if it is an event row, since door rows and load-more
            // rows go through the same recycling.
            if (convertView == null || convertView.findViewById(R.id.event_message) == null)
                convertView = mInflater.inflate(R.layout.access_events_list_row, null);

            TextView textMessage = (TextView)convertView.findViewById(R.id.event_message);
            TextView textSource = (TextView)convertView.findViewById(R.id.event_source);
            TextView textDate = (TextView)convertView.findViewById(R.id.event_date);
            TextView textTime = (TextView)convertView.findViewById(R.id.event_time);
            TextView systemNameText = (TextView) convertView.findViewById(R.id.system_name);

            textMessage.setText(group.message);
            textSource.setText(group.source);
            if(systemNameText != null) {
                // The system name is shown only when the current type spans more than one system
                // and the item has a name.
                if (filterType == 1) {
                    if (eventSystemsCount > 1 && group.systemName != null) {
                        systemNameText.setVisibility(View.VISIBLE);
                        systemNameText.setText(group.systemName);
                    } else {
                        systemNameText.setVisibility(View.GONE);
                    }
                } else if (filterType == 2) {
                    if (requestSystemsCount > 1 && group.systemName != null) {
                        systemNameText.setVisibility(View.VISIBLE);
                        systemNameText.setText(group.systemName);
                    } else {
                        systemNameText.setVisibility(View.GONE);
                    }
                }
            }
            textDate.setText(group.getDateText());
            textTime.setText(group.getTimeText());
            return convertView;
        }

        private View bindDoorView(int position, View convertView, ViewGroup parent) {
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final ObjectNode.ObjectGroup group = (ObjectNode.ObjectGroup) getItem(position);
            // A recycled view is reused only if it is a door row.
            if (convertView == null ||
                    convertView.findViewById(R.id.door_name) == null)
                convertView = mInflater.inflate(R.layout.access_doors_list_row, null);

            TextView textView = (TextView)convertView.findViewById(R.id.door_name);
            TextView systemNameText = (TextView)convertView.findViewById(R.id.door_system);

            textView.setText(group.doorName);
            systemNameText.setText(group.systemName);
            // Only a count of exactly 1 hides the system name, so a count of 0 before any load
            // still shows it.
            systemNameText.setVisibility(doorSystemsCount == 1 ? View.GONE : View.VISIBLE);
            return convertView;
        }
    }

    /**
     * Chooses the empty-list text. After a failed load it shows the "no items" message for the
     * type with a swipe hint. When connected with requestFailed set, the text is left empty and
     * the retry view is shown. When connected otherwise, it shows the type's empty text with the
     * hint. When offline, it shows the no-connection text.
     */
    protected void updateEmptyView() {
        if (getView() == null)
            return;
        StringBuilder sb = new StringBuilder();

        if (loadFailed){
            switch (filterType) {
                case 0:
                    sb.append(getString(R.string.error_no_doors));
                    break;
                case 1:
                    sb.append(getString(R.string.error_no_events));
                    break;
                case 2:
                    sb.append(getString(R.string.error_no_access_request));
                    break;
                default:
                    break;
            }
            sb.append("\n");
            sb.append(getString(R.string.swipe_to_refresh));
        } else {
            if (ConnectionManager.isConnected()) {
                if (requestFailed) {
                    sb.append("");
                    loadingFailedView.setVisibility(View.VISIBLE);
                } else {
                    switch (filterType) {
                        case 0:
                            sb.append(getString(R.string.error_text_doors));
                            break;
                        case 1:
                            sb.append(getString(R.string.error_text_events));
                            break;
                        case 2:
                            sb.append(getString(R.string.error_text_access_requests));
                            break;
                        default:
                            break;
                    }
                    sb.append("\n");
                    sb.append(getString(R.string.swipe_to_refresh));
                }
            } else {
                sb.append(getString(R.string.error_text_NoConnection));
            }
        }
        emptyText.setText(sb);
        getView().setBackgroundResource(R.drawable.tiled_background);
    }

    private void hideEmptyView() {
        // Returns before the view exists, because loadingFailedView and emptyText are only found
        // in onCreateView.
        if (getView() == null)
            return;
        loadingFailedView.setVisibility(View.GONE);
        emptyText.setText("");
    }

    /**
     * Repeated calls do nothing. It hides the action button, the spinner and the divider, then
     * shows a new copy of doors through its own adapter so the filtering never changes doors
     * itself.
     */
    public void enterSearchMode() {
        if (searchMode) {
            return;
        }

        Logger.logDebug(LOG_TAG, "entering search mode");
        searchMode = true;

        if (actionButton != null) {
            actionButton.setVisibility(View.INVISIBLE);
        }

        filterSpinner.setVisibility(View.GONE);
        getView().findViewById(R.id.divider).setVisibility(View.GONE);

        searchResults = new ArrayList<>();
        searchResults.addAll(doors);

        searchAdapter = new ItemAdapter(getActivity(), searchResults);
        setListAdapter(searchAdapter);
        getListView().setNestedScrollingEnabled(false);
    }

    /**
     * Restores listAdapter, which still wraps visibleItems. Nested scrolling is turned back on
     * only when there is no drawer layout.
     */
    public void exitSearchMode() {
        if (!searchMode) {
            return;
        }

        Logger.logDebug(LOG_TAG, "exiting search mode");
        searchMode = false;

        setListAdapter(listAdapter);
        setHasOptionsMenu(true);

        if (actionButton != null) {
            actionButton.setVisibility(View.VISIBLE);
        }

        filterSpinner.setVisibility(View.VISIBLE);
        getView().findViewById(R.id.divider).setVisibility(View.VISIBLE);
        if (!((MainSpinnerActivity) getActivity()).isDrawerLayoutPresent())
            getListView().setNestedScrollingEnabled(true);
    }

    /**
     * Posted to the UI thread. The positive button starts a full reload. The button color is set
     * in onShow because AlertDialog.getButton returns null before the dialog is shown.
     */
    public void showErrorDialog(final String message) {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();
                AlertDialog.Builder builder = DialogHelper.createAlertBuilder(getActivity(), -1);
                builder.setMessage(message);
                builder.setPositiveButton(R.string.dlgSetBtn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        loadData(true);
                    }
                });
                final AlertDialog dialog = builder.create();
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInner) {
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorAccent));
                    }
                });
                dialog.show();
            }
        });
    }
}
