package com.lanteza.wms.transport.mpeg2;

// hands the PES payload of an audio elementary stream to the stream listener
public class MPEG2AudioPacketProcessor extends MPEG2PESPacketProcessor
{
	public MPEG2AudioPacketProcessor(int pid, IMPEG2StreamListener listener)
	{
		this.PID = pid;
		this.listener = listener;
	}

	/**
	 * Passes on the packet being processed together with the length and header it was given.
	 */
	public void handlePESData(int dataLength, MPEG2PESPacket.PESHeader pesHeader)
	{
		listener.audioAvailable(currentPacket, dataLength, pesHeader);
	}
}
