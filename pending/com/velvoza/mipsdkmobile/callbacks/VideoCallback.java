package com.velvoza.mipsdkmobile.callbacks;

import com.velvoza.mipsdkmobile.communication.VideoCommand;

public interface VideoCallback {
    void onFrame(String requestId, VideoCommand command);

    void onError(String requestId);
}
