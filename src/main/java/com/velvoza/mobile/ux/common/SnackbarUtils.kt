package com.velvoza.mobile.ux.common

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.res.ColorStateList
import android.graphics.drawable.RippleDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import com.velvoza.mobile.R

/**
 * Show snackbar on given activity.
 *
 * @receiver Activity on which snackbar will be displayed
 * @param message Text on snackbar
 */
fun Activity?.showSnackbarMessage(message: String?) {
    showSnackbar(this, message)
}

/**
 * Show a snackbar on the content view of the given activity. Nothing is shown when the
 * activity is null or the text is null or empty.
 */
fun showSnackbar(
    activity: Activity?, text: String?, length: Int = 3500, actionText: String? = null,
    actionListener: View.OnClickListener? = null, bottomMargin: Int = SnackbarDefaults.defaultBottomMargin,
    leftMargin: Int = SnackbarDefaults.defaultLeftMargin, rightMargin: Int = SnackbarDefaults.defaultRightMargin
) {
    // A null activity does nothing; null or empty text makes makeSnackbarFull return null and
    // nothing is shown.
    if (activity != null) {
        val snackbar = makeSnackbarFull(
            activity.findViewById<View>(android.R.id.content), text, length, actionText, actionListener,
            bottomMargin, leftMargin, rightMargin
        )
        snackbar?.show()
    }
}

/**
 * Unwraps ContextWrapper layers until an Activity is found; returns null if the chain ends without
 * one.
 */
fun Context.findActivity(): Activity? {
    var ctx = this
    while (ctx is ContextWrapper) {
        if (ctx is Activity) return ctx
        ctx = ctx.baseContext
    }
    return null
}

/**
 * Make a snackbar on the given view. Returns null when the view is null or the text is null
 * or empty.
 *
 * @param view View on which the Snackbar will be shown; a FrameLayout gets its own container
 * that is removed again when the Snackbar is dismissed
 * @param text Text on snackbar
 * @param length Length of displaying snackbar
 * @param actionText Optional text on action button; the action is only set together with
 * actionListener.
 * @param actionListener Optional listener for action; the action is only set together with
 * actionText.
 * @param bottomMargin Snackbar's bottom margin
 * @param leftMargin Snackbar's left margin
 * @param rightMargin Snackbar's right margin
 */
fun makeSnackbarFull(
    view: View?, text: String?, length: Int = 3500, actionText: String? = null,
    actionListener: View.OnClickListener? = null, bottomMargin: Int = SnackbarDefaults.defaultBottomMargin,
    leftMargin: Int = SnackbarDefaults.defaultLeftMargin, rightMargin: Int = SnackbarDefaults.defaultRightMargin
): Snackbar? {
    var snackbar: Snackbar? = null
    if (view != null) {
        if (!text.isNullOrEmpty()) {
            // A FrameLayout gets its own CoordinatorLayout child carrying the margins and bottom
            // gravity, which the Snackbar then fills.
            if (view is FrameLayout) {
                val params = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT
                )
                params.gravity = Gravity.BOTTOM

                params.setMargins(leftMargin, 0, rightMargin, bottomMargin)

                val childContainer = CoordinatorLayout(view.getContext())
                childContainer.layoutParams = params
                view.addView(childContainer)

                snackbar = Snackbar.make(childContainer, text, length)
                val snackbarView = snackbar.view
                val snackParams = CoordinatorLayout.LayoutParams(
                    CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.WRAP_CONTENT
                )
                snackbarView.setLayoutParams(snackParams)
                // Removes the added container when the Snackbar is dismissed, so each shown
                // Snackbar adds no lasting view to the FrameLayout.
                snackbar.addCallback(object : Snackbar.Callback() {
                    override fun onDismissed(transientBottomBar: Snackbar, event: Int) {
                        super.onDismissed(transientBottomBar, event)
                        view.removeView(childContainer)
                    }
                })
            } else {
                snackbar = Snackbar.make(view, text, length)
                // Margins are applied only for a FrameLayout or CoordinatorLayout; for any other
                // view they are ignored.
                if (view is CoordinatorLayout) {
                    val params = CoordinatorLayout.LayoutParams(
                        CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.WRAP_CONTENT
                    )
                    params.gravity = Gravity.BOTTOM
                    params.setMargins(leftMargin, 0, rightMargin, bottomMargin)
                    val snackbarView = snackbar.view
                    snackbarView.setLayoutParams(params)
                }
            }

            // The action is set only when both text and listener are given; one alone is ignored.
            if (!actionText.isNullOrEmpty() && actionListener != null) {
                snackbar.setAction(actionText, actionListener)
            }
            styleSnackbar(snackbar)

            // Add gesture opportunity to dismiss
            val gestureBehavior = BaseTransientBottomBar.Behavior()
            gestureBehavior.setSwipeDirection(BaseTransientBottomBar.Behavior.SWIPE_DIRECTION_ANY)
            snackbar.setBehavior(gestureBehavior)
        }
    }
    return snackbar
}

/**
 * Make a snackbar without action and without margins.
 *
 * @param view View on which the Snackbar will be shown
 * @param message Text on snackbar
 * @param length Length of displaying snackbar
 */
fun makeSnackbarWithDuration(view: View, message: String, length: Int): Snackbar? {
    // All margins are zero here, unlike the defaults used by makeSnackbar.
    return makeSnackbarFull(
        view, message, length, null, null,
        0, 0, 0
    )
}

/**
 * Make a snackbar with the given bottom margin and the default left and right margins.
 *
 * @param view View on which the Snackbar will be shown
 * @param message Text on snackbar.
 * @param length Length of displaying snackbar
 * @param actionText Optional text on action button; the action is only set together with
 * actionListener.
 * @param actionListener Optional listener for action; the action is only set together with
 * actionText.
 * @param bottomMargin Snackbar's bottom margin
 */
fun makeSnackbarWithAction(
    view: View?, message: String?, length: Int, actionText: String?,
    actionListener: View.OnClickListener?, bottomMargin: Int
): Snackbar? {
    return makeSnackbarFull(
        view, message, length, actionText, actionListener,
        bottomMargin, SnackbarDefaults.defaultLeftMargin, SnackbarDefaults.defaultRightMargin
    )
}

fun makeSnackbar(view: View?, message: String?): Snackbar? {
    return makeSnackbarFull(
        view, message, 3500,
        null, null, SnackbarDefaults.defaultBottomMargin, SnackbarDefaults.defaultLeftMargin,
        SnackbarDefaults.defaultRightMargin
    )
}

private fun styleSnackbar(snackbar: Snackbar) {
    val snackbarView = snackbar.view

    val textView = snackbarView.findViewById<TextView?>(R.id.snackbar_text)
    textView?.setMaxLines(5)
    snackbarView.setBackgroundResource(R.drawable.rounded_edges_dark_grey)
    snackbar.setActionTextColor(snackbarView.getResources().getColor(R.color.p53_argentina, null))
    val actionView = snackbarView.findViewById<TextView?>(R.id.snackbar_action)
    val drawable = actionView?.getBackground()
    // The ripple is recoloured only when the action's background is a RippleDrawable; otherwise it
    // is kept.
    if (drawable is RippleDrawable) {
        drawable.setColor(
            ColorStateList.valueOf(
                snackbarView.getResources().getColor(R.color.p10_orbit, null)
            )
        )
    }
}

/**
 * Changes only a view whose parent is a ConstraintLayout; a null view or any other parent is left
 * alone.
 */
fun applyLetterboxLayout(view: ViewGroup?) {
    view?.let { viewToResize ->
        if (viewToResize.parent is ConstraintLayout) {
            (viewToResize.layoutParams as ConstraintLayout.LayoutParams).apply {
                // The max width takes effect only when the view's width is a match-constraint
                // dimension.
                matchConstraintMaxWidth = viewToResize.resources.getDimension(R.dimen.letterbox_screen_max_width).toInt()
                leftMargin = viewToResize.resources.getDimension(R.dimen.letterbox_screen_horizontal_margin).toInt()
                rightMargin = viewToResize.resources.getDimension(R.dimen.letterbox_screen_horizontal_margin).toInt()
            }
            viewToResize.requestLayout()
        }
    }
}
