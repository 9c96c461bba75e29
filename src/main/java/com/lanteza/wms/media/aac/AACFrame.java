/*
 * Holds the fields of one AAC frame or codec config as AACUtils decodes them, with defaults of
 * object type 2 and 1024 samples per frame. The channel count is never set directly but derived
 * from the channel index.
 */
package com.lanteza.wms.media.aac;

public class AACFrame
{
	private int size = 0;
	private int sampleRate = 0;
	private int rateIndex = 0;
	private int channels = 0;
	private int channelIndex = 0;
	private int profileObjectType = 2;
	private int sampleCount = 1024;
	/**
	 * Set from the protection-absent bit of an ADTS header; true means no CRC follows the header.
	 */
	private boolean errorBitsAbsent = true;

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public int getRateIndex()
	{
		return rateIndex;
	}

	public void setRateIndex(int rateIndex)
	{
		this.rateIndex = rateIndex;
	}

	public int getChannels()
	{
		return channels;
	}

	public int getChannelIndex()
	{
		return channelIndex;
	}

	public void setChannelIndex(int channelIndex)
	{
		this.channelIndex = channelIndex;
		// Channel index 7 means 8 channels, and any other index is taken as the count itself, so
		// index 0 gives 0 channels.
		this.channels = channelIndex == 7 ? 8 : channelIndex;
	}

	public int getProfileObjectType()
	{
		return profileObjectType;
	}

	public void setProfileObjectType(int profileObjectType)
	{
		this.profileObjectType = profileObjectType;
	}

	public int getSampleCount()
	{
		return sampleCount;
	}

	public void setSampleCount(int sampleCount)
	{
		this.sampleCount = sampleCount;
	}

	public boolean isErrorBitsAbsent()
	{
		return errorBitsAbsent;
	}

	public void setErrorBitsAbsent(boolean errorBitsAbsent)
	{
		this.errorBitsAbsent = errorBitsAbsent;
	}

	public String toString()
	{
		return "{AACFrame: profile: " + AACUtils.profileObjectTypeToString(profileObjectType) + ", sampleRate: " + sampleRate + ", channels: " + channels + ", sampleCount: " + sampleCount + ", size: " + size + "}";
	}
}
