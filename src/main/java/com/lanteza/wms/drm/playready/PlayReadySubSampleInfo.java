package com.lanteza.wms.drm.playready;

// one sub-sample of an encrypted sample: clear bytes followed by encrypted bytes
public class PlayReadySubSampleInfo
{
	/**
	 * PlayReadySampleData writes this in 2 bytes and bytesEncrypted in 4.
	 */
	public int bytesClear = 0;
	public int bytesEncrypted = 0;
}
