/*
 * Holds the fields of one AC-3 or E-AC-3 frame or box, which AC3Utils sets directly through
 * package access. Defaults are 48 kHz, 1536 samples per frame and acmod 2.
 */
package com.lanteza.wms.media.ac3;

public class AC3Frame
{
	boolean eac3 = false;
	int fscod = 0;
	int bsid = 8;
	int bsmod = 0;
	int acmod = 2;
	int lfeon = 0;
	int bitRateCode = 0;
	int bitrate = 0;
	int sampleRate = 48000;
	int samplesPerFrame = 1536;
	int frameSize = 0;

	public boolean isEAC3()
	{
		return eac3;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public int getChannels()
	{
		// acmod must be 0 to 7, which both AC3Utils decoders ensure by masking it to three bits.
		return AC3Utils.ACMOD_CHANNELS[acmod] + lfeon;
	}

	public int getSamplesPerFrame()
	{
		return samplesPerFrame;
	}

	public int getFrameSize()
	{
		return frameSize;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public String toString()
	{
		return "{AC3Frame: " + (eac3 ? "E-AC-3" : "AC-3") + ", sampleRate: " + sampleRate + ", channels: " + getChannels() + ", samplesPerFrame: " + samplesPerFrame + ", frameSize: " + frameSize + ", bitrate: " + bitrate + "}";
	}
}
