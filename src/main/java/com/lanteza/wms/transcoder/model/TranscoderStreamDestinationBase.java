/*
 * Holds the encoding settings shared by the audio, video and data parts of one stream destination:
 * codec, encoder implementation, bitrate as a number and as text, GPU id and sample rate. A part
 * starts as pass-through because codec defaults to the pass-through constant. isPassThrough and
 * isDisable compare codec against the stream's constants. Callers such as the session video's
 * decoder filter and the name group codec lookup treat a pass-through part as carrying the source
 * codec.
 */
package com.lanteza.wms.transcoder.model;

// encoding settings common to the audio, video and data part of a destination (codec -1: pass-through, -2: disabled)
public class TranscoderStreamDestinationBase
{
	/**
	 * Set only by init and null before that call.
	 */
	protected TranscoderStreamDestination destination = null;
	protected int codec = TranscoderStream.TRANSCODING_PASSTHROUGH;
	protected int implementation = TranscoderStream.ENCODING_IMPLEMENTATION_DEFAULT;
	protected int bitrate = 0;
	protected String bitrateStr = null;
	protected int GPUID = -1;
	protected int sampleRate = -1;
	protected boolean logStop = false;

	public void init(TranscoderStreamDestination destination)
	{
		this.destination = destination;
	}

	public TranscoderStreamDestination getDestination()
	{
		return destination;
	}

	public boolean isPassThrough()
	{
		return codec == TranscoderStream.TRANSCODING_PASSTHROUGH;
	}

	public boolean isDisable()
	{
		return codec == TranscoderStream.TRANSCODING_DISABLE;
	}

	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public int getImplementation()
	{
		return implementation;
	}

	public void setImplementation(int implementation)
	{
		this.implementation = implementation;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}

	public String getBitrateStr()
	{
		return bitrateStr;
	}

	public void setBitrateStr(String bitrateStr)
	{
		this.bitrateStr = bitrateStr;
	}

	public int getGPUID()
	{
		return GPUID;
	}

	public void setGPUID(int GPUID)
	{
		this.GPUID = GPUID;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	// true when the start was logged already; the next calls log nothing
	public synchronized boolean getAndSetLogStop()
	{
		// Reading and setting happen in one synchronized step. The first caller gets false and
		// every later caller gets true, even when calls race.
		boolean ret = logStop;
		logStop = true;
		return ret;
	}
}
