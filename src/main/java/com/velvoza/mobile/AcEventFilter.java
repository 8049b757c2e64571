/*
 * Keeps a set of access control event ids chosen to be filtered out and converts it to and from a
 * JSON object under AC_EVENT_FILTER_STATES. The UI toggles ids with setAllowed and checks them
 * with isAllowed. apply then drops ids that are no longer among the given events, sets the filter
 * on the current server and persists that server through ServerStore.
 */
package com.velvoza.mobile;

import android.content.Context;

import com.velvoza.mipsdkmobile.communication.ItemNode;
import com.velvoza.mobile.ux.DialogHelper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AcEventFilter {

    private Set<String> states;

    public AcEventFilter() {
        states = new HashSet<>();
    }

    public AcEventFilter(String s) {
        states = new HashSet<>();
        parse(s);
    }

    public String getDisplayText() {
        return DialogHelper.joinNames(states);
    }

    public String toJson() {
        // Returns the empty string when the JSON object cannot be built.
        String json = "";
        try {
            JSONObject j = new JSONObject();
            j.put("AC_EVENT_FILTER_STATES", new JSONArray(states));
            json = j.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public void parse(String json) {
        // Clearing first means null, empty or unreadable input leaves a filter that allows every
        // event; a JSON error is only printed, and ids added before it stay.
        states.clear();
        if (json == null || json.isEmpty()) {
            return;
        }
        try {
            JSONObject j = new JSONObject(json);
            JSONArray stateArray = j.getJSONArray("AC_EVENT_FILTER_STATES");
            for (int i = 0; i < stateArray.length(); i++) {
                String state = stateArray.getString(i);
                if (!state.isEmpty()) {
                    states.add(state);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static AcEventFilter getCurrent() {
        ServerInfo server = ConnectionManager.getCurrentServer();
        return server.getAcEventFilter();
    }

    // The set holds the ids that are filtered out
    public void setAllowed(UUID id, boolean allowed) {
        if (allowed) {
            states.remove(id.toString());
        } else {
            states.add(id.toString());
        }
    }

    public boolean isAllowed(UUID id) {
        return !states.contains(id.toString());
    }

    public void apply(Context context, List<ItemNode> acEvents) {
        if (acEvents != null) {
            pruneUnknown(acEvents);
        }
        ServerInfo server = ConnectionManager.getCurrentServer();
        server.setAcEventFilter(this);
        ServerStore serverStore = new ServerStore(context);
        serverStore.updateServer(server);
        serverStore.close();
    }

    private void pruneUnknown(List<ItemNode> acEventsList) {
        // Example: filtered ids {a, b} checked against events b and c leave {b}, so ids of
        // vanished events do not linger.
        Set<String> currentStates = new HashSet<>();
        if (acEventsList != null) {
            for (ItemNode acEvent : acEventsList) {
                currentStates.add(acEvent.getId().toString());
            }
            states.retainAll(currentStates);
        }
    }

    /**
     * Compares only counts; after pruning against the same list of distinct ids, equal sizes mean
     * every listed event is filtered out.
     */
    public boolean matchesSize(List<ItemNode> acEventsList) {
        boolean ret = false;
        if (acEventsList != null) {
            return acEventsList.size() == states.size();
        }
        return ret;
    }
}
