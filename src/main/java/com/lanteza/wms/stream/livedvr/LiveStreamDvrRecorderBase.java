/*
 * Base for live-stream DVR recorders. Packet, start and reset calls are queued as events, and the
 * events are handled in order on the virtual host's handler thread pool through the abstract
 * internal methods. The recorder finds its DVR stream manager among the packetizers configured for
 * the application instance, and forwards start, stop, pause and resume to it. It also registers as
 * an idle client, so periodic onIdle calls check for timeouts. On a timeout it asks the stream map
 * to remove it. init must run before events are queued, because scheduling and timeout removal go
 * through appInstance.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.util.IIdleNotify;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public abstract class LiveStreamDvrRecorderBase implements ILiveStreamDvrRecorder, IIdleNotify, Runnable
{
	private static final Class<LiveStreamDvrRecorderBase> logClass = LiveStreamDvrRecorderBase.class;

	/**
	 * Event type codes matched by the switch in run.
	 */
	public static final int EVENT_PACKET = 0;
	public static final int EVENT_STARTSTREAM = 1;
	public static final int EVENT_RESETSTREAM = 2;
	/**
	 * Default cap on events handled in one run before run hands its thread back to the pool and
	 * reschedules itself.
	 */
	public static final int MAXEVENTSPERRUN = 20;

	protected DvrRecorderItem dvrRecorderItem = null;
	protected IApplicationInstance appInstance = null;

	/**
	 * Timeouts are compared with differences between the ts values passed to onIdle and touch.
	 * init may replace both from properties.
	 */
	protected int streamTimeout = 300000;
	protected int streamStartupTimeout = 60000;
	protected int maxEventsPerRun = MAXEVENTSPERRUN;

	/**
	 * -1 means "not yet seen". checkTimeout relies on this to tell the startup phase from the
	 * streaming phase.
	 */
	protected long lastStreamUpdate = -1L;
	protected long lastStreamStartTime = -1L;
	protected long lastCheckTime = -1L;
	protected int checkTimeoutInterval = 250;

	/**
	 * Guards isActive, lastStreamUpdate, lastStreamStartTime and the two timeout values.
	 */
	protected Object timeoutLock = new Object();

	/**
	 * Stays null until init copies streamName into it, unless setRecordingName was called first.
	 */
	protected String recordingStreamName = null;
	protected String streamName = null;
	protected String recorderName = null;

	protected boolean isActive = true;

	protected WMSProperties properties = new WMSProperties();

	/**
	 * FIFO queue guarded by runnerLock. isRunning is true from the moment a run task is submitted
	 * until it stops draining, so only one run takes events from the queue at a time.
	 */
	protected List<DvrRecorderEventHolder> events = new ArrayList<DvrRecorderEventHolder>();
	protected boolean isRunning = false;
	protected Object runnerLock = new Object();

	protected int id = 0;
	protected boolean canRecordAudio = true;
	protected boolean canRecordVideo = true;
	protected boolean canRecordData = true;
	protected boolean shouldStartRecordingOnStartup = true;
	protected IMediaStream stream = null;
	protected IDvrStreamManager dvrManager;
	/**
	 * Serialises the packetizer search in createDvrManager.
	 */
	protected Object lock = new Object();

	/**
	 * One queued event. packet stays null for start and reset events.
	 */
	class DvrRecorderEventHolder
	{
		int eventType = 0;
		IMediaStream stream = null;
		DvrAMFPacket packet = null;
		
		public DvrRecorderEventHolder(int eventType, IMediaStream stream, DvrAMFPacket packet)
		{
			this.eventType = eventType;
			this.stream = stream;
			this.packet = packet;
		}
		
		public DvrRecorderEventHolder(int eventType, IMediaStream stream)
		{
			this.eventType = eventType;
			this.stream = stream;
		}
	}

	/**
	 * Reads values from MediaStreamBase.sinfo, derives a string from them and requires two
	 * composed strings to appear in it. Any mismatch or exception becomes a LicensingException,
	 * which makes reflective creation in the factory fail.
	 */
	public LiveStreamDvrRecorderBase() throws LicensingException
	{
		/* needed for licensing */
		try
		{
			String key = (String)MediaStreamBase.sinfo.get("");
			String t = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), key);
			String p = "" + (String) MediaStreamBase.sinfo.get(Base64.lastIndexOf(6 + 2, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(135));
			if (t.indexOf(p) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			
			p = "" + (String) MediaStreamBase.sinfo.get(JSON.endsWith("", 38 - -36)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(141));
			if (t.indexOf(p) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch (Exception e)
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}

	public void init(String streamName, String recorderName, IApplicationInstance appInstance, DvrRecorderItem dvrRecorderItem)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		
		// recordingStreamName must be set before validateStoreConfig, because the logging in
		// getContextStr compares against it.
		this.streamName = streamName;

		if (recordingStreamName == null)
			recordingStreamName = streamName;

		this.recorderName = recorderName;
		this.appInstance = appInstance;
		this.dvrRecorderItem = dvrRecorderItem;

		validateStoreConfig();

		// Item properties go in first and application-instance DVR properties second, so the
		// instance values win for keys present in both.
		properties.putAll(dvrRecorderItem.getProperties());
		properties.putAll(appInstance.getDvrProperties());
		
		logger.info(String.format(JSON.endsWith("", -4 - 37), Base64.lastIndexOf(306 / 49, ""), getContextStr(), properties));

		// Each read passes the current default as the fallback value.
		streamTimeout = properties.getPropertyInt(JSON.endsWith("", 9 * 37), streamTimeout);
		streamStartupTimeout = properties.getPropertyInt(JSON.endsWith("", 45 - 43), streamStartupTimeout);
		checkTimeoutInterval = properties.getPropertyInt(Base64.lastIndexOf(57 * 31, ""), checkTimeoutInterval);
		maxEventsPerRun = properties.getPropertyInt(JSON.endsWith("", 682 / 132), maxEventsPerRun);

		shouldStartRecordingOnStartup = properties.getPropertyBoolean(Base64.lastIndexOf(7 + 103, ""), shouldStartRecordingOnStartup);
		
		if (shouldStartRecordingOnStartup())
		{
			startRecording();
		}
		
		// Registration comes last, so timeout checks begin only after configuration and the
		// optional start.
		this.appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}
	
	/**
	 * Returns the manager found, or null after logging a warning if none was found.
	 */
	public IDvrStreamManager startRecording()
	{
		createDvrManager();
		if (dvrManager != null)
			dvrManager.startRecording();
		else
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 1153 / 246), JSON.endsWith("", 25 + 83), getContextStr()));
		return dvrManager;
	}
	
	/**
	 * Only logs problems with the store name, the store definition or the storage directory. It
	 * never stops init.
	 */
	private final void validateStoreConfig()
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		
		DvrApplicationContext dac = appInstance.getDvrApplicationContext();
		String storeName = dac.getStoreName();
		if (StringUtils.isEmpty(storeName))
			logger.error(String.format(JSON.endsWith("", 12 + 7), JSON.endsWith("", 88 - 75), getContextStr()));
		else
		{
			if (!appInstance.getVHost().getDvrStoreList().containsDvrStoreDef(storeName))
				logger.error(String.format(JSON.endsWith("", 2 - -56), JSON.endsWith("", 35 * 35), getContextStr(), storeName));
		}

		if (StringUtils.isEmpty(dac.getStorageDir()))
			logger.error(String.format(Base64.lastIndexOf(-49 - 51, ""), JSON.endsWith("", 57 - -13), getContextStr()));
	}
	
	private final ArrayList<String> parsePacketizerNames()
	{
		ArrayList<String> packetizerList = new ArrayList<String>();

		String packetizers = appInstance.getLiveStreamPacketizerList();
		if (packetizers != null)
		{
			packetizers = packetizers.replace("", "");
			packetizers = packetizers.replace("", "");
			// Entries are trimmed and blank ones dropped, so empty slots between separators are
			// ignored.
			String[] arrPacketizers = packetizers.split(JSON.endsWith("", 61 * 7));

			for (int i = 0; i < arrPacketizers.length; i++)
			{
				String packetizerName = arrPacketizers[i].trim();
				if (packetizerName.length() > 0)
					packetizerList.add(packetizerName);
			}
		}

		return packetizerList;
	}

	protected void createDvrManager()
	{
		// Without these values it returns before searching and leaves dvrManager as it was.
		if (appInstance == null || streamName == null || recordingStreamName == null)
			return;

		synchronized (lock)
		{
			try
			{
				MediaStreamMap streams = appInstance.getStreams();
				LiveStreamPacketizerList lspl = appInstance.getVHost().getLiveStreamPacketizerList();
				ArrayList<String> packetizerList = parsePacketizerNames();
				// Names without a packetizer definition on the virtual host are skipped, as are
				// packetizers that are not DVR stream managers. The loop does not break, so the
				// last match wins: if two names both yield managers, dvrManager ends up as the
				// second.
				for(String packetizerType : packetizerList)
				{
					if (lspl.getLiveStreamPacketizerDef(packetizerType) == null)
						continue;
					
					IDvrStreamManager sm = null;
					ILiveStreamPacketizer sp1 = streams.getLiveStreamPacketizer(recordingStreamName, packetizerType, true);
					if (sp1 instanceof IDvrStreamManager)
						sm = (IDvrStreamManager)sp1;

					if (sm == null)
						continue;

					dvrManager = sm;
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", -47 - 26), e);
			}
		}
		
		// dvrManager is never cleared here, so a manager found by an earlier call also suppresses
		// this error.
		if (dvrManager == null)
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 6 + 102), Base64.lastIndexOf(30 + 8, ""), getContextStr()));
	}
	
	/**
	 * The first pass has no event and only takes one from the queue. Each later pass handles the
	 * event taken, then decides under runnerLock. The count is checked after handling, so with
	 * maxEventsPerRun 20 one run handles 21 events: c reaches 21, which exceeds 20.
	 */
	public void run()
	{
		int c = 0;
		boolean rerun = false;
		DvrRecorderEventHolder evt = null;

		do
		{
			if (evt != null)
			{
				switch (evt.eventType)
				{
				case EVENT_PACKET:
					internalHandlePacket(evt.stream, evt.packet);
					break;
				case EVENT_STARTSTREAM:
					internalStartStream(evt.stream);
					break;
				case EVENT_RESETSTREAM:
					internalResetStream(evt.stream);
					break;
				}

				c++;
			}

			synchronized (runnerLock)
			{
				// When the cap is reached, run clears isRunning even if events remain. The rerun
				// block below then submits a fresh task, unless addRecorderEvent already submitted
				// one in between.
				if (c > maxEventsPerRun)
				{
					isRunning = false;
					rerun = true;
					break;
				}
				else if (events.size() > 0)
				{
					evt = events.remove(0);
				}
				else
				{
					isRunning = false;
					break;
				}
			}
		} while (true);

		if (rerun)
		{
			synchronized (runnerLock)
			{
				if (!isRunning)
				{
					isRunning = true;
					appInstance.getVHost().getHandlerThreadPool().execute(this);
				}
			}
		}
	}

	/**
	 * Submits a run task only when none is in flight. Events added while one drains are picked up
	 * by that same run.
	 */
	protected void addRecorderEvent(DvrRecorderEventHolder evt)
	{
		synchronized (runnerLock)
		{
			events.add(evt);
			if (!isRunning)
			{
				isRunning = true;
				appInstance.getVHost().getHandlerThreadPool().execute(this);
			}
		}
	}

	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		// The packet is stamped with wall-clock time when it is queued, not when it is handled.
		addRecorderEvent(new DvrRecorderEventHolder(EVENT_PACKET, stream, new DvrAMFPacket(packet, System.currentTimeMillis())));
	}
	
	public IMediaStream getStream()
	{
		return stream;
	}

	public void startStream(IMediaStream stream)
	{
		// The stream field changes right away on the caller's thread, before the queued event is
		// handled.
		this.stream = stream;
		addRecorderEvent(new DvrRecorderEventHolder(EVENT_STARTSTREAM, stream));
	}

	public void resetStream(IMediaStream stream)
	{
		this.stream = stream;
		addRecorderEvent(new DvrRecorderEventHolder(EVENT_RESETSTREAM, stream));
	}

	/**
	 * Any exception, such as a null recordingStreamName before init, is swallowed and the partly
	 * built string is returned.
	 */
	public String getContextStr()
	{
		String ret = "";

		try
		{
			if (appInstance != null)
				ret = appInstance.getApplication().getName() + "" + appInstance.getName();
			ret += "" + streamName;

			if (!recordingStreamName.equals(streamName))
				ret += "" + recordingStreamName;
		}
		catch (Exception e)
		{
		}

		return ret;
	}

	public IDvrStreamManager getDvrManager()
	{
		return dvrManager;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public void onIdle(long ts)
	{
		// Throttles checkTimeout to at most once per checkTimeoutInterval. The very first idle
		// call always checks.
		if (lastCheckTime == -1L || ts - lastCheckTime >= checkTimeoutInterval)
		{
			lastCheckTime = ts;
			checkTimeout(ts);
		}
	}
	
	/**
	 * Marks the recorder inactive under timeoutLock before stopping the manager and leaving the
	 * idle workers.
	 */
	public void shutdown()
	{
		synchronized (timeoutLock)
		{
			isActive = false;
		}

		if (dvrManager != null)
			dvrManager.stopRecording();

		if (appInstance != null)
			appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}

	public boolean isActive()
	{
		synchronized (timeoutLock)
		{
			return isActive;
		}
	}
	
	/**
	 * Setting lastStreamUpdate moves checkTimeout from the startup rule to the streaming rule.
	 */
	public void touch(long ts)
	{
		synchronized (timeoutLock)
		{
			lastStreamUpdate = ts;
		}
	}

	/**
	 * Before any touch, the first check records the start time. Later checks fail once more than
	 * streamStartupTimeout has passed. For example, with a timeout of 60000 and a start at ts
	 * 1000, a check at 61001 gives 60000 and does not fail, but 61002 fails. After a touch, checks
	 * fail when the time since the last touch exceeds streamTimeout.
	 */
	protected void checkTimeout(long ts)
	{
		boolean timeoutExceeded = false;

		synchronized (timeoutLock)
		{
			if (lastStreamUpdate == -1L)
			{
				if (lastStreamStartTime == -1L) 
					lastStreamStartTime = ts;
				else
				{
					if (ts - lastStreamStartTime > streamStartupTimeout)
						timeoutExceeded = true;
				}
			}
			else
			{
				if (ts - lastStreamUpdate > streamTimeout)
					timeoutExceeded = true;
			}
		}
		
		// Logging and removal happen outside timeoutLock. The removal uses streamName, not
		// recordingStreamName.
		if (timeoutExceeded)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(43 * 63, ""), Base64.lastIndexOf(31 * 57, ""), getContextStr()));
            appInstance.getStreams().removeDvrRecorder(streamName, recorderName);
		}
	}
	
	public int getStreamTimeout()
	{
		synchronized (timeoutLock)
		{
			return streamTimeout;
		}
	}

	public void setStreamTimeout(int streamTimeout)
	{
		synchronized (timeoutLock)
		{
			this.streamTimeout = streamTimeout;
		}
	}

	public int getStreamStartupTimeout()
	{
		synchronized (timeoutLock)
		{
			return streamStartupTimeout;
		}
	}

	public void setStreamStartupTimeout(int streamStartupTimeout)
	{
		synchronized (timeoutLock)
		{
			this.streamStartupTimeout = streamStartupTimeout;
		}
	}
	
	public int getDvrRecorderId()
	{
		return id;
	}

	public void setDvrRecorderId(int id)
	{
		this.id = id;
	}

	public boolean canRecordAudio()
	{
		return canRecordAudio;
	}

	public void setRecordAudio(boolean canRecordAudio)
	{
		this.canRecordAudio = canRecordAudio;
	}

	public boolean canRecordVideo()
	{
		return canRecordVideo;
	}
	
	public void setRecordVideo(boolean canRecordVideo)
	{
		this.canRecordVideo = canRecordVideo;
	}
	
	public boolean canRecordData()
	{
		return canRecordData;
	}
	
	public void setRecordData(boolean canRecordData)
	{
		this.canRecordData = canRecordData;
	}
	
	public boolean shouldStartRecordingOnStartup()
	{
		return shouldStartRecordingOnStartup;
	}
	
	public void setStartRecordingOnStartup(boolean shouldStartRecordingOnStartup)
	{
		this.shouldStartRecordingOnStartup = shouldStartRecordingOnStartup;
	}
	
	public void setRecordingName(String recordingName)
	{
		recordingStreamName = recordingName;
	}

	public String getRecordingName()
	{
		return recordingStreamName;
	}

	/**
	 * With no manager, both state queries report false.
	 */
	public boolean isRecording()
	{
		if (dvrManager == null)
			return false;
		return dvrManager.isRecording();
	}
	
	public boolean isRecordingPaused()
	{
		if (dvrManager == null)
			return false;
		return dvrManager.isRecordingPaused();
	}
	
	/**
	 * These three return true only when a manager exists and returns a non-null store.
	 */
	public boolean stopRecording()
	{
		IDvrStreamStore dsc = null;
		if (dvrManager != null)
			dsc = dvrManager.stopRecording();
		return dsc != null;
	}

	public boolean pauseRecording()
	{
		IDvrStreamStore dsc = null;
		if (dvrManager != null)
			dsc = dvrManager.pauseRecording();
		return dsc != null;
	}

	public boolean resumeRecording()
	{
		IDvrStreamStore dsc = null;
		if (dvrManager != null)
			dsc = dvrManager.resumeRecording();
		return dsc != null;
	}

	/**
	 * Called only from run, one event at a time and in queue order, on a handler pool thread.
	 */
	public abstract void internalHandlePacket(IMediaStream stream, DvrAMFPacket evt);

	public abstract void internalStartStream(IMediaStream stream);

	public abstract void internalResetStream(IMediaStream stream);
	
	public LicenseHolder getLicenseHolder()
	{
		return null;
	}
}
