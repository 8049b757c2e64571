/*
 * Shows the children of one server folder, found by the folder id passed in the fragment
 * arguments, as a list whose entries open a folder, a view or a camera when tapped. onCreate
 * starts a background fetch. The fetched children are wrapped as ListDataItem entries in the
 * shared items list, and onItemsLoaded then clears the loading flag on the UI thread, updates the
 * header and builds a new FilteredItemAdapter. The loading flag is shared by loadItems,
 * refreshState and onItemsLoaded. The empty and failure views are set from the connection session
 * and the adapter after each load, and subclasses can override the fetch, header, title and
 * empty-state choices.
 */
package com.velvoza.mobile.ux

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import com.velvoza.mipsdkmobile.communication.Command
import com.velvoza.mobile.MainApplication
import com.velvoza.mobile.ConnectionManager
import com.velvoza.mobile.navigation.openCameraFromSession
import com.velvoza.mobile.navigation.openFilterViews
import com.velvoza.mobile.navigation.openFolderItems
import com.velvoza.mobile.navigation.openFullScreen
import com.velvoza.mobile.navigation.openSearch
import com.velvoza.mobile.R

open class ItemsListFragment : BaseFragment(), UpdateListener {

    /**
     * Assigned in onCreate and read by fetchItems, setLoadingState and the navigation helpers, so
     * none of these may run before onCreate.
     */
    protected lateinit var app: MainApplication
    private var listHeader: TextView? = null
    /**
     * Both views are assigned in onViewCreated, and setLoadingState writes to both.
     */
    private lateinit var emptyView: EmptyView
    private lateinit var loadingFailedView: LoadingFailedView
    /**
     * Written on the loading thread by fetchItems and read on the UI thread by the header, refresh
     * and empty-state code.
     */
    private var currentFolder: Command.SubItemGroup? = null
    private var folderId: String? = null
    private var afterSearch = false
    /**
     * True from the start of loadItems until onItemsLoaded, so fetches never overlap.
     */
    private var loading = false
    private var adapter: FilteredItemAdapter? = null
    /**
     * The same list instance is filled on the loading thread and handed to each new adapter.
     */
    private val items = ArrayList<ListDataItem>()

    private fun loadItems() {
        // While offline nothing is fetched and loading stays false.
        if (loading || !ConnectionManager.isConnected()) return

        loading = true
        updateLoadingView()
        // Items are fetched off the UI thread; the list is rebuilt on the UI thread afterwards
        Thread({
            val newItems = fetchItems()
            populateItems(newItems)
            // If the fragment is detached by now (before or after the post), onItemsLoaded never
            // runs, so loading stays true and later loadItems calls return early.
            activity?.runOnUiThread { if (isAdded) onItemsLoaded() }
        }, "${javaClass.simpleName} items loading").start()
    }

    private fun onItemsLoaded() {
        loading = false
        updateLoadingView()
        updateHeader()
        setupAdapter()
    }

    private fun reload() {
        // The empty view shows UNKNOWN before fetching; if loadItems returns early because the
        // device is offline, it stays UNKNOWN.
        setLoadingState(true)
        loadItems()
    }

    private fun refreshState() {
        // During a fetch this does nothing, because onItemsLoaded sets the state itself when the
        // fetch ends.
        if (loading) return

        adapter?.refreshItems()
        setLoadingState()
    }

    open fun fetchItems(): ArrayList<Command.SubItem>? {
        // Returns null when there is no session, no view with this id or no children, and
        // populateItems then leaves items empty.
        currentFolder = app.connectionSession?.getViewById(folderId)
        return currentFolder?.children
    }

    private fun populateItems(newItems: ArrayList<Command.SubItem>?) {
        // Without a context the previous items are left untouched, not even cleared.
        if (context == null) return

        // Clearing before the null check means a failed lookup empties the list instead of keeping
        // stale entries.
        items.clear()
        if (newItems == null) return

        for (item in newItems) {
            items.add(ListDataItem(item, context!!))
        }
    }

    private fun updateLoadingView() {
        if (loadingLayout == null) return

        if (loading) {
            showLoading(null)
        } else {
            hideLoading(null)
        }
    }

    private fun updateHeader() {
        val header = listHeader ?: return

        header.text = getHeaderText()
        // The top level, with no FOLDER_ID argument, hides the header.
        header.visibility = if (hasFolderId()) View.VISIBLE else View.GONE
    }

    open fun getHeaderText(): String? {
        return currentFolder?.type
    }

    open fun hasFolderId(): Boolean {
        return folderId != null
    }

    private fun setupAdapter() {
        // Each load replaces the adapter with a new one over the shared items list.
        if (activity == null) return

        adapter = FilteredItemAdapter(activity!!, items)
        setListAdapter(adapter)
        setLoadingState()
    }

    open fun setLoadingState(isUnknown: Boolean = false) {
        if (isUnknown) {
            loadingFailedView.visibility = View.GONE
            emptyView.state = EmptyView.State.UNKNOWN
        } else if (app.connectionSession?.views == null) {
            loadingFailedView.visibility = View.VISIBLE
            emptyView.state = resolveEmptyState(true)
        } else {
            loadingFailedView.visibility = View.GONE
            emptyView.state = resolveEmptyState(false)
        }
    }

    open fun getTitleText(): String {
        return getString(R.string.unable_to_retrieve_views)
    }

    open fun resolveEmptyState(isUnknown: Boolean): EmptyView.State {
        // The checks run in order. For example, a found folder whose adapter reports hidden items
        // gives ALL_ITEMS_HIDDEN, and an empty folder with nothing hidden gives
        // NO_ITEMS_IN_FOLDER.
        return when {
            isUnknown -> EmptyView.State.UNKNOWN
            currentFolder == null || folderId == null -> EmptyView.State.NO_ITEMS_ON_SERVER
            adapter?.hasHiddenItems() == true -> EmptyView.State.ALL_ITEMS_HIDDEN
            else -> EmptyView.State.NO_ITEMS_IN_FOLDER
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val args = arguments
        folderId = args?.getString("FOLDER_ID")
        // If AFTER_SEARCH is absent, afterSearch is false.
        afterSearch = arguments?.getBoolean("AFTER_SEARCH") ?: false
        // onCreate requires an attached activity whose application is MainApplication; loadItems
        // below reads app.connectionSession through fetchItems.
        app = activity!!.application as MainApplication

        loadItems()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_items_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The menu is rebuilt so that onCreateOptionsMenu applies the afterSearch rule.
        activity?.invalidateOptionsMenu()

        val loadingLayout = view.findViewById<LoadingLayout>(R.id.loading)
        setLoadingLayout(loadingLayout)
        updateLoadingView()

        (activity as? MainSpinnerActivity)?.setToolbarMode(
            if (afterSearch) MainSpinnerActivity.ToolbarMode.INDICATOR_BACK_ARROW
            else MainSpinnerActivity.ToolbarMode.DEFAULT
        )

        listHeader = view.findViewById(R.id.listHeader)
        updateHeader()

        emptyView = view.findViewById(android.R.id.empty)
        emptyView.actionListener = View.OnClickListener { handleEmptyAction() }

        loadingFailedView = view.findViewById(R.id.items_list_loading_failed)
        loadingFailedView.titleText = getTitleText()
        // Retry hides the failure view, then resets the empty state and fetches again.
        loadingFailedView.button.setOnClickListener {
            loadingFailedView.visibility = View.GONE
            reload()
        }

        // If a load finished before this view existed, this applies its empty or failure state.
        refreshState()
    }

    override fun refresh() {
        // Reloads only when no folder has been resolved, as after an offline or failed load, and
        // does nothing once a folder is set.
        if (currentFolder != null) return

        reload()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // After a search the fragment shows no filter or search menu items.
        if (afterSearch) return

        inflater.inflate(R.menu.menu_items_list, menu)
        setupSlidingButton()
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        val filterItem = menu.findItem(R.id.item_filter)
        if (filterItem != null) {
            val filters = ConnectionManager.getCurrentServer().filters
            // The icon switches to the active filter drawable when the current server has at least
            // one filter, and this code never switches it back.
            if (filters?.isNotEmpty() == true) {
                filterItem.icon = resources.getDrawable(R.drawable.ic_filter_active, context!!.theme)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.item_filter -> {
                showFilter()
                true
            }
            R.id.item_search -> {
                showSearch()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun showFilter() {
        // Filter, search and folder navigation go through the parent fragment's child fragment
        // manager, so the fragment must be hosted inside a parent fragment.
        openFilterViews(parentFragment!!.childFragmentManager)
    }

    private fun showSearch() {
        openSearch(parentFragment!!.childFragmentManager)
    }

    private fun openView(viewId: String) {
        openCameraFromSession(viewId, app.connectionSession, activity!!)
    }

    private fun openFolder(folderId: String) {
        openFolderItems(folderId, parentFragment!!.childFragmentManager, this.afterSearch)
    }

    private fun openCamera(cameraId: String, position: Int) {
        // When ptzCameraArray is null the camera count passed to openFullScreen is 1, and the
        // tapped list position goes along with it.
        val currentCameras = app.ptzCameraArray?.size ?: 1
        openFullScreen(cameraId, app.connectionSession, activity!!, currentCameras, position)
    }

    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
        // Items of any other type are ignored.
        val item = l.adapter.getItem(position) as ListDataItem
        when (item.type) {
            ListDataItem.ItemType.FOLDER -> openFolder(item.id)
            ListDataItem.ItemType.VIEW -> openView(item.id)
            ListDataItem.ItemType.CAMERA -> openCamera(item.id, position)
            else -> {}
        }
    }

    private fun handleEmptyAction() {
        // The parent must be a ContainerFragment. Empty states other than the two checked below do
        // nothing on tap.
        val container = parentFragment as ContainerFragment
        if (emptyView.state == EmptyView.State.ALL_ITEMS_HIDDEN) {
            showFilter()
        } else if (emptyView.state == EmptyView.State.NO_ITEMS_IN_FOLDER) {
            container.goUpOneLevel()
        }
    }
}
