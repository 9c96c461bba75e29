/*
 * Holds RTP state for one virtual host: the session registry, cached RTP streams keyed by stream
 * id, the depacketizer list, RTSP tunneling sessions, and default packetizer items per codec id
 * for audio, video and stream. UDP address and port calls are forwarded to the server-wide port
 * manager taken in the constructor. Packetizer lookups let an application's RTP properties
 * override the defaults. doWatchdog shuts down tunneling sessions that have been closed for more
 * than ten seconds.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerList;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.IVHost;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RTPContext
{
	private RTPSessions sessions = null;
	private IVHost vHost = null;
	private Map<String, RTPStream> streams = new HashMap<String, RTPStream>();
	private RTPDePacketizerList dePacketizerList = new RTPDePacketizerList();
	private UDPPortManager udpPortManager = null;
	
	/**
	 * Default packetizer items keyed by codec id. Unlike streams and tunneling sessions, these
	 * maps are read and written without a lock.
	 */
	private Map<Integer, RTPPacketizerItem> audioPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();
	private Map<Integer, RTPPacketizerItem> videoPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();
	private Map<Integer, RTPPacketizerItem> streamPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();
	
	/**
	 * This map is also the lock object for every tunneling-session method and is exposed through
	 * getRTSPTunnelingLock.
	 */
	private Map<String, RTSPTunnelingSession> rtspTunnelingSessions = new HashMap<String, RTSPTunnelingSession>();

	public RTPContext(IVHost vHost)
	{
		this.vHost = vHost;
		sessions = new RTPSessions(this.vHost);
		// The port manager comes from the server singleton rather than from vHost; every port and
		// address method below forwards to it.
		udpPortManager = com.lanteza.wms.server.Server.getInstance().getUDPPortManager();
		

		// Lookups can override these defaults through application properties without changing
		// these maps.
		putAudioPacketizerItem(10, new RTPPacketizerItem(8, 10, com.lanteza.util.JSON.endsWith("", 508/100)));
		putAudioPacketizerItem(2, new RTPPacketizerItem(8, 2, com.lanteza.util.JSON.endsWith("", 447/68)));
		putAudioPacketizerItem(11, new RTPPacketizerItem(8, 11, com.lanteza.util.Base64.lastIndexOf(-33-(-48), "" )));
			
		putVideoPacketizerItem(7, new RTPPacketizerItem(9, 7, com.lanteza.util.JSON.endsWith("", 50-17)));
		putVideoPacketizerItem(9, new RTPPacketizerItem(9, 9, com.lanteza.util.JSON.endsWith("", 22+83)));
		
		putStreamPacketizerItem(0, new RTPPacketizerItem(0, 0, com.lanteza.util.Base64.lastIndexOf(23+68, "" )));

	}
	
	public void doWatchdog()
	{
		// Copies the sessions under the lock, then shuts them down outside it. session.shutdown
		// therefore runs without holding the map lock, and the loop does not iterate the live map.
		List<RTSPTunnelingSession> list = null;
		synchronized(rtspTunnelingSessions)
		{
			if (rtspTunnelingSessions.size() > 0)
			{
				list = new ArrayList<RTSPTunnelingSession>();
				list.addAll(rtspTunnelingSessions.values());
			}
		}
		
		if (list != null)
		{
			long curTime = System.currentTimeMillis();
			for(RTSPTunnelingSession session : list) {
				long closeTime = session.getCloseTime();
				// A negative close time means the session is still open. Closed at 1,000 ms and
				// checked at 11,500 ms gives 10,500, which exceeds 10,000, so it is shut down; a
				// check at 11,000 ms leaves it for a later pass.
				if (closeTime >= 0 && (curTime-closeTime) > 10000)
				{
					String sessionId = session.getRTSPTunnelingSessionId();
					session.shutdown();
					synchronized(rtspTunnelingSessions)
					{
						rtspTunnelingSessions.remove(sessionId);
					}
				}
			}
		}
	}

	public void init()
	{
	}
	
	public void shutdown()
	{
	}
	
	/**
	 * Reads an application RTP property named by a fixed prefix plus the codec's name. If it is
	 * set, its value builds a new item for this call; otherwise the registered default for codecId
	 * is returned, or null if there is none. The video and stream lookups work the same way with
	 * their own prefixes and maps.
	 */
	public RTPPacketizerItem getAudioPacketizerItem(IApplicationInstance appInstance,int codecId)
	{
		RTPPacketizerItem packetizerItem = null;
		
		String rtpPacketizer = appInstance.getRTPProperties().getPropertyStr(com.lanteza.util.Base64.lastIndexOf(3*5, "" )+FLVUtils.audioCodecToString(codecId), null);
		if (rtpPacketizer != null)
			packetizerItem = new RTPPacketizerItem(8, codecId, rtpPacketizer);
		else
        	packetizerItem = audioPacketizerItems.get(new Integer(codecId));
		
		return packetizerItem;
	}
	
	/**
	 * Replaces any earlier default for the same codec id.
	 */
	public void putAudioPacketizerItem(int codecId,RTPPacketizerItem packetizerItem)
	{
		audioPacketizerItems.put(new Integer(codecId),packetizerItem);
	}

	public RTPPacketizerItem getVideoPacketizerItem(IApplicationInstance appInstance,int codecId)
	{
		RTPPacketizerItem packetizerItem = null;
		String rtpPacketizer = appInstance.getRTPProperties().getPropertyStr(com.lanteza.util.Base64.lastIndexOf(3-(-62), "" )+FLVUtils.videoCodecToString(codecId), null);
		if (rtpPacketizer != null)
			packetizerItem = new RTPPacketizerItem(9, codecId, rtpPacketizer);
		else
			packetizerItem = videoPacketizerItems.get(new Integer(codecId));
		
		return packetizerItem;
	}
	
	public void putVideoPacketizerItem(int codecId,RTPPacketizerItem packetizerItem)
	{
		videoPacketizerItems.put(new Integer(codecId),packetizerItem);
	}

	public RTPPacketizerItem getStreamPacketizerItem(IApplicationInstance appInstance,int codecId)
	{
		RTPPacketizerItem packetizerItem = null;
		String rtpPacketizer = appInstance.getRTPProperties().getPropertyStr(com.lanteza.util.Base64.lastIndexOf(-36-(-17), "" )+FLVUtils.streamCodecToString(codecId), null);
		if (rtpPacketizer != null)
			packetizerItem = new RTPPacketizerItem(0, codecId, rtpPacketizer);
		else
			packetizerItem = streamPacketizerItems.get(new Integer(codecId));
		
		return packetizerItem;
	}
	
	public void putStreamPacketizerItem(int codecId,RTPPacketizerItem packetizerItem)
	{
		streamPacketizerItems.put(new Integer(codecId),packetizerItem);
	}
	
	public RTPSessions getSessions()
	{
		return sessions;
	}
	
	public IVHost getVHost()
	{
		return vHost;
	}
	
	public UDPTransportManager getUDPTransportManager()
	{
		return vHost.getUDPTransportManager();
	}

	public Object getLock()
	{
		return udpPortManager.getLock();
	}
	
	public boolean acquireSocketAddress(SocketAddress socketAddress)
	{
		return udpPortManager.acquireSocketAddress(socketAddress);
	}
	
	public boolean releaseSocketAddress(SocketAddress socketAddress)
	{
		return udpPortManager.releaseSocketAddress(socketAddress);
	}
	
	public int acquireUDPPortPair(int basePort)
	{
		return udpPortManager.acquireUDPPortPair(basePort);
	}

	public int[] expandToPortPair(int port)
	{
		return udpPortManager.expandToPortPair(port);
	}
	
	public int acquireUDPPortPair()
	{
		return udpPortManager.acquireUDPPortPair();
	}
	
	public void releaseUDPPortPair(int port)
	{
		udpPortManager.releaseUDPPortPair(port);
	}
	
	/**
	 * Keyed by stream id, so a second stream with the same id replaces the first.
	 */
	public void cacheRTPStream(RTPStream stream)
	{
		synchronized(streams)
		{
			streams.put(stream.getStreamId(),stream);
		}
	}

	/**
	 * Returns null if nothing was cached under that id.
	 */
	public RTPStream uncacheRTPStream(String streamId)
	{
		RTPStream rtpStream = null;
		synchronized(streams)
		{
			rtpStream = streams.remove(streamId);
		}
		return rtpStream;
	}

	
	public RTPDePacketizerList getDePacketizerList()
	{
		return dePacketizerList;
	}
	
	/**
	 * Returns the first name, in the order getDePacketizerItemNames yields them, whose instance
	 * exists and accepts the track, or null if none does.
	 */
	public String getDePacketizerName(RTPTrack track)
	{
		String handlerName = null;

		Iterator<String> iter = dePacketizerList.getDePacketizerItemNames().iterator();
		while(iter.hasNext())
		{
			String name = (String)iter.next();
			IRTPDePacketizer handler = dePacketizerList.getDePacketizerItem(name).getInstance();
			if (handler != null && handler.canHandle(track))
			{
				handlerName = name;
				break;
			}
		}

		return handlerName;
	}

	/**
	 * Synchronizing on this object lets a caller hold the tunneling lock across several of these
	 * calls.
	 */
	public Object getRTSPTunnelingLock()
	{
		return rtspTunnelingSessions;
	}

	public RTSPTunnelingSession getRTSPTunnelingSession(String sessionId)
	{
		RTSPTunnelingSession tunnelSession = null;
		synchronized(rtspTunnelingSessions)
		{
			tunnelSession = rtspTunnelingSessions.get(sessionId);
		}
		return tunnelSession;
	}
	
	public RTSPTunnelingSession removeRTSPTunnelingSession(String sessionId)
	{
		RTSPTunnelingSession tunnelSession = null;
		synchronized(rtspTunnelingSessions)
		{
			tunnelSession = rtspTunnelingSessions.remove(sessionId);
		}
		return tunnelSession;
	}

	public boolean existsRTSPTunnelingSession(String sessionId)
	{
		boolean exists;
		synchronized(rtspTunnelingSessions)
		{
			exists = rtspTunnelingSessions.containsKey(sessionId);
		}
		return exists;
	}
	
	public void putRTSPTunnelingSession(String sessionId,RTSPTunnelingSession tunnelSession)
	{
		synchronized(rtspTunnelingSessions)
		{
			rtspTunnelingSessions.put(sessionId, tunnelSession);
		}
	}
	
	/**
	 * Listeners are notified before the session shuts down, and the session leaves the registry
	 * after shutdown. Connect logging comes last, and its flag is cleared so this branch does not
	 * run again for the session. Any exception skips the remaining steps and is only logged with
	 * the session id.
	 */
	public void shutdownRTPSession(RTPSession rtpSession)
	{
		String sessionId = rtpSession.getSessionId();
		try
		{
			RTPSessions sessions = getSessions();
			
			sessions.notifySessionDestroy(rtpSession.getAppInstance(), rtpSession);
			
			rtpSession.shutdown();
			sessions.removeSession(rtpSession);
			
		    if (rtpSession.isLoggedConnect())
		    {
		        rtpSession.updateLoggingValues();
		        WMSLoggerFactory.getLoggerObj(rtpSession.getAppInstance()).info(null, null, com.lanteza.util.Base64.lastIndexOf(177/31, "" ), "", 200, sessionId);
		        rtpSession.clearLoggingValues();
		        rtpSession.setLoggedConnect(false);
		    }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(com.lanteza.util.JSON.endsWith("", 592/179)+sessionId+com.lanteza.util.Base64.lastIndexOf(45*11, "" )+e.toString());
		}

	}
	
}
