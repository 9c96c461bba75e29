/*
 * Keeps the per-connection state of one client session on a virtual host: queued request buffers,
 * chunk reassembly state, per-stream response channels, play and publish streams, shared-object
 * registrations, media-caster subscriptions and I/O counters. Incoming buffers are queued by
 * addRequestData and taken first-in first-out through getNextRequestData by a ClientWorker, which
 * is started on the vhost thread pool when it is not already running. Outgoing messages are built
 * as ResponseFunction objects and appended to the respFunctions queue. Limits such as the ping
 * timeout are read from the application instance, then the vhost, then a built-in default.
 * shutdownClientInternal tears the session down in a fixed order, ending by detaching the I/O
 * session.
 */
package com.lanteza.wms.client;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.IRTMPEncrypt;
import com.lanteza.wms.request.RequestData;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestRTMPTHolder;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.SharedObject;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.support.WriteListenerFilter;
import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

/**
 * Per-connection session object. The request queue is guarded by the clientWorker monitor, and
 * playStreams, registeredStreams and sharedObjects are each guarded by their own list monitor in
 * the methods that lock them. Separate small lock objects guard the send flag, the touch time, the
 * immediate-idle flag, the waiting-for-I/O counter and the media-caster subscription map.
 */
public class Client implements IClient
{
	
	/**
	 * Step by which nextConfirmBytesReceived advances: 625000 + 500 = 625500, so the thresholds
	 * run 625500, 1251000, 1876500 and so on.
	 */
	public final static int CONFIRM_BYTESRECEIVED = 625000 + 500;
	/**
	 * Last-resort value for getValidationFrequency, used only when neither an application instance
	 * nor a vhost is set.
	 */
	public final static int VALIDATIONFREQUENCY = 8000;						// check connection every 8 seconds
	/**
	 * This value and the next two are the last-resort defaults for getMaximumPendingWriteBytes,
	 * getMaximumPendingReadBytes and getMaximumSetBufferTime, used when neither an application
	 * instance nor a vhost is set.
	 */
	public final static int MAXIMUMPENDINGWRITEBYTES = 0;
	public final static int MAXIMUMPENDINGREADBYTES = 512*1024;				// 512k
	public final static int MAXIMUMSETBUFFERTIME = 0;
	/**
	 * SMALLCHUNKSIZE is the starting value of sendChunkSize; setSendChunkSize replaces it.
	 */
	public final static int SMALLCHUNKSIZE = 512;
	public final static int LARGECHUNKSIZE = 4096;
	
	private String flashVer = Base64.lastIndexOf(-31 - 51, "");

	/**
	 * Counter read and advanced by incResponseIndex, which returns the value it had before the
	 * increment.
	 */
	private int responseIndex = 0;
	private int lastRequestType = 0;

	/**
	 * Streams this client plays. add, remove and getPlayResponse hold the list's own monitor while
	 * they touch it.
	 */
	private List<IMediaStream> playStreams = new ArrayList<IMediaStream>();
	private List<IMediaStream> publishStreams = new ArrayList<IMediaStream>();
	
	/**
	 * Guards sendInProgress, so that canSendData works as a test-and-set that admits one sender at
	 * a time until doneSendData clears it.
	 */
	private Object sendLock = new Object();
	private boolean sendInProgress = false;
	
	private IVHost vhost = null;

	/**
	 * Starts as accepted. rejectConnection and redirectConnection clear it, and acceptConnection
	 * sets it again.
	 */
	private boolean acceptConnectionFlag = true;
	private AMFData acceptConnectionObj = null;
	/**
	 * Created lazily by redirectConnection to carry the redirect target and status.
	 */
	private AMFDataObj acceptConnectionExObj = null;
	private boolean acceptConnectionExIsRedirect = false;
	private String acceptConnectionDescription = null;
	private Map<String, AMFData> acceptConnectionAttributes = new HashMap<String, AMFData>();
	
	private String streamType = JSON.endsWith("", -34 - 52);
	private String ip = Base64.lastIndexOf(35 * 61, "");
	private long connectTime = 0;
	private long pingRoundTripTime = 0;
	/**
	 * These capability fields and the two state fields below are tri-state caches: 0 means not yet
	 * evaluated, a positive value means yes and a negative value means no.
	 */
	private int h264Capability = 0;
	private int flashVersion90115Capability = 0;
	private int flashVersion10Capability = 0;
	private int flashMediaLiveEncoderState = 0;
	private int liveRepeaterState = 0;
	private int handshake;
	private int debugDumpData = 0;

	/**
	 * Copy of a partially received message tail carried over to the next read. leftOverMissing
	 * counts the bytes still expected, and leftOverCID is -1 when no chunk stream is pending.
	 */
	private byte[] leftOverData = null;
	private int leftOverMissing = 0;
	private int leftOverCID = -1;
	
	/**
	 * Filled with five null slots by the constructor so that fixed indexes can be set directly.
	 */
	private List<AMFObj> reqAMFObjs = new ArrayList<AMFObj>();

	/**
	 * Starts at 128 until setReceiveChunkSize changes it.
	 */
	private int receiveChunkSize = 128;
	private int sendChunkSize = SMALLCHUNKSIZE;

	private Map<Integer, RequestFunction> partialFunctions = new HashMap<Integer, RequestFunction>();
	private ResponseFunctions respFunctions = new ResponseFunctions();
	private ResponseStreams respStreams = new ResponseStreams();
	/**
	 * Response AMF objects by index. Slots 0 to 4 are connection-level, with 3 and 4 created in
	 * the constructor, and each stream then owns a triple of data, audio and video slots starting
	 * at index 5.
	 */
	private List<AMFObj> respAMFObjs = new ArrayList<AMFObj>();
	/**
	 * Maps a stream to the first index of its triple in respAMFObjs.
	 */
	private Map<IMediaStream, Integer> streamAFMIndexes = new HashMap<IMediaStream, Integer>();
	/**
	 * Kept on the same object encoding as the response slots by setObjectEncoding.
	 */
	private AMFObj sharedAMFObj = new AMFObj(5, 0);
	private byte lastHandshakeByte = 0;
	
	private IOPerformanceCounter totalIOPerformanceCounter = new IOPerformanceCounter();
	/**
	 * Snapshots of the running totals taken at the previous addIOPerformance and addIOPerformance2
	 * calls, so each caller receives only the change since its own last call.
	 */
	private IOPerformanceCounter lastTotalIOCounter = null;
	private IOPerformanceCounter lastTotalIOCounter2 = null;

	private IOPerformanceCounter mediaIOPerformanceCounter = new IOPerformanceCounter();
	
	/**
	 * Byte count at which the next receipt confirmation is due; incrementNextConfirmBytesReceived
	 * moves it forward by CONFIRM_BYTESRECEIVED.
	 */
	private long nextConfirmBytesReceived = CONFIRM_BYTESRECEIVED;
	private IApplicationInstance appInstance = null;
	/**
	 * Last activity time in milliseconds, written and read only under touchLock.
	 */
	private long touchTime = 0;
	private Object touchLock = new Object();
	private boolean connected = false;
	/**
	 * FIFO of received buffers waiting for the worker, accessed under the clientWorker monitor.
	 */
	private List<RequestData> requestDataList = null;
	private ClientWorker clientWorker = new ClientWorker(this);
	private int clientId = -1;

	private WMSProperties properties = new WMSProperties();

	private int lastStreamId = 0;
	
	private ClientCallResults callResults = new ClientCallResults();
	private ClientPingResults pingResults = new ClientPingResults();
	
	/**
	 * Shared objects this client is registered with. shutdownClientInternal detaches the client
	 * from each of them.
	 */
	private List<ISharedObject> sharedObjects = new ArrayList<ISharedObject>();
	
	/**
	 * Streams created for this client; removeOpenStreams closes each one at shutdown.
	 */
	private List<IMediaStream> registeredStreams = new ArrayList<IMediaStream>();
	private FastPlaySettings fastPlaySettings = null;
	
	private boolean validatingConnection = false;
	private long lastValidateTime = 0;
	private boolean shutdownFlag = false;
	
	private ConnectionHolder connectionHolder = new ConnectionHolder(this);
	private ElapsedTimer elapsedTime = new ElapsedTimer();

	private int bufferTime = 0;
	private String queryStr = new String("");
	private String referrer = new String("");
	private String pageUrl = new String("");
	private String uri = new String("");
	private int protocol = 1;
	private boolean ssl = false;
	private boolean encrypted = false;
	private HostPort serverHostPort = null;
	/**
	 * Set and read under immediateIdleLock; clearImmediateIdle reads and resets it in one step.
	 */
	private boolean immediateIdle = false;
	private Object immediateIdleLock = new Object();
	
	private IoSession ioSession = null;
	/**
	 * Replaced by the vhost's client idle frequency in the constructor and in reparentClient.
	 */
	private int idleFrequency = 500;
	
	private String streamVideoSampleAccess = new String("");
	private String streamAudioSampleAccess = new String("");
	private String streamReadAccess = new String("");
	private String streamWriteAccess = new String("");
	private String sharedObjectReadAccess = new String("");
	private String sharedObjectWriteAccess = new String("");

	private ClientWriteListener writeListener = new ClientWriteListener(this); 
	
	private long timebase = 0;
	
	/**
	 * Number of outstanding I/O waits. waitingForIOStart is -1 until isWaitingForIO first sees a
	 * nonzero count and starts timing.
	 */
	private int waitingForIOCount = 0;
	private Object waitingForIOLock = new Object();
	private long waitingForIOStart = -1;

	private String repeaterOriginUrl = null;
	private int objectEncoding = 0;
	/**
	 * Held in an AtomicReference so that get and set are atomic without a separate lock.
	 */
	private AtomicReference<RTPStream> rtpStream = new AtomicReference<RTPStream>(null);
	private IRTMPEncrypt rtmpEncryptHandlerIn = null;
	private IRTMPEncrypt rtmpEncryptHandlerOut = null;
	private long lastPingWriteId = -1;

	private String liveStreamPacketizerList = null;
	private String liveStreamTranscoderList = null;
	private int liveRepeaterCapabilities = 0;

	private Object fcSubscribeLock = new Object();
	/**
	 * Created on the first successful fcSubscribe and keyed by stream name (after mapping);
	 * guarded by fcSubscribeLock.
	 */
	private Map<String, FCSubscribeHolder> fcSubscribeHolders = null;

	private Map<Long, IMediaStream> streamCache = new HashMap<Long, IMediaStream>();
	private boolean validateFMLEConnections = true;

	private long lastReqChunkCounter = 0;
	private Object requestLock = new Object();
	/**
	 * Created lazily by getRequestPending; requestLock is exposed for callers that coordinate
	 * access to it.
	 */
	private Map<Long, RequestRTMPTHolder> requestPending = null;
	private long requestRTMPTSequence = 1;

	private WOWZSession wowzSession = null;

	/**
	 * Tracks the media-caster acquisitions made under one stream name. refCount counts fcSubscribe
	 * calls and items holds one acquired stream item per successful call, released in order by
	 * fcUnSubscribe or all together by fcUnSubscribeAll.
	 */
	class FCSubscribeHolder
	{
		String streamName = null;
		String mediaCasterName = null;
		int refCount = 0;
		List<MediaCasterStreamItem> items = new ArrayList<MediaCasterStreamItem>();
	}
	
	/**
	 * Records the connect time that ping ids and ping timeouts are measured from, and takes the
	 * idle frequency from the vhost.
	 */
	public Client(IVHost vhost, int clientId) {
		this.vhost = vhost;
		this.clientId = clientId;
		this.requestDataList = new ArrayList<RequestData>();
		this.connectTime = System.currentTimeMillis();
		this.idleFrequency = vhost.getClientIdleFrequency();
		this.connectionHolder.setConnectionType(0);

		// Creates five empty slots in each list so that indexes 0 to 4 exist before any set call;
		// set on a missing index would throw.
		for(int i=0;i<5;i++)
		{
			respAMFObjs.add(null);
			reqAMFObjs.add(null);
		}
		
		// Only slots 3 and 4 get connection-level AMF objects; slots 0 to 2 stay null.
		respAMFObjs.set(3, new AMFObj(3, objectEncoding));
		respAMFObjs.set(4, new AMFObj(4, objectEncoding));
	}

	/**
	 * Moves the client to another vhost and refreshes the idle frequency from it. Other state set
	 * in the constructor is left as it was.
	 */
	public void reparentClient(IVHost vhost)
	{
		this.vhost = vhost;
		this.idleFrequency = vhost.getClientIdleFrequency();
	}

	/**
	 * Stores the application instance, then passes this client to ApplicationInstance.initClient.
	 * The cast requires the concrete ApplicationInstance type.
	 */
	@NoMBean
	public void init(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;					
		((ApplicationInstance)appInstance).initClient(this);
	}

	public int getClientId()
	{
		return clientId;
	}
	
	/**
	 * Blocks until the worker stops running, polling every 100 ms. If it is still running after
	 * about ten seconds, it logs the worker thread's stack, interrupts that thread and returns
	 * without waiting further.
	 */
	private final void stopClientWorker()
	{
		if (clientWorker == null)
			return;

		synchronized(clientWorker)
		{
			// A worker marked running with no thread is submitted to the pool but not yet started,
			// so clearing the flag is enough and no wait is needed.
			if (clientWorker.isRunning() && clientWorker.getThread()== null)
			{
				WMSLoggerFactory.getLogger(Client.class).debug(JSON.endsWith("", 3 * 11) + getClientId());
				clientWorker.setRunning(false);
				return;
			}
		}
		
		int counter = 0;
    	while(clientWorker.isRunning())
		{
    		try
			{
        		Thread.sleep(100);
			}
    		catch (Exception e)
			{
    			WMSLoggerFactory.getLogger(Client.class).error(JSON.endsWith("", -1 - 13) + e.toString());
			}
    		
    		counter++;
    		// The check passes on the 101st sleep, so roughly 10 seconds of waiting elapse before
    		// the stack dump and interrupt.
    		if (counter > 100)
    		{
    			Thread thread = clientWorker.getThread();
    			if (thread != null)
				{
					WMSLoggerFactory.getLogger(Client.class).debug(JSON.endsWith("", 191 / 54) + getClientId());
					StackTraceElement[] elems = thread.getStackTrace();
					if (elems != null)
					{
						for(int i=0;i<elems.length;i++)
						{
							WMSLoggerFactory.getLogger(Client.class).debug(JSON.endsWith("", 9 * 59) + elems[i].getClassName() + "" + elems[i].getMethodName() + Base64.lastIndexOf(55 * 45, "") + elems[i].getLineNumber());
						}
					}

					try {
						// Interrupts the worker thread; any exception is only logged because the
						// method gives up waiting right after.
						thread.interrupt();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(Client.class).error(JSON.endsWith("", 1112 / 237)+e.toString());
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(Client.class).debug(Base64.lastIndexOf(1217 / 186, "") + getClientId());
				}
    			break;
    		}
		}
	}
	
	/**
	 * Queue size read under the same monitor that addRequestData and getNextRequestData use.
	 */
	@NoMBean
	public int getRequestDataSize()
	{
		synchronized (clientWorker)
		{
			return requestDataList.size();
		}
	}

	/**
	 * Appends a received buffer and starts the worker when it is idle. Both steps happen under the
	 * clientWorker monitor, so concurrent callers cannot schedule the worker twice.
	 */
	@NoMBean
	public void addRequestData(ByteBuffer bbIn, int dLen, int bytesAvailable, List outMessages)
	{
		synchronized (clientWorker)
		{
			requestDataList.add(new RequestData(bbIn, dLen, bytesAvailable, outMessages));
			if (!clientWorker.isRunning())
			{
				ThreadPool threadPool = vhost.getThreadPool();
				// The flag is set before execute so that a second addRequestData arriving before
				// the worker starts sees it running and only queues its data.
				clientWorker.setRunning(true);
				threadPool.execute(clientWorker);
			}
		}
	}
	
	/**
	 * Removes and returns the oldest queued buffer, or null when the queue is empty.
	 */
	@NoMBean
	public RequestData getNextRequestData()
	{
	    RequestData requestData = null;
		synchronized (clientWorker)
		{
			if (requestDataList.size() > 0)
			{
				requestData = requestDataList.remove(0);
			}
		}
		return requestData;
	}

	@NoMBean
	public List getRespAMFObjs()
	{
		return respAMFObjs;
	}
	
	/**
	 * Returns the base index of the stream's triple in respAMFObjs, or -1 when the stream has none
	 * (never allocated, or already released).
	 */
	@NoMBean
	public int getRespAFMIndex(IMediaStream stream)
	{
		int aid = -1;
		try
		{
			Integer streamID = streamAFMIndexes.get(stream);
			if (streamID != null)
				aid = streamID;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.lastIndexOf(-22 - -59, "") + e.toString());
		}
		return aid;
	}

	/**
	 * Audio is the second slot of the triple: for a base of 5 this reads index 6. Returns null
	 * when the stream has no slots.
	 */
	@NoMBean
	public AMFObj getRespAMFAudioObj(IMediaStream stream)
	{
		AMFObj aobj = null;
		try
		{
			int aid = getRespAFMIndex(stream);
			if (aid >= 0)
				aobj = respAMFObjs.get(aid+1);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(JSON.endsWith("", 475 / 86) + e.toString());
		}
		return aobj;
	}

	/**
	 * Video is the third slot of the triple: for a base of 5 this reads index 7.
	 */
	@NoMBean
	public AMFObj getRespAMFVideoObj(IMediaStream stream)
	{
		AMFObj aobj = null;
		try
		{
			int aid = getRespAFMIndex(stream);
			if (aid >= 0)
				aobj = respAMFObjs.get(aid+2);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(JSON.endsWith("", 39 * 11) + e.toString());
		}
		return aobj;
	}

	/**
	 * Data is the first slot of the triple, at the base index itself.
	 */
	@NoMBean
	public AMFObj getRespAMFDataObj(IMediaStream stream)
	{
		AMFObj aobj = null;
		try
		{
			int aid = getRespAFMIndex(stream);
			if (aid >= 0)
				aobj = respAMFObjs.get(aid+0);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(JSON.endsWith("", 23 * 27) + e.toString());
		}
		return aobj;
	}
	
	public String getFlashVer() {
		return flashVer;
	}

	public void setFlashVer(String flashVer) {
		this.flashVer = flashVer;
	}

	@NoMBean
	public int getHandshake() {
		return handshake;
	}

	@NoMBean
	public void setHandshake(int handshake) {
		this.handshake = handshake;
	}

	@NoMBean
	public ResponseFunctions getRespFunctions() {
		return respFunctions;
	}

	@NoMBean
	public void setRespFunctions(ResponseFunctions respFunctions) {
		this.respFunctions = respFunctions;
	}

	@NoMBean
	public int getDebugDumpData() {
		return debugDumpData;
	}

	@NoMBean
	public void setDebugDumpData(int debugDumpData) {
		this.debugDumpData = debugDumpData;
	}

	@NoMBean
	public byte getLastHandshakeByte() {
		return lastHandshakeByte;
	}

	@NoMBean
	public void setLastHandshakeByte(byte lastHandshakeByte) {
		this.lastHandshakeByte = lastHandshakeByte;
	}
	
	@NoMBean
	public int getResponseIndex() {
		return responseIndex;
	}

	@NoMBean
	public int incResponseIndex() {
		int tmp = responseIndex;responseIndex++;
		return tmp;
	}

	@NoMBean
	public void resetResponseIndex() {
		responseIndex = 0;
	}
	
	@NoMBean
	public void setResponseIndex(int responseIndex) {
		this.responseIndex = responseIndex;
	}
	
	@NoMBean
	public int getLastRequestType()
	{
		return lastRequestType;
	}
	
	@NoMBean
	public void setLastRequestType(int lastRequestType)
	{
		this.lastRequestType = lastRequestType;
	}
	
	/**
	 * Clones the running totals, adds the change since the previous snapshot of this chain to the
	 * caller's counter, and keeps the clone for next time. On the first call the previous snapshot
	 * is null.
	 */
	@NoMBean
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter ioPerformanceCounter)
	{
		IOPerformanceCounter currentIOTotal = totalIOPerformanceCounter.clone(); 
		ioPerformanceCounter.addDifference(currentIOTotal, lastTotalIOCounter);
		lastTotalIOCounter = currentIOTotal;
		
		return totalIOPerformanceCounter;
	}

	/**
	 * Same as addIOPerformance but with its own snapshot, so two consumers can each collect deltas
	 * without consuming each other's.
	 */
	@NoMBean
	public IOPerformanceCounter addIOPerformance2(IOPerformanceCounter ioPerformanceCounter)
	{
		IOPerformanceCounter currentIOTotal = totalIOPerformanceCounter.clone(); 
		ioPerformanceCounter.addDifference(currentIOTotal, lastTotalIOCounter2);
		lastTotalIOCounter2 = currentIOTotal;
		
		return totalIOPerformanceCounter;
	}

	public long getTotalInBytes() {
		return totalIOPerformanceCounter.getMessagesInBytes();
	}

	@NoMBean
	public IOPerformanceCounter getTotalIOPerformanceCounter()
	{
		return totalIOPerformanceCounter;
	}
	
	@NoMBean
	public IOPerformanceCounter getMediaIOPerformanceCounter()
	{
		return mediaIOPerformanceCounter;
	}

	@NoMBean
	public long incrementTotalInBytes(long bytesIn) {
		return totalIOPerformanceCounter.incrementMessagesIn(bytesIn);
	}

	@NoMBean
	public long incrementTotalOutBytes(long bytesOut) {
		return totalIOPerformanceCounter.incrementMessagesOut(bytesOut);
	}

	@NoMBean
	public long incrementMediaOutBytes(long pktBytesCopied, long bytesOut) {
		return mediaIOPerformanceCounter.incrementMessagesOut(pktBytesCopied, bytesOut);
	}
	
	@NoMBean
	public long incrementMediaLossBytes(long dropLoss, long dropCount) {
		return mediaIOPerformanceCounter.incrementMessagesLoss(dropLoss, dropCount);
	}

	@NoMBean
	public long incrementTotalLossBytes(long dropLoss, long dropCount) {
		return totalIOPerformanceCounter.incrementMessagesLoss(dropLoss, dropCount);
	}

	@NoMBean
	public long incrementMediaInBytes(long bytesIn) {
		return mediaIOPerformanceCounter.incrementMessagesIn(bytesIn);
	}
	
	@NoMBean
	public long getNextConfirmBytesReceived() {
		return nextConfirmBytesReceived;
	}

	@NoMBean
	public void setNextConfirmBytesReceived(long nextConfirmBytesReceived) {
		this.nextConfirmBytesReceived = nextConfirmBytesReceived;
	}

	/**
	 * Advances the threshold by 625500; from the initial 625500 one call returns 1251000.
	 */
	@NoMBean
	public long incrementNextConfirmBytesReceived() {
		this.nextConfirmBytesReceived += CONFIRM_BYTESRECEIVED;
		return this.nextConfirmBytesReceived;
	}
	
	@NoMBean
	public IApplicationInstance getAppInstance() {
		return appInstance;
	}
	
	@NoMBean
	public IApplication getApplication() {
		return appInstance.getApplication();
	}

	@NoMBean
	public void setAppInstance(IApplicationInstance appInstance) {
		this.appInstance = appInstance;
	}
	
	/**
	 * Reserves a data, audio and video slot triple for the stream, reusing the first freed triple
	 * at or after index 5 and otherwise growing the list by three, then fills the triple with new
	 * AMF objects. A stream already mapped keeps its triple.
	 */
	private final void allocateStreamResponse(IMediaStream stream)
	{
		if (streamAFMIndexes.containsKey(stream))
			return;
		
		boolean found = false;
		int index = 0;
		// Scans bases 5, 8, 11 and so on. With 11 slots (two triples), bases 5 and 8 are checked,
		// and if both are in use the loop ends with index 11, which equals the current size.
		for(index = 5; index <= respAMFObjs.size()-3; index+=3)
		{
			if (respAMFObjs.get(index) == null)
			{
				found = true;
				break;
			}
		}
		// The list size stays 5 plus a multiple of 3, so after a failed scan the index equals the
		// old size and the three appended slots are exactly the new triple.
		if (!found)
		{
			respAMFObjs.add(null);  //data
			respAMFObjs.add(null);  //audio
			respAMFObjs.add(null);  //video
		}
		streamAFMIndexes.put(stream, new Integer(index));
		respAMFObjs.set(index, 		new AMFObj(index, objectEncoding));
		respAMFObjs.set(index+1,	new AMFObj(index+1, objectEncoding));
		respAMFObjs.set(index+2,	new AMFObj(index+2, objectEncoding));
	}
	
	/**
	 * Nulls the stream's three slots so a later allocation can reuse them, then drops the mapping.
	 * The list itself is never shortened.
	 */
	private final void releaseStreamResponse(IMediaStream stream)
	{
		try
		{
			int aid = getRespAFMIndex(stream);
			if (aid >= 0)
			{
				respAMFObjs.set(aid, null);
				respAMFObjs.set(aid+1, null);
				respAMFObjs.set(aid+2, null);
			}
				
			streamAFMIndexes.remove(stream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.lastIndexOf(108 + 81, "") + e.toString());
		}
	}
	
	/**
	 * Adds the stream and reserves its response slots under the same lock, so the two stay
	 * consistent for concurrent readers of playStreams.
	 */
	@NoMBean
	public void addPlayStreams(IMediaStream stream) {
		synchronized(playStreams)
		{
			playStreams.add(stream);
			allocateStreamResponse(stream);
		}
	}

	//
	// Requests latest messages to be sent directly to the client
	//
	@NoMBean
	public void getStreamSendDirectMessages()
	{
		// Each registered publish stream is cast to MediaStream to process its pending direct
		// messages.
		synchronized(publishStreams)
		{
			if (publishStreams.size()>0)
			{
				Iterator<IMediaStream> iterPublish = publishStreams.iterator();
				while (iterPublish.hasNext())
				{
					MediaStream ms = (MediaStream)iterPublish.next();
					ms.processSendDirectMessages();
				}
			}
		}
	}
	
	/**
	 * Calls play() on each play stream's player and queues a stream response for every stream
	 * where it returns true. Streams with no player are skipped.
	 */
	@NoMBean
	public int getPlayResponse() {
		int ret = 0;
		synchronized (playStreams)
		{
			if (playStreams.size()>0)
			{
				Iterator<IMediaStream> iter = playStreams.iterator();
				while (iter.hasNext()) {
					IMediaStream stream = iter.next();
					IMediaStreamPlay player = stream.getPlayer();
					if (player != null ? player.play() : false) {
						respStreams.addStreamResponse(stream);
					}
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Removes the stream if present and releases its response slots. Release runs even when the
	 * stream was not in the list.
	 */
	@NoMBean
	public void removePlayStreams(IMediaStream stream) {
		try
		{
			synchronized(playStreams)
			{
				int i = playStreams.indexOf(stream);
				if (i >= 0)
					playStreams.remove(i);
							
				releaseStreamResponse(stream);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.lastIndexOf(41 * 45, "") + e.toString());
		}
	}

	@NoMBean
	public List getPlayStreams() {
		return playStreams;
	}

	@NoMBean
	public void addPublishStreams(IMediaStream stream) {
		publishStreams.add(stream);
	}
	
	@NoMBean
	public void removePublishStreams(IMediaStream stream) {
		try
		{
			publishStreams.remove(stream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(JSON.endsWith("", 942 / 235) + e.toString());
		}
	}

	@NoMBean
	public List getPublishStreams() {
		return publishStreams;
	}

	@NoMBean
	public ResponseStreams getRespStreams() {
		return respStreams;
	}

	@NoMBean
	public void setRespStreams(ResponseStreams respStreams) {
		this.respStreams = respStreams;
	}

	@NoMBean
	public Map getPartialFunctions() {
		return partialFunctions;
	}

	@NoMBean
	public void setPartialFunctions(Map partialFunctions) {
		this.partialFunctions.putAll(partialFunctions);
	}

	@NoMBean
	public void clearPartialFunctions() {
		this.partialFunctions.clear();
	}

	@NoMBean
	public void addPartialFunction(Integer key, RequestFunction value) {
		this.partialFunctions.put(key, value);
	}

	/**
	 * Shuts the RTP stream down while holding its stream lock, then clears the reference so a
	 * second call finds null and does nothing.
	 */
	private final void shutdownRTPStream()
	{
		RTPStream rtpstream = getRTPStream();
		if (rtpstream!=null)
		{
			synchronized (rtpstream.getStreamLock())
			{
				rtpstream.shutdown(new RTPRequestStatus());
			}
			setRTPStream(null);
		}
	}

	/**
	 * Waits for the request worker first, so request processing ends before subscriptions, the RTP
	 * stream, open streams and shared objects are torn down. The application instance is told
	 * last, then the connected flag, the queued responses and the I/O session's write listeners
	 * are cleared.
	 */
	public void shutdownClientInternal()
	{
		stopClientWorker();
		fcUnSubscribeAll();
		shutdownRTPStream();
		removeOpenStreams();
		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, JSON.endsWith("", 120 + 39), "", 200, getClientId()+"");
		unregisterSharedObjects();
		
		if (appInstance != null)
			appInstance.shutdownClient(this);
		
		connected = false;
		respFunctions.clear();
		if (ioSession != null)
			WriteListenerFilter.clearWriteListeners(ioSession);
		ioSession = null;
	}
	
	/**
	 * Queues a response with an empty body instead of tearing the session down directly.
	 * shutdownClientInternal is not called here.
	 */
	public void shutdownClient()
	{
		byte[] body = new byte[0];
		ResponseFunction ret = new ResponseFunction(this);
		ret.addBytes(body);
		getRespFunctions().add(ret);
	}

	/**
	 * Records the current time as the last activity. doIdle calls it before and after idle
	 * processing.
	 */
	@NoMBean
	public void touch()
	{
		synchronized(touchLock)
		{
			touchTime = System.currentTimeMillis();
		}
	}

	@NoMBean
	public long getTouch()
	{
		long localTouchTime = 0;
		synchronized(touchLock)
		{
			localTouchTime = this.touchTime;
		}
		
		return localTouchTime;
	}

	@NoMBean
	public void setIsConnected(boolean isConnected)
	{
		connected = isConnected;
	}
	
	public boolean isConnected()
	{
		return connected;
	}
	
	public void doneSendData()
	{
		synchronized(sendLock)
		{
			sendInProgress = false;
		}
	}
	
	/**
	 * Test-and-set: the first caller gets true and claims sending. Later callers get false until
	 * doneSendData releases it.
	 */
	public boolean canSendData()
	{
		boolean ret = false;
		synchronized(sendLock)
		{
			if (!sendInProgress)
			{
				sendInProgress = true;
				ret = true;
			}
		}
		return ret;
	}
	
	@NoMBean
	public byte[] getLeftOverData() {
		return leftOverData;
	}

	@NoMBean
	public int getLeftOverMissing() {
		return leftOverMissing;
	}
	
	@NoMBean
	public int getLeftOverCID() {
		return leftOverCID;
	}
	
	@NoMBean
	public void setLeftOverCID(int leftOverCID) {
		this.leftOverCID = leftOverCID;
	}

	/**
	 * Stores a partial tail with no missing-byte count.
	 */
	@NoMBean
	public void setLeftOverData(byte[] leftOverData, int offset, int len) {
		setLeftOverData(leftOverData, offset, len, 0);
	}
	
	/**
	 * Copies len bytes starting at offset, so the caller may reuse its buffer afterwards. A null
	 * array keeps the previously stored data but still replaces the missing count.
	 */
	@NoMBean
	public void setLeftOverData(byte[] leftOverData, int offset, int len, int mlen) {
		if (leftOverData != null)
		{
			this.leftOverData = new byte[len];
			System.arraycopy(leftOverData, offset, this.leftOverData, 0, len);
		}
		this.leftOverMissing = mlen;
	}
	@NoMBean
	public void setLeftOverData(byte[] leftOverData, int offset, int len, int mlen, int leftOverCID) {
		if (leftOverData != null)
		{
			this.leftOverData = new byte[len];
			System.arraycopy(leftOverData, offset, this.leftOverData, 0, len);
		}
		this.leftOverMissing = mlen;
		this.leftOverCID = leftOverCID;
	}
	
	/**
	 * Resets all three fields together; isLeftOverData then returns false.
	 */
	@NoMBean
	public void clearLeftOverData() {
		this.leftOverData = null;
		this.leftOverMissing = 0;
		this.leftOverCID = -1;
	}
	
	/**
	 * True when either bytes are held or a chunk stream id is pending; the id alone is enough.
	 */
	@NoMBean
	public boolean isLeftOverData() {
		return leftOverData != null || leftOverCID >= 0;
	}

	@NoMBean
	public List getReqAMFObjs() {
		return reqAMFObjs;
	}

	public int getReceiveChunkSize() {
		return receiveChunkSize;
	}

	@NoMBean
	public void setReceiveChunkSize(int receiveChunkSize) {
		this.receiveChunkSize = receiveChunkSize;
	}

	public int getSendChunkSize() {
		return sendChunkSize;
	}

	@NoMBean
	public void setSendChunkSize(int sendChunkSize) {
		this.sendChunkSize = sendChunkSize;
	}

	@NoMBean
	public WMSProperties getProperties() {
		return this.properties;
	}

	public String getStreamType()
	{
	    return streamType;
	}
	
	public void setStreamType(String streamType)
	{
	    this.streamType = streamType;
	}
	
	public boolean isAcceptConnection()
	{
		return acceptConnectionFlag;
	}
	
	@NoMBean
	public void setAcceptConnection(boolean acceptConnectionFlag)
	{
		this.acceptConnectionFlag = acceptConnectionFlag;
	}

	@NoMBean
	public void acceptConnection()
	{
		acceptConnection((AMFData)null);
	}

	@NoMBean
	public void acceptConnection(String str)
	{
		acceptConnection(new AMFDataItem(str));
	}

	/**
	 * Marks the connection accepted and replaces the response object, including with null when the
	 * no-argument overload is used.
	 */
	@NoMBean
	public void acceptConnection(AMFData obj)
	{
		this.acceptConnectionFlag 	= true;
		this.acceptConnectionObj	= obj;
	}

	@NoMBean
	public void rejectConnection()
	{
		rejectConnection(null, (AMFData)null);
	}
	
	@NoMBean
	public void rejectConnection(String str)
	{
		rejectConnection(null, new AMFDataItem(str));
	}

	@NoMBean
	public void rejectConnection(AMFData obj)
	{
		rejectConnection(null, obj);
	}
	
	@NoMBean
	public void rejectConnection(String description, String str)
	{
		rejectConnection(description, new AMFDataItem(str));
	}

	/**
	 * Marks the connection rejected. A null object or description leaves the previously set value
	 * in place instead of clearing it.
	 */
	@NoMBean
	public void rejectConnection(String description, AMFData obj)
	{
		this.acceptConnectionFlag	= false;
		if (obj != null)
			this.acceptConnectionObj 		= obj;
		if (description != null)
			this.acceptConnectionDescription = description;
	}
	
	@NoMBean
	public void redirectConnection(String url)
	{
		redirectConnection(url, null, (AMFData)null);
	}
	
	@NoMBean
	public void redirectConnection(String url, String description)
	{
		redirectConnection(url, description, (AMFData)null);
	}
	
	@NoMBean
	public void redirectConnection(String url, String description, String str)
	{
		redirectConnection(url, description, new AMFDataItem(str));
	}

	/**
	 * Rejects the connection like rejectConnection, then records the target URL and a 302 status
	 * in the extended object and flags it as a redirect. Calling it again overwrites both entries
	 * in the same object.
	 */
	@NoMBean
	public void redirectConnection(String url, String description, AMFData obj)
	{
		this.acceptConnectionFlag	= false;
		if (obj != null)
			this.acceptConnectionObj 		= obj;
		if (description != null)
			this.acceptConnectionDescription = description;
		if (acceptConnectionExObj == null)
		{
			acceptConnectionExObj = new AMFDataObj();
		}
		acceptConnectionExObj.put(JSON.endsWith("", 349 / 87), new AMFDataItem(url));
		acceptConnectionExObj.put(Base64.lastIndexOf(154 / 47, ""), new AMFDataItem(302));
		acceptConnectionExIsRedirect = true;
	}
	
	@NoMBean
	public boolean isAcceptConnectionExIsRedirect() {
		return acceptConnectionExIsRedirect;
	}

	@NoMBean
	public IVHost getVHost()
	{
		return this.vhost;
	}

	public int getLastStreamId() {
		return lastStreamId;
	}

	@NoMBean
	public void setLastStreamId(int lastStreamId) {
		this.lastStreamId = lastStreamId;
	}
	
	@NoMBean
	public void call(String callbackString, IModuleCallResult callResult, Object... args)
	{
		AMFData[] amfArgs = AMFUtils.convertParams(args);
		callInternal(callbackString, callResult, amfArgs);
	}
	
	public void call(String callbackString)
	{
		callInternal(callbackString, null, (AMFData[])null);
	}
	
	/**
	 * Builds a call message to the client with a call id of 0 when no result handler is given;
	 * otherwise the id comes from callResults, so a reply can be matched to the handler. The
	 * message is sent with AMF number 4, source 0 and timecode 0, with each argument appended in
	 * order.
	 */
	@NoMBean
	public void callInternal(String callbackString, IModuleCallResult callResult, AMFData[] args)
	{
		double callid = 0;
		
		if (callResult != null)
			callid = callResults.add(callResult);
		
		ResponseFunction ret = new ResponseFunction(this);
		ret.createDefaultMessage(callbackString, callid);
		ret.setRetAMFNumber(4);
		ret.setSrc(0);
		ret.setTimecode(0);
		
		if (args != null)
		{
			for(int i=0;i<args.length;i++)
				ret.addBody(args[i]);
		}
		
		getRespFunctions().add(ret);
	}
	
	@NoMBean
	public ClientCallResults getCallResults()
	{
		return callResults;
	}

	@NoMBean
	public void registerStream(IMediaStream stream)
	{
		synchronized(registeredStreams)
		{
			registeredStreams.add(stream);
		}
	}
	
	@NoMBean
	public void unregisterStream(IMediaStream stream)
	{
		synchronized(registeredStreams)
		{
			registeredStreams.remove(stream);
		}
	}
	
	/**
	 * Closes the stream if it is still open and queues or logs the matching stop events.
	 * Publishers get record-stop and publish-stop messages and are unpublished, while players are
	 * removed from the application by name and sent a play stop. Streams with no stream map are
	 * ignored.
	 */
	public void closeOpenStream(IMediaStream stream)
	{
		if (stream == null)
			return;
		
		MediaStreamMap streams = stream.getStreams();
		if (streams == null)
			return;
		
		// Synchronizing on the stream makes the open check and close atomic, so concurrent callers
		// cannot run the stop sequence twice.
		synchronized(stream)
		{
			if (stream.isOpen())
			{
				stream.close();
				// Non-play (publishing) branch: each stop event is queued at most once because its
				// flag is cleared right after it is queued.
				if (!stream.isPlay())
				{
					ResponseFunction logeventret = null;
					double contextId = 0.0;
					double clientId = getClientId(); 
					ResponseFunctions respFuncs = getRespFunctions();
					
					if (stream.isSendRecordStopLogEvent())
					{
						logeventret = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
						logeventret.createDefaultMessage(JSON.endsWith("", 99 - 32), contextId);
						logeventret.setSrc(stream.getSrc());
						
						AMFDataObj infoObj = new AMFDataObj();
						infoObj.put(JSON.endsWith("", 303 / 48), new AMFDataItem(JSON.endsWith("", 42 + 77)));
						infoObj.put(JSON.endsWith("", 33 * 49), new AMFDataItem(Base64.lastIndexOf(2 + 22, "")));
						infoObj.put(JSON.endsWith("", 41 * 43), new AMFDataItem(Base64.lastIndexOf(859 / 138, "") + stream.getName() + ""));
						infoObj.put(JSON.endsWith("", 42 + 43), new AMFDataItem(clientId));
						logeventret.addBody(infoObj);
						respFuncs.add(logeventret);
						stream.setSendRecordStopLogEvent(false);
					}
					
					if (stream.isSendPublishStopLogEvent())
					{
						logeventret = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
						logeventret.createDefaultMessage(Base64.lastIndexOf(39 * 23, ""), contextId);
						logeventret.setSrc(stream.getSrc());
						
						AMFDataObj infoObj = new AMFDataObj();
						infoObj.put(JSON.endsWith("", 48 + 35), 		new AMFDataItem(Base64.lastIndexOf(25 - 41, "")));
						infoObj.put(Base64.lastIndexOf(37 * 33, ""), 		new AMFDataItem(JSON.endsWith("", 1013 / 239)));
						infoObj.put(JSON.endsWith("", 29 - 4), 	new AMFDataItem(stream.getName() + Base64.lastIndexOf(51 + 2, "")));
						infoObj.put(Base64.lastIndexOf(13 - -22, ""), 	new AMFDataItem(clientId));
						logeventret.addBody(infoObj);
						respFuncs.add(logeventret);

						// Players of the stream are notified of the unpublish before the
						// publish-stop flag is cleared.
						streams.notifyPlayUnpublish(stream);
						stream.setSendPublishStopLogEvent(false);
					}
					
					// publish() is called with no arguments, followed by stopPublishing(), to end
					// publishing on the stream.
					stream.publish();
					stream.stopPublishing();
				}
				else
				{
					IApplicationInstance appInstance = getAppInstance();
					if (appInstance != null)
						appInstance.removePlayStreamByName(stream);
				}

				// Second pass on the same play/publish distinction, for logging and notifications
				// after the close.
				if (stream.isPlay())
				{
					if (stream.isSendPlayStopLogEvent())
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.endsWith("", 80 - 31), "", 200, stream.getName());
						stream.setSendPlayStopLogEvent(false);
						stream.notifyActionStop();
						stream.sendPlayStop(0, stream.getName());
					}
				}
				else
				{
					// The publisher's name entry is cleared from the stream map before the
					// unpublish notification; a record event is logged only for recorded streams.
					streams.clearStreamName(stream.getName(), stream);
					if (stream.isRecord())
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.endsWith("", 21 + 96), "", 200, stream.getName());

					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.lastIndexOf(43 * 39, ""), "", 200, stream.getName());
					stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
				}
				
			}
		}
	}
	
	/**
	 * Copies the registered streams under the lock, then closes each one and removes it from the
	 * application's stream map outside the lock, so closing does not run while the registry lock
	 * is held.
	 */
	@NoMBean
	public void removeOpenStreams()
	{
		List<IMediaStream> streams = new ArrayList<IMediaStream>();
		synchronized(registeredStreams)
		{
			streams.addAll(registeredStreams);
		}
		
		for (IMediaStream itrStream : streams)
		{
			if (itrStream == null)
				continue;
			
			closeOpenStream(itrStream);					
			if (appInstance != null)
			{
				MediaStreamMap streamProviders = appInstance.getStreams();
				// Removal is keyed by the stream's source id and skipped when no application
				// instance is set.
				streamProviders.removeStream(this, itrStream.getSrc());
			}
		}
	}
	
	/**
	 * Adds the shared object once; a repeated registration is ignored.
	 */
	@NoMBean
	public void registerSharedObject(ISharedObject so)
	{
		synchronized(sharedObjects)
		{
			if (!sharedObjects.contains(so))
				sharedObjects.add(so);			
		}
	}
	
	@NoMBean
	public void unregisterSharedObject(ISharedObject so)
	{
		synchronized(sharedObjects)
		{
			if (sharedObjects.contains(so))
				sharedObjects.remove(so);
		}
	}
	
	/**
	 * Iterates over a copy, so the registry lock is not held while each shared object runs
	 * removeClient.
	 */
	private final void unregisterSharedObjects()
	{
		List<ISharedObject> soList = new ArrayList<ISharedObject>();
		
		synchronized(sharedObjects)
		{
			soList.addAll(sharedObjects);
		}
		for(ISharedObject so : soList)
		{
			so.removeClient(this);
		}
	}
	
	/**
	 * Holds the registry lock while each shared object, cast to SharedObject, produces its updates
	 * for this client.
	 */
	@NoMBean
	public void getSharedObjectUpdates()
	{
		synchronized(sharedObjects)
		{
			Iterator<ISharedObject> iter = sharedObjects.iterator();
			while(iter.hasNext())
			{
				SharedObject so = (SharedObject)iter.next();
				so.getClientUpdates(this);
			}
		}
	}	
	
	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}
	
	@NoMBean
	public FastPlaySettings getFastPlaySettings()
	{
		return this.fastPlaySettings;
	}
	
	@NoMBean
	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings = fastPlaySettings;
	}
	
	@NoMBean
	public void clearFastPlaySettings()
	{
		this.fastPlaySettings = null;
	}
	
	@NoMBean
	public void updateLoggingDuration()
	{
		// Publishes elapsedTime.getTime() divided by 1000.0 as a global log value.
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(11 + 43, ""), new Double(elapsedTime.getTime() / 1000.0));
	}
	
	/**
	 * Removes twelve global log values in one call.
	 */
	@NoMBean
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 49 * 33));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", -59 - -37));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(394 / 90, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", -22 - 18));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(21 - 14, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 29 * 3));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(3 + 62, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(184 / 59, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", -24 + 33));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 1284 / 249));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", -57 - 8));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(791 / 168, ""));
	}
	
	/**
	 * Publishes the application, instance, vhost, client address, connection kind, URLs, client
	 * id, server address and byte totals as global log values. Application values are skipped when
	 * no instance is set.
	 */
	@NoMBean
	public void updateLoggingValues()
	{
		if (appInstance != null)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(25 - 58, ""), appInstance.getApplication().getName());
			WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 61 - 8), appInstance.getName());
		}
		
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(21 - 9, ""), getVHost().getName());
		
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", -15 - -64), getIp());
	
		// The connection kind is chosen by protocol (4, 3 or any other value), and within each,
		// SSL takes precedence over encryption, which takes precedence over plain.
		if (protocol == 4)
			WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 31 + 119), ssl ? JSON.endsWith("", 96 + 3) : encrypted ? Base64.lastIndexOf(57 * 29, "") : Base64.lastIndexOf(115 - 84, ""));
		else if (protocol == 3)
			WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(2 + 28, ""), ssl ? JSON.endsWith("", 13 * 47) : encrypted ? JSON.endsWith("", 47 - 22) : JSON.endsWith("", 615 / 204));
		else
			WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(22 - -15, ""), ssl ? Base64.lastIndexOf(3 * 49, "") : encrypted ? Base64.lastIndexOf(7 * 59, "") : Base64.lastIndexOf(-5 - -4, ""));

		// The full URL is the URI with the query string appended only when the query string is
		// non-empty.
		String fullUrl = getUri();
		String queryStr = getQueryStr();
		if (queryStr.length() > 0)
			fullUrl += "" + queryStr;
		String referrer = getReferrer();
		if (referrer == null)
			referrer = "";
		referrer.replace("", Base64.lastIndexOf(32 + 10, ""));
		
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 36 - -8), fullUrl);
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(44 - 37, ""), getUri());
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 636 / 181), queryStr);
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(976 / 226, ""), referrer);
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 57 - 18), getFlashVer());
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(28 + 50, ""), new Integer(getClientId()));

		// Server address and port are logged as null when no server host port is set.
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 51 * 37), getServerHostPort() == null ? null : getServerHostPort().getAddressStr());
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 53 * 43), getServerHostPort() == null ? null : new Integer(getServerHostPort().getPort()));
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 11 * 37), new Long(totalIOPerformanceCounter.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(-47 - 36, ""), new Long(totalIOPerformanceCounter.getMessagesInBytes()));
	}
	
	@NoMBean
	public void setThreadContext()
	{
		// Only VHostWorkerThread carries a client context; on other threads this does nothing.
		if (Thread.currentThread() instanceof VHostWorkerThread)
		{
			((VHostWorkerThread)Thread.currentThread()).setClient(this);
		}
	}
	
	/**
	 * Queues a ping carrying the milliseconds since connect as a 32-bit id and registers the
	 * handler under that id. At 70000 ms the id is 0x00011170, sent as bytes 00 01 11 70.
	 */
	@NoMBean
	public int ping(IModulePingResult callResult)
	{
		long currentTime = System.currentTimeMillis();
		long msSinceConnectTime = currentTime - connectTime;
		// Keeps the low 32 bits of the elapsed time, and the int cast turns values of 2^31 ms or
		// more into negative ids.
		int pingTimeId = (int)((msSinceConnectTime) % (1L<<32) & 0xffffffffL);
		
		ResponseFunction ret = new ResponseFunction(this);
		// The last four bytes carry pingTimeId most significant byte first.
		byte[] body = { 2, 0, 0, 0, 0, 0, 6, 4, 0, 0, 0, 0, 0, 6, (byte)(0xff & (pingTimeId >> 24)), (byte)(0xff & (pingTimeId >> 16)), (byte)(0xff & (pingTimeId >> 8)), (byte)(0xff & pingTimeId) };
		ret.addBytes(body);
		getRespFunctions().add(ret);
		
		// Stored with the send time so handlePingResult and checkPingTimeout can match replies and
		// expire unanswered pings.
		pingResults.add(msSinceConnectTime, pingTimeId, callResult);
		return pingTimeId;
	}

	@NoMBean
	public void handlePingResult(int pingTimeId, boolean pingReceived)
	{
		pingResults.handleResult(this, pingTimeId, pingReceived);
	}
	
	/**
	 * Skips the timeout check while the session still has bytes scheduled for writing, so a slow
	 * outbound queue does not count against ping replies.
	 */
	@NoMBean
	public void checkPingTimeout()
	{
		long messageBytesWaiting = 0;
		if (ioSession != null)
			messageBytesWaiting = ioSession.getScheduledWriteBytes();

		if (messageBytesWaiting != 0)
			return;
		
		long currentTime = System.currentTimeMillis();
		long msSinceConnectTime = currentTime - connectTime;

		pingResults.checkPingTimeout(this, msSinceConnectTime);
	}
	
	public long getLastValidateTime()
	{
		return lastValidateTime;
	}
	
	public void setLastValidateTime(long lastValidateTime)
	{
		this.lastValidateTime = lastValidateTime;
	}	
	
	public boolean isValidatingConnection()
	{
		return this.validatingConnection;
	}
	
	@NoMBean
	public void setValidatingConnection(boolean validatingConnection)
	{
		this.validatingConnection = validatingConnection;
	}

	public boolean isShutdownClient() {
		return shutdownFlag;
	}
	
	/**
	 * Setting the flag to true runs doIdle at once instead of waiting for the next idle event.
	 */
	public void setShutdownClient(boolean flag) {
		this.shutdownFlag = flag;
		if (flag) {
			//if connection needs to close, close it now instead of waiting
			doIdle();
		}
	}
	
	public long getConnectTime()
	{
		return this.connectTime;
	}
	
	public long getPingRoundTripTime() {
		return pingRoundTripTime;
	}

	public void setPingRoundTripTime(long pingRoundTripTime) {
		this.pingRoundTripTime = pingRoundTripTime;
	}

	@NoMBean
	public void setCallResultsStartIndex(int index)
	{
		callResults.setResultIndex(index);
	}
	
	@NoMBean
	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}
	
	public String getDateStarted()
	{
		return elapsedTime.getDateString();
	}
	
	public String getTimeRunning()
	{
		return elapsedTime.getTimeString();
	}
	
	public double getTimeRunningSeconds()
	{
		return elapsedTime.getTimeSeconds();
	}

	/**
	 * The one- and two-argument overloads delegate with createDirs false.
	 */
	public File getStreamFile(String fileName)
	{
		return getStreamFile(fileName, JSON.endsWith("", -14 - 55), false);
	}

	public File getStreamFile(String fileName, String ext)
	{
		return getStreamFile(fileName, ext, false);
	}
		
	/**
	 * Resolves a stream file under the application's stream storage path and returns null when the
	 * resolved file is not inside it. With createDirs true, each missing parent directory is
	 * created in turn, stopping at the first one that resolves outside the base.
	 */
	public File getStreamFile(String fileName, String ext, boolean createDirs)
	{
		fileName = fileName.replace("", "");
		String[] filePaths = fileName.split(JSON.endsWith("", 61 - 9));
		File storageBaseDir = new File(getAppInstance().getStreamStoragePath() + File.separatorChar);
		if (createDirs && filePaths.length>1)
		{
			String streamStoragePath = getAppInstance().getStreamStoragePath();
			for(int i=0;i<filePaths.length-1;i++)
			{
				streamStoragePath = streamStoragePath + File.separatorChar + filePaths[i];
				File streamStoragePathDir = new File(streamStoragePath);
				if (!isInsideFolder(storageBaseDir, streamStoragePathDir))
					break;
				if (!streamStoragePathDir.exists())
				{
					try
					{
						// A directory that cannot be created is ignored here; the file path is
						// still returned.
						streamStoragePathDir.mkdir();
					}
					catch (Exception e)
					{
					}
				}
			}
		}
		
		fileName = getAppInstance().getStreamStoragePath() + File.separatorChar + fileName + "" + ext;
		File streamFile = new File(fileName);
		// For a base /data and a name resolving to /data/../etc/x, the canonical path /etc/x does
		// not start with /data/, so null is returned.
		if (!isInsideFolder(storageBaseDir, streamFile))
			return null;
		return streamFile;
	}

	/**
	 * Compares canonical paths, which resolves relative segments and symbolic links. A
	 * canonicalization failure counts as outside.
	 */
	private static boolean isInsideFolder(File baseDir, File file)
	{
		try
		{
			String basePath = baseDir.getCanonicalPath();
			// The trailing separator keeps a sibling such as /data2 from matching a base of /data.
			if (!basePath.endsWith(File.separator))
				basePath += File.separator;
			return file.getCanonicalPath().startsWith(basePath);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	public int getBufferTime() {
		return bufferTime;
	}

	public void setBufferTime(int bufferTime) {
		this.bufferTime = bufferTime;
	}

	@NoMBean
	public AMFObj getResponseAMFObj(int connObjId) {
		// Reads the slot directly; an index past the list size throws, and a free slot returns
		// null.
		return respAMFObjs.get(connObjId);
	}

	public String getQueryStr() {
		return queryStr;
	}

	public void setQueryStr(String queryStr) {
		this.queryStr = queryStr;
	}

	public String getReferrer() {
		return referrer;
	}

	public void setReferrer(String referrer) {
		this.referrer = referrer;
	}

	public String getPageUrl() {
		return pageUrl;
	}

	public void setPageUrl(String pageUrl) {
		this.pageUrl = pageUrl;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public int getProtocol() {
		return protocol;
	}

	public void setProtocol(int protocol) {
		this.protocol = protocol;
	}

	@NoMBean
	public HostPort getServerHostPort() {
		return serverHostPort;
	}
	
	@NoMBean
	public void setServerHostPort(HostPort serverHostPort) {
		this.serverHostPort = serverHostPort;
	}
	
	/**
	 * True for either SSL or an encrypted connection.
	 */
	public boolean isSecure() {
		return ssl || encrypted;
	}
	
	public boolean isSSL() {
		return ssl;
	}
	
	public void setSSL(boolean ssl) {
		this.ssl = ssl;
	}
	
	public boolean isImmediateIdle() {
		synchronized (immediateIdleLock) {
			return immediateIdle;
		}
	}
	
	public void setImmediateIdle(boolean immediateIdle) {
		synchronized (immediateIdleLock) {
			this.immediateIdle = immediateIdle;
		}
	}

	/**
	 * Returns the flag and clears it under one lock, so each request for immediate idle is seen by
	 * one caller.
	 */
	@NoMBean
	public boolean clearImmediateIdle() {
		boolean ret = false;
		synchronized (immediateIdleLock) {
			ret = this.immediateIdle;
			this.immediateIdle = false;
		}
		return ret;
	}
	
	@NoMBean
	public IoSession getIoSession() {
		return ioSession;
	}
	
	@NoMBean
	public void setIoSession(IoSession ioSession) {
		this.ioSession = ioSession;
	}
	
	/**
	 * Runs idle processing now, touching the session before and after. When inbound handling is
	 * active on the RTMP session, a null message is queued on it instead of firing the idle event
	 * directly.
	 */
	@NoMBean
	public void doIdle() {
		// Copies the field to a local so the whole method works on one session even if the field
		// is changed or cleared concurrently.
		IoSession ioSession = this.ioSession;
		if (ioSession != null)
		{
			touch();
			RtmpSessionInfo info = (RtmpSessionInfo) ioSession.getAttribute(Base64.lastIndexOf(29 * 57, ""));
			boolean notifyIdle = false;
			
			if (info != null)
			{
				synchronized (ioSession)
				{
					// The handler count is read under the session's monitor, so the choice between
					// queueing and firing the idle event is made atomically.
					if (info.getInHandler() > 0) //check for other threads
						info.addMessageQueue(null);
					else
						notifyIdle = true; //no in-bound processing
				}
			}
			else
				notifyIdle = true; //no RTMP session
			
			if (notifyIdle)
			{
				ioSession.getFilterChain().fireSessionIdle(ioSession, IdleStatus.BOTH_IDLE);
			}
			
			((BaseIoSession)ioSession).increaseIdleCount(IdleStatus.BOTH_IDLE);
			// The idle count is raised for both directions before this second touch.
			touch();
			
		}
	}

	public int getIdleFrequency() {
		return idleFrequency;
	}
	
	public void setIdleFrequency(int idleFrequency) {
		this.idleFrequency = idleFrequency;
	}

	public String getSharedObjectReadAccess() {
		return sharedObjectReadAccess;
	}

	public void setSharedObjectReadAccess(String sharedObjectReadAccess) {
		this.sharedObjectReadAccess = sharedObjectReadAccess;
	}

	public String getSharedObjectWriteAccess() {
		return sharedObjectWriteAccess;
	}

	public void setSharedObjectWriteAccess(String sharedObjectWriteAccess) {
		this.sharedObjectWriteAccess = sharedObjectWriteAccess;
	}

	public String getStreamVideoSampleAccess() {
		return streamVideoSampleAccess;
	}

	public void setStreamVideoSampleAccess(String streamVideoSampleAccess) {
		this.streamVideoSampleAccess = streamVideoSampleAccess;
	}

	public String getStreamAudioSampleAccess() {
		return streamAudioSampleAccess;
	}

	public void setStreamAudioSampleAccess(String streamAudioSampleAccess) {
		this.streamAudioSampleAccess = streamAudioSampleAccess;
	}

	public String getStreamReadAccess() {
		return streamReadAccess;
	}

	public void setStreamReadAccess(String streamReadAccess) {
		this.streamReadAccess = streamReadAccess;
	}

	public String getStreamWriteAccess() {
		return streamWriteAccess;
	}

	public void setStreamWriteAccess(String streamWriteAccess) {
		this.streamWriteAccess = streamWriteAccess;
	}

	@NoMBean
	public ClientWriteListener getWriteListener() {
		return writeListener;
	}

	@NoMBean
	public void addAcceptConnectionAttribute(String key, AMFDataObj obj) {
		acceptConnectionAttributes.put(key, obj);
	}
	
	@NoMBean
	public void addAcceptConnectionAttribute(String key, String value) {
		acceptConnectionAttributes.put(key, new AMFDataItem(value));
	}
	
    public Map getAcceptConnectionAttributes() {
		return acceptConnectionAttributes;
	}
    
	public long getTimebase() {
		return timebase;
	}

	public void setTimebase(long timebase) {
		this.timebase = timebase;
	}
	
	/**
	 * Each change to the count restarts the timing, so the warning in isWaitingForIO measures time
	 * since the last change.
	 */
	public void incWaitingForIOCount() {
		synchronized (waitingForIOLock) {
			waitingForIOCount++;
			waitingForIOStart = -1;
		}
	}
	
	public void decWaitingForIOCount() {
		synchronized (waitingForIOLock) {
			waitingForIOCount--;
			waitingForIOStart = -1;
		}
	}
	
	/**
	 * Returns whether any I/O waits are outstanding. The first check with a nonzero count starts a
	 * timer, and later checks log a warning once more than 60000 ms have passed: a check at 61 s
	 * logs a wait of 61000.
	 */
	public boolean isWaitingForIO() {
		final long WARNING_TIME = 60000;
		long now = -1;
		long waited = -1;
		boolean warn = false;
		boolean ret = false;
		synchronized (waitingForIOLock) {
			if (waitingForIOCount > 0) {
				now = System.currentTimeMillis();
				if (waitingForIOStart < 0) {
					waitingForIOStart = now;
				}
				else if ((now - waitingForIOStart) > WARNING_TIME) {
					warn = true;
					waited = now - waitingForIOStart;
				}
			}
			ret = (waitingForIOCount != 0);
		}
		
		// The warning is written after the lock is released.
		if (warn) {
			WMSLoggerFactory.getLogger(ModuleCore.class).warn(JSON.endsWith("", 31 - -35) + clientId + JSON.endsWith("", -38 - -28) + waited);
		}
		
		return ret;
	}
	
	/**
	 * A repeater origin set on the client takes precedence; otherwise the application instance's
	 * value is used, or null without one.
	 */
	public String getRepeaterOriginUrl() {
		String repeaterOriginUrl = this.repeaterOriginUrl;
    	if (repeaterOriginUrl == null) {
    		if (appInstance != null) {
    			repeaterOriginUrl = appInstance.getRepeaterOriginUrl();
    		}
    	}
		return repeaterOriginUrl;
	}

	public void setRepeaterOriginUrl(String repeaterOriginUrl) {
		this.repeaterOriginUrl = repeaterOriginUrl;
	}
	
	/**
	 * Application instance first, then vhost, then 12000.
	 */
	public int getPingTimeout() {
		int pingTimeout;
		if (appInstance != null)
			pingTimeout = appInstance.getPingTimeout();
		else if (vhost != null)
			pingTimeout = vhost.getPingTimeout();
		else
			pingTimeout = 12000;
		return pingTimeout;
	}
	
	/**
	 * Same fallback chain, ending at VALIDATIONFREQUENCY.
	 */
	public int getValidationFrequency() {
		int frequency;
		if (appInstance != null)
			frequency = appInstance.getValidationFrequency();
		else if (vhost != null)
			frequency = vhost.getValidationFrequency();
		else
			frequency = VALIDATIONFREQUENCY;
		return frequency;
	}
	
	/**
	 * Same fallback chain, ending at MAXIMUMPENDINGWRITEBYTES.
	 */
	public int getMaximumPendingWriteBytes()
	{
		int maximumPendingWriteBytes;
		if (appInstance != null)
			maximumPendingWriteBytes = appInstance.getMaximumPendingWriteBytes();
		else if (vhost != null)
			maximumPendingWriteBytes = vhost.getMaximumPendingWriteBytes();
		else
			maximumPendingWriteBytes = MAXIMUMPENDINGWRITEBYTES;
		return maximumPendingWriteBytes;
	}
	
	/**
	 * Same fallback chain, ending at MAXIMUMPENDINGREADBYTES.
	 */
	public int getMaximumPendingReadBytes()
	{
		int maximumPendingReadBytes;
		if (appInstance != null)
			maximumPendingReadBytes = appInstance.getMaximumPendingReadBytes();
		else if (vhost != null)
			maximumPendingReadBytes = vhost.getMaximumPendingReadBytes();
		else
			maximumPendingReadBytes = MAXIMUMPENDINGREADBYTES;
		return maximumPendingReadBytes;
	}

	/**
	 * Same fallback chain, ending at MAXIMUMSETBUFFERTIME.
	 */
	public int getMaximumSetBufferTime()
	{
		int maximumSetBufferTime;
		if (appInstance != null)
			maximumSetBufferTime = appInstance.getMaximumSetBufferTime();
		else if (vhost != null)
			maximumSetBufferTime = vhost.getMaximumSetBufferTime();
		else
			maximumSetBufferTime = MAXIMUMSETBUFFERTIME;
		return maximumSetBufferTime;
	}
	
	/**
	 * Computed once from the referrer and cached as 1 or -1 for later calls.
	 */
	public boolean isLiveRepeater() {
		
		if (liveRepeaterState == 0) {
			liveRepeaterState = referrer.equals(Base64.lastIndexOf(60 - 28, "")) ? 1 : -1;
		}
		
		return liveRepeaterState > 0;
	}
	
	/**
	 * Caches the result of testFlashVersion; an equal result (0) is stored as 1, so equal versions
	 * count as capable.
	 */
	public boolean isFlashVersionH264Capable() {
		
		if (h264Capability == 0) {
			int[] ver = {};
			h264Capability = testFlashVersion(ver);
			if (h264Capability == 0)
				h264Capability = 1;
		}
		
		return h264Capability > 0;
	}
	
	/**
	 * Same caching pattern as isFlashVersionH264Capable, in its own field.
	 */
	public boolean isFlashVersion90115() {
		
		if (flashVersion90115Capability == 0) {
			int[] ver = {};
			flashVersion90115Capability = testFlashVersion(ver);
			if (flashVersion90115Capability == 0)
				flashVersion90115Capability = 1;
		}
		
		return flashVersion90115Capability > 0;
	}
	
	/**
	 * Same caching pattern, in its own field.
	 */
	public boolean isFlashVersion10() {
		
		if (flashVersion10Capability == 0) {
			int[] ver = {};
			flashVersion10Capability = testFlashVersion(ver);
			if (flashVersion10Capability == 0)
				flashVersion10Capability = 1;
		}
		
		return flashVersion10Capability > 0;
	}
	
	/**
	 * Caches whether the flash version string starts with either of two prefixes. A null version,
	 * or the one exact value checked first, returns false without caching, so a later call
	 * evaluates again.
	 */
	public boolean isFlashMediaLiveEncoder() {
		
		if (flashMediaLiveEncoderState == 0) {
			String flashVer = getFlashVer();
			if (flashVer != null) {
				if (flashVer.equals(JSON.endsWith("", 44 + 3))) {
					return false;
				}
				flashMediaLiveEncoderState = (flashVer.startsWith(Base64.lastIndexOf(19 * 21, "")) || flashVer.startsWith(Base64.lastIndexOf(11 + 55, ""))) ? 1 : -1;
			}
		}
		
		return flashMediaLiveEncoderState > 0;
	}
	
	/**
	 * Compares the version in the second space-separated field of the flash version string against
	 * targetVer, component by component up to the shorter length. Returns 1 if newer, -1 if older
	 * or if there is no such field, and 0 if all compared components match: components 10, 0
	 * against target {9, 0} stop at 10 > 9 and return 1.
	 */
	public int testFlashVersion(int[] targetVer) {

		int ret = -1;
		
		String flashVer = getFlashVer();
		
		if (flashVer != null) {
			flashVer = flashVer.trim();
			if (flashVer.length() > 0) {
				String[] flashVerLabels = flashVer.split(" ");
				if (flashVerLabels.length >= 2) {
					flashVer = flashVerLabels[1].trim();
					if (flashVer.length() > 0) {
						String[] flashVers = flashVer.split(Base64.lastIndexOf(986 / 246, ""));
						ret = 0;
						// Only as many components as both sides have are compared, so an empty
						// target compares nothing and yields 0.
						int numVer = Math.min(targetVer.length, flashVers.length);
						for(int i = 0; i < numVer; i++) {
							try {
								// A component that does not parse as an integer is skipped, and
								// the comparison moves on to the next one.
								int v = Integer.parseInt(flashVers[i]);
								if (v < targetVer[i]) {
									ret = -1;
									break;
								}
								else if (v > targetVer[i]) {
									ret = 1;
									break;
								}
							}
							catch (Exception e) {
							}
						}
					}
				}
			}
		}
		
		return ret;
	}

	/**
	 * Any nonzero encoding counts as AMF3.
	 */
	public boolean isObjectEncodingAMF3() {
		return objectEncoding != 0;
	}
	
	public boolean isObjectEncodingAMF0() {
		return objectEncoding == 0;
	}
	
	/**
	 * Applies the encoding to the shared object and to every allocated response slot, skipping
	 * free ones. Triples allocated later pick it up in allocateStreamResponse.
	 */
	public void setObjectEncoding(int objectEncoding) {
		this.objectEncoding = objectEncoding;
		this.sharedAMFObj.setObjectEncoding(objectEncoding);
		for(AMFObj obj : respAMFObjs)
		{
			if (obj == null)
				continue;
			
			obj.setObjectEncoding(objectEncoding);
		}
	}

	public int getObjectEncoding() {
		return objectEncoding;
	}
	
	public RTPStream getRTPStream() {
		return rtpStream.get();
	}

	public void setRTPStream(RTPStream rtpStream) {
		this.rtpStream.set(rtpStream);
	}

	public IRTMPEncrypt getRTMPEncryptHandlerIn() {
		return rtmpEncryptHandlerIn;
	}
	
	public void setRTMPEncryptHandlerIn(IRTMPEncrypt rtmpEncryptHandlerIn) {
		this.rtmpEncryptHandlerIn = rtmpEncryptHandlerIn;
	}
	
	public IRTMPEncrypt getRTMPEncryptHandlerOut() {
		return rtmpEncryptHandlerOut;
	}

	public void setRTMPEncryptHandlerOut(IRTMPEncrypt rtmpEncryptHandlerOut) {
		this.rtmpEncryptHandlerOut = rtmpEncryptHandlerOut;
	}
	
	public boolean isEncrypted() {
		return encrypted;
	}

	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}
	
	public long getLastPingWriteId() {
		return lastPingWriteId;
	}

	public void setLastPingWriteId(long lastPingWriteId) {
		this.lastPingWriteId = lastPingWriteId;
	}

	@NoMBean
	public AMFData getAcceptConnectionObj()
	{
		return acceptConnectionObj;
	}
	
	@NoMBean
	public void setAcceptConnectionObj(AMFData acceptConnectionObj)
	{
		this.acceptConnectionObj = acceptConnectionObj;
	}

	@NoMBean
	public AMFDataObj getAcceptConnectionExObj()
	{
		return acceptConnectionExObj;
	}
	
	@NoMBean
	public void setAcceptConnectionExObj(AMFDataObj acceptConnectionExObj)
	{
		this.acceptConnectionExObj = acceptConnectionExObj;
	}
	
	public String getAcceptConnectionDescription()
	{
		return acceptConnectionDescription;
	}

	public void setAcceptConnectionDescription(String acceptConnectionDescription)
	{
		this.acceptConnectionDescription = acceptConnectionDescription;
	}

	public String getLiveStreamPacketizerList() {
		return liveStreamPacketizerList;
	}

	public void setLiveStreamPacketizerList(String liveStreamPacketizerList) {
		this.liveStreamPacketizerList = liveStreamPacketizerList;
	}

	public String getLiveStreamTranscoderList() {
		return liveStreamTranscoderList;
	}

	public void setLiveStreamTranscoderList(String liveStreamTranscoderList) {
		this.liveStreamTranscoderList = liveStreamTranscoderList;
	}

	public ElapsedTimer getElapsedTime() {
		return elapsedTime;
	}

	public int getLiveRepeaterCapabilities() {
		return liveRepeaterCapabilities;
	}

	public void setLiveRepeaterCapabilities(int liveRepeaterCapabilities) {
		this.liveRepeaterCapabilities = liveRepeaterCapabilities;
	}
	
	public void fcSubscribe(String streamName)
	{
		fcSubscribe(streamName, null);
	}
	
	/**
	 * Chooses the media caster before subscribing. An explicit name wins; otherwise the stream
	 * type's property gives a default, which the application's stream properties can override. The
	 * stream type's properties also decide whether the stream name is mapped.
	 */
	public void fcSubscribe(String streamName, String mediaCasterName)
	{
		// The client's stream type replaces the built-in default when it is set.
		String streamType = JSON.endsWith("", 1117 / 234);
		String targetStreamType = getStreamType();
		if (targetStreamType != null)
			streamType = targetStreamType;
		
		boolean mapMediaCasterName = false;
		StreamItem streamDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		if (streamDef != null)
		{
			if (mediaCasterName == null)
			{
				String mediaCaster = streamDef.getProperties().getPropertyStr(Base64.lastIndexOf(-3 - 9, ""), mediaCasterName);
				mediaCasterName = appInstance.getStreamProperties().getPropertyStr(JSON.endsWith("", 27 * 61), mediaCaster);
			}
			mapMediaCasterName = streamDef.getProperties().getPropertyBoolean(JSON.endsWith("", 177 / 47), mapMediaCasterName);
		}
		
		fcSubscribe(streamName, mediaCasterName, mapMediaCasterName);
	}
	
	/**
	 * Acquires the media-caster stream item under the caster map's write lock, then records it
	 * under fcSubscribeLock. The two locks are never held together here, nor in fcUnSubscribe or
	 * fcUnSubscribeAll. Nothing is recorded when the caster name is null, unknown or acquisition
	 * fails.
	 */
	public void fcSubscribe(String streamName, String mediaCasterName, boolean mapMediaCasterName)
	{
		if (mapMediaCasterName)
		{
			streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, this, streamName);
		}
		
		MediaCasterStreamItem mediaCasterStreamItem = null;
		if (mediaCasterName != null)
		{
	    	MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
	    	WMSReadWriteLock lock = mediaCasterStreams.getLock();
	    	lock.writeLock().lock();
	    	try
			{
				// An unknown caster name leaves the item null, so no subscription is recorded
				// below.
				MediaCasterItem mediaCaster = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterName);
				if (mediaCaster != null)
				{
					mediaCasterStreamItem = mediaCasterStreams.acquire(streamName, mediaCaster);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error(Base64.lastIndexOf(63 - 5, "")+e.toString());
			}
			finally
			{
		    	lock.writeLock().unlock();
			}
		}
		
		if (mediaCasterStreamItem != null)
		{
			synchronized(fcSubscribeLock)
			{
				if (fcSubscribeHolders == null)
					fcSubscribeHolders = new HashMap<String, FCSubscribeHolder>();
				
				FCSubscribeHolder fcSubscribeHolder = fcSubscribeHolders.get(streamName);
				if (fcSubscribeHolder == null) {
					fcSubscribeHolder = new FCSubscribeHolder();
					fcSubscribeHolder.streamName = streamName;
					fcSubscribeHolder.mediaCasterName = mediaCasterName;
					fcSubscribeHolders.put(fcSubscribeHolder.streamName, fcSubscribeHolder);
				}
				// Each successful call adds one item and one reference; two subscribes to the same
				// name leave refCount 2 with two items.
				fcSubscribeHolder.refCount++;
				fcSubscribeHolder.items.add(mediaCasterStreamItem);
			}
		}
	}
	
	/**
	 * Empties every holder under fcSubscribeLock, then releases all collected items under the
	 * caster map's write lock. Release runs outside fcSubscribeLock, and the media caster is
	 * looked up only when there is something to release.
	 */
	public void fcUnSubscribeAll()
	{
		List<MediaCasterStreamItem> mediaCasterStreamItems = new ArrayList<MediaCasterStreamItem>();

		synchronized(fcSubscribeLock)
		{
			if (fcSubscribeHolders != null)
			{
				for(FCSubscribeHolder holder : fcSubscribeHolders.values())
				{
					mediaCasterStreamItems.addAll(holder.items);
					holder.items.clear();
				}
				fcSubscribeHolders.clear();
			}
		}
		
		if (mediaCasterStreamItems.size() > 0)
		{
	    	MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
	    	WMSReadWriteLock lock = mediaCasterStreams.getLock();
	    	lock.writeLock().lock();
	    	try
			{
			    for(MediaCasterStreamItem mediaCasterStreamItem : mediaCasterStreamItems)
			    {
			    	mediaCasterStreamItem.release();
			    }
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error(Base64.lastIndexOf(16 - -22, "")+e.toString());
				e.printStackTrace();
			}
			finally
			{
		    	lock.writeLock().unlock();
			}
		}
	}

	/**
	 * Resolves the mapping flag from the stream type the same way fcSubscribe does, so the same
	 * stream name is looked up.
	 */
	public void fcUnSubscribe(String streamName)
	{
		String streamType = JSON.endsWith("", 1569 / 238);
		String targetStreamType = getStreamType();
		if (targetStreamType != null)
			streamType = targetStreamType;
	
		boolean mapMediaCasterName = false;
		StreamItem streamDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		if (streamDef != null)
		{
			mapMediaCasterName = streamDef.getProperties().getPropertyBoolean(Base64.lastIndexOf(39 + 13, ""), mapMediaCasterName);
		}

		fcUnSubscribe(streamName, mapMediaCasterName);
	}

	/**
	 * Decrements the holder's reference count and takes its oldest item under fcSubscribeLock,
	 * then releases that item under the caster map's write lock. The holder stays in the map even
	 * when its count reaches zero.
	 */
	public void fcUnSubscribe(String streamName, boolean mapMediaCasterName)
	{
		if (mapMediaCasterName)
		{
			streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, this, streamName);
		}
		
		MediaCasterStreamItem mediaCasterStreamItem = null;
		
		synchronized(fcSubscribeLock)
		{
			if (fcSubscribeHolders != null)
			{
				FCSubscribeHolder fcSubscribeHolder = fcSubscribeHolders.get(streamName);
				if (fcSubscribeHolder != null)
				{
					// The count is decremented even when the holder has no items left to release.
					fcSubscribeHolder.refCount--;
					if (fcSubscribeHolder.items.size() > 0)
					{
						mediaCasterStreamItem = fcSubscribeHolder.items.remove(0);
					}
				}
			}
		}
		
		if (mediaCasterStreamItem != null)
		{
	    	MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
	    	WMSReadWriteLock lock = mediaCasterStreams.getLock();
	    	lock.writeLock().lock();
	    	try
			{
	    		mediaCasterStreamItem.release();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error(JSON.endsWith("", 96 / 31)+e.toString());
			}
			finally
			{
		    	lock.writeLock().unlock();
			}
		}
	}
	
	public Map<Long, IMediaStream> getStreamCache() {
		return streamCache;
	}

	public boolean isValidateFMLEConnections() {
		return this.validateFMLEConnections;
	}
	
	public void setValidateFMLEConnections(boolean flag) {
		this.validateFMLEConnections = flag;
	}

	/**
	 * Pre-increments, so the first call from a fresh client returns 1.
	 */
	public long incAndGetLastReqChunkCounter() {
		lastReqChunkCounter++;
		return lastReqChunkCounter;
	}

	public long getLastReqChunkCounter() {
		return lastReqChunkCounter;
	}

	public void setLastReqChunkCounter(long lastReqChunkCounter) {
		this.lastReqChunkCounter = lastReqChunkCounter;
	}

	public Object getRequestLock() {
		return requestLock;
	}

	/**
	 * Creates the pending-request map on first use, so this method does not return null.
	 */
	public Map<Long, RequestRTMPTHolder> getRequestPending() {
		if (requestPending == null) {
			requestPending = new HashMap<Long, RequestRTMPTHolder>();
		}
		return requestPending;
	}

	public long getRequestRTMPTSequence() {
		return requestRTMPTSequence;
	}

	public void setRequestRTMPTSequence(long requestRTMPTSequence) {
		this.requestRTMPTSequence = requestRTMPTSequence;
	}

	public WOWZSession getWowzSession() {
		return wowzSession;
	}

	public void setWowzSession(WOWZSession wowzSession) {
		this.wowzSession = wowzSession;
	}
}
