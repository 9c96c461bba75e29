/*
 * Base for live-stream packetizers. init merges the properties and registers with the vhost's idle
 * workers; start, packet and reset calls are passed on to the subclass's internal methods. Each
 * packet stamps lastStreamUpdate. The idle callback checks at most once every checkTimeoutInterval
 * ms whether the stream has gone quiet, and if so asks the application's streams to remove this
 * packetizer. timeoutLock guards the update time, the startup time and the active flag, which
 * packet threads and the idle thread share. shutdown clears the active flag and unregisters from
 * the idle workers.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.IIdleNotify;

import java.util.concurrent.atomic.AtomicReference;

public abstract class LiveStreamPacketizerBase implements ILiveStreamPacketizer, IIdleNotify
{
	protected String streamName = null;
	protected String packetizerName = null;
	protected IApplicationInstance appInstance = null;
	protected LiveStreamPacketizerItem packetizerItem = null;
	/**
	 * Application-wide packetizer properties with the definition's own laid over them; filled in
	 * init.
	 */
	protected WMSProperties properties = new WMSProperties();

	/**
	 * Milliseconds without a packet, once one has arrived, before the packetizer is removed.
	 */
	protected int streamTimeout = 60000;
	/**
	 * Milliseconds, counted from the first idle check, allowed for a first packet to arrive.
	 */
	protected int streamStartupTimeout = 60000;
	/**
	 * Stays -1 until the first packet; written only by touch, under timeoutLock.
	 */
	protected long lastStreamUpdate = -1L;
	protected long lastStreamStartTime = -1L;
	/**
	 * Throttles onIdle; -1 means no check has run yet.
	 */
	protected long lastCheckTime = -1L;
	protected int checkTimeoutInterval = 250;
	protected Object timeoutLock = new Object();

	protected boolean isActive = true;
	protected boolean isRepeater = false;
	protected boolean isRepeaterEdge = false;
	protected int id = 0;
	/**
	 * The stream last given to startStream or swapped in by getAndSetStartStream; it is atomic so
	 * threads can read and replace it without a lock.
	 */
	protected AtomicReference<IMediaStream> startStream = new AtomicReference<IMediaStream>(null);

	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem packetizerItem)
	{
		this.streamName = streamName;
		this.packetizerName = packetizerName;
		this.appInstance = appInstance;
		this.packetizerItem = packetizerItem;

		// appInstance must not be null here. Application-level properties go in first, so the
		// definition's properties, put after them, win on equal keys.
		properties.putAll(appInstance.getLiveStreamPacketizerProperties());
		if (packetizerItem != null)
		{
			properties.putAll(packetizerItem.getProperties());
			isRepeater = packetizerItem.isRepeater();
		}

		// From here on the idle workers call onIdle, which drives the timeout check; shutdown
		// undoes this registration.
		appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}

	public abstract void internalStartStream(IMediaStream stream);

	public abstract void internalHandlePacket(IMediaStream stream, AMFPacket packet);

	public abstract void internalResetStream(IMediaStream stream);

	public void startStream(IMediaStream stream)
	{
		// Kept for getAndSetStartStream before the subclass starts work on the stream.
		startStream.set(stream);
		internalStartStream(stream);
	}

	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		// The stamp is taken before the subclass handles the packet, so every packet keeps the
		// packetizer alive, whatever the subclass does with it.
		touch(System.currentTimeMillis());
		internalHandlePacket(stream, packet);
	}

	public void resetStream(IMediaStream stream)
	{
		internalResetStream(stream);
	}

	public IMediaStream getAndSetStartStream(IMediaStream stream)
	{
		return startStream.getAndSet(stream);
	}

	public void onIdle(long ts)
	{
		// Example with an interval of 250 and the last check at 1000: a call at 1200 is skipped,
		// while a call at 1250 runs checkTimeout and becomes the new mark.
		if (lastCheckTime == -1L || ts - lastCheckTime >= checkTimeoutInterval)
		{
			lastCheckTime = ts;
			checkTimeout(ts);
		}
	}

	public void touch(long ts)
	{
		synchronized (timeoutLock)
		{
			lastStreamUpdate = ts;
		}
	}

	// a packetizer that gets no packets for streamTimeout (or none at all within streamStartupTimeout) is removed
	protected void checkTimeout(long ts)
	{
		// Repeater edges are never timed out here.
		if (isRepeaterEdge)
			return;

		boolean timeoutExceeded = false;
		synchronized (timeoutLock)
		{
			// With no packet yet, the first check only starts the startup clock, and later checks
			// compare against streamStartupTimeout. Example: if the first check is at 5000 with a
			// startup timeout of 60000, removal happens once a check sees a time above 65000.
			if (lastStreamUpdate == -1L)
			{
				if (lastStreamStartTime == -1L)
					lastStreamStartTime = ts;
				else if (ts - lastStreamStartTime > streamStartupTimeout)
					timeoutExceeded = true;
			}
			else if (ts - lastStreamUpdate > streamTimeout)
				timeoutExceeded = true;
		}

		// Logging and removal run outside timeoutLock, so the lock isn't held while the
		// application's streams remove this packetizer.
		if (timeoutExceeded)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerBase.class).info(getContextStr());
			appInstance.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
		}
	}

	public void shutdown()
	{
		synchronized (timeoutLock)
		{
			isActive = false;
		}

		// appInstance is null when init never ran, and then no unregistering is attempted.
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

	public IApplicationInstance getApplicationInstance()
	{
		return appInstance;
	}

	public String getContextStr()
	{
		// Example: stream s1 with packetizer p1 gives s1/p1, prefixed by the application's context
		// string and a slash when an instance is set.
		String ret = streamName + "/" + packetizerName;
		if (appInstance != null)
			ret = appInstance.getContextStr() + "/" + ret;
		return ret;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public boolean isRepeaterEdge()
	{
		return isRepeaterEdge;
	}

	public void setRepeaterEdge(boolean isRepeaterEdge)
	{
		// true turns off the timeout check in checkTimeout.
		this.isRepeaterEdge = isRepeaterEdge;
	}

	public int getLiveStreamPacketizerId()
	{
		return id;
	}

	public void setLiveStreamPacketizerId(int id)
	{
		this.id = id;
	}

	// the last sequence handed to repeater edges; a packetizer that keeps no repeater items has none
	public long getRepeaterLastSeqence()
	{
		return -1L;
	}
}
