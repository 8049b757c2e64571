/*
 * Every screen inherits it. onCreate and onResume both defer to MainApplication, so a subclass
 * must call through to them. getMainApplication casts the application once, for all subclasses.
 */
package com.velvoza.mobile.ux;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.velvoza.mobile.MainApplication;

/**
 * Base of the app's screens: applies the language chosen in the settings before the screen builds
 * its views, restarts the app after a device language change, and hands the screen the application.
 */
public class LocalizedActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate, so views and fragments built there already use the chosen
        // language.
        getMainApplication().applyLocale(null);
        super.onCreate(savedInstanceState);
    }

    /** A device language change that came while no screen was shown restarts the app now. */
    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so the first screen shown after the change triggers the
        // restart.
        if (getMainApplication().needsReset()) {
            getMainApplication().restartApp(this);
        }
    }

    public MainApplication getMainApplication() {
        return (MainApplication) getApplication();
    }
}
