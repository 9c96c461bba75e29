/*
 * Holds the state of one destination's audio encode: the destination it feeds, its output codec
 * info once the encoder reports it, the codec private data, and the encoded channel count and
 * sample rate. Codec info, private data and audio info are written under a private lock. A worker
 * can therefore set them while another thread reads the codec info, as a name group member's
 * readiness check does.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;

// the audio encode of one destination: its codec info, codec private data and encoded channels and sample rate
public class TranscoderSessionAudioEncode
{
	private Object lock = new Object();
	private TranscoderSessionDestination sessionDestination = null;
	private TranscoderStreamDestinationAudio destinationAudio = null;
	/**
	 * Null until set. While it is null, a name group member that encodes this audio is counted as
	 * not ready.
	 */
	private MediaCodecInfoAudio codecInfo = null;
	private boolean setup = false;
	private byte[] audioPrivateData = null;
	private int encoderChannels = 0;
	private int encoderSampleRate = 0;

	public TranscoderSessionAudioEncode(TranscoderSessionDestination sessionDestination, TranscoderStreamDestinationAudio destinationAudio)
	{
		this.sessionDestination = sessionDestination;
		this.destinationAudio = destinationAudio;
	}

	public TranscoderSessionDestination getSessionDestination()
	{
		return sessionDestination;
	}

	public TranscoderStreamDestinationAudio getDestinationAudio()
	{
		return destinationAudio;
	}

	public MediaCodecInfoAudio getCodecInfo()
	{
		synchronized (lock)
		{
			return codecInfo;
		}
	}

	public void setCodecInfo(MediaCodecInfoAudio codecInfo)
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

	public void setAudioPrivateData(byte[] audioPrivateData)
	{
		synchronized (lock)
		{
			this.audioPrivateData = audioPrivateData;
		}
	}

	public void setEncoderAudioInfo(int channels, int sampleRate)
	{
		synchronized (lock)
		{
			this.encoderChannels = channels;
			this.encoderSampleRate = sampleRate;
		}
	}
}
