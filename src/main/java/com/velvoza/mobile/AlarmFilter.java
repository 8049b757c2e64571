/*
 * Holds alarm filter settings: a my-alarms-only switch plus sets of state ids and priority ids
 * that are filtered out. Settings are kept as JSON under three keys and read back by parse. apply
 * prunes ids missing from the latest lists under the map keys States and Priorities, then stores
 * the filter on the current server and, given a context, in ServerStore.
 */
package com.velvoza.mobile;

import android.content.Context;

import com.velvoza.mobile.alarm.AlarmInfo;
import com.velvoza.mobile.ux.DialogHelper;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmFilter {

    private boolean myAlarmsOnly = false;

    private Set<String> states;
    private Set<String> priorities;

    public AlarmFilter() {
        states = new HashSet<>();
        priorities = new HashSet<>();
    }

    public AlarmFilter(String s) {
        states = new HashSet<>();
        priorities = new HashSet<>();
        parse(s);
    }
    public String toJson() {
        // Yields the empty string if building the JSON object fails.
        String json = "";
        try {
            JSONObject j = new JSONObject();
            j.put("MY_ALARMS_ONLY", myAlarmsOnly);
            j.put("ALARM_FILTER_STATES", new JSONArray(states));
            j.put("ALARM_FILTER_PRIORITIES", new JSONArray(priorities));
            json = j.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public void parse(String json) {
        // All three settings are reset first; MY_ALARMS_ONLY is read before both arrays, so if
        // that key is missing the JSON error leaves both sets empty, and a missing priorities
        // array keeps the states already read.
        myAlarmsOnly = false;
        states.clear();
        priorities.clear();
        if (json == null || json.isEmpty()) {
            return;
        }
        try {
            JSONObject j = new JSONObject(json);
            myAlarmsOnly = j.getBoolean("MY_ALARMS_ONLY");
            JSONArray stateArray = j.getJSONArray("ALARM_FILTER_STATES");
            for (int i = 0; i < stateArray.length(); i++) {
                String state = stateArray.getString(i);
                if (!state.isEmpty()) {
                    states.add(state);
                }
            }
            JSONArray priorityArray = j.getJSONArray("ALARM_FILTER_PRIORITIES");
            for (int i = 0; i < priorityArray.length(); i++) {
                String priority = priorityArray.getString(i);
                if (!priority.isEmpty()) {
                    priorities.add(priority);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // The sets hold the ids that are filtered out
    public void setStateFiltered(UUID id, boolean allowed) {
        // A true argument removes the id so the state is allowed; false adds it to the filtered
        // set.
        if (allowed) {
            states.remove(id.toString());
        } else {
            states.add(id.toString());
        }
    }

    public void setPriorityFiltered(UUID id, boolean allowed) {
        if (allowed) {
            priorities.remove(id.toString());
        } else {
            priorities.add(id.toString());
        }
    }

    public String getStatesText() {
        return DialogHelper.joinNames(states);
    }

    public String getPrioritiesText() {
        return DialogHelper.joinNames(priorities);
    }

    /**
     * Ids are compared by their string form, the same form setStateFiltered stores and parse
     * reads.
     */
    public boolean isStateAllowed(UUID id) {
        return !states.contains(id.toString());
    }

    public boolean isPriorityAllowed(UUID id) {
        return !priorities.contains(id.toString());
    }

    public boolean isMyAlarmsOnly() {
        return myAlarmsOnly;
    }

    public void setMyAlarmsOnly(boolean myAlarmsOnly) {
        this.myAlarmsOnly = myAlarmsOnly;
    }

    public static AlarmFilter getCurrent(){
        ServerInfo server = ConnectionManager.getCurrentServer();
        if (server != null) {
            return server.getAlarmFilter();
        }
        return null;
    }

    public void apply(Context context, Map<String, List<AlarmInfo>> alarms) {
        if (alarms != null) {
            pruneUnknown(alarms);
        }
        ServerInfo server = ConnectionManager.getCurrentServer();
        // The filter is set on the server before the context check, so a null context still
        // changes the in-memory filter but skips writing it to ServerStore.
        server.setAlarmFilter(this);
        if (context == null) {
            return;
        }
        ServerStore serverStore = new ServerStore(context);
        serverStore.updateServer(server);
        serverStore.close();
    }

    private void pruneUnknown(Map<String, List<AlarmInfo>> alarms) {
        List<AlarmInfo> stateAlarmsList = alarms.get("States");
        List<AlarmInfo> priorityAlarmsList = alarms.get("Priorities");
        Set<String> currentStates = new HashSet<>();
        Set<String> currentPriorities = new HashSet<>();
        // A missing list leaves its set untouched, while an empty list clears it, since retainAll
        // with an empty set removes everything.
        if (stateAlarmsList != null) {
            for (AlarmInfo alarmInfo : stateAlarmsList) {
                currentStates.add(alarmInfo.getAlarmId().toString());
            }
            states.retainAll(currentStates);
        }
        if (priorityAlarmsList != null) {
            for (AlarmInfo alarmInfo : priorityAlarmsList) {
                currentPriorities.add(alarmInfo.getAlarmId().toString());
            }
            priorities.retainAll(currentPriorities);
        }
    }

    /**
     * Only the totals are compared: two filtered states and one filtered priority match lists of
     * sizes 2 and 1, but so would three states and no priorities.
     */
    public boolean matchesCount(Map<String, List<AlarmInfo>> alarms) {
        if (alarms == null) {
            return false;
        }
        List<AlarmInfo> stateAlarmsList = alarms.get("States");
        List<AlarmInfo> priorityAlarmsList = alarms.get("Priorities");
        int count = 0;
        if (stateAlarmsList != null) {
            count += stateAlarmsList.size();
        }
        if (priorityAlarmsList != null) {
            count += priorityAlarmsList.size();
        }
        return states.size() + priorities.size() == count;
    }
}
