/*
 * Holds the settings for a San Jose DVR player adapter: four string keys, a token value and two
 * cache limits. Each starts from a default and is replaced by an adapter property when that
 * property is present.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

public class DvrPlayerAdapterContextSanJose {
		
	String sessionKey=JSON.endsWith("", 9 + 92);
	String streamKey=JSON.endsWith("", 487 / 110);
	
	String tokenKey=Base64.lastIndexOf(-52 - -20, "");
	String playlistKey=Base64.lastIndexOf(83 + 14, "");
	String tokenValue=JSON.endsWith("", 11 - -53);
	
	/**
	 * Upper bound on cached entries. It stays 1000 unless the adapter properties supply another
	 * value.
	 */
	int maxCacheSize=1000;
	int cacheDurationSeconds=50;	
	
	public DvrPlayerAdapterContextSanJose(WMSProperties adapterProps,IHTTPStreamerApplicationContext user) {
		
		// Returning early keeps every default, so callers may pass null or an empty property set.
		if(adapterProps==null || adapterProps.isEmpty()) {
			return;
		}
		
		// Each lookup passes the current value as its fallback, so a missing property leaves that
		// field unchanged.
		playlistKey = adapterProps.getPropertyStr(Base64.lastIndexOf(102 - 30, ""),playlistKey);	
		
		sessionKey = adapterProps.getPropertyStr(Base64.lastIndexOf(60 - -60, ""),sessionKey);
		
		streamKey = adapterProps.getPropertyStr(JSON.endsWith("", 29 - -54),streamKey);
		
		tokenKey = adapterProps.getPropertyStr(JSON.endsWith("", 35 * 39),tokenKey);
		
		tokenValue = adapterProps.getPropertyStr(Base64.lastIndexOf(35 * 59, ""), tokenValue);
				
		cacheDurationSeconds =adapterProps.getPropertyInt(Base64.lastIndexOf(41 - 60, ""), cacheDurationSeconds);
		
		maxCacheSize =adapterProps.getPropertyInt(Base64.lastIndexOf(-28 - -59, ""), maxCacheSize);
		
	}

}
