/*
 * Frame layout that inflates a constraint layout chosen by an XML attribute, with a video
 * container inside a scroll view, and turns touches on that container into tap and swipe
 * callbacks. dispatchTouchEvent first offers each event to the video container in the container's
 * own coordinates. Only unhandled events reach the gesture logic, which records the down position
 * and scroll offset and then classifies the matching up event. Anything not consumed by either
 * step goes through normal FrameLayout dispatch. Taps and swipes are reported only once a
 * ViewTouchListener is set.
 */
package com.velvoza.mobile.ux

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ScrollView
import androidx.constraintlayout.widget.ConstraintLayout
import com.velvoza.mobile.R
import kotlin.math.abs

class VideoOverlayView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val constraintLayout: ConstraintLayout
    private val slideContainer: View
    private val videoContainer: View
    private val overlayScroller: ScrollView
    private var downX: Float? = null
    private var downY: Float? = null
    private var downScrollY: Int? = null
    private var touchListener: ViewTouchListener? = null

    init {
        val styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.VideoOverlayView)
        // The layout must come from the first VideoOverlayView attribute; the default 0 returned
        // when it is absent is not a valid layout id.
        val layoutId = styledAttributes.getResourceId(0, 0)
        constraintLayout = LayoutInflater.from(context)
            .inflate(layoutId, this, false) as ConstraintLayout
        styledAttributes.recycle()
        slideContainer = constraintLayout.findViewById(R.id.slideContainer)
        videoContainer = constraintLayout.findViewById(R.id.videoContainer)
        overlayScroller = constraintLayout.findViewById(R.id.videoOverlayScroller)
        addView(constraintLayout)
    }

    private fun isTouchInside(view: View, event: MotionEvent): Boolean {
        // Shifts the view's layout bounds up by the scroll offset. With scrollY 50, a view laid
        // out at top 200 counts as starting at y 150, and touches exactly on an edge count as
        // outside.
        return event.x > view.left &&
                event.x < view.right &&
                event.y > view.top - overlayScroller.scrollY &&
                event.y < view.bottom - overlayScroller.scrollY
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Handle all touch events: first, pass them to the controls, then - to handle slide gestures
        val containerEvent = MotionEvent.obtain(ev)
        // Moves the copy into the container's coordinates while compensating for scrolled content.
        // With container left 0, top 300 and scrollY 100, a touch at y 250 maps to y 50.
        containerEvent.offsetLocation(
            -videoContainer.left.toFloat(),
            (overlayScroller.scrollY - videoContainer.top).toFloat()
        )
        var handled = videoContainer.dispatchTouchEvent(containerEvent)
        // Only the copy is recycled; the original event is still needed for gesture detection and
        // super dispatch.
        containerEvent.recycle()
        if (handled) {
            return handled
        }
        ev.run {
            if (isTouchInside(videoContainer, this)) {
                when (action) {
                    MotionEvent.ACTION_DOWN -> {
                        downX = x
                        downY = y
                        // Storing scrollY lets the up event tell a tap apart from a drag that
                        // scrolled the overlay.
                        downScrollY = overlayScroller.scrollY
                    }
                    MotionEvent.ACTION_UP -> {
                        val x = downX
                        val y = downY

                        // The down coordinates are null when the last event outside the container
                        // reset them, so no tap or swipe fires.
                        if (x != null && y != null) {
                            val deltaX = x - ev.x
                            val deltaY = y - ev.y

                            // Movement up to 100 px on both axes with no scrolling is a tap; a swipe
                            // needs more than that horizontally.
                            if (isTapGesture(x, ev.x, y, ev.y) &&
                                overlayScroller.scrollY == downScrollY) {
                                touchListener?.onTap()
                                return true
                            }

                            val slideThreshold = 100
                            // Example: down at x 400 and up at x 250 with little vertical movement
                            // gives deltaX 150. That fails the tap check, passes the 100 px
                            // threshold and reports onSwipe(false).
                            if (abs(deltaX) > abs(deltaY) && abs(deltaX) > slideThreshold) {
                                // A negative deltaX means the finger moved right, which reports
                                // forward as true.
                                if (deltaX < 0) {
                                    touchListener?.onSwipe(true)
                                    return true
                                } else if (deltaX > 0) {
                                    touchListener?.onSwipe(false)
                                    return true
                                }
                            }
                        }
                    }
                }
            } else {
                downX = null
                downY = null
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    private fun isTapGesture(
        downX: Float, upX: Float, downY: Float, upY: Float): Boolean {
        val distanceX = abs(downX - upX)
        val distanceY = abs(downY - upY)
        // Example: 100 px horizontally and 30 px vertically is still a tap, while 101 px
        // horizontally is not.
        val maxTapDistance = 100
        // Both distances must be within 100 px, inclusive.
        return !(distanceX > maxTapDistance || distanceY > maxTapDistance)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Never handles touch events
        return false
    }

    /**
     * Holds a single listener; a later call replaces the previous one.
     */
    fun setViewTouchListener(listener: ViewTouchListener) {
        touchListener = listener
    }

    // Receives taps and horizontal swipes detected on the video container
    interface ViewTouchListener {
        fun onTap()
        fun onSwipe(forward: Boolean)
    }
}
