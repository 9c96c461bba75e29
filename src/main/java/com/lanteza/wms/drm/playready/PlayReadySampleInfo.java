package com.lanteza.wms.drm.playready;

// encryption info of one sample read from a PlayReady protected file
public class PlayReadySampleInfo
{
	public int algorithmID = 0;
	public boolean isLocalKeyId = false;
	public int ivSize = 0;
	public byte[] keyID = null;
	public byte[] iv = null;
	/**
	 * Null means PlayReadySampleData writes no sub-sample count or entries for this sample.
	 */
	public PlayReadySubSampleInfo[] subSample = null;
}
