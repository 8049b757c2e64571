/*
 * Mutable container for one protocol message: header fields (type, name, result, error code and
 * string, sequence), optional Base64-decoded binary data, input, output and extra string
 * parameters, and several typed lists filled through the add methods. Getters hand out the live
 * collections and array rather than copies, so callers that modify them change the command itself.
 * getInvestigations and getExports filter the item list by type. toString builds a one-line
 * summary that shows error details only when the result is "Error". Nested types describe the list
 * entries: CommandItem, SubItem with its tree form SubItemGroup, and ExportSubItem.
 */
package com.velvoza.mipsdkmobile.communication;

import android.util.Base64;

import com.velvoza.mipsdkmobile.TimeRange;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class Command {
    private String name = null;
    private String type = null;
    private String result = null;
    private String errorString = null;
    /**
     * Stays 0 unless the error-only constructor or setErrorCode changes it.
     */
    private int errorCode = 0;
    private String label = null;
    private int sequence = 0;
    /**
     * Decoded bytes from setData; null until setData receives a non-null string.
     */
    private byte[] data = null;

    /**
     * Both parameter maps start empty and are never reassigned. Adding a name that is already
     * present replaces its earlier value, as HashMap.put does.
     */
    private HashMap<String, String> inputParams = new HashMap<String, String>();
    private HashMap<String, String> outputParams = new HashMap<String, String>();

    private List<ItemNode> items = new ArrayList<ItemNode>();
    /**
     * A Vector, whose methods are synchronized, unlike the ArrayLists around it; entries keep
     * insertion order.
     */
    private Vector<SubItem> subItems = new Vector<SubItem>();
    
    /**
     * TimeRange entries in the order addGroup received them; nothing here sorts them.
     */
    private List<TimeRange> groups = new ArrayList<TimeRange>();

    /**
     * Each entry of outputItems and eventItems is a whole list of CommandItem added in one call,
     * so sizes and the counts in toString count lists, not single items.
     */
    private List<List<CommandItem>> outputItems = new ArrayList<List<CommandItem>>();
    private List<List<CommandItem>> eventItems = new ArrayList<List<CommandItem>>();

    private List<ExportSubItem> exportItems = new ArrayList<ExportSubItem>();

    /**
     * Starts as an empty map, but setExtraParams replaces it with whatever map the caller passes,
     * including null.
     */
    private Map<String, String> extraParams = new HashMap<String, String>();

    public Command() {
    }

    /*
     * contructor for errors with code only
     */
    public Command(int errorCode) {
        // These type and result values are the ones toString checks, so the code is printed there;
        // name and errorString stay null.
        this.type = "Response";
        this.result = "Error";
        this.errorCode = errorCode;
    }

    /**
     * Takes the type before the name; swapping the two strings compiles without any warning.
     */
    public Command(String type, String name) {
        this.name = name;
        this.type = type;
    }

    /**
     * Carries a textual error while errorCode stays 0.
     */
    public Command(String type, String result, String errorString) {
        this.type = type;
        this.result = result;
        this.errorString = errorString;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public int getSequence() {
        return sequence;
    }

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getResult() {
        return this.result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public int getErrorCode() {
        return this.errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorString() {
        return this.errorString;
    }

    public void setErrorString(String errorString) {
        this.errorString = errorString;
    }

    /**
     * Any earlier data is cleared first, so a null argument leaves data null instead of keeping
     * the old bytes.
     */
    public void setData(String encodedData) {
        this.data = null;
        if (encodedData == null) {
            return;
        }

        // Decodes with DEFAULT flags, so "AQI=" becomes the bytes {1, 2}. Malformed Base64 makes
        // decode throw IllegalArgumentException, and by then data has already been cleared.
        this.data = Base64.decode(encodedData, Base64.DEFAULT);
    }

    /**
     * Returns the stored array itself, so changes by the caller alter this command's data.
     */
    public byte[] getData() {
        return this.data;
    }

    public void addInputParam(String name, String value) {
        this.inputParams.put(name, value);
    }

    public HashMap<String, String> getInputParams() {
        return this.inputParams;
    }

    public void addOutputParam(String name, String value) {
        this.outputParams.put(name, value);
    }

    public HashMap<String, String> getOutputParams() {
        return this.outputParams;
    }

    public void addSubItem(SubItem subItem) {
        this.subItems.addElement(subItem);
    }

    public Vector<SubItem> getSubItems() {
        return this.subItems;
    }

    public void addItem(ItemNode item) {
        this.items.add(item);
    }

    public List<ItemNode> getItems() {
        return this.items;
    }

    public void addGroup(TimeRange group) {
        this.groups.add(group);
    }

    public List<TimeRange> getGroups() {
        return this.groups;
    }

    public void addOutputItems(List<CommandItem> item) {
        this.outputItems.add(item);
    }

    public List<List<CommandItem>> getOutputItems() {
        return this.outputItems;
    }

    public void addEventItems(List<CommandItem> item) {
        this.eventItems.add(item);
    }

    public List<List<CommandItem>> getEventItems() {
        return this.eventItems;
    }

    public void addExportItem(ExportSubItem item) {
        this.exportItems.add(item);
    }

    public List<ExportSubItem> getExportItems() {
        return this.exportItems;
    }

    /**
     * Builds a new list on every call, holding the items whose type equals "Investigation"
     * ignoring case, in their original order. An item whose getType returns null throws
     * NullPointerException here.
     */
    public List<ItemNode> getInvestigations() {
        List<ItemNode> investigations = new ArrayList<ItemNode>();
        for(ItemNode item: items) {
            if(item.getType().equalsIgnoreCase("Investigation")) {
                investigations.add(item);
            }
        }

        return investigations;
    }

    /**
     * Same filter as getInvestigations, but for the type "Export"; with no matches it returns an
     * empty list, never null.
     */
    public List<ItemNode> getExports() {
        List<ItemNode> exports = new ArrayList<ItemNode>();
        for(ItemNode item: items) {
            if(item.getType().equalsIgnoreCase("Export")) {
                exports.add(item);
            }
        }

        return exports;
    }
    
    public String toString() {
    	// Appends the header fields, then the error fields when applicable, then non-empty
    	// parameter maps in HashMap's own format, then counts of sub-items, output lists and event
    	// lists. Items, groups, export items and extra params are left out. For example, seq 3,
    	// name "Login", type "Request" and nothing else gives "Command { seq: 3, name: Login,
    	// type: Request, result: null }".
    	StringBuilder strBuilder = new StringBuilder();
    	
    	strBuilder.append("Command { seq: ").append(this.sequence)
    		.append( ", name: ").append(this.name)
    		.append( ", type: ").append(this.type)
    		.append( ", result: ").append(this.result);
    	// Calling equals on the literal works when result is still null. The error string is added
    	// only when it is set.
    	if( "Error".equals(this.result) ){
    		strBuilder.append( ", error_code: ").append(this.errorCode);
    		if (this.errorString != null){
    			strBuilder.append( ", error_string: ").append(this.errorString);
    		}
    	}
		if( (this.inputParams != null) && (this.inputParams.size() > 0) ){
	    	strBuilder.append( ", inputParams: {")
	    		.append(" ").append(this.inputParams).append( " }");
    	}
		if( (this.outputParams != null) && (this.outputParams.size() > 0) ){
	    	strBuilder.append( ", outputParams: {")
	    		.append( " ").append(this.outputParams).append( " }");
    	}
		if( (this.subItems != null) && (this.subItems.size() > 0) ){
	    	strBuilder.append( ", subItems size: ").append(this.subItems.size());
    	}
		if( (this.outputItems != null) && (this.outputItems.size() > 0) ){
	    	strBuilder.append( ", output_items size: ").append(this.outputItems.size());
    	}		
		if( (this.eventItems != null) && (this.eventItems.size() > 0) ){
	    	strBuilder.append( ", events_items size: ").append(this.eventItems.size());
    	}		
    	strBuilder.append( " }");

    	return strBuilder.toString();
    }

    /**
     * Set extra parameters to the command
     *
     * @param params extra parameters
     */
    public void setExtraParams(Map<String, String> params) {
        // Stores the caller's map itself, so later changes the caller makes to it show through
        // getExtraParams.
        extraParams = params;
    }

    /**
     * Get extra parameters if any of the command
     *
     * @return extra parameters
     */
    public Map<String, String> getExtraParams() {
        return extraParams;
    }

    /**
     * A non-static inner class, so each instance needs an enclosing Command, created as
     * command.new CommandItem(...).
     */
    public class CommandItem {

        private String type;
        private String name;
        private String id;
        private boolean enabled;
        /**
         * Stays 1 unless the five-argument constructor supplies an index.
         */
        private int index = 1;

        public CommandItem(int index, String type, String name, String id, String enabled) {
            this.index = index;
            this.type = type;
            this.name = name;
            this.id = id;
            // Boolean.parseBoolean gives true only for "true" in any letter case; null, "yes" or
            // "1" all give false.
            this.enabled = Boolean.parseBoolean(enabled);
        }

        public CommandItem(String type, String name, String id, String enabled) {
            this.type = type;
            this.name = name;
            this.id = id;
            this.enabled = Boolean.parseBoolean(enabled);
        }

        public boolean isEnabled() {
            return this.enabled;
        }

        public String getType() {
            return this.type;
        }

        public String getName() {
            return this.name;
        }
    }

    /**
     * Static and Serializable, so it can exist without a Command. Numbers arrive as text and are
     * parsed leniently, leaving 0 where input is missing or bad.
     */
    public static class SubItem implements Serializable {
        private String name = null;
        private String type = null;
        private String value = null;
        private int position = 0;
        private int startPosition = 0;
        private int endPosition = 0;

        public SubItem(String name, String type, String value, String position) {
            this.name = name;
            this.type = type;
            this.value = value;
            if (position != null) {
                // Any parse failure, such as "abc" or a value beyond int range like "99999999999",
                // is swallowed and leaves position at 0; "12" gives 12.
                try {
                    this.position = Integer.parseInt(position);
                } catch (Exception ex) {
                }
            }
        }

        /**
         * Each bound is parsed on its own, so a bad start still lets a valid end be stored. A null
         * or unparsable bound keeps its current value (0 at first) instead of being reset.
         */
        public void setRange(String start, String end) {
            if (start != null) {
                try {
                    this.startPosition = Integer.parseInt(start);
                } catch (Exception ex) {
                }
            }
            if (end != null) {
                try {
                    this.endPosition = Integer.parseInt(end);
                } catch (Exception ex) {
                }
            }
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        public String getValue() {
            return value;
        }

        public int getPosition() {
            return position;
        }

        public int getStartPosition() {
            return startPosition;
        }

        public int getEndPosition() {
            return endPosition;
        }
    }

    /**
     * Adds an ordered list of children, which may themselves be groups, so sub-items can form a
     * tree. As a subclass of SubItem it is Serializable too.
     */
    public static class SubItemGroup extends SubItem {
        private ArrayList<SubItem> children = new ArrayList<SubItem>();

        public SubItemGroup(String name, String type, String value, String position) {
            super(name, type, value, position);
        }

        public void addChild(SubItem child) {
            children.add(child);
        }

        public ArrayList<SubItem> getChildren() {
            return children;
        }
    }


    /**
     * A non-static inner class like CommandItem. The numeric fields default to -1 and state to 0,
     * but the constructor assigns every field, so these defaults are never seen after
     * construction.
     */
    public class ExportSubItem {
        private long startTime = -1;
        private long endTime = -1;
        private long queuedTime = -1;
        private long completedTime = -1;
        private long size = -1;
        private int state = 0;
        private String id;
        private String name;
        private String exportType;
        private String user;
        private String cameraId;
        private String cameraName;
        private String link;
        private String thumbnailLink;

        /**
         * The parameter order differs from the field order: thumbnailLink comes before state and
         * link. Because many parameters are Strings or longs, a positional mix-up compiles
         * silently.
         */
        public ExportSubItem(
                String id,
                String name,
                String cameraId,
                String cameraName,
                String exportType,
                long startTime,
                long endTime,
                long queuedTime,
                long completedTime,
                long size,
                String user,
                String thumbnailLink,
                int state,
                String link) {
            this.id = id;
            this.name = name;
            this.cameraId = cameraId;
            this.cameraName = cameraName;
            this.exportType = exportType;
            this.startTime = startTime;
            this.endTime = endTime;
            this.queuedTime = queuedTime;
            this.completedTime = completedTime;
            this.size = size;
            this.user = user;
            this.link = link;
            this.state = state;
            this.thumbnailLink = thumbnailLink;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getExportType() {
            return exportType;
        }

        public String getUser() {
            return user;
        }

        public String getCameraId() {
            return cameraId;
        }

        public String getCameraName() {
            return cameraName;
        }

        public String getLink() {
            return link;
        }

        public String getThumbnailLink() {
            return thumbnailLink;
        }

        public int getState() {
            return state;
        }

        public long getStartTime() {
            return this.startTime;
        }

        public long getEndTime() {
            return this.endTime;
        }

        public long getQueuedTime() {
            return this.queuedTime;
        }

        public long getCompletedTime() {
            return this.completedTime;
        }

        public long getSize() {
            return this.size;
        }

        /**
         * Lists every field, then appends Object's toString for this item (class name and hash
         * code), since the superclass here is Object.
         */
        public String toString() {
            return "ExportSubItem"
                    + "[ "
                    + "Name: " + this.getName() + ", "
                    + "Id: " + this.getId() + ", "
                    + "ExportType: " + this.getExportType() + ", "
                    + "Size: " + this.getSize() + ", "
                    + "User: " + this.getUser() + ", "
                    + "State: " + this.getState() + ", "
                    + "StartTime: " + this.getStartTime() + ", "
                    + "EndTime: " + this.getEndTime() + ", "
                    + "QueuedTime: " + this.getQueuedTime() + ", "
                    + "CompletedTime: " + this.getCompletedTime() + ", "
                    + "CameraName: " + this.getCameraName() + ", "
                    + "CameraId: " + this.getCameraId() + ", "
                    + "Link: " + this.getLink() + ", "
                    + "ThumbnailLink: " + this.getThumbnailLink() + "] "
                    + super.toString();
        }
    }
}
