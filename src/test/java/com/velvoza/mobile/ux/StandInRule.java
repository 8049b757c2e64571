/*
 * Gives every test a VmsStandIn server on port 8081 and tracks the app's activities through
 * lifecycle callbacks registered on the Robolectric application. before() starts the server,
 * initialises Firebase and writes AnalyticsMode 0; restart swaps the server for one reading
 * another data file. after() walks the tracked screens newest first and drives each through its
 * remaining lifecycle steps, then disconnects and joins the threads the disconnect started, and
 * always stops the server last.
 */
package com.velvoza.mobile.ux;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.velvoza.mobile.ConnectionManager;
import com.velvoza.standin.VmsStandIn;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ActivityReflector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part around each test: the stand-in server on 127.0.0.1:8081 (where stored servers point), Firebase
 * initialised as its provider would, and the analytics choice made, so the start goes on to the login. After the
 * test the screens it left open end as leaving them would end them (their grids' timers and channels with them),
 * the app's connections close, and the disconnect ends, while the stand-in still answers.
 */
public class StandInRule extends ExternalResource {
    /**
     * Public so tests can call the server directly; restart replaces the instance, so tests should
     * read this field rather than keep their own reference.
     */
    public VmsStandIn server;
    /** The app's screens not yet destroyed, each with the last step of its lifecycle. */
    private final Map<Activity, String> screens = new LinkedHashMap<>();
    private final Application.ActivityLifecycleCallbacks lifecycles = new Application.ActivityLifecycleCallbacks() {
        public void onActivityCreated(Activity activity, Bundle state) { screens.put(activity, "created"); }
        public void onActivityStarted(Activity activity) { screens.put(activity, "started"); }
        public void onActivityResumed(Activity activity) { screens.put(activity, "resumed"); }
        public void onActivityPaused(Activity activity) { screens.put(activity, "paused"); }
        public void onActivityStopped(Activity activity) { screens.put(activity, "stopped"); }
        public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
        public void onActivityDestroyed(Activity activity) { screens.remove(activity); }
    };

    @Override
    protected void before() throws Exception {
        // The rule runs for each test, so every test starts its own server on the same port.
        server = VmsStandIn.start(8081, "stubs/vms-data.xml", "mobile");
        Context app = RuntimeEnvironment.getApplication();
        // Firebase is initialised before any activity or messaging service needs it.
        FirebaseApp.initializeApp(app);
        ((Application) app).registerActivityLifecycleCallbacks(lifecycles);
        app.getSharedPreferences("XProtectMobile_Preferences", Context.MODE_PRIVATE).edit().putInt("AnalyticsMode", 0).commit();
    }

    /** The stand-in again, with another data file. */
    public void restart(String dataFile) throws Exception {
        // The old server stops first, because the new one binds the same port.
        server.stop();
        server = VmsStandIn.start(8081, dataFile, "mobile");
    }

    @Override
    protected void after() {
        try {
            // A copy is iterated because performDestroy fires onActivityDestroyed, which removes
            // the screen from the map.
            List<Activity> open = new ArrayList<>(screens.keySet());
            Collections.reverse(open);
            for (Activity screen : open) {
                ActivityReflector steps = reflector(ActivityReflector.class, screen);
                String last = screens.get(screen);
                // Only a resumed screen is paused; a started or paused one is stopped; every
                // screen is destroyed. A paused screen, for example, gets stop and destroy.
                if (last.equals("resumed")) {
                    steps.performPause();
                }
                if (!last.equals("created") && !last.equals("stopped")) {
                    steps.performStop(false, "the test ended");
                }
                steps.performDestroy();
            }
            shadowOf(Looper.getMainLooper()).idle();
            // the disconnect runs on a thread of its own, which would otherwise reach the next test's app and screens
            Set<Thread> running = Thread.getAllStackTraces().keySet();
            ConnectionManager.disconnectAll();
            for (Thread started : Thread.getAllStackTraces().keySet()) {
                if (!running.contains(started)) {
                    try {
                        started.join(5000);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag that join cleared, so the interruption is
                        // not lost.
                        Thread.currentThread().interrupt();
                    }
                }
            }
        } finally {
            ((Application) RuntimeEnvironment.getApplication()).unregisterActivityLifecycleCallbacks(lifecycles);
            server.stop();
        }
    }
}
