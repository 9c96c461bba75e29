/*
 * Holds the state of one server-side RTMP-style connection and queues its outgoing messages. The
 * queued messages are control messages, commands, pings and buffer-time notices, each wrapped in a
 * ResponseFunction and added to responseFunctions for other code to write. Per-channel response
 * AMFObj instances sit in respAMFObjs: slots 3 and 4 are fixed, and each publish stream gets three
 * more slots from index 5 upward. Ping values are tracked in pingResults, and ping replies come
 * back through handlePingResult. It also keeps byte counters, an idle-ping timer, and the leftover
 * chunk bytes and partial request functions that incoming data needs between reads.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.VHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

public class NetConnection implements INetConnection
{
	/**
	 * Step between acknowledgement thresholds; incrementNextConfirmBytesReceived adds it, so
	 * thresholds run 625500, 1251000, 1876500 and so on.
	 */
	public static final int CONFIRM_BYTESRECEIVED = 625500;	
	
	/**
	 * Hands out the numeric call ids placed in outgoing commands, so that replies can be matched
	 * to their result handlers.
	 */
	private NetConnectionCallResults callResults = new NetConnectionCallResults(1);
	private ResponseFunctions responseFunctions = new ResponseFunctions();
	private MediaStreamMap streams = null;
	private IApplicationInstance appInstance = null;
	/**
	 * Starts at 0 and is set back to 0 by resetConnection; other values are set through
	 * setHandshake.
	 */
	private int handshake = 0;
	private INetConnectionCallResult handshakeResult = null;
	private INetConnectionIdle idleHandler = null;
	
	/**
	 * Bytes of an incomplete chunk kept between reads; leftOverCID holds its chunk stream id, and
	 * -1 means there is none.
	 */
	private byte[] leftOverData = null;
	private int leftOverCID = -1;
	/**
	 * Request functions still being assembled, keyed by an Integer function id.
	 */
	private Map partialFunctions = new HashMap();
	/**
	 * Indexed by channel id. The constructor pads both lists to five entries so that indices 0 to
	 * 4 exist.
	 */
	private List reqAMFObjs = new ArrayList();
	private List respAMFObjs = new ArrayList();
	
	/**
	 * Receive chunk size starts at 128 bytes; the send size of 512 is announced to the peer by
	 * callConnect.
	 */
	private int receiveChunkSize = 128;
	private int sendChunkSize = 512;
	private String streamType = Base64.lastIndexOf(687 / 205,"maqehfgohxdaa");
	private List registeredStreams = new ArrayList();
	private Map callbacks = new HashMap();
	
	private IoSession session = null;
	private int netConnectionId = 0;
	private int clientId = 0;
	private IMediaStream targetStream = null;
	
	/**
	 * Default only; the constructor replaces it with the virtual host's configured value.
	 */
	private int idleFrequency = 3000;
	private NetConnectionPingResult pingResults = new NetConnectionPingResult();
	/**
	 * Latency in milliseconds from the last matched ping; startTime is the base for every ping
	 * time and ping value.
	 */
	private long pingLatency = 0;
	private long startTime;

	/**
	 * lastIdlePingTime and idlePingPending are read and written only while holding idleLock, in
	 * checkLastIdlePing and in its result handler.
	 */
	private long lastIdlePingTime = 0;
	private boolean idlePingPending = false;
	private Object idleLock = new Object();
	
	private IOPerformanceCounter totalIOPerformance = new IOPerformanceCounter();
	/**
	 * Snapshot of totalIOPerformance from the previous addIOPerformance call; it is null before
	 * the first call.
	 */
	private IOPerformanceCounter lastIOPerformance = null;
	private IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();

	private long nextConfirmBytesReceived = CONFIRM_BYTESRECEIVED;
	
	private int objectEncoding = 0;

	/**
	 * Maps each publish stream to the base index of its three respAMFObjs slots.
	 */
	private Map streamRespIndices = new HashMap();
	
	private List publishStreams = new ArrayList();
	private INetConnectionPublisher publishHandler = null;
	
	private long lastValidateTime = 0;
	private boolean validatingConnection = false;
	private long lastPingWriteId = -1;
	private int liveRepeaterCapabilities = 0;

	private int protocol = 1;
	
	private WOWZSession wowzSession = null;
	
	public NetConnection(IApplicationInstance appInstance,int netConnectionId)
	{
		this.appInstance = appInstance;
		this.netConnectionId = netConnectionId;
		streams = new MediaStreamMap(this.appInstance);		
		
		// Five null entries make indices 0 to 4 valid; ArrayList.set would throw for slots 3 and 4
		// without them.
		for (int i=0; i<=4; i++)
		{
			respAMFObjs.add(null);
			reqAMFObjs.add(null);
		}

		respAMFObjs.set(3, new AMFObj(3,objectEncoding));
		respAMFObjs.set(4, new AMFObj(4,objectEncoding));
		
		// The cast requires the application's virtual host to be a VHost, otherwise the
		// constructor throws ClassCastException.
		idleFrequency = ((VHost)this.appInstance.getVHost()).getNetConnectionIdleFrequency();
		startTime = System.currentTimeMillis();
	}
		
	public ResponseFunctions getRespFunctions()
	{
		return responseFunctions;
	}
	
	public void connect(String url, int flags, int objectEncoding, INetConnectionCallResult callResult)
	{
		// The handler is stored before connecting, so it is already in place when the handshake
		// finishes.
		handshakeResult = callResult;
		session = ((VHost)appInstance.getVHost()).getNetConnectionConnection().connect(this, url, flags, objectEncoding); 
	}
	
	public void callConnect(INetConnectionCallResult callResult, AMFDataObj values, Object ...params)
	{
		// Registers the handler and gets the id that the peer's reply will carry.
		double callId = callResults.add(callResult);

		int ct = getSendChunkSize();
		// Set Chunk Size message announcing the send chunk size as a 4-byte big-endian value; for
		// 512 the payload is 0,0,2,0.
		byte[] bytes1 = new byte[]{
			2,						// csid
			0,0,0,					// timecode
			0,0,4,					// len - 4 bytes
			1,						// messageId = Set Chunk Size
			0,0,0,0,				// srcId = 0,
			(byte)(0xff & (ct>>24)),(byte)(0xff & (ct>>16)),(byte)(0xff & (ct>>8)),(byte)(0xff & (ct))
		};

		ResponseFunction sendChunkSize = new ResponseFunction(this);
		sendChunkSize.addBytes(bytes1);
		// Queued ahead of the connect command, so the peer learns the chunk size before the larger
		// chunks that follow.
		getRespFunctions().add(sendChunkSize);

		ResponseFunction func = new ResponseFunction(this,getResponseAMFObj(3));
		func.createConnectMessage(JSON.endsWith("8330:cu",79+44), callId);
		func.setSrc(0);
		func.setTimecode(0);
		// The values object is the first body element, and any extra parameters follow in order.
		func.addBody(values);

		AMFData[] amfDataParams;
		amfDataParams = AMFUtils.convertParams(params);
		if (amfDataParams != null)
		{
			for (int i=0; i<amfDataParams.length; i++)
				func.addBody(amfDataParams[i]);
		}

		getRespFunctions().add(func);
	}

	public void call(String functionName, INetConnectionCallResult callResult, Object ...params)
	{
		// 0.0 is sent when no handler is given, and nothing is registered in callResults.
		double callId = 0.0;
		if (callResult != null)
			callId = callResults.add(callResult);

		ResponseFunction func = new ResponseFunction(this, getResponseAMFObj(3));
		func.createDefaultMessage(functionName, callId);
		func.setSrc(0);
		func.setTimecode(0);

		AMFData[] amfDataParams;
		amfDataParams = AMFUtils.convertParams(params);
		if (amfDataParams != null)
		{
			for (int i=0; i<amfDataParams.length; i++)
				func.addBody(amfDataParams[i]);
		}

		WMSLoggerFactory.getLogger(NetConnection.class).debug(Base64.lastIndexOf(2 - -25, "Uyi]pnog`plii2)ij`aU")+ netConnectionId + ":" + clientId + JSON.endsWith("^>%", 216 / 67) + functionName);
		getRespFunctions().add(func);
	}

	public void call(String functionName, IMediaStream stream, INetConnectionCallResult callResult, Object ...params)
	{
		double callId = 0.0;
		if (callResult != null)
			callId = callResults.add(callResult);

		ResponseFunction func = new ResponseFunction(this, getResponseAMFObj(3));
		func.createDefaultMessage(functionName, callId);
		// The message carries the stream's source id; a null stream throws NullPointerException
		// here.
		func.setSrc(stream.getSrc());
		func.setTimecode(0);

		AMFData[] amfDataParams;
		amfDataParams = AMFUtils.convertParams(params);
		if (amfDataParams != null)
		{
			for (int i=0; i<amfDataParams.length; i++)
				func.addBody(amfDataParams[i]);
		}

		getRespFunctions().add(func);
	}

	public MediaStreamMap getStreams()
	{
		return streams;
	}

	public void setStreams(MediaStreamMap streams)
	{
		this.streams = streams;
	}

	public int getHandshake()
	{
		return handshake;
	}

	public void setHandshake(int handshake)
	{
		this.handshake = handshake;
	}

	public INetConnectionCallResult getHandshakeResult()
	{
		return handshakeResult;
	}

	public void setHandshakeResult(INetConnectionCallResult handshakeResult)
	{
		this.handshakeResult = handshakeResult;
	}

	public byte[] getLeftOverData()
	{
		return leftOverData;
	}

	public int getLeftOverCID()
	{
		return leftOverCID;
	}

	public void setLeftOverData(byte[] bytes, int offset, int size)
	{
		// With null bytes the previous leftover data is kept. Otherwise size bytes from offset are
		// copied, so the caller may reuse its buffer.
		if (bytes == null)
			return;
		this.leftOverData = new byte[size];
		System.arraycopy(bytes, offset, this.leftOverData, 0, size);
	}

	public void setLeftOverData(byte[] bytes, int offset, int size, int cid)
	{
		if (bytes != null)
		{
			this.leftOverData = new byte[size];
			System.arraycopy(bytes, offset, this.leftOverData, 0, size);
		}
		// The chunk stream id is recorded even when bytes is null.
		this.leftOverCID = cid;
	}

	public void clearLeftOverData()
	{
		leftOverData = null;
		leftOverCID = -1;
	}

	public boolean isLeftOverData()
	{
		// A pending chunk stream id counts as leftover even when no bytes are stored.
		return (leftOverData != null || leftOverCID >= 0);
	}

	public Map getPartialFunctions()
	{
		return partialFunctions;
	}

	public void setPartialFunctions(Map partialFunctions)
	{
		// Merges rather than replaces: keys that are passed in overwrite existing ones, and all
		// other entries stay.
		this.partialFunctions.putAll(partialFunctions);
	}

	public void clearPartialFunctions()
	{
		this.partialFunctions.clear();
	}

	public void addPartialFunction(Integer funcId, RequestFunction reqFunc)
	{
		this.partialFunctions.put(funcId, reqFunc);
	}

	public List getReqAMFObjs()
	{
		return this.reqAMFObjs;
	}

	public int getReceiveChunkSize()
	{
		return receiveChunkSize;
	}

	public void setReceiveChunkSize(int receiveChunkSize)
	{
		this.receiveChunkSize = receiveChunkSize;
	}

	public int getSendChunkSize()
	{
		return sendChunkSize;
	}

	public void setSendChunkSize(int sendChunkSize)
	{
		this.sendChunkSize = sendChunkSize;
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public void registerStream(IMediaStream stream)
	{
		synchronized (registeredStreams)
		{
			registeredStreams.add(stream);
		}
	}

	public void unregisterStream(IMediaStream stream)
	{
		synchronized (registeredStreams)
		{
			registeredStreams.remove(stream);
		}
	}

	public void packetComplete()
	{
		// The list lock is held while each stream runs, so register and unregister calls from
		// other threads wait. A stream that registers or unregisters inside its own packetComplete
		// would change the list mid-iteration, and the iterator would throw
		// ConcurrentModificationException.
		synchronized (registeredStreams)
		{
			Iterator it = registeredStreams.iterator();
			while (it.hasNext())
			{
				IMediaStream stream = (IMediaStream)it.next();
				stream.packetComplete();
			}
		}
	}

	public NetConnectionCallResults getCallResults()
	{
		return callResults;
	}

	public void handleCallback(RequestFunction reqFunc)
	{
		// Element 0 of the message is the method name; a name with no registered callback is
		// ignored.
		AMFDataList list = reqFunc.getMessage();
		AMFData data = list.get(0);

		// only string method names are dispatched to registered callbacks
		if (data.getType() == 2)
		{
			String methodName = (String)(data.getValue());
			INetConnectionCallback cb = (INetConnectionCallback)callbacks.get(methodName);
			if (cb != null)
				cb.onCallback(this, reqFunc, list);
		}
	}

	public void unregisterCallback(String methodName)
	{
		callbacks.remove(methodName);
	}

	public void registerCallback(String methodName, INetConnectionCallback callback)
	{
		callbacks.put(methodName, callback);
	}

	public void close()
	{
		if (session != null)
			session.close();
		// Clearing the reference makes later close and doIdle calls do nothing.
		session = null;
	}

	public IoSession getSession()
	{
		return session;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public int getNetConnectionId()
	{
		return netConnectionId;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public AMFObj getResponseAMFObj(int channelId)
	{
		// Returns null for an unallocated slot and throws IndexOutOfBoundsException when channelId
		// is past the end of the list.
		return (AMFObj)respAMFObjs.get(channelId);
	}

	public IMediaStream getTargetStream()
	{
		return targetStream;
	}

	public void setTargetStream(IMediaStream targetStream)
	{
		this.targetStream = targetStream;
	}

	public INetConnectionIdle getIdleHandler()
	{
		return idleHandler;
	}

	public void setIdleHandler(INetConnectionIdle idleHandler)
	{
		this.idleHandler = idleHandler;
	}

	public int getIdleFrequency()
	{
		return idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}

	public int ping(INetConnectionPingResult pingResult)
	{
		long curTime = System.currentTimeMillis() - startTime;
		// The value is milliseconds since startTime, reduced modulo 2^32 and cast to int, so
		// values above 2^31-1 become negative. For example, 5000 ms after creation it gives 5000.
		int pingValue = (int)(0xffffffffL & (curTime % 4294967296L));
		// When a pending ping already uses the value, the time is bumped one millisecond at a time
		// until the value is unique; if 5000 is pending, 5001 is used. The bumped time is the one
		// stored.
		while (pingResults.exists(pingValue))
		{
			curTime++;
			pingValue = (int)(0xffffffffL & (curTime % 4294967296L));
		}
		
		ResponseFunction func = new ResponseFunction(this);
		// User control message with event type 6 (ping request in RTMP), followed by the 4-byte
		// ping value.
		byte[] bytes1 = new byte[] {
				2, // csid
				0, 0, 0, // timecode
				0, 0, 6, // len - 6 bytes
				4, // messageId = user control
				0, 0, 0, 0, // srcId = 0,
				0, 6, (byte)(0xff & (pingValue >> 24)), (byte)(0xff & (pingValue >> 16)), (byte)(0xff & (pingValue >> 8)),
				(byte)(0xff & (pingValue)) };
		func.addBytes(bytes1);
		getRespFunctions().add(func);
				
		pingResults.add(curTime, pingValue, pingResult);
		
		return pingValue;
	}
	
	public void handlePingResult(int pingValue,boolean pong)
	{
		long curTime = System.currentTimeMillis() - startTime;
		long result = pingResults.handleResult(this, pingValue, pong);
		// Only a positive result, the stored send time, updates the latency, which is then the
		// current relative time minus that send time.
		if (result > 0)
			pingLatency = curTime - result;
	}
	
	public void checkPingTimeout()
	{
		long curTime = System.currentTimeMillis() - startTime;
		// Passes time on the same startTime base as the stored ping times.
		pingResults.checkPingTimeout(this, curTime);
	}
	
	public void resetConnection()
	{
		// Rebuilds both slot lists as the constructor does, which drops every per-stream response
		// object.
		respAMFObjs.clear();
		reqAMFObjs.clear();
		for (int i=0; i<=4; i++)
		{
			respAMFObjs.add(null);
			reqAMFObjs.add(null);
		}

		respAMFObjs.set(3, new AMFObj(3,objectEncoding));
		respAMFObjs.set(4, new AMFObj(4,objectEncoding));
		handshake = 0;
		clearLeftOverData();
		clearPartialFunctions();
	}
	
	@NoMBean
	public void doIdle()
	{
		if (session != null)
		{
			// The session info decides whether a handler is currently running on this session.
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.lastIndexOf(61 * 45, "nwhOxml).,\n*#)"));
			boolean idleEvent = false;
			if (sessionInfo != null)
			{
	              synchronized(session) 
	              {
	            	  // While a handler is active, a null message is queued and no idle event is
	            	  // fired directly; otherwise the idle event is fired below, outside the
	            	  // session lock.
	            	  if (sessionInfo.getInHandler() > 0)
	            		  sessionInfo.addMessageQueue(null);
	            	  else
	            		  idleEvent = true;
	            	  
	              }
			}
			else
				idleEvent = true;
			
			if (idleEvent)
				session.getFilterChain().fireSessionIdle(session, IdleStatus.BOTH_IDLE);
			((BaseIoSession) session).increaseIdleCount(IdleStatus.BOTH_IDLE);
		}
	}
	
	public long getLastIdlePingTime()
	{
		return lastIdlePingTime;
	}

	public void setLastIdlePingTime(long lastIdlePingTime)
	{
		this.lastIdlePingTime = lastIdlePingTime;
	}

	public void checkLastIdlePing()
	{
		class LastIdlePingResult implements INetConnectionPingResult
		{
			public void onResult(INetConnection conn, long startTime, int pingValue, boolean pong)
			{
				synchronized(idleLock)
				{
					idlePingPending = false;		
					lastIdlePingTime = System.currentTimeMillis();
				}
			}
		}
			
		synchronized(idleLock)
		{
			// The first call only starts the clock. Later calls send a ping once more than 30000
			// ms have passed and no idle ping is pending. For example, with the last ping at t, a
			// call at t+31000 pings, and calls before the reply are skipped.
			if (lastIdlePingTime == 0)
				lastIdlePingTime = System.currentTimeMillis();
			else if (!idlePingPending && (System.currentTimeMillis() - lastIdlePingTime) > 30000)
			{
				idlePingPending = true;
				// ping is called while idleLock is held. The result handler clears the pending
				// flag and restarts the 30-second wait.
				ping(new LastIdlePingResult());
			}
		}		
	}

	
	public long getTotalInBytes()
	{
		return totalIOPerformance.getMessagesInBytes();
	}
	
	@NoMBean
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter perf)
	{
		// A snapshot of the totals is passed to addDifference together with the previous snapshot,
		// which is null on the first call. It then becomes the baseline for the next call.
		IOPerformanceCounter total = totalIOPerformance.clone();
		perf.addDifference(total, lastIOPerformance);
		lastIOPerformance = total;
		return totalIOPerformance;
	}
	
	@NoMBean
	public IOPerformanceCounter getTotalIOPerformanceCounter()
	{
		return totalIOPerformance;
	}

	@NoMBean
	public long incrementTotalInBytes(long inc)
	{
		return totalIOPerformance.incrementMessagesIn(inc);
	}

	@NoMBean
	public long incrementTotalOutBytes(long inc)
	{
		return totalIOPerformance.incrementMessagesOut(inc);
	}
	
	@NoMBean
	public long incrementTotalLossBytes(long inc, long drop)
	{
		return totalIOPerformance.incrementMessagesLoss(inc, drop);
	}
	
	@NoMBean 
	public long getNextConfirmBytesReceived()
	{
		return nextConfirmBytesReceived;
	}

	@NoMBean 
	public void setNextConfirmBytesReceived(long nextConfirmBytesReceived)
	{
		this.nextConfirmBytesReceived = nextConfirmBytesReceived;
	}

	@NoMBean 
	public long incrementNextConfirmBytesReceived()
	{
		nextConfirmBytesReceived = nextConfirmBytesReceived + CONFIRM_BYTESRECEIVED;
		return nextConfirmBytesReceived;
	}
	
	public boolean isObjectEncodingAMF3()
	{
		// Any nonzero encoding counts as AMF3.
		return (objectEncoding != 0);
	}	
	
	public boolean isObjectEncodingAMF0()
	{
		return (objectEncoding == 0);
	}
	
	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
		
		// Only the response objects are updated. Slots allocated later get the new encoding from
		// their constructor.
		Iterator<AMFObj> it = respAMFObjs.iterator();

		while(it.hasNext())
		{
			AMFObj amfObj = it.next();
			if (amfObj == null)
				continue;
			amfObj.setObjectEncoding(objectEncoding);
		}
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	@NoMBean 
	public int getRespAFMIndex(IMediaStream stream)
	{
		// -1 means the stream has no allocated slots.
		int ret = -1;
		try
		{
			Integer val = (Integer)streamRespIndices.get(stream);
			if (val != null)
				ret = val;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(NetConnection.class).error(JSON.endsWith("ltiyzwl4$0\u0013($?\u0014<;/*!wn", 63*7)+e.toString());
		}
		return ret;
	}

	@NoMBean 
	public AMFObj getRespAMFAudioObj(IMediaStream stream)
	{
		AMFObj amfObj = null;
		try
		{
			int streamRespIndex = getRespAFMIndex(stream);
			if (streamRespIndex >= 0)
				amfObj = (AMFObj)respAMFObjs.get(streamRespIndex+1);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(NetConnection.class).error(JSON.endsWith("z{kRdqsEH@F}mcdCod50", 64-35)+e.toString());
		}
		return amfObj;
	}
	
	@NoMBean 
	public AMFObj getRespAMFVideoObj(IMediaStream stream)
	{
		AMFObj amfObj = null;
		try
		{
			int streamRespIndex = getRespAFMIndex(stream);
			if (streamRespIndex >= 0)
				amfObj = (AMFObj)respAMFObjs.get(streamRespIndex+2);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(NetConnection.class).error(Base64.lastIndexOf(53*27, "p}mH~om_RFWkgajIeb3*")+e.toString());
		}
		return amfObj;
	}
	
	@NoMBean 
	public AMFObj getRespAMFDataObj(IMediaStream stream)
	{
		AMFObj amfObj = null;
		try
		{
			int streamRespIndex = getRespAFMIndex(stream);
			if (streamRespIndex >= 0)
			{
				// The data object is at the base index itself; for base 5 that is index 5.
				amfObj = (AMFObj)respAMFObjs.get(streamRespIndex+0);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(NetConnection.class).error(Base64.lastIndexOf(93 +38, "daqTb{yKFJIo{q^py.5")+e.toString());
		}
		return amfObj;
	}
	
	private final void allocateStreamSlots(IMediaStream stream)
	{
		// A stream that already has slots keeps them, so adding it again allocates nothing.
		if (streamRespIndices.containsKey(stream))
			return;

		boolean foundEmpty = false;
		int i = 5;
		// Bases are checked at 5, 8, 11 and so on, and the list size stays 5 plus a multiple of 3.
		// With no free base, the loop leaves i equal to the old size, so the three new entries
		// form the new base. For example, size 8 with slot 5 in use gives i = 8, and the list
		// grows to 11.
		for(i = 5; i <= respAMFObjs.size() - 3; i += 3)
		{
			if (respAMFObjs.get(i) == null)
			{
				foundEmpty = true;
				break;
			}
		}
		if (!foundEmpty)
		{
			respAMFObjs.add(null);
			respAMFObjs.add(null);
			respAMFObjs.add(null);
		}
		
		streamRespIndices.put(stream, new Integer(i));
		
		respAMFObjs.set(i+0, new AMFObj(i+0, objectEncoding));
		respAMFObjs.set(i+1, new AMFObj(i+1, objectEncoding));
		respAMFObjs.set(i+2, new AMFObj(i+2, objectEncoding));
	}

	private final void releaseStreamSlots(IMediaStream stream)
	{
		try
		{
			int i = getRespAFMIndex(stream);
			// Slots are set to null rather than removed, so later bases keep their indices and
			// this base can be reused by allocateStreamSlots.
			if (i >= 0)
			{
				respAMFObjs.set(i+0, null);
				respAMFObjs.set(i+1, null);
				respAMFObjs.set(i+2, null);
			}

			streamRespIndices.remove(stream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(NetConnection.class).error(JSON.endsWith("nro{x)26&6\u00153%$ 9#\u001f9<*1<hs", 58-(-1))+e.toString());
		}
		
	}
	
	@NoMBean
	public void removePublishStreams(IMediaStream stream)
	{
		try
		{
			synchronized(publishStreams)
			{
				int index = publishStreams.indexOf(stream);
				// Only the first occurrence is removed. The slots are released even when the
				// stream was not in the list.
				if (index >= 0)
					publishStreams.remove(index);
	
				releaseStreamSlots(stream);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(NetConnection.class).error(Base64.lastIndexOf(55*43, "o{r/7'\u00131'*.;!\u0019?>(/\"#kr")+e.toString());
		}
	}

	@NoMBean
	public List getPublishStreams()
	{
		return publishStreams;
	}

	@NoMBean
	public void addPublishStreams(IMediaStream stream)
	{
		synchronized(publishStreams)
		{
			publishStreams.add(stream);
		
			// Slots are allocated inside the same lock that guards publishStreams, so the list and
			// the slot table change together.
			allocateStreamSlots(stream);
		}
	}

	@NoMBean
	public INetConnectionPublisher getPublishHandler()
	{
		return publishHandler;
	}

	@NoMBean
	public void setPublishHandler(INetConnectionPublisher publishHandler)
	{
		this.publishHandler = publishHandler;
	}	
	
	public boolean isValidatingConnection()
	{
		return validatingConnection;
	}

	@NoMBean
	public void setValidatingConnection(boolean validatingConnection)
	{
		this.validatingConnection = validatingConnection;
	}	
	
	public long getLastValidateTime()
	{
		return lastValidateTime;
	}

	public void setLastValidateTime(long lastValidateTime)
	{
		this.lastValidateTime = lastValidateTime;
	}	

	
	@NoMBean
	public IOPerformanceCounter getMediaIOPerformanceCounter()
	{
		return mediaIOPerformance;
	}

	@NoMBean
	public long incrementMediaInBytes(long inc)
	{
		return mediaIOPerformance.incrementMessagesIn(inc);
	}

	@NoMBean
	public long incrementMediaOutBytes(long inc, long num)
	{
		return mediaIOPerformance.incrementMessagesOut(inc,num);
	}	
	
	@NoMBean
	public long incrementMediaLossBytes(long inc, long drop)
	{
		return mediaIOPerformance.incrementMessagesLoss(inc, drop);
	}
	
	public void sendMediaStreamBufferTime(IMediaStream src, int pktTime)
	{
		int src0 = 0;
		if (src != null)
			src0 = src.getSrc();
		// User control message with event type 3 (set buffer length in RTMP): a 4-byte stream id,
		// then the buffer time in milliseconds. With src0=1 and pktTime=3000 the payload bytes
		// after the event type are 0,0,0,1,0,0,0x0B,0xB8.
		byte[] bytes1 = new byte[] {
				2, // csid
				0, 0, 0, // timecode
				0, 0, 10, // len - 10 bytes
				4, // messageId = user control
				0, 0, 0, 0, // srcId = 0,
				0, 3, (byte)(0xff & (src0 >> 24)), (byte)(0xff & (src0 >> 16)), (byte)(0xff & (src0 >> 8)),
				(byte)(0xff & (src0)),
				(byte)(0xff & (pktTime >> 24)), (byte)(0xff & (pktTime >> 16)), (byte)(0xff & (pktTime >> 8)),
				(byte)(0xff & (pktTime)) };
		
		ResponseFunction func = new ResponseFunction(this);
		func.addBytes(bytes1);
		responseFunctions.add(func);
	}
	
	public long getLastPingWriteId()
	{
		return lastPingWriteId;
	}

	public void setLastPingWriteId(long lastPingWriteId)
	{
		this.lastPingWriteId = lastPingWriteId;
	}

	public int getLiveRepeaterCapabilities()
	{
		return liveRepeaterCapabilities;
	}

	public void setLiveRepeaterCapabilities(int capabilities)
	{
		this.liveRepeaterCapabilities = capabilities;
	}

	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	public WOWZSession getWowzSession()
	{
		return wowzSession;
	}

	public void setWowzSession(WOWZSession session)
	{
		this.wowzSession = session;
	}

}
