package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

import java.util.ArrayList;
import java.util.List;

public class MPEGDashSampleAuxiliaryData
{
	public byte[] iv = null;
	public List<MPEGDashSubSample> subSamples = new ArrayList<MPEGDashSubSample>();
	
	public int getSize()
	{
		//iv bytes, 2-byte subsample count, 6 bytes per subsample (2 clear + 4 encrypted)
		return iv.length + 2 + subSamples.size() * 6;
	}
	
	public class MPEGDashSubSample
	{
		public int clearDataSize;
		public int encryptedDataSize;
	}
}
