/*
 * Queues passthrough data packets and onMetadata updates for one transcoder destination, then
 * drains them in arrival order when run. Each plain packet goes either to the session's packet
 * sorter, tagged as type 18 with this destination's sort-adder as sender, or straight to the
 * destination publisher when there is no sorter. Each metadata entry is applied through the
 * session destination. The queue, isWorkWaiting and run share the session data lock set in init.
 * init must be called before any add or run call, because it fills name, sessionDestination,
 * sortAdderSender and lock.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.LinkedList;
import java.util.List;

public class TranscoderWorkerDataEncoder extends TranscoderWorkerBase
{
	/**
	 * Set from the destination in init and used there to look up the session destination and
	 * sort-adder; setName changes only this field, not those lookups, and the value also appears
	 * in error logs.
	 */
	private String name = null;

	private TranscoderStreamDestinationData destinationData = null;

	private TranscoderSessionData sessionData = null;
	private TranscoderSessionDestination sessionDestination = null;

	@SuppressWarnings("unused")
	private long lastTimecode = -1;

	/**
	 * FIFO of pending frames guarded by lock, filled by the add methods and drained one entry at a
	 * time by run.
	 */
	private List<TranscoderEncodeFrameHolder> passThroughFrames = new LinkedList<TranscoderEncodeFrameHolder>();

	/**
	 * Stays true until init copies the destination's passthrough setting.
	 */
	private boolean passThrough = true;


	private ITranscoderWorkerSorterSender sortAdderSender = null;

	public TranscoderWorkerDataEncoder()
	{
	}

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationData destinationData)
	{
		super.init(liveStreamTranscoder);

		name = destinationData.getDestination().getName();

		sessionData = transcodingSession.getSessionData();
		sessionDestination = transcodingSession.getSessionDestination(name);

		sortAdderSender = transcodingSession.getSortAdderWorker(name);
		
		// Sharing the session data lock makes queue additions, isWorkWaiting and the dequeue in
		// run mutually exclusive with other code that holds that lock.
		lock = sessionData.getLock();

		passThrough = destinationData.isPassThrough();

		this.destinationData = destinationData;
	}

	public void addPassThroughOnMetadataPacket(AMFPacket packet,long absTimecode,boolean reset)
	{
		synchronized(lock)
		{
			passThroughFrames.add(new TranscoderEncodeFrameHolder(packet,absTimecode,reset));
		
			runIfNeeded();
		}

	}

	public void addPassThroughOnMetadataUpdate(AMFPacket packet)
	{
		synchronized(lock)
		{
			passThroughFrames.add(new TranscoderEncodeFrameHolder(packet));
			
			runIfNeeded();
		}
	}
	
	/**
	 * onMetadata packets are dropped here before locking, so they enter the queue only through the
	 * two metadata-specific add methods.
	 */
	public void addPassThroughPacket(AMFPacket packet)
	{
		if (FLVUtils.isOnMetadataPacket(packet))
			return;
		
		synchronized(lock)
		{
			passThroughFrames.add(new TranscoderEncodeFrameHolder(packet));
			
			runIfNeeded();
		}
	}

	
	@Override
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			// An inactive worker reports no work even when frames are still queued.
			if (!active)
				return false;
			return passThroughFrames.size() > 0;
		}
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Returns true once the session destination accepts the update; any exception is logged with
	 * the destination name and printed, and false is returned.
	 */
	public boolean sendPassThroughOnMetadataPacket(AMFPacket packet, long absTimecode,boolean reset)
	{
		boolean ret = false;
		try
		{
			sessionDestination.updateOnMetadata(packet, absTimecode, reset);
			ret = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf(97-60,"") + name + Base64.lastIndexOf(10-30,"") + e.toString());
			e.printStackTrace();
		}
		return ret;
	}

	public boolean sendPassThroughPacket(AMFPacket inPacket)
	{
		boolean ret = false;

		try
		{
			// With a sorter present, the packet is copied into a holder whose sender is this
			// destination's sort-adder and is not written here; without one, it is written
			// directly to the publisher under the destination lock.
			TranscoderPacketSorterSession packetSorterSession = transcodingSession.getPacketSorter();
			if (packetSorterSession != null)
			{
				// 18 = data packet type
				TranscoderPacketSorterHolder sorterHolder = new TranscoderPacketSorterHolder(sortAdderSender, 18, inPacket.getAbsTimecode());
				sorterHolder.addFragment(inPacket.getData(), 0, inPacket.getSize());
				packetSorterSession.addDataPacket(name, sorterHolder);
			}

			else
			{
				synchronized (sessionDestination.getLock())
				{
					Publisher publisher = sessionDestination.getPublisher();
					// A missing publisher drops the packet silently, and the method still returns
					// true.
					if (publisher != null)
						publisher.addDataData(inPacket.getData(), 0, inPacket.getSize(), inPacket.getAbsTimecode());
				}
			}
			ret = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf(14+16,"") + name + JSON.endsWith("",89-9) + e.toString());
			e.printStackTrace();
		}
		
		return ret;
	}

	
	public void run()
	{
		int frames = 0;
		
		while (true)
		{
			try
			{
				TranscoderEncodeFrameHolder inFrame = null;
				synchronized (lock)
				{
					// frames counts entries taken in this call, so with maxCycleCount 5 the sixth
					// frame is sent and the next check returns; every exit clears isRunning and
					// calls runIfNeeded while still holding the lock.
					if (!active || frames > maxCycleCount)
					{
						isRunning = false;
						runIfNeeded();
						return;
					}

					if (passThroughFrames.size() > 0)
					{
						inFrame = passThroughFrames.remove(0);
						frames++;
					}
					else
					{
						isRunning = false;
						runIfNeeded();
						return;
					}
				}
				
				// Sending happens outside the lock, so the add methods are not blocked while a
				// packet is published.
				if(inFrame.packet != null)
					sendPassThroughPacket(inFrame.packet);
				
				if(inFrame.onMetadataPacket != null)
					sendPassThroughOnMetadataPacket(inFrame.onMetadataPacket,inFrame.timecode,inFrame.isSetDataFrame);
				
				// The metadata update is sent after every dequeued entry, whatever kind it was.
				sessionDestination.sendOnMetadataUpdate();
			}
			catch (Exception e)
			{
				// A failure is logged, and the loop goes on to the next queued entry.
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.endsWith("",22 + 88) + e.toString());
				e.printStackTrace();
			}
		}
	}

	public boolean isPassThrough()
	{
		return passThrough;
	}
}
