package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.rtp.model.RTPTrack;

// the RTP sequence number (bytes 2-3 of the header) extended past its 16 bit rollover
public class RTPSequence
{
	/**
	 * -1 until the first packet.
	 */
	private long value = -1L;
	private boolean started = false;

	public void handleRTPPacket(RTPTrack rtpTrack, byte[] buffer, int offset, int length)
	{
		if (length < 4)
			return;
		int seq = ((buffer[offset + 2] & 0xff) << 8) | (buffer[offset + 3] & 0xff);
		if (!started)
		{
			value = seq;
			started = true;
		}
		else
			value += (short)(seq - (int)(value & 0xffff));
	}

	public long longValue()
	{
		return value;
	}
}
