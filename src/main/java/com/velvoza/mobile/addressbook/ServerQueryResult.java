/*
 * Holds the outcome of one queryServer call, filled by its callback. Its accessors never throw: a
 * missing response or key yields null, -1 or false.
 */
package com.velvoza.mobile.addressbook;

import com.velvoza.mipsdkmobile.ErrorCode;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerQueryResult {

    private JSONObject response = null;

    private ErrorCode error = null;

    public void setResponse(JSONObject response) {
        this.response = response;
    }

    public void setError(ErrorCode error) {
        this.error = error;
    }

    public ErrorCode getError() {
        return error;
    }

    /**
     * -1 means no error, because the callback passes a null ErrorCode on success.
     */
    public int getErrorCode() {
        return error != null ? error.getCode() : -1;
    }

    public List<String> getConnections() {
        if (response == null)
            return null;
        try {
            JSONArray jsonConnections = response.getJSONArray("Connections");
            ArrayList<String> connections = new ArrayList<String>(jsonConnections.length());
            for (int i = 0; i < jsonConnections.length(); i++) {
                connections.add(jsonConnections.getString(i));
            }
            return connections;
        } catch (JSONException e) {
            return null;
        }
    }

    public boolean isAlive() {
        if (response == null)
            return false;
        try {
            // Only the exact, case-sensitive string "Yes" counts as alive.
            return response.getString("IsAlive").equals("Yes");
        } catch (JSONException e) {
            return false;
        }
    }


}
