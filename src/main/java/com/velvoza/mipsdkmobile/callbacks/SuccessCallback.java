/*
 * Listener that receives the Command of a successful request.
 */
package com.velvoza.mipsdkmobile.callbacks;

import com.velvoza.mipsdkmobile.communication.Command;

public interface SuccessCallback {
    void onSuccess(Command command);
}
