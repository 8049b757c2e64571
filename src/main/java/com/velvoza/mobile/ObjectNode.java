package com.velvoza.mobile;

import com.velvoza.mipsdkmobile.communication.ItemNode;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

/**
 * Plain data node for the access control doors (ObjectGroup) and events (ObjectEvent) that
 * MainApplication reads from the server; time text uses the zone read once at class load. A node
 * without an id is a placeholder, such as a list's "more" row.
 */
public class ObjectNode {

    /**
     * Read once, so a later change of device time zone is not seen until the process restarts.
     */
    private static TimeZone timeZone = TimeZone.getDefault();

    public String id = null;
    public String doorName = "";
    public String systemName = "";
    public String systemId = "";
    public ArrayList<ItemNode> commands = new ArrayList<ItemNode>();
    public ArrayList<ItemNode> relatedCameras = new ArrayList<ItemNode>();

    public static class ObjectEvent extends ObjectNode {
        public long timeMillis = 0;
        public String message = "";
        public String source = "";
        public String sourceId = "";
        public String reason = "";
        public ItemNode credentialHolders = null;

        /**
         * A new DateFormat on each call, since DateFormat is not thread-safe.
         */
        public String getTimeText() {
            DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM);
            timeFormat.setTimeZone(timeZone);
            return timeFormat.format(new Date(timeMillis));
        }

        public String getDateText() {
            DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
            dateFormat.setTimeZone(timeZone);
            return dateFormat.format(new Date(timeMillis));
        }
    }

    public static class ObjectGroup extends ObjectNode {
        public String doorType = "";
        public ArrayList<ItemNode> categories = new ArrayList<ItemNode>();
    }
}
