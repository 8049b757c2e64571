/*
 * Lets the user sign in to one stored server account, and separately check how the server handles
 * password changes. onCreate loads the account named by the intent's ServerId extra, fills the
 * form and registers connectionHandler with ConnectionManager. Pressing login saves the typed
 * credentials, shows a progress dialog and starts a ConnectionManager.ConnectionThread, whose
 * outcome arrives as messages in connectionHandler. A 'connected' message opens the next screen
 * and finishes the activity; other codes show a toast, snackbar, dialog or inline error. The
 * change-password button fetches the server configuration on a worker thread behind a cancellable
 * overlay.
 */
package com.velvoza.mobile.ux;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.velvoza.mipsdkmobile.Logger;
import com.velvoza.mipsdkmobile.callbacks.ConnectionCallback;
import com.velvoza.mobile.ConnectionManager;
import com.velvoza.mobile.LoginLauncher;
import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.ServerInfo;
import com.velvoza.mobile.ServerStore;
import com.velvoza.mobile.pushnotifications.PushRegistrationThread;
import com.velvoza.mobile.serverconfig.ServerConfiguration;
import com.velvoza.mobile.ux.common.SnackbarUtilsKt;
import com.velvoza.mobile.R;

/**
 * LoginActivity acts as the authentication view for the server account.
 * It uses the ConnectionManager and ConnectionThread to connect to the
 * server and shows a progress dialog while the connection is established.
 */
public class LoginActivity extends LocalizedActivity implements TextWatcher {
    /**
     * Read from the ServerId extra, where 0 means no id was given; in that case no account is
     * loaded and the activity backs out.
     */
    private long serverId;
    /**
     * Opened only while loading the account and closed straight after; onBackPressed closes it too
     * if it was ever created.
     */
    private ServerStore serverStore;
    private ServerInfo serverAccount;
    private CheckBox saveCredentialsCheckBox;
    private EditText userNameField;
    private TextView loginErrorMsgView;
    private EditText passwordField;
    private Button loginButton;
    /**
     * Error text passed in by the launching intent, shown inline once the form is built.
     */
    private String initialErrorMessage;
    /**
     * Created per login attempt and dismissed by connectionHandler on any message other than 9.
     */
    private Dialog progressDialog = null;
    /**
     * Set only when connectionHandler receives a 9 ('connecting') message and cleared on every
     * other message; attemptLogin ignores taps while it is true.
     */
    private boolean connecting = false;

    private Button changePasswordButton;
    private LinearLayout loadingContainer;
    private TextView cancelLoadingButton;

    private ConnectionCallback connectionCallback;
    /**
     * Shared by the worker thread of the change-password check and the UI thread: the check clears
     * it, a cancel tap sets it, and handleCheckResult drops the result if it is set.
     */
    private boolean cancelled;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // If no account can be loaded the activity leaves at once, before any view is bound or any
        // handler registered.
        if (!loadServerFromIntent()) {
            onBackPressed();
            return;
        }

        saveCredentialsCheckBox = (CheckBox) findViewById(R.id.chkbox_save_credentials);
        userNameField = (EditText) findViewById(R.id.editUserName);
        loginErrorMsgView = (TextView) findViewById(R.id.loginErrorMsg);
        passwordField = (EditText) findViewById(R.id.editPassword);
        loginButton = (Button) findViewById(R.id.loginButton);
        changePasswordButton = (Button)findViewById(R.id.changePasswordButton);
        changePasswordButton.setOnClickListener(changePasswordClickListener);

        // When the account reports that its connection stopped, the loading overlay is hidden;
        // this is the callback handed over by the cancel button.
        connectionCallback = new ConnectionCallback() {
            @Override
            public void onConnectionStopped() {
                hideLoadingOverlay();
            }
        };
        loadingContainer = findViewById(R.id.loading_dlg_with_cancel_container);
        cancelLoadingButton = findViewById(R.id.cancel_loading_btn);
        cancelLoadingButton.setOnClickListener(this::onCancelLoginClicked);

        getMainApplication().disableAutofill(getWindow());

        Toolbar toolbar = findViewById(R.id.action_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_white);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); // show or hide the default home button
        getSupportActionBar().setTitle(R.string.login_msg);

        // Registered here and again in onResume, and removed in onPause, so connection messages
        // are handled only while the screen is in use.
        ConnectionManager.addHandler(connectionHandler);
        // Listeners are attached before the stored credentials are filled in, so the setText calls
        // below trigger afterTextChanged and the login button starts enabled only if both values
        // are non-empty.
        userNameField.addTextChangedListener(this);
        passwordField.addTextChangedListener(this);
        userNameField.setText(serverAccount.getUserName());
        passwordField.setText(serverAccount.getPassword());
        // The checkbox reflects flag 1 of the stored account, the same value attemptLogin writes
        // back through saveCredentials.
        saveCredentialsCheckBox.setChecked(serverAccount.hasFlag(1));
        loginButton.setOnClickListener(this::onLoginClicked);

        if (initialErrorMessage != null && !initialErrorMessage.isEmpty()) {
            showLoginError(initialErrorMessage);
        }
    }

    private void onCancelLoginClicked(View view) {
        if (serverAccount != null) {
            // Suppresses the result of the pending server check
            cancelled = true;
            // Hands connectionCallback to the account, so the overlay is hidden once the account
            // reports the connection stopped.
            serverAccount.connect(connectionCallback);
        }
    }

    private void onLoginClicked(View v) {
        attemptLogin();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPause() {
        super.onPause();
        ConnectionManager.removeHandler(connectionHandler);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            onBackPressed();

        // Every menu item is reported as handled, not only the home button.
        return true;
    }

    /**
     * Loads the server account.
     *
     * @return true if the server account was loaded
     */
    private boolean loadServerFromIntent() {
        Intent intent = getIntent();
        serverId = intent.getExtras().getLong("ServerId", 0);

        // Extras are keyed by the decimal text of message codes: "3" is checked before "24", so if
        // both are present the "3" text wins. The handler maps these codes to the bad-credentials
        // and account-locked errors.
        if (intent.hasExtra(String.valueOf(3))) {
            initialErrorMessage = intent.getExtras().getString(String.valueOf(3));
        } else if (intent.hasExtra(String.valueOf(24))) {
            initialErrorMessage = intent.getExtras().getString(String.valueOf(24));
        }

        // With serverId 0 no store is opened and serverAccount stays null, so the method returns
        // false.
        if (serverId != 0 && serverStore == null) {
            serverStore = new ServerStore(this);
            serverAccount = serverStore.getServer(serverId);
        }

        if (serverStore != null)
            serverStore.close();

        return serverAccount != null;
    }

    /**
     * Closes the server store and calls super onBackPressed.
     */
    @Override
    public void onBackPressed() {
        if (serverStore != null)
            serverStore.close();
        super.onBackPressed();
    }

    /**
     * Sets up a connection and thread to allow login to the server.
     */
    private void attemptLogin() {
        // Blocks a second attempt only after the 'connecting' message has reached
        // connectionHandler; a quick double tap before that can still start another thread.
        if (connecting)
            return;

        boolean remember = saveCredentialsCheckBox.isChecked();
        // Credentials are written to the store before connecting, with the checkbox passed as the
        // remember setting, so the connection thread works from the saved account.
        serverAccount.saveCredentials(userNameField.getText().toString(), passwordField.getText().toString(), remember);
        ServerStore store = new ServerStore(this);
        store.updateServer(serverAccount);
        store.close();

        showProgressDialog();

        ConnectionManager.setState(serverId, 1);
        // 9 is the 'connecting' event
        ConnectionManager.broadcastEvent(9);
        // Any earlier connection thread is interrupted before the shared static field is replaced,
        // so only the newest attempt keeps running there.
        if (ConnectionManager.connectionThread != null)
            ConnectionManager.connectionThread.interrupt();
        ConnectionManager.connectionThread = new ConnectionManager.ConnectionThread(serverAccount, this);
        ConnectionManager.connectionThread.start();
    }

// ConnectionManager Handler
    /**
     * Handles message with various states from ConnectionManager.
     */
    private Handler connectionHandler = new Handler() {
        /**
         * Handles a connection state message.
         *
         * @param msg Message
         */
        @Override
        public void handleMessage(Message msg) {
            // Cleared first on every message; case 9 below sets it again. Example: 9 then 0 leaves
            // connecting false and dismisses the dialog on the 0.
            connecting = false;

            if (progressDialog != null && progressDialog.isShowing()) {
                if (msg.what != 9)
                    progressDialog.dismiss();
            }

            switch (msg.what) {
                case 0: // connected
                    Logger.logDebug("LoginActivity", "Received 'connected' message");
                    // Unregisters before leaving so later broadcasts no longer reach this
                    // finishing activity.
                    ConnectionManager.removeHandler(this);
                    // A stored push app id takes priority over the normal start screen; it and the
                    // startup flags are cleared after use so the alarm opens only once.
                    if (getMainApplication().getPushAppUuid() == null) {
                        Intent pushIntent = new Intent(LoginActivity.this, MainSpinnerActivity.class);
                        startActivity(pushIntent);
                    } else {
                        Logger.logDebug("LoginActivity", "Opening pending alarm: " + getMainApplication().getPushAppUuid());
                        getMainApplication().openAlarmFromPush(LoginActivity.this, getMainApplication().getPushAppUuid(), getMainApplication().getStartupFlags());
                        getMainApplication().setPushAppUuid(null);
                        getMainApplication().setStartupFlags(0);
                    }

                    getMainApplication().downloadFilterSettings();
                    getMainApplication().cleanUpVideoFiles();
                    new PushRegistrationThread(getMainApplication()).start();
                    finish();
                    break;
                case 2: // disconnected
                    Logger.logDebug("LoginActivity", "Received 'disconnected' message");
                    break;
                case 9: // connecting
                    Logger.logDebug("LoginActivity", "Received 'connecting' message");
                    connecting = true;
                    break;
                case 11:
                    DialogHelper.makeToast(LoginActivity.this, getString(R.string.msg_access_denied), Toast.LENGTH_SHORT).show();
                    break;
                case 12:
                    DialogHelper.makeToast(LoginActivity.this, getString(R.string.msg_no_valid_connections), Toast.LENGTH_SHORT).show();
                    break;
                case 22: // incompatible server
                    getMainApplication().showIncompatibleServerDialog(LoginActivity.this);
                    break;
                case 23: // login prompt needed
                    getMainApplication().showMissingFeaturesDialog(LoginActivity.this);
                    break;
                case 24:
                    showLoginError(getResources().getString(R.string.error_account_locked));
                    break;
                case 3:
                    showLoginError(getResources().getString(R.string.error_username_password));
                    break;
                case 1:
                    showMessage(getString(R.string.msg_error_connecting));
                    break;
                case 5:
                    DialogHelper.makeToast(LoginActivity.this, getString(R.string.msg_certificate_invalid), Toast.LENGTH_SHORT).show();
                    break;
                case 14:
                    DialogHelper.makeToast(LoginActivity.this, getString(R.string.msg_only_secondstep_auth_users_accepted), Toast.LENGTH_SHORT).show();
                    break;
                case 19:
                    DialogHelper.makeToast(LoginActivity.this, getString(R.string.msg_mobile_clients_not_allowed), Toast.LENGTH_SHORT).show();
                    break;
                case 16:
                    DialogHelper.makeToast(LoginActivity.this, getString(R.string.msg_abs_check_network), Toast.LENGTH_SHORT).show();
                    break;
                case 17:
                    DialogHelper.makeToast(LoginActivity.this, getString(R.string.msg_abs_check_server), Toast.LENGTH_SHORT).show();
                    break;
                case 18:
                    DialogHelper.makeToast(LoginActivity.this, getString(R.string.msg_abs_smartconnect_disabled), Toast.LENGTH_SHORT).show();
                    break;
                case 7:
                    DialogHelper.makeToast(LoginActivity.this, getString(R.string.msg_connect_cancelled), Toast.LENGTH_SHORT).show();
                    break;
                default: break;
            }
        }
    };

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();
        ConnectionManager.addHandler(connectionHandler);
    }

    /**
     * Displays error message when login fails.
     *
     * @param message String
     */
    private void showLoginError(String message) {
        loginErrorMsgView.setText(message);
        loginErrorMsgView.setVisibility(View.VISIBLE);
    }

    /**
     * Shows a modal progress dialog while connecting to the server. The dialog
     * cannot be canceled.
     */
    private void showProgressDialog() {
        // A fresh dialog per attempt replaces the field; it is made non-cancelable so only a
        // connection message can close it.
        progressDialog = new Dialog(this);
        progressDialog.setContentView(R.layout.progress_dialog_login_acitivty);
        progressDialog.show();
        progressDialog.setCancelable(false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void afterTextChanged(Editable arg0) {
        // Returns early if any view is unbound; otherwise the button is enabled exactly when both
        // the user name and the password are non-empty.
        if (null == userNameField || null == passwordField || null == loginButton)
            return;
        if (userNameField.getText().length() > 0 && passwordField.getText().length() > 0)
            loginButton.setEnabled(true);
        else
            loginButton.setEnabled(false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                  int arg3) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
    }

    View.OnClickListener changePasswordClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (serverAccount == null) return;
            // The configuration fetch runs on a new thread and returns synchronously, keeping it
            // off the UI thread; overlay updates and the result are posted back with
            // runOnUiThread.
            new Thread(() -> runCertificateCheck()).start();
        }
        private void runCertificateCheck() {
            runOnUiThread(this::showLoadingInUi);
            // The flag is reset at the start of each check, on the worker thread. A cancel tapped
            // during fetchServerConfiguration sets it again, and that keeps the result from being
            // applied.
            cancelled = false;
            ServerConfiguration serverConfiguration = serverAccount.fetchServerConfiguration();
            runOnUiThread(() -> handleCheckResult(serverConfiguration));
        }

        private void showLoadingInUi() {
            showLoadingOverlay();
        }

        // The overlay is hidden first in every case. With a non-null result and no cancel: an
        // invalid certificate shows a toast, basic user management opens the web login at the
        // change-password path, otherwise change-password info is shown with true. A null result
        // without a cancel shows the info with false; after a cancel nothing more is shown.
        private void handleCheckResult(ServerConfiguration serverConfiguration) {
            hideLoadingOverlay();
            if (serverConfiguration != null && !cancelled) {
                if (!serverConfiguration.getCertificateValid()) {
                    DialogHelper.makeToast(LoginActivity.this, getString(R.string.msg_certificate_invalid), Toast.LENGTH_SHORT).show();
                } else if (serverConfiguration.getBasicUserManagementEnabled() && getMainApplication() != null) {
                    LoginLauncher.launch(LoginActivity.this, serverConfiguration.getServerAddress(), serverConfiguration.getChangePasswordRelativePath(), null, MainApplication.getCurrentLocaleName(), getMainApplication().getServersListUrl());
                } else {
                    if (getMainApplication() != null) {
                        getMainApplication().showChangePasswordInfo(LoginActivity.this, true);
                    }
                }
            } else {
                if (getMainApplication() != null && !cancelled) {
                    getMainApplication().showChangePasswordInfo(LoginActivity.this, false);
                }
            }
        }
    };

    private void showLoadingOverlay() {
        // Both overlay helpers do nothing if the container is unbound or already in the wanted
        // state, so repeated calls do no harm.
        if (loadingContainer != null && loadingContainer.getVisibility() != View.VISIBLE) {
            loadingContainer.setVisibility(View.VISIBLE);
        }
    }

    private void hideLoadingOverlay() {
        if (loadingContainer != null && loadingContainer.getVisibility() == View.VISIBLE) {
            loadingContainer.setVisibility(View.GONE);
        }
    }

    private void showMessage(String message) {
        // Used only for code 1, the connection error, which shows as a snackbar rather than a
        // toast.
        SnackbarUtilsKt.showSnackbarMessage(this, message);
    }
}
