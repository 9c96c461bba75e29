/*
 * Pulls a live stream from an RTP source whose session description comes from a pluggable
 * provider, and keeps reconnecting until it is told to stop. init reads properties, creates the
 * provider by class name and calls connect, which only schedules a Reconnector on the virtual host
 * thread pool. The Reconnector sleeps, asks the provider for description data and calls
 * openRTPSession until the session field is set or the connection is no longer wanted. doWatchdog
 * checks whether the stream's newest packet sequence advances; after streamTimeout ms with no new
 * packet, forceReset closes the session and schedules another Reconnector. The field lock guards
 * session and connection state, and watchdogLock guards the two flags that keep the watchdog and
 * the Reconnector from working at the same time.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.Iterator;
import java.util.List;

import org.apache.mina.common.IoSession;

public class RTPMediaCaster extends MediaCaster
{
	private static final Class loggingClass = RTPMediaCaster.class;
	
	/**
	 * Transport mode constants; the field starts as UDP and init replaces it with the application
	 * instance's configured mode.
	 */
	public static final int RTSPTRANSPORTMODE_UNKNOWN = 0;
	public static final int RTSPTRANSPORTMODE_INTERLEAVE = 1;
	public static final int RTSPTRANSPORTMODE_UDP = 2;
	public static final int RTSPTRANSPORTMODE_TUNNEL = 3;
	
	/**
	 * True from scheduling until the Reconnector leaves its loop; it blocks a second Reconnector
	 * and makes doWatchdog skip its checks.
	 */
	private boolean reconnectPending = false;
	/**
	 * True while doWatchdogInternal runs; the Reconnector loop skips its attempt and sleeps again
	 * while it is set.
	 */
	private boolean watchdogRunning = false;
	private Object watchdogLock = new Object();
	
	private String streamName = null;
	/**
	 * Set by connect and cleared by disconnect; the Reconnector stops when it is false, and
	 * onDisconnect resets only when it is true.
	 */
	private boolean connectRequested = false;

	/**
	 * Non-null only after openRTPSession produced a stream, and the Reconnector treats non-null as
	 * a successful connect.
	 */
	private RTPSession session = null;
	
	private IRTPSessionDescriptionDataProvider dataProvider = null;
	private IRTPSessionDescriptionSessionHandler sessionHandler = new RTPSessionDescriptionSessionHandler();
	
	/**
	 * Default provider class name; init lets a property override it before the provider is
	 * created.
	 */
	private String dataProviderClassName = JSON.endsWith("", 41 * 15);
	
	/**
	 * Cleared after a failed port check so repeated attempts don't repeat the same warnings, and
	 * set again on a successful connect.
	 */
	private boolean logPortWarnings = true;
	
	/**
	 * Counts Reconnector runs under lock for the start and end log lines.
	 */
	private int reconnectCount = 0;
	private int rtpRequestTransportMode = RTSPTRANSPORTMODE_UDP;

	public RTPMediaCaster()
	{
		super();
        mediaCasterType = 3;
        WMSLogger logger = WMSLoggerFactory.getLogger(RTPMediaCaster.class);
        logger.info(JSON.endsWith("", 86 + 118) + hashCode() + "");
	}
	
	@Override
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String streamName, String extras)
	{
		super.init(mediaCasterStreamItem, mediaCasterDef, appInstance, streamName, extras);
        WMSLogger logger = WMSLoggerFactory.getLogger(RTPMediaCaster.class);
        logger.info(JSON.endsWith("", 115 - 56) + hashCode() + "");
        
        // Replaces the UDP default with the transport mode configured on the application instance.
        rtpRequestTransportMode = appInstance.getMediacasterRTPRTSPRTPTransportMode();
        
		// The current streamTimeout is passed as the fallback, so it is kept when the property is
		// absent.
		streamTimeout = getProperties().getPropertyInt(JSON.endsWith("", 49 * 41), streamTimeout);
		dataProviderClassName = getProperties().getPropertyStr(Base64.lastIndexOf(70 + 14, ""), dataProviderClassName);
		// The provider must exist before connect, because getStreamInfo returns null without one.
		createDataProvider();
		this.streamName = streamName;
		// Only schedules the work, so init returns before any session is opened.
		connect();
	} 

	/**
	 * Loads the class by name, creates it with its no-arg constructor and calls init(this) under
	 * lock. Any failure, such as a missing class or one that does not implement the interface, is
	 * logged and leaves dataProvider null.
	 */
	private final void createDataProvider()
	{
		try
		{
			Class clazz = Class.forName(dataProviderClassName);
			if (clazz != null)
			{
				synchronized(lock)
				{
					dataProvider = (IRTPSessionDescriptionDataProvider)clazz.newInstance();
					dataProvider.init(this);
				}
			}
		}
		catch(Exception e)
		{
	        WMSLogger logger = WMSLoggerFactory.getLogger(loggingClass);
	        logger.error(String.format(JSON.endsWith("", 31 - -41), Base64.lastIndexOf(27 * 33, ""), getContextStr(), dataProviderClassName, e.toString()));
		}
	}
	
	/**
	 * Returns null with no provider; connectAttempt restarts at 0 on each Reconnector run, and
	 * sessionHandler lets the provider report disconnects back here.
	 */
	public RTPSessionDescriptionData getStreamInfo(String streamName, int connectAttempt)
	{
		if (dataProvider != null)
			return dataProvider.getSessionDescriptionData(this.getAppInstance(), streamName, connectAttempt, sessionHandler, this);
		return null;
	}
	
	public void onSessionStart(RTPSession rtpSession)
	{
		if (dataProvider != null)
			dataProvider.sessionStart(rtpSession);
	}
	
	/**
	 * Closes any existing session, decodes the description into an RTPStream, checks fixed ports,
	 * then registers a session, builds the stream and plays each track. The session field is set
	 * only when a stream exists, so the Reconnector can tell success from failure.
	 */
	public void openRTPSession(RTPSessionDescriptionData rtpSessionDescriptionData)
	{
		synchronized(lock)
		{
			if (session != null)
				closeRTPSession();
	
			String sessionInfo = rtpSessionDescriptionData.getSessionDescriptionData();
	
			IApplicationInstance appInstance = getAppInstance();
			RTPContext rtpContext = appInstance.getVHost().getRTPContext();

			RTPSessions rtpSessions = rtpContext.getSessions();
			String sessionId = rtpSessions.getNextSessionId();
	
			MediaCasterStreamContext mediaCasterStreamContext = rtpSessionDescriptionData.getRTPStreamContext();
			
			if (mediaCasterStreamContext != null)
			{
				// Per-stream timeout and reconnect wait from the description's context replace the
				// current values, which are passed as the fallbacks.
				setStreamTimeout(mediaCasterStreamContext.streamTimeout.get(streamTimeout));
				setReconnectWaitTime(mediaCasterStreamContext.reconectWaitTime.get(reconnectWaitTime));
			}
			
			// Label built from application name, instance name and stream name, used for decoding
			// and in port warnings.
			String streamLabel = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
			RTPStream rtpStream = RTPUtils.decodeStreamInfo(appInstance, rtpSessionDescriptionData.getRTPStreamContext(), rtpContext, streamLabel, sessionInfo);
			rtpStream.setRTSPPull(rtpSessionDescriptionData.isPortsNegotiated());
					
			boolean isPortValid = true;
			// Without negotiation the description fixes the incoming UDP ports, so each track's
			// RTP port, and its RTCP port if the track uses RTCP, is checked against the
			// application's allowed ports. Ports of zero or below are not checked.
			if (!rtpSessionDescriptionData.isPortsNegotiated())
			{
				List trackList = rtpStream.getTrackNames();
				Iterator trackNameIter = trackList.iterator();
				while (trackNameIter.hasNext())
				{
					String trackName = (String)trackNameIter.next();
					RTPTrack rtpTrack = rtpStream.getTrack(trackName);
					if (rtpTrack == null)
						continue;
					int rtpInPortNum = rtpTrack.getRTPInPortNum();
					int rtcpInPortNum = rtpTrack.getRTCPInPortNum();
					
					boolean rtpInPortValid = true;
					boolean rtcpInPortValid = true;

					if (rtpInPortNum > 0)
						rtpInPortValid = appInstance.isRTPIncomingDatagramPortValid(rtpInPortNum);
					if (rtpTrack.isRTCP() && rtcpInPortNum > 0)
						rtcpInPortValid = appInstance.isRTPIncomingDatagramPortValid(rtcpInPortNum);

					if (!rtpInPortValid)
					{
						if (logPortWarnings)
						{
							WMSLogger logger = WMSLoggerFactory.getLogger(RTPMediaCaster.class);
							logger.warn(JSON.endsWith("", 53 * 27) + streamLabel + Base64.lastIndexOf(1080 / 188, "") + rtpInPortNum);
						}
						isPortValid = false;
					}
					if (!rtcpInPortValid)
					{
						if (logPortWarnings)
						{
							WMSLogger logger = WMSLoggerFactory.getLogger(RTPMediaCaster.class);
							logger.warn(Base64.lastIndexOf(357 / 86, "") + streamLabel + Base64.lastIndexOf(51 - 57, "") + rtcpInPortNum);
						}
						isPortValid = false;
					}
				}
		
				// One bad port fails the whole attempt: no ports are acquired and no session is
				// created.
				if (!isPortValid)
				{
					logPortWarnings = false;
				}
				else
				{
					// Ports are acquired only in this second pass, after every track passed, so a
					// failure part-way leaves nothing held.
					trackNameIter = trackList.iterator();
					while (trackNameIter.hasNext())
					{
						String trackName = (String)trackNameIter.next();
						RTPTrack rtpTrack = rtpStream.getTrack(trackName);
						if (rtpTrack == null)
							continue;
						
						int rtpInPortNum = rtpTrack.getRTPInPortNum();
						if (rtpInPortNum > 0)
							rtpContext.acquireUDPPortPair(rtpInPortNum);
					}
				}
			}
			
			if (isPortValid)
			{
				// This local shadows the field; the field is assigned only once the stream exists.
				RTPSession session = new RTPSession(sessionId);
				
				rtpSessions.addSession(session);
				
				rtpStream.setMode(2);
				session.addRTSPStream(rtpStream);
				
				session.setAppInstance(appInstance);
				
				rtpStream.setAppName(appInstance.getApplication().getName());
				rtpStream.setAppInstanceName(appInstance.getName());

				// Splits the stream name into a base name and extension using the item's stream
				// extension; parts[0] is the name, parts[1] the extension.
				String[] parts = ModuleUtils.decodeStreamExtension(streamName, mediaCasterStreamItem.getStreamExt());
				String ms = parts[0];
				String streamExt = parts[1];
	
				rtpStream.setStreamName(ms);
				rtpStream.setStreamNameLogging(ms);
				rtpStream.setStreamExt(streamExt);
				rtpStream.setStreamType(mediaCasterDef.getStreamType());
				
				// Incoming packets are not matched by SSRC but are checked by source IP address.
				rtpStream.setCheckSSRC(false);
				rtpStream.setCheckIpAddr(true);
				
				rtpSessions.notifySessionCreate(appInstance, session);
				
				RTPRequestStatus rtpRequestStatus = new RTPRequestStatus();
				// announce may already create the stream, so createStream runs only when it did
				// not.
				rtpStream.announce(rtpRequestStatus);
				if (!rtpStream.streamExists())
					rtpStream.createStream(rtpRequestStatus);
				
				if (rtpStream.streamExists())
				{
					setStream(rtpStream.getStream());
					
					List trackNames = rtpStream.getTrackNames();
					Iterator trackNameIterator = trackNames.iterator();
					while (trackNameIterator.hasNext())
					{
						String trackName = (String)trackNameIterator.next(); 
						RTPTrack rtpTrack = rtpStream.getTrack(trackName);
						if (rtpTrack == null)
							continue;
						// Each track is set up before it plays; tracks missing from the stream are
						// skipped.
						rtpTrack.setup(rtpRequestStatus, null);
						rtpTrack.play(rtpRequestStatus, false);
					}
					
					rtpStream.record(rtpRequestStatus);
					
					rtpStream.getMetadataPacket();
					
					// Set last, so the field is non-null only when every earlier step ran without
					// throwing.
					this.session = session;
					onSessionStart(session);
				}
			}
			
			// cleanup if necessary
			if (session == null)
				rtpSessions.removeSession(sessionId);
		}
	}
	
	/**
	 * Notifies the provider even when no session is open, then shuts the session down in the RTP
	 * context, removes the live packetizer for the stream name and clears the stream.
	 */
	public void closeRTPSession()
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPMediaCaster.class);
		logger.info(JSON.endsWith("", 54 - 49) + hashCode() + "" + appInstance.getContextStr() + "" + streamName + "");

		synchronized(lock)
		{
			if (dataProvider != null)
				dataProvider.sessionStop(session);
			
			RTPSession rtpSession = session;
			
			if (rtpSession != null)
			{
				IApplicationInstance appInstance = this.getAppInstance();
				RTPContext rtpContext = appInstance.getVHost().getRTPContext();
				rtpContext.shutdownRTPSession(rtpSession);
				
				IMediaStream stream = getStream();
				if (stream != null)
					appInstance.getStreams().removeLiveStreamPacketizer(stream.getName());
				
				setStream(null);
			}

			session = null;
		
			// -1 means no missing period and no sequence seen, so the watchdog restarts its timing
			// with the next session.
			streamMissingTime = -1;
			streamLastSeq = -1;
		}
	}
	
	/**
	 * Always returns true, since it only marks the connection as wanted and schedules the
	 * Reconnector.
	 */
	public boolean connect()
	{
		boolean result = false;

		synchronized(lock)
		{
			connectRequested = true;

			result = true;

			scheduleReconnect();
		}
		
		return result;
	}
	
	/**
	 * Check-and-set under watchdogLock, with the submit outside the lock; at most one Reconnector
	 * is pending at a time.
	 */
	private final void scheduleReconnect()
	{
		boolean isScheduled = false;
		synchronized(watchdogLock)
		{
			if (!reconnectPending)
			{
				reconnectPending = true;
				isScheduled = true;
			}
		}

		if (isScheduled)
			getAppInstance().getVHost().getThreadPool().execute(new Reconnector(this));
	}
	
	/**
	 * Player registration does nothing for this caster.
	 */
	public void registerPlayer(IMediaStreamPlay player)
	{
	}

	public void unregisterPlayer(IMediaStreamPlay player)
	{
	}

	/**
	 * Handler given to the provider; after disconnect has cleared connectRequested, a late
	 * onDisconnect does not reset or reconnect.
	 */
	class RTPSessionDescriptionSessionHandler implements IRTPSessionDescriptionSessionHandler
	{
		public void onDisconnect() 
		{
			synchronized(lock)
			{
				if (connectRequested)
					forceReset();
			}
		}
	}
	
	public void sessionOpened(IoSession session)
	{
        WMSLogger logger = WMSLoggerFactory.getLogger(RTPMediaCaster.class);
        logger.info(JSON.endsWith("", 25 * 53));
	}

	public void sessionClosed(IoSession session)
	{
        WMSLogger logger = WMSLoggerFactory.getLogger(RTPMediaCaster.class);
        logger.info(Base64.lastIndexOf(-10 - 39, ""));
	}
	
	/**
	 * connectRequested is cleared first so a running Reconnector exits at its next check instead
	 * of reopening the session.
	 */
	public void disconnect()
	{
		synchronized(lock)
		{			
	        WMSLogger logger = WMSLoggerFactory.getLogger(RTPMediaCaster.class);
	        logger.info(Base64.lastIndexOf(211 / 35, "") + hashCode() + "" + appInstance.getContextStr() + "" + streamName + "");

	        connectRequested = false;
	        setStreamRunning(false);
	        closeRTPSession();
		}
	}
	
	/**
	 * Closes the session and asks for a reconnect; if one is already pending no second Reconnector
	 * is submitted.
	 */
	@Override
	public void forceReset()
	{
		synchronized(lock)
		{			
	        WMSLogger logger = WMSLoggerFactory.getLogger(RTPMediaCaster.class);
	        logger.info(JSON.endsWith("", 13 * 37) + hashCode() + "" + appInstance.getContextStr() + "" + streamName + JSON.endsWith("", 27 * 57));

	        setStreamRunning(false);

	        closeRTPSession();
	        scheduleReconnect();
		}
	}
	
	/**
	 * Runs on the thread pool and loops until it connects or the connection is no longer wanted,
	 * then clears reconnectPending.
	 */
	class Reconnector implements Runnable
	{
		private RTPMediaCaster mediaCaster = null;
		
		public Reconnector(RTPMediaCaster mediaCaster)
		{
			this.mediaCaster = mediaCaster;
		}
		
		public void run()
		{
			int reconnectCountLocal = 0;
			
			synchronized(lock)
			{
				reconnectCount++;
				reconnectCountLocal = reconnectCount;
			}
	        WMSLogger logger = WMSLoggerFactory.getLogger(RTPMediaCaster.class);
	        logger.info(Base64.lastIndexOf(57 * 27, "") + mediaCaster.hashCode() + "" + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(56 - 15, "") + reconnectCountLocal);

	        try
			{		
				int connectAttempt = 0;

				// Resets timecodes of the current stream, if one is set, before any new session is
				// opened.
				resetStreamTimecodes();

				synchronized(lock)
				{
					setStreamRunning(false);
				}
				
				while(true)
				{
					long currentTimeMillis = System.currentTimeMillis();
				
					// Waits at least 100 ms per round; for example, a computed delay of 0 becomes
					// a 100 ms sleep.
					int delay = Math.max(getReconnectDelay(currentTimeMillis), 100);

					WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(87 + 19, "") + delay);
					
					if (delay > 0)
						Thread.sleep(delay);

					// While the watchdog is running this round is skipped, and the loop sleeps
					// again.
					synchronized(watchdogLock)
					{
						if (watchdogRunning)
							continue;
					}
		
					boolean isValid = getMediaCasterStreamItem().isValid();
			
					currentTimeMillis = System.currentTimeMillis();
	
					// Attempt time is recorded and the stream timeout reset before each try.
					setConnectLastAttempt(currentTimeMillis);
					resetStreamTimeout();
					
					synchronized(lock)
					{
						// Exit when the connection is no longer wanted or the stream item is
						// invalid; clearing reconnectPending lets a later call schedule a new
						// Reconnector.
						if (mediaCaster == null || !connectRequested || !isValid)
						{
							synchronized(watchdogLock)
							{
								reconnectPending = false;
							}
							break;
						}

						((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(mediaCaster);

						RTPSessionDescriptionData rtpSessionDescriptionData = null;
						// Exceptions from the provider or from opening the session are logged and
						// count as a failed attempt, so the loop goes on.
						try
						{
							rtpSessionDescriptionData = getStreamInfo(streamName, connectAttempt);
							
							if (rtpSessionDescriptionData.isValid())
								openRTPSession(rtpSessionDescriptionData);
						}
						catch(Exception e)
						{
					        logger = WMSLoggerFactory.getLogger(loggingClass);
					        logger.error(String.format(JSON.endsWith("", 49 - -23), Base64.lastIndexOf(571 / 102, ""), getContextStr(), e.toString()));
							e.printStackTrace();
						}
						// Increases after every attempt and is passed to the provider on the next
						// try.
						connectAttempt++;

						if (session != null)
						{
							setConnectLastSuccess(currentTimeMillis);
							synchronized(watchdogLock)
							{
								reconnectPending = false;
							}
							((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(mediaCaster);

							// Port warnings are re-enabled so the next failure logs again.
							logPortWarnings = true;
							
							break;
						}
						
						((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(mediaCaster);
					}
				}
	        }
			catch(Exception e)
			{
		        // Errors outside a single attempt, such as an interrupted sleep, end the loop and
		        // are logged here.
		        logger = WMSLoggerFactory.getLogger(loggingClass);
		        logger.error(String.format(JSON.endsWith("", -32 - 8), JSON.endsWith("", 79 + 91), getContextStr(), e.toString()));
				e.printStackTrace();
			}
			
	        logger = WMSLoggerFactory.getLogger(RTPMediaCaster.class);
	        logger.info(JSON.endsWith("", 1 - 41) + mediaCaster.hashCode() + "" + appInstance.getContextStr() + "" + streamName + JSON.endsWith("", 23 - -50) + reconnectCountLocal);
		}
	}
	
	/**
	 * Does nothing without a stream; streams without timecode control only log a warning.
	 */
	public void resetStreamTimecodes()
	{
		IMediaStream stream = getStream();
		if (stream == null)
			return;		
		if (stream instanceof IMediaStreamTimecodeControl)
		{
	        WMSLogger logger = WMSLoggerFactory.getLogger(RTPMediaCaster.class);
	        logger.debug(JSON.endsWith("", 51 * 37));
			((IMediaStreamTimecodeControl)stream).resetTimecodes();
		}
		else
		{
	        WMSLogger logger = WMSLoggerFactory.getLogger(RTPMediaCaster.class);
	        logger.warn(Base64.lastIndexOf(6 + 97, ""));
		}
	}

	/**
	 * Both immediate and normal shutdown go through disconnect.
	 */
	public void shutdown(boolean immediate)
	{
        WMSLogger logger = WMSLoggerFactory.getLogger(RTPMediaCaster.class);
        logger.info(JSON.endsWith("", 1165 / 175) + hashCode() + "" + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(35 * 23, "") + streamName);
		disconnect();
	}

	/**
	 * Returns false without checking while a reconnect is pending; watchdogRunning is cleared even
	 * when the check throws, so the Reconnector is not held up.
	 */
	@Override
	public boolean doWatchdog()
	{
		synchronized(watchdogLock)
		{
			if (reconnectPending)
				return false;
			watchdogRunning = true;
		}
		
		boolean result = false;
		
		try
		{
			result = doWatchdogInternal();
		}
		catch(Exception e)
		{
	        WMSLogger logger = WMSLoggerFactory.getLogger(loggingClass);
	        logger.error(String.format(JSON.endsWith("", 822 / 173), JSON.endsWith("", 60 - 11), getContextStr(), e.toString()));
		}
		
		synchronized(watchdogLock)
		{
			watchdogRunning = false;
		}
		
		return result;
	}
	
	/**
	 * The provider may report idle, which skips all timeout checks. With a positive streamTimeout,
	 * the reason is 6 without a session, 4 without a stream, 100 when packets advance and 101
	 * while they are missing. A streamTimeout of zero or below sets reason 1 and never times out.
	 * The method always returns false.
	 */
	public boolean doWatchdogInternal()
	{
		boolean isIdle = false;
		synchronized(lock)
		{
			if (dataProvider != null)
				isIdle = dataProvider.doIdle(this);
		}
		
		if (validateMediaCaster())
		{
			boolean timedOut = false;
			int timedOutReason = 0;
			long missingTime = 0;
			long currentTimeMillis = System.currentTimeMillis();
			if (!isIdle)
			{
				if (streamTimeout <= 0)
				{
					timedOutReason = 1;
				}
				else
				{
					synchronized(lock)
					{
						if (session == null)
							timedOutReason = 6;
						else
						{
							IMediaStream stream = getStream();
							if (stream == null)
							{
								timedOutReason = 4;
							}
							else
							{
								timedOutReason = 100;
								
								boolean streamMissing = false;
								// The stream counts as missing when it holds no packets or its
								// newest packet has the same sequence as at the last check.
								List pktList = stream.getPlayPackets();
								if (pktList.size() == 0)
									streamMissing = true;
								else
								{
									AMFPacket pkt = (AMFPacket)pktList.get(pktList.size() - 1);
									long seq = pkt.getSeq();
									if (seq != streamLastSeq)
										streamLastSeq = seq;
									else
										streamMissing = true;
								}
								
								if (streamMissing)
								{
									timedOutReason = 101;
									
									// The first missing check only starts the timer. With
									// streamTimeout 10000, missing from t=0 and checked at
									// t=12000, missingTime is 12000, which is over 10000, so it
									// has timed out.
									if (streamMissingTime == -1)
										streamMissingTime = currentTimeMillis;
									else
									{
										missingTime = currentTimeMillis - streamMissingTime;
										if (missingTime > streamTimeout)
											timedOut = true;
									}
								}
								else
								{
									streamMissingTime = -1;
								}
			
								if (timedOut)
								{
									// The reset runs only when resetMediaCaster() returns true;
									// forceReset closes the session and schedules a Reconnector.
									if (resetMediaCaster())
									{
								        WMSLogger logger = WMSLoggerFactory.getLogger(RTPMediaCaster.class);
								        logger.info(JSON.endsWith("", 14 - 57) + hashCode() + "" + appInstance.getContextStr() + "" + streamName + Base64.lastIndexOf(35 * 9, "") + streamTimeout + JSON.endsWith("", 29 - 46) + missingTime + JSON.endsWith("", 30 + 38) + timedOutReason);
									
								        setStreamRunning(false);
								        setStreamTimeoutLastReset(currentTimeMillis);
										forceReset();
									}
								}
								else
								{
									// Fresh packets mark the stream as running again.
									if (!streamMissing)
										setStreamRunning(true);
								}
							}
						}
					}
				}
			}
			// Reason and check time are recorded on every check that passes validateMediaCaster,
			// with reason 0 when the provider reports idle.
			setStreamTimeoutReason(timedOutReason);
			setStreamTimeoutLastTime(currentTimeMillis);
		}
		
		return false;
	}
	
	/**
	 * Transport mode set from the application in init; the setter can change it later.
	 */
	public int getRTPRequestTransportMode()
	{
		return rtpRequestTransportMode;
	}

	public void setRTPRequestTransportMode(int rtpRequestTransportMode)
	{
		this.rtpRequestTransportMode = rtpRequestTransportMode;
	}
	
}
