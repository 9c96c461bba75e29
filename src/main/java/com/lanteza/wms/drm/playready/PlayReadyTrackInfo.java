package com.lanteza.wms.drm.playready;

// track level PlayReady info (original data format and default algorithm, iv size and key id)
public class PlayReadyTrackInfo
{
	private String dataType = null;
	/**
	 * Track-wide values; PlayReadySampleInfo holds the same three values for each sample.
	 */
	private int algorithmID = 0;
	private int ivSize = 0;
	private byte[] keyID = null;

	public String getDataType()
	{
		return dataType;
	}

	public void setDataType(String dataType)
	{
		this.dataType = dataType;
	}

	public int getAlgorithmID()
	{
		return algorithmID;
	}

	public void setAlgorithmID(int algorithmID)
	{
		this.algorithmID = algorithmID;
	}

	public int getIvSize()
	{
		return ivSize;
	}

	public void setIvSize(int ivSize)
	{
		this.ivSize = ivSize;
	}

	public byte[] getKeyID()
	{
		return keyID;
	}

	public void setKeyID(byte[] keyID)
	{
		this.keyID = keyID;
	}
}
