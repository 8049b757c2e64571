/*
 * Listener that receives the Command describing a failed request.
 */
package com.velvoza.mipsdkmobile.callbacks;

import com.velvoza.mipsdkmobile.communication.Command;

public interface ErrorCallback {
    void onErrorOccurred(Command command);
}
