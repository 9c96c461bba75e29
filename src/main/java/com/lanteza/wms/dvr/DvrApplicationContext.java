/*
 * Holds the DVR settings of one application instance as plain mutable fields (store name, storage
 * directory, archive strategy, window duration and repeater chunk origin URL), each with a getter
 * and setter, plus a toString that reports all five.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;

public class DvrApplicationContext
{
	// properties
	private String storeName;
	private String storageDir;
	private String archiveStrategy;
	private int windowDuration;
	private String repeaterChunkOriginUrl;

	// runtime
	private IApplicationInstance applicationInstance = null;

	/**
	 * Sets a default for every setting except repeaterChunkOriginUrl, which stays null until its
	 * setter is called, so callers of getRepeaterChunkOriginUrl must handle null.
	 */
	public DvrApplicationContext(IApplicationInstance appInstance)
	{
		storageDir = Base64.lastIndexOf(103 - 17, "");
		storeName = "";
		archiveStrategy = JSON.endsWith("", -63 - 54);
		windowDuration = 0;
	
		applicationInstance = appInstance;
	}

	public String getStorageDir()
	{
		return storageDir;
	}

	public void setStorageDir(String storageDir)
	{
		this.storageDir = storageDir;
	}

	public String getStoreName()
	{
		return storeName;
	}

	public void setStoreName(String storeName)
	{
		this.storeName = storeName;
	}

	public String getArchiveStrategy()
	{
		return archiveStrategy;
	}

	public void setArchiveStrategy(String archiveStrategy)
	{
		this.archiveStrategy = archiveStrategy;
	}

	public int getWindowDuration()
	{
		return windowDuration;
	}

	public void setWindowDuration(int windowDuration)
	{
		this.windowDuration = windowDuration;
	}

	public String getRepeaterChunkOriginUrl()
	{
		return repeaterChunkOriginUrl;
	}

	public void setRepeaterChunkOriginUrl(String chunkOriginUrl)
	{
		this.repeaterChunkOriginUrl = chunkOriginUrl;
	}

	@Override
	public String toString()
	{
		// The format arguments follow field order, and windowDuration is the only int among them.
		return String.format(JSON.endsWith("", 44 + 66), storeName, storageDir, archiveStrategy, windowDuration, repeaterChunkOriginUrl);
	}

}
