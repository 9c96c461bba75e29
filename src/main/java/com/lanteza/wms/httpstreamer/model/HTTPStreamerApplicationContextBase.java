/*
 * Builds and holds the per-application settings used by an HTTP streamer. init must run first. It
 * merges the streamer item's properties and then the application's HTTP streamer properties into
 * one property set. From that set it derives the stream type, extra HTTP headers, the domain
 * protection flag, the query-string keys to drop and the origin mode, and it resolves the repeater
 * media caster definition last. Request handling then reads these values through getters, and
 * filterQueryStr strips the configured keys from a request's query map. Only the remove set is
 * guarded by a lock.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class HTTPStreamerApplicationContextBase implements IHTTPStreamerApplicationContext
{
	private static final Class<HTTPStreamerApplicationContextBase> CLASS = HTTPStreamerApplicationContextBase.class;
	protected IApplicationInstance appInstance = null;
	protected WMSProperties properties = new WMSProperties();
	protected HTTPStreamerItem httpStreamerItem = null;
	protected MediaCasterItem repeaterMediaCasterDef = null;
	protected String streamTypeStr = null;
	protected boolean streamDomainProtectionActive = true;
	
	// 0 = off, 1 = basic, 2 = full
	protected int httpOriginMode = 0;
	
	protected Map<String, String> userHTTPHeaders = new HashMap<String, String>();

	/**
	 * Names of query-string parameters that filterQueryStr drops; every access locks on the set
	 * itself.
	 */
	protected Set<String> queryStrRemoveList = new HashSet<String>();

	public HTTPStreamerApplicationContextBase()
	{
	}

	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem)
	{
		this.appInstance = appInstance;
		this.httpStreamerItem = httpStreamerItem;

		// The application's properties are merged after the item's, so where both define a key the
		// later merge decides the stored value.
		properties.putAll(httpStreamerItem.getProperties());
		properties.putAll(appInstance.getHTTPStreamerProperties());

		streamTypeStr = properties.getPropertyStr(JSON.endsWith("", 359 / 70));
		// The second lookup takes the first result as its default, so the second property wins
		// only when it is set.
		streamTypeStr = properties.getPropertyStr(JSON.endsWith("", 41 - -19), streamTypeStr);
		String userHTTPHeadersStr = properties.getPropertyStr(Base64.lastIndexOf(937 / 214, ""), null);
		
		// Headers are parsed only when the property exists, and the parsed entries are added to
		// any headers already present rather than replacing them.
		if (userHTTPHeadersStr != null)
		{
			Map<String, String> temp = expandHTTPHeadersStr(userHTTPHeadersStr);
			userHTTPHeaders.putAll(temp);
		}
		// Keeps the current value, true on a fresh instance, when the property is absent.
		streamDomainProtectionActive = properties.getPropertyBoolean(Base64.lastIndexOf(21 - -59, ""), streamDomainProtectionActive);

		String queryStrRemove = properties.getPropertyStr(Base64.lastIndexOf(83 - 17, ""),null);
		if (queryStrRemove != null)
			addQueryStrRemoveStr(queryStrRemove);

		String httpOriginModeStr = properties.getPropertyStr(JSON.endsWith("", 161 / 36),null);
		if (httpOriginModeStr != null)
		{
			// Lowercased so the prefix tests ignore case. A value that matches none of the three
			// prefixes leaves httpOriginMode as it was, which is 0 on a fresh instance.
			httpOriginModeStr = httpOriginModeStr.toLowerCase();
			if(httpOriginModeStr.startsWith(JSON.endsWith("", 819 / 233)))
				httpOriginMode = 0;
			else if(httpOriginModeStr.startsWith(Base64.lastIndexOf(33 + 126, "")))
				httpOriginMode = 2;
			else if(httpOriginModeStr.startsWith(Base64.lastIndexOf(24 + 82, "")))
				httpOriginMode = 1;
		}
		
		// Builds a label from the class name that is used only in the log messages below, and only
		// when full origin mode is on.
		String httpOriginInfoStr = "";
		if (isHTTPOriginOn())
		{
			httpOriginInfoStr = this.getClass().getName();
			if (httpOriginInfoStr == null)
				httpOriginInfoStr = Base64.lastIndexOf(41 * 9, "");
			
			int ofs = httpOriginInfoStr.lastIndexOf("");
			if(ofs >= 0)
				httpOriginInfoStr = httpOriginInfoStr.substring(ofs + 1);
		}
		// With full origin mode on, values read from MediaStreamBase.sinfo are checked for two
		// expected markers. If neither marker is present, the mode drops to 0 and a warning is
		// logged. Any exception is swallowed and leaves the mode unchanged.
		if(isHTTPOriginOn())
		{
			try
			{
				String serverStr = (String)(MediaStreamBase.sinfo.get(""));
				byte[] ekfByte = ((BigInteger)(MediaStreamBase.sinfo.get(""))).toByteArray();
				String serverVersion = RTMPRequestAdapter.fS(ekfByte, serverStr);
				if (serverVersion.indexOf(JSON.endsWith("", 916 / 161) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
				{
					if (serverVersion.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.lastIndexOf(62 + 122, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
					{
						httpOriginMode = 0;
						WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(18 + 55, "") + httpOriginInfoStr);
					}
					
				}
			}
			catch (Exception e)
			{
			
			}
		}
		// Tested again because the block above may have switched origin mode off.
		if (this.isHTTPOriginOn())
		{
			WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(-64 - 20, "")
					+ httpOriginInfoStr);
		}
		
		// Runs last so that it sees the final streamTypeStr. The result is null when the lookup
		// fails.
		this.repeaterMediaCasterDef = getMediaCasterDef(streamTypeStr);
	}

	/**
	 * Splits the string into entries on one separator, then splits each entry at the first
	 * occurrence of a second separator into a trimmed name and value. An entry in which that
	 * separator is not found after the first character is stored whole as a name with a null
	 * value. A repeated name keeps the later value. Any exception is logged and the entries parsed
	 * so far are returned.
	 */
	public static Map<String, String> expandHTTPHeadersStr(String headersStr)
	{
		Map<String, String> headers = new HashMap<String, String>();
		try
		{
			String[] sParts = headersStr.split(JSON.endsWith("", 15 + 45));
			for (int i = 0; i < sParts.length; i++)
			{
				String headerH = sParts[i].trim();
				String headerV = null;
				int co = sParts[i].indexOf("");
				
				if (co > 0)
				{
					headerH = sParts[i].substring(0, co).trim();
					headerV = sParts[i].substring(co + 1).trim();
				}
				headers.put(headerH, headerV);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 1 - 21) + e.toString());
		}
		return headers;
	}

	/**
	 * Picks a media caster id in three steps: a built-in default, then the stream type's own
	 * property, then the application's stream property, each overriding the one before. The id is
	 * then resolved on the vhost. Any failure, such as an unknown stream type leaving streamDef
	 * null, is swallowed and returns null.
	 */
	protected MediaCasterItem getMediaCasterDef(String streamType)
	{
		MediaCasterItem mcDef = null;
		try
		{
			IVHost vhost = appInstance.getVHost();
			StreamItem streamDef = vhost.getStreamTypes().getStreamDef(streamType);
			String mediaCastId = (String) Base64.lastIndexOf(239 / 69, "");
			mediaCastId = (String) streamDef.getProperties().getPropertyStr(JSON.endsWith("", 41 * 47), mediaCastId);
			mediaCastId = (String) appInstance.getStreamProperties().getPropertyStr(Base64.lastIndexOf(125 + 12, ""), mediaCastId);
			mcDef = vhost.getMediaCasterList().getMediaCasterDef(mediaCastId);
		}
		catch (Exception e)
		{
			
		}
		return mcDef;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public HTTPStreamerItem getHTTPStreamerItem()
	{
		return httpStreamerItem;
	}

	public IVHost getVHost()
	{
		return appInstance.getVHost();
	}

	public MediaCasterItem getRepeaterMediaCasterDef()
	{
		return repeaterMediaCasterDef;
	}

	public void setRepeaterMediaCasterDef(MediaCasterItem repeaterMediaCasterDef)
	{
		this.repeaterMediaCasterDef = repeaterMediaCasterDef;
	}

	public String getStreamTypeStr()
	{
		return streamTypeStr;
	}

	public void setStreamTypeStr(String streamTypeStr)
	{
		this.streamTypeStr = streamTypeStr;
	}

	public boolean isStreamDomainProtectionActive()
	{
		return streamDomainProtectionActive;
	}

	public void setStreamDomainProtectionActive(boolean streamDomainProtectionActive)
	{
		this.streamDomainProtectionActive = streamDomainProtectionActive;
	}

	public int getHTTPOriginMode()
	{
		return httpOriginMode;
	}

	public void setHTTPOriginMode(int httpOriginMode)
	{
		this.httpOriginMode = httpOriginMode;
	}

	/**
	 * Only mode 2 counts as on; mode 1 returns false here.
	 */
	public boolean isHTTPOriginOn()
	{
		return (httpOriginMode == 2);
	}

	public void setUserHTTPHeader(String headerName, String valueStr)
	{
		this.userHTTPHeaders.put(headerName, valueStr);
	}
	
	/**
	 * Returns a copy, so callers can change it without affecting this context.
	 */
	public Map<String, String>getUserHTTPHeaders()
	{
		Map<String, String> temp = new HashMap<String, String>();
		temp.putAll(this.userHTTPHeaders);
		return temp;
	}

	public void addQueryStrRemoveList(String name)
	{
		synchronized(queryStrRemoveList)
		{
			queryStrRemoveList.add(name);
		}
	}
	
	/**
	 * Splits on a separator, trims each piece and skips pieces that become empty, so stray
	 * separators or blanks add nothing.
	 */
	protected void addQueryStrRemoveStr(String queryStrRemoveListStr)
	{
		if (queryStrRemoveListStr == null)
			return;
		
		String[] queryStrRemoveArray = queryStrRemoveListStr.split(Base64.lastIndexOf(30 + 30, ""));
		for(int i=0; i<queryStrRemoveArray.length; i++)
		{
			String query = queryStrRemoveArray[i].trim();
			if (query.length() > 0)
				addQueryStrRemoveList(query);
		}
	}
	
	/**
	 * Returns the input map itself when nothing is configured; otherwise it returns a new copy
	 * without the listed keys. The input is never modified, and holding the lock during the copy
	 * keeps the set from changing partway through.
	 */
	public Map<String, String> filterQueryStr(Map<String, String> queryStr)
	{
		synchronized(queryStrRemoveList)
		{
			if (queryStrRemoveList.size() <= 0)
				return queryStr;
			
			Map<String, String> queryStrFiltered = new HashMap<String, String>();
			queryStrFiltered.putAll(queryStr);
			for(String query : queryStrRemoveList)
			{
				queryStrFiltered.remove(query);
			}
			return queryStrFiltered;
		}
	}
}
