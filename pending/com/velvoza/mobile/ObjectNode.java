package com.velvoza.mobile;

import com.velvoza.mipsdkmobile.communication.ServerItem;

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

    public String title = null;
    public String text = "";
    public String source = "";
    public String type = "";
    public ArrayList<ServerItem> children = new ArrayList<ServerItem>();
    public ArrayList<ServerItem> items = new ArrayList<ServerItem>();

    public static class ObjectEvent extends ObjectNode {
        public String category = "";
        public String description = "";
        public String details = "";
        public long timeMillis = 0;
        public String user = "";

        public ServerItem related = null;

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
        public ArrayList<ServerItem> members = new ArrayList<ServerItem>();
    }
}
