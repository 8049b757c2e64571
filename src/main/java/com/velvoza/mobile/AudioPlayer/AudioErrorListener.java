package com.velvoza.mobile.AudioPlayer;

/*
 *  Interface for listeners of Audio Player errors
 */
public interface AudioErrorListener {
	/**
	 *  Listener for Audio Player errors
	 *  
	 *  @param error	An error message
	 */
	void onError (String error);
}
