/*
 * Shows the camera grid for one fixed identifier on top of CameraGridFragment, and refuses loads,
 * video requests and reopening while a parent ContainerFragment is not user-visible. Creating the
 * options menu drives loading: requestResolutions runs loadCameras until initialLoadDone is set,
 * then calls showDrawerContent, which reopens the fragment once per refreshPending cycle.
 * onStartRefresh later redraws the grid and clears refreshPending, and onPaused and onResumed also
 * clear or set it. onRefresh re-arms loadCameras through loadStarted and, on the UI thread,
 * chooses between the empty view and the load-failed view.
 */
package com.velvoza.mobile.ux

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.velvoza.mobile.navigation.openSearch
import com.velvoza.mobile.R

class GridAllCamerasFragment : CameraGridFragment("", "BB16CC8F-A2C5-44F8-9D20-6E9AC57806F5", 0) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setLoading(false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_grid_all_cameras, container, false)
    }

    /**
     * Guards against overlapping loads; only onRefresh clears it, so a second loadCameras call
     * before a refresh returns at once.
     */
    private var loadStarted = false
    private lateinit var emptyView: EmptyView
    private lateinit var loadingFailedView: LoadingFailedView
    private var refreshPending = false
    protected override fun loadCameras() {
        if (loadStarted || !isParentActive) return
        loadStarted = true
        showLoading(null as Array<View>?)
        super.loadCameras()
        // Set as soon as the base call returns, so requestResolutions never calls loadCameras
        // again for this instance.
        initialLoadDone = true
    }

    protected override fun onRefresh() {
        super.onRefresh()
        loadStarted = false
        val activity = activity
        // runOnUiThread runs the update at once on the UI thread and posts it otherwise; with no
        // activity attached nothing is updated.
        activity?.runOnUiThread(object : Runnable {
            override fun run() {
                updateStateViews()
            }
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activity?.invalidateOptionsMenu()
        setLoadingLayout(view.findViewById<View?>(R.id.loading) as LoadingLayout?)
        emptyView = view.findViewById(R.id.canvas_empty_content)
        emptyView.state = EmptyView.State.NO_CAMERAS_ON_SERVER
        loadingFailedView = view.findViewById(R.id.canvas_loading_failed)
        // loadCameras only starts a new load here if onRefresh has cleared loadStarted since the
        // last attempt.
        loadingFailedView.button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val loadingFailedView1 = loadingFailedView
                loadingFailedView1.setVisibility(View.GONE)
                loadCameras()
            }
        })
        val gridView: GridView? = view.findViewById<View>(R.id.gridview) as GridView?
        if (gridView != null) gridView.setNestedScrollingEnabled(true)

        val mainActivity = activity as? MainSpinnerActivity
        // The toolbar is reset only for a MainSpinnerActivity without a drawer layout, and only
        // while the parent is visible.
        if (mainActivity != null && !mainActivity.isDrawerLayoutPresent && isParentActive)
            mainActivity.setToolbarMode(MainSpinnerActivity.ToolbarMode.DEFAULT)
    }

    override fun reopenFragment() {
        // Replaces this fragment with a fresh instance, so its state fields start over; a hidden
        // parent makes this a no-op.
        if (!isParentActive) return
        val activity = activity
        // The activity's own fragment is swapped in the activity; a tab's inside its container.
        if (parentFragment == null) activity!!.supportFragmentManager.beginTransaction()
            .replace(R.id.mainDrawerActivityContent, GridAllCamerasFragment()).commit() else parentFragment!!.childFragmentManager
            .beginTransaction().replace(
                R.id.fragment_container_root_layout,
                GridAllCamerasFragment()
            ).commit()
    }

    override fun setScreenTitle(screenTitle: String?) {
        // The title is shown and the button is wired to open the drawer from the start edge only
        // when this view has the burger button and the activity has a drawer layout; otherwise the
        // action_bar_fragment view is removed from its parent.
        if (view?.findViewById<View?>(R.id.burg_menu) != null && activity?.findViewById<View?>(R.id.drawer_layout) != null) {
            val screenTitleTW = view?.findViewById<View?>(R.id.screen_title) as? TextView
            if (screenTitleTW != null) screenTitleTW.text = screenTitle
            val burgerBTN = view?.findViewById<View?>(R.id.burg_menu) as? ImageButton
            if (burgerBTN != null) {
                burgerBTN.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        val popup = activity?.findViewById<View?>(R.id.drawer_layout) as? DrawerLayout
                        popup?.openDrawer(GravityCompat.START)
                    }
                })
            }
        } else {
            val container = view?.findViewById<View>(R.id.action_bar_fragment)
            if (container != null) {
                val parent = container.parent as ViewGroup
                parent.removeView(container)
            }
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        val filterItem: MenuItem? = menu.findItem(R.id.item_filter)
        if (filterItem != null) filterItem.isVisible = false
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_items_list, menu)
        // Each menu creation re-runs requestResolutions, so loading and reopening follow menu
        // inflation.
        requestResolutions()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == R.id.item_search) {
            openSearch()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private var initialLoadDone = false
    public override fun onStartRefresh() {
        super.onStartRefresh()
        refreshGrid()
    }

    override fun requestVideo(position: Int) {
        if (!isParentActive) return
        super.requestVideo(position)
    }

    private fun requestResolutions() {
        if (!initialLoadDone) loadCameras()
        showDrawerContent()
    }

    private fun refreshGrid() {
        refreshGridContent()
    }

    private fun showDrawerContent() {
        // refreshPending makes reopenFragment run only once until refreshGridContent or onPaused
        // clears the flag.
        if (refreshPending) return
        refreshPending = true
        // If the parent is hidden, reopenFragment does nothing, yet refreshPending stays true, so
        // later calls also skip until the flag is cleared.
        reopenFragment()
    }

    private fun refreshGridContent() {
        // Refreshes only after showDrawerContent or onResumed has set refreshPending, then clears it.
        if (!refreshPending) return
        gridView.invalidateViews()
        if (gridView.adapter != null) {
            // The cast assumes the grid's adapter is a GridFragment.GridAdapter.
            val adapter = gridView.adapter as GridFragment.GridAdapter
            adapter.refresh()
        }
        // Videos stop after the redraw; clearing the flag last lets the next showDrawerContent
        // reopen again.
        stopAllVideos()
        refreshPending = false
    }

    override fun isLoadAllowed(): Boolean {
        return super.isLoadAllowed() && isParentActive
    }

    public override fun onPaused() {
        super.onPaused()
        // A hidden parent leaves the flag untouched on both pause and resume.
        if (isParentActive) refreshPending = false
    }

    override fun onResumed() {
        super.onResumed()
        if (isParentActive) refreshPending = true
    }

    private fun updateStateViews() {
        val activity = activity
        // Nothing changes without an activity, app or session, or when the activity has a drawer
        // layout.
        if (activity == null || vApp == null || vApp.connectionSession == null) return
        val drawerLayout = activity.findViewById<View?>(R.id.drawer_layout)
        if (drawerLayout != null) return
        val cameras = cameras
        // If there are no cameras and the session views are null, the load-failed view shows; if
        // there are no cameras but views exist, the empty view shows; any camera hides both.
        if (cameras == null || cameras.size == 0) {
            if (vApp.connectionSession.views == null) {
                emptyView.setVisibility(View.GONE)
                loadingFailedView.setVisibility(View.VISIBLE)
            } else {
                emptyView.setVisibility(View.VISIBLE)
                loadingFailedView.setVisibility(View.GONE)
            }
        } else {
            emptyView.setVisibility(View.GONE)
            loadingFailedView.setVisibility(View.GONE)
        }
    }

    protected override fun openOutputs(userInitiated: Boolean) {
        // The caller's flag is ignored; outputs always open as user-initiated.
        super.openOutputs(true)
    }

    private fun openSearch() {
        val fm = parentFragment!!.childFragmentManager
        openSearch(fm)
    }

    private val isParentActive: Boolean
        get() {
            val parent = parentFragment
            // Any other parent, including none, counts as active.
            if (parent !is ContainerFragment) return true
            return parent.isUserVisible()
        }
}
