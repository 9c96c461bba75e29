/*
 * Pairs one transcoder VOD destination with a bitrate (0 at first). It supplies the getter that
 * IHTTPStreamerTranscoderVODDestinationIndex requires, plus setters. Subclasses such as
 * HTTPStreamerSanJoseTranscoderVODDestinationIndex add traits for their own protocol.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.transcoder.vod.TranscoderVODDestination;

public class HTTPStreamerTranscoderVODDestinationIndexBase implements IHTTPStreamerTranscoderVODDestinationIndex
{
	protected TranscoderVODDestination transcoderVODDestination = null;
	protected int bitrate = 0;

	public TranscoderVODDestination getTranscoderVODDestination()
	{
		return transcoderVODDestination;
	}

	public void setTranscoderVODDestination(TranscoderVODDestination transcoderVODDestination)
	{
		this.transcoderVODDestination = transcoderVODDestination;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}
}
