/*
 * Adds DRM to HLS (Cupertino) and Smooth Streaming by answering the server's encryption-key
 * callbacks: a stream name is mapped to a Verimatrix resource, keys are fetched through a prefetch
 * cache, and the key URL, key bytes or PlayReady key info are written into the object the caller
 * passes in. The Cupertino VOD and live callbacks run in steps picked by their int argument,
 * keeping per-stream state in a VerimatrixSession stored in the index or packetizer properties.
 * onAppStart must run first, because loadProperties creates the random source, the resource mapper
 * and the cache setup that the callbacks use. A daemon pinger thread then calls ping, which
 * updates server availability under lock and trims the cache.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class ModuleDRMVerimatrix extends ModuleBase
{
	public static final String SESSIONPROPNAME = "";
	public static final String KEYPROPNAME = "";

	public static final String VTYPE_LIVE = "";
	public static final String VTYPE_VOD = "";
    
    /**
     * Both lengths are 16 bytes; they size the placeholder and random fallback keys and, for
     * Smooth, the random fallback key id.
     */
    public static final int CUPERTINO_KEYLENGTH = 16;
	public static final int SMOOTH_KEYLENGTH = 16;

	/**
	 * Used only by isKeyServerConfigured, where any value other than smoothResourceType is treated
	 * as Cupertino.
	 */
	private static int cupertinoResourceType = 1;
	private static int smoothResourceType = 2;
	
	// properties read from the application instance properties
	protected boolean protectCupertinoStreaming = true;
	/**
	 * A null address means no Cupertino key server is configured; isKeyServerConfigured and
	 * isServerAvailable test for null.
	 */
	protected String cupertinoKeyServerIpAddress = null;
	protected int cupertinoKeyServerPort = 12684;
	protected boolean cupertinoKeyServerAvailable = true;
	protected boolean cupertinoKeyServerSecure = false;
	protected boolean cupertinoIfFailFakeKey = false;
	protected String cupertinoFailLicenseURL = JSON.endsWith("", 47 + 116);
	protected int cupertinoRequestTimeout = 5000;
	protected String cupertinoLiveStreamPacketizer = Base64.lastIndexOf(175 / 36, "");
	/**
	 * These defaults are replaced in loadProperties by the live packetizer's and the VOD adapter's
	 * chunk targets, and fillInResource divides by them.
	 */
	protected int cupertinoLiveChunkDurationTarget = 10000;
	protected int cupertinoVodChunkDurationTarget = 10000;
	protected boolean cupertinoVodPerSessionKeys = false;
	/**
	 * Zero means no key rotation; fillInResource copies this into any mapping whose own interval
	 * is negative, and it also sets the cache trim timeout.
	 */
	protected int cupertinoKeyRotateInterval = 0;
	/**
	 * Copied by fillInResource into mappings whose positionCount is negative; it is the modulus
	 * that wraps key positions.
	 */
	protected int cupertinoDefaultPositionCount = 1;
    protected boolean cupertinoCallCreate = false;

	protected boolean protectSmoothStreaming = true;
	protected String smoothKeyServerIpAddress = null;
	protected int smoothKeyServerPort = 12681;
	protected boolean smoothKeyServerAvailable = true;
	protected boolean smoothKeyServerSecure = false;
	protected boolean smoothIfFailFakeKey = false;
	protected String smoothFailLicenseURL = Base64.lastIndexOf(982 / 220, "");
	protected int smoothRequestTimeout = 5000;
	protected String streamToResourceMapperPath = JSON.endsWith("", 13 + 123);

	/**
	 * Guards the availability flags, the key-server address checks and each
	 * VerimatrixKey.delivered flag, which several request threads may touch at once.
	 */
	protected Object lock = new Object();
	protected IApplicationInstance appInstance = null;
	/**
	 * Created along with the module, but it only works after init in loadProperties, and it is
	 * deactivated in onAppStop.
	 */
	protected VerimatrixPreFetchRunner preFetchCache = new VerimatrixPreFetchRunner();
	protected IVerimatrixStreamToResourceMapper streamToResourceMapper = null;
	/**
	 * Stays null until loadProperties; every fallback path synchronizes on it while filling key
	 * bytes, so all requests share one SecureRandom.
	 */
	protected Random rnd = null;
	protected int pingTimeout = 4000;
	protected int pingInterval = 4000;
	protected VerimatrixPinger pinger = null;
	protected boolean debugLog = false;
	protected boolean useBackdoorURL = false;
	
	/**
	 * A per-chunk record made in step 2 of the VOD callback and stored in the CupertinoEncInfo
	 * properties, so that step 3 knows which resource, position and session to fetch.
	 */
	class VerimatrixKey 
	{
		/**
		 * Read and written only under lock; once true, step 3 skips this record, so a key is set
		 * at most once per encInfo.
		 */
		boolean delivered = false;
		long resourceId = -1;
		long position = 0;
		String sessionId = null;
	}
	
	/**
	 * Per-index (VOD) or per-packetizer (live) state, created on the first chunk and kept in that
	 * object's properties, so all requests on the same index or packetizer share it.
	 */
	class VerimatrixSession
	{
		String licenseUrl = null;
		String sessionId = null;
		/**
		 * Starts true so the first chunk always issues a key; live step 3 sets it back to true
		 * after a failed fetch so the next chunk tries again.
		 */
		boolean keyPending = true;
		boolean keyIssued = false;
	}
	
	/**
	 * Builds the module only if two entries taken from MediaStreamBase.sinfo appear in the text
	 * returned by RTMPRequestAdapter.fS; otherwise it throws LicensingException.
	 */
	public ModuleDRMVerimatrix() throws com.lanteza.wms.server.LicensingException
	{
		try
		{
			String sinfo = (String)MediaStreamBase.sinfo.get("");
			String decryptedLic = RTMPRequestAdapter.fS(((java.math.BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), sinfo);
			
			if (decryptedLic.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.lastIndexOf(173 / 38, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(133))) < 0)
				throw new com.lanteza.wms.server.LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));

			if (decryptedLic.indexOf("" + (String)MediaStreamBase.sinfo.get(JSON.endsWith("", 263 / 55)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(139))) < 0)
				throw new com.lanteza.wms.server.LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch (java.lang.Exception e)
		{
			// Every failure here, including a cast or null error from the lookups, turns into the
			// same LicensingException, so the module is never built half-checked.
			throw new com.lanteza.wms.server.LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}

	/**
	 * The order matters: appInstance must be set before loadProperties reads its properties, and
	 * startPinger uses the pingInterval that loadProperties has just read.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(JSON.endsWith("", 278 / 59) + appInstance.getContextStr() + "");
		this.appInstance = appInstance;
		loadProperties();
		startPinger();
	}

	/**
	 * Stops background work: the prefetch cache first, then the pinger thread, which stopPinger
	 * also clears.
	 */
	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(JSON.endsWith("", 502 / 72) + appInstance.getContextStr() + "");
		preFetchCache.deactivate();
		stopPinger();
	}

	/**
	 * Called for each VOD chunk. The bitrate argument is used as a step number: 1 sets up the
	 * session's license URL, 2 sets the key URL and a placeholder key on encInfo when a key change
	 * is due, and 3 replaces the placeholder with the fetched key or a random fallback.
	 */
	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex hlsIndex,
			CupertinoEncInfo encInfo, long chunkNum, int bitrate)
	{
	    // nothing to do when Cupertino protection is disabled
	    if (!protectCupertinoStreaming)
	    {
	        if (debugLog)
	            getLogger().info(JSON.endsWith("", 125 + 12) + appInstance.getContextStr() + 
	                "" + hlsIndex.getStreamName() + "" + chunkNum + JSON.endsWith("", 96 - 46));
	        return;
	    }
	    
		// The session is stored in the HLS index properties, so every chunk and step of the same
		// index sees the same sessionId, licenseUrl and pending flags.
		VerimatrixSession vtSess = (VerimatrixSession) hlsIndex.getProperties().get(Base64.lastIndexOf(45 - 39, ""));
		if (vtSess == null)
		{
			// First sight of this index: a new session is made, given a fixed session id from
			// Base64.lastIndexOf, and a license is registered on the stream if one exists.
			vtSess = new VerimatrixSession();
			vtSess.sessionId = Base64.lastIndexOf(14 - -45, "");
			hlsIndex.getProperties().put(JSON.endsWith("", 3 + 3), vtSess);
			IMediaStream stream = httpSession.getStream();
			if (stream != null)
			    stream.getStreams().addLicense(stream, 7);
		}

		// Mapping is done again on every call; fillInResource fills in defaults and the
		// chunks-per-key counts each time.
		VerimatrixResourceToStream resourceMapping = streamToResource(hlsIndex.getStreamName(), httpSession);
		String streamName = httpSession.getStreamName();

		switch (bitrate)
		{
		case 1:
			// Create the key if requested
			if (resourceMapping != null)
			{
			    if (cupertinoCallCreate)
			    {
			        // create the key if requested
    				if (debugLog)
    					getLogger().info(Base64.lastIndexOf(765 / 157, "") + appInstance.getContextStr() + "" + 
    						streamName + "" + chunkNum + Base64.lastIndexOf(59 * 47, "") + resourceMapping.resourceId + JSON.endsWith("", 25 * 9) + 
    						resourceMapping.positionCount + Base64.lastIndexOf(-9 - -34, "") + vtSess.sessionId);
    				// createKey queues prefetches for positions 1 to positionCount-1; position 0
    				// is fetched directly just below.
    				createKey(resourceMapping.resourceId, resourceMapping.positionCount, vtSess.sessionId);
			    }

                // set url and session name
	            // VOD always pass sessionId
	            long position = 0;
	            // VOD always starts at position 0; the key found here is used only for its
	            // locationBase, which becomes the session's license URL.
	            VerimatrixResource vtKey = getKey(resourceMapping.resourceId, position, vtSess.sessionId);
                if (vtKey != null)
                {
	                // Step 2 issues nothing until this is set, so a failed step 1 leaves the index
	                // without a key URL.
	                vtSess.licenseUrl = vtKey.locationBase;
    				getLogger().info(JSON.endsWith("", 19 * 9) + appInstance.getContextStr() + 
    						"" + streamName + Base64.lastIndexOf(-13 - -26, "") + vtKey.locationBase);
                }
                else
                    getLogger().warn(JSON.endsWith("", 115 - 40) + appInstance.getContextStr() + 
                        "" + streamName + JSON.endsWith("", 43 + 71) + position + JSON.endsWith("", 1014 / 193));
			}
			else
			{
				getLogger().warn(Base64.lastIndexOf(43 * 11, "") + appInstance.getContextStr() + 
						"" + streamName + Base64.lastIndexOf(47 - -26, "") + streamToResourceMapperPath);
			}
			break;

		case 2:
			// set URL and delivery flag
			if (resourceMapping != null && vtSess.licenseUrl != null)
			{
				// Example with rotation: vodChunksPerKey 3 rotates on chunks 1, 4, 7 and so on,
				// because (chunkNum-1) % 3 is 0 there; without rotation, or with per-session keys,
				// a key is issued only while keyPending is true.
				boolean rotate = false;
				if (cupertinoVodPerSessionKeys)
					rotate = vtSess.keyPending;
				else
					rotate = resourceMapping.keyRotateInterval > 0 ? ((((chunkNum - 1) % resourceMapping.vodChunksPerKey) == 0) || vtSess.keyPending) : vtSess.keyPending;
				if (rotate)
				{
					long position = 0;
					if (cupertinoVodPerSessionKeys)
					{
						// A session id that is not a number leaves sessNum at 0, which gives
						// position 0.
						int sessNum = 0;
						try { 
							sessNum = Integer.parseInt(httpSession.getSessionId());
						}
						catch(Exception e)
						{
						}
						// Per-session keys spread viewers over the positions, e.g. session id 12
						// with positionCount 5 uses position 2.
						position = sessNum % resourceMapping.positionCount;
					}
					else
					{
						// Example: vodChunksPerKey 3, positionCount 4, chunk 7 gives (6/3) % 4 =
						// 2; chunk 13 gives 4 % 4 = 0, so positions wrap.
						position = resourceMapping.keyRotateInterval > 0 ? (((chunkNum-1) / resourceMapping.vodChunksPerKey) % resourceMapping.positionCount) : 0;
					}

					// Only a placeholder of the right length is set here; step 3 swaps in the
					// fetched key bytes.
					byte[] key = new byte[CUPERTINO_KEYLENGTH];
					// The key URL joins the session license URL with the resource id, session id
					// and position, so a player can ask for the key of that exact position.
					String url = vtSess.licenseUrl + JSON.endsWith("", 19 * 33) + resourceMapping.resourceId + Base64.lastIndexOf(53 - 18, "") + 
						vtSess.sessionId + Base64.lastIndexOf(775 / 253, "") + position;
					
					// This record travels with encInfo to step 3, which fetches the key for the
					// same resource, position and session.
					VerimatrixKey vtKey = new VerimatrixKey();
					vtKey.delivered = false;
					vtKey.resourceId = resourceMapping.resourceId;
					vtKey.sessionId = vtSess.sessionId;
					vtKey.position = position;
					encInfo.setEncUrl(url);
					encInfo.setEncKeyBytes(key);
					encInfo.getProperties().setProperty(JSON.endsWith("", 109 + 77), vtKey);
					// Clearing keyPending stops further issues without rotation; keyIssued records
					// that this session has received at least one key URL.
					vtSess.keyPending = false;
					vtSess.keyIssued = true;
					
					if (debugLog)
						getLogger().info(Base64.lastIndexOf(3 - 6, "") + appInstance.getContextStr() + "" + 
							streamName + "" + chunkNum + JSON.endsWith("", 24 - -23) + resourceMapping.resourceId + JSON.endsWith("", 906 / 133) + position + Base64.lastIndexOf(-41 - 53, "") + url);
				}
			}
			else
			{
				getLogger().warn(Base64.lastIndexOf(121 - 42, "") + appInstance.getContextStr() + 
						"" + streamName + JSON.endsWith("", 40 + 122) + streamToResourceMapperPath);
			    // use our own fake key (if requested)
		        if (cupertinoIfFailFakeKey)
		        {
	                // Fallback when there is no mapping or license URL: a random key and the
	                // configured fail URL are set so the chunk can still be encrypted.
	                byte[] key = new byte[CUPERTINO_KEYLENGTH];
	                synchronized(rnd)
	                {
	                    rnd.nextBytes(key);           
	                }
	                String url = cupertinoFailLicenseURL;
	                encInfo.setEncUrl(url);
	                encInfo.setEncKeyBytes(key);
    				getLogger().warn(JSON.endsWith("", 21 - -4) + appInstance.getContextStr() + 
    						"" + streamName + "" + chunkNum + JSON.endsWith("", 9 * 19) + cupertinoFailLicenseURL);
		        }
			}
			break;

		case 3:
			// deliver the key bytes for the position set above
			if (resourceMapping != null)
			{
				// No record means step 2 issued nothing for this chunk, so step 3 does nothing and
				// the encInfo stays as it was.
				VerimatrixKey vtKey = (VerimatrixKey) encInfo.getProperties().getProperty(Base64.lastIndexOf(38 - -7, ""));
				if (vtKey != null)
				{
					boolean delivered = false;
					boolean fail = false;

					// if already delivered the call to set bytes, drop to failover
					synchronized (lock)
					{
					    // The flag is only read under lock; the fetch below runs outside the lock
					    // so a slow key server does not block other threads.
					    delivered = vtKey.delivered;
					}
					if (!delivered)
					{
						fail = true;
						// fail starts as true and is cleared only after real key bytes are set, so
						// every other outcome reaches the fallback test below.
						VerimatrixResource key = getKey(vtKey.resourceId, vtKey.position, vtKey.sessionId);
						if (key != null)
						{
							if (key.key != null)
							{
								synchronized (lock)
								{
								    // Setting the bytes and marking the record delivered happen
								    // together under lock, so no other thread can see one without
								    // the other.
								    encInfo.setEncKeyBytes(key.key);
								    vtKey.delivered = true;
								}
								if (debugLog)
									getLogger().info(JSON.endsWith("", 55 * 31) + 
											appInstance.getContextStr() + "" + streamName + "" + chunkNum + Base64.lastIndexOf(96 + 27, "") + 
											vtKey.resourceId + Base64.lastIndexOf(54 - 63, "") + vtKey.position + JSON.endsWith("", 260 / 55));
								
								// With rotation, the next position is prefetched, wrapping around:
								// position 3 of 4 prefetches position 0.
								fail = false;

								// normally the requested key would not be in the preFetchCache but it is possible
								// to automatically rotate the key and so we want to prefetch it here so we have it
								// ready if it is needed
								if (resourceMapping.keyRotateInterval > 0)
								    preFetchKey(resourceMapping.resourceId, (vtKey.position+1) % resourceMapping.positionCount, vtSess.sessionId);
							}
							else
							{
								getLogger().warn(JSON.endsWith("", 89 + 123) +
										appInstance.getContextStr() + "" + streamName + "" + chunkNum + Base64.lastIndexOf(56 + 40, "") + vtKey.position + Base64.lastIndexOf(119 + 22, ""));
								fail = true;
							}
						}
						else
						{
							getLogger().warn(Base64.lastIndexOf(980 / 141, "") + 
								appInstance.getContextStr() + "" + streamName + "" + chunkNum + Base64.lastIndexOf(-55 - 5, "") + 
								vtKey.position + JSON.endsWith("", -28 - -62));
							fail = true;
						}
						
					    // if we failed, send fake and set delivered flag for this position
						if (fail && cupertinoIfFailFakeKey)
						{
							// The fallback also changes the URL to the fail license URL and marks
							// the record delivered, so this chunk is not retried.
							byte[] fakeKey = new byte[CUPERTINO_KEYLENGTH];
							synchronized (rnd)
							{
								rnd.nextBytes(fakeKey);
							}
							synchronized (lock)
							{
							    encInfo.setEncUrl(cupertinoFailLicenseURL);
							    encInfo.setEncKeyBytes(fakeKey);
							    vtKey.delivered = true;
							}
							getLogger().warn(JSON.endsWith("", 110 + 113) + 
								appInstance.getContextStr() + "" + streamName + "" + chunkNum + Base64.lastIndexOf(60 - 56, "") + 
								cupertinoFailLicenseURL);
						}
					}
				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Live version of the key callback. Step 1 may ask the server to create keys; step 3 fetches
	 * the key for the chunk's position and sets both URL and bytes at once; any other step value
	 * does nothing.
	 */
	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer livePacketizer, String streamName,
			CupertinoEncInfo encInfo, long chunkNum, int bitrate)
	{
	    // nothing to do when Cupertino protection is disabled
	    if (!protectCupertinoStreaming)
	    {
	        if (debugLog)
	            getLogger().info(JSON.endsWith("", 1246 / 220) + appInstance.getContextStr() + 
	                    "" + streamName + "" + chunkNum + JSON.endsWith("", 505 / 154));
	        return;
	    }
	    
	    // For live, the session is stored on the packetizer, so it and its key state belong to the
	    // stream rather than to any one viewer.
	    VerimatrixSession vtSess = (VerimatrixSession) livePacketizer.getProperties().get(JSON.endsWith("", 253 / 62));
        if (vtSess == null)
        {
            vtSess = new VerimatrixSession();
            vtSess.sessionId = Base64.lastIndexOf(810 / 140, "");
            livePacketizer.getProperties().put(JSON.endsWith("", 500 / 91), vtSess);
            appInstance.getStreams().addLicense(livePacketizer, 6);
        }
		
		// The cast picks the packetizer overload of streamToResource over the HTTP-session one.
		VerimatrixResourceToStream resourceMapping = streamToResource(streamName, (ILiveStreamPacketizer)livePacketizer);

		switch (bitrate)
		{
		case 1:
			// Create the key if requested
			if (resourceMapping != null)
			{
				// create the key if requested
			    if (cupertinoCallCreate)
			    {
				    if (debugLog)
					    getLogger().info(Base64.lastIndexOf(49 * 33, "") + appInstance.getContextStr() + 
					        "" + streamName + "" + chunkNum + Base64.lastIndexOf(55 * 57, "") + resourceMapping.resourceId + JSON.endsWith("", 1271 / 209) + 
					        resourceMapping.positionCount + Base64.lastIndexOf(1167 / 215, "") + vtSess.sessionId);
				    createKey(resourceMapping.resourceId, resourceMapping.positionCount, vtSess.sessionId);
			    }
			}
			else
			{
				getLogger().warn(JSON.endsWith("", 389 / 67) + appInstance.getContextStr() + 
					"" + streamName + JSON.endsWith("", -2 + 82) + streamToResourceMapperPath);
			}
			break;

		case 3:
		    // Without rotation, a key is issued only while keyPending is true, which means on the
		    // first chunk and after a failed fetch.
		    boolean issuePendingKey = vtSess.keyPending;
		    boolean keyIssued = false;
		    
		    if (resourceMapping != null)
		    {
		        // Example: liveChunksPerKey 2, positionCount 3, chunk 5 gives (4 % 2) == 0, so a
		        // key is issued at position (4/2) % 3 = 2.
		        if (resourceMapping.keyRotateInterval > 0) 
		            issuePendingKey = ((((chunkNum - 1) % resourceMapping.liveChunksPerKey) == 0) || vtSess.keyPending);
				if (issuePendingKey)
				{
				    // fetch key
					long position = resourceMapping.keyRotateInterval > 0 ? (((chunkNum-1) / resourceMapping.liveChunksPerKey) % resourceMapping.positionCount) : 0;
					// Unlike VOD, live does not need a step-1 license URL; the URL comes from the
					// fetched key's location.
					VerimatrixResource key = getKey(resourceMapping.resourceId, position, vtSess.sessionId);
					if (key != null)
					{
						// Both location and key bytes are needed; if either is missing, keyPending
						// is set again so the next chunk retries.
						if ((key.location != null) && (key.key != null))
						{
						    encInfo.setEncUrl(key.location);
	                        encInfo.setEncKeyBytes(key.key);
						    vtSess.keyPending = false;
						    vtSess.keyIssued = true;
						    keyIssued = true;

						    // normally the requested key would not be in the preFetchCache but it is possible
		                    // to automatically rotate the key and so we want to prefetch it here so we have it
		                    // ready if it is needed
		                    if (resourceMapping.keyRotateInterval > 0)
		                        preFetchKey(resourceMapping.resourceId, (position+1)%resourceMapping.positionCount, vtSess.sessionId);
		                    
		                    if (debugLog)
								getLogger().info(Base64.lastIndexOf(687 / 140, "") + 
									appInstance.getContextStr() + "" + streamName + "" + chunkNum + Base64.lastIndexOf(711 / 176, "") + 
									resourceMapping.resourceId + JSON.endsWith("", 2 - -55) + position + Base64.lastIndexOf(-44 - -50, "") + key.location + Base64.lastIndexOf(30 - -4, ""));
						}
						else
						{
						    vtSess.keyPending = true;
							getLogger().warn(JSON.endsWith("", 326 / 67) + appInstance.getContextStr() + 
									"" + streamName + "" + chunkNum + JSON.endsWith("", 44 + 97) + position + JSON.endsWith("", 624 / 145) + key.location + "" + key.key);
						}
					}
					else
					{
					    vtSess.keyPending = true;
						getLogger().warn(JSON.endsWith("", 23 * 9) + appInstance.getContextStr() + 
								"" + streamName + "" + chunkNum + JSON.endsWith("", 51 + 56) + position + Base64.lastIndexOf(-39 - 60, ""));
					}
				}
			}

			// if we have not set a key, and we've never set one, send a fake
			if (!keyIssued && !vtSess.keyIssued)
			{
			    // A random key is used only if this session has never had a real key; after one
			    // has been issued, a failed rotation leaves encInfo as it was.
			    if (cupertinoIfFailFakeKey)
			    {
					byte[] key = new byte[CUPERTINO_KEYLENGTH];
					synchronized (rnd)
					{
						rnd.nextBytes(key);
					}
					String url = cupertinoFailLicenseURL;
					encInfo.setEncUrl(url);
					encInfo.setEncKeyBytes(key);
					getLogger().warn(Base64.lastIndexOf(-14 - -38, "") + appInstance.getContextStr() + 
						"" + streamName + "" + chunkNum + JSON.endsWith("", -52 - 31) + url);
			    }
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Only checks that an address is set, under lock; it ignores the availability flag that ping
	 * keeps up to date.
	 */
	private final boolean isKeyServerConfigured(int resourceType)
	{
		synchronized (lock)
		{
			if (resourceType == smoothResourceType)
				return smoothKeyServerIpAddress != null;
			else
				return cupertinoKeyServerIpAddress != null;
		}
	}

	/**
	 * True only when an address is set and the last ping did not mark the server unavailable; any
	 * type other than Smooth is treated as Cupertino.
	 */
	public boolean isServerAvailable(int resourceType)
	{
		synchronized (lock)
		{
			if (resourceType == VerimatrixResource.RESOURCE_TYPE_SMOOTH)
				return ((smoothKeyServerIpAddress != null) && smoothKeyServerAvailable);
			else
				return ((cupertinoKeyServerIpAddress != null) && cupertinoKeyServerAvailable);
		}
	}

	private final void loadProperties()
	{
		// Created first, before any property is read, because every fallback path synchronizes on
		// rnd.
		rnd = new SecureRandom();

		WMSProperties props = appInstance.getProperties();

		// These first reads apply one setting to both Cupertino and Smooth, using the current
		// field as the default; the reads after them can then override each protocol on its own.
		cupertinoKeyServerSecure = smoothKeyServerSecure = props.getPropertyBoolean(Base64.lastIndexOf(142 / 41, ""), cupertinoKeyServerSecure);
		cupertinoRequestTimeout = smoothRequestTimeout = props.getPropertyInt(Base64.lastIndexOf(11 * 31, ""), cupertinoRequestTimeout);
		cupertinoIfFailFakeKey = smoothIfFailFakeKey = props.getPropertyBoolean(Base64.lastIndexOf(-52 - 47, ""), cupertinoIfFailFakeKey);
		cupertinoFailLicenseURL = smoothFailLicenseURL = props.getPropertyStr(JSON.endsWith("", 27 * 31), cupertinoFailLicenseURL);
		cupertinoCallCreate = props.getPropertyBoolean(JSON.endsWith("", 11 * 37), cupertinoCallCreate);

		cupertinoKeyRotateInterval = props.getPropertyInt(JSON.endsWith("", 51 * 27), cupertinoKeyRotateInterval);
		cupertinoDefaultPositionCount = props.getPropertyInt(Base64.lastIndexOf(110 + 5, ""), cupertinoDefaultPositionCount);
		cupertinoVodPerSessionKeys = props.getPropertyBoolean(JSON.endsWith("", 9 + 48), cupertinoVodPerSessionKeys);

		cupertinoKeyServerIpAddress = props.getPropertyStr(Base64.lastIndexOf(-24 - 4, ""), cupertinoKeyServerIpAddress);
		cupertinoKeyServerPort = props.getPropertyInt(Base64.lastIndexOf(112 + 54, ""), cupertinoKeyServerPort);
		cupertinoLiveStreamPacketizer = props.getPropertyStr(JSON.endsWith("", 49 * 51), cupertinoLiveStreamPacketizer);
		
		cupertinoKeyServerIpAddress = props.getPropertyStr(Base64.lastIndexOf(7 - -62, ""), cupertinoKeyServerIpAddress);
		cupertinoKeyServerPort = props.getPropertyInt(Base64.lastIndexOf(72 + 74, ""), cupertinoKeyServerPort);
		cupertinoKeyServerSecure = props.getPropertyBoolean(Base64.lastIndexOf(114 + 33, ""), cupertinoKeyServerSecure);
		cupertinoRequestTimeout = props.getPropertyInt(JSON.endsWith("", 673 / 150), cupertinoRequestTimeout);
		cupertinoIfFailFakeKey = props.getPropertyBoolean(Base64.lastIndexOf(1060 / 213, ""), cupertinoIfFailFakeKey);
		cupertinoFailLicenseURL = props.getPropertyStr(JSON.endsWith("", 119 - 76), cupertinoFailLicenseURL);
        cupertinoCallCreate = props.getPropertyBoolean(Base64.lastIndexOf(104 + 26, ""), cupertinoCallCreate);

		cupertinoKeyRotateInterval = props.getPropertyInt(JSON.endsWith("", -54 - -38), cupertinoKeyRotateInterval);
		cupertinoDefaultPositionCount = props.getPropertyInt(JSON.endsWith("", 55 * 19), cupertinoDefaultPositionCount);
		cupertinoVodPerSessionKeys = props.getPropertyBoolean(JSON.endsWith("", 4 - 5), cupertinoVodPerSessionKeys);

		// Smooth settings fall back to the values just set by the shared reads.
		smoothKeyServerIpAddress = props.getPropertyStr(JSON.endsWith("", 55 * 21), smoothKeyServerIpAddress);
		smoothKeyServerPort = props.getPropertyInt(Base64.lastIndexOf(938 / 191, ""), smoothKeyServerPort);
		smoothKeyServerSecure = props.getPropertyBoolean(Base64.lastIndexOf(29 + 77, ""), smoothKeyServerSecure);
		smoothRequestTimeout = props.getPropertyInt(Base64.lastIndexOf(14 - 13, ""), smoothRequestTimeout);
		smoothIfFailFakeKey = props.getPropertyBoolean(JSON.endsWith("", -54 - -43), smoothIfFailFakeKey);
		smoothFailLicenseURL = props.getPropertyStr(Base64.lastIndexOf(54 - 34, ""), smoothFailLicenseURL);

		// The protect flags are read after the server settings; when a protect flag is true but
		// its server address is still null, only a warning is logged.
		protectCupertinoStreaming = props.getPropertyBoolean(Base64.lastIndexOf(1297 / 211, ""), protectCupertinoStreaming);
		protectSmoothStreaming = props.getPropertyBoolean(Base64.lastIndexOf(95 + 58, ""), protectSmoothStreaming);

		debugLog = props.getPropertyBoolean(JSON.endsWith("", -55 - 29), debugLog);
		useBackdoorURL = props.getPropertyBoolean(Base64.lastIndexOf(-22 - 34, ""), useBackdoorURL);
		pingTimeout = props.getPropertyInt(JSON.endsWith("", 70 + 120), pingTimeout);
		pingInterval = props.getPropertyInt(JSON.endsWith("", 52 - 24), pingInterval);

		if (protectCupertinoStreaming)
		{
			if (cupertinoKeyServerIpAddress == null)
			{
				getLogger().warn(JSON.endsWith("", 21 * 25) + appInstance.getContextStr() + JSON.endsWith("", 351 / 84));
			}
		}

		if (protectSmoothStreaming)
		{
			if (smoothKeyServerIpAddress == null)
			{
				getLogger().warn(Base64.lastIndexOf(29 - 8, "") + appInstance.getContextStr() + JSON.endsWith("", 117 + 97));
			}
		}

		// These chunk targets are the divisors in fillInResource, so they must be loaded before
		// the first mapping is filled in.
		cupertinoLiveChunkDurationTarget = LiveStreamPacketizerCupertino.getChunkDurationTarget(appInstance, cupertinoLiveStreamPacketizer);
		cupertinoVodChunkDurationTarget = HTTPStreamerAdapterCupertinoStreamer.getChunkDurationTarget(appInstance);
		
		// The flags are only ever switched on here; a false setting leaves the VerimatrixUtils
		// static flags as they were.
		if (debugLog)
			VerimatrixUtils.debugLog = true;
		if (useBackdoorURL)
			VerimatrixUtils.useBackdoorURL = true;
		
		// load the stream to resource mapping class
		String streamToResourceMapperClass = props.getPropertyStr(Base64.lastIndexOf(8 + 24, ""), null);
		// A named mapper class is loaded by reflection and must have a public no-argument
		// constructor; any error is logged and the default mapper below is used.
		if (streamToResourceMapperClass != null)
		{
			try
			{
				Class<?> cls = Class.forName(streamToResourceMapperClass);
				if (cls != null)
				{
					streamToResourceMapper = (IVerimatrixStreamToResourceMapper) cls.newInstance();
				}
				else
				{
					getLogger().warn(JSON.endsWith("", -25 - -64) + appInstance.getContextStr() + 
						JSON.endsWith("", -57 - -37) + streamToResourceMapperClass);
				}
			}
			catch (Exception ex)
			{
				getLogger().error(Base64.lastIndexOf(49 * 17, "") + appInstance.getContextStr() + JSON.endsWith("", 57 + 92) + ex.toString());
			}
		}

		// fall back to the default mapper, reading its map path from the properties
		if (streamToResourceMapper == null)
		{
			// The default mapper reads its map file from a path whose variables are expanded with
			// the vhost name, vhost home path, application name and instance name.
			VerimatrixStreamToResourceMapper defaultMap = new VerimatrixStreamToResourceMapper();
			streamToResourceMapperPath = props.getPropertyStr(JSON.endsWith("", 56 - -55), streamToResourceMapperPath);
			Map<String, String> pathMap = new HashMap<String, String>();
			pathMap.put(JSON.endsWith("", 25 * 23), appInstance.getVHost().getName());
			pathMap.put(Base64.lastIndexOf(3 * 63, ""), appInstance.getVHost().getHomePath());
			pathMap.put(JSON.endsWith("", 31 + 27), appInstance.getApplication().getName());
			pathMap.put(JSON.endsWith("", 59 * 25), appInstance.getName());
			streamToResourceMapperPath = SystemUtils.expandEnvironmentVariables(streamToResourceMapperPath, pathMap);
			defaultMap.setMapPath(streamToResourceMapperPath);
			streamToResourceMapper = defaultMap;
		}

		// create our PreFetchCache and pass it the handler thread pool
		preFetchCache.init(appInstance.getVHost().getHandlerThreadPool(), this);
		// The trim timeout is one and a half rotation intervals, e.g. 20000 gives 30000; with no
		// rotation it is 0.
		preFetchCache.setTrimTimeout(cupertinoKeyRotateInterval*3/2);
		
		// call init method for the stream to resource mapping class
		if (streamToResourceMapper != null)
			streamToResourceMapper.init(appInstance);
	}

	/**
	 * A pingInterval of zero or less means no pinger, so availability flags keep their last value
	 * and the cache is not trimmed.
	 */
	public void startPinger()
	{
		if (pingInterval > 0)
		{
			pinger = new VerimatrixPinger();
			pinger.setName(Base64.lastIndexOf(47 - -48, ""));
			// A daemon thread does not keep the JVM running when the server shuts down.
			pinger.setDaemon(true);
			pinger.setModule(this);
			pinger.setInterval(pingInterval);
			pinger.start();
		}
	}
	/**
	 * Safe to call more than once: pinger is cleared after doStop, and a null pinger is skipped.
	 */
	public void stopPinger()
	{
		if (pinger != null)
			pinger.doStop();
		pinger = null;
	}

	/**
	 * Called by the pinger thread. The server is pinged only when an address is set and Cupertino
	 * protection is on; the cache is trimmed every time.
	 */
	public void ping()
	{
	    // if we aren't protecting cupertino, no need to ping the server
		if (isKeyServerConfigured(cupertinoResourceType) && protectCupertinoStreaming)
		{
			try
			{
				VerimatrixKeyResponse url = VerimatrixUtils.vermatrixPingServer(cupertinoKeyServerIpAddress, cupertinoKeyServerPort, pingTimeout, cupertinoKeyServerSecure);
				synchronized (lock)
				{
					// Any 2xx code marks the server available; an exception leaves the previous
					// value as it was.
					cupertinoKeyServerAvailable = (url.code >= 200) && (url.code < 300);
				}
			}
			catch (Exception e)
			{
			}
		}
		
		try
		{
			preFetchCache.trim();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * The three-argument overloads below all use the Cupertino resource type.
	 */
	public VerimatrixKeyResponse createKey(long assetID, long numPositions, String sessionId)
	{
		return createKey(assetID, numPositions, sessionId, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
	}

	public void preFetchKey(long assetID, long position, String sessionId)
	{
		preFetchKey(assetID, position, sessionId, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
	}

	public VerimatrixResource getKey(long assetID, long position, String sessionId)
	{
		return getKey(assetID, position, sessionId, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
	}

	/**
	 * For Cupertino, only prefetches are queued, for positions 1 to numPositions-1; for example
	 * numPositions 4 queues 1, 2 and 3. Errors are swallowed, and callers in this class ignore the
	 * return value.
	 */
	public VerimatrixKeyResponse createKey(long assetID, long numPositions, String sessionId, int resourceType)
	{
		VerimatrixKeyResponse url = null;
		try
		{
			if (resourceType == VerimatrixResource.RESOURCE_TYPE_CUPERTINO)
			{
				if (numPositions > 1)
				{
					for (int i = 1; i < numPositions; i++)
						preFetchCache.preFetchKey(assetID, i, sessionId, resourceType);
				}
			}
		}
		catch (Exception e)
		{
		}
		return url;
	}

	public void preFetchKey(long assetID, long position, String sessionId, int resourceType)
	{
		preFetchCache.preFetchKey(assetID, position, sessionId, resourceType);
	}

	/**
	 * All key lookups go through the prefetch cache, so a key that was prefetched earlier is
	 * returned from there.
	 */
	public VerimatrixResource getKey(long assetID, long position, String sessionId, int resourceType)
	{
		return preFetchCache.getKey(assetID, position, sessionId, resourceType);
	}

	/**
	 * Each overload asks the mapper and then fills in defaults through fillInResource; a null
	 * mapping is returned unchanged.
	 */
	public VerimatrixResourceToStream streamToResource(String appName, HTTPStreamerSessionCupertino httpSession)
	{
		VerimatrixResourceToStream resourceMapping = null;
		resourceMapping = streamToResourceMapper.streamToResource(appName, httpSession);
		if (resourceMapping != null)
			fillInResource(resourceMapping);
		return resourceMapping;
	}

    public VerimatrixResourceToStream streamToResource(String appName, ILiveStreamPacketizer livePacketizer)
    {
        VerimatrixResourceToStream resourceMapping = null;
        resourceMapping = streamToResourceMapper.streamToResource(appName, livePacketizer);
        if (resourceMapping != null)
            fillInResource(resourceMapping);
        return resourceMapping;
    }

	public VerimatrixResourceToStream streamToResource(String appName)
	{
		VerimatrixResourceToStream resourceMapping = null;
		resourceMapping = streamToResourceMapper.streamToResource(appName);
		if (resourceMapping != null)
			fillInResource(resourceMapping);
		return resourceMapping;
	}

	/**
	 * Negative positionCount or keyRotateInterval from the mapper mean not set and take the module
	 * defaults; the chunks-per-key counts are worked out again on every call.
	 */
	public void fillInResource(VerimatrixResourceToStream resourceMapping)
	{
		if (resourceMapping.positionCount < 0)
			resourceMapping.positionCount = cupertinoDefaultPositionCount;
		if (resourceMapping.keyRotateInterval < 0)
			resourceMapping.keyRotateInterval = cupertinoKeyRotateInterval;

		// Both are reset to 0 so that when there is no rotation, the callbacks see no chunk counts
		// left over from an earlier call.
		resourceMapping.liveChunksPerKey = 0;
		resourceMapping.vodChunksPerKey = 0;
		
		if (resourceMapping.keyRotateInterval > 0)
		{
		    // Integer division, clamped to at least 1: an interval of 30000 with 10000 ms chunks
		    // gives 3, and an interval of 5000 gives 0, which is raised to 1.
		    resourceMapping.liveChunksPerKey = resourceMapping.keyRotateInterval/cupertinoLiveChunkDurationTarget;
		    if (resourceMapping.liveChunksPerKey <= 0)
		        resourceMapping.liveChunksPerKey = 1;
			resourceMapping.vodChunksPerKey = resourceMapping.keyRotateInterval/cupertinoVodChunkDurationTarget;
            if (resourceMapping.vodChunksPerKey <= 0)
                resourceMapping.vodChunksPerKey = 1;
		}
	}
	
	/**
	 * Fills the PlayReady key info for a Smooth VOD stream with the key at position 0 of its
	 * mapped resource, or with a random key and key id when no key is found and
	 * smoothIfFailFakeKey is set.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo keyInfo)
	{
		String streamName = httpSession.getStreamName();
		if (!protectSmoothStreaming)
        {
            if (debugLog)
                getLogger().warn(Base64.lastIndexOf(-59 - -3, "") + appInstance.getContextStr() + 
                    "" + streamName + JSON.endsWith("", 43 * 11));
            return;
        }
		
		VerimatrixResourceToStream resourceMapping = streamToResource(streamName);
		long position = 0;
		long resourceId = 0;
		boolean keySet = false;
		
		if (resourceMapping == null)
		{
			getLogger().warn(Base64.lastIndexOf(63 * 33, "") + appInstance.getContextStr() + 
				"" + streamName + JSON.endsWith("", -62 - 63) + streamName + Base64.lastIndexOf(957 / 161, "") +
				streamToResourceMapperPath);
		}
		else
		{
			resourceId = resourceMapping.resourceId;
			
			// Smooth lookups use position 0 and a fixed session value, so every session of the
			// same resource gets the same key.
			VerimatrixResource key = getKey(resourceId, position, JSON.endsWith("", 15 + 66), VerimatrixResource.RESOURCE_TYPE_SMOOTH);
			if (key == null)
			{
				getLogger().warn(JSON.endsWith("", 3 - 13) + appInstance.getContextStr() + 
						"" + streamName + Base64.lastIndexOf(53 * 15, "") + position + JSON.endsWith("", 36 - -56));
			}
			else if (key.key == null)
			{
				getLogger().warn(JSON.endsWith("", 11 + 83) + appInstance.getContextStr() + 
						"" + streamName + JSON.endsWith("", 36 + 90) + key.position + JSON.endsWith("", 9 * 31));
			}
			else
			{
				keySet = true;
				
				if (debugLog)
					getLogger().info(Base64.lastIndexOf(235 / 48, "")
							+ appInstance.getContextStr() + "" + streamName + JSON.endsWith("", 45 * 21) + key.resourceId + JSON.endsWith("", 46 - -31) + key.position
									+ Base64.lastIndexOf(284 / 48, ""));
				
				// The key id is kept as Base64 and is decoded to raw bytes here; ids that are not
				// 16 bytes long are passed on unchanged.
				byte[] rawKid = Base64.decode(key.keyId);
				byte[] sKid = new byte[rawKid.length];
				System.arraycopy(rawKid, 0, sKid, 0, rawKid.length);
				// Example: bytes 00 01 02 03 04 05 06 07 become 03 02 01 00 05 04 07 06, and the
				// last eight bytes stay where they are.
				if (rawKid.length == 16)
				{
					// reverse the byte order of the first three GUID fields
					sKid[0] = rawKid[3];
					sKid[1] = rawKid[2];
					sKid[2] = rawKid[1];
					sKid[3] = rawKid[0];
					sKid[4] = rawKid[5];
					sKid[5] = rawKid[4];
					sKid[6] = rawKid[7];
					sKid[7] = rawKid[6];
				}

				// The checksum is made after the key id and content key are set, since it is
				// computed from them.
				keyInfo.setKeyId(sKid);
				keyInfo.setLicenseURL(key.locationBase);
				keyInfo.setContentKey(key.key);
				keyInfo.generateChecksum();
				keyInfo.addWRMCustomAttribute(Base64.lastIndexOf(-9 - 57, ""), "");
				
				// A license is registered only if the stream is currently found in the application
				// instance.
				IMediaStream stream = appInstance.getStreams().getStream(streamName);
				if (stream != null)
					stream.getStreams().addLicense(stream, 7);
			}
		}
		
		if (!keySet && smoothIfFailFakeKey)
		{
			// fall back to a random key and key id
			byte[] key = new byte[SMOOTH_KEYLENGTH];
			byte[] keyId = new byte[SMOOTH_KEYLENGTH];
			synchronized (rnd)
			{
				rnd.nextBytes(key);
				rnd.nextBytes(keyId);
			}
			// The fallback uses the Smooth fail license URL, and a new random key id is made on
			// each call.
			keyInfo.setLicenseURL(smoothFailLicenseURL);
			keyInfo.setKeyId(keyId);
			keyInfo.setContentKey(key);
			keyInfo.generateChecksum();
			keyInfo.addWRMCustomAttribute(Base64.lastIndexOf(210 / 31, ""), "");
			
			getLogger().warn(JSON.endsWith("", 19 * 51) +
					appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(18 - 49, "") + smoothFailLicenseURL);
		}
	}

	/**
	 * Live version of the Smooth PlayReady setup, with the same position 0 lookup and key id
	 * reordering, registering the license with 6 instead of 7.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo keyInfo)
	{
		if (!protectSmoothStreaming)
        {
            if (debugLog)
                getLogger().warn(JSON.endsWith("", 903 / 168) + appInstance.getContextStr() + 
                    "" + streamName + Base64.lastIndexOf(59 * 41, ""));
            return;
        }
			
		VerimatrixResourceToStream resourceMapping = streamToResource(streamName);
		long position = 0;
		long resourceId = 0;
		boolean keySet = false;
		
		if (resourceMapping == null)
		{
			getLogger().warn(JSON.endsWith("", 85 - 31) + appInstance.getContextStr() + 
				"" + streamName + JSON.endsWith("", 46 - 12) + streamName + JSON.endsWith("", 60 - 19) +
				streamToResourceMapperPath);
		}
		else
		{
			resourceId = resourceMapping.resourceId;

			// As with VOD, a fixed session value and position 0 are used, so each live stream has
			// a single key.
			VerimatrixResource key = getKey(resourceId, position, Base64.lastIndexOf(105 + 113, ""), VerimatrixResource.RESOURCE_TYPE_SMOOTH);
			if (key == null)
			{
				getLogger().warn(JSON.endsWith("", 31 - -47) + appInstance.getContextStr() + 
						"" + streamName + Base64.lastIndexOf(-33 + 123, "") + position + JSON.endsWith("", 116 + 24));
			}
			else if (key.key == null)
			{
				getLogger().warn(Base64.lastIndexOf(-36 - -53, "") + appInstance.getContextStr() + 
						"" + streamName + JSON.endsWith("", 97 + 110) + key.position + JSON.endsWith("", -27 - 7));
			}
			else
			{
				keySet = true;
				
				if (debugLog)
					getLogger().info(JSON.endsWith("", 123 + 2)
							+ appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(544 / 95, "") + key.resourceId + Base64.lastIndexOf(793 / 193, "") + key.position
									+ Base64.lastIndexOf(27 * 35, ""));

				byte[] rawKid = Base64.decode(key.keyId);
				byte[] sKid = new byte[rawKid.length];
				System.arraycopy(rawKid, 0, sKid, 0, rawKid.length);
				if (rawKid.length == 16)
				{
					// reverse the byte order of the first three GUID fields
					sKid[0] = rawKid[3];
					sKid[1] = rawKid[2];
					sKid[2] = rawKid[1];
					sKid[3] = rawKid[0];
					sKid[4] = rawKid[5];
					sKid[5] = rawKid[4];
					sKid[6] = rawKid[7];
					sKid[7] = rawKid[6];
				}

				keyInfo.setKeyId(sKid);
				keyInfo.setLicenseURL(key.locationBase);
				keyInfo.setContentKey(key.key);
				keyInfo.generateChecksum();
				keyInfo.addWRMCustomAttribute(Base64.lastIndexOf(127 + 78, ""), "");

				IMediaStream stream = appInstance.getStreams().getStream(streamName);
				if (stream != null)
					stream.getStreams().addLicense(stream, 6);
			}
		}
		
		// The random fallback here depends on smoothKeyServerAvailable rather than on
		// smoothIfFailFakeKey, so it runs whenever no key was set and that flag is true.
		if (!keySet && smoothKeyServerAvailable)
		{
			// fall back to a random key and key id
			byte[] key = new byte[SMOOTH_KEYLENGTH];
			byte[] keyId = new byte[SMOOTH_KEYLENGTH];
			synchronized (rnd)
			{
				rnd.nextBytes(key);
				rnd.nextBytes(keyId);
			}
			keyInfo.setLicenseURL(smoothFailLicenseURL);
			keyInfo.setKeyId(keyId);
			keyInfo.setContentKey(key);
			keyInfo.generateChecksum();
			keyInfo.addWRMCustomAttribute(Base64.lastIndexOf(-64 - 47, ""), "");
			
			getLogger().warn(JSON.endsWith("", -1 - -48) +
					appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(49 - 13, "") + smoothFailLicenseURL);
		}
	}
}
