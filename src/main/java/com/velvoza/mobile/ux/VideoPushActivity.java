/*
 * Keeps a self-rescheduling ping on the main looper. The fragment starts it with
 * onVideoPushResumed and stops it with onVideoPushPaused.
 */
package com.velvoza.mobile.ux;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.velvoza.mobile.R;

/**
 * Video push on a screen of its own: hosts VideoPushFragment (CanvasSpinnerActivity starts it for a
 * result; 100 = the permissions video push needs were refused). While the push screen is shown, a
 * ping keeps the session open, since the frames go to the video path and not to the command channel.
 */
public class VideoPushActivity extends BaseActivity {

    private static final long KEEP_ALIVE_MILLIS = 30000;

    private final Handler keepAlive = new Handler(Looper.getMainLooper());
    private final Runnable ping = new Runnable() {
        @Override
        public void run() {
            // The reachability check runs on a new thread so network work stays off the main
            // thread, and its result is ignored. The task then reposts itself, so pings repeat
            // every 30 seconds until removed.
            new Thread(vApp::isServerReachable, "Video push keep-alive").start();
            keepAlive.postDelayed(this, KEEP_ALIVE_MILLIS);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_push);
        // On recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.video_push_content, new VideoPushFragment()).commit();
        }
    }

    public void onVideoPushResumed() {
        // The first ping comes 30 seconds after resuming, not at once.
        keepAlive.postDelayed(ping, KEEP_ALIVE_MILLIS);
    }

    public void onVideoPushPaused() {
        keepAlive.removeCallbacks(ping);
    }
}
