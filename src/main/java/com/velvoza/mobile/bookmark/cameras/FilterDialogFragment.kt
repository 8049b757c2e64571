/*
 * Shows the bookmark filter screen as a child fragment inside a dialog that has its own toolbar
 * and is sized to the window. On first creation the filter fragment becomes the first child
 * back-stack entry. The toolbar's navigation pops deeper entries and dismisses the dialog at the
 * root, and returning to a single entry restores the root toolbar's menu, close icon and title.
 * The size is recomputed on start and on every configuration change. When the filter reports that
 * it was applied, the dialog notifies its target fragment with request code 10 and closes.
 */
package com.velvoza.mobile.bookmark.cameras

import android.app.Activity
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import com.velvoza.mobile.R

class FilterDialogFragment : DialogFragment(), BookmarkFilterFragment.FilterResultListener {

    companion object Factory {
        fun newInstance(): FilterDialogFragment {
            return FilterDialogFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_filter_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A count of 1 means the root filter screen is showing; this also fires for the first
        // commit below, which takes the count from 0 to 1.
        childFragmentManager.addOnBackStackChangedListener {
            if (childFragmentManager.backStackEntryCount == 1) {
                setupToolbar()
            }
        }

        val toolbar = requireView().findViewById<Toolbar>(R.id.toolbarFilter)
        toolbar.setNavigationOnClickListener {
            // Two or more entries mean a deeper screen sits over the root, so navigation steps
            // back to it; at the root it closes the dialog.
            if (childFragmentManager.backStackEntryCount >= 2) {
                childFragmentManager.popBackStack()
            } else {
                dialog?.dismiss()
            }
        }

        val filterAndSortFragment = BookmarkFilterFragment.FACTORY.create()

        // Added only on first creation, because after recreation the child fragment manager
        // restores its own back stack.
        if (savedInstanceState == null) {
            childFragmentManager.beginTransaction()
                .replace(R.id.inner_dialog_filter_holder, filterAndSortFragment)
                .addToBackStack(null)
                .commit()
        } else if (childFragmentManager.backStackEntryCount == 1) {
            // Restored at the root: the back stack does not change, so the listener above does not
            // run; the new toolbar gets the close icon, menu and title here.
            setupToolbar()
        }
    }

    private fun setupToolbar() {
        // Clearing first keeps the menu items from being added again each time the root screen
        // returns.
        requireView().findViewById<Toolbar>(R.id.toolbarFilter).menu.clear()
        requireView().findViewById<Toolbar>(R.id.toolbarFilter).inflateMenu(R.menu.filter_views_menu)
        requireView().findViewById<Toolbar>(R.id.toolbarFilter).setNavigationIcon(R.drawable.close_white)

        val filterToolbar = requireView().findViewById<Toolbar>(R.id.toolbarFilter)
        filterToolbar.title = getString(R.string.filter_bookmarks_screen_title)
    }

    override fun onStart() {
        super.onStart()
        updateDialogSize()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updateDialogSize()
    }

    private val windowWidth: Int
        get() {
            val width: Int
            // On API 30 and later, the width is the window bounds minus the left and right
            // system-bar insets, counted even while the bars are hidden, for example 1080 minus 0
            // and 0 gives 1080. If no window metrics are available, the width is 0.
            if (Build.VERSION.SDK_INT >= 30) {
                val windowMetrics = activity?.windowManager?.currentWindowMetrics
                if (windowMetrics == null) {
                    width = 0
                } else {
                    val insets = windowMetrics.windowInsets.getInsetsIgnoringVisibility(
                        WindowInsets.Type.systemBars()
                    )
                    val bounds = windowMetrics.bounds

                    width = bounds.width() - insets.left - insets.right
                }
                return width
            } else {
                // On older releases, the full width of the default display is used, with no inset
                // subtraction.
                val displayMetrics = DisplayMetrics()
                activity?.windowManager?.defaultDisplay?.getMetrics(displayMetrics)
                return displayMetrics.widthPixels
            }
        }

    /**
     * Same scheme as windowWidth, using the top and bottom insets, for example 2400 minus 80 and
     * 120 gives 2200.
     */
    private val windowHeight: Int
        get() {
            val height: Int
            if (Build.VERSION.SDK_INT >= 30) {
                val windowMetrics = activity?.windowManager?.currentWindowMetrics
                if (windowMetrics == null) {
                    height = 0
                } else {
                    val insets = windowMetrics.windowInsets.getInsetsIgnoringVisibility(
                        WindowInsets.Type.systemBars()
                    )
                    val bounds = windowMetrics.bounds

                    height = bounds.height() - insets.top - insets.bottom
                }
                return height
            } else {
                val displayMetrics = DisplayMetrics()
                activity?.windowManager?.defaultDisplay?.getMetrics(displayMetrics)
                return displayMetrics.heightPixels
            }
        }

    /**
     * Portrait uses 70% of both sides and landscape uses 50% width by 90% height, truncated by
     * toInt; for example 1080 by 2200 in portrait gives 756 by 1540.
     */
    private fun updateDialogSize() {
        val configuration = resources.configuration
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            dialog?.window?.setLayout((windowWidth * 0.7).toInt(), (windowHeight * 0.7).toInt())
        } else {
            dialog?.window?.setLayout((windowWidth * 0.5).toInt(), (windowHeight * 0.9).toInt())
        }
    }

    /**
     * Called by the filter fragment. It forwards RESULT_OK with no data and then dismisses, so the
     * dialog needs a target fragment set before it is shown.
     */
    override fun onFilterApplied() {
        // 10 is the request code under which the target opened the filter dialog
        targetFragment!!.onActivityResult(10, Activity.RESULT_OK, null)
        dialog?.dismiss()
    }
}
