/*
 * Holds the state of one destination's video encode: the destination and its stream settings, the
 * output codec info once known, the key-frames-only and frame skipping settings, the encoded size
 * and frame rate, and listeners called around each encoded frame. Only the codec info goes through
 * the lock that getLock exposes; the other settings are plain fields. The session video reads
 * isKeyFramesOnly of each encoding destination to choose its decoder filter. A name group member
 * reads the codec info to decide whether it is ready.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

// the video encode of one destination: its codec info once known, frame skipping and the encoded size and rate
public class TranscoderSessionVideoEncode
{
	private Object lock = new Object();
	private TranscoderSessionDestination sessionDestination = null;
	private TranscoderStreamDestinationVideo destinationVideo = null;
	/**
	 * Null until set. A name group member that encodes this video counts as not ready until this
	 * is set; a passed-through video checks the source codec info instead.
	 */
	private MediaCodecInfoVideo codecInfo = null;
	private boolean setup = false;
	/**
	 * If every destination that actually encodes sets this,
	 * TranscoderSessionVideo.getDecoderFilter returns the key-frames-only filter. One encoding
	 * destination left false forces all frames.
	 */
	private boolean keyFramesOnly = false;
	private int skipFrameCount = 0;
	private int framesSkipped = 0;
	private int encoderWidth = 0;
	private int encoderHeight = 0;
	private double encoderFrameRate = 0;
	private List<ITranscoderFrameNotify> frameListeners = new ArrayList<ITranscoderFrameNotify>();

	public TranscoderSessionVideoEncode(TranscoderSessionDestination sessionDestination, TranscoderStreamDestinationVideo destinationVideo)
	{
		this.sessionDestination = sessionDestination;
		this.destinationVideo = destinationVideo;
	}

	/**
	 * Exposes the lock that guards codecInfo, so a caller can hold it across several steps on this
	 * encode.
	 */
	public Object getLock()
	{
		return lock;
	}

	public TranscoderSessionDestination getSessionDestination()
	{
		return sessionDestination;
	}

	public TranscoderStreamDestinationVideo getDestinationVideo()
	{
		return destinationVideo;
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

	public void setSetup(boolean setup)
	{
		this.setup = setup;
	}

	public boolean isKeyFramesOnly()
	{
		return keyFramesOnly;
	}

	public void setKeyFramesOnly(boolean keyFramesOnly)
	{
		this.keyFramesOnly = keyFramesOnly;
	}

	public int getSkipFrameCount()
	{
		return skipFrameCount;
	}

	public void setSkipFrameCount(int skipFrameCount)
	{
		this.skipFrameCount = skipFrameCount;
	}

	public int getFramesSkipped()
	{
		return framesSkipped;
	}

	public void setFramesSkipped(int framesSkipped)
	{
		this.framesSkipped = framesSkipped;
	}

	public void setEncoderWidth(int encoderWidth)
	{
		this.encoderWidth = encoderWidth;
	}

	public void setEncoderHeight(int encoderHeight)
	{
		this.encoderHeight = encoderHeight;
	}

	public void setEncoderFrameRate(double encoderFrameRate)
	{
		this.encoderFrameRate = encoderFrameRate;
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
			// Copied under the list's own lock, so listeners are called without it. A listener
			// added during a notification sees only later frames.
			return new ArrayList<ITranscoderFrameNotify>(frameListeners);
		}
	}

	public void notifyOnBeforeEncodeFrame(TranscoderStreamDestinationVideo destinationVideo, long frameCount)
	{
		// Each listener receives this encode along with the destination and frame count, so it can
		// reach the session destination and the encode settings.
		for (ITranscoderFrameNotify listener : copyFrameListeners())
			listener.onBeforeEncodeFrame(this, destinationVideo, frameCount);
	}

	public void notifyOnAfterEncodeFrame(TranscoderStreamDestinationVideo destinationVideo, long frameCount)
	{
		for (ITranscoderFrameNotify listener : copyFrameListeners())
			listener.onAfterEncodeFrame(this, destinationVideo, frameCount);
	}
}
