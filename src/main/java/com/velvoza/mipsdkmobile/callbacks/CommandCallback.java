/*
 * Listener for commands arriving from the other side and for each outgoing request, reported with
 * its URL, method, headers and body.
 */
package com.velvoza.mipsdkmobile.callbacks;

import com.velvoza.mipsdkmobile.communication.Command;

import java.util.List;

public interface CommandCallback {
    void onCommandReceived(Command command);

    void onCommandSent(String url, String method, List<String> headers, String body);
}
