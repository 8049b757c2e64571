/*
 * Shows a searchable list of views, cameras and folders from the current connection session, along
 * with recent search history. On creation a background thread fills three item lists from the
 * session when connected. The UI thread then builds a SearchAdapter over those lists and filters
 * it with the current query. Each text change in the activity's SearchView re-filters the adapter.
 * Submitting, or tapping a row, records the query in history and opens the matching view, camera
 * or folder; the query text is kept across view destruction and restored when the view is
 * recreated.
 */
package com.velvoza.mobile.ux

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.ListView
import androidx.appcompat.widget.SearchView
import com.velvoza.mipsdkmobile.Logger
import com.velvoza.mobile.ConnectionManager
import com.velvoza.mobile.MainApplication
import com.velvoza.mobile.navigation.openCameraFromSession
import com.velvoza.mobile.navigation.openFolderItems
import com.velvoza.mobile.navigation.openFullScreen
import com.velvoza.mobile.ux.EmptyView.State.NO_SEARCH_RESULTS
import com.velvoza.mobile.ux.ListDataItem.ItemType
import com.velvoza.mobile.ux.ListDataItem.ItemType.RECENT
import com.velvoza.mobile.ux.SearchAdapter.SearchContext
import com.velvoza.mobile.R

class SearchFragment : BaseFragment(), SearchView.OnQueryTextListener, UpdateListener {
    /**
     * Keeps loadItems from starting a second loading thread; it is cleared again on the UI thread
     * in reload.
     */
    private var itemsLoading = false
    private lateinit var emptyView: EmptyView
    private lateinit var searchView: SearchView
    /**
     * Filled by the loading thread and handed to the SearchAdapter; these lists are only appended
     * to, never cleared here.
     */
    private val viewItems = ArrayList<ListDataItem>()
    private val cameraItems = ArrayList<ListDataItem>()
    private val folderItems = ArrayList<ListDataItem>()
    private var adapter: SearchAdapter? = null
    private val tag: String = SearchFragment::class.java.name
    /**
     * Outlives onDestroyView so the text can be put back into the SearchView in the next
     * onViewCreated.
     */
    private var queryText = ""

    private lateinit var app: MainApplication

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        app = activity!!.application as MainApplication
        // Loading starts before any view exists; updateLoadingState ignores the call until a view
        // is present.
        loadItems()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.fragment_search, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activity?.invalidateOptionsMenu()

        setLoadingLayout(view.findViewById(R.id.loading))
        // Shows the spinner if the load started in onCreate is still running when the view
        // appears.
        updateLoadingState()

        (activity as? MainSpinnerActivity)?.apply {
            setToolbarMode(MainSpinnerActivity.ToolbarMode.SEARCH)
        }

        emptyView = view.findViewById(android.R.id.empty)

        // The SearchView belongs to the activity's toolbar, not to this fragment's layout.
        searchView = activity!!.findViewById(R.id.search_widget)
        searchView.setOnQueryTextListener(this)

        //removing the X of the search view
        (searchView.findViewById(R.id.search_close_btn) as? ImageView)?.let {
            (it.parent as? ViewGroup)?.removeView(it)
        }

        searchView.requestFocus()
        searchView.isIconified = false

        if (queryText.isNotBlank()) {
            // Puts the text back without submitting it; the resulting text change re-filters if an
            // adapter already exists.
            searchView.setQuery(queryText, false)
            // Makes an empty result list appear as having no search results.
            emptyView.state = NO_SEARCH_RESULTS
        }
    }

    override fun onDestroyView() {
        val activity = activity!!
        // Hides the soft keyboard raised by the focused SearchView before the view goes away.
        activity.currentFocus?.let {
            val inputMethodManager = this.activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(it.windowToken, 0)
        }
        // Read here because the SearchView lives on after this fragment's view is gone.
        queryText = searchView.query.toString()
        super.onDestroyView()
    }

    override fun refresh() {
        // Only reloads when no adapter has been built yet, for example when the first attempt ran
        // while disconnected.
        if (adapter == null) {
            loadItems()
        }
    }

    private fun loadItems() {
        if (itemsLoading) return
        // When offline nothing starts and itemsLoading stays false, so a later refresh can try
        // again.
        if (ConnectionManager.isConnected()) {
            itemsLoading = true
            updateLoadingState()
            // Session calls run off the UI thread, and the results are passed back through
            // runOnUiThread.
            Thread({
                val viewCameras = app.connectionSession?.getViewGroups() ?: arrayListOf()

                val cameras = app.connectionSession?.getCameras() ?: arrayListOf()

                // context is null once the fragment is detached; in that case no items are added.
                if (context != null) {
                    viewCameras.forEach { viewCamera ->
                        viewItems.add(ListDataItem(viewCamera, context!!))
                    }

                    cameras.forEach { camera ->
                        cameraItems.add(ListDataItem(camera, context!!))
                    }

                    // Folders are the allViews entries whose value equals "Folder".
                    val cameraFolders = app.connectionSession?.allViews?.filter { it.value == "Folder" } ?: arrayListOf()

                    cameraFolders.forEach { cameraFolder ->
                        folderItems.add(ListDataItem(cameraFolder, context!!))
                    }
                }

                // reload touches views and the list adapter, so it must run on the UI thread; it
                // is skipped when no activity remains.
                activity?.runOnUiThread {
                    reload()
                }
            }, "${javaClass.simpleName} items loading").start()
        }
    }

    private fun reload() {
        itemsLoading = false
        updateLoadingState()
        buildAdapter()
    }

    private fun updateLoadingState() {
        // Does nothing before onViewCreated or after onDestroyView, when view is null.
        view ?: return
        if (itemsLoading) {
            showLoading(null)
        } else {
            hideLoading(null)
        }
    }

    private fun buildAdapter() {
        // Needs both an activity and a session; if either is missing no adapter is set, and
        // refresh will call loadItems again.
        activity?.let { activity ->
            app.connectionSession?.let { session ->
                val searchContext = SearchContext(
                    viewItems, cameraItems, folderItems, session.cameraIdsWithPtz, session.getMicrophones().keys.toHashSet(), session.getSpeakers().keys.toHashSet())
                adapter = SearchAdapter(activity, searchContext)
                adapter?.apply {
                    setHistory(buildHistoryItems())
                    // Applies any query already typed; this first filter's completion switches the
                    // empty view to its no-results state.
                    filterItems(searchView.query.toString()) { _ ->
                        emptyView.state = NO_SEARCH_RESULTS
                    }
                }
                listAdapter = adapter
            }
        }
    }

    override fun onListItemClick(list: ListView, view: View, position: Int, id: Long) {
        val item = list.adapter.getItem(position) as ListDataItem
        // TITLE rows cannot be selected.
        if (item.type == ItemType.TITLE) return

        onItemSelected(item)
    }

    private fun openFolder(item: ListDataItem) {
        val folderId = item.id
        openFolderItems(folderId, parentFragment!!.childFragmentManager, true)
    }

    private fun openView(item: ListDataItem) {
        val viewId = item.id
        openCameraFromSession(viewId, app.connectionSession, activity!!)
    }

    private fun openCamera(item: ListDataItem) {
        val cameraId = item.id
        openFullScreen(cameraId, app.connectionSession, activity!!)
    }

    override fun onQueryTextSubmit(query: String?): Boolean {
        Logger.logDebug(tag, "OnQueryText submit: $query")
        // Enter opens the first selectable result; returns false when there is no adapter or no
        // such item.
        return adapter?.findFirstNonTitleItem()?.let{ firstItem ->
            onItemSelected(firstItem)
            true
        } ?: false
    }

    override fun onQueryTextChange(searchText: String): Boolean {
        Logger.logDebug(tag, "==> Searching for: \"${searchText.trim()}\"")
        // Passes no completion callback, so typing leaves the empty view state untouched.
        filterItems(searchText, null)
        return false
    }

    private fun filterItems(queryText: String, callback: ((Any) -> Unit)?) {
        // The query is trimmed before filtering; with a null adapter nothing happens.
        adapter?.filter?.filter(
            queryText.trim(),
            callback?.let { FilterCompleteListener(it) }
        )
    }

    private fun addSearchHistory(queryText: String) {
        // Updates the app-wide history, then rebuilds the adapter's history rows from it.
        app.addSearchHistoryItem(queryText)
        adapter?.setHistory(buildHistoryItems())
    }

    private fun buildHistoryItems(): List<ListDataItem> {
        return app.getSearchHistory().map { queryText ->
            ListDataItem(RECENT, queryText)
        }
    }

    private fun onItemSelected(item: ListDataItem) {
        if (item.type == RECENT) {
            // Copies a recent search into the box without submitting it, so the text recorded
            // below is that search's title.
            searchView.setQuery(item.title, false)
        }
        // Records the trimmed query text, not the selected item's name, on every selection.
        addSearchHistory(searchView.query.toString().trim())

        // RECENT and any other type only update the query and history.
        when (item.type) {
            ItemType.VIEW ->
                openView(item)
            ItemType.CAMERA ->
                openCamera(item)
            ItemType.FOLDER ->
                openFolder(item)
            else -> {
            }
        }
    }

    fun isFilterable(): Boolean = true
}
