package com.velvoza.mobile.PushToTalk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.velvoza.mipsdkmobile.communication.Command;
import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.ux.DialogHelper;
import com.velvoza.mobile.R;

/**
 * Push to Talk icon
 */
public class PushToTalkIcon extends BaseMicrophoneView implements View.OnTouchListener, PushErrorListener {
    private EventsListener eventsListener;

    private enum IconState {
        ENABLED_UNPRESSED, ENABLED_PRESSED, DENIED;
    }

    private Drawable idleDrawable = null; // microphone icon (not in "pressed" state)
    private boolean insufficientRights = false;

    private Rect touchBounds = null; // used for border detection (so we know when the finger moved over the border)
    private long lastPressTime = 0L;

    public PushToTalkIcon(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOnTouchListener(this);
        // The content description holds the IconState name and is compared later to decide whether
        // a reply still applies.
        setContentDescription(IconState.ENABLED_UNPRESSED.name());
        // Keeps the layout's drawable so resetIcon can restore it; if none was set, a fallback
        // resource is used.
        idleDrawable = this.getDrawable();
    }

    public PushToTalkIcon(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setOnTouchListener(this);
        setContentDescription(IconState.ENABLED_UNPRESSED.name());
        idleDrawable = this.getDrawable();
    }

    public void setEventsListener(EventsListener listener) {
        eventsListener = listener;
    }

    /**
     * Sets the insufficient rights flag and shows the denied image when it is set,
     * or the normal microphone image otherwise.
     */
    public void setInsufficientRightsFlag(boolean value) {
        insufficientRights = value;
        if (insufficientRights) {
            setImageResource(R.drawable.microphone_denied_selector);
            setContentDescription(IconState.DENIED.name());
        } else {
            setImageResource(R.drawable.microphone);
            setContentDescription(IconState.ENABLED_UNPRESSED.name());
        }
    }

    /**
     * Used to show/hide the Ptt icon button
     */
    public void setVisibility(boolean visible) {
        if (visible) {
            this.setVisibility(View.VISIBLE);
            this.setEnabled(true);
            this.setClickable(true);
        } else {
            this.setVisibility(View.GONE);
            this.setEnabled(false);
            this.setClickable(false);
        }
    }

    /**
     * Removes the "pressed" state and stops stream recording
     */
    private void resetIcon() {
        clearAnimation();
        if (idleDrawable != null)
            setImageDrawable(idleDrawable);
        else
            setImageResource(R.drawable.ic_audio_push_live);
        setContentDescription(IconState.ENABLED_UNPRESSED.name());
        // Stopping here also closes the connection, so every reset path ends the push.
        stopStream();
    }

    /**
     * Prevents pressing the button again within one second of the previous press.
     * @return true if the previous press was less than a second ago
     */
    private boolean isTapTooSoon() {
        // Example: a press 700 ms after the last accepted one is rejected; rejected presses do not
        // move lastPressTime.
        if ((SystemClock.elapsedRealtime() - lastPressTime) < 1000)
            return true;
        lastPressTime = SystemClock.elapsedRealtime();
        return false;
    }

    /**
     * Does the request for opening the audio stream
     */
    private void startPushStream() {
        if (app == null)
            app = (MainApplication) getContext().getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Command cmd = app.requestAudioPushStream(speakerId, "Pcm", "8000", "16", "1");
                handleStreamResponse(cmd);
            }
        }).start();

        // border used for detecting if the finger moves over the screen edges
        // the touch ordinates are relative to the "getLeft()" and "getTop()" values,
        // having the top-left corner as origin
        touchBounds = new Rect(getLeft(), -(getTop() * 3), getRight(), getBottom());
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // stop recording in case of app backgrounding or switching of fragments
        if (visibility != View.VISIBLE && isStreaming())
            resetIcon();
    }

    /**
     * Handles all possible cases of Push to Talk button press, moving, releasing and error cases.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // check if mic is enabled
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (!checkRecordPermission())
                return true;
        }

        // without sufficient rights a press only shows a message
        if (insufficientRights && event.getAction() == MotionEvent.ACTION_DOWN) {
            DialogHelper.makeToastFromResource(getContext(), R.string.msg_insufficient_rights, Toast.LENGTH_SHORT).show();
            return true;
        }

        // check if the finger moved out of the PTT border
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Touch coordinates are local, so the view's left/top are added to compare them with
            // touchBounds in parent coordinates.
            if (touchBounds != null && !touchBounds.contains(v.getLeft()+(int)event.getX(), v.getTop()+(int)event.getY())) { // check if finger is out of bounds
                resetIcon();
                return true;
            }
        }

        // Without a speaker id, presses and releases are consumed but do nothing.
        if (speakerId != null && !speakerId.isEmpty() && !insufficientRights) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // ignore presses that come too soon after the previous one
                if (isTapTooSoon())
                    return true;
                // send request only if we are not streaming already
                if (audioStream != null && audioStream.recording)
                    return true;
                // set pressed icon and open a stream connection
                setContentDescription(IconState.ENABLED_PRESSED.name());
                // The stream starts only when the server replies; a release before that resets the
                // state so the reply is ignored.
                startPushStream();
            } else if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_POINTER_UP)
                        && (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO)== PackageManager.PERMISSION_GRANTED)){
                if (eventsListener != null)
                    eventsListener.onStreamStopped();
                resetIcon();
            }
        }
        return true;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // stop recording in case of rotation
        if (getVisibility() == View.VISIBLE && isStreaming())
            resetIcon();
    }

    @Override
    protected void onStreamIdReceived(String id) {
        // start streaming only if icon is in pressed state
        if (getContentDescription() == IconState.ENABLED_PRESSED.name()) {
            startStream(id);

            // show the pressed image and start the zoom animation
            setImageResource(R.drawable.microphone_pressed_state);
            startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.animation_zoom_in));
            if (eventsListener != null)
                eventsListener.onStreamStarted();
        }
    }

    @Override
    protected void onStreamError(String errorMessage) {
        // The message is shown in every case; only the pressed image is reverted.
        if (getContentDescription().equals(IconState.ENABLED_PRESSED.name())) {
            clearAnimation();
            if (idleDrawable != null)
                setImageDrawable(idleDrawable);
            else
                setImageResource(R.drawable.ic_audio_push_live);
        }
        showMessage(errorMessage);
    }

    /**
     * Notified on the UI thread when pushing starts after the server reply and when the finger is
     * released.
     */
    public interface EventsListener {
        void onStreamStarted();
        void onStreamStopped();
    }
}
