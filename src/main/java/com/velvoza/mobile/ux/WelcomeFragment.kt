/*
 * Shows the welcome splash screen: a message with the app name in bold, a demo-server button
 * hidden unless a resource flag enables it, and a setup-server button. A click reports a choice
 * code to the listener given to newInstance and then dismisses the screen. applyOrientationLayout
 * sets the orientation-dependent image, text wrapping and logo size in onViewCreated and again in
 * onConfigurationChanged, and the first creation reports code 10 to the listener.
 */
package com.velvoza.mobile.ux

import android.annotation.SuppressLint
import android.content.res.Configuration
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.velvoza.mobile.R
import com.velvoza.mobile.navigation.isTablet

class WelcomeFragment : BaseSplashFragment(), View.OnClickListener {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.welcome_screen, container, false)
    }

    /**
     * Bolds only the first occurrence of appName in the formatted message and needs the message to
     * contain it; for example, a 7-character name found at index 8 gets a bold span over indices 8
     * to 15, end exclusive.
     */
    private fun styleWelcomeMessage(welcomeTextGO: TextView) {
        val appName: String = resources.getString(R.string.app_name_full)
        val welcomeMessage = resources.getString(R.string.welcome_welcome_msg, appName)
        val messageSS = SpannableString(welcomeMessage)
        val appNameStart: Int = welcomeMessage.indexOf(appName)
        val appNameEnd: Int = appNameStart + appName.length
        messageSS.setSpan(StyleSpan(Typeface.BOLD), appNameStart, appNameEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        val welcomeStyled = SpannableStringBuilder()
        welcomeStyled.append(messageSS)
        welcomeTextGO.text = welcomeStyled
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        styleWelcomeMessage(requireView().findViewById(R.id.welcome_scr_welcome_msg))

        // When the demo flag is off the button is only hidden, so it never receives the click
        // listener.
        if(!resources.getBoolean(R.bool.oem_enable_demo_server)) {
            requireView().findViewById<Button>(R.id.btn_open_demo_server).visibility = View.GONE
        }
        else {
            requireView().findViewById<Button>(R.id.btn_open_demo_server).setOnClickListener(this)
        }

        requireView().findViewById<Button>(R.id.welcome_setup_server).setOnClickListener(this)

        // The setup button is enabled here only when the add-server flag is on; otherwise it keeps
        // the state the layout gave it.
        if(resources.getBoolean(R.bool.oem_enable_add_server))
            requireView().findViewById<Button>(R.id.welcome_setup_server).isEnabled = true

        val splashImage: ImageView = requireView().findViewById(R.id.welcome_image)
        val welcomeTextGO: TextView = requireView().findViewById(R.id.welcome_scr_welcome_msg)
        val welcomeLogoGO: ImageView = requireView().findViewById(R.id.welcome_logo)
        val demoButton: Button = requireView().findViewById(R.id.btn_open_demo_server)
        applyOrientationLayout(splashImage, welcomeTextGO, welcomeLogoGO, demoButton)

        // A null bundle means first creation, so code 10 is not reported again when the fragment
        // is restored from saved state.
        if (savedInstanceState == null)
            listener.onChoice(10)

        // give chance to every screen to remove status bar
        hideStatusBar(requireView().findViewById(R.id.welcome_logo_holder));
    }

    override fun onClick(view: View) {
        // The clicked view is compared with each button, giving 1 for demo and 2 for setup; every
        // click dismisses the screen, matched or not.
        when (view) {
            requireView().findViewById<Button>(R.id.btn_open_demo_server) -> {
                listener.onChoice(1)
            }
            requireView().findViewById<Button>(R.id.welcome_setup_server) -> {
                listener.onChoice(2)
            }
        }
        dismiss()
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        val splashImage: ImageView = requireView().findViewById(R.id.welcome_image)
        val welcomeTextGO: TextView = requireView().findViewById(R.id.welcome_scr_welcome_msg)
        val welcomeLogoGO: ImageView = requireView().findViewById(R.id.welcome_logo)
        val demoButton: Button = requireView().findViewById(R.id.btn_open_demo_server)
        applyOrientationLayout(splashImage, welcomeTextGO, welcomeLogoGO, demoButton)
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    private fun applyOrientationLayout(splashImage: ImageView, welcomeTextGO: TextView, welcomeLogoGO: ImageView, demoButton: Button) {
        // Any orientation other than landscape takes the portrait branch. Both branches set the
        // splash image and the demo button text. Only on phones do the message lines and logo
        // change: landscape uses one line, 10 dp side margins and a 400 dp logo width; portrait
        // uses two lines, margins of 10, 12, 10 and 2 dp, and full width.
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Without an attached context every change is skipped, but fitImageToScreen below
            // still runs.
            context?.let { theContext ->
                splashImage.setImageDrawable(theContext.getDrawable(R.drawable.splash_landscape))
                demoButton.text = getString(R.string.viewDemo)
                if (!isTablet(theContext)) {
                    welcomeTextGO.maxLines = 1
                    welcomeTextGO.setSingleLine(true)
                    styleWelcomeMessage(welcomeTextGO)

                    // The cast requires the logo's parent to be a RelativeLayout.
                    val welcomeLogoGOParams: RelativeLayout.LayoutParams = welcomeLogoGO.layoutParams as RelativeLayout.LayoutParams
                    welcomeLogoGOParams.setMargins(DialogHelper.dpToPx(10), 0, DialogHelper.dpToPx(10), 0)
                    welcomeLogoGOParams.width = DialogHelper.dpToPx(400)
                    // Assigning the params back makes the view apply the new margins and width.
                    welcomeLogoGO.layoutParams = welcomeLogoGOParams
                }
            }
        } else {
            context?.let { theContext ->
                splashImage.setImageDrawable(theContext.getDrawable(R.drawable.splashscreen))
                demoButton.text = getString(R.string.viewDemo)
                if (!isTablet(theContext)) {
                    welcomeTextGO.maxLines = 2
                    welcomeTextGO.setSingleLine(false)
                    styleWelcomeMessage(welcomeTextGO)

                    val welcomeLogoGOParams: RelativeLayout.LayoutParams = welcomeLogoGO.layoutParams as RelativeLayout.LayoutParams
                    welcomeLogoGOParams.setMargins(DialogHelper.dpToPx(10), DialogHelper.dpToPx(12), DialogHelper.dpToPx(10), DialogHelper.dpToPx(2))
                    welcomeLogoGOParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                    welcomeLogoGO.layoutParams = welcomeLogoGOParams
                }
            }
        }
        fitImageToScreen(splashImage)
    }

    companion object {
        @JvmStatic
        fun newInstance(eventListener: BaseSplashFragment.ResultListener): WelcomeFragment {
            val fragment = WelcomeFragment()
            // The listener is assigned only here; onViewCreated and onClick call it.
            fragment.listener = eventListener
            return fragment
        }
    }
}
