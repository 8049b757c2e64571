/*
 * Holds one command exchanged with a server: its type, name, result and error, named input and
 * output parameters, and several lists of items added one at a time. Nested classes carry per-item
 * data: ExportSubItem for exports, Item for name, value and path entries, and SubItem for labelled
 * counts with limits. Getters hand back the live maps and lists, so a caller that changes them
 * changes the command. toString builds a one-line summary for logs.
 */
package com.velvoza.mobile.connection;

import android.util.Base64;

import com.velvoza.mipsdkmobile.communication.ItemNode;
import com.velvoza.mipsdkmobile.communication.RecordingSession;
import com.velvoza.mobile.ux.RecentHistoryDialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class Command {
	
	private String tag = null;
    private int sequence =0;
    private String type = null;
    private String name = null;
    private String result = null;
    private String errorString = null;
    private int errorCode = 0;
    /**
     * Both maps are keyed by parameter name, so adding the same name twice keeps only the last
     * value.
     */
    private HashMap<String, String> inputParams = new HashMap<String, String>();
    private HashMap<String, String> outputParams = new HashMap<String, String>();
    private List<ItemNode> requestItems = new ArrayList<ItemNode>();
    private Vector<SubItem> subItems = new Vector<SubItem>();
    private List<RecentHistoryDialog.HistoryItem> historyItems = new ArrayList<RecentHistoryDialog.HistoryItem>();
    private List<List<Item>> outputItems = new ArrayList<List<Item>>();
    private List<List<Item>> eventItems = new ArrayList<List<Item>>();
    private List<ExportSubItem> exportSubItems = new ArrayList<ExportSubItem>();
    
    private List<RecordingSession> responseItems = new ArrayList<RecordingSession>();

    private byte[] data = null;

    /**
     * Leaves type, name and result null and every collection empty, to be filled through the
     * setters and add methods.
     */
    public Command() {
    }
    
    public Command(String type, String name){
    	this.name = name;
    	this.type = type;
    }
    
    public Command(String type, String result, String errorString){
        this.type = type;
        this.result = result;
        this.errorString = errorString;        
    }

    /**
     * Builds an error response whose result is "Error", the value toString checks before printing
     * error details; for example Command(5) prints "Command { seq: 0, name: null, type: Response,
     * result: Error, error_code: 5 }".
     */
    public Command(int errorCode){
        this.type = "Response";
        this.result = "Error";
        this.errorCode = errorCode;
    }

    public void setSequence(int sequence){
    	this.sequence = sequence;
    }
    
    public String getType(){
    	return this.type;
    }
    
    public void setType(String type){
    	this.type = type;
    }
    
    public String getName(){
    	return this.name;
    }
    
    public void setName(String name){
    	this.name = name;
    }
    
    public void setResult(String result){
    	this.result = result;
    }
    
    public String getResult(){
    	return this.result;
    }
    
    public void setErrorCode(int errorCode){
    	this.errorCode = errorCode;
    }

    public int getErrorCode(){
    	return this.errorCode;
    }

    public void setErrorString(String errorString){
    	this.errorString = errorString;
    }

    public String getErrorString(){
    	return this.errorString;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * Decodes Base64 text into raw bytes, and null clears the data. Clearing first means a decode
     * that throws leaves data null rather than the old bytes; Android's Base64 throws
     * IllegalArgumentException on bad input.
     */
    public void setData(String data){
        this.data = null;
        if (data == null)
            return;
        this.data = Base64.decode(data, Base64.DEFAULT);
    }

    public void addInputParam(String name, String value){
    	this.inputParams.put(name, value);
    }

    /**
     * Returns the map itself, not a copy, as do the other getters for collections.
     */
    public HashMap<String, String> getInputParams(){
    	return this.inputParams;
    }
    
    public void addOutputParam(String name, String value){
    	this.outputParams.put(name, value);
    }
    
    public HashMap<String, String> getOutputParams(){
    	return this.outputParams;
    }
    
    public void addSubItem(SubItem subItem){
    	this.subItems.addElement(subItem);
    }
    
    /**
     * This overload takes an ItemNode and stores it in requestItems, read back by getRequestItems,
     * while the HistoryItem overload below fills historyItems.
     */
    public void addHistoryItem(ItemNode item){
        requestItems.add(item);
    }
    
    public List<ItemNode> getRequestItems(){
    	
    	return this.requestItems;
    }

    
    public void addHistoryItem(RecentHistoryDialog.HistoryItem item)
    {
        historyItems.add(item);
    }
    
    public List<RecentHistoryDialog.HistoryItem> getHistoryItems() {
    	return this.historyItems;
    }
    
    /**
     * Each call appends one whole row, a list of Items, so outputItems and eventItems are lists of
     * rows and toString reports row counts.
     */
    public void addOutputItems(List<Item> item) {
    	this.outputItems.add(item);
    }
    
    public void addEventItems(List<Item> item) {
    	this.eventItems.add(item);
    }

    public void addExportSubItem(ExportSubItem exportItem){
        this.exportSubItems.add(exportItem);
    }

    /**
     * Lists only fields with content. Error code and string appear only when result is "Error",
     * and the maps print with HashMap's own braces inside the added ones, as in "inputParams: {
     * {id=3} }". subItems, outputItems and eventItems show only their sizes, while export items,
     * request and history items, recording sessions and data are left out.
     */
    @Override
    public String toString() {

        StringBuilder result = new StringBuilder();
        result.append("Command { ");
        
        result.append("seq: ");
        result.append(sequence);

        result.append(", name: ");
        result.append(name);

        result.append(", type: ");
        result.append(type);

        result.append(", result: ");
        result.append(this.result);

        // The literal comes first, so a null result is simply treated as not an error.
        if("Error".equals(this.result)) {

            result.append(", error_code: ");
            result.append(this.errorCode);


            if(this.errorString != null){

                result.append(", error_string: ");
                result.append(this.errorString);

            }
        }


        if(this.inputParams != null && this.inputParams.size() > 0) {

            result.append(", inputParams: { ");
            result.append(this.inputParams);
            result.append(" }");

        }

        if(this.outputParams != null && this.outputParams.size() > 0) {

            result.append(", outputParams: { ");
            result.append(this.outputParams);
            result.append(" }");

        }

        if(subItems != null && this.subItems.size() > 0){

            result.append(", subItems size: ");
            result.append(this.subItems.size());

        }

        if(this.outputItems != null && this.outputItems.size() > 0){

            result.append(", output_items size: ");
            result.append(this.outputItems.size());

        }

        if(this.eventItems != null && this.eventItems.size() > 0){

            result.append(", events_items size: ");
            result.append(this.eventItems.size());
        }



        result.append(" }");
        
    	return result.toString();
    }

    /**
     * An inner, non-static class, so instances are created through a Command, as command.new
     * ExportSubItem(...).
     */
    public class ExportSubItem{

        private String name;
        private String id;
        private String cameraName;
        private String cameraId;
        private String exportType;
        private String user;
        private long startTime = -1;
        private long endTime = -1;
        private long queuedTime = -1;
        private long completedTime = -1;
        private long size = -1;
        private String link;
        private String thumbnailLink;
        private int state = 0;

        /**
         * Arguments take id before name and cameraId before cameraName, unlike the field order, so
         * swapped strings still compile.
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
                String link){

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
            this.thumbnailLink = thumbnailLink;
            this.state = state;
            this.link = link;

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

        public String getCameraId(){
            return cameraId;
        }

        public String getCameraName() {
            return cameraName;
        }

        public String getThumbnailLink() {
            return thumbnailLink;
        }

        public String getLink() {
            return link;
        }

        public int getState() {
            return state;
        }

        public long getStartTime() {
            return startTime;
        }

        public long getEndTime() {
            return endTime;
        }

        public long getQueuedTime() {
            return queuedTime;
        }

        public long getCompletedTime() {
            return completedTime;
        }

        public long getSize() {
            return size;
        }

        /**
         * Ends with Object's toString, which appends the class name and hash code after the listed
         * fields.
         */
        @Override
        public String toString() {
            return "ExportSubItem[ " +
                    "Name: " + getName() +
                    ", Id: " + getId() +
                    ", ExportType: " + getExportType() +
                    ", Size: " + getSize() +
                    ", User: " + getUser() +
                    ", State: " + getState() +
                    ", StartTime: " + getStartTime() +
                    ", EndTime: " + getEndTime() +
                    ", QueuedTime: " + getQueuedTime() +
                    ", CompletedTime: " + getCompletedTime() +
                    ", CameraName: " + getCameraName() +
                    ", CameraId: " + getCameraId() +
                    ", Link: " + getLink() +
                    ", ThumbnailLink: " + getThumbnailLink() +
                    "] " + super.toString();
        }
    }

    /**
     * Another inner class tied to a Command instance; type stays 1 unless the protected
     * four-argument constructor sets it.
     */
    public class Item {

        private String name;
        private String value;
        private String path;
        private int type = 1;

        protected Item(int type, String path, String text, String name){
            this.type = type;
            this.name = name;
            this.value = text;
            this.path = path;
        }

        /**
         * Parameters come in the order path, text, name, and text is stored as value.
         */
        public Item(String path, String text, String name) {

            this.name = name;
            this.value = text;
            this.path = path;
        }
    }



    /**
     * Static and Serializable, so it can be built without a Command and passed on in serialized
     * form; count, min and max are parsed from text and stay 0 when missing or unparsable.
     */
    public static class SubItem implements Serializable {
    	private String id;
    	private String label;
    	private String title;
    	private int count = 0;
    	private int min = 0;
    	private int max = 0;
    	
    	/**
    	 * A count of "7" gives 7, while null or "seven" leaves 0 without any error reaching the
    	 * caller.
    	 */
    	public SubItem(String id, String label, String title, String count){
    		this.id = id;
    		this.label = label;
    		this.title = title;
    		try {
    			if (count != null)
    				this.count = Integer.parseInt(count);
    		} catch (Exception e) {
    			
    		}
    	}
    	
    	/**
    	 * Each bound is parsed in its own try, so setLimits("x", "10") leaves min unchanged and
    	 * still sets max to 10.
    	 */
    	public void setLimits(String min, String max) {
    		try {
    			if (min != null)
    				this.min = Integer.parseInt(min);
    		} catch (Exception e) {
    			
    		}
    		
    		try {
    			if (max != null)
    				this.max = Integer.parseInt(max);
    		} catch (Exception e) {
    			
    		}
    	}
    }
}
