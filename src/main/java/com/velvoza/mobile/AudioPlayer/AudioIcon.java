/*
 * Implements a speaker button that flips an audio on/off flag when clicked and shows a matching
 * drawable and accessibility description. A click runs toggleAudio, which reads the drawable id
 * kept in the view tag to choose the next state. refreshIcon then redraws only if the attached
 * AudioToggleCallback allows the change. In the disabled state clicks do nothing, and in the
 * insufficient-rights state they show a toast.
 */
package com.velvoza.mobile.AudioPlayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageButton;

import com.velvoza.mipsdkmobile.Logger;
import com.velvoza.mobile.ux.DialogHelper;
import com.velvoza.mobile.R;

public class AudioIcon extends AppCompatImageButton implements View.OnClickListener {

	private String audioOffDescription;
	private String audioOnDescription;
	public enum IconState {
		ENABLED_STATE,
		DISABLED_STATE,
		INSUFFICIENT_RIGHTS_STATE
	}
	private String disabledDescription;
	private String deniedDescription;


	protected boolean audioOn = false;
	private AudioToggleCallback callbackContext = null;
	private IconState iconState = IconState.ENABLED_STATE;

	/**
	 * Each constructor loads the descriptions, routes clicks to this view's own onClick and starts
	 * with the audio-off description; no image or tag is set yet, so the first toggle sees a null
	 * tag and turns audio on.
	 */
	public AudioIcon(final Context context) {
		super(context);
		initDescriptions();
		super.setOnClickListener(this);
		setContentDescription(audioOffDescription);
	}

	public AudioIcon(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		initDescriptions();
		super.setOnClickListener(this);
		setContentDescription(audioOffDescription);
	}

	public AudioIcon(final Context context, final AttributeSet attrs,
					 final int defStyle) {
		super(context, attrs, defStyle);
		super.setOnClickListener(this);
		initDescriptions();
		setContentDescription(audioOffDescription);
	}

	protected void initDescriptions() {
		audioOffDescription = getContext().getString(R.string.content_desc_icon_audio_off);
		audioOnDescription = getContext().getString(R.string.content_desc_audio_on);
		disabledDescription = getContext().getString(R.string.content_desc_audio_disabled);
		deniedDescription = getContext().getString(R.string.content_desc_audio_disabled);
	}

	public AudioToggleCallback getCallbackContext() {
		return callbackContext;
	}

	public void setCallbackContext(final AudioToggleCallback callbackContext) {
		this.callbackContext = callbackContext;
	}

	/**
	 * Redraws from audioOn only when a callback is attached and permits the change; otherwise
	 * image, tag and description stay as they were, while audioOn keeps its new value.
	 */
	public void refreshIcon() {

		if (audioOn) {
			if (callbackContext != null) {
				if (callbackContext.canEnable()) {
					setImageResource(R.drawable.speaker_shadow_on_selector);
					setTag(R.drawable.speaker_shadow_on_selector);
					setContentDescription(audioOnDescription);
				}
			}
		} else {
			if (callbackContext != null) {
				if (callbackContext.canDisable()) {
					setImageResource(R.drawable.speaker_shadow_off_selector);
					setTag(R.drawable.speaker_shadow_off_selector);
					setContentDescription(audioOffDescription);
				}
			}

		}
		// Drops the pressed state so the selector shows its resting look after a click.
		setImageState(new int[] { -android.R.attr.state_pressed }, false);
		invalidate();
	}

	public void setIconState (IconState state) {
		iconState = state;
		switch (state) {
			case ENABLED_STATE: {
				// Resets to off and stores the off selector as the tag, so the next click turns
				// audio on.
				setContentDescription(audioOffDescription);
				setImageResource(R.drawable.speaker_shadow_off_selector);
				setTag(R.drawable.speaker_shadow_off_selector);
				audioOn = false;
				break;
			}
			// The disabled and insufficient-rights states change only image and description,
			// leaving tag and audioOn untouched.
			case DISABLED_STATE: {
				setContentDescription(disabledDescription);
				setImageResource(R.drawable.ic_audio_disabled);
				break;
			}
			case INSUFFICIENT_RIGHTS_STATE: {
				setContentDescription(deniedDescription);
				setImageResource(R.drawable.speaker_denied_selector);
				break;
			}
		}
	}

	public void toggleAudio() {
		if(iconState == IconState.ENABLED_STATE) {
			// The tag holds the last drawable id set here: null or the off selector makes the next
			// state on, while any other id, e.g. the on selector, makes it off.
			if (getTag() == null) {
				audioOn = true;
			} else if (((Integer) getTag()) == R.drawable.speaker_shadow_off_selector) {
				audioOn = true;
			} else {
				audioOn = false;
			}
			refreshIcon();
		} else if(iconState == IconState.INSUFFICIENT_RIGHTS_STATE) {
			DialogHelper.makeToast(getContext(), getResources().getString(R.string.msg_insufficient_rights), Toast.LENGTH_SHORT).show();
		}		
	}

	@Override
	public void onClick(View v) {
		toggleAudio();
	}

	public void setAudioState(boolean play) {
		if(iconState == IconState.ENABLED_STATE) {
			audioOn = play;
			refreshIcon();
		} else {
			audioOn = false;
			Logger.logDebug("Audio Icon", "Trying to change the state of the icon"
					+ " but it is disabled so the call is disregarded");
		}
	}

	/**
	 * Skips both the icon-state gate and the callback checks, so it redraws even while disabled.
	 */
	public void setAudioStateExplicitly(boolean play){
		this.audioOn = play;
		if(this.audioOn){
			setImageResource(R.drawable.speaker_shadow_on_selector);
			setTag(R.drawable.speaker_shadow_on_selector);
			setContentDescription(audioOnDescription);
		} else {
			setImageResource(R.drawable.speaker_shadow_off_selector);
			setTag(R.drawable.speaker_shadow_off_selector);
			setContentDescription(audioOffDescription);
		}
	}

	public boolean getAudioState() {
		return audioOn;
	}

	public IconState getIconState() {
		return iconState;
	}
}
