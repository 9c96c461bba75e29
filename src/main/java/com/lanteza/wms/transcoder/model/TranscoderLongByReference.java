package com.lanteza.wms.transcoder.model;

// a long the native transcoder writes back into
public class TranscoderLongByReference
{
	/**
	 * Starts at 0, so a reference nothing wrote to reads as 0.
	 */
	public long value = 0;
}
