/*
 * Tree node for an item, holding its type, name, address and UUID, plus string properties and
 * child nodes. putProperty skips a null key or value and addChild skips a null child, so these
 * calls never store nulls.
 */
package com.velvoza.mipsdkmobile.communication;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class ItemNode implements Serializable
{

	private String name;
	private String type;
	private String address;
	private UUID id;
	private HashMap<String, String> properties = new HashMap<String, String>();
	private List<ItemNode> children = new ArrayList<ItemNode>();
	
	public ItemNode(String itemType, String itemName, String itemAddress, UUID itemId)
	{
		name = itemName;
		type = itemType;
		id = itemId;
		address = itemAddress;
	}
	
	public String getName() 
	{
		return name;
	}
	
	public String getType() 
	{
		return type;
	}

	public String getAddress() 
	{
		return address;
	}
	
	public UUID getId() 
	{
		return id;
	}
	
	public void putProperty(String key, String value)
	{
		if(key != null && value != null)
			properties.put(key, value);
	}
	
	public String getProperty(String key)
	{
		return properties.get(key);
	}
	
	public HashMap<String, String> getProperties()
	{
		// Returns the backing map itself, so changes made by a caller affect this node.
		return properties;
	}
	
	public void addChild(ItemNode child)
	{
		if(child != null)
		{
			children.add(child);
		}
	}
	
	public List<ItemNode> getChildren()
	{
		// Returns the backing list itself, so a caller can add or remove children without going
		// through addChild.
		return children;
	}

}
