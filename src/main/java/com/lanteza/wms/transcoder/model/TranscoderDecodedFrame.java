package com.lanteza.wms.transcoder.model;

// a decoded frame: its timecode and type and the decoder/encoder buffer slots that hold it
public class TranscoderDecodedFrame
{
	public long timecode = -1;
	public long frameType = 0;
	/**
	 * -1 in either slot field means no slot has been assigned.
	 */
	public long decoderNextFrame = -1;
	public long encoderNextFrame = -1;
}
