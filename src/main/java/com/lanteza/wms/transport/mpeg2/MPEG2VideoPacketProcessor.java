package com.lanteza.wms.transport.mpeg2;

// hands the PES payload of a video elementary stream to the stream listener
public class MPEG2VideoPacketProcessor extends MPEG2PESPacketProcessor
{
	public MPEG2VideoPacketProcessor(int pid, IMPEG2StreamListener listener)
	{
		this.PID = pid;
		this.listener = listener;
	}

	public void handlePESData(int dataLength, MPEG2PESPacket.PESHeader pesHeader)
	{
		listener.videoAvailable(currentPacket, dataLength, pesHeader);
	}
}
