/*
 * Shows a playback view's audio source as an icon. audioSource picks the drawable, content
 * description and tag, and audioOn decides whether that source or the off icon is shown. In the
 * enabled icon state, toggleAudio and setAudioState update these fields and then call refreshIcon.
 * refreshIcon calls applySourceIcon with notifying raised, so the callback context receives
 * canEnable or canDisable.
 */
package com.velvoza.mobile.AudioPlayer

import android.content.Context
import android.util.AttributeSet
import android.widget.Toast
import com.velvoza.mobile.ux.PlaybackActivity
import com.velvoza.mobile.ux.DialogHelper
import com.velvoza.mobile.R

class PlaybackAudioIcon : AudioIcon {

    /**
     * Values outside 0 to 3 match no branch in applySourceIcon, so the icon is left unchanged.
     */
    var audioSource: Int = 0 // 0 all sources, 1 microphone, 2 speaker, 3 off

    private var iconPrefix = "icon_"
    /**
     * When applySourceIcon is called directly, outside refreshIcon, this is false, so only the
     * image changes and the callback is not told.
     */
    private var notifying = false // To know when we're notifying the callback

    private var inPlaybackActivity: Boolean = false

    constructor(ctx: Context, attrs: AttributeSet) : super(ctx, attrs) {
        if (context is PlaybackActivity) {
            inPlaybackActivity = true
        }
    }

    constructor(ctx: Context, attrs: AttributeSet, defStyleAttr: Int) : super(ctx, attrs, defStyleAttr) {
        if (context is PlaybackActivity) {
            inPlaybackActivity = true
        }
    }

    /**
     * Refreshes the appearance of the icon based on the current audio state.
     *
     */
    override fun refreshIcon() {
        if (audioOn) {
            // Without a callback context the image is not changed, but the pressed state is still
            // cleared and the view is redrawn below.
            if (callbackContext != null) {
                // Show the icon of the selected audio source
                notifying = true
                // notifying is reset right after this call, so only refreshes made through this
                // path reach the callback.
                applySourceIcon()
                notifying = false
            }

        } else {
            if (callbackContext != null) {
                contentDescription = iconPrefix + context.getString(R.string.content_desc_icon_audio_off)
                this.setImageResource(R.drawable.ic_audio_off)
                this.setTag(R.drawable.ic_audio_off)
            }
        }

        // The negated attribute gives a state set without state_pressed, and merge false replaces
        // the view's own drawable state, so the icon is drawn unpressed after each refresh.
        this.setImageState(intArrayOf(-android.R.attr.state_pressed), false)
        this.invalidate()
    }

    /**
     * Updates the audio state from the selected source and refreshes the icon.
     */
    override fun toggleAudio() {
        if (iconState == IconState.ENABLED_STATE) {
            // Example: audioSource 3 gives audioOn false and the off icon; 0, 1 or 2 give audioOn
            // true and that source's icon, so audioOn is set from the source rather than flipped.
            audioOn = !(audioSource == 3)
            refreshIcon()
        } else if (iconState == IconState.INSUFFICIENT_RIGHTS_STATE) {
            DialogHelper.makeToast(context, resources.getString(R.string.msg_insufficient_rights), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Sets the audio state to enabled or disabled.
     *
     * @param enabled True to enable audio, false to disable it.
     */
    override fun setAudioState(enabled: Boolean) {
        if (iconState == IconState.ENABLED_STATE) {
            audioOn = enabled
            // Disabling also sets audioSource to 3, so a later toggleAudio keeps audio off until
            // the source changes; enabling keeps the previous source.
            if (!enabled) {
                audioSource = 3
            }

            refreshIcon()
        } else {
            // Outside the enabled state the fields are reset to off without a refresh, so the
            // shown image stays as it was until refreshIcon runs again.
            audioSource = 3
            audioOn = false
        }
    }

    /**
     * Shows the icon of the current audio source, notifying the callback while refreshing.
     *
     */
    fun applySourceIcon() {
        // Each branch sets the content description with the "icon_" prefix and the drawable, and
        // stores the same drawable id as the tag. Sources 0 to 2 call canEnable while notifying,
        // and source 3 calls canDisable.
        when (audioSource) {
            0 -> {
                if (notifying)
                    callbackContext!!.canEnable()

                contentDescription = iconPrefix + context.getString(R.string.content_desc_audio_source_all)
                this.setImageResource(R.drawable.ic_all_sources)
                this.setTag(R.drawable.ic_all_sources)
            }
            1 -> {
                if (notifying)
                    callbackContext!!.canEnable()

                contentDescription = iconPrefix + context.getString(R.string.content_desc_audio_source_microphone)
                this.setImageResource(R.drawable.ic_microphone)
                this.setTag(R.drawable.ic_microphone)
            }
            2 -> {
                if (notifying)
                    callbackContext!!.canEnable()

                contentDescription = iconPrefix + context.getString(R.string.content_desc_audio_source_speaker)
                this.setImageResource(R.drawable.ic_camera_speaker)
                this.setTag(R.drawable.ic_camera_speaker)
            }
            3 -> {
                if (notifying)
                    callbackContext!!.canDisable()

                contentDescription = iconPrefix + context.getString(R.string.content_desc_icon_audio_off)
                this.setImageResource(R.drawable.ic_audio_off)
                this.setTag(R.drawable.ic_audio_off)
            }
        }
    }

}
