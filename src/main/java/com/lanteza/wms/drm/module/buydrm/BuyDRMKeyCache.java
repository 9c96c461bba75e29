/*
 * Resolves a stream request to PlayReady key information and keeps the results in a time-limited
 * in-memory cache. lookupKey first turns the connection parameters into an alias, either from the
 * module's stream-name-to-key-info plugin or from the module's stream name map file. It then looks
 * for an entry keyed by stream, vhost, context, connection parameters and alias. On a miss it
 * parses the alias into keyId, contentId and mediaId, resolves generated or templated values,
 * requests the key through BuyDRMUtils and stores successful results. trim evicts entries idle
 * longer than the cache timeout and clearCache empties the map; all three guard the map with the
 * lock object taken from the module.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.Map;

public class BuyDRMKeyCache
{
	public static final String TYPE_VOD = "";
	public static final String TYPE_LIVE = "";

	/**
	 * Indexes into the three-element array built by parseAlias; ALIASMATCH_TOTAL equals that
	 * length.
	 */
	public static final int ALIASMATCH_KEYID = 0;
	public static final int ALIASMATCH_CONTENTID = 1;
	public static final int ALIASMATCH_MEDIAID = 2;
	public static final int ALIASMATCH_TOTAL = 3;

    public static final String ALIASCONST_KEYIDGEN_SHAREDSECRET = "";
    public static final String ALIASCONST_KEYIDGEN_RANDOM = "";
    public static final String ALIASCONST_KEYID = "";
    public static final String ALIASCONST_STREAMNAME = "";
    public static final String HTTPSESSIONPROPERTY_KEYIDGEN_RANDOM = "";
    public static final String HTTPSESSIONPROPERTY_CONTENTIDGEN_RANDOM = "";

	/**
	 * Keyed by the concatenated string built in lookupKey; every read, write and copy of this
	 * HashMap happens inside synchronized(lock).
	 */
	private Map<String, BuyDRMKeyCacheEntry> entries = new HashMap<String, BuyDRMKeyCacheEntry>();

	private ModuleDRMBuyDRM module = null;
	/**
	 * Milliseconds, replaced in the constructor by the module's value; 1800000 is 30 minutes, and
	 * a value of zero or less stops new entries from being stored.
	 */
	private int cacheTimeout = 1800000;
	/**
	 * The constructor replaces this with the module's lock, so the cache and the module
	 * synchronize on the same object.
	 */
	private Object lock = new Object();
	private boolean debugLog = false;
	private IApplicationInstance appInstance = null;
	
	/**
	 * Settings are read from the module once here; the cache does not read them again later.
	 */
	public BuyDRMKeyCache(ModuleDRMBuyDRM module)
	{
		this.module = module;
		this.lock = module.getLock();
		this.debugLog = module.isDebugLog();
		this.cacheTimeout = module.getCacheTimeout();
		this.appInstance = module.getAppInstance();
	}

	/**
	 * The returned status tells how the lookup ended: STATUS_UNKNOWN when no map file, map pointer
	 * or parsable alias is available, STATUS_NOMAPENTRY when nothing matches, STATUS_ERROR for a
	 * rejected alias value, STATUS_KEYREQUESTFAILURE for a null or non-2xx reply, and
	 * STATUS_SUCCESS with key info, contentId and mediaId otherwise.
	 */
	public BuyDRMKeyCacheResponse lookupKey(IApplicationInstance appInstance, String connectionParams, IHTTPStreamerSession httpSession, WMSProperties connectionProperties, String streamName)
	{
		BuyDRMKeyCacheResponse response = new BuyDRMKeyCacheResponse();

		// (1) match streamName to map alias
		BuyDRMStreamNameMapMatch match = null;

		// This local shadows the module field; when a plugin is configured, the map files are not
		// consulted at all.
		IBuyDRMStreamNameToKeyInfo module = this.module.getStreamNameToKeyInfo();
		if(module != null)
		{
			BuyDRMKeyInfo buyDRMKeyInfo = module.streamNameToKeyInfo(streamName, appInstance, connectionParams, httpSession);
			if(buyDRMKeyInfo == null)
			{
				response.setStatus(BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY);
				return response;				
			}
			
			// The plugin's key info becomes alias text through toString, so both sources share the
			// parseAlias step below.
			match = new BuyDRMStreamNameMapMatch();
			match.pattern = connectionParams;
			match.alias = buyDRMKeyInfo.toString();
		}
		else
		{ 	        
			// Each missing piece on this path returns the response with its default STATUS_UNKNOWN
			// rather than STATUS_NOMAPENTRY.
			BuyDRMStreamNameMapFiles streamNameMapFiles = BuyDRMStreamNameMapFiles.getInstance();
			if (streamNameMapFiles == null)
				return response;
				
			if (this.module.getStreamMapFilePtr() == null)
				return response;
	
	        BuyDRMStreamNameMapFile streamNameMapFile = streamNameMapFiles.getMapFile(this.module.getStreamMapFilePtr());
	        if(streamNameMapFile == null)
	        	return response;
	        
			match = streamNameMapFile.findMap(connectionParams);
	        if(match == null)
	        {
				response.setStatus(BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY);
	        	return response;
	        }
		}

		// (2) make a key for the cache and look it up
		String cacheKey = streamName + "" + appInstance.getVHost().getName() + "" + appInstance.getContextStr() + "" + connectionParams + "" + match.alias;  
		
		if (debugLog)
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.lastIndexOf(47 - 15, "") + this.appInstance.getContextStr() + JSON.endsWith("", 60 - 29) + cacheKey);

		// lookup cache entry
		long now=System.currentTimeMillis();
		BuyDRMKeyCacheEntry entry = null;
		// A hit also refreshes timecode, so an entry expires only after cacheTimeout without use,
		// not after its creation.
		synchronized(lock)
		{
			entry = entries.get(cacheKey);
			if(entry != null)
				entry.timecode = now;
		}

		// (3A) found cache entry
		if(entry != null)
		{
			response.setStatus(BuyDRMKeyCacheResponse.STATUS_SUCCESS);
			response.setKeyInfo(entry.getKeyInfo());
			response.setContentId(entry.getContentId());
			response.setMediaId(entry.getMediaId());

			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(JSON.endsWith("", -54 - 55) + this.appInstance.getContextStr() + Base64.lastIndexOf(89 - 44, "")+entry.getKeyInfo().getKeyIdAsString()+Base64.lastIndexOf(308 / 90, "")+entry.getContentId()+Base64.lastIndexOf(55 * 43, "")+entry.getMediaId());
		}
		// (3B) no cache entry
		else
		{
			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(JSON.endsWith("", 1146 / 191) + this.appInstance.getContextStr() + Base64.lastIndexOf(-15 - 60, ""));

			// parse the alias 
			String[] alias = parseAlias(match.alias);
			// A null alias from blank text skips the key request, and the response keeps
			// STATUS_UNKNOWN.
			if(alias != null)
			{
				if (debugLog)
					WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(JSON.endsWith("", 1277 / 207) + this.appInstance.getContextStr() + Base64.lastIndexOf(38 + 62, "") + alias[0] + JSON.endsWith("", -53 - 50) + alias[1] + JSON.endsWith("", 17 * 25) + alias[2]);

				// Determine the keyId

                boolean doNotCache = false;
				// The keyId value is tested in order for the shared-secret marker, the random
				// marker and a rejected marker; any other value is sent as given.
				if (alias[ALIASMATCH_KEYID].indexOf(Base64.lastIndexOf(1218 / 225, "")) >= 0)
                {
                    alias[ALIASMATCH_KEYID] = PlayReadyKeyInfo.getKeyIdAsString(this.module.keyIdGenSharedSecret(appInstance, connectionParams));
                }
                else if (alias[ALIASMATCH_KEYID].indexOf(Base64.lastIndexOf(31 * 33, "")) >= 0)
                {
                	String keyIdStr = null;

                	if (connectionProperties != null)
                	{
                    	// we have a connectionProperties so reuse the keyId 
                    	// if the caller has already generated one
	                	synchronized(connectionProperties)
		            	{
	                    	keyIdStr = connectionProperties.getPropertyStr(Base64.lastIndexOf(70 - 15, ""), null);
	                    	if (keyIdStr == null)
	                    	{
	                            keyIdStr = PlayReadyKeyInfo.getKeyIdAsString(this.module.keyIdGenRandom(appInstance, connectionParams));
	                            connectionProperties.setProperty(JSON.endsWith("", 65 + 21), keyIdStr);
	                    	}
		            	}
                	}
                	else
                	{
                    	// we'll generate a new keyId for every key request.  
                		// we'll also skip caching the result.
                		keyIdStr = PlayReadyKeyInfo.getKeyIdAsString(this.module.keyIdGenRandom(appInstance, connectionParams));
                		// The cache key holds nothing of this fresh id, so a stored entry would
                		// hand the same id to later requests.
                		doNotCache = true;
                	}
                	
                	alias[ALIASMATCH_KEYID] = keyIdStr;
                }
                else if (alias[ALIASMATCH_KEYID].indexOf(Base64.lastIndexOf(35 + 47, "")) >= 0)
				{
					response.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
					response.setStatusStr(Base64.lastIndexOf(54 + 2, "") + alias[ALIASMATCH_KEYID]);
					return response;
				}

				// Determine the contentId
				
				if (alias[ALIASMATCH_CONTENTID].indexOf(Base64.lastIndexOf(-35 - 49, "")) >= 0)
				{
					// This copies the keyId as already resolved above, so the keyId section has to
					// run before this one.
					alias[ALIASMATCH_CONTENTID] = alias[ALIASMATCH_KEYID];	// set contentId = keyId
				}
				else if (alias[ALIASMATCH_CONTENTID].indexOf(Base64.lastIndexOf(359 / 86, "")) >= 0)
				{
					// The generated contentId uses the same keyIdGenSharedSecret call and the same
					// hex formatting as a shared-secret keyId.
					alias[ALIASMATCH_CONTENTID] = PlayReadyKeyInfo.getKeyIdAsString(this.module.keyIdGenSharedSecret(appInstance, connectionParams));
				}
                else if (alias[ALIASMATCH_CONTENTID].indexOf(JSON.endsWith("", -58 - 17)) >= 0)
                {
                	String contentIdStr = null;

                	if (connectionProperties != null)
                	{
                    	// we have a connectionProperties so reuse the contentId 
                    	// if the caller has already generated one
	                	synchronized(connectionProperties)
		            	{
	                    	// The contentId is stored under its own property, separate from the
	                    	// keyId's, so both can be reused independently on the same connection.
	                    	contentIdStr = connectionProperties.getPropertyStr(Base64.lastIndexOf(451 / 122, ""), null);
	                    	if (contentIdStr == null)
	                    	{
	                    		contentIdStr = PlayReadyKeyInfo.getKeyIdAsString(this.module.keyIdGenRandom(appInstance, connectionParams));
	                            connectionProperties.setProperty(JSON.endsWith("", -52 - 55), contentIdStr);
	                    	}		                    	
		            	}
                	}
                	else
                	{
                    	// we'll generate a new contentId for every key request.  
                		// we'll also skip caching the result.
                		contentIdStr = PlayReadyKeyInfo.getKeyIdAsString(this.module.keyIdGenRandom(appInstance, connectionParams));
                		doNotCache = true;
                	}
                	
                	alias[ALIASMATCH_CONTENTID] = contentIdStr;
                }
				else if (alias[ALIASMATCH_CONTENTID].indexOf(Base64.lastIndexOf(97 + 36, "")) >= 0)
				{
					response.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
					response.setStatusStr(JSON.endsWith("", 621 / 113) + alias[ALIASMATCH_CONTENTID]);
					return response;
				}

				// Determine the mediaId
				
				if (alias[ALIASMATCH_MEDIAID].indexOf(Base64.lastIndexOf(7 - 16, "")) >= 0)
				{
					// we need to resolve any environment variables and wildcard substitutions
					Map<String,String> envmap = this.module.copyEnvMap();
					
					// The variables added are the whole connection parameters, the resolved keyId,
					// the path segments numbered from 1 (or the whole parameters as the only
					// segment), and the wildcard matches numbered from 1.
					envmap.put(Base64.lastIndexOf(55 * 35, ""), connectionParams);
					envmap.put(Base64.lastIndexOf(27 * 31, ""), alias[ALIASMATCH_KEYID]);
					
					String pathDelimiter = this.module.getPathDelimiter();
					
					if(connectionParams.indexOf(pathDelimiter) >= 0)
					{
						// String.split takes a regular expression, so delimiter characters with
						// regex meaning act as a pattern, and trailing empty segments are dropped;
						// three segments give the suffixes 1, 2 and 3.
						String[] connectionParamsArray = connectionParams.split(""+pathDelimiter+"");

						for(int c = 0; c < connectionParamsArray.length; c++)
						{
							envmap.put(Base64.lastIndexOf(63 * 37, "")+(c+1), connectionParamsArray[c]); 
						}
					}
					else
					{
						envmap.put(Base64.lastIndexOf(3 * 31, ""), connectionParams); 													
					}
					
					if(match.wildcardMatches != null)
					{
						int w = 0;
						// Numbering follows the order of wildcardMatches, so the first match gets
						// suffix 1.
						for(String wildcardMatch : match.wildcardMatches)
						{
							envmap.put(Base64.lastIndexOf(13 * 7, "")+(w+1), wildcardMatch);
							w++;
						}											
					}

					alias[ALIASMATCH_MEDIAID] = SystemUtils.expandEnvironmentVariables(alias[ALIASMATCH_MEDIAID], envmap);
				}

				// This check runs whether or not expansion happened; a mediaId that still contains
				// the marker ends with STATUS_ERROR and the value appended to the status text.
				if(alias[ALIASMATCH_MEDIAID].indexOf(JSON.endsWith("", 21 - -1)) >= 0)
				{
					response.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
					response.setStatusStr(JSON.endsWith("", 38 - 43) + alias[ALIASMATCH_MEDIAID]);
					return response;
				}

				if (debugLog)
					WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.lastIndexOf(20 + 38, "") + this.appInstance.getContextStr() + Base64.lastIndexOf(41 * 25, "") + alias[0] + JSON.endsWith("", 61 - -29) + alias[1] + JSON.endsWith("", 6 - -11) + alias[2] + JSON.endsWith("", 12 + 10) + HTTPStreamerUtils.urlEncode(alias[2]));

				// (4) make an authorized key request to BuyDRM
				int timeout = this.module.getRequestTimeout();
				
				// Only the request receives the URL-encoded mediaId; the response and the cache
				// entry keep the unencoded value.
				BuyDRMKeyResponse buyDRMKeyResponse = BuyDRMUtils.keyRequestFast(this.module.getServiceUrl(), this.module.getUserKey(), this.module.getServerKey(), HTTPStreamerUtils.urlEncode(alias[2]), alias[0], alias[1], timeout);
				if (buyDRMKeyResponse == null)
				{
					response.setStatus(BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE);
					response.setStatusStr(JSON.endsWith("", 52 - -32));
				}
				else
				{
					if (debugLog)
						WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.lastIndexOf(61 * 41, "") + this.appInstance.getContextStr() + Base64.lastIndexOf(55 - 58, "") + buyDRMKeyResponse.toString());

					// (5A) key request success
					if (buyDRMKeyResponse.getCode() >= 200 && buyDRMKeyResponse.getCode() < 300)
					{
						PlayReadyKeyInfo keyinfo = new PlayReadyKeyInfo();

						// The service returns the checksum and content key as Base64 and the keyId
						// as hex text, so each is decoded to bytes before being set.
						byte[] checkSum = Base64.decode(buyDRMKeyResponse.getKeyChecksum());
						keyinfo.setChecksum(checkSum);
						
						String licenseServerURL = buyDRMKeyResponse.getLicenseURL();
						String wrmdsid = buyDRMKeyResponse.getWRMDSID();
						// The optional attributes are set only when the reply carries them, so
						// absent values leave the key info unchanged.
						if (wrmdsid != null)
							keyinfo.setWRMDSID(wrmdsid);

						String wrmcid = buyDRMKeyResponse.getWRMCustomAttrbitueCID();
						if (wrmcid != null)
							keyinfo.addWRMCustomAttribute(JSON.endsWith("", 900 / 142), wrmcid);

						String wrmdrmtype = buyDRMKeyResponse.getWRMCustomAttrbitueDRMTYPE();
						if (wrmdrmtype != null)
							keyinfo.addWRMCustomAttribute(JSON.endsWith("", 45 * 59), wrmdrmtype);
						
						String x = buyDRMKeyResponse.getKeyId().replace("", "");
						byte[] keyid = BufferUtils.decodeHexString(x);
						keyinfo.setKeyId(keyid);

						keyinfo.setLicenseURL(licenseServerURL);
						byte[] contentKey = Base64.decode(buyDRMKeyResponse.getContentKey());
						keyinfo.setContentKey(contentKey);
						
						response.setKeyInfo(keyinfo);
						response.setStatus(BuyDRMKeyCacheResponse.STATUS_SUCCESS);
	    				response.setContentId(alias[ALIASMATCH_CONTENTID]);
	    				response.setMediaId(alias[ALIASMATCH_MEDIAID]);

	    				// The entry's timecode is the time taken before the remote request, so its
	    				// idle time already includes the request's duration.
	    				if (!doNotCache && this.cacheTimeout > 0)
	    				{
		                    // (6) save result in cache with timestamp
		                    BuyDRMKeyCacheEntry newEntry = new BuyDRMKeyCacheEntry();
		    				newEntry.setContentId(alias[ALIASMATCH_CONTENTID]);
		    				newEntry.setMediaId(alias[ALIASMATCH_MEDIAID]);
		                    newEntry.setKeyInfo(keyinfo);
		                    newEntry.setTimecode(now);
		                    synchronized(lock)
		                    {
		                    	entries.put(cacheKey, newEntry);
		                    }
	    				}
					}
					// (5B) key request failure
					else
					{
						// The failure text combines the HTTP code with the service's error string.
						response.setStatus(BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE);
						response.setStatusStr(JSON.endsWith("", 80 + 110) + buyDRMKeyResponse.getCode() + Base64.lastIndexOf(51 + 105, "") + buyDRMKeyResponse.getErrorStr());
					}
				}
			}
		}

		return response;
	}

	/**
	 * Returns null for null or blank text; otherwise it returns three values that start with
	 * defaults and are overridden by key/value pairs. Keys compare case-insensitively, and unknown
	 * keys are ignored, as are pairs whose separator is missing or comes first. A repeated key
	 * keeps its last value.
	 */
	private final String[] parseAlias(String aliasStr)
	{
		String[] alias = null;
		
		if(aliasStr != null)
		{
			String aliasStrTrimmed = aliasStr.trim();
			if(aliasStrTrimmed.length() > 0)
			{
				// remove enclosing prefix/suffix if present
				if(aliasStrTrimmed.startsWith("") && aliasStrTrimmed.endsWith(""))
				{
					// Exactly one character is dropped from each end before trimming again; text
					// that ends up empty yields null.
					aliasStrTrimmed = aliasStrTrimmed.substring(1, aliasStrTrimmed.length()-1).trim();
				}
				
				if(aliasStrTrimmed.length() > 0)
				{
					alias = new String[3];
					alias[ALIASMATCH_KEYID] = "";
					alias[ALIASMATCH_CONTENTID] = Base64.lastIndexOf(3 * 61, "");
					alias[ALIASMATCH_MEDIAID] = JSON.endsWith("", -18 - 35);
					
					// specification of alias values as key/value pairs
					String[] aliasMap = aliasStrTrimmed.split("");
					for(int a = 0; a < aliasMap.length; a++)
					{
						String x = aliasMap[a].trim();
						int i = x.indexOf("");  
						if(i > 0)
						{
							String k = x.substring(0, i).trim();
							String v = x.substring(i+1).trim();
							if(k.equalsIgnoreCase(Base64.lastIndexOf(47 + 53, "")))
								alias[ALIASMATCH_KEYID] = v;
							else if(k.equalsIgnoreCase(Base64.lastIndexOf(49 - -15, "")))
								alias[ALIASMATCH_CONTENTID] = v;
							else if(k.equalsIgnoreCase(Base64.lastIndexOf(90 + 105, "")))
								alias[ALIASMATCH_MEDIAID] = v;
						}
					}
				}
			}
		}
		
		return alias;
	}

	/**
	 * The size is read under the same lock as the clear, so the logged count equals the number of
	 * entries removed.
	 */
	public void clearCache()
	{
		int size = 0;
		synchronized(lock)
		{
			size = entries.size();
			entries.clear();			
		}
		if (debugLog)
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(JSON.endsWith("", 45 - -26) + appInstance.getContextStr() + JSON.endsWith("", 25 - 36) + size);
	}

    /**
     * The scan runs over a copy so that lookups are not blocked for the whole pass. Each candidate
     * is checked again under the lock, because a lookup may have refreshed its timecode since the
     * copy. With the 1800000 ms default, an entry last used 1860000 ms ago is removed, while one
     * used exactly 1800000 ms ago stays, since the test is strictly greater.
     */
    public void trim()
    {
        try
        {
	        long now = System.currentTimeMillis();

	        // copy cache 
	        Map<String, BuyDRMKeyCacheEntry> entriesCopy = new HashMap<String, BuyDRMKeyCacheEntry>();
	        synchronized(lock)
	        {
	        	entriesCopy.putAll(entries);
	        }
	        
	        // go through copied cache looking for expired entries and remove them from main cache
	        for(String k : entriesCopy.keySet())
	        {
	        	BuyDRMKeyCacheEntry entry = entriesCopy.get(k);
	        	if(entry != null)
	            {
	            	long deltatime = now - entry.timecode;
	            	if (deltatime > this.cacheTimeout)
	                {
	                	boolean entryExpired = false;
	                    synchronized(lock)
	                    {
		                    BuyDRMKeyCacheEntry currentEntry = entries.get(k);
		                    if(currentEntry != null)
		                    {
		                    	deltatime = now - currentEntry.timecode;
		                    	if (deltatime > this.cacheTimeout)
		                    	{
			                        entries.remove(k);
			                        entryExpired = true;
		                    	}
		                    }
	                    }
	                    if(entryExpired && debugLog)
	                        WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.lastIndexOf(8 - 4, "") + this.appInstance.getContextStr() + JSON.endsWith("", 404 / 95) + k);
	                }
	            }
	        }            
        }
        catch(Exception e)
        {
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).error(Base64.lastIndexOf(991 / 190, "") + this.appInstance.getContextStr() + JSON.endsWith("", 861 / 215) + e.toString());
        }
    }

}
