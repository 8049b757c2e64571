/*
 * Tab page that hosts one list fragment, chosen by the ContainerMode argument, in a child fragment
 * manager and opens folder levels on top of it. Menu calls, refresh requests and visibility
 * changes are forwarded to the children. The child back stack serves as folder navigation:
 * goUpOneLevel pops it, and each change rebuilds a comma-separated folder path stored in the
 * connection session. Visibility from both the menu and the user hint lands in one flag that
 * children can read.
 */
package com.velvoza.mobile.ux

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.velvoza.mobile.MainApplication
import com.velvoza.mobile.bookmark.cameras.BookmarkListFragment
import com.velvoza.mobile.navigation.openFolderItems
import com.velvoza.mobile.R

class ContainerFragment : Fragment(), MediaStatus, UpdateListener {

    /**
     * Set in onCreate, which fails if the fragment is not attached to an activity.
     */
    private lateinit var vApp: MainApplication
    private var userVisible = false
    /**
     * Used both to split the FOLDER_PATH argument and to join the stored breadcrumb, so the two
     * formats match.
     */
    private val pathSeparator = ","

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        val activity = this.activity
        vApp = activity!!.application as MainApplication
        // Registered once per instance, so every push or pop of a folder level rewrites the stored
        // path.
        childFragmentManager.addOnBackStackChangedListener { updateBreadcrumb() }

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.fragment_container, container, false)

        // A missing or unknown mode falls back to the item list; the tag chosen below is how
        // setMenuVisibility finds the bookmark list.
        val frag = when (this.arguments?.getString("ContainerMode")) {
            "BookmarksList" -> BookmarkListFragment()
            "CamerasList" -> AllCamerasFragment()
            "CamerasGrid" -> GridAllCamerasFragment()
            else -> ItemsListFragment()
        }

        var tag = "item_list"
        when (arguments?.getString("ContainerMode")) {
            "BookmarksList" -> tag = "bookmarks_list"
            "CamerasList" -> tag = "cameras_list"
            "CamerasGrid" -> tag = "cameras_grid"
        }

        // The child receives FOLDER_ID as its only argument.
        arguments?.getString("FOLDER_ID")?.let {
            val bundle = Bundle()
            bundle.putString("FOLDER_ID", it)
            frag.arguments = bundle
        }
        // A view made again (Back from a grid or details over the hub's tabs) keeps the lists shown
        if (childFragmentManager.findFragmentById(R.id.fragment_container_root_layout) != null) return root
        childFragmentManager.beginTransaction().replace(R.id.fragment_container_root_layout, frag, tag).commit()

        // Each segment is opened in order, so "a,b" opens a and then b.
        arguments?.getString("FOLDER_PATH")?.split(pathSeparator)?.forEach {
            openFolderItems(it, childFragmentManager, false)
        }

        return root
    }

    /**
     * Passes the change on to a visible bookmark list and logs when that list is shown.
     */
    override fun setMenuVisibility(menuVisible: Boolean) {
        super.setMenuVisibility(menuVisible)
        // The pager shows a page (menu visible) before it tells it so (user visible hint), and
        // the bookmark list asks isUserVisible.
        userVisible = menuVisible
        // While not added the change is passed to super but not forwarded to children.
        if (isAdded == false) {
            return
        }

        val fm = childFragmentManager

        // Only the bookmark list receives the change, and the tab-opened event is logged on every
        // change to visible while that list is added.
        val frag = fm.findFragmentByTag("bookmarks_list")
        if (frag != null) {
            if (frag.isAdded) {
                frag.setMenuVisibility(menuVisible)
                if (menuVisible) {
                    vApp.analyticsTracker?.logBookmarkListTabOpened()
                }
            }
        }
    }

    /**
     * UpdateListener
     */

    override fun refresh() {
        val fm = childFragmentManager

        val fragments = fm.fragments
        // Children that do not implement UpdateListener are skipped.
        for (frag in fragments) {
            if (frag is UpdateListener) {
                frag.refresh()
            }
        }
    }

    ////
    // Menu
    ////

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        val fm = childFragmentManager

        val fragments = fm.fragments
        // Every child gets the menu call in the child manager's order, whatever its own
        // options-menu setting.
        for (frag in fragments) {
            frag.onCreateOptionsMenu(menu, inflater)
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        val fm = childFragmentManager

        val fragments = fm.fragments
        for (frag in fragments) {
            frag.onPrepareOptionsMenu(menu)
        }
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val fm = childFragmentManager

        val fragments = fm.fragments
        // The first child that handles the item ends the loop; with no children, or none that
        // handle it, false is returned.
        for (frag in fragments) {
            if (frag.onOptionsItemSelected(item)) {
                return true
            }
        }

        return false
    }

    override fun onDestroyOptionsMenu() {
        val fm = childFragmentManager

        val fragments = fm.fragments
        for (frag in fragments) {
            frag.onDestroyOptionsMenu()
        }
    }

    /**
     * Media Status observation
     */

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Shares the flag with setMenuVisibility, so whichever call comes last decides
        // isUserVisible.
        userVisible = isVisibleToUser
    }

    /**
     * True when at least one folder level is pushed on the child back stack.
     */
    override fun hasUpperLevels(): Boolean {
        val fm = childFragmentManager
        return fm.backStackEntryCount > 0
    }

    override fun goUpOneLevel(): Boolean {
        val fm = childFragmentManager
        // popBackStack runs asynchronously, so the count and breadcrumb change after this returns;
        // false at the root lets the caller handle Back itself.
        if (fm.backStackEntryCount > 0) {
            fm.popBackStack()
            return true
        }
        return false
    }

    fun isUserVisible(): Boolean {
        return userVisible
    }

    // Joins the back stack entry names into one path and stores it in the application.
    private fun updateBreadcrumb() {
        val fm = childFragmentManager
        val count = fm.backStackEntryCount
        var breadcrumb = ""
        // Entries go from bottom to top, unnamed ones are skipped, and the separator goes only
        // between names: "12", null, "34" give "12,34", and an empty stack stores an empty path.
        for (i in 0 until count) {
            val name = childFragmentManager.getBackStackEntryAt(i).name
            if (name != null) {
                if (breadcrumb.isEmpty() == false) {
                    breadcrumb += pathSeparator
                }
                breadcrumb += name
            }
        }
        // Nothing is stored when there is no connection session.
        vApp.connectionSession?.setFolderPath(breadcrumb)
    }
}
