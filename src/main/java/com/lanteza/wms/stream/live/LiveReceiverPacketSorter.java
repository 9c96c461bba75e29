/*
 * Keeps a timecode-ordered queue of packets along with their arrival times; adds insert in
 * timecode order and getPackets drains from the front.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

// Puts packets that arrive out of order back in timecode order: a packet is handed on once it has waited sortTime ms.
public class LiveReceiverPacketSorter
{
	class SortHolder
	{
		AMFPacket packet = null;
		long arrivalTime = 0;

		SortHolder(AMFPacket packet, long arrivalTime)
		{
			this.packet = packet;
			this.arrivalTime = arrivalTime;
		}
	}

	private LinkedList<SortHolder> packets = new LinkedList<SortHolder>();

	public void addPacket(AMFPacket packet, long arrivalTime)
	{
		long timecode = packet.getAbsTimecode();
		// Walks back from the tail to the last packet whose timecode is not above the new one and
		// inserts after it. Equal timecodes therefore keep arrival order, and a packet earlier
		// than all others goes to the head. Example: 10, 30, 50 plus 40 gives 10, 30, 40, 50.
		ListIterator<SortHolder> iter = packets.listIterator(packets.size());
		while (iter.hasPrevious())
		{
			if (iter.previous().packet.getAbsTimecode() <= timecode)
			{
				iter.next();
				break;
			}
		}
		iter.add(new SortHolder(packet, arrivalTime));
	}

	public void addAudio(AMFPacket packet, long arrivalTime)
	{
		addPacket(packet, arrivalTime);
	}

	public void addVideo(AMFPacket packet, long arrivalTime)
	{
		addPacket(packet, arrivalTime);
	}

	public void addData(AMFPacket packet, long arrivalTime)
	{
		addPacket(packet, arrivalTime);
	}

	public List getPackets(long timeNow, int sortTime)
	{
		List<AMFPacket> ret = new ArrayList<AMFPacket>();
		while (!packets.isEmpty() && timeNow - packets.getFirst().arrivalTime >= sortTime)
			ret.add(packets.removeFirst().packet);
		return ret;
	}
}
