package com.lanteza.wms.transcoder.model;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Shared state of the audio or video stage of a transcoder session: the source packets waiting for the decoder,
 * the ring of decoder buffers (a slot is taken when a frame is decoded and freed when all users are done) and
 * the number of encoders still working on each frame.
 */
public abstract class TranscoderSessionBase
{
	public static final int DECODERFILTER_ALL = 0;
	public static final int DECODERFILTER_KEYFRAMES = 1;
	public static final int DECODERFILTER_NONE = 255;

	protected Object lock = new Object();
	protected LinkedList<TranscoderAMFPacketHolder> packets = new LinkedList<TranscoderAMFPacketHolder>();
	protected long decoderTotalFrames = 1;
	protected long decoderSentFrames = 0;
	protected long decoderCurrentFrame = 0;
	protected Map<Long, Integer> encoderFrameCounters = new HashMap<Long, Integer>();
	protected int encoderCount = 0;
	protected int passThroughCount = 0;

	public Object getLock()
	{
		return lock;
	}

	public void addPacket(TranscoderAMFPacketHolder holder)
	{
		synchronized (lock)
		{
			packets.add(holder);
		}
	}

	public TranscoderAMFPacketHolder popPacket()
	{
		synchronized (lock)
		{
			// null when nothing is queued; packets leave in the order they were added
			return packets.size() > 0 ? packets.removeFirst() : null;
		}
	}

	public long getDecoderTotalFrames()
	{
		return decoderTotalFrames;
	}

	// the next free decoder buffer (use it modulo getDecoderTotalFrames()) or -1 when all are in use
	public long getDecoderNextFrame()
	{
		synchronized (lock)
		{
			// example: with 4 buffers, sent 10 and current 6 means 4 in use, so -1; once current
			// is 7, slot 10 % 4 = 2 is free
			return decoderSentFrames - decoderCurrentFrame < decoderTotalFrames ? decoderSentFrames : -1;
		}
	}

	public void incDecoderSentFrames()
	{
		synchronized (lock)
		{
			decoderSentFrames++;
		}
	}

	public void incDecoderCurrentFrame()
	{
		synchronized (lock)
		{
			// never passes the frames sent, so sent minus current stays 0 or more even if extra
			// done marks arrive
			if (decoderCurrentFrame < decoderSentFrames)
				decoderCurrentFrame++;
		}
	}

	public boolean isDecoderWorkWaiting()
	{
		synchronized (lock)
		{
			// getDecoderNextFrame takes the same lock again; Java monitors are reentrant, so this
			// does not block
			return packets.size() > 0 && getDecoderNextFrame() >= 0;
		}
	}

	public void addEncoderFrameCounter(long frame, int count)
	{
		synchronized (lock)
		{
			// a second counter for the same frame replaces the first
			encoderFrameCounters.put(frame, count);
		}
	}

	public void markEncoderFrameDone(long frame)
	{
		synchronized (lock)
		{
			Integer count = encoderFrameCounters.get(frame);
			// an unknown or already finished frame is ignored, so a duplicate done mark frees
			// nothing twice
			if (count == null)
				return;
			if (count.intValue() > 1)
				encoderFrameCounters.put(frame, count.intValue() - 1);
			else
			{
				encoderFrameCounters.remove(frame);
				// only the last encoder frees the frame; a count of 0 or 1 frees it on the first
				// mark
				onEncoderFrameDone();
			}
		}
	}

	// nothing encodes the frames (all pass-through): every buffer is free again
	public void markEncoderAllFramesDone()
	{
		synchronized (lock)
		{
			encoderFrameCounters.clear();
			decoderCurrentFrame = decoderSentFrames;
		}
	}

	protected abstract void onEncoderFrameDone();

	public int getEncoderCount()
	{
		return encoderCount;
	}

	public int getPassThroughCount()
	{
		return passThroughCount;
	}

	// 255 when no encoder needs decoded frames
	public int getDecoderFilter()
	{
		return encoderCount > 0 ? DECODERFILTER_ALL : DECODERFILTER_NONE;
	}
}
