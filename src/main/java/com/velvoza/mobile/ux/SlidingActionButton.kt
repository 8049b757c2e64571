package com.velvoza.mobile.ux

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.AbsListView
import androidx.core.view.ViewCompat
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.velvoza.mobile.R

/**
 * Floating action button with sliding animation support
 */
class SlidingActionButton(context: Context, attrs: AttributeSet) : FloatingActionButton(context, attrs),
    AbsListView.OnScrollListener {

    private var slidingHandler: ScrollableListView? = null
    private var hasFixedPosition: Boolean = false
    private var hideEnabled: Boolean = true
    private var lastFirstVisible: Int = 0
    private var scrollState: Int = 0
    private var visible   : Boolean = true

    // Animation-related fields
    private val interpolator = AccelerateDecelerateInterpolator()
    private val animDuration = 200L
    /**
     * Computed once on first use; height and margin changes after that are not picked up.
     */
    private val translationValue: Float by lazy {
        // Moves the button fully below its bottom edge, margin included
        height.toFloat() + ((layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0)
    }

    init {
        // Read attributes from XML declaration
        context.obtainStyledAttributes(attrs, R.styleable.SlidingActionButton).apply {
            // Index 0 is the only attribute read from the styleable; hiding defaults to enabled.
            hideEnabled = getBoolean(0, true)
            recycle()
        }
    }

    override fun show() {
        if (visible) {
            return
        }
        visible = true
        ViewCompat.animate(this)
            .setInterpolator(interpolator)
            .setDuration(animDuration)
            .translationY(0f)

        // Allow scrolling
        slidingHandler?.setScrollEnabled(true)
    }

    override fun hide() {
        // With hiding disabled the button stays on screen and scrolling is never locked by it.
        if (!visible || !hideEnabled) {
            return
        }
        visible = false
        ViewCompat.animate(this)
            .setInterpolator(interpolator)
            .setDuration(animDuration)
            .translationY(translationValue)

        // Disallow scrolling
        slidingHandler?.setScrollEnabled(false)
    }

    // Lets the button slide out when the list scrolls down and back in when it scrolls up
    fun setSlidingHandler(handler: ScrollableListView?) {
        // Remove listener if present
        slidingHandler?.removeOnScrollListener(this)
        slidingHandler = handler
        // Without a handler the button does not follow scrolling
        hasFixedPosition = slidingHandler?.isAtTop ?: true
        if (hasFixedPosition) {
            hide()
            return
        }
        slidingHandler?.addOnScrollListener(this)

        lastFirstVisible = slidingHandler?.firstVisibleIndex ?: 0
        // At the first item the list is allowed to scroll, whatever hide() does below.
        if (lastFirstVisible == 0) {
            handler?.setScrollEnabled(true)
        }
        if (handler?.isScrolling == true) {
            show()
        } else {
            hide()
        }
    }

    // Remembers the current scroll state
    override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {
        this.scrollState = scrollState
    }

    override fun onScroll(view: AbsListView?, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
        if (hasFixedPosition) {
            return
        }
        // While the list is idle only the position is remembered
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && firstVisibleItem > 0) {
            lastFirstVisible = firstVisibleItem
            return
        }
        // Scrolling down (first index grows) hides, scrolling up shows; equal indices change
        // nothing.
        if (firstVisibleItem > lastFirstVisible) {
            hide()
        } else if (firstVisibleItem < lastFirstVisible) {
            show()
        }
        lastFirstVisible = firstVisibleItem
    }
}
