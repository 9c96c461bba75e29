/*
 * Checks that a packet sorter session holds video, audio and data packets of every rendition. Once
 * the newest packet is a sort window ahead of them, it hands them to their own senders in timecode
 * order, and flush releases the rest. Sender records the timecodes it gets and counts runIfNeeded
 * calls.
 */
package com.lanteza.wms.transcoder.model;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TranscoderPacketSorterSessionTest
{
	class Sender implements ITranscoderWorkerSorterSender
	{
		List<Long> timecodes = new ArrayList<Long>();
		int runs = 0;

		public void addSorterPacket(TranscoderPacketSorterHolder sorterHolder)
		{
			timecodes.add(sorterHolder.packetTimecode);
		}

		public void runIfNeeded()
		{
			runs++;
		}
	}

	@Test
	public void packetsLeaveInTimecodeOrderOnceOlderThanTheSortWindow()
	{
		Sender sender = new Sender();
		Sender other = new Sender();
		// 100 is the sort window in ms. With 140 as the newest, the packets at 10, 20 and 40 are
		// at least 100 older and go out, while 140 itself stays.
		TranscoderPacketSorterSession sorter = new TranscoderPacketSorterSession(100, 0);

		sorter.addVideoPacket("720p", new TranscoderPacketSorterHolder(sender, 9, 40));
		sorter.addAudioPacket("720p", new TranscoderPacketSorterHolder(sender, 8, 10));
		sorter.addDataPacket("720p", new TranscoderPacketSorterHolder(sender, 18, 20));
		sorter.addAudioPacket("360p", new TranscoderPacketSorterHolder(other, 8, 500));
		assertEquals(0, sender.timecodes.size());

		// a packet 100 ms newer than the others lets them go, oldest first
		sorter.addVideoPacket("720p", new TranscoderPacketSorterHolder(sender, 9, 140));
		assertEquals("[10, 20, 40]", sender.timecodes.toString());
		// One runIfNeeded call per released packet.
		assertEquals(3, sender.runs);
		// The 360p packet at 500 is newer than the window edge, so it stays.
		assertEquals(0, other.timecodes.size());

		// flush releases everything left, whatever the window, each packet to its own sender.
		sorter.flush();
		assertEquals("[10, 20, 40, 140]", sender.timecodes.toString());
		assertEquals("[500]", other.timecodes.toString());
	}
}
