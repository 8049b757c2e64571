package com.velvoza.mobile.AudioPlayer;

/**
 * Callback that enables/disables
 * audio toggle
 */
public interface AudioToggleCallback {
	/**
	 * Verifies if audio can be disabled
	 *
	 * @return true only if audio can
	 * be disabled
	 */
	boolean canDisable();

	/**
	 * Verifies if audio can be enabled.
	 *
	 * @return true only if audio can
	 * be enabled
	 */
	boolean canEnable();
}
