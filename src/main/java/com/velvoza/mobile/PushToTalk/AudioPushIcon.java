package com.velvoza.mobile.PushToTalk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.velvoza.mipsdkmobile.communication.Command;
import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.ux.DialogHelper;
import com.velvoza.mobile.R;

/**
 * An image view that opens an audio stream for sending data to the recording server
 */
public class AudioPushIcon extends BaseMicrophoneView implements View.OnClickListener {
    public static boolean showToast = true; // whether the "microphone on" toast is shown; set back to true after each start
    public static boolean centerToast = false; // to center toast msg on screen (default: bottom center)

    public AudioPushIcon(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOnClickListener(this);
        setIconOff();
    }

    public AudioPushIcon(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setOnClickListener(this);
        setIconOff();
    }

    /**
     * Opens an audio stream connection for the set speaker.
     */
    public void startAudioStream() {
        if (app == null)
            app = (MainApplication) getContext().getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on a worker thread because the request blocks; the reply is handed back to
                // the UI thread by handleStreamResponse.
                Command cmd = app.requestAudioPushStream(speakerId, "Pcm", "8000", "16", "1");
                handleStreamResponse(cmd);
            }
        }).start();
    }

    @Override
    protected void onStreamIdReceived(String id) {
        // Called on the UI thread; an empty or null id starts nothing, so the icon can stay "on"
        // without a stream.
        startStream(id);
    }

    @Override
    protected void onStreamError(String errorMessage) {
        // The generic network text is swapped for a push-specific one; all other server messages
        // are shown unchanged.
        if (errorMessage.equals(getContext().getString(R.string.audioStreamErrorNetwork)))
            errorMessage = getContext().getString(R.string.msg_audio_push_failed);
        showMessage(errorMessage);
        setIconOff();
    }

    /**
     * Stops the stream connection
     */
    public void stopPushing() {
        super.stopStream();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        // stop recording in case of app backgrounding
        if (isStreaming()) {
            stopPushing();
            setIconOff();
        }
        super.onWindowVisibilityChanged(visibility);

    }

    /**
     * Replaces the "mic off" image with the "active" image
     */
    public void setIconOn() {
        setImageResource(R.drawable.ic_audio_push_on_selector);
        // The content description doubles as the on/off state flag read by isPressed(), so both
        // strings must match exactly.
        setContentDescription("R.drawable.ic_audio_push_on_selector");
    }

    /**
     * Sets the "mic off" image back
     */
    public void setIconOff() {
        setImageResource(R.drawable.ic_audio_push_off_selector);
        setContentDescription("R.drawable.ic_audio_push_off_selector");
    }

    @Override
    public boolean isPressed() {
        // Pressed state comes from the content description, not from the view's touch state.
        if (getContentDescription().equals("R.drawable.ic_audio_push_on_selector"))
            return true;
        else
            return false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // Losing focus (e.g. a dialog or notification shade) also ends pushing, not only
        // backgrounding.
        if (isStreaming()) {
            stopPushing();
            setIconOff();
        }
        super.onWindowFocusChanged(hasWindowFocus);
    }

    /**
     * Starts or stops the audio stream connection and shows a toast message about the microphone state.
     * The system permission request for microphone is done here if necessary.
     */
    @Override
    public void onClick(View v) {
        // When permission is missing a system request is made and this click does nothing; the
        // user must tap again.
        if (checkRecordPermission()) {
            if (isStreaming()) {
                super.stopStream();
                setIconOff();
                Toast msg = DialogHelper.makeToast(getContext(), getContext().getString(R.string.msg_microphone_off), Toast.LENGTH_SHORT);
                if (centerToast)
                    msg.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                msg.show();
            } else {
                // The icon turns on before the stream exists; on failure onStreamError turns it
                // off again.
                startAudioStream();
                setIconOn();
                Toast msg = DialogHelper.makeToast(getContext(), getContext().getString(R.string.msg_microphone_on), Toast.LENGTH_SHORT);
                if (centerToast)
                    msg.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                if (showToast)
                    msg.show();
                // Suppressing the toast lasts for one start only; callers must clear showToast
                // again before each start they want silent.
                showToast = true;
            }
        }
    }
}
