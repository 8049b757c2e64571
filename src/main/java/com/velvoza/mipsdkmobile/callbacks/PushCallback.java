/*
 * Receives pushed messages as event id, titleLocKey, titleLocArgs and sourceType, and pushed
 * commands as a parsed Command.
 */
package com.velvoza.mipsdkmobile.callbacks;

import com.velvoza.mipsdkmobile.communication.Command;

import java.util.List;

public interface PushCallback {
    void onPushMessage(String eventId, String titleLocKey, List<String> titleLocArgs, String sourceType);

    void onPushCommand(Command command);
}
