/*
 * Listener that receives each VideoCommand delivered as a frame.
 */
package com.velvoza.mipsdkmobile.callbacks;

import com.velvoza.mipsdkmobile.communication.VideoCommand;

public interface PlaybackListener {
    void onFrameReceived(VideoCommand command);
}
