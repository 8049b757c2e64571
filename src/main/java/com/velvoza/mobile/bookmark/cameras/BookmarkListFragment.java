/*
 * Shows a paged list of bookmarks with swipe-to-delete rows, a mine/all selector and a filter.
 * Each page of up to 30 items is loaded on a background thread through BookmarkRepository and
 * posted to resultHandler on the main thread. The reply carries a generation number, so output
 * from a superseded load is ignored; accepted pages are appended to the list the adapter renders.
 * Loads start when the page becomes visible, on pull-to-refresh, on a selector change, on a result
 * with request code 10 and RESULT_OK, and when the trailing load-more row is tapped. After each
 * page, thumbnails for the visible rows are requested from ThumbnailLoader, and thumbnailPositions
 * maps each request back to the row it fills. Filter fields are reread from the repository on
 * resume and shape both the query and the filter icon.
 */
package com.velvoza.mobile.bookmark.cameras;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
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
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velvoza.mipsdkmobile.Logger;
import com.velvoza.mobile.ConnectionManager;
import com.velvoza.mipsdkmobile.communication.ConnectivityStateReceiver;
import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.ThumbnailLoader;
import com.velvoza.mobile.bookmark.BookmarkFilterItem;
import com.velvoza.mobile.bookmark.BookmarkItem;
import com.velvoza.mobile.bookmark.BookmarkRepository;
import com.velvoza.mobile.bookmark.activity.BookmarkDetailsActivity;
import com.velvoza.mobile.callbacks.StringCallback;
import com.velvoza.mobile.navigation.ScreenLayoutKt;
import com.velvoza.mobile.navigation.ViewNavigatorKt;
import com.velvoza.mobile.ux.BaseFragment;
import com.velvoza.mobile.ux.ContainerFragment;
import com.velvoza.mobile.ux.FilterSpinner;
import com.velvoza.mobile.ux.LoadingLayout;
import com.velvoza.mobile.ux.MainSpinnerActivity;
import com.velvoza.mobile.ux.SwipeTouchListener;
import com.velvoza.mobile.ux.DialogHelper;
import com.velvoza.mobile.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

@SuppressLint("ValidFragment")
public class BookmarkListFragment extends BaseFragment implements ThumbnailLoader.ThumbnailListener, SwipeTouchListener.SwipeListener {

    private static final String TAG = "d";
    private MainApplication mainApplication;
    private BookmarkAdapter bookmarkAdapter;
    private ThumbnailLoader thumbnailLoader;
    /**
     * Keeps one load running at a time. It is set just before the worker thread starts and cleared
     * when resultHandler handles the reply. It is also cleared when the page is hidden or the
     * selector moves to a new entry, which lets a new load start while the old thread still runs.
     */
    private volatile boolean loadInProgress;
    /**
     * Incremented for every started load and sent back as arg1. Suppose generation 3 was abandoned
     * and generation 4 then started: a late reply tagged 3 no longer matches and is dropped.
     */
    private int loadGeneration = 0;
    private Parcelable savedListState = null;
    /**
     * The adapter is built on this same list, not a copy. Adding or removing here, followed by
     * notifyDataSetChanged, is what changes the screen. A trailing item without an id is the
     * load-more row.
     */
    private List<BookmarkItem> bookmarks = new ArrayList<>();
    /**
     * Maps a thumbnail request id to the list position it was requested for. Entries are removed
     * when the thumbnail arrives or fails, and the whole map is cleared when a first-page load
     * starts.
     */
    private Map<Long, Integer> thumbnailPositions = new HashMap<>();
    private SwipeRefreshLayout swipeRefresh = null;
    /**
     * Checked by applySelection when it runs. onItemSelected resets it to false right after
     * posting, so a true value only matters for a selection already posted when an activity result
     * arrives.
     */
    private boolean skipNextSelection;
    private boolean refreshRequested = false;
    private MenuItem filterMenuItem = null;
    private TextView emptyText = null;
    /**
     * True when selector position 0 is chosen; it is passed to the repository query.
     */
    private boolean mineOnly = false;
    private BookmarkRepository bookmarkRepository;
    /**
     * Tells showEmptyMessage whether the last page came back empty (true) or as null (false), and
     * this picks the wording.
     */
    private boolean endOfList = false;
    /**
     * -1 means no bound. loadBookmarks passes -1 to the query as null, and hasActiveFilter treats
     * any other value as an active filter.
     */
    private long startTime = -1;
    private long endTime = -1;
    private String filterId;
    private String filterText = "";
    private StringCallback callbacks;
    /**
     * Read once when the class is initialized, then used by formatDate and formatTime.
     */
    private static TimeZone defaultTimeZone = TimeZone.getDefault();
    /**
     * Static, so it is shared by every instance of this fragment. After a bookmark opens it stays
     * set for 500 ms, so a second tap in that window is ignored. onResume clears it.
     */
    private static boolean itemClickLocked = false;
    /**
     * Position of the one row whose delete panel is open, or -1. The adapter reads it on every
     * bind, so a recycled row shows the panel only at this position.
     */
    private int selectedPosition = -1;
    private FilterSpinner filterSpinner;
    /**
     * Starts at 1, so the selector begins on an entry where mineOnly is false.
     */
    private int spinnerPosition = 1;

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // Each time the page becomes visible, the list is reloaded from the first page with the
        // current time bounds.
        if (isPageVisible()) {
            if (getActivity() != null && ScreenLayoutKt.isTablet(getActivity())) {
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            }
            loadBookmarks(null, startTime, endTime);
        } else {
            if (getActivity() != null && ScreenLayoutKt.isTablet(getActivity())) {
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
            // The flag is cleared, or the next loadBookmarks call would return early forever.
            if (loadInProgress) {
                loadInProgress = false;
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement StringCallback, or this cast throws ClassCastException.
        // showMessage sends text through it until onDetach clears it.
        callbacks = (StringCallback) context;
        mainApplication = (MainApplication) getActivity().getApplication();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment receives onThumbnail and onThumbnailFailed from this loader for every
        // request made in updateThumbnails.
        thumbnailLoader = new ThumbnailLoader(getActivity());
        thumbnailLoader.addListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.bookmark_list_layout, container, false);
        bookmarkRepository = new BookmarkRepository(getActivity());
        setLoadingLayout((LoadingLayout) root.findViewById(R.id.loading));
        filterSpinner = root.findViewById(R.id.bookmarks_type_selector);
        // The selector entries come from my_bookmarks_selector; position 0 sets mineOnly in
        // applySelection.
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_text_view, getResources().getStringArray(R.array.my_bookmarks_selector));
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_drop_down_view);
        // Restores the entry held in spinnerPosition, so a recreated view keeps the last mine/all
        // choice.
        filterSpinner.setLastSelectedTypePosition(spinnerPosition);
        filterSpinner.setUpAdapter(itemSelectedListener, spinnerAdapter);
        swipeRefresh = root.findViewById(R.id.bookmarks_refresh_layout);
        if (swipeRefresh != null) {
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    Logger.logDebug(TAG, "Refresh bookmarks...");
                    // Marks the load as user-started, so resultHandler also stops the refresh
                    // indicator when the page arrives.
                    refreshRequested = true;
                    loadBookmarks(null, startTime, endTime);
                    // The pull indicator is hidden at once. When connected, loadBookmarks shows
                    // the loading layout as progress instead.
                    swipeRefresh.setRefreshing(false);
                    clearEmptyText();
                }
            });
        }

        ListView list = root.findViewById(android.R.id.list);
        // The touch listener reports swipes back through canDismiss and onDismiss. It is also
        // attached to each row's undo button.
        final SwipeTouchListener touchListener = new SwipeTouchListener(list, this, swipeRefresh);
        list.setOnTouchListener(touchListener);
        // The adapter wraps the bookmarks field itself, so changes made to that list elsewhere
        // reach the screen after notifyDataSetChanged.
        bookmarkAdapter = new BookmarkAdapter(getActivity(), R.id.title, bookmarks, touchListener);
        return root;
    }

    private AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // While the page is hidden, a selection neither updates spinnerPosition nor loads.
            if (!isPageVisible())
                return;
            if (getLoadingLayout() != null && getLoadingLayout().isShowing()) {
                // If a load is still showing progress, refreshList hides it before the new
                // selection is applied.
                refreshList();
                // A running load is dropped only when the selection really changed, so
                // re-selecting the same entry keeps its load.
                if (spinnerPosition != position) {
                    loadInProgress = false;
                }
            }
            spinnerPosition = position;
            Handler handler = new Handler();
            // Posted with no delay, so applySelection runs after this callback returns, on a later
            // pass of the main looper. skipNextSelection is reset before that run.
            handler.postDelayed(() -> applySelection(position), 0);
            skipNextSelection = false;
        }

        private void applySelection(int position) {
            // Shows the loading layout and clears the empty text before any load is decided.
            resetRows();
            // Position 0 queries only the user's own bookmarks; every other position queries all
            // of them.
            mineOnly = position == 0;

            // The load still passes through the loadInProgress check. If a running load was not
            // dropped above, loadBookmarks returns without loading.
            if (isPageVisible() && !skipNextSelection) {
                loadBookmarks(null, startTime, endTime);
            }
        }

        public void onNothingSelected(AdapterView adapterView) {
            getLoadingLayout().isShowing();
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MainSpinnerActivity activity = (MainSpinnerActivity) getActivity();
        // Rebuilding the menu runs onPrepareOptionsMenu, which sets the filter icon for the
        // current filter.
        activity.invalidateOptionsMenu();
        activity.setToolbarMode(MainSpinnerActivity.ToolbarMode.DEFAULT);
        View emptyText1 = view.findViewById(R.id.empty_text);
        // The ListView shows empty_text only while the adapter has no rows. Text set by
        // showEmptyMessage is therefore hidden whenever any row is listed.
        getListView().setEmptyView(emptyText1);
        setListAdapter(bookmarkAdapter);
        emptyText = view.findViewById(R.id.empty_text);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        filterMenuItem = menu.findItem(R.id.item_filter);
        updateFilterIcon();
    }

    private void updateFilterIcon() {
        // Only the visible page updates the icon. filterMenuItem comes from onPrepareOptionsMenu,
        // the only caller.
        if (isPageVisible())
            filterMenuItem.setIcon(getResources().getDrawable(hasActiveFilter() ? R.drawable.ic_filter_active : R.drawable.ic_filter));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_bookmarks, menu);
        setupSlidingButton();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Set for every result, before any reload this method starts.
        skipNextSelection = true;
        // Request code 10 with RESULT_OK rereads the stored filter and reloads from the first
        // page.
        if (requestCode == 10 && resultCode == Activity.RESULT_OK) {
            loadFilterState();
            loadBookmarks(null, startTime, endTime);
        } else if (requestCode == 120) {
            // Request code 120 is the one openBookmark uses for BookmarkDetailsActivity. Result
            // 112 shows the delete success text, 113 the request-failed text, and any other result
            // shows nothing.
            if (resultCode == 112) {
                showMessage(getString(R.string.bookmark_delete_success_message));
            } else if (resultCode == 113) {
                showMessage(getString(R.string.bookmark_get_request_failed));
            }
        }
    }

    private void loadFilterState() {
        // Copies the stored filter into the fields that loadBookmarks and hasActiveFilter read.
        BookmarkFilterItem filterState = bookmarkRepository.getBookmarkFilter();
        startTime = filterState.getStartTime();
        endTime = filterState.getEndTime();
        filterId = filterState.getCameras();
        filterText = filterState.getKeyword();
    }

    private boolean hasActiveFilter() {
        // Any one of three conditions makes the filter active: a nonempty camera string, either
        // time bound other than -1, or a nonempty keyword. For example, startTime -1 with endTime
        // 5000 and no keyword is still active because of endTime.
        if (filterId != null && !filterId.isEmpty())
            return true;

        if (startTime != -1 || endTime != -1)
            return true;

        return !(filterText == null || filterText.isEmpty());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears a lock that may still be set if the fragment paused within 500 ms of a tap.
        itemClickLocked = false;
        // resultHandler is registered with both sources here and removed in onPause, so it
        // receives their messages only between resume and pause.
        ConnectionManager.addHandler(resultHandler);
        ConnectivityStateReceiver.addHandler(resultHandler);
        // Reread on every resume, so the icon and the next query use the stored values.
        loadFilterState();

        stateManager.attach(getActivity());
        // Online, the activity keeps the session alive; offline, the server list is shown again.
        if (stateManager.isOnline())
            ((MainSpinnerActivity) getActivity()).startConnectionSession();
        else
            stateManager.goToServerList();
    }

    @Override
    public void onPause() {
        // Hides the loading layout when leaving. A load still in flight reaches resultHandler
        // anyway, through the handler reference its thread captured.
        refreshList();
        ConnectionManager.removeHandler(resultHandler);
        ConnectivityStateReceiver.removeHandler(resultHandler);
        stateManager.detach();
        super.onPause();
        Bundle temp = new Bundle();
        onSaveInstanceState(temp);
        ((MainSpinnerActivity) getActivity()).stopConnectionSession();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.item_filter:
                // A running load's progress is hidden before the filter dialog opens.
                if (getLoadingLayout() != null && getLoadingLayout().isShowing()) {
                    refreshList();
                }

                openFilterDialog();

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void openFilterDialog() {
        // Needs a parent fragment; the filter opens with the parent's child fragment manager.
        ViewNavigatorKt.openBookmarkFilter(getParentFragment().getChildFragmentManager(), getActivity());
    }

    protected void showEmptyMessage() {
        // With no view there is nothing to update, including emptyText.
        if (getView() == null) return;

        StringBuilder errMsg = new StringBuilder();
        // An empty page gives the filtered or unfiltered not-found text plus the swipe hint. A
        // null page while connected gives the retrieval error plus the hint. Otherwise the
        // no-connection text is used. refreshList also calls this with whatever endOfList
        // currently holds.
        if (endOfList) {
            if (hasActiveFilter()) {
                errMsg.append(getString(R.string.bookmark_no_filtered_found));
            } else {
                errMsg.append(getString(R.string.error_unable_to_load_bookmarks));
            }
            errMsg.append("\n");
            errMsg.append(getString(R.string.swipe_to_refresh));
        } else if (ConnectionManager.isConnected()) {
            errMsg.append(getString(R.string.error_retrieving_bookmarks));
            errMsg.append("\n");
            errMsg.append(getString(R.string.swipe_to_refresh));
        } else {
            errMsg.append(getString(R.string.error_text_NoConnection));
        }

        emptyText.setText(errMsg);

        getView().setBackgroundResource(R.drawable.tiled_background);
    }

    private void clearEmptyText() {
        if (getView() == null) return;

        emptyText.setText("");
    }

    /**
     * Main-thread handler created with the fragment. It is also registered with ConnectionManager
     * and ConnectivityStateReceiver, but only messages with what 100 and the current generation
     * are acted on.
     */
    private Handler resultHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 100 && msg.arg1 == loadGeneration) {
                refreshList();

                @SuppressWarnings("unchecked")
                List<BookmarkItem> aBookmarks = (List<BookmarkItem>) msg.obj;
                if (aBookmarks != null) {
                    // Pages are appended. A full page of 30, the size loadBookmarks asks for, gets
                    // a load-more row after it; a shorter page gets none, so no further load can
                    // be started from the list.
                    bookmarks.addAll(aBookmarks);
                    if (aBookmarks.size() >= 30) { // placeholder row that loads more bookmarks when clicked
                        BookmarkItem fakeRecord = new BookmarkItem();
                        bookmarks.add(fakeRecord);
                    }
                }

                // Null comes from a query that returned nothing usable, and empty means no match.
                // Both set the empty text, which is only seen when the list has no rows.
                if (aBookmarks == null) {
                    endOfList = false;
                    showEmptyMessage();
                } else if (aBookmarks.size() == 0) {
                    endOfList = true;
                    showEmptyMessage();
                }

                // Only a swipe refresh sets refreshRequested, so the indicator is touched only for
                // those loads.
                if (refreshRequested) {
                    if (swipeRefresh != null) {
                        swipeRefresh.setRefreshing(false);
                    }
                    refreshRequested = false;
                }

                bookmarkAdapter.notifyDataSetChanged();
                // Cleared after the data is applied, which lets the next loadBookmarks call
                // proceed.
                loadInProgress = false;

                // getListView throws IllegalStateException when the list content is not ready. The
                // catch leaves list null, so no scroll listener is added.
                ListView list = null;
                try {
                    list = getListView();
                } catch (IllegalStateException e) {
                    // Nothing to do, list view will be null
                }
                if (list != null) {
                    addOnScrollListener(scrollListener);
                }

                if (aBookmarks != null) {
                    // The delay lets the ListView lay out the new rows before updateThumbnails
                    // reads the visible range. A null page requests nothing.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateThumbnails();
                        }
                    }, 200);
                }
            }
        }
    };

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        filterSpinner.refreshSpinner();
        updateThumbnails();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Rows with an id open their bookmark; a row without one is the load-more row.
        BookmarkItem item = bookmarks.get(position);
        if (item.getId() != null) {
            // While locked, further taps on bookmark rows do nothing; the lock lifts after 500 ms.
            if (!itemClickLocked) {
                openBookmark(item);
                itemClickLocked = true;
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        itemClickLocked = false;
                    }
                }, 500);
            }
        } else if (!loadInProgress && ConnectionManager.isConnected()) {
            // With 30 bookmarks plus the load-more row, size is 31. Index 29, the last real
            // bookmark, supplies the before id, then index 30, the load-more row, is removed.
            // resultHandler appends the next page. The tap is ignored while loading or offline.
            loadBookmarks(bookmarks.get(bookmarks.size() - 2).getId(), startTime, endTime); // load more data
            bookmarks.remove(bookmarks.size() - 1);
            bookmarkAdapter.notifyDataSetChanged();
        }
    }

    public void loadBookmarks(final String before, final long startTime, final long endTime) {

        // A call during a running load is dropped, not queued.
        if (loadInProgress) {
            return;
        }

        // A null before means a fresh first page, so the list and pending thumbnail positions are
        // cleared. With a before id, the existing rows stay and the next page is appended to them.
        if (before == null) {
            if (bookmarks != null) {
                bookmarks.clear();
            }
            thumbnailPositions.clear();
        }

        // No delete panel stays open across a load, since row positions can change.
        selectedPosition = -1;

        if (bookmarkAdapter != null) {
            bookmarkAdapter.notifyDataSetChanged();
        }
        // When detached, the list is still cleared but no load starts.
        if (getActivity() == null) {
            return;
        }

        getActivity().invalidateOptionsMenu();

        // Offline, nothing starts: loadInProgress stays false, and a first-page call leaves the
        // list empty without setting any message here.
        if (ConnectionManager.isConnected()) {

            loadInProgress = true;
            resetRows();

            final Handler handler = resultHandler;
            // The worker captures this generation; any later load makes its reply stale.
            final int generation = ++loadGeneration;

            Thread loadThread = new Thread("Thread for pulling bookmarks") {
                public void run() {
                    // Bounds of -1 and an empty keyword become null query arguments.
                    Long mStartTime = startTime != -1 ? startTime : null;
                    Long mEndTime = endTime != -1 ? endTime : null;
                    // filterText, mineOnly and filterId are read from fields when the thread runs,
                    // not when loadBookmarks was called; the time bounds come from the parameters.
                    String text = filterText != null && !filterText.isEmpty() ? filterText : null;
                    // Requests a page of 30 that continues from before when it is given.
                    List<BookmarkItem> aBookmarks = bookmarkRepository.getBookmarks(before, 30, mStartTime, mEndTime, mineOnly, filterId, text);

                    Message message = new Message();
                    message.what = 100;
                    message.arg1 = generation;
                    // A null result leaves obj null, which resultHandler handles as a failed page.
                    if (aBookmarks != null) {
                        message.obj = aBookmarks;
                    }

                    // Sent through the captured handler, so the reply is delivered even after
                    // onPause has unregistered resultHandler from the connection sources.
                    handler.sendMessage(message);

                }
            };

            loadThread.start();
        }
    }

    private void showMessage(String message) {
        // After onDetach clears callbacks, messages are dropped.
        if (callbacks != null) {
            callbacks.accept(message);
        }
    }

    public void openBookmark(BookmarkItem item) {

        if (getActivity() != null) {
            DrawerLayout drawer = getActivity().findViewById(R.id.drawer_layout);
            // Without a drawer layout, the details open as an activity with request code 120,
            // whose delete outcome onActivityResult reports. With a drawer, the details fragment
            // replaces the main content and goes on the back stack, so Back returns to this list.
            if (drawer == null) {
                startActivityForResult(new Intent().putExtra("BookmarkId", item.getId()).setAction(Intent.ACTION_VIEW).
                                setClass(getActivity(), BookmarkDetailsActivity.class),
                        120);
            } else {
                drawer.closeDrawers();
                Bundle args = new Bundle();
                args.putString("BookmarkId", item.getId());
                Fragment bookmarkDetailsFragment = new BookmarkDetailsFragment();
                bookmarkDetailsFragment.setArguments(args);
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.mainDrawerActivityContent, bookmarkDetailsFragment)
                        .addToBackStack(null)
                        .commit();
            }
        }
    }

    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Thumbnails are requested when scrolling stops, for the rows now on screen.
            if (scrollState == SCROLL_STATE_IDLE) {
                updateThumbnails();
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            // Pull-to-refresh is enabled only when the first row sits at the very top, or when the
            // list has no child views. Otherwise a downward drag scrolls the list.
            if ((view != null) && (view.getChildCount() > 0)) {
                if ((firstVisibleItem == 0 && view.getChildAt(0).getTop() == 0)) {
                    swipeRefresh.setEnabled(true);
                } else {
                    swipeRefresh.setEnabled(false);
                }
            } else {
                swipeRefresh.setEnabled(true);
            }
        }
    };

    private void updateThumbnails() {
        if (getView() == null || getListView() == null) return;

        Logger.logDebug(TAG, "===> updateThumbnails");
        int firstPosition = getListView().getFirstVisiblePosition();
        // The range runs one past the last visible position: visible rows 3 to 9 request 3 through
        // 10, and the loop stops at the list size.
        int lastPosition = getListView().getLastVisiblePosition() + 1;
        for (int position = firstPosition; position <= lastPosition; position++) {
            if (position >= bookmarks.size()) {
                break;
            }
            BookmarkItem item = bookmarks.get(position);
            // No request is made for rows without an id, with the fixed id compared here, or
            // without a camera. For that fixed id, the adapter shows a bundled bitmap instead.
            if (item.getId() != null && !item.getId().equals("00000000-0000-0000-0000-000000000000") && item.getCameraId() != null) {
                Long requestId = thumbnailLoader.requestThumbnail(item.getCameraId(), item.getTime());
                Logger.logDebug(TAG, "Requesting thumbnail id:" + requestId + ", time: " + item.getTime() + ", cameraId: " + item.getCameraId());
                // Repeated calls request the same position again under a new id; every id maps to
                // its own position.
                thumbnailPositions.put(requestId, position);
            }
        }

        Logger.logDebug(TAG, "===- updateThumbnails");
    }

    @Override
    public void onThumbnail(long id, Bitmap thumbnail) {
        if (getView() == null) {
            return;
        }

        // An unknown id gives -1 and changes no row; this happens when the request was already
        // handled or cleared by a first-page load.
        int position = positionOf(id);
        if (position >= 0) {
            Logger.logDebug(TAG, "Received thumbnail id:" + id + ", position: " + position);
            // Converts a list position to a child index: position 12 with first visible 10 gives
            // child 2. A row scrolled off screen yields null and the bitmap is dropped.
            int offset = position - getListView().getFirstVisiblePosition();
            View row = getListView().getChildAt(offset);
            if (row != null) {
                ImageView iconView = row.findViewById(R.id.list_icon);
                iconView.setVisibility(View.VISIBLE);
                iconView.setBackgroundColor(0);
                iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                iconView.setImageBitmap(thumbnail);
                View progressView = row.findViewById(R.id.thumbnail_loading_indicator);
                progressView.setVisibility(View.GONE);
            }
        }
        // Removed in every case, so the map holds only pending requests.
        thumbnailPositions.remove(id);
    }

    private int positionOf(long thumbnailId) {
        if (thumbnailPositions.containsKey(thumbnailId)) {
            return thumbnailPositions.get(thumbnailId);
        } else {
            return -1;
        }
    }

    @Override
    public void onThumbnailFailed(long id) {
        if (getView() == null) {
            return;
        }

        int position = positionOf(id);
        if (position >= 0) {
            Logger.logDebug(TAG, "Failed to get thumbnail id:" + id + ", position: " + position);
            // Same lookup as onThumbnail. On failure the row keeps the camera icon set in getView,
            // made visible, and the loading indicator is hidden.
            int offset = position - getListView().getFirstVisiblePosition();
            View row = getListView().getChildAt(offset);
            if (row != null) {
                ImageView iconView = row.findViewById(R.id.list_icon);
                iconView.setVisibility(View.VISIBLE);
                View progressView = row.findViewById(R.id.thumbnail_loading_indicator);
                progressView.setVisibility(View.GONE);
            }
        }
        thumbnailPositions.remove(id);

    }

    private void refreshList() {
        hideLoading();
        showEmptyMessage();
    }

    private void resetRows() {
        // Shows the loading layout over the list and clears the empty text; refreshList does the
        // opposite.
        showLoading(new View[]{});
        clearEmptyText();
    }

    public String formatTime(Long time) {
        DateFormat dateFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM);
        // Medium style of the default locale, in the time zone captured when the class was
        // initialized.
        dateFormat.setTimeZone(defaultTimeZone);
        Date date = new Date(time);
        return dateFormat.format(date);
    }

    public String formatDate(Long time) {
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
        dateFormat.setTimeZone(defaultTimeZone);
        Date date = new Date(time);
        return dateFormat.format(date);
    }

    @Override
    public boolean canDismiss(int position) {
        // Every row may be swiped.
        return true;
    }

    private void collapseRow(BookmarkAdapter.ViewHolder rowToCollapse) {
        if (rowToCollapse != null) {
            rowToCollapse.swipeLayout.setVisibility(View.GONE);
        }
        // Reset even when no holder is found, so no position stays marked open.
        selectedPosition = -1;
    }

    @Override
    public void onDismiss(ListView listView, int[] positions) {
        // Each swiped position toggles. Swiping the open row closes it; swiping another row closes
        // the open one first and then opens the new one, so at most one panel is open.
        for (int position : positions) {
            BookmarkAdapter.ViewHolder row = getRowAt(listView, position);
            if (row == null)
                continue;

            if (selectedPosition == position) {
                collapseRow(row);
            } else {
                // The bounds check skips a selectedPosition that no longer fits the adapter after
                // rows were removed.
                if (selectedPosition >= 0 && selectedPosition < listView.getAdapter().getCount()) {
                    collapseRow(getRowAt(listView, selectedPosition));
                }

                row.swipeLayout.setVisibility(View.VISIBLE);
                selectedPosition = position;
            }
        }
    }

    private BookmarkAdapter.ViewHolder getRowAt(ListView listView, int position) {

        BookmarkAdapter.ViewHolder row = null;
        View alarmRow = null;
        int first = listView.getFirstVisiblePosition();
        int lastVisiblePosition = first + listView.getChildCount() - 1;

        // Visible positions map to child index position minus first. An off-screen position gets a
        // newly built row from the adapter that is not attached to the list, so changing its panel
        // is not seen; the later bind reads selectedPosition instead.
        if (position < first || position > lastVisiblePosition) {
            alarmRow = listView.getAdapter().getView(position, null, listView);
        } else {
            alarmRow = listView.getChildAt(position - first);
        }

        if (alarmRow != null) {
            // Load-more rows carry no tag, so they give a null holder, which callers skip.
            row = (BookmarkAdapter.ViewHolder) alarmRow.getTag();
        }

        return row;
    }

    /**
     * @return whether the page is visible, as reported by the parent container if there is one, otherwise by this fragment itself.
     */
    public boolean isPageVisible() {
        // The parent must be a ContainerFragment, or this cast throws ClassCastException.
        if (getParentFragment() != null)
            return ((ContainerFragment) getParentFragment()).isUserVisible();
        return getUserVisibleHint();
    }

    public class BookmarkAdapter extends ArrayAdapter<BookmarkItem> {
        /**
         * Two view types, so the ListView only hands bookmark rows back as convertView for
         * bookmark positions.
         */
        private final int typeBookmark = 0;
        private final int typeRecording = 1;
        private final Context context;
        private final List<BookmarkItem> items;
        private final SwipeTouchListener touchListener;

        public BookmarkAdapter(Context context, int resource,
                               List<BookmarkItem> objects, SwipeTouchListener touchListener) {
            super(context, resource, objects);

            this.context = context;
            this.items = objects;
            this.touchListener = touchListener;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            BookmarkItem item = items.get(position);

            // A row with an id is a bookmark (0); a null id is the load-more row (1).
            if (item.getId() != null)
                return typeBookmark;

            return typeRecording;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            int rowType = getItemViewType(position);

            final BookmarkItem item;
            View row;

            switch (rowType) {
                case typeBookmark:
                    item = items.get(position);
                    BookmarkAdapter adapter = this;
                    ViewHolder holder;
                    // A recycled row reuses the holder stored in its tag, avoiding repeated view
                    // lookups.
                    if (convertView == null) {
                        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        row = inflater.inflate(R.layout.bookmark_list_row, parent, false);
                        holder = new ViewHolder(row);
                        row.setTag(holder);
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                        row = convertView;
                    }

                    StringBuilder timeAndDate = new StringBuilder();
                    timeAndDate.append(formatDate(item.getTime())).append(" - ").append(formatTime(item.getTime()));
                    holder.title.setText(item.getTitle());
                    holder.cameraName.setText(item.getCameraName());
                    holder.time.setText(timeAndDate);
                    holder.description.setText(item.getDescription());
                    // Every bind resets the thumbnail to the hidden camera icon and shows the
                    // loading indicator. A recycled row therefore does not show another bookmark's
                    // picture until onThumbnail or onThumbnailFailed updates it.
                    holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER);
                    holder.thumbnail.setBackgroundColor(context.getResources().getColor(R.color.colorPrimary));
                    holder.thumbnail.setImageResource(R.drawable.camera);
                    holder.thumbnail.setVisibility(View.GONE);
                    holder.loadingIndicator.setVisibility(View.VISIBLE);

                    // The panel is visible only at selectedPosition, which keeps recycled rows
                    // consistent with onDismiss.
                    if (position != selectedPosition) {
                        holder.swipeLayout.setVisibility(View.GONE);
                    } else {
                        holder.swipeLayout.setVisibility(View.VISIBLE);
                    }
                    // Listeners are replaced on each bind, so they capture this row's holder and
                    // current item. The undo button closes the panel.
                    holder.undoButton.setOnClickListener((view) -> {
                        adapter.onDeleteClick(holder, view);
                    });
                    holder.undoButton.setOnTouchListener(touchListener);
                    holder.deleteButton.setOnClickListener((view) -> {
                        adapter.onDeleteButtonClick(holder, item, view);
                    });

                    // The fixed id compared here shows a bundled bitmap at once and no indicator;
                    // updateThumbnails never requests a thumbnail for it.
                    if (item.getId().equals("00000000-0000-0000-0000-000000000000")) {
                        holder.thumbnail.setVisibility(View.VISIBLE);
                        Bitmap placeholderBitmap = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.output)).getBitmap();
                        holder.thumbnail.setImageBitmap(placeholderBitmap);
                        holder.loadingIndicator.setVisibility(View.GONE);
                    }
                    break;

                case typeRecording:
                    // The load-more row is inflated fresh on every call, and convertView is not
                    // reused.
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    row = inflater.inflate(R.layout.recording_button_row, parent, false);
                    break;

                default:
                    row = convertView;
                    break;
            }

            return row;
        }

        private void onDeleteClick(ViewHolder holder, View view) {
            collapseRow(holder);
        }

        private void onDeleteButtonClick(ViewHolder holder, BookmarkItem item, View view) {

            confirmDelete(holder, item);
        }

        private void confirmDelete(final ViewHolder holder, final BookmarkItem item) {
            // Delete is offered only when the camera setting BookmarkDelete is yes for this
            // bookmark's camera. Otherwise an insufficient-rights message appears and the panel
            // closes.
            if (mainApplication.isCameraSettingYes(item.getCameraId(), "BookmarkDelete")) {
                mainApplication.showDeleteBookmarkDialog(context, (dialog, which) -> performDelete(item, holder, dialog, which));
            } else {
                showMessage(getString(R.string.msg_insufficient_rights));
                collapseRow(holder);
            }
        }

        private void performDelete(final BookmarkItem item, final ViewHolder holder, DialogInterface dialog, int which) {
            String loadingMessage = getString(R.string.loading_indicator);
            final Dialog loadingDialog = DialogHelper.createLoadingDialogWithTitle(context, loadingMessage, true, null);
            loadingDialog.show();

            // The delete call runs off the main thread. Its result is applied on the UI thread
            // only if the fragment still has an activity.
            new Thread(() -> {
                boolean ok = bookmarkRepository.deleteBookmark(item.getId());
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        loadingDialog.dismiss();
                        collapseRow(holder);
                        if (ok) {
                            removeFromAdapter(item);
                        } else {
                            showDeleteError();
                        }
                    });
                }
            }).start();
        }

        private void removeFromAdapter(BookmarkItem item) {
            bookmarkAdapter.remove(item);
            // After removal, if only the load-more row remains, it is removed too, so the empty
            // view can show. Otherwise thumbnails are requested again, because positions after the
            // removed row shifted by one.
            if (items.size() == 1 && items.get(0).getId() == null) {
                bookmarkAdapter.remove(items.get(0));
            } else if (!items.isEmpty()) {
                updateThumbnails();
            }

            showMessage(getString(R.string.bookmark_delete_success_message));
        }

        private void showDeleteError() {
            showMessage(getString(R.string.bookmark_delete_error_message));
        }

        class ViewHolder {
            TextView title;
            TextView time;
            TextView description;
            TextView cameraName;
            ImageView thumbnail;
            View loadingIndicator;
            ViewGroup swipeLayout;
            Button deleteButton;
            ImageButton undoButton;

            /**
             * Child views are looked up once per inflated row and kept for later binds.
             */
            ViewHolder(View view) {
                title = view.findViewById(R.id.bookmark_title);
                time = view.findViewById(R.id.bookmark_time);
                description = view.findViewById(R.id.bookmark_description);
                cameraName = view.findViewById(R.id.camera_name);
                thumbnail = view.findViewById(R.id.list_icon);
                loadingIndicator = view.findViewById(R.id.thumbnail_loading_indicator);
                swipeLayout = view.findViewById(R.id.bookmark_swipe_layout);
                deleteButton = view.findViewById(R.id.delete_button);
                undoButton = view.findViewById(R.id.undoArrow);
            }
        }
    }
}
