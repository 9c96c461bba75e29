/*
 * Tracks the video stage of one transcoder session, which uses two buffer rings where audio uses
 * one. Decoded frames are queued for the scaler, and the scaler needs a free slot in the encoder
 * ring before it can take one. When the last encoder finishes a frame, the encoder ring advances,
 * not the decoder ring. Queues, counters and the encode map share the base class lock. Frame
 * listeners are guarded by their own list and are called from a copy, so a callback may register
 * more listeners.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The video stage of a transcoder session: decoded frames wait for the scaler, which copies each into a free
 * encoder buffer (one per distinct output frame size); an encoder buffer is freed once every encoder encoded it.
 */
public class TranscoderSessionVideo extends TranscoderSessionBase
{
	private MediaCodecInfoVideo codecInfo = null;
	private Object decoderConfigInfo = null;
	private Map<String, TranscoderSessionVideoEncode> encodes = new HashMap<String, TranscoderSessionVideoEncode>();
	private List<TranscoderVideoFrameSizeHolder> encoderFrameSizes = new ArrayList<TranscoderVideoFrameSizeHolder>();
	/**
	 * Decoded frames waiting for the scaler, oldest first. A frame stays here until the encoder
	 * ring has a free slot, as isScalerWorkWaiting checks.
	 */
	private LinkedList<TranscoderDecodedFrame> scalerDecodedFrames = new LinkedList<TranscoderDecodedFrame>();
	private long encoderTotalFrames = 1;
	/**
	 * encoderSentFrames counts frames handed to the encoders, and encoderCurrentFrame counts
	 * frames every encoder has finished. Their difference is the number of encoder slots in use,
	 * which stays at most encoderTotalFrames while callers check getEncoderNextFrame first.
	 */
	private long encoderSentFrames = 0;
	private long encoderCurrentFrame = 0;
	/**
	 * True while the decoder still works on a packet it already popped. This lets
	 * isDecoderWorkWaiting report work even when the packet queue is empty.
	 */
	private boolean packetInProcess = false;
	private boolean lastDecodeKeyFrame = false;
	private boolean waitForKeyFrame = true;
	private int decoderWidth = 0;
	private int decoderHeight = 0;
	private double decoderFrameRate = 0;
	private List<ITranscoderFrameNotify> frameListeners = new ArrayList<ITranscoderFrameNotify>();

	public TranscoderSessionVideo(int decoderTotalFrames, int encoderTotalFrames)
	{
		this.decoderTotalFrames = Math.max(decoderTotalFrames, 1);
		// The encoder ring is clamped to at least one slot, like the decoder ring. With zero
		// slots, getEncoderNextFrame would return -1 forever.
		this.encoderTotalFrames = Math.max(encoderTotalFrames, 1);
	}

	public void addEncode(String name, TranscoderSessionVideoEncode encode, boolean isPassThrough)
	{
		synchronized (lock)
		{
			encodes.put(name, encode);
			if (isPassThrough)
				passThroughCount++;
			else
				encoderCount++;
		}
	}

	public TranscoderSessionVideoEncode getEncode(String name)
	{
		synchronized (lock)
		{
			return encodes.get(name);
		}
	}

	// key frames only when every encoder wants key frames only
	@Override
	public int getDecoderFilter()
	{
		synchronized (lock)
		{
			// If nothing actually encodes, nothing needs decoding. This check runs before the
			// loop, so a session with only pass-through encodes never gets the key-frame filter.
			if (encoderCount <= 0)
				return DECODERFILTER_NONE;
			for (TranscoderSessionVideoEncode encode : encodes.values())
			{
				// One encoding destination that wants every frame forces full decoding.
				// Pass-through encodes are skipped here. Example: encodes A (pass-through), B (key
				// frames only) and C (all frames) give ALL because of C; without C the result is
				// KEYFRAMES.
				if (!encode.getDestinationVideo().isPassThrough() && !encode.isKeyFramesOnly())
					return DECODERFILTER_ALL;
			}
			return DECODERFILTER_KEYFRAMES;
		}
	}

	@Override
	public boolean isDecoderWorkWaiting()
	{
		synchronized (lock)
		{
			// Unlike the base class, a packet still in process counts as work even with an empty
			// queue. Either way, a free decoder slot is still required.
			return (packets.size() > 0 || packetInProcess) && getDecoderNextFrame() >= 0;
		}
	}

	@Override
	protected void onEncoderFrameDone()
	{
		// markEncoderFrameDone runs this under the lock when a frame's counter reaches zero. For
		// video, that frees one encoder ring slot.
		encoderCurrentFrame++;
	}

	@Override
	public void markEncoderAllFramesDone()
	{
		synchronized (lock)
		{
			// The base call clears the frame counters and frees every decoder slot, then every
			// encoder slot is freed. All of this happens in one lock hold, so no worker sees one
			// ring freed and the other not.
			super.markEncoderAllFramesDone();
			encoderCurrentFrame = encoderSentFrames;
		}
	}

	public long getEncoderTotalFrames()
	{
		return encoderTotalFrames;
	}

	// the next free encoder buffer (use it modulo getEncoderTotalFrames()) or -1 when all are in use
	public long getEncoderNextFrame()
	{
		synchronized (lock)
		{
			// Example: with encoderTotalFrames 4, sent 6 and current 2, four slots are in use and
			// the result is -1. Once current reaches 3, the result is 6, which maps to slot 6 % 4
			// = 2.
			return encoderSentFrames - encoderCurrentFrame < encoderTotalFrames ? encoderSentFrames : -1;
		}
	}

	public void incEncoderSentFrames()
	{
		synchronized (lock)
		{
			// Call this after a successful getEncoderNextFrame. Without the increment, the next
			// call would hand out the same frame number again.
			encoderSentFrames++;
		}
	}

	public void addScalerDecodedFrame(TranscoderDecodedFrame decodedFrame)
	{
		synchronized (lock)
		{
			scalerDecodedFrames.add(decodedFrame);
		}
	}

	public TranscoderDecodedFrame popScalerDecodedFrame()
	{
		synchronized (lock)
		{
			return scalerDecodedFrames.size() > 0 ? scalerDecodedFrames.removeFirst() : null;
		}
	}

	public boolean isScalerWorkWaiting()
	{
		synchronized (lock)
		{
			// Scaler work needs both a queued decoded frame and a free encoder slot. A frame that
			// arrives while the ring is full stays queued.
			return scalerDecodedFrames.size() > 0 && getEncoderNextFrame() >= 0;
		}
	}

	private static boolean isSameSize(TranscoderVideoFrameSize a, TranscoderVideoFrameSize b)
	{
		// Crop and source rectangle arrays are compared by content. Arrays.equals treats two null
		// arrays as equal, so sizes without a crop or source rectangle still match each other.
		return a.getWidth() == b.getWidth() && a.getHeight() == b.getHeight() && a.getFitMode() == b.getFitMode() && a.getFourcc() == b.getFourcc()
			&& a.getRound() == b.getRound() && Arrays.equals(a.getCrop(), b.getCrop()) && Arrays.equals(a.getSrcRect(), b.getSrcRect());
	}

	// encoders that want the same frame size share one set of encoder buffers
	public void addEncoderFrameSize(TranscoderVideoFrameSize frameSize)
	{
		synchronized (lock)
		{
			// The lookup and the add run in one lock hold, so two threads adding the same size
			// create only one holder.
			if (getEncoderFrameSize(frameSize) == null)
				encoderFrameSizes.add(new TranscoderVideoFrameSizeHolder(frameSize));
		}
	}

	public TranscoderVideoFrameSizeHolder getEncoderFrameSize(TranscoderVideoFrameSize frameSize)
	{
		synchronized (lock)
		{
			// A linear scan that returns the first match. addEncoderFrameSize keeps the list free
			// of matching duplicates.
			for (TranscoderVideoFrameSizeHolder holder : encoderFrameSizes)
			{
				if (isSameSize(holder.getVideoFrameSize(), frameSize))
					return holder;
			}
			return null;
		}
	}

	public List<TranscoderVideoFrameSizeHolder> getEncoderFrameSizes()
	{
		synchronized (lock)
		{
			// Returns a copy, so callers can iterate without the lock while sizes are being added.
			return new ArrayList<TranscoderVideoFrameSizeHolder>(encoderFrameSizes);
		}
	}

	public MediaCodecInfoVideo getCodecInfo()
	{
		synchronized (lock)
		{
			return codecInfo;
		}
	}

	public void setCodecInfo(MediaCodecInfoVideo codecInfo)
	{
		synchronized (lock)
		{
			this.codecInfo = codecInfo;
		}
	}

	public void setDecoderConfigInfo(Object decoderConfigInfo)
	{
		this.decoderConfigInfo = decoderConfigInfo;
	}

	public boolean isPacketInProcess()
	{
		return packetInProcess;
	}

	public void setPacketInProcess(boolean packetInProcess)
	{
		// Written under the lock because isDecoderWorkWaiting reads it under that same lock
		// together with the packet queue.
		synchronized (lock)
		{
			this.packetInProcess = packetInProcess;
		}
	}

	public boolean isLastDecodeKeyFrame()
	{
		return lastDecodeKeyFrame;
	}

	public void setLastDecodeKeyFrame(boolean lastDecodeKeyFrame)
	{
		this.lastDecodeKeyFrame = lastDecodeKeyFrame;
	}

	public boolean isWaitForKeyFrame()
	{
		return waitForKeyFrame;
	}

	public void setWaitForKeyFrame(boolean waitForKeyFrame)
	{
		this.waitForKeyFrame = waitForKeyFrame;
	}

	public void setDecoderWidth(int decoderWidth)
	{
		this.decoderWidth = decoderWidth;
	}

	public void setDecoderHeight(int decoderHeight)
	{
		this.decoderHeight = decoderHeight;
	}

	public double getDecoderFrameRate()
	{
		return decoderFrameRate;
	}

	public void setDecoderFrameRate(double decoderFrameRate)
	{
		this.decoderFrameRate = decoderFrameRate;
	}

	public void addFrameListener(ITranscoderFrameNotify listener)
	{
		synchronized (frameListeners)
		{
			frameListeners.add(listener);
		}
	}

	private final List<ITranscoderFrameNotify> copyFrameListeners()
	{
		synchronized (frameListeners)
		{
			// Copied under the list's own lock, so the notify methods call listeners without
			// holding it. A listener added during a notification takes part only from the next
			// notification.
			return new ArrayList<ITranscoderFrameNotify>(frameListeners);
		}
	}

	public void notifyOnBeforeDecodeFrame(TranscoderStreamSourceVideo sourceVideo, long frameCount)
	{
		for (ITranscoderFrameNotify listener : copyFrameListeners())
			listener.onBeforeDecodeFrame(this, sourceVideo, frameCount);
	}

	public void notifyOnAfterDecodeFrame(TranscoderStreamSourceVideo sourceVideo, long frameCount)
	{
		for (ITranscoderFrameNotify listener : copyFrameListeners())
			listener.onAfterDecodeFrame(this, sourceVideo, frameCount);
	}

	public void notifyOnBeforeScaleFrame(TranscoderStreamSourceVideo sourceVideo, long frameCount)
	{
		for (ITranscoderFrameNotify listener : copyFrameListeners())
			listener.onBeforeScaleFrame(this, sourceVideo, frameCount);
	}

	public void notifyOnAfterScaleFrame(TranscoderStreamSourceVideo sourceVideo, long frameCount)
	{
		for (ITranscoderFrameNotify listener : copyFrameListeners())
			listener.onAfterScaleFrame(this, sourceVideo, frameCount);
	}
}
