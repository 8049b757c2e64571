/*
 * Callback contract that reports a new width and height.
 */
package com.velvoza.mobile.video;

public interface SizeChangeListener {

	public void onSizeChanged(int w, int h);
	
}
