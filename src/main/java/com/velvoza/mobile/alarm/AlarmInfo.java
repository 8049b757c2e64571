package com.velvoza.mobile.alarm;

import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.R;

import java.util.UUID;

/**
 * Contains the alarm information
 */
public class AlarmInfo {

    private UUID alarmId = null;
    private String state = null;
    private int priority = -1;

    /**
     * AlarmInfo Constructor. Parses the string parameters and fills the fields.
     *
     * @param alarmIdString  The string representation of the GUID of the alarm.
     * @param stateStr       The state of the alarm; known values are replaced by localized text.
     * @param priorityStr    The priority of the alarm as a number. If it is missing or invalid the
     *                       priority is -1.
     */
    public AlarmInfo(String alarmIdString, String stateStr, String priorityStr) {
        // A null or malformed id leaves alarmId null instead of failing.
        if (alarmIdString != null) {
            try{
                this.alarmId = UUID.fromString(alarmIdString);
            }catch(Exception e){}
        }
        // stateStr must not be null, because switching on a null String throws
        // NullPointerException. Priority names are also mapped here to localized text, so a state
        // field may carry a priority label. Unknown values are kept unchanged.
        switch (stateStr) {
            case "New":
                this.state = MainApplication.getAppContext().getString(R.string.alarmStateNew);
                break;
            case "In progress":
                this.state = MainApplication.getAppContext().getString(R.string.alarmStateInProgress);
                break;
            case "On hold":
                this.state = MainApplication.getAppContext().getString(R.string.alarmStateOnHold);
                break;
            case "Closed":
                this.state = MainApplication.getAppContext().getString(R.string.alarmStateClosed);
                break;
            case "High":
                this.state = MainApplication.getAppContext().getString(R.string.alarmPriorityHigh);
                break;
            case "Medium":
                this.state = MainApplication.getAppContext().getString(R.string.alarmPriorityMedium);
                break;
            case "Low":
                this.state = MainApplication.getAppContext().getString(R.string.alarmPriorityLow);
                break;
            default:
                this.state = stateStr;
                break;
        }

        // Null or non-numeric priority text leaves the priority at -1.
        if (priorityStr != null) {
            try {
                this.priority = Integer.parseInt(priorityStr);
            } catch (Exception e) {}
        }

    }

    /**
     * Gets the GUID of the alarm.
     *
     * @return The ID of the alarm.
     */
    public UUID getAlarmId() {
        return alarmId;
    }

    /**
     * Gets the priority of the alarm. If the priority was -1 then the priority does not exist.
     *
     * @return The priority, or -1 if unknown.
     */
    public int getPriority() {
        return priority;
    }

    /**
     * Returns the state of the alarm.
     *
     * @return The alarm state
     */
    public String getState() {
        return state;
    }
}
