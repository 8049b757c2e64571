/*
 * Holds the details of one recording session built from already-parsed values. The full
 * constructor sorts the given items into camera and export lists by type, compared ignoring case.
 * Items of any other type are dropped.
 */
package com.velvoza.mipsdkmobile.communication;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class RecordingSession implements Serializable
{
	
	private UUID id;
	private String name;
	private String user;
	private String host;
	private String status;
	private int level;
	private long createTime;
	private long startTime;
	private long endTime;
	private long duration;
	private HashMap<String, String> properties;
	private List<ItemNode> cameraItems;
	private List<ItemNode> exportItems;
	
	/**
	 * Leaves every field null or zero, so both item getters return null.
	 */
	public RecordingSession() {
		
	}
		
	/**
	 * inItems and each item's type must be non-null, or this throws NullPointerException.
	 * inProperties is stored by reference.
	 */
	public RecordingSession(UUID inId, String inName, String inUser, String inHost, String inStatus, int inLevel, long inCreateTime, long inStartTime, long inEndTime, long inDuration, HashMap<String, String> inProperties, List<ItemNode> inItems)
	{
		id = inId;
		name = inName;
		user = inUser;
		host = inHost;
		status = inStatus;
		level = inLevel;
		createTime = inCreateTime;
		startTime = inStartTime;
		endTime = inEndTime;
		duration = inDuration;
		properties = inProperties;

		// Sized for the case where every item is a camera.
		List<ItemNode> cameras = new ArrayList<ItemNode>(inItems.size());
		List<ItemNode> exports = new ArrayList<ItemNode>();
		for(ItemNode item : inItems)
		{
			String itemType = item.getType();
			if(itemType.compareToIgnoreCase("Camera") == 0)
				cameras.add(item);
			else if (itemType.compareToIgnoreCase("Export") == 0)
				exports.add(item);
		}
		cameraItems = cameras;
		// exportItems stays null when there are no exports, while cameraItems is an empty list
		// when there are no cameras. For example, items typed "camera" and "Other" give one camera
		// and null exports.
		if(!exports.isEmpty())
			exportItems = exports;
	}
	
	public UUID getId() 
	{
       return id;
    }
	  
	public String getName() 
	{
        return name;
    }
	
	public String getUser() 
	{
        return user;
    }
	
	public String getHost() 
	{
        return host;
    }
	
	public int getLevel()
	{
		return level;
	}
	
	public long getStartTime() 
	{
        return startTime;
    }

	public long getEndTime()
	{
		return endTime;
	}
	
	public long getDuration()
	{
		return duration;
	}
	
	public HashMap<String, String> getProperties()
	{
		return properties;
	}
	
	public List<ItemNode> getCameraItems()
	{
		return cameraItems;
	}
	
	public List<ItemNode> getExportItems()
	{
		return exportItems;
	}
	
}
