/*
 * Consent dialog drawn over the splash artwork: it lays out the splash through the base class,
 * shows a message built from the application's privacy HTML with clickable links, and offers three
 * buttons. A click stores the matching analytics mode in the application, refreshes the tracker,
 * reports to the listener and closes the dialog. The splash and logo are laid out again on a
 * configuration change.
 */
package com.velvoza.mobile.ux

import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.text.HtmlCompat
import com.velvoza.mobile.MainApplication
import com.velvoza.mobile.R.id as Id
import com.velvoza.mobile.navigation.isTablet
import com.velvoza.mobile.R

class ConsentFragment : BaseSplashFragment(), View.OnClickListener {
    companion object {

        @JvmStatic
        fun newInstance(eventListener: BaseSplashFragment.ResultListener): ConsentFragment {
            val fragment = ConsentFragment()
            fragment.listener = eventListener
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.consent_screen, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        dialog?.window?.attributes?.windowAnimations = R.style.FadeExitAnimation
        val activity = this.activity
        app = activity?.application as MainApplication

        // Up to API 22 the activity's translucent status flag is cleared when this view is
        // created.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        val splash = requireView().findViewById<ImageView>(Id.welcome_image)
        val logo = requireView().findViewById<ImageView>(Id.welcome_logo)
        setupSplash(splash, logo)

        requireView().findViewById<Button>(Id.consent_scr_OK_btn).setOnClickListener(this)
        requireView().findViewById<Button>(Id.consent_scr_later_btn).setOnClickListener(this)
        requireView().findViewById<Button>(Id.consent_scr_no_btn).setOnClickListener(this)

        // The privacy HTML fills a placeholder in the string resource, and the result is parsed as
        // HTML so its links can be tapped through LinkMovementMethod.
        val htmlAsSpanned = getString(R.string.consent_screen_msg, app?.privacyHtml)
        requireView().findViewById<TextView>(Id.consent_screen_msg).also {
            it.text = HtmlCompat.fromHtml(htmlAsSpanned, HtmlCompat.FROM_HTML_MODE_LEGACY)
        }

        requireView().findViewById<TextView>(Id.consent_screen_msg).movementMethod = LinkMovementMethod.getInstance()


        activity?.let {
            // On tablets the logo holder goes to hideStatusBar, which changes nothing from API 23
            // on.
            if (isTablet(it)) {
                val layoutHolder = requireView().findViewById<RelativeLayout>(Id.welcome_logo_holder)
                layoutHolder.also {
                    it?.let { hideStatusBar(it) }
                }
            }
        }
    }

    override fun onClick(v: View) {
        // OK stores 1, Later -1 and No 0 as the analytics mode; every click then reports 3 to the
        // listener, whichever button it was, and closes the dialog.
        if (v == requireView().findViewById<Button>(Id.consent_scr_OK_btn)) {
            saveConsent(1)
        } else if (v == requireView().findViewById<Button>(Id.consent_scr_later_btn)) {
            saveConsent(-1)
        } else if (v == requireView().findViewById<Button>(Id.consent_scr_no_btn)) {
            saveConsent(0)
        }
        listener.onChoice(3)
        dismiss()
    }

    private fun saveConsent(analyticsConsent: Int) {
        app?.let {
            // The tracker is refreshed after the mode is stored; without an application nothing is
            // saved, but the dialog still reports and closes.
            it.setAnalyticsMode(analyticsConsent)
            it.analyticsTracker?.updateTrackingState()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Reapplies the orientation-specific drawable, logo size and margins.
        val splash = requireView().findViewById<ImageView>(Id.welcome_image)
        val logo = requireView().findViewById<ImageView>(Id.welcome_logo)
        setupSplash(splash, logo)
    }
}
