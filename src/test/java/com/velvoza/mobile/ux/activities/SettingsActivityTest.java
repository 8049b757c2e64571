/*
 * These tests run SettingsActivity under Robolectric, change one setting through its list rows or
 * option dialogs, and then check two things: the raw value in the preferences file, and what the
 * application reports after loadPreferences reads that file. The open helper starts the screen on
 * a tab, row finds a list row by its visible title, and choose picks a dialog option by label
 * prefix and confirms it. After every click or toggle the main looper is drained so that posted
 * work has run before anything is asserted.
 */
package com.velvoza.mobile.ux.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.R;
import com.velvoza.mobile.settings.Preference;
import com.velvoza.mobile.ux.ServerListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Settings: each change is stored and the app takes it up when it loads its preferences. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * The cast only holds if the application Robolectric creates is a MainApplication; otherwise
     * every test fails while the class is being built.
     */
    private final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
    /**
     * This must be the same file the settings screen writes to, because the tests read stored
     * values from it and also pass it to loadPreferences.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("XProtectMobile_Preferences", Context.MODE_PRIVATE);

    /**
     * The tab is chosen by an extra keyed by Preference's simple class name; the tests below use
     * "Main" and "VideoPush".
     */
    private SettingsActivity open(String tab) {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                new Intent().putExtra(Preference.class.getSimpleName(), tab)).setup().get();
        // Draining the looper lets posted work such as filling the list run before rows are looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    private static View row(SettingsActivity settings, String title) {
        ListView list = settings.findViewById(R.id.settingsListView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter with a null convertView, so it is not the
            // view shown on screen; clicking it works only through listeners the adapter attaches
            // in getView.
            View row = list.getAdapter().getView(i, null, list);
            if (title.equals(((TextView) row.findViewById(R.id.settings_title)).getText().toString())) {
                return row;
            }
        }
        // An AssertionError that names the title fails the test clearly, instead of a null pointer
        // later on.
        throw new AssertionError("no row " + title);
    }

    @Test
    public void aSwitchIsStoredAndTakenUp() {
        SettingsActivity settings = open("Main");
        ((CompoundButton) row(settings, "Keep screen on").findViewById(R.id.settings_toggle_button)).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        // The default is false, so this passes only if true was actually written.
        assertTrue(prefs.getBoolean("KeepAlive", false));
        app.loadPreferences(prefs);
        assertTrue(app.isKeepAlive());
    }

    @Test
    public void theFrameRateIsChosenInItsDialog() {
        SettingsActivity settings = open("Main");
        row(settings, "Frame rate").performClick();
        // The dialog is shown through the looper, so it must be drained before getLatestDialog can
        // return it.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        RadioGroup options = dialog.findViewById(R.id.settings_option_radio_grp);
        for (int i = 0; i < options.getChildCount(); i++) {
            RadioButton option = (RadioButton) options.getChildAt(i);
            // Every option whose label starts with "15" is clicked; in a RadioGroup the last click
            // wins if several match.
            if (option.getText().toString().startsWith("15")) {
                option.performClick();
            }
        }
        ((Button) dialog.findViewById(R.id.settings_option_ok_btn)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        app.loadPreferences(prefs);
        // A delta of 0 demands exactly 15.
        assertEquals(15f, app.getFrameRate(), 0f);
    }

    @Test
    public void aboutShowsTheClientVersion() {
        SettingsActivity settings = open("Main");
        row(settings, "Client version").performClick();
        // The click's intent is captured without being run, so AboutActivity is built from it by
        // hand.
        Intent about = shadowOf(settings).getNextStartedActivity();
        AboutActivity aboutActivity = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        assertTrue(((TextView) aboutActivity.findViewById(R.id.settings_description)).getText().toString().contains(app.getString(R.string.app_version)));
    }

    @Test
    public void theStoredLanguageSetsTheConfigurationAndDirection() {
        // commit writes before it returns, so loadPreferences sees the new value.
        prefs.edit().putString("Language", "ar").commit();
        app.loadPreferences(prefs);
        assertEquals("ar", app.getResources().getConfiguration().locale.getLanguage());
        assertEquals(View.LAYOUT_DIRECTION_RTL, app.getResources().getConfiguration().getLayoutDirection());
        // A newly opened settings screen must also inherit right-to-left layout from the
        // configuration set above.
        assertEquals(View.LAYOUT_DIRECTION_RTL, open("Main").findViewById(R.id.settingsListView).getLayoutDirection());

        prefs.edit().putString("Language", "pt_BR").commit();
        app.loadPreferences(prefs);
        // A stored "pt_BR" is expected to become the JVM default Locale("pt", "BR"), with language
        // and country split at the underscore.
        assertEquals(new java.util.Locale("pt", "BR"), java.util.Locale.getDefault());
        assertEquals(View.LAYOUT_DIRECTION_LTR, app.getResources().getConfiguration().getLayoutDirection());

        // "auto" follows the device's language
        java.util.Locale.setDefault(java.util.Locale.FRANCE);
        prefs.edit().putString("Language", "auto").commit();
        app.loadPreferences(prefs);
        assertEquals("fr", app.getResources().getConfiguration().locale.getLanguage());
    }

    /**
     * This is the same option-picking steps as the frame rate test: click the matching options,
     * press OK, then drain the looper so the choice is stored.
     */
    private static void choose(String startOfOption) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        RadioGroup options = dialog.findViewById(R.id.settings_option_radio_grp);
        for (int i = 0; i < options.getChildCount(); i++) {
            RadioButton option = (RadioButton) options.getChildAt(i);
            if (option.getText().toString().startsWith(startOfOption)) {
                option.performClick();
            }
        }
        ((Button) dialog.findViewById(R.id.settings_option_ok_btn)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void thePtzModeIsStoredAsTheIndexOfTheChoice() {
        SettingsActivity settings = open("Main");
        row(settings, "PTZ control").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String[] modes = app.getResources().getStringArray(R.array.PTZSettings);
        // The labels come from the PTZSettings array, and the expected stored value 2 is that
        // label's position in it; an earlier label that is a prefix of modes[2] would also be
        // clicked.
        choose(modes[2]);
        assertEquals(2, prefs.getInt("PTZControlMode", 0));
        app.loadPreferences(prefs);
        assertEquals(2, app.getPtzControlMode());
    }

    @Test
    public void theUsageDataSwitchStoresTheAnalyticsChoice() {
        // Storing 0 first makes the switch start off; the -2 default below tells a missing value
        // apart from 0 or 1.
        prefs.edit().putInt("AnalyticsMode", 0).commit();
        SettingsActivity settings = open("Main");
        CompoundButton share = row(settings, "Share usage data").findViewById(R.id.settings_toggle_button);
        assertFalse(share.isChecked());
        share.setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, prefs.getInt("AnalyticsMode", -2));
    }

    @Test
    public void theVideoPushTabStoresResolutionQualityAndLocation() {
        SettingsActivity settings = open("VideoPush");
        // Video push settings are kept in their own preferences file, not in the main one.
        SharedPreferences videoPush = app.getSharedPreferences("VideoPushPref_", Context.MODE_PRIVATE);

        ((SeekBar) row(settings, app.getString(R.string.videopush_settings_resolution)).findViewById(R.id.seekbar)).setProgress(2);
        assertEquals(1, videoPush.getInt("CameraResolution", -1)); // 1280 x 720

        View quality = row(settings, app.getString(R.string.videopush_settings_quality));
        ((CompoundButton) quality.findViewById(R.id.settings_toggle_button)).setChecked(false);
        ((SeekBar) quality.findViewById(R.id.seekbar)).setProgress(1);
        assertEquals(50, videoPush.getInt("JPEGQuality", -1)); // Medium

        CompoundButton locationSwitch = row(settings, app.getString(R.string.videopush_settings_location)).findViewById(R.id.settings_toggle_button);
        // The switch is flipped from whatever it holds now, so the test does not depend on the
        // default; the opposite default in getBoolean makes a missing write fail.
        locationSwitch.setChecked(!locationSwitch.isChecked());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(locationSwitch.isChecked(), videoPush.getBoolean("VideoPushLocation", !locationSwitch.isChecked()));
    }

    @Test
    public void aDeviceLanguageChangeRestartsTheApp() {
        // With no current activity, the locale broadcast is expected only to set NeedsReset rather
        // than restart anything.
        app.setCurrentActivity(null);
        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getBoolean("NeedsReset", false));

        // the next screen shown restarts the app from its launcher
        SettingsActivity settings = open("Main");
        // The next screen opened consumes the flag: it starts ServerListActivity and writes
        // NeedsReset false, which the true default in the next check proves.
        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertEquals(ServerListActivity.class.getName(), restart.getComponent().getClassName());
        assertFalse(prefs.getBoolean("NeedsReset", true));
    }
}
