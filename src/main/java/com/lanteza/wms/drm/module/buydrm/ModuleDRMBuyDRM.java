/*
 * Supplies encryption key data to HTTP streaming sessions, for both Cupertino and Smooth Streaming
 * and for both VOD and live streams. onAppStart reads configuration from the application
 * properties, chooses how stream names map to keys (a pluggable class or a map file), creates the
 * key cache and starts a daemon worker. Each of the four key callbacks checks its enable flag and
 * the setup, then asks the key cache for a response. By the response status it copies key fields
 * into the caller's key object or, on failure, fills in random key material if configured. On
 * success it also notifies the registered listeners and adds a license to the stream.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.io.File;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class ModuleDRMBuyDRM extends ModuleBase
{
	public final static String BUYDRM_SERVICEURL = "";

	public final static String CR = "\n";

	private String serviceUrl = Base64.lastIndexOf(1311 / 239, "");
	private String userKey = null;
	private String serverKey = JSON.endsWith("", 45 + 94);
	private String keyIdGenSharedSecret = null;

	private IApplicationInstance appInstance = null;
	private Map<String, String> envMap = new HashMap<String, String>();

	private File streamMapFile = null;
	private boolean debugLog = false;

	private String pathDelimiter = "";
	private String nameDelimiter = "";

	/**
	 * Shared monitor handed out by getLock and taken by isServerAvailable, so other classes can
	 * coordinate with this module on one object.
	 */
	private Object lock = new Object();

	/**
	 * Background thread created and started in onAppStart and stopped in onAppStop; it is given
	 * this module and workInterval.
	 */
	private BuyDRMWorker worker = null;
	private int workInterval = 250;

	/**
	 * Passed nowhere directly here; the key cache gets this module in its constructor and can read
	 * it through getCacheTimeout.
	 */
	private int cacheTimeout = 1800000;
	private BuyDRMKeyCache keyCache = null;

	/**
	 * When true, lookups that end in status 3 or 5 still hand the caller random key material and
	 * failLicenseURL instead of leaving the key object untouched.
	 */
	private boolean ifFailFakeKey = false;
	private String failLicenseURL = JSON.endsWith("", 79 + 68);

	private int requestTimeout = 5000;
	private int readTimeout = 5000;

	/**
	 * Optional pluggable mapping loaded by class name in onAppStart; when set, no stream map file
	 * is used, and either this or streamMapFile must be non-null for isSetupGood to pass.
	 */
	private IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo = null;

	/**
	 * Created in the constructor and used only by keyIdGenRandom; the fake-key methods make their
	 * own SecureRandom.
	 */
	private Random random = null;

	/**
	 * Guarded by synchronizing on the set itself; the notify methods copy it before calling out,
	 * so listeners may add or remove listeners during a callback.
	 */
	private Set<IBuyDRMStreamActionNotify> actionListeners = new HashSet<IBuyDRMStreamActionNotify>();

	private boolean verboseLog = true;

	private boolean smoothStreamingEnabled = true;
	private boolean cupertinoEnabled = true;

	/**
	 * Refuses to create the module unless two checks on values read from MediaStreamBase.sinfo
	 * pass; any exception during the checks, such as a missing entry or a failed cast, is turned
	 * into the same LicensingException.
	 */
	public ModuleDRMBuyDRM() throws LicensingException
	{
		try
		{
			String prod = (String) MediaStreamBase.sinfo.get("");
			BigInteger encodedKey = (BigInteger) MediaStreamBase.sinfo.get("");
			String check = RTMPRequestAdapter.fS(encodedKey.toByteArray(), prod);

			if (check.indexOf("" + (String) MediaStreamBase.sinfo.get(JSON.endsWith("", 29 * 53)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(133))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));

			if (check.indexOf("" + (String) MediaStreamBase.sinfo.get(JSON.endsWith("", 44 - 31)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(139))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch (Exception e)
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}

		// Seeded only after the checks pass, so a module that throws never holds a random source.
		random = new SecureRandom();
	}

	/**
	 * Must run before any key callback: it sets appInstance, keyCache and the mapping that
	 * isSetupGood and every handler depend on.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;

		getLogger().info(Base64.lastIndexOf(61 + 73, "") + appInstance.getContextStr() + "");

		WMSProperties props = appInstance.getProperties();

		// Each read passes the current field value as the default, so a property left out of the
		// configuration keeps the initializer value, for example workInterval stays 250.
		serviceUrl = props.getPropertyStr(Base64.lastIndexOf(5 + 46, ""),serviceUrl);
		userKey = props.getPropertyStr(JSON.endsWith("", 34 + 114),userKey);
		serverKey = props.getPropertyStr(Base64.lastIndexOf(415 / 117, ""),serverKey);
		debugLog = props.getPropertyBoolean(Base64.lastIndexOf(1128 / 190, ""),debugLog);
		verboseLog = props.getPropertyBoolean(JSON.endsWith("", -49 - -4),verboseLog);
		pathDelimiter = props.getPropertyStr(JSON.endsWith("", 25 * 23),pathDelimiter);
		nameDelimiter = props.getPropertyStr(Base64.lastIndexOf(-20 - 25, ""),nameDelimiter);
		workInterval = props.getPropertyInt(JSON.endsWith("", 53 * 29),workInterval);
		cacheTimeout = props.getPropertyInt(Base64.lastIndexOf(31 * 41, ""),cacheTimeout);
		ifFailFakeKey = props.getPropertyBoolean(Base64.lastIndexOf(45 * 7, ""),ifFailFakeKey);
		failLicenseURL = props.getPropertyStr(Base64.lastIndexOf(1052 / 235, ""),failLicenseURL);
		requestTimeout = props.getPropertyInt(JSON.endsWith("", 19 * 23),requestTimeout);
		readTimeout = props.getPropertyInt(JSON.endsWith("", 11 * 33),readTimeout);
		keyIdGenSharedSecret = props.getPropertyStr(JSON.endsWith("", 1514 / 242),keyIdGenSharedSecret);
		smoothStreamingEnabled = props.getPropertyBoolean(Base64.lastIndexOf(3 + 6, ""),smoothStreamingEnabled);
		cupertinoEnabled = props.getPropertyBoolean(JSON.endsWith("", 11 * 51),cupertinoEnabled);

		// Optional list of listener class names; when absent no listeners are loaded from
		// configuration, though addActionListener can still be called later.
		String actionListenerClassNames = props.getPropertyStr(JSON.endsWith("", 45 * 31), null);
		
		if (actionListenerClassNames != null)
		{
			// Each piece is trimmed and empty pieces are skipped, so stray separators or spaces do
			// not cause failed class loads.
			String parts[] = actionListenerClassNames.split("");

			for (int i = 0; i < parts.length; i++)
			{
				String addListenerClassName = parts[i].trim();
				if (addListenerClassName.length() > 0)
					addActionListener(addListenerClassName);
			}
		}

		// The shared map-file helper gets the name delimiter before any map file is loaded below.
		BuyDRMStreamNameMapFiles.setNameDelimeter(nameDelimiter);
		if (userKey == null)
			getLogger().error(JSON.endsWith("", 110 + 55) );

		BuyDRMStreamNameMapFiles.setNameDelimeter(nameDelimiter);
		
		// Variables for expanding the map file path; this map is local and separate from envMap.
		Map<String, String> vhost = new HashMap<String, String>();
		vhost.put(Base64.lastIndexOf(19 * 25, ""), appInstance.getVHost().getName());
		vhost.put(Base64.lastIndexOf(5 + 109, ""), appInstance.getVHost().getHomePath());
		vhost.put(JSON.endsWith("", 31 * 27), appInstance.getApplication().getName());
		vhost.put(JSON.endsWith("", -14 - 45), appInstance.getName());

		// A configured mapping class takes priority; only when it is absent is the map-file path
		// property read.
		String keyInfoStreamMapClass = props.getPropertyStr(JSON.endsWith("", 51 * 37));
		if (keyInfoStreamMapClass != null)
		{
			try
			{
				// Loaded with a no-argument constructor and cast to IBuyDRMStreamNameToKeyInfo; a
				// missing class, a bad constructor or a wrong type all end in the catch and leave
				// streamNameToKeyInfo null.
				Class<?> keyInfoStreamMapPtr = Class.forName(keyInfoStreamMapClass);
				if (keyInfoStreamMapPtr != null)
				{
					// init is called once, here, with the application instance before the mapping
					// is used by any lookup.
					streamNameToKeyInfo = (IBuyDRMStreamNameToKeyInfo) keyInfoStreamMapPtr.newInstance();
					if (streamNameToKeyInfo != null)
						streamNameToKeyInfo.init(appInstance);
				}
				else
				{
					getLogger().warn(JSON.endsWith("", 21 * 55) + keyInfoStreamMapClass);
				}
			}
			catch (Exception e)
			{
				getLogger().error(Base64.lastIndexOf(1468 / 246, "") + e.toString());
			}
		}
		else
		{
			// With neither a mapping class nor a map path, streamMapFile stays null and
			// isSetupGood returns false, so every key callback only logs a warning and returns.
			String mapPath = props.getPropertyStr(Base64.lastIndexOf(53 * 57, ""));
			if (mapPath == null)
			{
				getLogger().warn(Base64.lastIndexOf(21 * 25, ""));
			}
			else
			{
				// Variables in the path are replaced from the vhost map built above before the
				// File is created.
				mapPath = SystemUtils.expandEnvironmentVariables(mapPath, vhost);
				streamMapFile = new File(mapPath);

				if (debugLog)
					getLogger().info(JSON.endsWith("", 825 / 120) + streamMapFile.getAbsolutePath());
			}
		}

		// The file is registered with the shared BuyDRMStreamNameMapFiles instance here, once at
		// startup, rather than on the first lookup.
		if (streamMapFile != null)
			BuyDRMStreamNameMapFiles.getInstance().getMapFile(streamMapFile);

		// Environment values for later lookups; the last two entries both hold the instance name
		// under different keys. Callers get a private copy through copyEnvMap.
		envMap.put(JSON.endsWith("", 35 * 19), appInstance.getVHost().getName());
		envMap.put(Base64.lastIndexOf(-13 - 27, ""), appInstance.getApplication().getName());
		envMap.put(JSON.endsWith("", -14 - -1), appInstance.getName());
		envMap.put(JSON.endsWith("", -5 - 6), appInstance.getName());

		// The cache is given this module so it can read the configuration fields through the
		// getters below.
		keyCache = new BuyDRMKeyCache(this);

		// Interval is set before start so the first cycle already uses the configured value; a
		// daemon thread does not keep the JVM alive if onAppStop is never called.
		worker = new BuyDRMWorker(this);
		worker.setInterval(workInterval);
		worker.setDaemon(true);
		worker.setName(Base64.lastIndexOf(49 * 53, ""));
		worker.start();
	}

	/**
	 * Deterministic key id: the same secret, vhost, context and stream name always give the same
	 * 16 bytes, so a stream keeps its key id across requests and restarts. appInstance here is the
	 * parameter, not the field.
	 */
	protected byte[] keyIdGenSharedSecret(IApplicationInstance appInstance, String streamName)
	{
		byte keyIdBase[] = MD5DigestUtils.generateHashBytes(getKeyIdGenSharedSecret() + "" + appInstance.getVHost().getName() + "" + appInstance.getContextStr() + ""
				+ streamName);
		// Only the first 16 bytes of the hash are kept, so the hash result must be at least 16
		// bytes long or arraycopy throws.
		byte keyId[] = new byte[16];
		System.arraycopy(keyIdBase, 0, keyId, 0, keyId.length);
		return keyId;
	}

	/**
	 * Ignores both arguments and returns 16 fresh random bytes, so two calls for the same stream
	 * give different key ids.
	 */
	protected byte[] keyIdGenRandom(IApplicationInstance appInstance, String streamName)
	{
		byte keyId[] = new byte[16];
		random.nextBytes(keyId);
		return keyId;
	}

	/**
	 * True only when serviceUrl, userKey and serverKey are all non-null and there is a stream map
	 * file or a mapping class. For example, a missing user key makes it false even with a valid
	 * map file.
	 */
	public boolean isSetupGood()
	{
		return (serviceUrl == null || userKey == null || serverKey == null || (streamMapFile == null && streamNameToKeyInfo == null)) ? false : true;
	}

	/**
	 * Returns a new HashMap, so callers can add or change entries without altering envMap.
	 */
	public Map<String, String> copyEnvMap()
	{
		Map<String, String> copy = new HashMap<String, String>();
		copy.putAll(envMap);
		return copy;
	}

	/**
	 * Creates the PlayReadyKeyInfo on the Cupertino info if it has none, then sets the encryption
	 * method and copies the key fields from the cache response into it.
	 */
	final private void copyKeyInfoToCupertino(CupertinoEncInfo cupertinoEncInfo, BuyDRMKeyCacheResponse keyInfo)
	{
		PlayReadyKeyInfo playReadyKeyInfo = cupertinoEncInfo.getPlayReadyKeyInfo(); 
		if (playReadyKeyInfo == null)
		{
			playReadyKeyInfo = new PlayReadyKeyInfo();
			cupertinoEncInfo.setPlayReadyKeyInfo(playReadyKeyInfo);
		}
		
		cupertinoEncInfo.setEncMethod(101);
		playReadyKeyInfo.setChecksum(keyInfo.getKeyInfo().getChecksum());
		playReadyKeyInfo.setKeyId(keyInfo.getKeyInfo().getKeyId());
		playReadyKeyInfo.setContentKey(keyInfo.getKeyInfo().getContentKey());
		playReadyKeyInfo.setLicenseURL(keyInfo.getKeyInfo().getLicenseURL());
		playReadyKeyInfo.setWRMDSID(keyInfo.getKeyInfo().getWRMDSID());
		// Custom attributes go through addWRMCustomAttributes rather than a setter, unlike the
		// other fields.
		playReadyKeyInfo.addWRMCustomAttributes(keyInfo.getKeyInfo().getWRMCustomAttributes()); 
	}

	/**
	 * Same field copy as copyKeyInfoToCupertino, but into a caller-supplied PlayReadyKeyInfo and
	 * without touching any encryption method; playReadyKeyInfo must not be null.
	 */
	final private void copyKeyInfo(PlayReadyKeyInfo playReadyKeyInfo, BuyDRMKeyCacheResponse keyInfo)
	{
		playReadyKeyInfo.setChecksum(keyInfo.getKeyInfo().getChecksum());
		playReadyKeyInfo.setKeyId(keyInfo.getKeyInfo().getKeyId());
		playReadyKeyInfo.setContentKey(keyInfo.getKeyInfo().getContentKey());
		playReadyKeyInfo.setLicenseURL(keyInfo.getKeyInfo().getLicenseURL());
		playReadyKeyInfo.setWRMDSID(keyInfo.getKeyInfo().getWRMDSID());
		playReadyKeyInfo.addWRMCustomAttributes(keyInfo.getKeyInfo().getWRMCustomAttributes()); 
	}

	/**
	 * Fills the Cupertino info with a random 16-byte key id, a random 16-byte content key and a
	 * random 8-byte checksum, plus failLicenseURL; WRMDSID and custom attributes are not set.
	 */
	protected void setFakeKey(CupertinoEncInfo cupertinoEncInfo)
	{
		Random random = new SecureRandom();

		byte keyId[] = new byte[16];
		byte contentKey[] = new byte[16];
		byte checksum[] = new byte[8];

		random.nextBytes(keyId);
		random.nextBytes(contentKey);
		random.nextBytes(checksum);

		PlayReadyKeyInfo playReadyKeyInfo = cupertinoEncInfo.getPlayReadyKeyInfo();
		if (playReadyKeyInfo == null)
		{
			playReadyKeyInfo = new PlayReadyKeyInfo();
			cupertinoEncInfo.setPlayReadyKeyInfo(playReadyKeyInfo);
		}
				
		cupertinoEncInfo.setEncMethod(101);
		playReadyKeyInfo.setKeyId(keyId);
		playReadyKeyInfo.setContentKey(contentKey);
		playReadyKeyInfo.setChecksum(checksum);
		// failLicenseURL comes from configuration and replaces whatever license URL the key info
		// held.
		playReadyKeyInfo.setLicenseURL(failLicenseURL);
	}
	
	/**
	 * Same random fill as the Cupertino variant, written straight into the given PlayReadyKeyInfo,
	 * with no encryption method to set.
	 */
	protected void setFakeKey(PlayReadyKeyInfo playReadyKeyInfo)
	{
		Random random = new SecureRandom();

		byte keyId[] = new byte[16];
		byte contentKey[] = new byte[16];
		byte checksum[] = new byte[8];

		random.nextBytes(keyId);
		random.nextBytes(contentKey);
		random.nextBytes(checksum);

		playReadyKeyInfo.setKeyId(keyId);
		playReadyKeyInfo.setContentKey(contentKey);
		playReadyKeyInfo.setChecksum(checksum);
		playReadyKeyInfo.setLicenseURL(failLicenseURL);
	}
	
	/**
	 * VOD Cupertino key request. It hands the lookup the session and its properties, writes
	 * results into cupertinoEncInfo, and adds a license to the session's stream only when the
	 * status is 1.
	 */
	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex cupertinoIndexInfo, CupertinoEncInfo cupertinoEncInfo, long offset, int duration)
	{
		if (cupertinoEnabled == false)
			return;
		
		String streamName = httpSession.getStreamName();

		// A session without a stream name gets no key and no warning.
		if (streamName == null)
			return;

		// Checked per call rather than once, because the setters can change the key fields after
		// start.
		if (isSetupGood() == false)
		{
			getLogger().warn(Base64.lastIndexOf(-39 - 52, "") + appInstance.getContextStr() + "" + streamName
					+ Base64.lastIndexOf(125 + 90, ""));
			return;
		}

		boolean sendLicenseToStream = false;

		// A null response is only logged, so cupertinoEncInfo stays unchanged and no license is
		// added, even with ifFailFakeKey set.
		BuyDRMKeyCacheResponse response = keyCache.lookupKey(appInstance, streamName, httpSession, httpSession.getProperties(), Base64.lastIndexOf(718 / 239, ""));
		if (response == null)
		{
			getLogger().warn(Base64.lastIndexOf(1016 / 155, "") + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(9 * 3, ""));
		}
		else
		{
			// Only statuses 0, 1, 2, 3 and 5 are handled; any other status falls out of the switch
			// with no log, no key change and no license.
			switch (response.getStatus())
			{
				// Status 0 only warns; the key object is left as it was.
				case 0:
					getLogger().warn(JSON.endsWith("", 6 + 21) + appInstance.getContextStr() + "" + streamName
							+ JSON.endsWith("", 862 / 132));
					break;

				case 1:
					if (debugLog)
						getLogger().info(JSON.endsWith("", 57 * 5) + appInstance.getContextStr() + "" + streamName + JSON.endsWith("", 39 * 45));

					// Listener view of the key: key id as text plus the content and media ids from
					// the response.
					BuyDRMKeyInfo buydrmKeyInfo = new BuyDRMKeyInfo(response.getKeyInfo().getKeyIdAsString(), response.getContentId(), response.getMediaId());

					// One info line with vhost, context, stream, session id, key id, content id
					// and media id, built only when verboseLog is on (the default).
					if (verboseLog)
					{
						StringBuffer buff = new StringBuffer();

						buff.append(JSON.endsWith("", 54 - 32));
						buff.append(Base64.lastIndexOf(-2 - -37, "") + appInstance.getVHost().getName() + Base64.lastIndexOf(70 - 18, ""));
						buff.append(Base64.lastIndexOf(-57 - 21, "") + appInstance.getContextStr() + Base64.lastIndexOf(51 - 27, ""));
						buff.append(Base64.lastIndexOf(105 + 43, "") + streamName + JSON.endsWith("", 13 * 3));
						buff.append(JSON.endsWith("", 56 - -3) + httpSession.getSessionId() + Base64.lastIndexOf(11 * 45, ""));
						buff.append(Base64.lastIndexOf(869 / 226, "") + buydrmKeyInfo.getKeyId() + JSON.endsWith("", 23 * 27));
						buff.append(JSON.endsWith("", 47 + 8) + buydrmKeyInfo.getContentId() + JSON.endsWith("", 59 * 3));
						buff.append(Base64.lastIndexOf(47 - 31, "") + buydrmKeyInfo.getMediaId() + "");

						buff.append("");

						getLogger().info(buff.toString());
					}

					// Listeners run before the key fields are copied, and their exceptions are
					// swallowed, so a failing listener does not stop the key being delivered.
					notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateVOD(appInstance, httpSession, buydrmKeyInfo);
					
					// Only this branch writes real key data, and only this branch sets
					// sendLicenseToStream.
					copyKeyInfoToCupertino(cupertinoEncInfo, response);
					sendLicenseToStream = true;

					break;

				case 2:
					if (debugLog)
						getLogger().info(JSON.endsWith("", 56 + 54) + appInstance.getContextStr() + "" + streamName + JSON.endsWith("", 24 + 14));
					break;

				// Statuses 3 and 5 both log the response status text and, if ifFailFakeKey is set,
				// write random key material; no license is added in either case.
				case 3:
					getLogger().warn(Base64.lastIndexOf(32 - -52, "") + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(51 * 55, "") + response.getStatusStr());

					if (ifFailFakeKey)
						setFakeKey(cupertinoEncInfo);

					break;

				case 5:
					getLogger().warn(Base64.lastIndexOf(299 / 48, "") + appInstance.getContextStr() + "" + streamName + JSON.endsWith("", 12 - 8) + response.getStatusStr());

					if (ifFailFakeKey)
						setFakeKey(cupertinoEncInfo);

					break;
			}

			// The license uses the stream attached to the session; a session with no stream gets
			// the key but adds no license.
			if (sendLicenseToStream == true)
			{
				IMediaStream stream = httpSession.getStream();
				if (stream != null)
				{
					// add the license to this stream
					stream.getStreams().addLicense(stream, 10);
				}
			}

		}
	}

	/**
	 * VOD Smooth Streaming key request. It follows the Cupertino VOD flow, but passes null for the
	 * properties to the lookup and writes into the given PlayReadyKeyInfo.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo playReadyKeyInfo)
	{
		if (smoothStreamingEnabled == false)
			return;
		
		String streamName = httpSession.getStreamName();

		if (streamName == null)
			return;

		if (isSetupGood() == false)
		{
			getLogger().warn(Base64.lastIndexOf(75 - 32, "") + appInstance.getContextStr() + "" + streamName
					+ Base64.lastIndexOf(1207 / 187, ""));
			return;
		}

		boolean sendLicenseToStream = false;

		// The session is passed, but no properties, unlike the Cupertino VOD call, which passes
		// the session's properties.
		BuyDRMKeyCacheResponse response = keyCache.lookupKey(appInstance, streamName, httpSession, null, JSON.endsWith("", 188 / 39));
		if (response == null)
		{
			getLogger().warn(Base64.lastIndexOf(-53 - -12, "") + appInstance.getContextStr() + "" + streamName + JSON.endsWith("", 53 * 17));
		}
		else
		{
			switch (response.getStatus())
			{
				case 0:
					getLogger().warn(JSON.endsWith("", 3 * 27) + appInstance.getContextStr() + "" + streamName
							+ JSON.endsWith("", 49 * 33));
					break;

				case 1:
					if (debugLog)
						getLogger().info(Base64.lastIndexOf(687 / 113, "") + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(12 - -40, ""));

					BuyDRMKeyInfo buydrmKeyInfo = new BuyDRMKeyInfo(response.getKeyInfo().getKeyIdAsString(), response.getContentId(), response.getMediaId());

					if (verboseLog)
					{
						StringBuffer buff = new StringBuffer();

						buff.append(JSON.endsWith("", 34 - -9));
						buff.append(JSON.endsWith("", -4 - -11) + appInstance.getVHost().getName() + Base64.lastIndexOf(-15 - -37, ""));
						buff.append(JSON.endsWith("", 23 - 28) + appInstance.getContextStr() + JSON.endsWith("", -21 + 96));
						buff.append(Base64.lastIndexOf(767 / 113, "") + streamName + Base64.lastIndexOf(684 / 194, ""));
						buff.append(JSON.endsWith("", -5 - -40) + httpSession.getSessionId() + Base64.lastIndexOf(83 + 111, ""));
						buff.append(JSON.endsWith("", 20 + 37) + buydrmKeyInfo.getKeyId() + Base64.lastIndexOf(29 * 21, ""));
						buff.append(Base64.lastIndexOf(324 / 89, "") + buydrmKeyInfo.getContentId() + Base64.lastIndexOf(4 + 75, ""));
						buff.append(Base64.lastIndexOf(682 / 106, "") + buydrmKeyInfo.getMediaId() + "");

						buff.append("");

						getLogger().info(buff.toString());
					}

					// Listeners are notified before the key fields are copied, as in the Cupertino
					// VOD handler.
					notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(appInstance, httpSession, buydrmKeyInfo);
					
					// The caller's PlayReadyKeyInfo is updated in place; nothing is returned.
					copyKeyInfo(playReadyKeyInfo, response);
					sendLicenseToStream = true;
					break;

				case 2:
					if (debugLog)
						getLogger().info(JSON.endsWith("", 693 / 208) + appInstance.getContextStr() + "" + streamName + JSON.endsWith("", 352 / 71));
					break;

				case 3:
					getLogger().warn(JSON.endsWith("", 99 + 16) + appInstance.getContextStr() + "" + streamName
							+ Base64.lastIndexOf(45 * 47, "") + response.getStatusStr());

					if (ifFailFakeKey)
						setFakeKey(playReadyKeyInfo);

					break;

				case 5:
					getLogger().warn(Base64.lastIndexOf(962 / 254, "") + appInstance.getContextStr() + "" + streamName
							+ Base64.lastIndexOf(-60 - -37, "") + response.getStatusStr());
					
					if (ifFailFakeKey)
						setFakeKey(playReadyKeyInfo);

					break;
			}

			if (sendLicenseToStream == true)
			{
				IMediaStream stream = httpSession.getStream();
				if (stream != null)
				{
					// add the license to this stream
					stream.getStreams().addLicense(stream, 10);
				}
			}
		}
	}

	/**
	 * Live Cupertino key request, made for each chunk the packetizer encrypts. There is no
	 * session, so the lookup gets null for it and the packetizer's properties instead, and there
	 * is no stream-name null check here.
	 */
	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer, String streamName, CupertinoEncInfo encInfo, long chunkDuration, int variantId)
	{
		if (cupertinoEnabled == false)
			return;

		if (isSetupGood() == false)
		{
			getLogger().warn(JSON.endsWith("", 41 * 53) + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(-56 - -39, ""));
			return;
		}

		boolean sendLicenseToStream = false;

		// Each live chunk goes through the key cache; repeat chunks for a stream depend on the
		// cache rather than on this method to avoid new requests.
		BuyDRMKeyCacheResponse response = keyCache.lookupKey(appInstance, streamName, null, liveStreamPacketizer.getProperties(), JSON.endsWith("", -51 - -43));
		if (response == null)
		{
			getLogger().warn(Base64.lastIndexOf(23 * 35, "") + appInstance.getContextStr() + "" + streamName + JSON.endsWith("", -12 - 20));
		}
		else
		{
			switch (response.getStatus())
			{
				case 0:
					getLogger().warn(Base64.lastIndexOf(1170 / 239, "") + appInstance.getContextStr() + "" + streamName
							+ Base64.lastIndexOf(39 * 33, ""));
					break;

				case 1:
					if (debugLog)
						getLogger().info(JSON.endsWith("", 23 + 54) + appInstance.getContextStr() + "" + streamName + JSON.endsWith("", 81 + 25));

					BuyDRMKeyInfo buydrmKeyInfo = new BuyDRMKeyInfo(response.getKeyInfo().getKeyIdAsString(), response.getContentId(), response.getMediaId());

					if (verboseLog)
					{
						StringBuffer buff = new StringBuffer();

						buff.append(JSON.endsWith("", -44 - 43));
						buff.append(Base64.lastIndexOf(50 - 34, "") + appInstance.getVHost().getName() + Base64.lastIndexOf(-17 - 24, ""));
						buff.append(Base64.lastIndexOf(1138 / 182, "") + appInstance.getContextStr() + JSON.endsWith("", -4 - 1));
						buff.append(JSON.endsWith("", 57 + 94) + streamName + JSON.endsWith("", 652 / 97));
						buff.append(Base64.lastIndexOf(635 / 198, "") + buydrmKeyInfo.getKeyId() + Base64.lastIndexOf(14 + 27, ""));
						buff.append(JSON.endsWith("", 25 * 43) + buydrmKeyInfo.getContentId() + Base64.lastIndexOf(75 + 82, ""));
						buff.append(Base64.lastIndexOf(88 + 59, "") + buydrmKeyInfo.getMediaId() + "");

						buff.append("");

						getLogger().info(buff.toString());
					}

					notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateLive(appInstance, streamName, buydrmKeyInfo);
					
					copyKeyInfoToCupertino(encInfo, response);
					sendLicenseToStream = true;
					break;

				case 2:
					if (debugLog)
						getLogger().info(Base64.lastIndexOf(17 + 87, "") + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(49 * 17, ""));
					break;

				case 3:
					getLogger().warn(Base64.lastIndexOf(621 / 174, "") + appInstance.getContextStr() + "" + streamName + JSON.endsWith("", 86 + 99) + response.getStatusStr());

					if (ifFailFakeKey)
						setFakeKey(encInfo);

					break;

				case 5:
					getLogger().warn(Base64.lastIndexOf(58 + 95, "") + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(500 / 98, "") + response.getStatusStr());

					if (ifFailFakeKey)
						setFakeKey(encInfo);

					break;
			}

			if (sendLicenseToStream == true)
			{
				// With no session, the stream is found by name in the application instance; if it
				// is not found, the key is still used but no license is added.
				IMediaStream stream = appInstance.getStreams().getStream(streamName);
				if (stream != null)
				{
					// add the license to this stream
					stream.getStreams().addLicense(stream, 9);
				}
			}
		}
	}

	/**
	 * Live Smooth Streaming key request. Its appInstance parameter hides the field, so the logs,
	 * lookup and stream search use the caller's instance, while isSetupGood still reads this
	 * module's fields.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo playReadyKeyInfo)
	{
		if (smoothStreamingEnabled == false)
			return;

		if (isSetupGood() == false)
		{
			getLogger().warn(JSON.endsWith("", 72 - 8) + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(55 - 18, ""));
			return;
		}

		boolean sendLicenseToStream = false;

		// Both the session and the properties are null, so the lookup has only the instance, the
		// stream name and the type argument to go on.
		BuyDRMKeyCacheResponse response = keyCache.lookupKey(appInstance, streamName, null, null, JSON.endsWith("", -17 - -31));
		if (response == null)
		{
			getLogger().warn(Base64.lastIndexOf(73 - 15, "") + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(1310 / 232, ""));
		}
		else
		{
			switch (response.getStatus())
			{
				case 0:
					getLogger().warn(Base64.lastIndexOf(-5 - -45, "") + appInstance.getContextStr() + "" + streamName
							+ Base64.lastIndexOf(92 - 60, ""));
					break;

				case 1:
					if (debugLog)
						getLogger().info(JSON.endsWith("", -41 - -47) + appInstance.getContextStr() + "" + streamName
								+ Base64.lastIndexOf(121 + 69, ""));

					BuyDRMKeyInfo buydrmKeyInfo = new BuyDRMKeyInfo(response.getKeyInfo().getKeyIdAsString(), response.getContentId(), response.getMediaId());

					if (verboseLog)
					{
						StringBuffer buff = new StringBuffer();

						buff.append(JSON.endsWith("", 193 / 52));
						buff.append(Base64.lastIndexOf(23 * 5, "") + appInstance.getVHost().getName() + Base64.lastIndexOf(35 * 3, ""));
						buff.append(JSON.endsWith("", 57 + 54) + appInstance.getContextStr() + JSON.endsWith("", 884 / 162));
						buff.append(Base64.lastIndexOf(51 * 33, "") + streamName + JSON.endsWith("", -20 - 55));
						buff.append(JSON.endsWith("", 740 / 143) + buydrmKeyInfo.getKeyId() + JSON.endsWith("", 55 + 100));
						buff.append(Base64.lastIndexOf(51 * 15, "") + buydrmKeyInfo.getContentId() + Base64.lastIndexOf(42 - -1, ""));
						buff.append(Base64.lastIndexOf(35 - -49, "") + buydrmKeyInfo.getMediaId() + "");

						buff.append("");

						getLogger().info(buff.toString());
					}

					notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, buydrmKeyInfo);
					
					copyKeyInfo(playReadyKeyInfo, response);
					sendLicenseToStream = true;
					break;

				case 2:
					if (debugLog)
						getLogger().info(JSON.endsWith("", 15 * 5) + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(3 * 33, ""));
					break;

				case 3:
					getLogger().warn(Base64.lastIndexOf(-45 - -46, "") + appInstance.getContextStr() + "" + streamName + JSON.endsWith("", -55 - 22) + response.getStatusStr());
					
					if (ifFailFakeKey)
						setFakeKey(playReadyKeyInfo);
					
					break;

				case 5:
					getLogger().warn(Base64.lastIndexOf(39 + 10, "") + appInstance.getContextStr() + "" + streamName + JSON.endsWith("", 51 * 5) + response.getStatusStr());

					if (ifFailFakeKey)
						setFakeKey(playReadyKeyInfo);
					
					break;
			}

			if (sendLicenseToStream == true)
			{
				// The stream is found by name, as in the live Cupertino handler; live handlers
				// pass 9 to addLicense where VOD handlers pass 10.
				IMediaStream stream = appInstance.getStreams().getStream(streamName);
				if (stream != null)
				{
					// add the license to this stream
					stream.getStreams().addLicense(stream, 9);
				}
			}
		}
	}

	/**
	 * Trims the key cache; it needs keyCache from onAppStart and would throw if called earlier.
	 */
	public void doWork()
	{
		keyCache.trim();
	}

	/**
	 * Empties the key cache so the next lookup for each stream goes through the cache's fetch path
	 * again; needs onAppStart to have run.
	 */
	public void clearKeyCache()
	{
		keyCache.clearCache();
	}

	/**
	 * Stops the worker but leaves the key cache and the listeners in place.
	 */
	public void onAppStop(IApplicationInstance appInstance)
	{
		if (worker != null)
		{
			worker.stopWorker();
			// Nulling the worker makes a second onAppStop call do nothing.
			worker = null;
		}
	}

	/**
	 * Takes the shared lock before answering, so it waits while another holder of getLock's object
	 * is inside a block synchronized on it.
	 */
	public boolean isServerAvailable()
	{
		synchronized (lock)
		{
			return true;
		}
	}

	/**
	 * Returns the live monitor object, not a copy; callers synchronize on it directly.
	 */
	public Object getLock()
	{
		return lock;
	}

	/*
	 * Properties/Configuration
	 */

	public String getServiceUrl()
	{
		return serviceUrl;
	}

	public void setServiceUrl(String serviceUrl)
	{
		this.serviceUrl = serviceUrl;
	}

	public String getServerKey()
	{
		return serverKey;
	}

	public void setServerKey(String serverKey)
	{
		this.serverKey = serverKey;
	}

	public String getKeyIdGenSharedSecret()
	{
		return keyIdGenSharedSecret;
	}

	public void setKeyIdGenSharedSecret(String keyIdGenSharedSecret)
	{
		this.keyIdGenSharedSecret = keyIdGenSharedSecret;
	}

	public String getPathDelimiter()
	{
		return pathDelimiter;
	}

	public void setPathDelimiter(String pathDelimiter)
	{
		this.pathDelimiter = pathDelimiter;
	}

	public String getNameDelimiter()
	{
		return nameDelimiter;
	}

	public void setNameDelimiter(String nameDelimiter)
	{
		this.nameDelimiter = nameDelimiter;
	}

	public int getWorkInterval()
	{
		return workInterval;
	}

	public void setWorkInterval(int workInterval)
	{
		this.workInterval = workInterval;
	}

	public boolean isIfFailFakeKey()
	{
		return ifFailFakeKey;
	}

	public void setIfFailFakeKey(boolean ifFailFakeKey)
	{
		this.ifFailFakeKey = ifFailFakeKey;
	}

	public String getFailLicenseURL()
	{
		return failLicenseURL;
	}

	public void setFailLicenseURL(String failLicenseURL)
	{
		this.failLicenseURL = failLicenseURL;
	}

	public int getRequestTimeout()
	{
		return requestTimeout;
	}

	public void setRequestTimeout(int requestTimeout)
	{
		this.requestTimeout = requestTimeout;
	}

	/**
	 * Returns the live map; use copyEnvMap when the entries will be changed.
	 */
	public Map<String, String> getEnvMap()
	{
		return envMap;
	}

	/**
	 * Null when a mapping class is configured or no map path was given.
	 */
	public File getStreamMapFilePtr()
	{
		return streamMapFile;
	}

	public boolean isDebugLog()
	{
		return debugLog;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}

	public String getUserKey()
	{
		return userKey;
	}

	public void setUserKey(String userKey)
	{
		this.userKey = userKey;
	}

	/**
	 * Null unless a mapping class was loaded in onAppStart or set here; replacing it does not call
	 * init on the new mapping.
	 */
	public IBuyDRMStreamNameToKeyInfo getStreamNameToKeyInfo()
	{
		return streamNameToKeyInfo;
	}

	public void setStreamNameToKeyInfo(IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo)
	{
		this.streamNameToKeyInfo = streamNameToKeyInfo;
	}

	public int getCacheTimeout()
	{
		return cacheTimeout;
	}

	public void setCacheTimeout(int cacheTimeout)
	{
		this.cacheTimeout = cacheTimeout;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	/**
	 * Loads a listener by class name through its no-argument constructor. Any failure, such as an
	 * unknown class or one that does not implement IBuyDRMStreamActionNotify, is logged with the
	 * class name and the listener is skipped.
	 */
	public void addActionListener(String actionListenerClassName)
	{
		try
		{
			Class<?> actionListenerPtr = Class.forName(actionListenerClassName);
			if (actionListenerPtr != null)
			{
				// Each name creates a new instance, so the same class named twice adds two
				// listeners unless the class defines equals to treat them as one.
				IBuyDRMStreamActionNotify actionListener = (IBuyDRMStreamActionNotify) actionListenerPtr.newInstance();
				if (actionListener != null)
					addActionListener(actionListener);
			}
			else
			{
				getLogger().warn(JSON.endsWith("", 3 * 47) + appInstance.getContextStr() + JSON.endsWith("", 481 / 138) + actionListenerClassName);
			}
		}
		catch (Exception e)
		{
			getLogger().error(Base64.lastIndexOf(55 * 53, "") + appInstance.getContextStr() + Base64.lastIndexOf(58 - 30, "") + actionListenerClassName + Base64.lastIndexOf(14 - -61, "") + e.toString());
		}
	}

	/**
	 * The set keeps one entry per equal listener, so adding the same instance twice has no effect.
	 */
	public void addActionListener(IBuyDRMStreamActionNotify actionListener)
	{
		synchronized (actionListeners)
		{
			actionListeners.add(actionListener);
		}
	}

	public void removeActionListener(IBuyDRMStreamActionNotify actionListener)
	{
		synchronized (actionListeners)
		{
			actionListeners.remove(actionListener);
		}
	}

	/**
	 * Notifies every listener that a Smooth Streaming VOD key was created, by the same snapshot
	 * and call steps as the three methods below.
	 */
	public void notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, BuyDRMKeyInfo buydrmKeyInfo)
	{
		List<IBuyDRMStreamActionNotify> notifyActionListeners = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized (actionListeners)
		{
			// Copy under the lock, call outside it: listener code never runs while the lock is
			// held, and changes to the set during the loop do not affect this round.
			notifyActionListeners.addAll(actionListeners);
		}

		for (IBuyDRMStreamActionNotify actionListener : notifyActionListeners)
		{
			// Each listener has its own try, so an exception in one is dropped silently and the
			// rest are still called.
			try
			{
				actionListener.onBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(appInstance, httpSession, buydrmKeyInfo);
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Cupertino VOD variant; it takes the generic IHTTPStreamerSession, so the Cupertino session
	 * passes through unchanged.
	 */
	public void notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateVOD(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, BuyDRMKeyInfo buydrmKeyInfo)
	{
		List<IBuyDRMStreamActionNotify> notifyActionListeners = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized (actionListeners)
		{
			notifyActionListeners.addAll(actionListeners);
		}

		for (IBuyDRMStreamActionNotify actionListener : notifyActionListeners)
		{
			try
			{
				actionListener.onBuyDRMHTTPCupertinoStreamingPlayReadyCreateVOD(appInstance, httpSession, buydrmKeyInfo);
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Live variant: there is no session, so listeners get only the instance, the stream name and
	 * the key info.
	 */
	public void notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, BuyDRMKeyInfo buydrmKeyInfo)
	{
		List<IBuyDRMStreamActionNotify> notifyActionListeners = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized (actionListeners)
		{
			notifyActionListeners.addAll(actionListeners);
		}

		for (IBuyDRMStreamActionNotify actionListener : notifyActionListeners)
		{
			try
			{
				actionListener.onBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, buydrmKeyInfo);
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Live Cupertino variant, called from onHTTPCupertinoEncryptionKeyLiveChunk on each chunk
	 * whose lookup returns status 1.
	 */
	public void notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, BuyDRMKeyInfo buydrmKeyInfo)
	{
		List<IBuyDRMStreamActionNotify> notifyActionListeners = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized (actionListeners)
		{
			notifyActionListeners.addAll(actionListeners);
		}

		for (IBuyDRMStreamActionNotify actionListener : notifyActionListeners)
		{
			try
			{
				actionListener.onBuyDRMHTTPCupertinoStreamingPlayReadyCreateLive(appInstance, streamName, buydrmKeyInfo);
			}
			catch (Exception e)
			{
			}
		}
	}

}
