package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.amf.AMFPacket;

// a source packet waiting for a decoder
public class TranscoderAMFPacketHolder
{
	public AMFPacket packet = null;

	public TranscoderAMFPacketHolder(AMFPacket packet)
	{
		this.packet = packet;
	}
}
