package com.lanteza.wms.vhost;

/**
 * An entry of the vhost list: name, configuration folder and connection limit. A reload marks the
 * entries it finds (visited); the others are removed.
 */
public class VHostItem
{
	private String name = null;
	private String configDir = null;
	private int connectionLimit = 0;
	private boolean visited = false;

	/**
	 * Every field returns to its initial value, visited included, so a reset item reads like a new
	 * one.
	 */
	public void reset()
	{
		name = null;
		configDir = null;
		connectionLimit = 0;
		visited = false;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getConfigDir()
	{
		return configDir;
	}

	public void setConfigDir(String configDir)
	{
		this.configDir = configDir;
	}

	public int getConnectionLimit()
	{
		return connectionLimit;
	}

	public void setConnectionLimit(int connectionLimit)
	{
		this.connectionLimit = connectionLimit;
	}

	public boolean isVisited()
	{
		return visited;
	}

	public void setVisited(boolean visited)
	{
		this.visited = visited;
	}

	public String toString()
	{
		return "VHostItem[name:" + name + " configDir:" + configDir + " connectionLimit:" + connectionLimit + "]";
	}
}
