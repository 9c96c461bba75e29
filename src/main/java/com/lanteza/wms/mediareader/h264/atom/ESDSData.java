package com.lanteza.wms.mediareader.h264.atom;

// the decoder config of an esds box: object type, stream type, buffer size, bitrates and the decoder specific config
public class ESDSData
{
	public int objecType = 0;
	public int streamType = 0;
	public int bufferSize = 0;
	public int maxBitRate = 0;
	public int avgBitRate = 0;
	public byte[] specData = null;

	/**
	 * Returns the field itself, null when no decoder specific config was set.
	 */
	public byte[] getSpecData()
	{
		return specData;
	}
}
