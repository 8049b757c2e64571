/*
 * Lists the view groups of the current connection session as a multiple-choice list, so the user
 * can choose which views stay enabled on the current server. onCreate starts a background thread
 * that fills items and then posts refreshList to the UI thread, which builds the adapter and
 * checks each row from the server's enabled state. The itemsLoading flag is shared by both paths,
 * and it keeps a second load from starting while one runs. The save menu item writes the unchecked
 * rows as the server's disabled views, stores the server through ServerStore and pops the parent's
 * child back stack.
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
import com.velvoza.mipsdkmobile.communication.Command
import com.velvoza.mobile.ConnectionManager
import com.velvoza.mobile.MainApplication
import com.velvoza.mobile.ServerStore
import com.velvoza.mobile.R

class FilterViewsFragment : BaseFragment(), UpdateListener {

    private val items = ArrayList<ListDataItem>()
    /**
     * Set before the loader thread starts and cleared in refreshList; loadItems and refresh both
     * check it, so at most one load runs at a time.
     */
    private var itemsLoading: Boolean = false

    private lateinit var app: MainApplication
    private var viewCache: HashMap<*, *>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        app = activity!!.application as MainApplication

        // Loading starts before any view exists; updateLoadingIndicator returns early until
        // onViewCreated sets the loading layout and calls it again.
        loadItems()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_filter, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        activity?.invalidateOptionsMenu()

        setLoadingLayout(view.findViewById(R.id.loading))
        updateLoadingIndicator()

        if (activity is MainSpinnerActivity) {
            (activity as MainSpinnerActivity).setToolbarMode(MainSpinnerActivity.ToolbarMode.INDICATOR_CLOSE_ICON)
        }

        val lv = getListView()
        // Multiple choice gives each row its own checked state, which populateAdapter sets and
        // saveChanges reads back by position.
        lv.choiceMode = ListView.CHOICE_MODE_MULTIPLE
    }

    override fun refresh() {
        // Reloads only when there is nothing to show, meaning no adapter or an adapter with zero
        // rows, and no load is already running.
        if ((null == getListAdapter() || getListAdapter()!!.count == 0) && !itemsLoading)
            loadItems()
    }

    private fun loadItems() {
        if (itemsLoading)
            return

        // When not connected nothing starts and the flag stays false, so a later refresh can try
        // again.
        if (ConnectionManager.isConnected()) {
            itemsLoading = true

            updateLoadingIndicator()

            val t = Thread(Runnable {
                val cs = app.getConnectionSession()

                val viewCams = cs?.getViewGroups()
                populateItems(viewCams)

                // If the fragment has no activity by then, the list update is skipped.
                activity?.runOnUiThread { refreshList() }

            }, javaClass.simpleName + " items loading")
            t.start()
        }
    }

    private fun populateItems(viewCams: ArrayList<Command.SubItem>?) {
        // Without a context, items is left as it was, so rows from an earlier load remain.
        if (context == null)
            return

        items.clear()

        // A null result leaves items empty, and populateAdapter then sets no adapter.
        if (viewCams == null)
            return

        for (sub in viewCams)
            items.add(ListDataItem(sub,  context!!))
    }

    private fun refreshList() {
        itemsLoading = false
        updateLoadingIndicator()

        populateAdapter()
    }

    private fun updateLoadingIndicator() {
        if (loadingLayout == null)
            return

        if (itemsLoading) {
            showLoading(null)
        } else {
            hideLoading(null)
        }
    }

    private fun populateAdapter() {
        if (activity != null && !items.isEmpty()) {
            // The adapter is built from items, so list position ii and items[ii] refer to the same
            // view.
            setListAdapter(ItemsListAdapter(activity!!, items))

            // Check every view that is not disabled on the current server
            for (ii in 0 until items.size) {
                val li = items[ii]

                val isEnabled = ConnectionManager.getCurrentServer().isViewEnabled(li.id)

                // A row is checked when the server reports its view as enabled.
                getListView().setItemChecked(ii, isEnabled)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.filter_views_menu, menu)

        setupSlidingButton()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.item_save_changes -> {
                saveChanges()
                // The result of popBackStackImmediate becomes the value returned to the menu
                // system.
                parentFragment!!.childFragmentManager.popBackStackImmediate()
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun saveChanges() {
        val lv = getListView()

        val cip = lv.checkedItemPositions

        // Unchecked positions are stored as disabled views
        val disabledViews = ArrayList<String>()

        // Walks the sparse checked-state array; each entry whose value is false maps its key
        // position back to items, e.g. an entry (2, false) adds items[2].id.
        for (ii in 0 until cip.size()) {
            val isChecked = cip.valueAt(ii)

            if (!isChecked) {
                val pos = cip.keyAt(ii)
                val id = items[pos].id

                disabledViews.add(id)
            }
        }

        val server = ConnectionManager.getCurrentServer()

        // The new list replaces the server's disabled views, so any checked row ends up enabled.
        server.setDisabledViews(disabledViews)

        // The store is opened, updated and closed within each save.
        val tss = ServerStore(context!!)
        tss.updateServer(server)
        tss.close()
    }

    fun isSaveEnabled(): Boolean {
        return true
    }

    fun clearCache() {
        // Called from onDestroy; the safe call does nothing while viewCache is null.
        viewCache?.clear()
    }

    override fun onDestroy() {
        super.onDestroy()
        clearCache()
    }
}
