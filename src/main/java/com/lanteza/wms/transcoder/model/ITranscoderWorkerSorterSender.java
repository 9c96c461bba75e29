package com.lanteza.wms.transcoder.model;

// takes the packets of one destination once the packet sorter put them in timecode order
public interface ITranscoderWorkerSorterSender
{
	public void addSorterPacket(TranscoderPacketSorterHolder sorterHolder);

	/**
	 * TranscoderPacketSorterSession calls this right after each addSorterPacket.
	 */
	public void runIfNeeded();
}
