package com.velvoza.mobile.PushToTalk;

/**
 * Receives server error codes, or -2 for internal network failures, from any thread.
 */
public interface PushErrorListener {
    /**
     * @param errorCode server stream error code
     */
    public void onStreamErrorCode(int errorCode);
}
