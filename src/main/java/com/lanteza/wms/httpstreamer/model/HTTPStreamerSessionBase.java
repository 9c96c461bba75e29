/*
 * Holds the state of one HTTP streaming client session, kept across the requests that belong to
 * it. This covers its identity, owning vhost and application instance, request metadata, play and
 * stream bookkeeping, redirect settings and transcoder VOD index data. The monitor `lock` guards
 * the timeout, activity, validation and play-logged flags, the file-info map and the user headers;
 * streamNamePartMap and streamDomainStrSet are guarded by synchronizing on the collections
 * themselves. extractHTTPRequestInfo fills the request fields, touch records activity, isTimeout
 * detects idle sessions, and shutdownLocked and shutdown tear the session down.
 * updateLoggingValues and clearLoggingValues are used in pairs around log calls because they
 * change process-global log values.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Declared abstract, so it is only instantiated through a subclass; every method shown here has a
 * body that subclasses inherit or override.
 */
public abstract class HTTPStreamerSessionBase implements IHTTPStreamerSession
{

	/**
	 * Formats the current time for getHTTPDate using a pattern from JSON.endsWith, the GMT time
	 * zone and the US locale. A commons-lang FastDateFormat is thread-safe, so one instance serves
	 * all callers without locking.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(JSON.endsWith("",43*15), SystemUtils.gmtTimeZone, Locale.US);
	
	public static final String DATEFORMAT = "";
	
	/**
	 * Private and read or written only under `lock`; subclasses change it through setValidated.
	 */
	private boolean validated = false;
	protected String sessionId = null;
	protected int sessionType = 0;
	protected int sessionProtocol = -1;
	protected IVHost vhost = null;
	protected IApplicationInstance appInstance = null;
	protected boolean timeoutSession = false;
	/**
	 * Compared against differences between the `now` values passed to touch and isTimeout, so it
	 * must use the same unit as those values.
	 */
	protected int sessionTimeout = 20000;
	/**
	 * A value of -1 means touch has never been called; isTimeout then measures idleness from
	 * firstCheck instead.
	 */
	protected long lastRequest = -1;
	/**
	 * Set by the first call to isTimeout and never reset, so a session that is never touched times
	 * out relative to when polling began.
	 */
	protected long firstCheck = -1;
	/**
	 * Monitor shared by the synchronized accessors in this class; getLock exposes it so callers
	 * can hold it across several calls.
	 */
	protected Object lock = new Object();
	/**
	 * Starts true and is cleared by shutdownLocked through setActive(false).
	 */
	protected boolean isActive = true;
	protected boolean acceptSession = true;
	
	protected IMediaStream stream = null;
	/**
	 * Set at most once by checkAndSetPlayLogged. shutdown clears it after writing the play log
	 * entry.
	 */
	protected boolean isPlayLogged = false;
	
	/**
	 * Baseline snapshot for addIOPerformance. It is kept separate from the one for
	 * addIOPerformance2, so the two callers each measure growth since their own previous call.
	 */
	protected IOPerformanceCounter totalIOPerformanceLast = new IOPerformanceCounter();
	protected IOPerformanceCounter totalIOPerformance2Last = new IOPerformanceCounter();
	
	protected ConnectionHolder connectionHolder = new ConnectionHolder(null);
	
	protected IHTTPStreamerAdapter httpStreamerAdapter = null;
	
	protected String liveStreamingPacketizer = null;
	
	protected String ipAddress = null;
	
	/**
	 * Guarded by synchronizing on the map itself, not on `lock`.
	 */
	protected Map<String, HTTPStreamerStreamNameParts> streamNamePartMap = new HashMap<String, HTTPStreamerStreamNameParts>();

	protected String streamName = null;
	protected String streamExt = null;
	
	protected String serverIp = null;
	protected int serverPort = 80;
	protected String userAgent = null;
	protected String uri = null;
	protected String referrer = null;
	protected String queryStr = null;
	protected String userQueryStr = null;
	/**
	 * Extra response headers that addUserHTTPHeaders copies into responses; guarded by `lock`.
	 */
	protected Map<String, String> userHTTPHeaders = new HashMap<String, String>();
	protected String cookieStr = null;
	/**
	 * Filled from the request's header map by extractHTTPRequestInfo; read without locking.
	 */
	protected Map<String,String> httpHeaders = new HashMap<String,String>();
	
	protected HTTPStreamerMediaCasterStreamLock mediaCasterStreamLock = new HTTPStreamerMediaCasterStreamLock();
	
	protected long streamPosition = 0;
	
	protected IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();

	/**
	 * Holds keys built by getStreamDomainStr; reads and bulk adds synchronize on the set.
	 */
	protected Set<String> streamDomainStrSet = new HashSet<String>();
	
	protected WMSProperties properties = new WMSProperties();

	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	
	protected Map<String, HTTPStreamerFileInfo> fileInfoMap = new HashMap<String, HTTPStreamerFileInfo>();
	
	protected long playStart = 0;
	/**
	 * -1 until setPlayDuration is called.
	 */
	protected long playDuration = -1;
	
	// fields for transcoder vod items
	protected String vodTranscodeNGRP = null;
	protected boolean redirectSession = false;
	/**
	 * 302 is the HTTP "Found" status; it is used by doSessionRedirect() unless replaced through
	 * setRedirectSessionCode or the two-argument redirectSession.
	 */
	protected int redirectSessionCode = 302;
	protected String redirectSessionURL = null;
	/**
	 * Optional body that doSessionRedirect writes after the headers; when it is null, no body is
	 * written.
	 */
	protected byte[] redirectSessionBody = null;
	protected String redirectSessionContentType = null;
	protected TranscoderVODSession transcoderVODSession = null;
	/**
	 * Ordered list of destination names that sits alongside transcoderVODIndexDestinationsMap.
	 * Both are returned as live collections, not copies.
	 */
	protected List<String> transcoderVODIndexDestinationsOrder = new ArrayList<String>();
	protected Map<String, IHTTPStreamerTranscoderVODDestinationIndex> transcoderVODIndexDestinationsMap = new HashMap<String, IHTTPStreamerTranscoderVODDestinationIndex>();
	protected IHTTPStreamerTranscoderVODIndex transcoderVODIndex = null;
	
	// dvr
	private DvrSessionInfo dvrSessionInfo;

	protected boolean isHTTPOrigin = false;
	/**
	 * Starts true, so only the first call to getAndClearNotifyCreate returns true; the atomic swap
	 * keeps this so under concurrent callers.
	 */
	protected AtomicBoolean notifyCreate = new AtomicBoolean(true);

	
	public HTTPStreamerSessionBase()
    {
    }
	
	/**
	 * Builds the lookup key for streamDomainStrSet by concatenating the vhost name, the
	 * application context string and the stream name, in that order. appInstance and its vhost
	 * must be non-null.
	 */
	public String getStreamDomainStr(IApplicationInstance appInstance, String streamName)
	{
		return appInstance.getVHost().getName()+""+appInstance.getContextStr()+""+streamName;
	}
	
	/**
	 * Delegates to the media-caster lock with this session's appInstance; releaseRepeaterStreams
	 * undoes it during shutdown.
	 */
	public void lockRepeaterStreams(List<String> streamDomainStrList, String assignedStreamName, String websocketKey,String userQueryStr)
	{
		mediaCasterStreamLock.lockRepeaterStreams(streamDomainStrList, appInstance, assignedStreamName, websocketKey, userQueryStr);
	}

	private final void releaseRepeaterStreams()
	{
	    mediaCasterStreamLock.unlockRepeaterStreams(appInstance);
	}
	
	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	public String getSessionId()
	{
		return sessionId;
	}
	
	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}
	
	public IVHost getVHost()
	{
		return vhost;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}
	
	/**
	 * Records the time of the latest request; isTimeout measures idleness from this value.
	 */
	public void touch(long now)
	{
		synchronized(lock)
		{
			lastRequest = now;
		}
	}
	
	public long getLastRequest()
	{
		return lastRequest;
	}
	
	/**
	 * The session only times out when timeoutSession is set. Idleness is measured from
	 * lastRequest, or from the first isTimeout call if touch never ran. Example with
	 * sessionTimeout 20000 and lastRequest 1000: now 21000 gives a gap of 20000, which is not
	 * greater, so the result is false; now 21001 gives true. firstCheck is recorded even when
	 * timeouts are disabled.
	 */
	public boolean isTimeout(long now)
	{
		boolean ret = false;
		synchronized (lock)
		{
			if (firstCheck==-1)
				firstCheck = now;
			
			if (timeoutSession)
			{
				if (lastRequest >= 0)
				{
					if(now - lastRequest > sessionTimeout)
						ret = true;
				}
				else if(now - firstCheck > sessionTimeout)
					ret = true;
			}
		}
				
		return ret;
	}
	
	public void setActive(boolean isActive)
	{
		synchronized (lock)
		{
			this.isActive = isActive;
		}
	}

	public boolean isActive()
	{
		synchronized(lock)
		{
			return isActive;
		}
	}

	/**
	 * Binds the application instance to the current thread, but only when the caller runs on a
	 * VHostWorkerThread; on other threads it does nothing.
	 */
	public void setThreadContext(IApplicationInstance appInstance)
	{
		if (Thread.currentThread() instanceof VHostWorkerThread)
			((VHostWorkerThread) Thread.currentThread()).setAppInstance(appInstance);
	}

	/**
	 * Snapshots appInstance under the lock, sets the thread context, marks the session inactive,
	 * asks the adapter to shut the session down, then removes the session from its application
	 * instance. Each step catches and logs its own exception, so a failure in the adapter call
	 * still lets the removal run.
	 */
	public void shutdownLocked()
	{
		IApplicationInstance appInstance = null;
		synchronized (lock)
		{
			appInstance = this.appInstance;
		}
		if (appInstance!=null)
			setThreadContext(appInstance);

		setActive(false);

		try
		{
			if (httpStreamerAdapter!=null)
				httpStreamerAdapter.shutdownSession(appInstance, this);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.lastIndexOf(87+19,""));
		}
		
		if (appInstance!=null)
		{
			try
			{
				appInstance.removeHTTPStreamerSession(this);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.endsWith("",-31-(-35)));
			}
		}
	}
	
	/**
	 * Tears down stream resources in a fixed order: release repeater locks, shut down the VOD
	 * session for the stream, write the play log entry, detach and close the stream, remove it
	 * from the stream map, and unlink it from this session. The stream map and VOD session are
	 * only fetched when appInstance is non-null, so without one those steps are skipped.
	 */
	public void shutdown()
	{
		IMediaStream stream = null;
		IApplicationInstance appInstance = null;
		MediaStreamMap streamMap = null;
		TranscoderVODSession transcoderVODSession = null;
		synchronized (lock)
		{
			stream = this.stream;
			appInstance = this.appInstance;
		}
		if (appInstance!=null)
		{
			streamMap = appInstance.getStreams();
			transcoderVODSession = getTranscoderVODSession();
			setThreadContext(appInstance);
		}
		
		try
		{
			releaseRepeaterStreams();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.endsWith("",38-(+12)));
		}
			
		if (stream!=null && transcoderVODSession!=null)
		{
			try
			{
				// remove/shutdown vod session
				transcoderVODSession.shutdown(stream);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.endsWith("",13*7));
			}
		}

		try
		{
			// The play entry is written only if play was logged, and the flag is then cleared, so
			// a second shutdown writes no duplicate entry.
			if (stream!=null && isPlayLogged())
			{
				updateLoggingValues();
				// The info entry carries status 200 and the stream name. It sits between
				// updateLoggingValues and clearLoggingValues, so the global session values are set
				// while it is written.
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info((String)null, stream, JSON.endsWith("",63-38), "", 200, stream.getName());
				clearLoggingValues();
				setPlayLogged(false);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.lastIndexOf(395/81,""));
		}

		// The field is cleared under the lock before close; the local copy keeps the reference for
		// the remaining steps.
		synchronized (lock)
		{
			this.stream = null;
		}
	
		if (stream!=null)
		{
			try
			{
				stream.close();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.endsWith("",135/32));
			}
		}
		
		if (stream!=null)
		{
			if (streamMap!=null)
			{
				try
				{
					// Removal from the stream map is wrapped in the same set/clear pair of global
					// log values as the play entry.
					updateLoggingValues();
					streamMap.removeStream(stream.getSrc());
					clearLoggingValues();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.endsWith("",101+61));
				}
			}
			
			// Clears the stream's back-reference to this session as the last teardown step.
			stream.setHTTPStreamerSession(null);
		}
	}

	public IMediaStream getStream()
	{
		return stream;
	}

	public void setStream(IMediaStream stream)
	{
		this.stream = stream;
	}

	public boolean isTimeoutSession()
	{
		synchronized(lock)
		{
			return timeoutSession;
		}
	}

	public void setTimeoutSession(boolean timeoutSession)
	{
		synchronized(lock)
		{
			this.timeoutSession = timeoutSession;
		}
	}

	public int getSessionTimeout()
	{
		synchronized(lock)
		{
			return sessionTimeout;
		}
	}

	public void setSessionTimeout(int sessionTimeout)
	{
		synchronized(lock)
		{
			this.sessionTimeout = sessionTimeout;
		}
	}
	
	public boolean isValidated()
	{
		synchronized(lock)
		{
			return validated;
		}				
	}

	protected void setValidated(boolean validated)
	{
		synchronized(lock)
		{
			this.validated = validated;
		}		
	}
	
	/**
	 * Test-and-set under the lock: the first caller gets false and the flag becomes true, and
	 * later callers get true until setPlayLogged(false) resets it.
	 */
	public boolean checkAndSetPlayLogged()
	{
		synchronized (lock)
		{
			boolean ret = isPlayLogged;
			if (!isPlayLogged)
				isPlayLogged = true;
			return ret;
		}
	}
	
	public boolean isPlayLogged()
	{
		synchronized (lock)
		{
			return isPlayLogged;
		}
	}

	public void setPlayLogged(boolean playLogged)
	{
		synchronized (lock)
		{
			this.isPlayLogged = playLogged;
		}
	}
	
	/**
	 * Does nothing when there is no stream. It passes the stream's cloned current counter and the
	 * previous baseline to diff.addDifference, then stores the clone as the new baseline, so the
	 * next call measures only from this point.
	 */
	public void addIOPerformance(IOPerformanceCounter diff)
	{
		if (stream!=null)
		{
			IOPerformanceCounter currPerf = stream.getMediaIOPerformance().clone();
			diff.addDifference(currPerf, totalIOPerformanceLast);
			totalIOPerformanceLast = currPerf;
		}
	}
	
	/**
	 * Same scheme as addIOPerformance, but it uses its own baseline, so calls to one method do not
	 * shift the other's measurement.
	 */
	public void addIOPerformance2(IOPerformanceCounter diff)
	{
		if (stream!=null)
		{
			IOPerformanceCounter currPerf = stream.getMediaIOPerformance().clone();
			diff.addDifference(currPerf, totalIOPerformance2Last);
			totalIOPerformance2Last = currPerf;
		}
	}

	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}

	public void setHTTPStreamerAdapter(IHTTPStreamerAdapter httpStreamerAdapter)
	{
		this.httpStreamerAdapter = httpStreamerAdapter;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public int getSessionType()
	{
		return sessionType;
	}

	public void setSessionType(int sessionType)
	{
		this.sessionType = sessionType;
	}

	public String getLiveStreamingPacketizer()
	{
		return liveStreamingPacketizer;
	}

	public void setLiveStreamingPacketizer(String liveStreamingPacketizer)
	{
		this.liveStreamingPacketizer = liveStreamingPacketizer;
	}
	
	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	/**
	 * Publishes session details as process-global log values under keys returned by JSON.endsWith
	 * and Base64.lastIndexOf. getSessionId must parse as an int or Integer.parseInt throws, and
	 * appInstance and the vhost must be set. When a query string is present, the three query
	 * values are put; otherwise they are removed, so a value from an earlier call is not left
	 * behind.
	 */
	public void updateLoggingValues()
	{
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("",711/178), new Integer(Integer.parseInt(getSessionId())));
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("",25*63), getIpAddress());
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(113+65,""), "");
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("",694/151), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("",80+76), appInstance.getName());
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("",-1-(-62)), getVHost().getName());
		String uri = getUri();
		String queryStr = getQueryStr();
		// A non-empty query string is appended to the URI for the combined values; the values
		// built from getUri alone leave it out.
		if (queryStr!=null && queryStr.length()>0)
			uri = uri + "" + queryStr;
		String referrer = getReferrer();
		if (referrer == null)
			referrer = "";
		referrer.replace("", Base64.lastIndexOf(51-(-29),""));
		String server = JSON.endsWith("",938/232)+serverIp+""+serverPort+"";
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(32+28,""), server+uri);
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("",49*17), server+getUri());
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(952/186,""), server+uri);
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(337/100,""), server+getUri());
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("",44-(-57)), streamName);
		
		if (queryStr!=null)
		{
			WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("",105+81), queryStr);
			WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("",627/151), queryStr);
			WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(56-(-62),""), queryStr);
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("",11*53));
			WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(53*3,""));
			WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("",54+19));

		}
		
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("",18-(+28)), this.referrer);
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("",50-(-55)), userAgent);
		
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("",89-(+66)), serverIp);
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(53*5,""), serverPort);
		
		// File details are added only when a file info was stored under the current stream name
		// through putFileInfo.
		HTTPStreamerFileInfo fileInfo = getFileInfo(streamName);
		if (fileInfo!=null)
		{
			WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("",1-(-29)), fileInfo.getFileName());
			WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("",1160/202), fileInfo.getFileExt());
			WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("",114+73), new Long(fileInfo.getFileSize()));
			WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(123+97,""), new Double(fileInfo.getFileLength()));
		}
		
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("",55-(+5)), new Long(ioPerformanceCounter.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(17*29,""), new Long(ioPerformanceCounter.getMessagesInBytes()));
		// Converts the elapsed timer value to a double divided by 1000; for example, 2500 becomes
		// 2.5.
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(19*21,""), new Double(elapsedTime.getTime()/1000.));
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("",-64-(-25)), new Long(streamPosition));
	}
	
	/**
	 * Removes a fixed list of global log values by key, with the keys produced by the same helper
	 * calls used in updateLoggingValues. Calling it after a log call keeps this session's values
	 * off later unrelated entries.
	 */
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("",101+37));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("",57*33));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("",79+77));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("",38-(+13)));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("",284/84));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(28-(+2),""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(141/33,""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(48-(+36),""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(887/151,""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(32-(+2),""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("",10+51));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("",39*45));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(126/42,""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("",27*7));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("",77+71));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("",31*21));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(25*55,""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("",29*3));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("",35*9));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("",880/192));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("",11+109));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("",-53-(+31)));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(98+103,""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(2-(+29),""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("",82-(+4)));
	}

	public int getSessionProtocol()
	{
		return sessionProtocol;
	}

	public void setSessionProtocol(int sessionProtocol)
	{
		this.sessionProtocol = sessionProtocol;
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

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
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
	
	public void rejectSession()
	{
		acceptSession = false;
	}
	
	public void acceptSession()
	{
		acceptSession = true;
	}
	
	public boolean isAcceptSession()
	{
		return acceptSession;
	}

	public void setAcceptSession(boolean accept)
	{
		acceptSession = accept;
	}

	public String getCookieStr()
	{
		return cookieStr;
	}

	public void setCookieStr(String cookieStr)
	{
		this.cookieStr = cookieStr;
	}

	/**
	 * Copies request metadata into the session. The referrer comes from one header and falls back
	 * to a second header. The host header value is split where the searched string occurs: the
	 * part after it is parsed as the port, and a parse failure keeps req.getServerPort(). The URI
	 * header is URL-decoded and split into path and query only when the match lies beyond position
	 * 0. Finally, all request headers are added to httpHeaders.
	 */
	public void extractHTTPRequestInfo(IHTTPRequest req)
	{
		String referrer = req.getHeader(Base64.lastIndexOf(972/141,""));
		if (referrer == null)
			referrer = req.getHeader(Base64.lastIndexOf(14+108,""));
		this.setReferrer(referrer);

		String serverIp = req.getHeader(Base64.lastIndexOf(31-(-59),""));
		int sport = req.getServerPort();
		if (serverIp!=null)
		{
			int cpos = serverIp.indexOf("");
			if (cpos>=0)
			{
				try
				{
					sport = Integer.parseInt(serverIp.substring(cpos+1));
				}
				catch (Exception e)
				{
				}
				serverIp = serverIp.substring(0,cpos);
			}
		}
		this.setServerIp(serverIp);
		this.setServerPort(sport);

		String uri = req.getHeader(Base64.lastIndexOf(41*5,""));
		String qs = null;
		if (uri!=null)
		{
			uri=HTTPStreamerUtils.urlDecode(uri);
			int cpos = uri.indexOf("");
			if (cpos>0)
			{
				qs=uri.substring(cpos+1);
				uri = uri.substring(0,cpos);
			}
		}
		this.setUri(uri);
		this.setQueryStr(qs);

		this.setUserAgent(req.getHeader(JSON.endsWith("",-44-63)));
		this.setCookieStr(req.getHeader(JSON.endsWith("",207/62)));
		this.setIpAddress(req.getRemoteAddr());

		this.httpHeaders.putAll(req.getHeaderMap());
	}

    /**
     * Copies every user header into the response while holding the lock, so concurrent
     * setUserHTTPHeader calls cannot change the map mid-iteration.
     */
    public void addUserHTTPHeaders(IHTTPResponse resp)
    {
		synchronized(lock)
		{
			if (userHTTPHeaders.size() > 0)
			{
				for (String key: userHTTPHeaders.keySet())
					resp.setHeader(key, userHTTPHeaders.get(key));
			}
		}
    }
    
	public void setUserHTTPHeader(String key, String value) 
	{
		synchronized(lock)
		{
			userHTTPHeaders.put(key, value);
		}
	}

	/**
	 * Returns a copy taken under the lock, so callers can iterate it without synchronizing.
	 */
	public Map<String, String> getUserHTTPHeaders() 
	{
		Map<String, String> tmp = new HashMap<String, String>();
		synchronized(lock)
		{
			tmp.putAll(userHTTPHeaders);
		}
		return tmp;
	}
	
	/**
	 * Returns a copy, so changes by the caller do not reach the stored headers.
	 */
	public Map<String, String> getHTTPHeaderMap()
	{
		Map<String, String> result = new HashMap<String, String>();
        result.putAll(httpHeaders);
		return result;
    }
    
	public String getHTTPHeader(String name)
	{
		return httpHeaders.get(name);
	}
	
	/**
	 * Lower-cases the name before lookup, unlike getHTTPHeader. It returns 0 when the header is
	 * absent or not an integer: "42" gives 42, "abc" gives 0.
	 */
	public int getHTTPIntHeader(String name)
	{
		int result = 0;
		try
		{
			String value = httpHeaders.get(name.toLowerCase());
			if (value !=null)
				result = Integer.parseInt(value);
		}
		catch(Exception e)
		{
			
		}
		
		return result;
	}
	
	public Set<String> getHTTPHeaderNames()
	{
	    Set<String> headerSet = new HashSet<String>();
		headerSet.addAll(httpHeaders.keySet());
		return headerSet;
	}
	
	/**
	 * The three stream-name-part accessors synchronize on the map itself.
	 */
	public HTTPStreamerStreamNameParts getStreamNameParts(String streamName) 
	{
		synchronized(streamNamePartMap)
		{
			return streamNamePartMap.get(streamName);
		}
	}

	public boolean containsStreamNameParts(String streamName) 
	{
		synchronized(streamNamePartMap)
		{
			return streamNamePartMap.containsKey(streamName);
		}
	}
	
	public void putStreamNameParts(String streamName, HTTPStreamerStreamNameParts streamNameParts) 
	{
		synchronized(streamNamePartMap)
		{
			streamNamePartMap.put(streamName,streamNameParts);
		}
	}
	
	public long getStreamPosition() 
	{
		return streamPosition;
	}
	
	public void setStreamPosition(long streamPosition)
	{
		this.streamPosition = streamPosition;
	}

	public IOPerformanceCounter getIOPerformanceCounter()
    {
    	return ioPerformanceCounter;
    }

	/**
	 * File info lookups share `lock` with the other session state; updateLoggingValues reads the
	 * entry keyed by streamName.
	 */
	public HTTPStreamerFileInfo getFileInfo(String fileName)
	{
		synchronized(lock)
		{
			return fileInfoMap.get(fileName);
		}
	}

	public void putFileInfo(String fileName, HTTPStreamerFileInfo fileInfo)
	{
		synchronized(lock)
		{
			fileInfoMap.put(fileName, fileInfo);
		}
	}

	public boolean isFileInfo(String fileName)
	{
		synchronized(lock)
		{
			return fileInfoMap.containsKey(fileName);
		}
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String fileName)
	{
		this.streamName = fileName;
	}
	
	public String getStreamExt()
	{
		return streamExt;
	}
	
	public void setStreamExt(String fileExt)
	{
		this.streamExt = fileExt;
	}
	
	public boolean isValidStreamDomainStr(String dn)
	{
		synchronized(streamDomainStrSet)
		{
			return streamDomainStrSet.contains(dn);
		}
	}
	
	
	/**
	 * Copies the set under its monitor, then builds the string outside it, so the lock is not held
	 * during concatenation.
	 */
	public String validStreamDomainToString()
	{
		List<String> streamDomainStrs = new ArrayList<String>();
		
		synchronized(streamDomainStrSet)
		{
			streamDomainStrs.addAll(streamDomainStrSet);
		}
		
		String validStreamDomains = "";
		for(String dn: streamDomainStrs)
		{
			if (validStreamDomains.length()>0)
				validStreamDomains += "";
			validStreamDomains += dn;
		}
		return validStreamDomains;
	}
	
	public boolean containsStreamDomainStr(String dn)
	{
		synchronized(streamDomainStrSet)
		{
			return streamDomainStrSet.contains(dn);
		}
	}
	
	public void removeStreamDomainStr(String dn)
	{
		synchronized(dn)
		{
			streamDomainStrSet.remove(dn);
		}
	}
	
	public List<String> getStreamDomainStrList()
	{
		List<String> tmp = new ArrayList<String>();
		
		synchronized(streamDomainStrSet)
		{
			tmp.addAll(streamDomainStrSet);
		}
		return tmp;
	}
	
	/**
	 * Converts each stream name to a domain key with getStreamDomainStr and this session's
	 * appInstance, which must already be set.
	 */
	public void addStreamDomainStrs(List <String> streamNameStrs)
	{
		synchronized(streamDomainStrSet)
		{
 			for(String streamNameStr: streamNameStrs)
			{
 				String uc = streamNameStr;
 				String key = getStreamDomainStr(appInstance, uc);
 				streamDomainStrSet.add(key);
			}
		}
	}
	
	public void addStreamDomainStr(String dn)
	{
		synchronized(dn)
		{
			streamDomainStrSet.add(dn);
		}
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
	
	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getUserQueryStr()
	{
		return userQueryStr;
	}

	public void setUserQueryStr(String userQueryStr)
	{
		this.userQueryStr = userQueryStr;
	}
	
	public void setDvrSessionInfo(DvrSessionInfo dvrSessionInfo)
	{
		this.dvrSessionInfo = dvrSessionInfo;
	}

	public DvrSessionInfo getDvrSessionInfo()
	{
		return dvrSessionInfo;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}
	
	public boolean isRedirectSession()
	{
		return redirectSession;
	}
	
	public void setRedirectSession(boolean redirect)
	{
		this.redirectSession = redirect;
	}

	public int getRedirectSessionCode()
	{
		return this.redirectSessionCode;
	}
	
	public void setRedirectSessionCode(int redirectCode)
	{
		this.redirectSessionCode = redirectCode;
	}
	
	public String getRedirectSessionURL()
	{
		return this.redirectSessionURL;
	}
	
	public void setRedirectSessionURL(String redirectURL)
	{
		this.redirectSessionURL = redirectURL;
	}
	
	/**
	 * Sets the redirect flag and URL while keeping the current code, which defaults to 302.
	 */
	public void redirectSession(String redirectURL)
	{
		this.redirectSession = true;
		this.redirectSessionURL = redirectURL;
	}
	
	public void redirectSession(String redirectURL, int redirectSessionCode)
	{
		this.redirectSession = true;
		this.redirectSessionURL = redirectURL;
		this.redirectSessionCode = redirectSessionCode;
	}

	/**
	 * Formats the current time in GMT with fastDateFormat and appends a fixed suffix from
	 * JSON.endsWith.
	 */
	public String getHTTPDate()
	{
		return fastDateFormat.format(new Date()) + JSON.endsWith("",43*5);
	}
	
	public byte[] getRedirectSessionBody()
	{
		return redirectSessionBody;
	}
	
	public void setRedirectSessionBody(byte[] bodyData)
	{
		this.redirectSessionBody = bodyData;
	}
	
	public String getRedirectSessionContentType()
	{
		return redirectSessionContentType;
	}
	
	public void setRedirectSessionContentType(String contentType)
	{
		this.redirectSessionContentType = contentType;		
	}

	/**
	 * Uses the redirect URL, content type and code stored on the session.
	 */
	public void doSessionRedirect(IHTTPResponse res)
	{
		doSessionRedirect(res, getRedirectSessionURL(), getRedirectSessionContentType(), getRedirectSessionCode());
	}
	
	/**
	 * Sets the URL and content-type headers only when they are non-null. It then adds the user
	 * headers, a date header and the response code, and writes redirectSessionBody if one is
	 * stored, whatever arguments were passed. Any exception is logged with its text and not
	 * rethrown.
	 */
	public void doSessionRedirect(IHTTPResponse res, String url, String contentType, int httpRedirectCode)
	{
		try
		{
			if (url != null)
				res.setHeader(JSON.endsWith("",46-(-59)), url);
			
			if (contentType != null)
				res.setHeader(JSON.endsWith("",-45-45), contentType);
			
			addUserHTTPHeaders(res);
			res.setHeader(JSON.endsWith("",561/117), getHTTPDate());
			res.setResponseCode(httpRedirectCode);
			if (redirectSessionBody != null)
				res.getOutputStream().write(redirectSessionBody);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.lastIndexOf(7+2,"")+e.toString());
		}
	}
	
	public boolean isHTTPOrigin()
	{
		return isHTTPOrigin;
	}

	public void setHTTPOrigin(boolean isHTTPOrigin)
	{
		this.isHTTPOrigin = isHTTPOrigin;
	}

	public TranscoderVODSession getTranscoderVODSession()
	{
		return transcoderVODSession;
	}
	
	/**
	 * Atomically returns the current flag and sets it to false.
	 */
	public boolean getAndClearNotifyCreate()
	{
		return notifyCreate.getAndSet(false);
	}

	public void setTranscoderVODSession(TranscoderVODSession transcoderVODSession)
	{	
		this.transcoderVODSession = transcoderVODSession;
	}
	
	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}
	
	public void setVODTranscodeNGRP(String ngrpStr)
	{
		vodTranscodeNGRP = ngrpStr;
	}
	
	public IHTTPStreamerTranscoderVODIndex getTranscoderVODIndex()
	{
		return this.transcoderVODIndex;
	}
	
	public void setTranscoderVODIndex(IHTTPStreamerTranscoderVODIndex transcoderVODIndex)
	{
		this.transcoderVODIndex = transcoderVODIndex;
	}
	
	public List<String> getTranscoderVODIndexDestinationsOrder()
	{
		return transcoderVODIndexDestinationsOrder;
	}
	
	/**
	 * Returns the live map, so a caller's changes alter this session's state directly.
	 */
	public Map getTranscoderVODIndexDestinationsMap()
	{
		return transcoderVODIndexDestinationsMap;
	}

	public void indexTranscoderVOD(IHTTPStreamerApplicationContext appContext, String extension)
	{
	}

    /**
     * Returns null when no VOD session is set. Otherwise it reads the destination entry while
     * holding the VOD session's lock, not this session's `lock`.
     */
    public IHTTPStreamerTranscoderVODDestinationIndex getTranscoderVODIndex(String destinationName)
    {
		TranscoderVODSession vodSession = getTranscoderVODSession();
		if (vodSession == null)
			return null;

		synchronized(vodSession.getLock())
		{
			return transcoderVODIndexDestinationsMap.get(destinationName);
		}
    }
	
}
