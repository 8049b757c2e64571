package com.velvoza.mobile.PushToTalk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.velvoza.mipsdkmobile.communication.Command;
import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.ux.common.SnackbarMargins;
import com.velvoza.mobile.ux.common.SnackbarUtilsKt;
import com.velvoza.mobile.R;

/**
 * Shared stream handling for microphone buttons; subclasses decide what to do with a stream id or
 * an error message.
 */
public abstract class BaseMicrophoneView extends AppCompatImageButton implements PushErrorListener {
    protected String speakerId = "";

    /**
     * Volatile because the stream is replaced on the UI thread and read from touch handlers and
     * worker callbacks.
     */
    protected volatile AudioPushStream audioStream = null;

    protected MainApplication app = null;

    /**
     * Global switch: when true, every microphone view refuses to record without asking for
     * permission.
     */
    public static boolean recordingDisabled = false;

    private SnackbarMargins dialogStyle = new SnackbarMargins();


    public BaseMicrophoneView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseMicrophoneView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setSpeakerID(String id) {
        speakerId = id;
    }

    protected abstract void onStreamIdReceived(String id);

    public boolean isStreaming() {
        // Reads the stream's own flag, so a stream stopped by a send error reports false here too.
        if (audioStream != null)
            return audioStream.recording;
        return false;
    }

    protected void startStream(String id) {
        // A null or empty id is ignored silently; no error is reported.
        if (id != null && !id.isEmpty()) {
            audioStream = new AudioPushStream(getContext(), id, this);
            audioStream.startRecording();
        }
    }

    protected void stopStream() {
        if (audioStream != null && audioStream.recording) {
            audioStream.stopRecording();
        }
    }

    /**
     * Checks if the record audio permission is already granted.
     * If not, it opens a system dialog to allow or deny permission for recording audio
     *
     * @return True if permission is granted, false otherwise
     */
    protected boolean checkRecordPermission() {
        // if recording has been disabled
        if (recordingDisabled)
            return false;
        if (Build.VERSION.SDK_INT >= 23) {
            // if permission wasn't granted, we'll ask for it every time the talk button is pressed
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
                return true;
            else {
                // The context must be an Activity, otherwise this cast throws; 125 is the request
                // code the Activity's result callback sees.
                ActivityCompat.requestPermissions((Activity) getContext(), new String[] {Manifest.permission.RECORD_AUDIO}, 125);
                return false;
            }
        } else
            return true;
    }

    @Override
    public void onStreamErrorCode(int code) {
        // One-element array so the chosen message can be read from the anonymous Runnable.
        final String[] sErrorMsg = new String[1];
        switch (code) {
            case 17:
                sErrorMsg[0] = getResources().getString(R.string.msg_connection_to_recording_server_lost);
                break;
            case 24:
                sErrorMsg[0] = getResources().getString(R.string.msg_ptt_feature_disabled);
                break;
            case 25:
                sErrorMsg[0] = getResources().getString(R.string.msg_insufficient_rights);
                break;
            case 54:
                sErrorMsg[0] = getResources().getString(R.string.msg_general_ptt_error);
                break;
            // -2 is the internal network code used by AudioPushStream; unknown codes fall back to
            // the same message.
            case -2: // internal error: network
            default:
                sErrorMsg[0] = getResources().getString(R.string.audioStreamErrorNetwork);
                break;
        }
        ((Activity)getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onStreamError(sErrorMsg[0]);
            }
        });
    }

    /**
     * Retrieves the command's response and searches for a "StreamId" key.
     * In case of server error, the callback method onStreamErrorCode(int) is called with the
     * command's error code.
     * If the command results in success, the callback method onStreamIdReceived(String) is called
     * with the received stream ID.
     *
     * @param cmd the response of the stream request
     */
    protected void handleStreamResponse(Command cmd) {
        // A null command or null result is dropped without any callback, leaving the caller
        // waiting.
        if (cmd != null && cmd.getResult() != null) {
            if (!cmd.getResult().equalsIgnoreCase("Error")) {
                // Any result other than "Error" counts as success, even when "StreamId" is absent,
                // which yields a null id.
                final String streamId = (String) cmd.getOutputParams().get("StreamId");
                ((Activity) getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onStreamIdReceived(streamId);
                    }
                });
            } else {
                // Runs on the calling worker thread; onStreamErrorCode itself switches to the UI
                // thread.
                onStreamErrorCode(cmd.getErrorCode());
            }
        }
    }

    protected abstract void onStreamError(String errorMessage);

    /**
     * Display a snackbar with the message
     */
    protected void showMessage(String msg) {
        SnackbarUtilsKt.showSnackbar((Activity)getContext(),
                msg,
                3500,
                null,
                null,
                dialogStyle.getBottomMargin(),
                dialogStyle.getLeftMargin(),
                dialogStyle.getRightMargin()
        );
    }

    /**
     * Despite the name, only the snackbar margins are set; null leaves the current margin
     * unchanged.
     */
    public void setDialogColors(Integer bottomMargin, Integer leftMargin, Integer rightMargin) {
        if (bottomMargin != null) {
            dialogStyle.setBottomMargin(bottomMargin);
        }
        if (leftMargin != null) {
            dialogStyle.setLeftMargin(leftMargin);
        }
        if (rightMargin != null) {
            dialogStyle.setRightMargin(rightMargin);
        }
    }
}
