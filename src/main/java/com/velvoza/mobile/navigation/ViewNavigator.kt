/*
 * Moves the UI to camera, folder, search and bookmark screens, either by replacing a fragment in a
 * container and adding it to the back stack or by starting an activity with extras. Camera lookups
 * read the connection session's viewGroups and cameras lists. The isTablet check decides which
 * container or dialog form the bookmark screens use.
 */
package com.velvoza.mobile.navigation

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.velvoza.mipsdkmobile.communication.Command
import com.velvoza.mobile.MainApplication
import com.velvoza.mobile.bookmark.cameras.BookmarkAddCamerasFragment
import com.velvoza.mobile.bookmark.cameras.BookmarkFilterFragment
import com.velvoza.mobile.bookmark.cameras.FilterDialogFragment
import com.velvoza.mobile.ux.CameraGridFragment
import com.velvoza.mobile.ux.CanvasSpinnerActivity
import com.velvoza.mobile.ux.FilterViewsFragment
import com.velvoza.mobile.ux.FullScreenActivity
import com.velvoza.mobile.ux.ItemsListFragment
import com.velvoza.mobile.ux.MainSpinnerActivity
import com.velvoza.mobile.ux.SearchFragment
import com.velvoza.mobile.ux.ViewDataItem
import com.velvoza.mobile.R

fun openCameraFromSession(id: String, session: MainApplication.ConnectionSession, activity: FragmentActivity) {
    // The cast throws if no item has this id or the item is not a SubItemGroup.
    val cameraOrGroup = session.viewGroups.firstOrNull { it.name == id } as Command.SubItemGroup
    // A group whose position is 1 opens its first child directly in full screen through
    // openFullScreen. Any other value shows a grid or a spinner screen.
    if (cameraOrGroup.position == 1) {
        val cameraItem = cameraOrGroup.children[0]
        openFullScreen(cameraItem.name, session, activity)
    } else {
        // Inside a MainSpinnerActivity with a drawer, the grid replaces the drawer content in
        // place. Other activities start a new CanvasSpinnerActivity that carries the group as the
        // "Item" extra.
        if (activity is MainSpinnerActivity && activity.isDrawerLayoutPresent) {
            activity.closeDrawer()

            val cameraGridFragment = CameraGridFragment(cameraOrGroup.type, cameraOrGroup.name, cameraOrGroup.position)
            activity.supportFragmentManager.beginTransaction().replace(R.id.mainDrawerActivityContent, cameraGridFragment).addToBackStack(null).commit()
        } else {
            val itemToCreateDialog = ViewDataItem(cameraOrGroup.type, null, cameraOrGroup.name, cameraOrGroup.position)
            activity.startActivity(Intent(activity, CanvasSpinnerActivity::class.java)
                    .setAction(Intent.ACTION_VIEW)
                    .putExtra("Item", itemToCreateDialog))
        }
    }
}

fun openFullScreen(id: String, session: MainApplication.ConnectionSession?, activity: FragmentActivity, cameraCount: Int = 1, cameraCurrent: Int = 0) {
    // The camera id is matched case-insensitively. A null session or no match makes the call do
    // nothing.
    session?.cameras?.firstOrNull { it.name.equals(id, true) }?.let { cameraInfo ->
        val bundle = Bundle().apply {
            // These keys receive the camera's type, name, startPosition and endPosition in that
            // order. InvokedFromSearch is always true from this helper.
            putString("CameraName", cameraInfo.type)
            putString("CameraId", cameraInfo.name)
            putInt("CameraWidth", cameraInfo.startPosition)
            putInt("CameraHeight", cameraInfo.endPosition)
            putInt("CameraCount", cameraCount)
            putInt("CameraCurrent", cameraCurrent)
            putBoolean("InvokedFromSearch", true)
        }

        val app = activity.application as MainApplication
        app.setPushRegistered(false)
        activity.startActivity(Intent(activity, FullScreenActivity::class.java)
                .setAction(Intent.ACTION_VIEW)
                .putExtras(bundle))
    }
}

fun openFolderItems(id: String, fragmentManager: FragmentManager, afterSearch: Boolean) {
    // The four animations are enter, exit, pop-enter and pop-exit, so going back plays the reverse
    // slide.
    fragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_top, R.anim.slide_in_top, R.anim.slide_out_bottom)
            .replace(R.id.fragment_container_root_layout, ItemsListFragment().apply {
                arguments = Bundle().apply {
                    putString("FOLDER_ID", id)
                    putBoolean("AFTER_SEARCH", afterSearch)
                }
            })
            .addToBackStack(if(afterSearch) null else id)
            .commit()
}

fun openSearch(fragmentManager: FragmentManager) {
    fragmentManager.beginTransaction()
            .replace(R.id.fragment_container_root_layout, SearchFragment())
            .addToBackStack(null)
            .commit()
}

fun openFilterViews(fragmentManager: FragmentManager) {
    fragmentManager.beginTransaction()
            .replace(R.id.fragment_container_root_layout, FilterViewsFragment())
            .addToBackStack(null)
            .commit()
}

fun openBookmarkFilter(fragmentManager: FragmentManager, activity: FragmentActivity) {
    // The dialog's filter takes the dialog's toolbar on tablets only (BookmarkFilterFragment).
    if (activity is MainSpinnerActivity && isTablet(activity)) {
        (FilterDialogFragment.Factory.newInstance() as DialogFragment).apply {
            // The last fragment in the manager's list becomes the target with request code 10, so
            // this throws if the manager holds no fragments yet.
            setTargetFragment(fragmentManager.fragments[fragmentManager.fragments.size - 1], 10)
            // Back presses and outside touches do not dismiss the dialog.
            isCancelable = false
            show(fragmentManager, null)
        }
    } else {
        // On other screens the filter replaces the root container under the tag
        // "bookmarks_filter", with the same target rule and request code as the dialog.
        fragmentManager.beginTransaction()
            .replace(R.id.fragment_container_root_layout, BookmarkFilterFragment.FACTORY.create().apply {
                setTargetFragment(fragmentManager.fragments[fragmentManager.fragments.size - 1], 10)
            }, "bookmarks_filter")
            .addToBackStack(null)
            .commit()
    }
}

fun openBookmarkAddCameras(fragmentManager: FragmentManager, targetFragment: Fragment, activity: FragmentActivity, cameraId: String?) {
    // On tablets the add-cameras screen goes into inner_dialog_filter_holder instead of the root
    // container. Its result reaches targetFragment with request code 11.
    val containerId = if (isTablet(activity)) R.id.inner_dialog_filter_holder else R.id.fragment_container_root_layout

    fragmentManager.beginTransaction()
        .replace(containerId, BookmarkAddCamerasFragment.newInstance(cameraId).apply {
            setTargetFragment(targetFragment, 11)
        })
        .addToBackStack(null)
        .commit()
}
