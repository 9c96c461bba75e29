package com.lanteza.wms.transcoder.model;

// an encoded frame going into or coming out of the native transcoder
public class TranscoderPacket
{
	public byte[] buffer = null;
	public long offset = 0;
	public long len = 0;
	public int type = 0;
	public long timecode = 0;
	public long timecodeOffset = 0;
	public int frameType = 0;
	/**
	 * -1 means the packet has no VOD packet index.
	 */
	public int vodPacketsIndex = -1;
	public boolean vodIsEncode = false;
	public boolean vodIsCodecConfig = false;
}
