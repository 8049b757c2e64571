/*
 * Hosts a camera grid fragment for one view item, taken from the intent's "Item" extra or picked
 * from its "ItemsArray" by UID. When the session supports video push, a sliding button reveals a
 * full-screen cover and opens VideoPushActivity; onResume hides the cover again and releases
 * actionLock. Back pops stacked grids while more than one entry is on the back stack, and
 * onDestroy stops all video streams on a separate thread.
 */
package com.velvoza.mobile.ux;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velvoza.mipsdkmobile.Logger;
import com.velvoza.mipsdkmobile.callbacks.ConnectionCallback;
import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.ux.common.AutoHideAnimator;
import com.velvoza.mobile.ux.common.SnackbarUtilsKt;
import com.velvoza.mobile.R;

import java.util.concurrent.locks.ReentrantLock;

public class CanvasSpinnerActivity extends BaseActivity implements FilterChangeListener {

    private static final String TAG = "CanvasSpinnerActivity";

    /**
     * Grid currently shown; null until the first showItem, which is then kept off the back stack.
     */
    private Fragment fragment = null;
    /**
     * Both set only when video push is supported, so they stay null otherwise and are null-checked
     * before use.
     */
    private View fullScreenCover;
    private SlidingActionButton slidingButton;

    /**
     * Set through setVideoPushActive; when true, launchVideoPush clears the shared connection
     * callback first.
     */
    private boolean videoPushActive = false;

    /**
     * Lock that is released on resume if it is still held.
     */
    private ReentrantLock actionLock = new ReentrantLock();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unless the demo server is hidden, FLAG_SECURE keeps the window out of screenshots and
        // non-secure displays.
        if (!getMainApplication().isDemoServerHidden()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.canvas_container);
        Toolbar toolbar = findViewById(R.id.action_bar);
        setSupportActionBar(toolbar);

        if (getMainApplication().getConnectionSession().supportsVideoPush()) {
            fullScreenCover = findViewById(R.id.full_screen_cover);
            slidingButton = findViewById(R.id.action_button);
            slidingButton.setVisibility(View.VISIBLE);
            slidingButton.setOnClickListener(this::onSlidingButtonClicked);
        }

        Parcelable item = getIntent().getExtras().getParcelable("Item");
        if (item != null) {
            showItem((ViewDataItem) item);
        } else {
            int lastPos = 0;
            String lastUID = getIntent().getExtras().getString(Intent.EXTRA_UID);
            Parcelable[] items = getIntent().getExtras().getParcelableArray("ItemsArray");
            // Scans from index 1 and keeps the last entry that is a view with a subtitle equal to
            // the UID; without a match the first entry is shown.
            if (items != null)
                for (int i = 1; i < items.length; i++) {
                    ViewDataItem vdi = (ViewDataItem) items[i];
                    if (vdi.isView() && vdi.getSubtitle().equals(lastUID))
                        lastPos = i;
                }
            showItem((ViewDataItem) items[lastPos]);
        }
    }

    private void onSlidingButtonClicked(View view) {
        AutoHideAnimator.revealCircular(true, slidingButton, fullScreenCover);
        launchVideoPush();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        releaseActionLock();

        if (fullScreenCover != null && fullScreenCover.getVisibility() == View.VISIBLE) {
            // Posted so the cover is hidden after onResume returns rather than during it.
            new Handler().post(this::hideSlidingButton);
        }
    }

    private void hideSlidingButton() {
        AutoHideAnimator.revealCircular(false, slidingButton, fullScreenCover);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (slidingButton != null) {
            slidingButton.setSlidingHandler(null);
        }
        // Streams are stopped on their own thread so onDestroy does not wait for them.
        new Thread("Destroy all active video threads.") {
            public void run() {
                ((MainApplication) getApplication()).stopAllVideoStreams();

            }
        }.start();
    }

    protected void releaseActionLock() {
        try {
            // isLocked is true whichever thread holds the lock; if another thread holds it, unlock
            // throws IllegalMonitorStateException, which the empty catch drops, and one call
            // releases only one hold.
            if (this.actionLock.isLocked()) {
                Logger.logDebug(TAG, "AB Menu action release lock.");
                actionLock.unlock();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Always returns false.
     */
    public boolean showItem(ViewDataItem item) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment newFragment = new CameraGridFragment(item.getId(), item.getSubtitle(), item.getSortOrder());
        if (fragment == null) {
            // replace, not add: a grid restored with a recreated activity is dropped instead of
            // staying under the new one
            transaction.replace(R.id.grid_fragment, newFragment).commit();
        } else {
            // Later grids go on the back stack, so Back can return to the previous one.
            transaction.replace(R.id.grid_fragment, newFragment).addToBackStack(null).commit();
        }
        fragment = newFragment;

        return false;
    }

    private void launchVideoPush() {
        if (videoPushActive) {
            // Clear the previously set connection callback
            MainApplication.protocol.setConnectionCallback((ConnectionCallback) null);
        }
        // Request code 101 lets onActivityResult pick out this launch; fade animations replace the
        // default transition.
        Intent intent = new Intent(this, VideoPushActivity.class);
        startActivityForResult(intent, 101);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 100 from the push screen brings up a message, naming the full app name, that
        // permissions are needed.
        if (requestCode == 101 && resultCode == 100) {
            String message = getString(R.string.videopush_permissions_needed, getString(R.string.app_name_full));
            showToast(message);
        }
    }

    @Override
    public void onBackPressed() {
        final FragmentManager fManager = getSupportFragmentManager();
        Logger.logDebug(TAG, "fManager.getBackStackEntryCount(): " + fManager.getBackStackEntryCount());
        // Pops only while more than one entry is stacked; with one or none the default handling
        // runs.
        if (fManager.getBackStackEntryCount() > 1) {
            fManager.popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void setVideoPushActive(boolean videoPushActive) {
        this.videoPushActive = videoPushActive;
    }

    protected void showToast(String message) {
        // The message is shown as a snackbar.
        SnackbarUtilsKt.showSnackbarMessage(this, message);
    }
}
