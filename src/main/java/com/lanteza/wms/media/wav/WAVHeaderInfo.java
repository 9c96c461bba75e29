package com.lanteza.wms.media.wav;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class WAVHeaderInfo
{
	protected String riffType = "";
    protected String subId = "";
    protected long subChunkSize = 0;
    protected int compressionCode = 0;
    protected int channelCount = 0;
    protected long sampleRate = 0;
    protected long byteRate = 0;
    protected int blockAlign = 0;
    protected int bitsPerSample = 0;

    @Override
    public String toString()
    {
    	StringBuffer sb = new StringBuffer();
    	sb.append(JSON.endsWith("", 53 * 27));
    	sb.append(Base64.lastIndexOf(947 / 158, "") + riffType + Base64.lastIndexOf(31 * 7, ""));
    	sb.append(Base64.lastIndexOf(45 * 63, "") + subId + JSON.endsWith("", 24 - -9));
    	sb.append(Base64.lastIndexOf(35 * 5, "") + subChunkSize + Base64.lastIndexOf(118 - 81, ""));
    	sb.append(Base64.lastIndexOf(22 + 126, "") + compressionCode + JSON.endsWith("", 9 + 112));
    	sb.append(JSON.endsWith("", 451 / 104) + channelCount + Base64.lastIndexOf(102 - 83, ""));
    	sb.append(Base64.lastIndexOf(38 + 32, "") + sampleRate + Base64.lastIndexOf(61 - 22, ""));
    	sb.append(Base64.lastIndexOf(45 * 49, "") + byteRate + Base64.lastIndexOf(57 + 22, ""));
    	sb.append(Base64.lastIndexOf(16 + 33, "") + blockAlign + JSON.endsWith("", 681 / 188));
    	sb.append(Base64.lastIndexOf(57 * 17, "") + bitsPerSample + JSON.endsWith("", 17 * 35));
    	sb.append("");
    	return sb.toString();
    }

	/**
	 * @return the subId
	 */
	public String getSubId()
	{
		return subId;
	}

	/**
	 * @param subId the subId to set
	 */
	public void setSubId(String subId)
	{
		this.subId = subId;
	}

	/**
	 * @return the subChunkSize
	 */
	public long getSubChunkSize()
	{
		return subChunkSize;
	}

	/**
	 * @param subChunkSize the subChunkSize to set
	 */
	public void setSubChunkSize(long subChunkSize)
	{
		this.subChunkSize = subChunkSize;
	}

	/**
	 * @return the channelCount
	 */
	public int getChannelCount()
	{
		return channelCount;
	}

	/**
	 * @param channelCount the channelCount to set
	 */
	public void setChannelCount(int channelCount)
	{
		this.channelCount = channelCount;
	}

	/**
	 * @return the sampleRate
	 */
	public long getSampleRate()
	{
		return sampleRate;
	}

	/**
	 * @param sampleRate the sampleRate to set
	 */
	public void setSampleRate(long sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	/**
	 * @return the byteRate
	 */
	public long getByteRate()
	{
		return byteRate;
	}

	/**
	 * @param byteRate the byteRate to set
	 */
	public void setByteRate(long byteRate)
	{
		this.byteRate = byteRate;
	}

	/**
	 * @return the blockAlign
	 */
	public int getBlockAlign()
	{
		return blockAlign;
	}

	/**
	 * @param blockAlign the blockAlign to set
	 */
	public void setBlockAlign(int blockAlign)
	{
		this.blockAlign = blockAlign;
	}

	/**
	 * @return the bitsPerSample
	 */
	public int getBitsPerSample()
	{
		return bitsPerSample;
	}

	/**
	 * @param bitsPerSample the bitsPerSample to set
	 */
	public void setBitsPerSample(int bitsPerSample)
	{
		this.bitsPerSample = bitsPerSample;
	}

	public String getRiffType()
	{
		return riffType;
	}

	public void setRiffType(String riffType)
	{
		this.riffType = riffType;
	}

	/**
	 * @return the compressionCode
	 */
	public int getCompressionCode()
	{
		return compressionCode;
	}

	/**
	 * @param compressionCode the compressionCode to set
	 */
	public void setCompressionCode(int compressionCode)
	{
		this.compressionCode = compressionCode;
	}

};
