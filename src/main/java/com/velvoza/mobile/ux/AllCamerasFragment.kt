/*
 * Lists the cameras the app returns for one fixed identifier, giving the ItemsListFragment base
 * its items, title, header and empty state. fetchItems copies the returned array into a new
 * ArrayList and passes null through unchanged. The options menu hides its filter entry, and
 * selecting any item opens search in the parent fragment's child fragment manager.
 */
package com.velvoza.mobile.ux

import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import com.velvoza.mipsdkmobile.communication.Command
import com.velvoza.mobile.navigation.openSearch
import com.velvoza.mobile.R

class AllCamerasFragment : ItemsListFragment() {

    override fun fetchItems(): ArrayList<Command.SubItem>? {
        return app.getCameraList("BB16CC8F-A2C5-44F8-9D20-6E9AC57806F5")?.toCollection(ArrayList())
    }

    public override fun getTitleText(): String {
        val unable_to_retrieve_cameras = getString(R.string.unable_to_retrieve_cameras)
        return unable_to_retrieve_cameras
    }

    override fun resolveEmptyState(loading: Boolean): EmptyView.State {
        // While loading the state stays UNKNOWN, so NO_CAMERAS_ON_SERVER appears only once loading
        // has finished.
        return if (loading) EmptyView.State.UNKNOWN else EmptyView.State.NO_CAMERAS_ON_SERVER
    }

    override fun getHeaderText(): String? {
        return getString(R.string.view_title_allcameras)
    }

    override fun hasFolderId(): Boolean = true

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_items_list, menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        val filterItem: MenuItem? = menu.findItem(R.id.item_filter)
        if (filterItem != null) filterItem.isVisible = false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        reload()
        return true
    }

    private fun reload() {
        // Requires a parent fragment; the !! throws when there is none.
        val fm = parentFragment!!.childFragmentManager
        openSearch(fm)
    }
}
