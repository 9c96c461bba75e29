/*
 * Tracks the audio stage of one transcoder session: the audio encode of each destination by name,
 * the source codec info, and the decoder's channel count and sample rate, all guarded by the base
 * class lock. Decoder buffer accounting comes from the base class. Audio has no scaler stage, so
 * when the last encoder finishes a frame, the decoder's current frame advances directly and frees
 * one slot of the decoder ring.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;

import java.util.HashMap;
import java.util.Map;

// the audio stage of a transcoder session; a decoder buffer is freed once every encoder encoded it
public class TranscoderSessionAudio extends TranscoderSessionBase
{
	private MediaCodecInfoAudio codecInfo = null;
	private Map<String, TranscoderSessionAudioEncode> encodes = new HashMap<String, TranscoderSessionAudioEncode>();
	private int decoderChannels = 0;
	private int decoderSampleRate = 0;

	public TranscoderSessionAudio(int decoderTotalFrames)
	{
		// A requested count of zero or less still gives one decoder buffer. With zero slots,
		// getDecoderNextFrame would compare against zero and return -1 forever.
		this.decoderTotalFrames = Math.max(decoderTotalFrames, 1);
	}

	public void addEncode(String name, TranscoderSessionAudioEncode encode, boolean isPassThrough)
	{
		synchronized (lock)
		{
			encodes.put(name, encode);
			// Pass-through encodes are counted apart from real encoders. If only pass-through
			// encodes were added, encoderCount stays 0 and the base getDecoderFilter returns the
			// no-decode filter.
			if (isPassThrough)
				passThroughCount++;
			else
				encoderCount++;
		}
	}

	public TranscoderSessionAudioEncode getEncode(String name)
	{
		synchronized (lock)
		{
			return encodes.get(name);
		}
	}

	@Override
	protected void onEncoderFrameDone()
	{
		// markEncoderFrameDone calls this under the lock once a frame's counter drops to zero.
		// Re-entering the same lock inside incDecoderCurrentFrame is allowed because Java monitors
		// are reentrant.
		incDecoderCurrentFrame();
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

	public void setDecoderAudioInfo(int channels, int sampleRate)
	{
		synchronized (lock)
		{
			decoderChannels = channels;
			decoderSampleRate = sampleRate;
		}
	}
}
