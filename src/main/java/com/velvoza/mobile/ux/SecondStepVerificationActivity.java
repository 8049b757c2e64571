/*
 * Runs the second login step: the user enters a code sent by SMS or email, and the outcome is
 * passed to whichever thread waits on ConnectionManager.ConnectionThread.secondStepLock. A
 * verified code sets pinAccepted true and calls notify; Back sets it false, calls notify and
 * disconnects. pushHandler is registered with ConnectionManager. On message 0 it opens either the
 * main screen or a pending alarm, starts follow-up work and finishes. A new code can be requested
 * in the background; an expired session or error result backs out or disconnects.
 */
package com.velvoza.mobile.ux;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velvoza.mipsdkmobile.ErrorCode;
import com.velvoza.mipsdkmobile.Logger;
import com.velvoza.mipsdkmobile.communication.Command;
import com.velvoza.mobile.ConnectionManager;
import com.velvoza.mobile.ServerInfo;
import com.velvoza.mobile.ServerStore;
import com.velvoza.mobile.pushnotifications.PushRegistrationThread;
import com.velvoza.mobile.ux.common.SnackbarUtilsKt;
import com.velvoza.mobile.R;

public class SecondStepVerificationActivity extends LocalizedActivity implements TextWatcher {
    private static String TAG = "SecondStepVerificationActivity";
    private EditText codeInput;
    private TextView hintLabel;
    private TextView errorMessageLabel;
    private long serverId;
    private ServerStore serverRepository;
    private ServerInfo serverInfo;
    private Button requestNewCodeButton = null;
    private Button loginButton = null;
    /**
     * On message 0 the handler first removes itself so later messages are not handled again. It
     * then opens MainSpinnerActivity, or, if a push uuid is pending, opens that alarm and clears
     * the uuid and startup flags so it is not reopened. Finally it downloads filter settings,
     * cleans video files, starts push registration and finishes.
     */
    private Handler pushHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 0:
                    ConnectionManager.removeHandler(this);
                    if(getMainApplication().getPushAppUuid() == null)
                    {
                        Intent intent = new Intent(SecondStepVerificationActivity.this, MainSpinnerActivity.class);
                        startActivity(intent);
                    }
                    else
                    {
                        Logger.logDebug(TAG, "Opening pending alarm: " + getMainApplication().getPushAppUuid());
                        getMainApplication().openAlarmFromPush(SecondStepVerificationActivity.this, getMainApplication().getPushAppUuid(), getMainApplication().getStartupFlags());
                        getMainApplication().setPushAppUuid(null);
                        getMainApplication().setStartupFlags(0);
                    }
                    getMainApplication().downloadFilterSettings();

                    getMainApplication().cleanUpVideoFiles();

                    new PushRegistrationThread(getMainApplication()).start();

                    finish();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_second_step_verification);
        setSupportActionBar(findViewById(R.id.action_bar));
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_white);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.login_msg);

        hintLabel = findViewById(R.id.id_lblHint);
        codeInput = findViewById(R.id.editCodeVerification);
        // The activity is its own TextWatcher; afterTextChanged keeps the login button in step
        // with the input.
        codeInput.addTextChangedListener(this);
        errorMessageLabel = findViewById(R.id.PINErrorMsg);

        // Must run after hintLabel is bound, because it sets the hint text.
        loadServerData();

        requestNewCodeButton = findViewById(R.id.requestNewCodeButton);
        requestNewCodeButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                requestNewPin();
            }
        });

        loginButton = findViewById(R.id.loginButton);
        loginButton.setOnClickListener(this::onLoginClicked);

        // The handler is added here and again in onResume, and removed in onPause.
        ConnectionManager.addHandler(pushHandler);
        DialogHelper.showKeyboard(this, codeInput);
    }

    private void onLoginClicked(View view){
        verifyCode();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Every item is reported as handled. Only Home acts, as a back press, which also rejects the
     * second step.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case android.R.id.home:{
                this.onBackPressed();
                break;
            }
        }
        return true;
    }

    /**
     * The progress dialog cannot be cancelled; it stays until the background request returns.
     */
    private void requestNewPin()
    {
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setIndeterminate(true);
        progress.setCancelable(false);
        progress.setIcon(android.R.drawable.ic_dialog_info);
        progress.setTitle(R.string.dlgSecondStepPinVerificationTitle);
        progress.setMessage(getString(R.string.dlgSecondStepPinVerificationMsgNewPIN));
        progress.show();

        @SuppressWarnings("unused")
        long startTime = System.currentTimeMillis();

        @SuppressWarnings("rawtypes")
        AsyncTask verificationRequester = new AsyncTask<Void, Void, Command>()
        {
            @Override
            protected Command doInBackground(Void... params)
            {
                return requestPin(params);
            }

            @Override
            protected void onPostExecute(Command result)
            {
                onPinResult(result);
            }

            protected Command requestPin(Void... params)
            {
                return getMainApplication().requestSecondStepPin();
            }

            protected void onPinResult(Command result){
                progress.hide();

                // A null result or error code 12 or 23 shows the session-expired toast and backs
                // out, which signals rejection and disconnects. A result of "Error" (any case)
                // disconnects and broadcasts event 15. Any other result only hides the progress.
                if (result == null || result.getErrorCode() == 12 || result.getErrorCode() == 23)
                {
                    DialogHelper.makeToastFromResource(SecondStepVerificationActivity.this, R.string.msgConnectionSessionExpiredWhileRequestingSecondAuth, Toast.LENGTH_SHORT)
                            .show();
                    onBackPressed();
                }

                else if(result.getResult().equalsIgnoreCase("Error"))
                {
                    DialogHelper.makeToastFromResource(SecondStepVerificationActivity.this, R.string.msgErrorRequestingSecondAuthPin, Toast.LENGTH_SHORT).show();
                    ConnectionManager.disconnectCurrent();
                    ConnectionManager.broadcastEvent(15);
                }
            }
        };
        verificationRequester.execute();
    }

    /**
     * A code that is empty or only whitespace (for example "  ", trimmed to length 0) shows the
     * error state without contacting the server.
     */
    private void verifyCode() {

        final EditText editCodeVerification = findViewById(R.id.editCodeVerification);
        final String code = editCodeVerification.getText().toString();
        if(code.trim().length() <= 0) {
            setCodeError(true);
            return;
        }

        final ProgressDialog progress = new ProgressDialog(this);
        progress.setIndeterminate(true);
        progress.setCancelable(false);
        progress.setIcon(android.R.drawable.ic_dialog_info);
        progress.setTitle(R.string.dlgSecondStepPinVerificationTitle);
        progress.setMessage(getString(R.string.dlgSecondStepPinVerificationMsg));
        progress.show();

        @SuppressWarnings({"unused", "rawtypes"})
        AsyncTask verificationTask  = new AsyncTask<ErrorCode, Void, ErrorCode>()
        {
            @Override
            protected ErrorCode doInBackground(ErrorCode... params)
            {
                return verifyPin(params);
            }

            @Override
            protected void onPostExecute(ErrorCode result)
            {
                onVerifyResult(result);
            }

            protected ErrorCode verifyPin(ErrorCode[] params)
            {
                // A null ErrorCode means the code was accepted.
                ErrorCode errors = getMainApplication().login(code, serverInfo);
                if (errors == null)
                    return null;

                return errors;
            }

            // Null means accepted: pinAccepted is set and notify is called while holding
            // secondStepLock, as Java requires for notify. The screen stays open until pushHandler
            // gets message 0. Code 37 shows a connection snackbar; any other error clears the
            // input and marks it red.
            protected void onVerifyResult(ErrorCode errors)
            {
                if (progress.isShowing())
                    progress.dismiss();

                if (errors == null)
                    synchronized (ConnectionManager.ConnectionThread.secondStepLock)
                    {
                        ConnectionManager.ConnectionThread.pinAccepted = true;
                        ConnectionManager.ConnectionThread.secondStepLock.notify();
                    }
                else if (errors.getCode() == 37)
                {
                    DialogHelper.hideKeyboard(SecondStepVerificationActivity.this);
                    showConnectionError(getString(R.string.msg_error_connecting));
                }
                else
                {
                    setCodeError(true);
                }
            }
        }.execute();
    }

    @Override
    public void onResume() {
        super.onResume();
        ConnectionManager.addHandler(pushHandler);
    }

    @Override
    public void onPause() {
        super.onPause();
        ConnectionManager.removeHandler(pushHandler);
    }

    /**
     * Returns whether serverInfo was loaded. A ServerId of 0 skips the lookup and leaves
     * serverInfo null. A Provider of "SMS", compared ignoring case, picks the phone hint; anything
     * else, including the default "", picks the email hint.
     */
    private boolean loadServerData()
    {
        Intent i = getIntent();
        serverId = i.getExtras().getLong("ServerId", 0);
        if (serverId != 0){
            // The store is created only once per activity and closed right after the lookup.
            if (serverRepository == null){
                serverRepository = new ServerStore(this);
                serverInfo = serverRepository.getServer(serverId);
            }
        }

        // When serverId is 0, serverRepository is still null here and close is skipped.
        if (serverRepository != null)
            serverRepository.close();

        String provider = i.getExtras().getString("Provider", "");
        if (provider.equalsIgnoreCase("SMS")){
            hintLabel.setText(R.string.lbl_enter_verification_code_phone);
        }
        else{
            hintLabel.setText(R.string.lbl_enter_verification_code_email);
        }

        return serverInfo != null;
    }

    @Override
    public void onBackPressed()
    {
        // Back counts as rejecting the code: the waiting thread is woken with pinAccepted false
        // before the connection is dropped and the screen closes.
        synchronized (ConnectionManager.ConnectionThread.secondStepLock)
        {
            ConnectionManager.ConnectionThread.pinAccepted = false;
            ConnectionManager.ConnectionThread.secondStepLock.notify();
        }

        ConnectionManager.disconnectCurrent();

        super.onBackPressed();
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

    /**
     * Login is enabled for any non-empty text, spaces included, since verifyCode trims later.
     * Trace: setCodeError(true) clears the text, which calls this with length 0; that disables
     * login and leaves the error visible. Typing a character enables login and hides the error.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        if(loginButton == null){
            return;
        }

        boolean valid = editable.length() > 0;
        loginButton.setEnabled(valid);
        if (errorMessageLabel != null
                && errorMessageLabel.getVisibility() == View.VISIBLE
                && valid) {
            setCodeError(false);
        }
    }
    /**
     * Does nothing until both views are bound. The error state clears the input, and the normal
     * state restores the usual background without touching the text.
     */
    private void setCodeError(boolean isError)
    {

        if (codeInput == null || errorMessageLabel == null){
            return;
        }

        if (isError) {
            codeInput.setText("");
            codeInput.setBackgroundResource(R.drawable.apptheme_textfield_activated_holo_red);
            errorMessageLabel.setVisibility(View.VISIBLE);
        }
        else {
            codeInput.setBackgroundResource(R.drawable.milestone_edit_text_selector);
            errorMessageLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Connection errors are shown as a snackbar, not a toast.
     */
    private void showConnectionError(String text)
    {
        SnackbarUtilsKt.showSnackbarMessage(this, text);
    }

}
