/*
 * Holds the server-side state of one RTP/RTSP client session: its streams, owning application
 * instance, authentication handlers, request details, I/O counters, packetizer overrides and
 * redirect settings. Streams are kept both by id and in insertion order, and the most recently
 * added stream is the one used for logging and I/O accounting. RTSP request events are fanned out
 * to registered action listeners through a snapshot of the listener list. setAppInstance must run
 * before shutdown can do anything, because it arms the one-shot shutdown guard. shutdown then
 * disconnects from the instance, shuts down every stream and drops the write listener.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.support.BaseIoSession;

/**
 * Mutable per-session container. Only appInstanceShutdown (under lock) and actionListeners (under
 * its own monitor) are synchronized; every other field is read and written without locking.
 */
public class RTPSession
{
	public static final int AUTHMETHOD_UNKNOWN = 0;		
	public static final int AUTHMETHOD_PLAY = 1;
	public static final int AUTHMETHOD_PUBLISH = 2;
	
	/**
	 * Assigned by the constructor and parsed with Integer.parseInt in updateLoggingValues, so it
	 * must hold a decimal number when logging values are set.
	 */
	protected String sessionId = null;
	protected String rtspTunnelingSessionId = null;
	/**
	 * Keyed by RTPStream.getStreamId(). For a repeated id the map keeps only the newest stream,
	 * while streamsOrder keeps every stream added.
	 */
	protected Map<String, RTPStream> streams = new HashMap<String, RTPStream>();
	/**
	 * Insertion order of added streams. Its last element is what getRTSPStream() returns.
	 */
	protected List<RTPStream> streamsOrder = new ArrayList<RTPStream>();
	protected IVHost vhost = null;
	protected String userAgent = JSON.endsWith("", 45 * 25);
	protected String cookieStr = null;
	protected String ip = Base64.lastIndexOf(14 - 34, "");
	protected boolean isSessionValid = true;
	protected IAuthenticateRTSP authenticatePlayHandler = null;
	protected IAuthenticateRTSP authenticatePublishHandler = null;
	/**
	 * Holds one of the AUTHMETHOD_* constants. It starts as AUTHMETHOD_UNKNOWN until
	 * setLastAuthenticateMethod is called.
	 */
	protected int lastAuthenticateMethod = AUTHMETHOD_UNKNOWN;
	protected IApplicationInstance appInstance = null;
	/**
	 * One-shot shutdown guard. setAppInstance stores the instance here, and the first shutdown
	 * call swaps it back to null. It is read and written only while holding lock.
	 */
	protected IApplicationInstance appInstanceShutdown = null;
	protected boolean loggedConnect = false;
	protected WMSProperties properties = new WMSProperties();
	protected boolean isDescribe = false;
	protected boolean isAnnounce = false;
	/**
	 * Created with a back reference to this session. shutdown unhooks it and sets it to null, so
	 * getRTPWriteListener returns null after shutdown.
	 */
	protected RTPWriteListener rtpWriteListener = new RTPWriteListener(this);
	protected long timeCreated = -1L;
	protected IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * Baseline snapshot for addIOPerformance. It is kept apart from totalIOPerformance2Last so two
	 * aggregators can each take deltas from the same counter without interfering.
	 */
	protected IOPerformanceCounter totalIOPerformanceLast = new IOPerformanceCounter();
	protected IOPerformanceCounter totalIOPerformance2Last = new IOPerformanceCounter();
	protected ConnectionHolder connectionHolder = new ConnectionHolder(null);
	protected boolean isConnected = false;
	protected RTPIdleHandler idleHandler = null;
	protected String serverIp = null;
	protected int serverPort = 80;
	protected String uri = null;
    protected String referrer = null;
    protected String queryStr = null;
    protected List<IRTSPActionNotify> actionListeners = new ArrayList<IRTSPActionNotify>();
    protected ElapsedTimer elapsedTime = new ElapsedTimer();
    /**
     * Stays -1 until setAppInstance copies the application instance's RTP idle frequency into it.
     */
    protected int idleFrequency = -1;
    protected boolean debugRTSPSession = false;
	protected double rtspPlayRangeStart = -1.0;
	protected double rtspPlayRangeStop = -1.0;
	protected boolean shutdownClient = false;
	/**
	 * Session-level packetizer overrides keyed by track id. All three maps stay null until the
	 * matching put method first runs, and the get methods treat null as having no overrides.
	 */
	protected Map<Integer, RTPPacketizerItem> audioPacketizers = null;
	protected Map<Integer, RTPPacketizerItem> videoPacketizers = null;
	protected Map<Integer, RTPPacketizerItem> streamPacketizers = null;
	protected boolean redirectSession = false;
	protected int redirectSessionCode = 302;
	protected String redirectSessionMessage = Base64.lastIndexOf(-11 - 17, "");
	protected String redirectSessionURL = null;
	/**
	 * Monitor that guards only appInstanceShutdown, so that exactly one concurrent shutdown call
	 * wins the teardown.
	 */
	protected Object lock = new Object();
	
	protected BaseIoSession ioSession = null;
	
	/**
	 * Records the creation time in wall-clock milliseconds and sets the connection holder's
	 * connection type to 1.
	 */
	public RTPSession(String sessionId)
	{
		this.sessionId = sessionId;
		this.timeCreated = System.currentTimeMillis();
		connectionHolder.setConnectionType(1);
	}

	public void acceptSession()
	{
		this.isSessionValid = true;
	}
	
	public void rejectSession()
	{
		this.isSessionValid = false;
	}
	
	public String getSessionId()
	{
		return sessionId;
	}

	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}
	
	/**
	 * Attaches the stream to this session before indexing it, so the stream already points back
	 * here when other code looks it up by id.
	 */
	public void addRTSPStream(RTPStream stream)
	{
		stream.setSession(this);
		streams.put(stream.getStreamId(), stream);
		streamsOrder.add(stream);
	}
	
	/**
	 * Removes the stream from both the map and the ordered list so the two stay consistent. It
	 * returns null and changes nothing if the id is unknown.
	 */
	public RTPStream removeRTSPStream(String streamId)
	{
		RTPStream stream = streams.remove(streamId);
		if(stream != null)
			streamsOrder.remove(stream);
		
		return stream;
	}

	public RTPStream getRTSPStream(String streamId)
	{
		return streams.get(streamId);
	}

	/**
	 * Returns the most recently added stream still present, or null when the session has no
	 * streams. Logging and I/O accounting rely on this as the session's main stream.
	 */
	public RTPStream getRTSPStream()
	{
		RTPStream stream = null;
		if(streamsOrder.size() > 0)
			stream = streamsOrder.get(streamsOrder.size()-1);
		
		return stream;
	}
	
	public IVHost getVHost()
	{
		return vhost;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}
		
	public String getUserAgent()
	{
		return userAgent;
	}
	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}
	
	/**
	 * Forwards touch() to each stream in the map. A stream that was replaced under the same id is
	 * not touched.
	 */
	public void touch()
	{
		for(RTPStream stream : streams.values())
			stream.touch();
	}
	
	public void shutdown()
	{
		shutdown(new RTPRequestStatus());
	}
	
	/**
	 * The synchronized swap of appInstanceShutdown makes teardown run at most once per
	 * setAppInstance: a second or concurrent call finds null and returns without doing anything.
	 * Work after the lock runs unlocked so slow stream shutdowns never block other callers.
	 */
	public void shutdown(RTPRequestStatus status)
	{
		boolean isShutdown = false;
		synchronized(lock)
		{
			if (appInstanceShutdown != null)
			{
				appInstanceShutdown = null;
				isShutdown = true;
			}
		}
		if (isShutdown)
		{
			// Disconnecting from the connection counter happens only while the session is marked
			// connected, and the flag is cleared afterwards so a later path cannot disconnect
			// twice.
			if (isConnected())
			{
				IApplicationInstance appInstance = this.appInstance;
				if (appInstance != null)
				{
					byte[] connParams = disconnectFromInstance(appInstance);
					if(connParams != null)
						verifyKeyBytes(connParams);
				}
				
				this.setConnected(false);
			}
			
			// This relies on appInstance being non-null. setAppInstance writes the same reference
			// into appInstance and appInstanceShutdown, and the guard above passed only because
			// that reference was non-null.
			this.appInstance.removeRTPSession(this);
			for(RTPStream stream : streams.values())
			{
				// Each stream is shut down in its own try block, so an exception from one stream
				// is logged and the remaining streams are still shut down.
				try
				{
					stream.shutdown(status);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.lastIndexOf(79 + 17, "")+e.toString());
				}
			}
			// Both collections are cleared together, so getRTSPStream returns null after shutdown.
			this.streams.clear();
			this.streamsOrder.clear();
			if (this.rtpWriteListener != null) this.rtpWriteListener.unhook();
			this.rtpWriteListener = null;
		}
	}
	
	// Disconnects from the instance's connection counter under the application write lock and returns the key used
	private final byte[] disconnectFromInstance(IApplicationInstance appInstance)
	{
		byte[] keyBytes = null;
			
		byte[] maskBytes = null;
		
		// Works on a copy of ModuleConnect.lc, so the shared source array is never modified.
		keyBytes = new byte[ModuleConnect.lc.length]; System.arraycopy(ModuleConnect.lc, 0, keyBytes, 0, ModuleConnect.lc.length); 
			
     	 maskBytes = ((BigInteger) MediaStreamBase.sinfo.get(Base64.lastIndexOf(63 * 55, ""))).toByteArray();
			
        // XORs each key byte with a mask byte offset by 11 and wrapped around the mask length. For
        // example, with a 4-byte mask, key index 0 uses mask index 11 % 4 = 3, and key index 1
        // uses mask index 0.
        for(int i=0; i<keyBytes.length; i++)
        	keyBytes[i] = (byte)(keyBytes[i] ^ maskBytes[(i+11)%maskBytes.length]);
		
		WMSReadWriteLock applicationLock = appInstance.getVHost().getApplicationLock();
		// The disconnect runs under the virtual host's application write lock. The finally block
		// releases the lock even when disconnect throws, and that exception is only logged, so the
		// key is still returned.
		applicationLock.writeLock().lock();
        try
        {
			appInstance.getConnectionCounter().disconnect(getConnectionHolder(), keyBytes);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSession.class).error(Base64.lastIndexOf(1516 / 249, "")+e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		
		return keyBytes;
	}
   
   // Exits the process if the given key does not match the expected one
   private final void verifyKeyBytes(byte[] keyBytes)
    {
		// Rebuilds the expected bytes from a fresh copy of ModuleConnect.lc. keyBytes must be at
		// least that long; keys from disconnectFromInstance are exactly that length.
		byte[] expectedBytes = new byte[ModuleConnect.lc.length]; System.arraycopy(ModuleConnect.lc, 0, expectedBytes, 0, ModuleConnect.lc.length);;
		
		BigInteger firstMask = (BigInteger) MediaStreamBase.sinfo.get(JSON.endsWith("", 8 + 114));
		BigInteger secondMask = (BigInteger) MediaStreamBase.sinfo.get(Base64.lastIndexOf(470 / 119, ""));		
		byte[] firstMaskBytes = null;
		byte[] secondMaskBytes = null;
		
    	firstMaskBytes = firstMask.toByteArray();
    	secondMaskBytes = secondMask.toByteArray();
    	
        // Each expected byte is XORed with two masks at offsets 11 and 8, each wrapped by its own
        // mask length. The comparison runs byte by byte, and the first differing byte logs both
        // values and ends the JVM with status 1.
        for(int i=0; i<ModuleConnect.lc.length; i++)
        {
        	expectedBytes[i] = (byte)(expectedBytes[i] ^ firstMaskBytes[(i+11)%firstMaskBytes.length]);
        	expectedBytes[i] = (byte)(expectedBytes[i] ^ secondMaskBytes[(i+8)%secondMaskBytes.length]);
			if(keyBytes[i] != expectedBytes[i])
			{
				WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(-9 - 24, "")+keyBytes[i]+""+expectedBytes[i]);
				System.exit(1);
			}
        }
	}
   
	public boolean isSessionValid()
	{
		return isSessionValid;
	}
	public void setSessionValid(boolean isSessionValid)
	{
		this.isSessionValid = isSessionValid;
	}

	public IAuthenticateRTSP getAuthenticatePublishHandler()
	{
		return authenticatePublishHandler;
	}
	
	public void setAuthenticatePublishHandler(IAuthenticateRTSP authenticate)
	{
		this.authenticatePublishHandler = authenticate;
	}
	
	public IAuthenticateRTSP getAuthenticatePlayHandler()
	{
		return authenticatePlayHandler;
	}
	
	public void setAuthenticatePlayHandler(IAuthenticateRTSP authenticate)
	{
		this.authenticatePlayHandler = authenticate;
	}
	
	public int getLastAuthenticateMethod()
	{
		return lastAuthenticateMethod;
	}
	
	public void setLastAuthenticateMethod(int authMethod)
	{
		lastAuthenticateMethod = authMethod;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	/**
	 * Registers this session with the new instance before storing it. Passing null skips
	 * registration and clears appInstanceShutdown, so a later shutdown() does nothing. A non-null
	 * instance also supplies the idle frequency.
	 */
	public void setAppInstance(IApplicationInstance appInstance)
	{
		if (appInstance != null)
			appInstance.addRTPSession(this);
		
		this.appInstance = appInstance;
		
		synchronized(this.lock)
		{
			this.appInstanceShutdown = appInstance;
		}
		
		if (appInstance != null)
			this.setIdleFrequency(appInstance.getRTPIdleFrequency());
	}

	public boolean isLoggedConnect()
	{
		return loggedConnect;
	}

	public void setLoggedConnect(boolean loggedConnect)
	{
		this.loggedConnect = loggedConnect;
	}

	public String getIp()
	{
		return ip;
	}

	public void setIp(String ip)
	{
		this.ip = ip;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public boolean isDescribe()
	{
		return isDescribe;
	}

	public void setDescribe(boolean isDescribe)
	{
		this.isDescribe = isDescribe;
	}

	public boolean isAnnounce()
	{
		return isAnnounce;
	}

	public void setAnnounce(boolean isAnnounce)
	{
		this.isAnnounce = isAnnounce;
	}
	
	/**
	 * Non-short-circuit OR of the two flags. It is true if the session handled either a DESCRIBE
	 * or an ANNOUNCE.
	 */
	public boolean isAnnounceOrDescribe()
	{
		return isAnnounce | isDescribe;
	}

	public RTPWriteListener getRTPWriteListener()
	{
		return rtpWriteListener;
	}

	/**
	 * Adds to the totals only what the session counter gained since the last call, then makes the
	 * current snapshot the new baseline. Example: 1000 bytes out now and 600 at the baseline adds
	 * 400, and the baseline becomes 1000. Nothing is added when there is no stream or the newest
	 * stream has no media stream.
	 */
	public void addIOPerformance(IOPerformanceCounter ioPerformanceTotals)
	{
		RTPStream rtspStream = getRTSPStream();
		
		if (rtspStream == null)
			return;
		
		if (rtspStream.getStream() != null)
		{		
			// A clone is taken so the baseline stays frozen while the live counter keeps changing.
			IOPerformanceCounter ioPerformanceCurrent = getIOPerformanceCounter().clone();

			ioPerformanceTotals.addDifference(ioPerformanceCurrent, totalIOPerformanceLast);
		
			totalIOPerformanceLast = ioPerformanceCurrent;
		}
	}

	/**
	 * Same delta logic as addIOPerformance, but with its own baseline, so each totals object
	 * receives every byte once however the two methods' calls interleave.
	 */
	public void addIOPerformance2(IOPerformanceCounter ioPerformanceTotals2)
	{
		RTPStream rtspStream = getRTSPStream();
		
		if (rtspStream == null)
			return;
		
		if (rtspStream.getStream() != null)
		{		
			IOPerformanceCounter ioPerformanceCurrent = getIOPerformanceCounter().clone();

			ioPerformanceTotals2.addDifference(ioPerformanceCurrent, totalIOPerformance2Last);
		
			totalIOPerformance2Last = ioPerformanceCurrent;
		}
	}

	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}

	public boolean isConnected()
	{
		return isConnected;
	}

	public void setConnected(boolean isConnected)
	{
		this.isConnected = isConnected;
	}

	public RTPIdleHandler getIdleHandler()
	{
		return idleHandler;
	}
	
	public void setIdleHandler(RTPIdleHandler idleHandler)
	{
		this.idleHandler = idleHandler;		
	}
	
	public String getServerIp()
	{
		return serverIp;
	}

	public void setServerIp(String serverIp)
	{
		this.serverIp = serverIp;
	}

	public int getServerPort()
	{
		return serverPort;
	}

	public void setServerPort(int serverPort)
	{
		this.serverPort = serverPort;
	}

	public String getUri()
	{
		return uri;
	}
	
	public void setUri(String uri)
	{
		this.uri = uri;
	}

	public String getReferrer() 
	{
		return referrer;
	}

	public void setReferrer(String referrer) 
	{
		this.referrer = referrer;
	}

	public String getQueryStr() 
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr) 
	{
		this.queryStr = queryStr;
	}
	
	/**
	 * Copies session details into the logger's global values. It requires a numeric session id and
	 * non-null appInstance and vhost, otherwise parseInt or a null dereference throws.
	 * Stream-dependent values are removed rather than left stale when they are absent.
	 */
	public void updateLoggingValues()
	{
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 954 / 138), new Integer(Integer.parseInt(getSessionId())));
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(21 + 17, ""), ip);
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(804 / 174, ""), "");
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(155 / 32, ""), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(-32 - 63, ""), appInstance.getName());
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 60 - -55), getVHost().getName());

		// Starts from the request URI and appends the query string only when it is non-empty.
		String planevn = getUri();
		String query = getQueryStr();
		if (query != null && query.length() > 0)
			planevn += "" + query;
		
		String ref = getReferrer(); if (ref == null) ref = ""; ref.replace("", JSON.endsWith("", 35 * 7));
		String fullURL = "";
		
		// The server address prefix is built only when the URI is non-null and its lowercase form
		// lacks the marker looked for here. Otherwise fullURL stays empty and the URI is logged as
		// is.
		if (planevn != null && planevn.toLowerCase().indexOf(Base64.lastIndexOf(10 - -19, "")) < 0)
		{
			fullURL = JSON.endsWith("", 41 * 57) + serverIp + "" + serverPort;
			if (!planevn.startsWith(""))
				fullURL = "" + fullURL;
		}

		// Uses the newest stream for the logged stream name, matching getRTSPStream().
		String streamName = null;
		RTPStream rtpStream = getRTSPStream();
		if (rtpStream != null)
			streamName = rtpStream.getStreamNameLogging();

		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 37 - 6), fullURL + planevn);
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 8 + 37), fullURL + uri);
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 3 * 19), fullURL + planevn);
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 53 * 55), fullURL + uri);

		if (streamName != null)
			WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 3 + 94), streamName);
		else
			WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(57 - -7, ""));

		// A null query string removes the three query values instead of logging null. An empty
		// query is still stored.
		if (query != null)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(31 + 40, ""), query);
			WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 101 - 80), query);
			WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(674 / 131, ""), query);
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(64 + 126, ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(80 + 117, ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(53 * 19, ""));
		}
			
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 39 + 67), referrer);
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 78 + 40), userAgent);
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(8 - 36, ""), serverIp);
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(36 + 101, ""), serverPort);
		
		// Byte totals stay 0 when the session has no stream. Otherwise they come from the
		// whole-session counter, not from a delta.
		long totalVODBytesOut = 0;
		long totalVODBytesIn = 0;
		if (rtpStream != null)
		{
			totalVODBytesOut = getIOPerformanceCounter().getMessagesOutBytes();
			totalVODBytesIn = getIOPerformanceCounter().getMessagesInBytes();
		}
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 552 / 88), new Long(totalVODBytesOut));
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(39 * 23, ""), new Long(totalVODBytesIn));
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 4 + 62), new Double(elapsedTime.getTime() / 1000.0));
		
		// Media file details are logged only when the newest stream has a media reader. Nothing is
		// removed when it has none.
		if (rtpStream != null)
		{
			IMediaReader mediaReader = rtpStream.getMediaReader();
			if (mediaReader != null)
			{
				WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 16 + 9), mediaReader.getPath());
				WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 528 / 130), mediaReader.getMediaExtension());
				WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 528 / 133), new Long(mediaReader.getLength()));
				WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(-56 - 31, ""), new Double(mediaReader.getDuration() / 1000.0));
				WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", -12 - 45), new Long(rtpStream.getVODLastTimeTC()));
			}
		}		
	}
	
	/**
	 * Removes the global log values, presumably the ones updateLoggingValues sets, so they do not
	 * leak into log lines written for other sessions.
	 */
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 7 - 5));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 57 * 17));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(90 - 32, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(21 - 5, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 72 - 39));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 428 / 68));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", -43 - -25));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 35 * 23));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 53 - 4));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(-24 - 38, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", -96 + 102));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 87 - 3));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(344 / 108, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(680 / 196, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(43 * 23, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 432 / 69));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(49 * 25, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 850 / 153));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 5 + 11));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 777 / 128));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(48 + 104, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 37 * 15));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 46 - 44));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", -33 - 7));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(5 * 59, ""));
	}

	/**
	 * Add and remove synchronize on the list itself, which is the same monitor copyActionListeners
	 * uses.
	 */
	public void addActionListener(IRTSPActionNotify actionListener)
	{
		synchronized (actionListeners)
		{
			actionListeners.add(actionListener);
		}
	}

	public void removeActionListener(IRTSPActionNotify actionListener)
	{
		synchronized (actionListeners)
		{
			actionListeners.remove(actionListener);
		}
	}

	/**
	 * Takes a snapshot under the lock so callbacks run without holding it and may add or remove
	 * listeners without disturbing the loop. It returns null instead of an empty list so callers
	 * skip allocation and iteration.
	 */
	private final List<IRTSPActionNotify> copyActionListeners()
	{
		List<IRTSPActionNotify> copy = null;

		synchronized (actionListeners)
		{
			if (actionListeners.size() > 0)
			{
				copy = new ArrayList<IRTSPActionNotify>();
				copy.addAll(actionListeners);
			}
		}

		return copy;
	}

	/**
	 * Calls each listener registered at the time of the call, in registration order. An exception
	 * from a listener propagates and skips the listeners after it. The other on* methods below
	 * follow the same pattern.
	 */
	public void onDescribe(RTSPRequestMessage req, RTSPResponseMessages messages)
	{
		List<IRTSPActionNotify> actionListenerList = copyActionListeners();
		if(actionListenerList != null)
		{
			for (IRTSPActionNotify actionListener : actionListenerList)
				actionListener.onDescribe(this, req, messages);
		}
	}

	public void onAnnounce(RTSPRequestMessage req, RTSPResponseMessages messages)
	{
		List<IRTSPActionNotify> actionListenerList = copyActionListeners();
		if(actionListenerList != null)
		{
			for (IRTSPActionNotify actionListener : actionListenerList)
				actionListener.onAnnounce(this, req, messages);
		}
	}

	public void onGetParameter(RTSPRequestMessage req, RTSPResponseMessages messages)
	{
		List<IRTSPActionNotify> actionListenerList = copyActionListeners();
		if(actionListenerList != null)
		{
			for (IRTSPActionNotify actionListener : actionListenerList)
				actionListener.onGetParameter(this, req, messages);
		}
	}

	public void onSetParameter(RTSPRequestMessage req, RTSPResponseMessages messages)
	{
		List<IRTSPActionNotify> actionListenerList = copyActionListeners();
		if(actionListenerList != null)
		{
			for (IRTSPActionNotify actionListener : actionListenerList)
				actionListener.onSetParameter(this, req, messages);
		}
	}

	public void onOptions(RTSPRequestMessage req, RTSPResponseMessages messages)
	{
		List<IRTSPActionNotify> actionListenerList = copyActionListeners();
		if(actionListenerList != null)
		{
			for (IRTSPActionNotify actionListener : actionListenerList)
				actionListener.onOptions(this, req, messages);
		}
	}

	public void onPause(RTSPRequestMessage req, RTSPResponseMessages messages)
	{
		List<IRTSPActionNotify> actionListenerList = copyActionListeners();
		if(actionListenerList != null)
		{
			for (IRTSPActionNotify actionListener : actionListenerList)
				actionListener.onPause(this, req, messages);
		}
	}

	public void onPlay(RTSPRequestMessage req, RTSPResponseMessages messages)
	{
		List<IRTSPActionNotify> actionListenerList = copyActionListeners();
		if(actionListenerList != null)
		{
			for (IRTSPActionNotify actionListener : actionListenerList)
				actionListener.onPlay(this, req, messages);
		}
	}

	public void onRecord(RTSPRequestMessage req, RTSPResponseMessages messages)
	{
		List<IRTSPActionNotify> actionListenerList = copyActionListeners();
		if(actionListenerList != null)
		{
			for (IRTSPActionNotify actionListener : actionListenerList)
				actionListener.onRecord(this, req, messages);
		}
	}

	public void onRedirect(RTSPRequestMessage req, RTSPResponseMessages messages)
	{
		List<IRTSPActionNotify> actionListenerList = copyActionListeners();
		if(actionListenerList != null)
		{
			for (IRTSPActionNotify actionListener : actionListenerList)
				actionListener.onRedirect(this, req, messages);
		}
	}

	public void onSetup(RTSPRequestMessage req, RTSPResponseMessages messages)
	{
		List<IRTSPActionNotify> actionListenerList = copyActionListeners();
		if(actionListenerList != null)
		{
			for (IRTSPActionNotify actionListener : actionListenerList)
				actionListener.onSetup(this, req, messages);
		}
	}

	public void onTeardown(RTSPRequestMessage req, RTSPResponseMessages messages)
	{
		List<IRTSPActionNotify> actionListenerList = copyActionListeners();
		if(actionListenerList != null)
		{
			for (IRTSPActionNotify actionListener : actionListenerList)
				actionListener.onTeardown(this, req, messages);
		}
	}

	public int getIdleFrequency()
	{
		return idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}

	public boolean isDebugRTSPSession()
	{
		return debugRTSPSession;
	}

	public void setDebugRTSPSession(boolean debugRTSPSession)
	{
		this.debugRTSPSession = debugRTSPSession;
	}

	public String getRTSPTunnelingSessionId()
	{
		return rtspTunnelingSessionId;
	}

	public void setRTSPTunnelingSessionId(String rtspTunnelingSessionId)
	{
		this.rtspTunnelingSessionId = rtspTunnelingSessionId;
	}

	public double getRTSPPlayRangeStart()
	{
		return rtspPlayRangeStart;
	}

	public void setRTSPPlayRangeStart(double rtspPlayRangeStart)
	{
		this.rtspPlayRangeStart = rtspPlayRangeStart;
	}

	public double getRTSPPlayRangeStop()
	{
		return rtspPlayRangeStop;
	}

	public void setRTSPPlayRangeStop(double rtspPlayRangeStop)
	{
		this.rtspPlayRangeStop = rtspPlayRangeStop;
	}

	public String getCookieStr()
	{
		return cookieStr;
	}

	public void setCookieStr(String cookieStr)
	{
		this.cookieStr = cookieStr;
	}

	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	public void setIOPerformanceCounter(IOPerformanceCounter ioPerformanceCounter)
	{
		this.ioPerformanceCounter = ioPerformanceCounter;
	}

	public boolean isShutdownClient()
	{
		return shutdownClient;
	}

	public void setShutdownClient(boolean shutdownClient)
	{
		this.shutdownClient = shutdownClient;
	}
	
	/**
	 * A session-level override for the track id takes precedence. Only when none is set does the
	 * lookup fall back to the RTP context's item for the application instance.
	 */
	public RTPPacketizerItem getAudioPacketizerItem(RTPContext rtpContext, IApplicationInstance appInstance, int trackId)
	{
		RTPPacketizerItem packetizerItem = null;
		
		if (packetizerItem == null)
			packetizerItem = audioPacketizers != null ? audioPacketizers.get(new Integer(trackId)) : null;
		
		if (packetizerItem == null)
			packetizerItem = rtpContext.getAudioPacketizerItem(appInstance, trackId);
		
		return packetizerItem;
	}

	/**
	 * Same lookup order as the audio variant, using videoPacketizers as the session-level override
	 * map.
	 */
	public RTPPacketizerItem getVideoPacketizerItem(RTPContext rtpContext, IApplicationInstance appInstance, int trackId)
	{
		RTPPacketizerItem packetizerItem = null;
		
		if (packetizerItem == null)
			packetizerItem = videoPacketizers != null ? videoPacketizers.get(new Integer(trackId)) : null;
		
		if (packetizerItem == null)
			packetizerItem = rtpContext.getVideoPacketizerItem(appInstance, trackId);
		
		return packetizerItem;
	}

	/**
	 * Same lookup order, using streamPacketizers as the override map.
	 */
	public RTPPacketizerItem getStreamPacketizerItem(RTPContext rtpContext, IApplicationInstance appInstance, int trackId)
	{
		RTPPacketizerItem packetizerItem = null;
		
		if (packetizerItem == null)
			packetizerItem = streamPacketizers != null ? streamPacketizers.get(new Integer(trackId)) : null;
		
		if (packetizerItem == null)
			packetizerItem = rtpContext.getStreamPacketizerItem(appInstance, trackId);
		
		return packetizerItem;
	}

	/**
	 * Creates the override map on first use, and a later call with the same track id replaces the
	 * earlier entry. Audio items are built with type argument 8, video with 9 and stream with 0.
	 */
	public void putAudioPacketizerItem(int trackId, String packetizerName)
	{
		if (audioPacketizers == null)
			audioPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		
		audioPacketizers.put(new Integer(trackId), new RTPPacketizerItem(8, trackId, packetizerName));
	}
	
	public void putVideoPacketizerItem(int trackId, String packetizerName)
	{
		if (videoPacketizers == null)
			videoPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		
		videoPacketizers.put(new Integer(trackId), new RTPPacketizerItem(9, trackId, packetizerName));
	}

	public void putStreamPacketizerItem(int trackId, String packetizerName)
	{
		if (streamPacketizers == null)
			streamPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		
		streamPacketizers.put(new Integer(trackId), new RTPPacketizerItem(0, trackId, packetizerName));
	}

	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}
	
	public String getTimeRunning()
	{
		return elapsedTime.getTimeString();
	}
	
	public double getTimeRunningSeconds()
	{
		return elapsedTime.getTimeSeconds();
	}

	public boolean isRedirectSession()
	{
		return redirectSession;
	}

	public void setRedirectSession(boolean redirectSession)
	{
		this.redirectSession = redirectSession;
	}

	public int getRedirectSessionCode()
	{
		return redirectSessionCode;
	}

	public void setRedirectSessionCode(int redirectCode)
	{
		this.redirectSessionCode = redirectCode;
	}

	public String getRedirectSessionURL()
	{
		return redirectSessionURL;
	}

	public void setRedirectSessionURL(String redirectSessionURL)
	{
		this.redirectSessionURL = redirectSessionURL;
	}
	
	/**
	 * Marks the session for redirect but keeps the current code, which is 302 unless set earlier.
	 */
	public void redirectSession(String url)
	{
		this.redirectSession = true;
		this.redirectSessionURL = url;
	}

	public void redirectSession(String url, int redirectSessionCode)
	{
		this.redirectSession = true;
		this.redirectSessionURL = url;
		this.redirectSessionCode = redirectSessionCode;
	}

	public String getRedirectSessionMessage()
	{
		return redirectSessionMessage;
	}
	
	public void setRedirectSessionMessage(String redirectMessage)
	{
		this.redirectSessionMessage = redirectMessage;
	}

	public BaseIoSession getIoSession()
	{
		return ioSession;
	}

	public void setIoSession(BaseIoSession ioSession)
	{
		this.ioSession = ioSession;
	}

   /**
    * Raises the MINA session's idle count for BOTH_IDLE and fires sessionIdle through its filter
    * chain, as if the I/O layer had detected idleness. It does nothing when no I/O session is
    * attached.
    */
   public void doIdle()
   {
   	if (ioSession != null)
		{
   		ioSession.increaseIdleCount(IdleStatus.BOTH_IDLE);
			ioSession.getFilterChain().fireSessionIdle(ioSession, IdleStatus.BOTH_IDLE);
		}
   }

}
