package com.velvoza.mobile.ux;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.velvoza.mobile.ConnectionManager;
import com.velvoza.mobile.MainApplication;
import com.velvoza.standin.VmsStandIn;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.util.Set;

/**
 * The host's part around each test: the stand-in server on 127.0.0.1:8081 (where stored servers point), Firebase
 * initialised as its provider would, and the analytics choice made, so the start goes on to the login. After the
 * test the app's channels and connections close, and the disconnect ends, while the stand-in still answers.
 */
public class StandInRule extends ExternalResource {
    public VmsStandIn server;

    @Override
    protected void before() throws Exception {
        server = VmsStandIn.start(8081, "stubs/vms-data.xml", "mobile");
        Context app = RuntimeEnvironment.getApplication();
        FirebaseApp.initializeApp(app);
        app.getSharedPreferences("XProtectMobile_Preferences", Context.MODE_PRIVATE).edit().putInt("AnalyticsMode", 0).commit();
    }

    /** The stand-in again, with another data file. */
    public void restart(String dataFile) throws Exception {
        server.stop();
        server = VmsStandIn.start(8081, dataFile, "mobile");
    }

    @Override
    protected void after() {
        ((MainApplication) RuntimeEnvironment.getApplication()).stopAllVideoStreams();
        // the disconnect runs on a thread of its own, which would otherwise reach the next test's app and screens
        Set<Thread> running = Thread.getAllStackTraces().keySet();
        ConnectionManager.disconnectAll();
        for (Thread started : Thread.getAllStackTraces().keySet()) {
            if (!running.contains(started)) {
                try {
                    started.join(5000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        server.stop();
    }
}
