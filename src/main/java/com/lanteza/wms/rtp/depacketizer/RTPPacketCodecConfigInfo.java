package com.lanteza.wms.rtp.depacketizer;

import java.util.List;

// the H.264 parameter sets found in a frame
public class RTPPacketCodecConfigInfo
{
	/**
	 * One sequence parameter set is kept, but a list of picture parameter sets.
	 */
	public byte[] sps = null;
	public List<byte[]> ppss = null;
}
