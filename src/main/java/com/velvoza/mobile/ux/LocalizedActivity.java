package com.velvoza.mobile.ux;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.velvoza.mobile.MainApplication;

/**
 * Base of the app's screens: applies the language chosen in the settings before the screen builds
 * its views, and hands the screen the application.
 */
public class LocalizedActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getMainApplication().applyLocale(null);
        super.onCreate(savedInstanceState);
    }

    public MainApplication getMainApplication() {
        return (MainApplication) getApplication();
    }
}
