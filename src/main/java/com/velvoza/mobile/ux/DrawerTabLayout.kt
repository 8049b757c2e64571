/*
 * A TabLayout that holds the enclosing activity's drawer locked open from the moment a finger goes
 * down on the tabs until it lifts. Touch actions arrive through both the intercept and touch
 * callbacks and feed one lock/unlock pair, guarded by a flag.
 */
package com.velvoza.mobile.ux

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.tabs.TabLayout
import com.velvoza.mobile.ux.common.findActivity
import com.velvoza.mobile.R

internal class DrawerTabLayout(context: Context, attrs: AttributeSet) : TabLayout(context, attrs) {
    private var drawerLocked = false
    /**
     * Resolved on first use and cached, including a null result when there is no activity or no
     * drawer view; every drawer call is then a no-op.
     */
    private val drawer by lazy(DrawerLayoutProvider())

    private inner class DrawerLayoutProvider : () -> DrawerLayout? {
        override fun invoke(): DrawerLayout? {
            return findDrawer()
        }

        private fun findDrawer(): DrawerLayout? {
            val activity = context.findActivity()
            return activity?.findViewById(R.id.drawer_layout)
        }
    }

    override fun onInterceptTouchEvent(event: MotionEvent?): Boolean {
        handleTouchAction(event?.action)
        return super.onInterceptTouchEvent(event)
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        handleTouchAction(event?.action)
        return super.onTouchEvent(event)
    }

    /**
     * Only down and up matter; other actions and a null event change nothing.
     */
    private fun handleTouchAction(action: Int?) {
        when (action) {
            MotionEvent.ACTION_DOWN -> lockDrawer()
            MotionEvent.ACTION_UP -> unlockDrawer()
        }
    }

    /** Locks the drawer while the user interacts with the tabs. */
    private fun lockDrawer() {
        // The flag keeps the lock from being reapplied when a down may reach both the intercept
        // and the touch callback.
        if (!drawerLocked) {
            drawer?.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN)
            drawerLocked = true
        }
    }

    private fun unlockDrawer() {
        if (drawerLocked) {
            drawer?.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
            drawerLocked = false
        }
    }
}
