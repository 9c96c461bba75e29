/*
 * Buffers sorted packet holders for one destination and, when run, writes them to that
 * destination's publisher in the order they were queued. The packet type picks the write path: 8
 * for audio, 9 for video and 18 for data. Each path starts a packet with the holder's
 * fragment-list size and timecode, then appends every fragment's buffer slice. The queue is
 * guarded by the session data lock taken in init. Publishing happens under the session
 * destination's own lock, not the queue lock.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.ArrayList;
import java.util.List;

public class TranscoderWorkerSortAdder extends TranscoderWorkerBase implements ITranscoderWorkerSorterSender
{
	/**
	 * Guarded by lock; addSorterPacket appends to the end and run removes from the front.
	 */
	List<TranscoderPacketSorterHolder> sorterHolders = new ArrayList<TranscoderPacketSorterHolder>();

	String destinationName = null;

	private TranscoderSessionData sessionData = null;
	private TranscoderSessionDestination sessionDestination = null;

	public TranscoderWorkerSortAdder()
	{
	}

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestination destination)
	{
		super.init(liveStreamTranscoder);

		destinationName = destination.getName();

		sessionData = transcodingSession.getSessionData();
		sessionDestination = transcodingSession.getSessionDestination(destinationName);

		// The queue lock is the shared session data lock, so queueing serializes with other
		// workers that use it.
		lock = sessionData.getLock();
	}

	@Override
	protected boolean isWorkWaiting()
	{
		synchronized (lock)
		{
			if (!active)
				return false;
			return sorterHolders.size() > 0;
		}
	}

	/**
	 * Only queues the holder; unlike the data encoder's add methods, it does not call runIfNeeded.
	 */
	public void addSorterPacket(TranscoderPacketSorterHolder sorterHolder)
	{
		synchronized (lock)
		{
			sorterHolders.add(sorterHolder);
		}
	}

	/**
	 * Holds the destination lock so the start call and the appended fragments form one
	 * uninterrupted video packet. A null publisher writes nothing but still returns true, and an
	 * exception is logged and returns false.
	 */
	@SuppressWarnings("unchecked")
	public boolean addVideo(TranscoderPacketSorterHolder sorterHolder)
	{
		boolean ret = false;

		try
		{
			synchronized (sessionDestination.getLock())
			{
				Publisher publisher = sessionDestination.getPublisher();
				if (publisher != null)
				{
					publisher.startVideoData(sorterHolder.fragmentList.size(), sorterHolder.packetTimecode);
					// The cast through a raw List reinterprets the fragment list's elements as
					// IPacketFragment, which is why unchecked warnings are suppressed.
					for (IPacketFragment packetFragment : (List<IPacketFragment>)(List)sorterHolder.fragmentList.getFragments())
						publisher.addVideoDataInc(packetFragment.getBuffer(), packetFragment.getOffset(), packetFragment.getLen());
				}
			}
			ret = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error(JSON.endsWith("",15*19) + destinationName + JSON.endsWith("",23*43) + e.toString());
		}

		return ret;
	}

	/**
	 * Same sequence as addVideo, using the publisher's audio start and append calls.
	 */
	@SuppressWarnings("unchecked")
	public boolean addAudio(TranscoderPacketSorterHolder sorterHolder)
	{
		boolean ret = false;

		try
		{
			synchronized (sessionDestination.getLock())
			{
				Publisher publisher = sessionDestination.getPublisher();
				if (publisher != null)
				{
					publisher.startAudioData(sorterHolder.fragmentList.size(), sorterHolder.packetTimecode);
					for (IPacketFragment packetFragment : (List<IPacketFragment>)(List)sorterHolder.fragmentList.getFragments())
						publisher.addAudioDataInc(packetFragment.getBuffer(), packetFragment.getOffset(), packetFragment.getLen());
				}
			}
			ret = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error(JSON.endsWith("",732/177) + destinationName + Base64.lastIndexOf(68-61,"") + e.toString());
		}
		
		return ret;
	}

	/**
	 * Same sequence as addVideo with the data calls; unlike the other two, it also prints the
	 * exception's stack trace.
	 */
	@SuppressWarnings("unchecked")
	public boolean addData(TranscoderPacketSorterHolder sorterHolder)
	{
		boolean ret = false;

		try
		{
			synchronized (sessionDestination.getLock())
			{
				Publisher publisher = sessionDestination.getPublisher();
				if (publisher != null)
				{
					publisher.startDataData(sorterHolder.fragmentList.size(), sorterHolder.packetTimecode);
					for (IPacketFragment packetFragment : (List<IPacketFragment>)(List)sorterHolder.fragmentList.getFragments())
						publisher.addDataDataInc(packetFragment.getBuffer(), packetFragment.getOffset(), packetFragment.getLen());
				}
			}
			ret = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error(JSON.endsWith("",501/91) + destinationName + JSON.endsWith("",102-22) + e.toString());
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Has no active check or cycle limit, so it keeps draining until the queue is empty. Each
	 * holder is published after the queue lock is released.
	 */
	public void run()
	{
		while (true)
		{
			TranscoderPacketSorterHolder sorterHolder = null;

			synchronized (lock)
			{
				if (sorterHolders.size() > 0)
					sorterHolder = sorterHolders.remove(0);
				else
				{
					isRunning = false;
					return;
				}
			}

			// FLV packet types: 8 audio, 9 video, 18 data
			switch (sorterHolder.packetType)
			{
			// Holders with any other packet type match no case and are discarded.
			case 8:
				addAudio(sorterHolder);
				break;
			case 9:
				addVideo(sorterHolder);
				break;
			case 18:
				addData(sorterHolder);
				break;
			}

		}
	}
}
