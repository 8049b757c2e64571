/*
 * Base dialog fragment for full-screen splash screens: it shows without a frame in a transparent
 * theme and gives subclasses helpers that choose the splash drawable for the current orientation,
 * size the logo, and scale the splash so it covers the whole display. setupSplash is the entry
 * point and ends by calling fitImageToScreen, so the drawable is set before its size is read.
 * hideStatusBar and its margin helper act only below API 23.
 */
package com.velvoza.mobile.ux

import android.content.res.Configuration
import android.graphics.Matrix
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.fragment.app.DialogFragment
import com.velvoza.mobile.MainApplication
import com.velvoza.mobile.navigation.isTablet
import com.velvoza.mobile.R

open class BaseSplashFragment : DialogFragment() {

    /**
     * Must be assigned before a choice is reported, since reading a lateinit field earlier throws.
     */
    lateinit var listener: ResultListener
    interface ResultListener {
        fun onChoice(choice:Int)
    }

    var app: MainApplication? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this instance, and with it the listener, across configuration changes.
        retainInstance = true
        setStyle(STYLE_NO_FRAME, R.style.Milestone_Theme_Transparent_StatusBar)
    }

    /**
     * Converts dp margins to pixels with the display density and applies them: with density 2.0 a
     * top of 25 dp becomes 50 px. Views whose layout params carry no margins are left unchanged.
     */
    private fun setMarginsDp(
        view: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int
    ) {
        val relativeLayout = view.resources
        val scale = relativeLayout.displayMetrics.density
        if (view.layoutParams is ViewGroup.MarginLayoutParams) {
            val margins = view.layoutParams as ViewGroup.MarginLayoutParams
            val leftPx = (left * scale).toInt()
            val topPx = (top * scale).toInt()
            val rightPx = (right * scale).toInt()
            val bottomPx = (bottom * scale).toInt()
            margins.setMargins(leftPx, topPx, rightPx, bottomPx)
            view.requestLayout()
        }
    }

    /**
     * Takes the larger of the width and height ratios so the image covers the real display and is
     * cropped on the other axis: a 1000x2000 image on a 1080x2340 screen gets max(1.08, 1.17) =
     * 1.17 and is drawn at 1170x2340.
     */
    protected fun fitImageToScreen(imageView: ImageView) {
        val metrics = DisplayMetrics()
        activity?.windowManager?.defaultDisplay?.getRealMetrics(metrics)
        val screenWidth = metrics.widthPixels.toFloat()
        val drawable = imageView.drawable
        val imageWidth = drawable.intrinsicWidth.toFloat()
        val widthRatio = screenWidth / imageWidth
        val screenHeight = metrics.heightPixels.toFloat()
        val imageHeight = drawable.intrinsicHeight.toFloat()
        val heightRatio = screenHeight / imageHeight
        val ratio = Math.max(widthRatio, heightRatio)
        val imgMatrix = Matrix()
        imgMatrix.setScale(ratio, ratio)
        imageView.imageMatrix = imgMatrix
    }

    fun hideStatusBar(relativeLayout: View) {
        // Only below API 23 does this set the decor view's UI flags and move the given view 25 dp
        // down.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            val display = dialog?.window?.decorView
            display?.systemUiVisibility = 0x00000500
            setMarginsDp(relativeLayout, 0, 25, 0, 0)
        }
    }

    protected fun setupSplash(splash: ImageView, logo: ImageView) {
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            context?.let {
                splash.setImageDrawable(it.getDrawable(R.drawable.splash_landscape))
                val isTablet = isTablet(it)
                // Phones in landscape get a 400 dp logo with 10 dp side margins; the cast requires
                // the logo's parent to be a RelativeLayout.
                if (!isTablet) {
                    val layoutParams = logo.layoutParams as RelativeLayout.LayoutParams
                    layoutParams.setMargins(DialogHelper.dpToPx(10), 0, DialogHelper.dpToPx(10), 0)
                    layoutParams.width = DialogHelper.dpToPx(400)
                    logo.layoutParams = layoutParams
                }
            }
        } else {
            context?.let {
                splash.setImageDrawable(it.getDrawable(R.drawable.splashscreen))
                val isTablet = isTablet(it)
                // Phones in portrait get a full-width logo with small vertical margins, while
                // tablets keep the layout's own values.
                if (!isTablet) {
                    val layoutParams = logo.layoutParams as RelativeLayout.LayoutParams
                    layoutParams.setMargins(DialogHelper.dpToPx(10), DialogHelper.dpToPx(12), DialogHelper.dpToPx(10), DialogHelper.dpToPx(2))
                    layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT
                    logo.layoutParams = layoutParams
                }
            }
        }
        // Runs even without a context, scaling whatever drawable the splash already holds.
        fitImageToScreen(splash)
    }
}
