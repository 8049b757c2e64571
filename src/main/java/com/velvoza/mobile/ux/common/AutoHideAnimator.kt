/*
 * Plays view animations that show or hide groups of views, plus a circular reveal for a single
 * view. Each public show or hide method loads its animation resource on first use, caches it in
 * its own field, and passes it to animateViews. animateViews attaches a fresh
 * SlideAnimationListener and starts that same Animation object on every non-null view. Show
 * methods make views VISIBLE before animating. Hide methods animate only visible views, and the
 * listener sets them GONE and notifies the caller when the animation ends. revealCircular is
 * static, uses an Animator instead of an Animation, and hides the view through HideOnEndListener.
 */
package com.velvoza.mobile.ux.common

import android.animation.Animator
import android.content.Context
import android.view.View
import android.view.ViewAnimationUtils
import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import com.velvoza.mobile.R
import kotlin.math.hypot

class AutoHideAnimator(private val context: Context) {
    /**
     * Animations are loaded lazily, one per direction; each stays null until its method first runs
     * and is then reused by every later call.
     */
    private var pushUpInAnimation: Animation? = null
    private var pushDownOutAnimation: Animation? = null
    private var pushDownInAnimation: Animation? = null
    private var pushUpOutAnimation: Animation? = null
    private var slideInRightAnimation: Animation? = null
    private var slideOutRightAnimation: Animation? = null
    private var slideInLeftAnimation: Animation? = null
    private var slideOutLeftAnimation: Animation? = null

    interface AnimationDoneListener {
        fun onAnimationDone()
    }

    /**
     * The other seven show and hide methods follow the same load-then-animate pattern; only the
     * animation resource and the show flag differ.
     */
    fun showPushUp(views: List<View?>, listener: AnimationDoneListener?) {
        if (pushUpInAnimation == null) {
            pushUpInAnimation = AnimationUtils.loadAnimation(context, R.anim.autohide_push_up_in)
        }
        pushUpInAnimation?.let { animateViews(it, views, listener, true) }
    }

    fun hidePushDown(views: List<View?>, listener: AnimationDoneListener?) {
        if (pushDownOutAnimation == null) {
            pushDownOutAnimation = AnimationUtils.loadAnimation(context, R.anim.autohide_push_down_out)
        }
        pushDownOutAnimation?.let { animateViews(it, views, listener, false) }
    }

    fun showPushDown(views: List<View?>, listener: AnimationDoneListener?) {
        if (pushDownInAnimation == null) {
            pushDownInAnimation = AnimationUtils.loadAnimation(context, R.anim.autohide_push_down_in)
        }
        pushDownInAnimation?.let { animateViews(it, views, listener, true) }
    }

    fun hidePushUp(views: List<View?>, listener: AnimationDoneListener?) {
        if (pushUpOutAnimation == null) {
            pushUpOutAnimation = AnimationUtils.loadAnimation(context, R.anim.autohide_push_up_out)
        }
        pushUpOutAnimation?.let { animateViews(it, views, listener, false) }
    }

    fun showSlideFromRight(views: List<View?>, listener: AnimationDoneListener?) {
        if (slideInRightAnimation == null) {
            slideInRightAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_right)
        }
        slideInRightAnimation?.let { animateViews(it, views, listener, true) }
    }

    fun hideSlideToRight(views: List<View?>, listener: AnimationDoneListener?) {
        if (slideOutRightAnimation == null) {
            slideOutRightAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_out_right)
        }
        slideOutRightAnimation?.let { animateViews(it, views, listener, false) }
    }

    fun showSlideFromLeft(views: List<View?>, listener: AnimationDoneListener?) {
        if (slideInLeftAnimation == null) {
            slideInLeftAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left)
        }
        slideInLeftAnimation?.let { animateViews(it, views, listener, true) }
    }

    fun hideSlideToLeft(views: List<View?>, listener: AnimationDoneListener?) {
        if (slideOutLeftAnimation == null) {
            slideOutLeftAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_out_left)
        }
        slideOutLeftAnimation?.let { animateViews(it, views, listener, false) }
    }

    private fun animateViews(anim: Animation, views: List<View?>, listener: AnimationDoneListener?, show: Boolean) {
        val listenerImpl = SlideAnimationListener(listener, show, views)
        // The cached Animation holds only one listener, so this replaces the listener set by any
        // earlier call that used the same animation.
        anim.setAnimationListener(listenerImpl)
        if (show) {
            views.forEach {
                if (it != null) {
                    // Visibility is set before starting because a GONE or INVISIBLE view is not
                    // drawn, so the incoming animation would not be seen.
                    it.visibility = View.VISIBLE
                    it.startAnimation(anim)
                }
            }
        } else {
            views.forEach {
                // Views that are already hidden are skipped here, but the end listener still sets
                // every non-null view in the list to GONE.
                if (it != null && it.visibility == View.VISIBLE) {
                    it.startAnimation(anim)
                }
            }
        }
    }

    companion object Companion {
        /**
         * Reveal view in circular way centered in triggerView bounds.
         */
        @JvmStatic
        fun revealCircular(show: Boolean, triggerView: View?, viewToReveal: View?) {
            if (triggerView == null || viewToReveal == null) {
                return
            }
            // The trigger is disabled while the view is shown and enabled again when it is hidden.
            triggerView.isEnabled = !show
            // The center is in the parent's coordinates; for example, left 100 and width 40 give
            // cX 120.
            val cX: Int = triggerView.left + triggerView.width / 2
            val cY: Int = triggerView.top + triggerView.height / 2
            // The radius is the distance from the origin to that center; for example, cX 120 and
            // cY 160 give 200.
            val rr = hypot(cX.toDouble(), cY.toDouble()).toFloat()
            val anim = ViewAnimationUtils.createCircularReveal(
                viewToReveal,
                cX,
                cY,
                if (show) 0f else rr,
                if (show) rr else 0f
            )
            anim.interpolator = if (show) DecelerateInterpolator() else AccelerateInterpolator()
            val duration = 400
            anim.duration = duration.toLong()
            // Only hiding needs an end listener, because a shown view stays VISIBLE after the
            // reveal.
            if (!show) {
                anim.addListener(HideOnEndListener(viewToReveal))
            }
            // The view is set VISIBLE even when hiding, so the shrinking circle has something to
            // draw.
            viewToReveal.visibility = View.VISIBLE
            anim.start()
        }

        private class HideOnEndListener(private val view: View) : Animator.AnimatorListener {
            override fun onAnimationStart(animator: Animator) {
                // no need for a concrete implementation
            }

            override fun onAnimationEnd(animator: Animator) {
                view.visibility = View.INVISIBLE
            }

            /**
             * Cancel also hides the view, so an interrupted hide still leaves it INVISIBLE.
             */
            override fun onAnimationCancel(animator: Animator) {
                view.visibility = View.INVISIBLE
            }

            override fun onAnimationRepeat(animator: Animator) {
                // no need for a concrete implementation
            }
        }
    }

    /**
     * A new listener is created for each call and keeps that call's views and show flag, so the
     * end handler knows which views to clean up and whether to hide them.
     */
    private class SlideAnimationListener(
        private val listener: AnimationDoneListener?,
        private val show: Boolean,
        private val views: List<View?>
    ) : Animation.AnimationListener {

        override fun onAnimationStart(animation: Animation) {
            // no need for a concrete implementation
        }

        override fun onAnimationEnd(animation: Animation) {
            // The caller is notified before the views are cleared or set GONE.
            listener?.onAnimationDone()
            // This changes the shared cached Animation, so it also affects every later run of it.
            animation.fillAfter = false
            if (show) {
                views.forEach { it?.clearAnimation() }
            } else {
                views.forEach {
                    if (it != null) {
                        it.clearAnimation()
                        // GONE also removes the view from layout, unlike the INVISIBLE used by
                        // revealCircular.
                        it.visibility = View.GONE
                    }
                }
            }
        }

        override fun onAnimationRepeat(animation: Animation) {
            // no need for a concrete implementation
        }
    }
}
