/*
 * Holds the per-connection state of one server session. This covers who and where the session is
 * (protocol, server, vhost, host port, addresses, client id), its lifecycle flags and message
 * queue, the parse state of the request being read, and the RTSP, HTTP streaming and interleaved
 * RTP state bound to it. Most accessors are not synchronized; only the HTTP session set, the
 * pending request and the RTP handler map use the object's own monitor. Reading a request goes
 * through setHeaderLength, then setChunkedInfo if the body is chunked, then resetHeader once the
 * request is consumed.
 */
package com.lanteza.wms.server;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RtmpSessionInfo
{
	private boolean ssl = false;
	/**
	 * Stays 0 until setProtocol is called.
	 */
	private int protocol = 0;
	private String protocolStr = null;
	private IServer server = null;
	private IVHost vhost = null;
	private HostPort hostPort = null;
	private String ipAddress = null;
	private String localIpAddress = null;
	/**
	 * -1 until setClientId gives the session an id.
	 */
	private int clientId = -1;

	private boolean open = false;
	private boolean closed = false;
	private boolean idleRunning = false;
	private boolean didNotifySessionOpen = false;
	/**
	 * Only incInHandler and decInHandler change this, so each entry must be paired with exactly
	 * one exit for the count to return to 0.
	 */
	private int inHandler = 0;
	/**
	 * A FIFO queue: addMessageQueue appends at the tail and getFirstMessageQueue takes from the
	 * head.
	 */
	private LinkedList<Object> messageQueue = new LinkedList<Object>();

	/**
	 * gotHeader turns true only through setHeaderLength. Together with the two sizes it describes
	 * the request currently being read.
	 */
	private boolean gotHeader = false;
	private int headerLength = 0;
	private int contentLength = 0;
	private String path = "";
	private String method = "";
	private String userAgent = null;
	private String contentType = "";
	private String accept = "";
	private RtmpChunkedInfo chunkedInfo = null;
	/**
	 * Read together with chunkedInfo: a chunked message is in progress when a decoder is set and
	 * this flag is still false.
	 */
	private boolean chunkedMsgDone = false;

	private IHTTPStreamerAdapter httpStreamerAdapter = null;
	private Set<IHTTPStreamerSession> httpSessions = new HashSet<IHTTPStreamerSession>();
	/**
	 * Only the synchronized methods below read or write this field.
	 */
	private RtmpRequestMessage pendingRequest = null;
	private boolean closeOnIdle = false;
	/**
	 * -1 in both fields means no value has been recorded yet.
	 */
	private long lastBytesToWriteBytes = -1;
	private long lastBytesToWriteTimecode = -1;

	private String rtspSessionId = null;
	private String rtspTunnelingSessionId = null;
	/**
	 * The default until setRTSPRequestTimeout changes it.
	 */
	private int rtspRequestTimeout = 12000;
	private List<RtmpLeftover> leftovers = new ArrayList<RtmpLeftover>();
	/**
	 * Maps an interleaved channel number to its RTP handler. Access goes through the synchronized
	 * methods only.
	 */
	private Map<Integer, IRTPMessageHandler> rtpInterleaveHandlers = new HashMap<Integer, IRTPMessageHandler>();

	/**
	 * Only the SSL flag and protocol string are given here, and SSL has no setter, so it is fixed
	 * for the life of the session. Everything else starts at its field default.
	 */
	public RtmpSessionInfo(boolean ssl, String protocolStr)
	{
		this.ssl = ssl;
		this.protocolStr = protocolStr;
	}

	public boolean isSSL()
	{
		return ssl;
	}

	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}

	public IServer getServer()
	{
		return server;
	}

	public void setServer(IServer server)
	{
		this.server = server;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public HostPort getHostPort()
	{
		return hostPort;
	}

	public void setHostPort(HostPort hostPort)
	{
		this.hostPort = hostPort;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	public String getLocalIpAddress()
	{
		return localIpAddress;
	}

	public void setLocalIpAddress(String localIpAddress)
	{
		this.localIpAddress = localIpAddress;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public boolean isOpen()
	{
		return open;
	}

	public void setOpen(boolean open)
	{
		this.open = open;
	}

	public boolean isClosed()
	{
		return closed;
	}

	public void setClosed(boolean closed)
	{
		this.closed = closed;
	}

	public boolean isIdleRunning()
	{
		return idleRunning;
	}

	public void setIdleRunning(boolean idleRunning)
	{
		this.idleRunning = idleRunning;
	}

	public boolean isDidNotifySessionOpen()
	{
		return didNotifySessionOpen;
	}

	public void setDidNotifySessionOpen(boolean didNotifySessionOpen)
	{
		this.didNotifySessionOpen = didNotifySessionOpen;
	}

	// the callers hold the session's lock around these
	public int getInHandler()
	{
		return inHandler;
	}

	public void incInHandler()
	{
		inHandler++;
	}

	public void decInHandler()
	{
		inHandler--;
	}

	public void addMessageQueue(Object message)
	{
		messageQueue.add(message);
	}

	public boolean isMessageQueueEmpty()
	{
		return messageQueue.isEmpty();
	}

	/**
	 * poll removes and returns the head, or returns null when the queue is empty, so a caller can
	 * drain the queue until it gets null.
	 */
	public Object getFirstMessageQueue()
	{
		return messageQueue.poll();
	}

	public boolean gotHeader()
	{
		return gotHeader;
	}

	/**
	 * Clears the per-request sizes for the next request. The chunked decoder is dropped only once
	 * its message was marked done, so a reset in the middle of a chunked body keeps the decoder
	 * and its position.
	 */
	public void resetHeader()
	{
		gotHeader = false;
		headerLength = 0;
		contentLength = 0;
		if (chunkedMsgDone)
		{
			chunkedInfo = null;
			chunkedMsgDone = false;
		}
	}

	public int getHeaderLength()
	{
		return headerLength;
	}

	/**
	 * Storing a header length is what marks the header as read; gotHeader has no setter of its
	 * own.
	 */
	public void setHeaderLength(int headerLength)
	{
		this.headerLength = headerLength;
		this.gotHeader = true;
	}

	public int getContentLength()
	{
		return contentLength;
	}

	public void setContentLength(int contentLength)
	{
		this.contentLength = contentLength;
	}

	/**
	 * Example: a 200 byte header with a content length of 1000 gives 1200.
	 */
	public int getReqSize()
	{
		return headerLength + contentLength;
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public String getContentType()
	{
		return contentType;
	}

	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}

	public String getAccept()
	{
		return accept;
	}

	public void setAccept(String accept)
	{
		this.accept = accept;
	}

	public RtmpChunkedInfo getChunkedInfo()
	{
		return chunkedInfo;
	}

	/**
	 * Installing a decoder always starts a new chunked message, so the done flag is cleared.
	 */
	public void setChunkedInfo(RtmpChunkedInfo chunkedInfo)
	{
		this.chunkedInfo = chunkedInfo;
		this.chunkedMsgDone = false;
	}

	/**
	 * True from setChunkedInfo until setChunkedMsgDone(true), and false whenever no decoder is
	 * set.
	 */
	public boolean inChunkedMessage()
	{
		return chunkedInfo != null && !chunkedMsgDone;
	}

	public void setChunkedMsgDone(boolean chunkedMsgDone)
	{
		this.chunkedMsgDone = chunkedMsgDone;
	}

	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}

	public void setHTTPStreamerAdapter(IHTTPStreamerAdapter httpStreamerAdapter)
	{
		this.httpStreamerAdapter = httpStreamerAdapter;
	}

	public synchronized void addHTTPSession(IHTTPStreamerSession httpSession)
	{
		httpSessions.add(httpSession);
	}

	/**
	 * Returns a copy made under the lock, so callers can iterate it while other threads add
	 * sessions.
	 */
	public synchronized Set<IHTTPStreamerSession> getHTTPSession()
	{
		return new HashSet<IHTTPStreamerSession>(httpSessions);
	}

	public synchronized void setPendingRequest(RtmpRequestMessage pendingRequest)
	{
		this.pendingRequest = pendingRequest;
	}

	public synchronized boolean isPendingRequest()
	{
		return pendingRequest != null;
	}

	/**
	 * Reads and clears in one synchronized step, so when two threads race here only one gets the
	 * request and the other gets null.
	 */
	public synchronized RtmpRequestMessage getAndClearPendingRequest()
	{
		RtmpRequestMessage ret = pendingRequest;
		pendingRequest = null;
		return ret;
	}

	public boolean isCloseOnIdle()
	{
		return closeOnIdle;
	}

	public void setCloseOnIdle(boolean closeOnIdle)
	{
		this.closeOnIdle = closeOnIdle;
	}

	public long getLastBytesToWriteBytes()
	{
		return lastBytesToWriteBytes;
	}

	public void setLastBytesToWriteBytes(long lastBytesToWriteBytes)
	{
		this.lastBytesToWriteBytes = lastBytesToWriteBytes;
	}

	public long getLastBytesToWriteTimecode()
	{
		return lastBytesToWriteTimecode;
	}

	public void setLastBytesToWriteTimecode(long lastBytesToWriteTimecode)
	{
		this.lastBytesToWriteTimecode = lastBytesToWriteTimecode;
	}

	public String getRTSPSessionId()
	{
		return rtspSessionId;
	}

	public void setRTSPSessionId(String rtspSessionId)
	{
		this.rtspSessionId = rtspSessionId;
	}

	public String getRTSPTunnelingSessionId()
	{
		return rtspTunnelingSessionId;
	}

	public void setRTSPTunnelingSessionId(String rtspTunnelingSessionId)
	{
		this.rtspTunnelingSessionId = rtspTunnelingSessionId;
	}

	public int getRTSPRequestTimeout()
	{
		return rtspRequestTimeout;
	}

	public void setRTSPRequestTimeout(int rtspRequestTimeout)
	{
		this.rtspRequestTimeout = rtspRequestTimeout;
	}

	public boolean isLeftover()
	{
		return !leftovers.isEmpty();
	}

	/**
	 * Returns the live list, not a copy, so changes the caller makes show up in the session.
	 * Access to it is not synchronized.
	 */
	public List<RtmpLeftover> getLeftovers()
	{
		return leftovers;
	}

	public void addLeftover(RtmpLeftover leftover)
	{
		leftovers.add(leftover);
	}

	public void clearLeftover()
	{
		leftovers.clear();
	}

	public synchronized void addRTPInterleaveHandler(int channel, IRTPMessageHandler handler)
	{
		// A later handler for the same channel replaces the earlier one.
		rtpInterleaveHandlers.put(channel, handler);
	}

	public synchronized IRTPMessageHandler getRTPInterleaveHandler(int channel)
	{
		return rtpInterleaveHandlers.get(channel);
	}

	public synchronized void clearRTPInterleaveHandler()
	{
		rtpInterleaveHandlers.clear();
	}
}
