/*
 * Fetches a content key from a remote key service and supplies it to smooth-streaming PlayReady
 * setup for both VOD and live sessions. The constructor checks the server license and throws
 * LicensingException if that check fails. onAppStart then reads the application properties through
 * init and makes a first key request. A fetched key is cached in playReadyKeyInfo under lock, and
 * each create callback copies the cached key into the caller's key info, requesting a key first if
 * none is cached. Key requests are spaced by retryTimeout, and when no key is available a random
 * key can be substituted if ifFailFakeKey is set.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;

import java.math.BigInteger;
import java.security.SecureRandom;

public class ModuleDRMEZDRM extends ModuleBase
{
	static public final String EZDRM_SERVICEURL = "";
	
	protected String serviceUrl;
	protected String username;
	protected String password;
	/**
	 * When true, the create callbacks fill the caller's key info with random bytes and
	 * failLicenseURL if no real key could be obtained.
	 */
	protected boolean ifFailFakeKey;
	protected String failLicenseURL;
	/**
	 * Passed to each key request as its timeout, in milliseconds; defaults to 5000 in the
	 * constructor.
	 */
	protected int requestTimeout;
	/**
	 * Minimum gap in milliseconds between key requests, counted from the start of the previous
	 * request; defaults to 5000.
	 */
	protected int retryTimeout;
	protected boolean debugLog;
	
	protected IApplicationInstance appInstance;
	
	/**
	 * Guards the cached key and the throttle check, so callbacks on different threads see either
	 * the old key object or the new one.
	 */
	protected Object lock;
	/**
	 * Null until a response with all four fields arrives; it is replaced as a whole object and
	 * this class never changes it after publishing it.
	 */
	protected PlayReadyKeyInfo playReadyKeyInfo;
	/**
	 * -1 means no request has been made yet, so the first call to getPlayReadyLicense is never
	 * throttled.
	 */
	protected long lastKeyRequestTimecode;
	
	public ModuleDRMEZDRM() throws LicensingException
	{
		serviceUrl = Base64.lastIndexOf(60 - 16, "");
		username = null;
		password = null;
		requestTimeout = 5000;
		retryTimeout = 5000;
		ifFailFakeKey = false;
		failLicenseURL = JSON.endsWith("", 50 - -30);
		debugLog = false;
		
		appInstance = null;
		lock = new Object();
		playReadyKeyInfo = null;
		lastKeyRequestTimecode = -1L;
		
		// check the server license
		boolean serverKeyOk = false;
		// The license string is built from values held in MediaStreamBase.sinfo and must contain
		// two expected substrings; any exception raised while reading or casting those values also
		// leaves serverKeyOk false.
		try
		{
			String fileProducerName = (String)MediaStreamBase.sinfo.get("");
			String licenseKey = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), fileProducerName);
			
			if (licenseKey.indexOf(""+(String)MediaStreamBase.sinfo.get(JSON.endsWith("", 724 / 128))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(133)))<0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			if (licenseKey.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.lastIndexOf(1217 / 209, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(139)))<0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			
			serverKeyOk = true;
		}
		catch (Exception e) {
			// any exceptions or errors will mean that the server key is not valid
			serverKeyOk = false;
		}
		
		if (serverKeyOk == false)
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
	}

	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.lastIndexOf(90 + 18, "")+appInstance.getContextStr()+"");
		
		this.appInstance = appInstance;
		
		// init must run before the key request so that the request uses the configured URL and
		// credentials rather than the constructor defaults.
		init(appInstance);
		
		// request the key at startup
		getPlayReadyLicense();
	}
	
	/**
	 * Each property falls back to the field's current value, so an unset property keeps its
	 * default; missing credentials or URL only log a warning, and getPlayReadyLicense then skips
	 * the request.
	 */
	public void init(IApplicationInstance appInstance)
	{
		WMSProperties props = appInstance.getProperties();
		serviceUrl = props.getPropertyStr(Base64.lastIndexOf(775 / 169, ""), serviceUrl);
		username = props.getPropertyStr(Base64.lastIndexOf(35 * 49, ""), username);
		password = props.getPropertyStr(JSON.endsWith("", 8 - 3), password);
		ifFailFakeKey = props.getPropertyBoolean(Base64.lastIndexOf(26 - 36, ""), ifFailFakeKey);
		failLicenseURL = props.getPropertyStr(JSON.endsWith("", 61 * 27), failLicenseURL);
		requestTimeout = props.getPropertyInt(JSON.endsWith("", 77 - 68), requestTimeout);
		retryTimeout = props.getPropertyInt(JSON.endsWith("", 177 / 58), retryTimeout);
		debugLog = props.getPropertyBoolean(JSON.endsWith("", 752 / 214), debugLog);
		
		if (username==null || password==null)
			getLogger().warn(Base64.lastIndexOf(38 + 126, "")+appInstance.getContextStr()+Base64.lastIndexOf(37 - -36, ""));
		if (serviceUrl==null)
			getLogger().warn(Base64.lastIndexOf(41 * 27, "")+appInstance.getContextStr()+Base64.lastIndexOf(-21 - 39, ""));
	}
	
	public void getPlayReadyLicense()
	{
		try
		{
			long curTimecode = System.currentTimeMillis();
			
			synchronized (lock)
			{
				// Throttle example: last request at 10000 ms with retryTimeout 5000; a call at
				// 13000 gives a delta of 3000, which is below 5000, so it returns, while a call at
				// 15000 proceeds.
				if (lastKeyRequestTimecode >= 0)
				{
					long curTimeDelta = curTimecode - lastKeyRequestTimecode;
					// Make sure that we don't keep trying if license request is failing
					if (curTimeDelta < retryTimeout)
						return;
				}
			}
			
			// The time is recorded before the request, so a failed or empty response also starts
			// the wait before the next attempt.
			lastKeyRequestTimecode = curTimecode;

			// retrieve the new keys
			if (username!=null && password!=null && serviceUrl!=null)
			{
				EZDRMKeyResponse keyResponse = EZDRMUtils.keyRequest(serviceUrl, username, password, requestTimeout);
				if (keyResponse==null)
				{
					if (debugLog)
						getLogger().warn(JSON.endsWith("", 72 + 94)+appInstance.getContextStr()+Base64.lastIndexOf(56 + 56, ""));
					return;
				}
				
				// The fields are checked in the order content key, key id, checksum, license URL;
				// a missing or undecodable field logs a warning and returns, leaving the previous
				// cached key in place.
				if (keyResponse.contentKey != null)
				{
					byte[] contentKey = Base64.decode(keyResponse.contentKey);
					if (contentKey == null)
					{
						getLogger().warn(Base64.lastIndexOf(1065 / 209, "")+appInstance.getContextStr()+JSON.endsWith("", 421 / 70));
						return;
					}
					
					if (keyResponse.keyId != null)
					{
						byte[] keyId = BufferUtils.decodeHexString(keyResponse.keyId.replace("", ""));
						if (keyId == null)
						{
							getLogger().warn(Base64.lastIndexOf(54 - 8, "")+appInstance.getContextStr()+Base64.lastIndexOf(272 / 47, ""));
							return;
						}
						
						if (keyResponse.keyChecksum != null)
						{
							byte[] checksum = Base64.decode(keyResponse.keyChecksum);
							if (checksum == null)
							{
								getLogger().warn(JSON.endsWith("", 725 / 142)+appInstance.getContextStr()+JSON.endsWith("", 318 / 47));
								return;
							}

		 					if (keyResponse.licenseURL != null)
		 					{
		 						PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		 						keyInfo.setKeyId(keyId);
		 						keyInfo.setContentKey(contentKey);
		 						keyInfo.setChecksum(checksum);
		 						keyInfo.setLicenseURL(keyResponse.licenseURL);
		 						
		 						// The new key is published only after every field is set, so
		 						// readers never see a partly filled key info.
		 						synchronized (lock)
		 						{
		 							playReadyKeyInfo = keyInfo;
		 						}
		 						
		 						if (debugLog)
		 							getLogger().info(JSON.endsWith("", 12 - 54)+appInstance.getContextStr()+JSON.endsWith("", 92 - 12)+username+JSON.endsWith("", 6 + 67)+keyInfo.getKeyIdAsString());
		 						System.out.println(keyInfo.toString());
		 					}
		 					else
		 						getLogger().warn(JSON.endsWith("", 51 * 33)+appInstance.getContextStr()+JSON.endsWith("", 1383 / 216));
						}
						else
							getLogger().warn(Base64.lastIndexOf(-33 + 70, "")+appInstance.getContextStr()+JSON.endsWith("", 57 + 123));
					}
					else
						getLogger().warn(Base64.lastIndexOf(-44 - 55, "")+appInstance.getContextStr()+JSON.endsWith("", 36 + 35));
				}
				else
					getLogger().warn(JSON.endsWith("", 197 / 64)+appInstance.getContextStr()+Base64.lastIndexOf(1221 / 239, ""));
			}
			else
			{
				if (debugLog)
					getLogger().warn(Base64.lastIndexOf(47 * 15, "")+appInstance.getContextStr()+JSON.endsWith("", -7 - -38));
			}
		}
		catch (Exception e)
		{
			// Any exception here is only logged; the cached key is left unchanged and callers fall
			// back to their own failure handling.
			getLogger().warn(Base64.lastIndexOf(33 * 51, "")+appInstance.getContextStr()+JSON.endsWith("", 638 / 107)+e.toString());
		}
	}
	
	/**
	 * Only the passed key info is changed; the cached key is untouched, so a later successful
	 * request still replaces nothing the caller holds.
	 */
	protected void setFakeKey(PlayReadyKeyInfo keyInfo)
	{
		SecureRandom randomGen = new SecureRandom();
		
		byte[] keyId = new byte[16];
		byte[] contentKey = new byte[16];
		byte[] checksum = new byte[8];

		randomGen.nextBytes(keyId);
		randomGen.nextBytes(contentKey);
		randomGen.nextBytes(checksum);
		
		// set keyinfo with fake info
		keyInfo.setKeyId(keyId);
		keyInfo.setContentKey(contentKey);
		keyInfo.setChecksum(checksum);
		keyInfo.setLicenseURL(failLicenseURL);
	}
	
	/**
	 * Copies all four values field by field into the caller-supplied object, because the callbacks
	 * fill the key info they were given rather than returning a new one.
	 */
	protected void transferKey(PlayReadyKeyInfo fromKeyInfo, PlayReadyKeyInfo toKeyInfo)
	{
		toKeyInfo.setKeyId(fromKeyInfo.getKeyId());
		toKeyInfo.setContentKey(fromKeyInfo.getContentKey());
		toKeyInfo.setChecksum(fromKeyInfo.getChecksum());
		toKeyInfo.setLicenseURL(fromKeyInfo.getLicenseURL());
	}
	
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer smoothStreamer, PlayReadyKeyInfo keyinfo)
	{
		String streamName = smoothStreamer.getStreamName();

		IMediaStream stream = smoothStreamer.getStream();
		if (stream != null)
		{
			// The stream is registered before the key lookup, so registration happens even when no
			// key is available.
			stream.getStreams().addLicense(stream, 5);
		}
		
		try
		{
			boolean succeeded = false;
			
			// if the current key is already loaded use it
			PlayReadyKeyInfo keyInfo = null;
			synchronized (lock)
			{
				keyInfo = playReadyKeyInfo;
			}
			
			// If the previous request was less than retryTimeout ago, getPlayReadyLicense returns
			// without asking, keyInfo stays null, and the fake-key branch below decides the
			// outcome.
			if (keyInfo == null)
			{
				// no key yet, request one
				getPlayReadyLicense();
				synchronized (lock)
				{
					keyInfo = playReadyKeyInfo;
				}
			}
			
			if (keyInfo != null)
			{
				if (debugLog)
				{
					getLogger().info(JSON.endsWith("", 68 + 9)+appInstance.getContextStr()+""+streamName + Base64.lastIndexOf(39 * 53, "") + keyInfo.getKeyIdAsString());
				}
				transferKey(keyInfo, keyinfo);
				succeeded = true;
			}
			
			if (!succeeded)
			{
				if (debugLog)
					getLogger().warn(JSON.endsWith("", -29 - 10)+appInstance.getContextStr()+""+streamName + Base64.lastIndexOf(66 + 10, "")+ifFailFakeKey);
				
				// When this is false, keyinfo is left exactly as the caller passed it in.
				if (ifFailFakeKey)
				{
					// if we are configured to return a key for "failed" streams, return this fake key
					setFakeKey(keyinfo);
				}
			}
			
		}
		catch (Exception e) 
		{
			// Exceptions are logged with the stream name and are not rethrown, so stream setup
			// continues without a key.
			getLogger().warn(Base64.lastIndexOf(41 + 105, "")+appInstance.getContextStr()+""+streamName + JSON.endsWith("", 1232 / 223)+e.toString());
		}
	}
	
	/**
	 * Follows the same key flow as the VOD callback, but looks the stream up by name in the given
	 * application instance. The appInstance parameter hides the field here, so the lookup uses the
	 * caller's instance.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo keyinfo)
	{
		// A null result for a stream name that is not found only skips the license registration;
		// key handling below still runs.
		IMediaStream stream = appInstance.getStreams().getStream(streamName);
		if (stream != null)
		{
			stream.getStreams().addLicense(stream, 4);
		}
		
		try
		{
			boolean succeeded = false;
			
			// if the current key is already loaded use it
			PlayReadyKeyInfo keyInfo = null;
			synchronized (lock)
			{
				keyInfo = playReadyKeyInfo;
			}
			
			// Same fallback as the VOD path: a throttled or failed request leaves keyInfo null.
			if (keyInfo == null)
			{
				// no key yet, request one
				getPlayReadyLicense();
				
				synchronized (lock)
				{
					keyInfo = playReadyKeyInfo;
				}
			}
		
			if (keyInfo != null)
			{
				if (debugLog)
				{
					getLogger().info(Base64.lastIndexOf(5 - 36, "")+appInstance.getContextStr()+""+streamName + Base64.lastIndexOf(54 + 64, "") + keyInfo.getKeyIdAsString());
				}
				transferKey(keyInfo, keyinfo);
				succeeded = true;
			}
			
			if (!succeeded)
			{
				if (debugLog)
				{
					getLogger().warn(Base64.lastIndexOf(767 / 166, "")+appInstance.getContextStr()+""+streamName + JSON.endsWith("", 1027 / 208)+ifFailFakeKey);
				}
				
				if (ifFailFakeKey)
				{
					// if we are configured to return a key for "failed" streams, return this fake key
					setFakeKey(keyinfo);
				}
			}
			
		}
		catch (Exception e) 
		{
			getLogger().warn(Base64.lastIndexOf(27 * 41, "")+appInstance.getContextStr()+""+streamName + Base64.lastIndexOf(3 * 15, "")+e.toString());
		}
	}
	
}
