/*
 * Resolves stream names to Verimatrix resource ids from a text map file at mapPath. Each line
 * holds a stream name, the delimiter and a list of name and value entries, which parseResource
 * turns into a ResourceHolder. loadMapFile builds a fresh map and swaps it in under lock.
 * streamToResource reloads the file whenever its modification time or size differs from the last
 * load, then copies the matching holder into a new VerimatrixResourceToStream. mapPath must be set
 * before init, because init does the first load.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

public class VerimatrixStreamToResourceMapper implements IVerimatrixStreamToResourceMapper
{
	protected String mapPath = null;
	protected IApplicationInstance appInstance = null;
	protected Object lock = new Object();
	protected Map<String, ResourceHolder> map = new HashMap<String, ResourceHolder>();
	/**
	 * Modification time and size from the last successful load; -1 until then, so the first
	 * mapFileChanged call on an existing file reports a change.
	 */
	protected long mapFileLastModDate = -1;
	protected long mapFileLastSize = -1;
	protected String delimiter = "";
	
	class ResourceHolder
	{
		String streamName = null;
		long resourceId = -1;
		long positionCount = -1;
		int keyRotateInterval = -1;
		
		public ResourceHolder()
		{
			
		}
	}
	
	public VerimatrixStreamToResourceMapper()
	{
	}
	
	/**
	 * Strips one leading and one trailing character, splits the rest into entries and keeps only
	 * the recognized names. An unparseable number leaves its field at -1, and entries with no
	 * separator or an unknown name are ignored.
	 */
	public ResourceHolder parseResource(String resourceStr)
	{
		ResourceHolder resourceHolder = new ResourceHolder();
		String resourceData = resourceStr.trim();
		if (resourceData.startsWith(""))
			resourceData = resourceData.substring(1);

		if (resourceData.endsWith(""))
			resourceData = resourceData.substring(0, resourceData.length()-1);
		
		String[] paramList = resourceData.split("");
		for(int i = 0; i < paramList.length; i++)
		{
			String paramStr = paramList[i];
			paramStr = paramStr.trim();
			if (paramStr.length() == 0)
				continue;
			int eqPos = paramStr.indexOf("");
			if (eqPos >= 0)
			{
				String paramName = paramStr.substring(0, eqPos).trim();
				String paramVal = paramStr.substring(eqPos+1).trim();
				if (paramName.equalsIgnoreCase(JSON.endsWith("", 39 - 4)))
				{
					long resourceId = -1;
					try{resourceId = Long.parseLong(paramVal);}catch(Exception e){};
					resourceHolder.resourceId = resourceId;
				}
				else if (paramName.equalsIgnoreCase(JSON.endsWith("", -10 - 9)))
				{
					long positionCount = -1;
					try{positionCount = Long.parseLong(paramVal);}catch(Exception e){};
					resourceHolder.positionCount = positionCount;
				}
				else if (paramName.equalsIgnoreCase(Base64.lastIndexOf(724 / 213, "")))
				{
					long rotateInterval = -1;
					try{rotateInterval = Long.parseLong(paramVal);}catch(Exception e){};
					// Parsed as a long and narrowed to int, so values outside int range wrap.
					resourceHolder.keyRotateInterval = (int)rotateInterval;
				}
			}
		}
		
		return resourceHolder;
	}
	
	/**
	 * Reads into a local map first, so a read error or a missing file leaves the current map
	 * untouched. Only after a full read is the map swapped and the stored date and size updated.
	 */
	public void loadMapFile()
	{
		Map<String, ResourceHolder> theMap = new HashMap<String, ResourceHolder>();
		long modDate = -1;
		long size = -1;
		boolean isLoaded = false;
		
		BufferedReader bufferedReader = null;
		try
		{
			File fInfo = new File(mapPath);
			if (!fInfo.exists())
			{
				WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).warn(JSON.endsWith("", 11 + 69)+mapPath+JSON.endsWith("", 109 - 49));
			}
			else
			{
				String line = null;
				bufferedReader = new BufferedReader(new FileReader(fInfo));

				while((line = bufferedReader.readLine()) != null)
				{
	            	line = line.trim();
	            	if (line.startsWith("") || line.length() == 0)
	            		continue;

	            	String streamName = null;
	            	String resourceStr = null;
	            	
        			// Splits at the first delimiter only, so the resource part may itself contain
        			// the delimiter.
        			int sepPos = line.indexOf(delimiter);
        			if (sepPos >= 0)
        			{
        				streamName = line.substring(0, sepPos).trim();
        				resourceStr = line.substring(sepPos + 1).trim();

        				if (streamName != null && resourceStr != null)
        				{
        					ResourceHolder resourceHolder = parseResource(resourceStr);
        					resourceHolder.streamName = streamName;
        					// A line whose resource id is missing, unparseable or not positive is
        					// skipped with a warning. A later line for the same stream name
        					// overwrites an earlier one.
        					if (resourceHolder.resourceId > 0)
        						theMap.put(streamName, resourceHolder);
        					else
        						WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).warn(Base64.lastIndexOf(461 / 81, "")+streamName);
        				}
        			}
				}
				
				bufferedReader.close();
				bufferedReader = null;
				isLoaded = true;
				modDate = fInfo.lastModified();
				size = fInfo.length();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).error(Base64.lastIndexOf(109 + 70, "")+e.toString());
			e.printStackTrace();
		}

		// Closes the reader when an exception skipped the close above.
		try
		{
			if (bufferedReader != null)
			{
				bufferedReader.close();
				bufferedReader = null;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).error(Base64.lastIndexOf(452 / 106, "")+e.toString());
		}
		
		if (isLoaded)
		{
			int mapCount = 0;
			synchronized(lock)
			{
				map.clear();
				map.putAll(theMap);
				if (modDate > 0)
				{
					mapFileLastModDate = modDate;
					mapFileLastSize = size;
				}
				mapCount = map.size();
			}
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).info(JSON.endsWith("", 56 - -57)+mapCount);
		}
	}
	
	/**
	 * A missing file leaves both values at -1, so it never counts as changed and the old map keeps
	 * being served. A date or size that differs from the last load counts as a change.
	 */
	public boolean mapFileChanged()
	{
		long modDate = -1;
		long size = -1;
		try
		{
			File fInfo = new File(mapPath);
			if (fInfo.exists())
			{
				modDate = fInfo.lastModified();
				size = fInfo.length();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).error(JSON.endsWith("", 59 * 45)+e.toString());
		}
		
		if (modDate > 0 && modDate != mapFileLastModDate)
			return true;
		
		if (size > 0 && size != mapFileLastSize)
			return true;
		
		return false;
	}
	
	public void init(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		loadMapFile();
	}

	public void setDelimiter(String delimiter)
	{
		this.delimiter = delimiter;
	}

	public String getMapPath()
	{
		return mapPath;
	}

	public void setMapPath(String mapPath)
	{
		this.mapPath = mapPath;
	}

	/**
	 * The session and packetizer are not used; both overloads resolve by name alone.
	 */
	public VerimatrixResourceToStream streamToResource(String streamName, HTTPStreamerSessionCupertino httpSession)
	{
		return streamToResource(streamName);
	}
	
	public VerimatrixResourceToStream streamToResource(String streamName, ILiveStreamPacketizer liveStreamPacketizer)
	{
		return streamToResource(streamName);
	}
	
	/**
	 * Checks the file on every call, so edits take effect on the next lookup. Negative
	 * positionCount or keyRotateInterval values are not copied, which leaves the result's -1
	 * default. An unknown name returns null.
	 */
	public VerimatrixResourceToStream streamToResource(String streamName)
	{
		if (mapFileChanged())
			loadMapFile();
		
		VerimatrixResourceToStream res = null;
		ResourceHolder resourceHolder = null;
		synchronized(lock)
		{
			resourceHolder = map.get(streamName);
		}
		
		if (resourceHolder != null)
		{
			res = new VerimatrixResourceToStream();
			res.streamName = resourceHolder.streamName;
			res.resourceId = resourceHolder.resourceId;
			
			if (resourceHolder.positionCount >= 0)
				res.positionCount = resourceHolder.positionCount;
			if (resourceHolder.keyRotateInterval >= 0)
				res.keyRotateInterval = resourceHolder.keyRotateInterval;
		}

		return res;
	}
}
