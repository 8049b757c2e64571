package com.velvoza.mobile;

import com.velvoza.mipsdkmobile.communication.ItemNode;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

/**
 * Plain data node for server items; time text uses the zone read once at class load.
 */
public class ObjectNode {

    /**
     * Read once, so a later change of device time zone is not seen until the process restarts.
     */
    private static TimeZone timeZone = TimeZone.getDefault();

    public String id = "";
    public String doorName = "";
    public String systemName = "";
    public String systemId = "";
    public ArrayList<ItemNode> commands = new ArrayList<ItemNode>();
    public ArrayList<ItemNode> relatedCameras = new ArrayList<ItemNode>();
    public String title = null;
    public String text = "";
    public String source = "";
    public String type = "";
    public ArrayList<ItemNode> children = new ArrayList<ItemNode>();
    public ArrayList<ItemNode> items = new ArrayList<ItemNode>();

    public static class ObjectEvent extends ObjectNode {
        public String category = "";
        public String description = "";
        public String details = "";
        public long timeMillis = 0;
        public String user = "";
        public String message = "";
        public String sourceId = "";
        public String reason = "";
        public ItemNode credentialHolders = null;

        public ItemNode related = null;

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
        public String label = "";
        public String doorType = "";
        public ArrayList<ItemNode> categories = new ArrayList<ItemNode>();
        public ArrayList<ItemNode> members = new ArrayList<ItemNode>();
    }
}
