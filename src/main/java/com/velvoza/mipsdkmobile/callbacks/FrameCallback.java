/*
 * Receives the frames of a requested channel by request id, and the loss of its connection.
 */
package com.velvoza.mipsdkmobile.callbacks;

import com.velvoza.mipsdkmobile.communication.VideoCommand;

public interface FrameCallback {
    void onFrame(String requestId, VideoCommand command);

    void onConnectionLost(String requestId);
}
