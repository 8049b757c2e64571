/*
 * Keeps the current screen's connection UI in step with network and server state: a shared
 * progress dialog while the link is down, and a banner view placed at the bottom of the activity's
 * content area while a session is open. One instance is rebound to each screen through getInstance
 * and attach. attach registers two message handlers, one with ConnectivityStateReceiver and one
 * with ConnectionManager, and detach removes them. Their messages set the dialog text, show or
 * remove the banner, or run a teardown that drops the dialog, disconnects, opens the server list
 * and shows a toast. Banner work also depends on the banner_enabled resource and on
 * MainApplication's banner state.
 */
package com.velvoza.mobile.ux;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.velvoza.mipsdkmobile.Logger;
import com.velvoza.mipsdkmobile.communication.ConnectivityStateReceiver;
import com.velvoza.mobile.ConnectionManager;
import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.ux.activities.AboutActivity;
import com.velvoza.mobile.ux.activities.SettingsActivity;
import com.velvoza.mobile.R;

public class ConnectionBannerManager {

    private static final String TAG = "r";

    /**
     * The screen currently bound. Every getInstance and attach call replaces it, so resource
     * lookups, Activity casts and new dialogs all use the most recent screen.
     */
    private Context context;
    private static ConnectionBannerManager instance;
    /**
     * Static, so one dialog is shared across screens and survives rebinding. Null means no dialog
     * exists, and handleFatalError and the reconnect cases check for that.
     */
    private static ProgressDialog progressDialog;
    /**
     * Set by attach only when the screen implements UpdateListener, so a screen that does not
     * implement it leaves the earlier listener in place. Its refresh runs on state message 1003.
     */
    private UpdateListener listener;

    private ConnectionBannerManager(Context context) {
        this.context = context;
    }

    /**
     * Creates the instance on the first call and rebinds it to the given context on every call, so
     * callers share one object aimed at their screen.
     */
    public static ConnectionBannerManager getInstance(Context context) {
        if (instance == null) {
            instance = new ConnectionBannerManager(context);
        }
        instance.context = context;
        return instance;
    }

    /**
     * detach() undoes attach(). It unregisters both handlers and drops the dialog so a paused
     * screen gets no callbacks. Calling it twice is harmless because dismissDialog nulls the
     * field.
     */
    public void detach() {
        ConnectivityStateReceiver.removeHandler(stateHandler);
        dismissDialog();
        ConnectionManager.removeHandler(serverHandler);

        if (shouldSkipBanner())
            return;

        // Either saves the banner's state or removes it, depending on the session and on whether
        // the application hides the banner.
        updateBannerVisibility();
    }

    /**
     * The dialog opens at once when the network state is not CONNECTED while ConnectionManager
     * still reports a session. For example, RECONNECTING with isConnected true builds the dialog
     * with the reconnecting message. The server handler is added after that check, and the banner
     * is shown last, unless shouldSkipBanner excludes the screen.
     */
    public void attach(Context context) {
        ConnectivityStateReceiver.addHandler(stateHandler);

        this.context = context;
        if (context instanceof UpdateListener) {
            setListener((UpdateListener) context);
        }
        if (ConnectivityStateReceiver.getState() != ConnectivityStateReceiver.ConnectionState.CONNECTED
                && ConnectionManager.isConnected()) {
            showConnectionLostDialog();
        }
        ConnectionManager.addHandler(serverHandler);

        if (shouldSkipBanner())
            return;

        showBanner(false);
    }

    /**
     * Returns true for the listed screens and for a context that is not a FragmentActivity, and
     * detach() and attach() then return before touching the banner. The class-name check matches by
     * substring, so any class whose name contains that text is also excluded.
     */
    private boolean shouldSkipBanner() {
        return !(!context.getClass().getName().contains("FullScreenGisMapActivity")
                && !(context instanceof CreateInvestigationActivity)
                && !(context instanceof CreateInvestigationActivity)
                && !(context instanceof FullScreenActivity)
                && !(context instanceof InvestigationDetailsActivity)
                && context instanceof FragmentActivity);
    }

    /**
     * There are three paths on the static dialog. If it is showing, only its message is reset to
     * the connection-lost text. If it exists but is hidden, it is shown again with its old
     * message. Otherwise a new cancelable, indeterminate dialog is built, with its message chosen
     * from the receiver's current state.
     */
    public void showConnectionLostDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.setMessage(context.getString(R.string.dlgConnectionLostMsg));
        } else if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        } else {
            progressDialog = new ProgressDialog(context, R.style.CustomAlertDialogStyle);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(true);
            progressDialog.setIcon(android.R.drawable.ic_dialog_alert);
            progressDialog.setTitle(R.string.dlgConnectionLostTitle);
            if (ConnectivityStateReceiver.getState() == ConnectivityStateReceiver.ConnectionState.RECONNECTING) {
                progressDialog.setMessage(context.getString(R.string.dlgReconnectingMsg));
            } else {
                progressDialog.setMessage(context.getString(R.string.dlgConnectionLostMsg));
            }
            // Take action if user manually cancels the dialog
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                // handleFatalError acts only while progressDialog is non-null, so a cancel leads
                // to the server list only if the field has not already been cleared.
                @Override public void onCancel(DialogInterface dialog) {
                    handleFatalError(context.getString(R.string.msg_reconnect_cancelled));
                }
            });
            progressDialog.show();
        }
    }

    /**
     * Nulling the field makes the next showConnectionLostDialog build a fresh dialog bound to the
     * current context, rather than reusing one tied to an earlier screen.
     */
    private void dismissDialog() {
        if (progressDialog != null) {
            if    (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }

    /**
     * The session is closed before navigating. SINGLE_TOP with CLEAR_TOP reuses a
     * ServerListActivity already in the task and finishes the screens above it.
     */
    public void goToServerList() {
        ConnectionManager.disconnectCurrent();
        Intent intent = new Intent(context.getApplicationContext(), ServerListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    // Does nothing unless a progress dialog exists
    private void handleFatalError(String message) {
        // The banner and dialog are taken down before leaving. The toast is then raised on the old
        // context, after the server list has been started.
        if (progressDialog != null) {
            // Critical failure of some kind, reconnect failed etc.
            removeBanner();
            dismissDialog();
            goToServerList();
            DialogHelper.makeToast(context, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handles ConnectivityStateReceiver messages while attached. 1000 opens the dialog only if a
     * session is open, and removes the banner either way. 1002 changes the text of an existing
     * dialog. 1003 closes it, refreshes the listener and reshows the banner. 1004 and 1005 go to
     * handleFatalError, each with its own message.
     */
    private Handler stateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1000:
                    if (ConnectionManager.isConnected())
                        showConnectionLostDialog();
                    removeBanner();
                    break;
                case 1002:
                    Logger.logInfo(TAG, "Reconnecting...");
                    if (progressDialog != null) {
                        progressDialog.setMessage(context.getString(R.string.dlgReconnectingMsg));
                    }
                    break;
                case 1003:
                    Logger.logInfo(TAG, "Reconnect completed");
                    if (progressDialog != null) {
                        progressDialog.setMessage(context.getString(R.string.dlgReconnectCompletedMsg));
                        dismissDialog();
                    }
                    if (listener != null)
                        listener.refresh();
                    onServerConnected();
                    break;
                case 1004:
                    Logger.logDebug(TAG, "Reconnect failed");
                    // Something has gone wrong, we've tried to reconnect but failed
                    handleFatalError(context.getString(R.string.msg_reconnect_failed));
                    break;
                case 1005:
                    handleFatalError(context.getString(R.string.msg_unable_to_reconnect));
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Handles ConnectionManager messages. 0 reshows the banner and 2 removes it. 14 and 19 go to
     * handleFatalError, which does nothing unless a dialog exists. Any other code reaches only the
     * base Handler.
     */
    private Handler serverHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Logger.logDebug(TAG, "Server connected and must show banner");
                    onServerConnected();
                    break;
                case 2:
                    Logger.logDebug(TAG, "Server disconnected and must hide banner");
                    removeBanner();
                    break;
                case 14:
                    handleFatalError(context.getString(R.string.msg_only_secondstep_auth_users_accepted));
                    break;
                case 19:
                    handleFatalError(context.getString(R.string.msg_mobile_clients_not_allowed));
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * The build's switch (banner_enabled): while it is off, onServerConnected, removeBanner,
     * updateBannerVisibility and showBanner do nothing. The dialog and fatal-error handling do not
     * depend on it.
     */
    private boolean isBannerEnabled() {
        return context.getResources().getBoolean(R.bool.banner_enabled);
    }

    /** A session still open when its screens are left is to be closed. */
    public boolean shouldDisconnect() {
        return ConnectionManager.isConnected();
    }

    /**
     * True only when a server session is open and the device also reports a network connection.
     */
    public boolean isOnline() {
        return ConnectionManager.isConnected() &&
                ConnectivityStateReceiver.isNetworkConnected(context);
    }

    public void setListener(UpdateListener listener) {
        this.listener = listener;
    }

    /**
     * Rebuilds or re-adds the banner with isAfterLogin false, while updateBanner below only saves
     * its state or removes it.
     */
    public void refreshBanner() {
        showBanner(false);
    }

    public void updateBanner() {
        updateBannerVisibility();
    }

    /**
     * Runs after a connect or a completed reconnect. Unless the application hides the banner, it
     * refreshes the application's banner and shows the view with isAfterLogin true. The cast
     * requires the context to be an Activity; the null check guards only a null context.
     */
    private void onServerConnected() {
        if (isBannerEnabled()) {
            Activity activity = (Activity) context;
            if (activity != null) {
                MainApplication app = (MainApplication) (activity).getApplication();
                if (!app.isBannerHidden()) {
                    app.refreshBanner();
                    showBanner(true);
                }
            }
        }
    }

    /**
     * Fades the banner and removes it from the content view. restartBanner then runs whenever the
     * content view is found, even if no banner was present. getContentView returns null for About
     * and Settings, so nothing happens on those screens.
     */
    private void removeBanner() {
        if (isBannerEnabled()) {
            Activity activity = (Activity) context;
            View view = getContentView(activity);
            if ((view != null) && (view instanceof ViewGroup)) {
                BannerScrollView bannerScroll = (BannerScrollView) view.findViewById(R.id.bannerScroll);
                if (bannerScroll != null) {
                    bannerScroll.fadeOut();
                    ((ViewGroup) view).removeView(bannerScroll);
                }
                ((MainApplication) activity.getApplication()).restartBanner();
            }
        }
    }

    private void updateBannerVisibility() {
        if (isBannerEnabled()) {
            Activity activity = (Activity) context;
            // A closed session or a banner hidden by the application means removal. Otherwise an
            // existing banner is only asked to save its state, and nothing is added.
            if (!ConnectionManager.isConnected() || ((MainApplication) activity.getApplication()).isBannerHidden()) {
                removeBanner();
            } else {
                View view = getContentView(activity);
                if (view != null) {
                    BannerScrollView bannerScroll = (BannerScrollView) view.findViewById(R.id.bannerScroll);
                    if (bannerScroll != null)
                        bannerScroll.saveState();
                }
            }
        }
    }

    /**
     * A running application banner is stopped before the view is reused or created. The view is
     * added only when its parent is not the content view, so repeated calls do not add it twice,
     * and then it is updated.
     */
    private void showBanner(boolean isAfterLogin) {
        if (isBannerEnabled()) {
            Activity activity = (Activity) context;
            if (!ConnectionManager.isConnected() || ((MainApplication) activity.getApplication()).isBannerHidden()) {
                removeBanner();
            } else {
                MainApplication app = (MainApplication) (activity).getApplication();
                if    (app.isBannerRunning()) {
                    app.stopBanner();
                }
                View view = getContentView(activity);
                if ((view != null) && (view instanceof ViewGroup)) {
                    BannerScrollView bannerScroll = findOrCreateBanner(view);

                    if (bannerScroll.getParent() != view) {
                        addBannerToGroup((ViewGroup) view, bannerScroll);
                    }
                    bannerScroll.updateBanner(isAfterLogin);
                }
            }
        }
    }

    private BannerScrollView findOrCreateBanner(View view) {
        BannerScrollView bannerScroll = (BannerScrollView) view.findViewById(R.id.bannerScroll);
        if (bannerScroll == null) {
            // A newly built view has no parent yet, so showBanner always attaches it through
            // addBannerToGroup.
            bannerScroll = new BannerScrollView(context);
        }
        return bannerScroll;
    }

    private void addBannerToGroup(ViewGroup viewGroup, View bannerScroll) {
        // Add the view to the parent (no xml maniqulation required):
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        // Full width, wrapped height and bottom gravity place the banner along the foot of the
        // content view when that view lays out FrameLayout parameters.
        params.gravity = Gravity.BOTTOM;
        viewGroup.addView(bannerScroll, params);

        // Re-order is required to set the banner to the botom of the screen always show under any layout
        viewGroup.bringChildToFront(bannerScroll);
    }

    /**
     * peekDecorView does not create the window decor, so before the layout exists it returns null
     * and all banner work is skipped.
     */
    private View getContentView(Activity activity) {
        if (isBannerSupported(activity)) {
            View view = activity.getWindow().peekDecorView();
            if (view != null) {
                return view.findViewById(android.R.id.content);
            }
        }
        return null;
    }

    /**
     * A null activity, AboutActivity and SettingsActivity never get a banner, because
     * getContentView returns null for them.
     */
    private boolean isBannerSupported(Activity activity) {
        return (activity != null && !(activity instanceof AboutActivity) && !(activity instanceof SettingsActivity));
    }

}
