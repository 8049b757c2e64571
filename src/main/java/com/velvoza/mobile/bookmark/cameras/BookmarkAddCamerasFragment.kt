/*
 * Lets the user pick cameras from the connected session's camera list, capped at 250 or 4
 * depending on whether the session supports extended bookmark search. onCreate starts a background
 * load that wraps each camera in a ListDataItemCamera. When the load finishes, the list is shown
 * through a CheckableItemsListAdapter with a search filter. Because loading can finish before or
 * after the view exists, attachAdapter runs from both onViewCreated and setupAdapter. Three
 * floating headers over the list are re-evaluated by ScrollListener and refreshList. When the
 * fragment is destroyed, the comma-joined selected names are delivered to the target fragment.
 */
package com.velvoza.mobile.bookmark.cameras

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Filter
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.snackbar.Snackbar
import com.velvoza.mipsdkmobile.communication.Command.SubItem
import com.velvoza.mobile.ConnectionManager
import com.velvoza.mobile.MainApplication
import com.velvoza.mobile.ServerStore
import com.velvoza.mobile.R
import com.velvoza.mobile.navigation.isTablet
import com.velvoza.mobile.ux.CheckableItemsListAdapter
import com.velvoza.mobile.ux.CheckableItemsListAdapter.ListDataItemCamera
import com.velvoza.mobile.ux.ConnectionBannerManager
import com.velvoza.mobile.ux.LoadingLayout
import com.velvoza.mobile.ux.MainSpinnerActivity
import com.velvoza.mobile.ux.DialogHelper
import com.velvoza.mobile.ux.common.makeSnackbarFull

/**
 * Fragment to let the user pick the cameras used to filter bookmarks
 */
class BookmarkAddCamerasFragment : Fragment(R.layout.fragment_bookmarks_add_cameras),
    SearchView.OnQueryTextListener,
    Filter.FilterListener {

    private lateinit var app: MainApplication
    private lateinit var searchView: androidx.appcompat.widget.SearchView
    private lateinit var layoutSearch: AppBarLayout
    private lateinit var layoutContainer: CoordinatorLayout
    private lateinit var layoutList: ViewGroup

    /**
     * Format strings read in onViewCreated: the OutOf variants take a visible count and a total
     * count, textSelected and textAll take only the total.
     */
    private lateinit var textSelected: String
    private lateinit var textSelectedOutOf: String
    private lateinit var textAll: String
    private lateinit var textAllOutOf: String
    private lateinit var textSelectAll: String
    private lateinit var textDeselectAll: String
    private lateinit var textDismissWarning: String

    /**
     * Set true before the loading thread starts and cleared on the UI thread in onItemsLoaded, so
     * loadItems never starts a second thread while one is running.
     */
    private var isLoading: Boolean = false

    /**
     * Stays null until loading finishes, so callers reach it through safe calls or return early.
     */
    private var adapter: CheckableItemsListAdapter? = null

    // Contain the cameras
    private val cameras = arrayListOf<ListDataItemCamera>()

    /**
     * One header sits over the selected section, plus two copies of the all-items header (top and
     * bottom); updateFloatingHeaders shows at most one of the two copies at a time.
     */
    private lateinit var floatingHeaderSelectedItems: FloatingHeader
    private lateinit var floatingHeaderAllItemsTop: FloatingHeader
    private lateinit var floatingHeaderAllItemsBottom: FloatingHeader

    private lateinit var connectionWatcher: ConnectionBannerManager
    private lateinit var loadingLayout: LoadingLayout

    private lateinit var recyclerView: RecyclerView
    /**
     * A single instance is registered with three sources in onViewCreated and removed from the
     * same three in onDestroyView.
     */
    private val scrollListener = ScrollListener()
    private lateinit var smoothScroller: RecyclerView.SmoothScroller

    /**
     * Comma-separated ids from the arguments, read once by restoreSelection after the adapter is
     * built.
     */
    private var searchCameraIds: String? = null

    private var limitSnackbar: Snackbar? = null
    /**
     * True only when attachAdapter raised the warning, so dismissing a warning raised by
     * toggleCamera does not persist anything on the server.
     */
    private var limitWarningShown = false

    /**
     * Stays 0 until onCreate picks the limit.
     */
    private var maxSelectable = 0
    private var warningText = ""

    /**
     * Delay before recomputing floating header visibility after a refresh, so the check runs
     * against the list after it has laid out the changed data.
     */
    private val loadDelayMs = 300L

    /**
     * Picks the limit before loading starts, e.g. an extended-search session gives 250; a
     * non-extended or null session gives 4. loadItems runs here, before any view exists, so
     * updateLoadingState returns early on this first call.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let { args ->
            searchCameraIds = args.getString(CAMERA_IDS)
        }

        val activity = requireActivity()
        app = activity.application as MainApplication
        val connectionSession = app.connectionSession

        // Comparing with true makes a null session count as not extended.
        val isServerExtended = connectionSession?.supportsBookmarkExtendedSearch() == true
        maxSelectable = if (isServerExtended) MAX_SELECTABLE_EXTENDED else MAX_SELECTABLE_LIMITED
        warningText = if (isServerExtended) {
            getString(R.string.bookmark_filters_cameras_add_warning)
        } else {
            getString(R.string.bookmark_filters_cameras_add_warning_old_server)
        }

        connectionWatcher = ConnectionBannerManager.getInstance(activity)

        loadItems()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // On tablets the toolbar belongs to the parent fragment, so its menu is cleared and its
        // icon and title replaced; on phones the activity's toolbar is updated instead.
        if (isTablet(activity)) {
            parentFragment?.view?.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbarFilter)?.menu?.clear()
            parentFragment?.view?.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbarFilter)?.setNavigationIcon(R.drawable.ic_icons_navigation_back)
            parentFragment?.view?.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbarFilter)?.title = getString(R.string.filter_bookmarks_add_cameras_screen_title)
        } else {
            activity?.invalidateOptionsMenu()
            updateToolbarTitle()
        }

        layoutList = view.findViewById(R.id.layoutList)
        layoutSearch = view.findViewById(R.id.layoutSearch)
        layoutContainer = view.findViewById(R.id.container)

        if (isTablet(context)) {
            layoutContainer.setBackgroundColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.filters_tablet_background
                )
            )
            layoutSearch.setBackgroundColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.filters_tablet_background
                )
            )
        } else {
            layoutSearch.setBackgroundColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.windowBackground
                )
            )
        }

        loadingLayout = view.findViewById(R.id.loading)
        // Now that loadingLayout exists, this shows the loading state that onCreate may already
        // have started.
        updateLoadingState()

        // SNAP_TO_START makes smooth scrolls end with the target row at the top of the list.
        smoothScroller = object : LinearSmoothScroller(context) {
            override fun getVerticalSnapPreference(): Int = LinearSmoothScroller.SNAP_TO_START
        }

        recyclerView = view.findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(context)

        // If loading finished before the view was created, the adapter already exists and is
        // attached here; otherwise this does nothing and setupAdapter attaches it later.
        attachAdapter()

        // Must be read before setupFloatingHeaders, which puts them on the header buttons and
        // formats the header titles.
        textSelected = getString(R.string.bookmark_filters_cameras_add_selected)
        textSelectedOutOf = getString(R.string.bookmark_filters_cameras_add_selected_out_of)
        textAll = getString(R.string.bookmark_filters_cameras_add_all)
        textAllOutOf = getString(R.string.bookmark_filters_cameras_add_all_out_of)
        textSelectAll = getString(R.string.bookmark_filters_cameras_add_select_all)
        textDeselectAll = getString(R.string.bookmark_filters_cameras_add_deselect_all)
        textDismissWarning = getString(R.string.bookmark_filters_cameras_add_warning_dismiss_text)

        setupSearchView(view)
        setupFloatingHeaders(view)

        layoutSearch.addOnOffsetChangedListener(scrollListener)
        recyclerView.addOnScrollListener(scrollListener)
        floatingHeaderAllItemsBottom.rootView.addOnLayoutChangeListener(scrollListener)
    }

    override fun onDestroyView() {
        // Removes the listener from exactly the three sources it was added to in onViewCreated.
        layoutSearch.removeOnOffsetChangedListener(scrollListener)
        recyclerView.removeOnScrollListener(scrollListener)
        floatingHeaderAllItemsBottom.rootView.removeOnLayoutChangeListener(scrollListener)

        DialogHelper.hideKeyboard(activity)

        super.onDestroyView()
    }

    override fun onDestroy() {
        // The result is sent only when the fragment itself is destroyed, not when its view is; if
        // loading never finished, the extra is null.
        returnResult()

        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()

        // Paired with detach in onPause, so the connection banner is tied to the activity only
        // while the fragment is resumed.
        connectionWatcher.attach(activity)
    }

    override fun onPause() {
        connectionWatcher.detach()

        super.onPause()
    }

    private fun updateToolbarTitle() {
        val activity = this.activity
        // Outside a MainSpinnerActivity the toolbar is left unchanged.
        if (activity is MainSpinnerActivity) {
            activity.setToolbarMode(MainSpinnerActivity.ToolbarMode.INDICATOR_BACK_ARROW)
            activity.setToolbarTitle(getString(R.string.filter_bookmarks_add_cameras_screen_title))
        }
    }

    // region Items loading

    private fun loadItems() {
        // When not connected, nothing is loaded and isLoading stays false; the shown code starts
        // no retry.
        if (isLoading) return

        if (ConnectionManager.isConnected()) {
            isLoading = true
            updateLoadingState()

            // Fetch the cameras in the background
            val loadingThread = Thread({
                val connectionSession = app.connectionSession
                val cameras = connectionSession?.cameras
                populateCameras(cameras)
                activity?.runOnUiThread { onItemsLoaded() }
            }, this::class.java.simpleName + " items loading")
            loadingThread.start()
        }
    }

    private fun updateLoadingState() {
        if (!this::loadingLayout.isInitialized) return

        if (isLoading) {
            loadingLayout.visibility = View.VISIBLE
            layoutSearch.visibility = View.GONE
        } else {
            loadingLayout.visibility = View.GONE
            layoutSearch.visibility = View.VISIBLE
        }
    }

    private fun populateCameras(loadedCameras: ArrayList<SubItem>?) {
        // Without a context, the list is left as it was rather than cleared.
        if (context == null) return

        cameras.clear()

        if (loadedCameras == null) {
            return
        }
        // Positions start at 1: three loaded cameras get positions 1, 2 and 3. A null list leaves
        // cameras empty.
        var position = 1
        loadedCameras.forEach { source ->
            cameras.add(ListDataItemCamera(source.type, source.name, position++))
        }
    }

    private fun onItemsLoaded() {
        isLoading = false
        updateLoadingState()

        // The adapter is built only after the loading flag is cleared, so the list replaces the
        // loading layout in the same pass.
        setupAdapter()
    }
    // endregion Items loading

    // region Search

    /**
     * Initialize the search view
     */
    private fun setupSearchView(view: View) {
        searchView = view.findViewById(R.id.searchView)
        searchView.setOnQueryTextListener(this)
        // Not iconified, so the query field is always expanded instead of collapsing to an icon.
        searchView.setIconifiedByDefault(false)

        // These ids are appcompat SearchView internals; each lookup is null-checked, so a missing
        // child view is skipped instead of crashing.
        val searchIcon: ImageView? = searchView.findViewById(R.id.search_mag_icon)
        val layoutParamsIcon = searchIcon?.layoutParams as? ViewGroup.MarginLayoutParams
        layoutParamsIcon?.let {
            it.marginStart = DialogHelper.dpToPx(0)
            it.marginEnd = DialogHelper.dpToPx(16)
        }

        val searchPlate: View? = searchView.findViewById(R.id.search_plate)
        val layoutParamsPlate = searchPlate?.layoutParams as? ViewGroup.MarginLayoutParams
        layoutParamsPlate?.let {
            it.marginStart = DialogHelper.dpToPx(4)
            it.marginEnd = DialogHelper.dpToPx(4)
        }

        val searchEditText: View? = searchView.findViewById(R.id.search_src_text)
        searchEditText?.setPadding(0,0,0,0)

        val searchClose: View? = searchView.findViewById(R.id.search_close_btn)
        searchClose?.setPadding(0,0,0,0)
    }
    // endregion Search

    // region Floating headers

    /**
     * Prepare floating headers
     */
    private fun setupFloatingHeaders(view: View) {
        // The selected-items header's title scrolls to the first selected row and its button
        // deselects all. Both all-items headers' titles scroll to the last selected row and their
        // buttons select all.
        floatingHeaderSelectedItems = FloatingHeader(view.findViewById(R.id.floatingHeader1))
        floatingHeaderAllItemsTop = FloatingHeader(view.findViewById(R.id.floatingHeader2))
        floatingHeaderAllItemsBottom = FloatingHeader(view.findViewById(R.id.floatingHeader3))

        with(floatingHeaderSelectedItems) {
            titleView.setOnClickListener { scrollToFirstSelected() }
            actionButton.setOnClickListener { deselectAll() }
            actionButton.text = textDeselectAll

            if (isTablet(context)) {
                setBackground(
                    ContextCompat.getDrawable(
                        requireContext(),
                        R.drawable.list_bg_top_divider_tablet
                    )
                )
            }
        }

        for (floatingHeaderItem in arrayOf(floatingHeaderAllItemsTop, floatingHeaderAllItemsBottom)) {
            with(floatingHeaderItem) {
                titleView.setOnClickListener { scrollToLastSelected() }
                actionButton.setOnClickListener { selectAll() }
                actionButton.text = textSelectAll

                if (isTablet(context)) {
                    setBackground(
                        ContextCompat.getDrawable(
                            requireContext(),
                            R.drawable.list_bg_top_divider_tablet
                        )
                    )
                }
            }
        }

        // Returns without changes if the adapter does not exist yet; refreshList sets the texts
        // again once it does.
        updateSelectionTexts()
    }
    // endregion Floating headers

    // region Filtering

    private fun updateSelectionTexts() {
        // The initialized check is needed because refreshList can run from setupAdapter before
        // onViewCreated has found the search view.
        val isFiltering = this::searchView.isInitialized && searchView.query.isNotEmpty()
        val adapter = adapter ?: return

        updateSelectedHeader(adapter, isFiltering)
        updateAllHeader(adapter, isFiltering)
    }

    private fun updateSelectedHeader(adapter: CheckableItemsListAdapter, isFiltering: Boolean) {
        if (!this::floatingHeaderSelectedItems.isInitialized) return

        // Example: with 5 selected and a filter leaving 2 of them visible, the title is
        // textSelectedOutOf filled with 2 and 5. The button appears only while some selected row
        // is visible.
        val itemsCount = adapter.getVisibleSelectedCount()
        val totalCount = adapter.getSelectedCount()
        val text = if (isFiltering) {
            String.format(textSelectedOutOf, itemsCount, totalCount)
        } else {
            String.format(textSelected, totalCount)
        }
        val showDeselect = adapter.getVisibleSelectedCount() > 0

        floatingHeaderSelectedItems.titleView.text = text
        floatingHeaderSelectedItems.actionButton.visibility =
            if (showDeselect) View.VISIBLE else View.GONE

        // The same text and visibility are handed to the adapter for its in-list header row, which
        // mirrors the floating one.
        adapter.setDeselectAllHeader(text, showDeselect)
    }

    private fun updateAllHeader(adapter: CheckableItemsListAdapter, isFiltering: Boolean) {
        if (!this::floatingHeaderAllItemsTop.isInitialized || !this::floatingHeaderAllItemsBottom.isInitialized) return

        val itemsCount = adapter.getVisibleItemCount()
        // The total is the full loaded camera list, not the filtered adapter count.
        val totalCount = cameras.size
        val text = if (isFiltering) {
            String.format(textAllOutOf, itemsCount, totalCount)
        } else {
            String.format(textAll, totalCount)
        }
        val unselectedCount = adapter.getUnselectedVisibleCount()
        // Example with limit 4 and 1 selected: 3 visible unselected gives 4, which is within 4, so
        // the button shows; 4 visible unselected gives 5, so it hides.
        val showSelectAll =
            unselectedCount > 0 && adapter.getSelectedCount() + unselectedCount <= maxSelectable

        for (floatingHeaderItem in arrayOf(floatingHeaderAllItemsTop, floatingHeaderAllItemsBottom)) {
            floatingHeaderItem.titleView.text = text
            floatingHeaderItem.actionButton.visibility =
                if (showSelectAll) View.VISIBLE else View.GONE
        }

        adapter.setSelectAllHeader(text, showSelectAll)
    }

    override fun onQueryTextSubmit(query: String?): Boolean {
        // User presses on the search button on the soft keyboard
        searchView.clearFocus()

        // Returning true marks the submit as handled; filtering already happens as the text
        // changes.
        return true
    }

    override fun onQueryTextChange(newText: String): Boolean {
        // User enters a text on the edit text field
        adapter?.filter?.filter(newText.trim(), this)
        return true
    }

    override fun onFilterComplete(count: Int) {
        // The count is ignored; refreshList recomputes every count from the adapter.
        refreshList()
    }

    private fun onItemClicked(view: View, position: Int) {
        // The adapter's two header rows behave like the floating headers: a tap on the Button runs
        // the action, and a tap elsewhere on the row scrolls. Any other position toggles a camera.
        if (position == adapter?.deselectAllHeaderPosition) {
            if (view is Button) {
                deselectAll()
            } else {
                scrollToFirstSelected()
            }
            return
        } else if (position == adapter?.selectAllHeaderPosition) {
            if (view is Button) {
                selectAll()
            } else {
                scrollToLastSelected()
            }
            return
        }

        toggleCamera(position)
    }

    private fun selectAll() {
        adapter?.selectAll()
        refreshList()
    }

    private fun deselectAll() {
        adapter?.deselectAll()
        refreshList()
    }

    /**
     * Texts are updated first, so the header rows redrawn by notifyDataSetChanged use the new
     * text. Header visibility is checked after loadDelayMs, once the list has laid out again.
     */
    @SuppressLint("NotifyDataSetChanged")
    private fun refreshList() {
        updateSelectionTexts()

        adapter?.notifyDataSetChanged()

        Handler(Looper.getMainLooper()).postDelayed({
            updateFloatingHeaders()
        }, loadDelayMs)
    }

    // endregion Filtering

    // region Adapter management

    /**
     * Create list adapter
     */
    private fun setupAdapter() {
        // If the fragment is detached, no adapter is built and the list stays empty.
        if (activity == null) return

        adapter = CheckableItemsListAdapter(
            requireActivity(),
            cameras,
            object : CheckableItemsListAdapter.OnItemClickListener {
                override fun onItemClick(view: View, position: Int) {
                    this@BookmarkAddCamerasFragment.onItemClicked(view, position)
                }
            }
        )

        // Order matters: the adapter is attached, then the ids from the arguments are selected,
        // then refreshList shows the resulting counts.
        attachAdapter()

        restoreSelection()

        refreshList()
    }

    /**
     * Attach the list adapter to the views
     */
    private fun attachAdapter() {
        // Runs only once both the RecyclerView and the adapter exist. Example: 6 cameras with a
        // limit of 4 raise the warning, unless the session's server info already has flag 128,
        // which dismissLimitWarning sets.
        val adapter = adapter

        if (::recyclerView.isInitialized && adapter != null) {
            recyclerView.adapter = adapter

            if (cameras.size > maxSelectable) {
                val connectionSession = app.connectionSession
                val serverSession = connectionSession?.serverInfo
                if (serverSession?.hasFlag(128) == true) {
                    return
                }

                limitWarningShown = true
                showLimitWarning()
            }
        }
    }
    // endregion Adapter management

    // region Scrolling

    private fun scrollToFirstSelected() {
        // Scrolls to the in-list deselect-all header row.
        scrollToPosition(adapter?.deselectAllHeaderPosition)
    }

    private fun scrollToLastSelected() {
        // Scrolls to the row just above the select-all header, e.g. header at 7 gives 6. A null
        // position is ignored.
        scrollToPosition(adapter?.selectAllHeaderPosition?.minus(1))
    }

    private fun scrollToPosition(position: Int?) {
        // A null position, when there is no adapter, does nothing.
        position ?: return

        val layoutManager = recyclerView.layoutManager as LinearLayoutManager

        val firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition()

        // Example: first visible 0 and target 50 jumps straight to 40, then smooth-scrolls the
        // last 10 rows. A target within 10 rows is only smooth-scrolled.
        if (firstVisiblePosition < position - 10) {
            // If further than 10 positions, scroll to 10 positions before
            layoutManager.scrollToPositionWithOffset(position - 10, 0)
        } else if (firstVisiblePosition > position + 10) {
            // If further than 10 positions, scroll to 10 positions after
            layoutManager.scrollToPositionWithOffset(position + 10, 0)
        }

        smoothScroller.targetPosition = position

        // Posting lets the jump be applied before the smooth scroll starts from the new position.
        Handler(Looper.getMainLooper()).post {
            layoutManager.startSmoothScroll(smoothScroller)
        }
    }

    private fun updateFloatingHeaders() {
        // The row used here is the adapter's select-all header position, whatever the local name
        // says.
        val adapter = adapter ?: return
        val deselectAllHeaderPosition = adapter.selectAllHeaderPosition

        val layoutManagerNonNull = recyclerView.layoutManager as LinearLayoutManager

        val firstVisiblePosition = layoutManagerNonNull.findFirstVisibleItemPosition()
        val lastVisiblePosition = layoutManagerNonNull.findLastVisibleItemPosition()

        // The layout manager reports -1 when no rows are laid out, e.g. an empty list or before
        // the first layout.
        if (firstVisiblePosition < 0 || lastVisiblePosition < 0) {
            return
        }

        // The selected header is always shown; at most one all-items copy is turned back on below.
        // Neither copy shows while the in-list row sits between them, where it is visible itself.
        floatingHeaderSelectedItems.rootView.visibility = View.VISIBLE
        floatingHeaderAllItemsTop.rootView.visibility = View.INVISIBLE
        floatingHeaderAllItemsBottom.rootView.visibility = View.INVISIBLE

        val headerListItem = recyclerView.findViewHolderForAdapterPosition(deselectAllHeaderPosition)

        val headerListItemView = headerListItem?.itemView
        // When the header row is not bound it is off screen. Its adapter position alone decides:
        // at or above first+1 shows the top copy, at or below the last visible row shows the
        // bottom copy.
        if (headerListItemView == null) {
            if (deselectAllHeaderPosition <= firstVisiblePosition + 1) {
                floatingHeaderAllItemsTop.rootView.visibility = View.VISIBLE
            } else if (deselectAllHeaderPosition >= lastVisiblePosition) {
                floatingHeaderAllItemsBottom.rootView.visibility = View.VISIBLE
            }

            return
        }

        val hiddenOffsetTop = floatingHeaderAllItemsTop.rootView.top
        // The bottom copy's top is shifted into the list's coordinates, so it can be compared with
        // the row's top.
        val offsetTop = floatingHeaderAllItemsBottom.rootView.top - layoutList.top

        if (headerListItemView.top <= hiddenOffsetTop) {
            floatingHeaderAllItemsTop.rootView.visibility = View.VISIBLE
        } else if (headerListItemView.top >= offsetTop) {
            floatingHeaderAllItemsBottom.rootView.visibility = View.VISIBLE
        }
    }

    inner class ScrollListener : RecyclerView.OnScrollListener(),
        View.OnLayoutChangeListener, AppBarLayout.OnOffsetChangedListener {
        /**
         * Caches the last app bar offset, so unchanged offsets do not trigger recomputation.
         */
        private var verticalOffset: Int = 0

        override fun onLayoutChange(
            v: View?,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
            oldLeft: Int,
            oldTop: Int,
            oldRight: Int,
            oldBottom: Int
        ) {
            // Only a change to the bottom header's bottom edge matters, since that moves its top,
            // which updateFloatingHeaders compares against.
            if (bottom != oldBottom) {
                updateFloatingHeaders()
            }
        }

        override fun onOffsetChanged(appBarLayout: AppBarLayout?, offset: Int) {
            if (offset != verticalOffset) {
                verticalOffset = offset
                updateFloatingHeaders()
            }
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // Horizontal-only or zero scrolls are ignored.
            if (dy != 0) {
                updateFloatingHeaders()
            }
        }
    }

    // endregion Scrolling

    private fun toggleCamera(position: Int) {
        // The limit is checked only when adding: an unchecked camera is refused once the selected
        // count reaches maxSelectable, while unchecking is always allowed. Non-camera rows are
        // ignored.
        val item = adapter?.getItem(position)

        if (item is ListDataItemCamera) {
            if (!item.checked && adapter!!.getSelectedCount() >= maxSelectable) {
                showLimitWarning()
                return
            }

            adapter?.toggleItem(item)

            refreshList()

            return
        }
    }

    private fun showLimitWarning() {
        val view = requireView()
        // The snackbar stays until its action is tapped. If makeSnackbarFull returns null, nothing
        // is shown and limitSnackbar becomes null.
        limitSnackbar = makeSnackbarFull(
            view, warningText, Snackbar.LENGTH_INDEFINITE, textDismissWarning, View.OnClickListener {
            dismissLimitWarning()
        })?.apply {
            show()
        }
    }

    private fun dismissLimitWarning() {
        // The ServerStore is opened and closed within this call, after flag 128 is set on the
        // current server, which stops attachAdapter from warning again.
        limitSnackbar?.dismiss()

        if (limitWarningShown && context != null) {
            // Remember on the current server that the warning was dismissed
            val connectedServer = ConnectionManager.getCurrentServer()
            connectedServer?.setFlag(128, true)
            val serverStore = ServerStore(requireContext())
            serverStore.updateServer(connectedServer)
            serverStore.close()

            limitWarningShown = false
        }
    }

    private fun restoreSelection() {
        // Each comma-separated id is matched against a camera's id; ids with no matching camera
        // are skipped.
        searchCameraIds?.let {
            for (cameraId in it.split(",").toTypedArray()) {
                val camera = cameras.firstOrNull { camera -> camera.id == cameraId }
                if (camera != null) {
                    adapter?.selectItem(camera)
                }
            }
        }
    }

    private fun returnResult() {
        // Selected names are joined with commas, the same separator restoreSelection splits on.
        val selectedCameras = adapter?.getSelectedNames()?.joinToString(",")

        val intent = Intent()
        intent.putExtra(CAMERA_IDS, selectedCameras)

        val target = targetFragment
        // The result code -1 is the value of Activity.RESULT_OK; nothing is delivered without a
        // target fragment.
        target?.onActivityResult(TARGET_REQUEST_CODE, -1, intent)
    }

    class FloatingHeader(val rootView: View) {
        /**
         * Both child views are looked up once, when the header is built, and reused for every
         * update.
         */
        val titleView: TextView = rootView.findViewById(R.id.title)
        val actionButton: Button = rootView.findViewById(R.id.action)

        fun setBackground(drawable: Drawable?) {
            rootView.background = drawable
        }
    }

    companion object {
        fun newInstance(selectedCameraIds: String?): BookmarkAddCamerasFragment {
            // The ids are stored under CAMERA_IDS, where onCreate reads them back.
            val newFragment = BookmarkAddCamerasFragment()

            val newArguments = Bundle()
            newArguments.putString(CAMERA_IDS, selectedCameraIds)
            newFragment.arguments = newArguments

            return newFragment
        }

        private const val CAMERA_IDS = "search_camera_ids"
        /**
         * Chosen in onCreate by whether the session supports extended bookmark search.
         */
        private const val MAX_SELECTABLE_EXTENDED = 250
        private const val MAX_SELECTABLE_LIMITED = 4

        /**
         * Public so the target fragment can match the request code that returnResult sends.
         */
        const val TARGET_REQUEST_CODE = 11
    }
}
