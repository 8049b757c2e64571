/*
 * Shows the splash layout, sets up its images, and after a 2-second delay on the main thread
 * reports a choice code to the listener and dismisses itself. The code is 20 on a first run whose
 * analyticsMode is -1 or -2, and 3 otherwise. Removing the pending callback in onDestroyView keeps
 * it from running once the view is gone.
 */
package com.velvoza.mobile.ux

import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import com.velvoza.mobile.MainApplication
import com.velvoza.mobile.R

class SplashScreenFragment : BaseSplashFragment() {

    private val delayMillis = 2000L

    private val handler = Handler(Looper.getMainLooper())

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.splash_screen, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Set on the window before dismiss can run, so the exit uses the fade style.
        dialog?.window?.attributes?.windowAnimations = R.style.FadeExitAnimation

        // The cast throws if there is no activity or its application is not a MainApplication.
        app = activity?.application as MainApplication

        val image = requireView().findViewById<ImageView>(R.id.welcome_image)
        val imageLogo = requireView().findViewById<ImageView>(R.id.welcome_logo)
        setupSplash(image, imageLogo)

        // The handler runs on the main thread. The callback is removed when the view is destroyed
        // before the delay ends.
        handler.postDelayed({
            // If app is null, no choice is reported, but the fragment still dismisses.
            app?.apply {
                if (isFirstRun && (analyticsMode == -1 || analyticsMode == -2)) {
                    listener?.onChoice(20)
                } else {
                    listener?.onChoice(3)
                }
            }
            dismiss()
        }, delayMillis)

        val layout = requireView().findViewById<RelativeLayout>(R.id.welcome_logo_holder)
        hideStatusBar(layout)
    }

    override fun onResume() {
        super.onResume()
        app?.setCurrentActivity(activity)
    }

    override fun onDestroyView() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }

    /**
     * The splash setup is rerun so the images match the new configuration.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val image = requireView().findViewById<ImageView>(R.id.welcome_image)
        val imageLogo = requireView().findViewById<ImageView>(R.id.welcome_logo)
        setupSplash(image, imageLogo)
    }

    companion object {

        /**
         * Fragments are built with no arguments, so the listener is set after construction.
         */
        @JvmStatic
        fun create(eventListener: ResultListener): SplashScreenFragment {
            return SplashScreenFragment().apply {
                listener = eventListener
            }
        }
    }
}
