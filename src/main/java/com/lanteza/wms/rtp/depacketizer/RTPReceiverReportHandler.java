/*
 * handleRTPPacket folds each packet's sequence number, timestamp and SSRC into counters and a
 * jitter estimate. fillInRTCP later turns those counters into the loss, highest sequence, jitter
 * and sender-report delay fields. Both methods are synchronized, so the packet and report threads
 * can share one instance.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

// keeps the reception statistics of an RTP source and writes them as an RTCP report block (RFC 3550 6.4.1, A.3, A.8)
public class RTPReceiverReportHandler
{
	private long ssrc = 0;
	private long packetsReceived = 0;
	/**
	 * -1 until the first packet, which sets both baseSeq and maxSeq.
	 */
	private int baseSeq = -1;
	private int maxSeq = 0;
	/**
	 * Grows by 65536 each time maxSeq wraps; cycles + maxSeq is the extended highest sequence.
	 */
	private long cycles = 0;
	private long expectedPrior = 0;
	private long receivedPrior = 0;
	private double jitter = 0;
	/**
	 * Long.MIN_VALUE marks that no transit time has been measured yet.
	 */
	private long lastTransit = Long.MIN_VALUE;
	private long lastSRTimestamp = -1;
	private long lastSRTime = 0;

	public synchronized void handleRTPPacket(SocketAddress remoteAddr, RTPTrack rtpTrack, byte[] buffer, int offset, int length)
	{
		if (length < 12)
			return;

		int seq = BufferUtils.byteArrayToInt(buffer, offset + 2, 2);
		long rtpTimestamp = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);
		ssrc = BufferUtils.byteArrayToLong(buffer, offset + 8, 4);

		if (baseSeq < 0)
		{
			baseSeq = seq;
			maxSeq = seq;
		}
		else
		{
			// Forward distance mod 65536: maxSeq 65535 and seq 2 give delta 3, and since 2 < 65535
			// one cycle is added. Deltas of 0 or 0x8000 and up count as old or repeated packets
			// and leave maxSeq as it is.
			int delta = (seq - maxSeq) & 0xffff;
			if (delta > 0 && delta < 0x8000)
			{
				if (seq < maxSeq)
					cycles += 0x10000;
				maxSeq = seq;
			}
		}
		packetsReceived++;

		int timescale = rtpTrack == null ? 0 : rtpTrack.getTimescale();
		if (timescale > 0)
		{
			// Wall clock in RTP units (a 90000 timescale gives ms * 90); only transit differences
			// matter, so the fixed offset cancels out.
			long arrival = System.currentTimeMillis() * timescale / 1000;
			long transit = arrival - rtpTimestamp;
			if (lastTransit != Long.MIN_VALUE)
			{
				long d = Math.abs(transit - lastTransit);
				// J += (|D| - J) / 16: a D of 160 from a J of 0 gives a J of 10.
				jitter += (d - jitter) / 16.0;
			}
			lastTransit = transit;
		}
	}

	// writes the 24 byte report block at position; false while nothing has been received
	public synchronized boolean fillInRTCP(byte[] outPacket, int position, long srLastTimestamp)
	{
		if (packetsReceived == 0)
			return false;

		long extendedMax = cycles + maxSeq;
		// baseSeq 100, maxSeq 199 and no cycles give 100 expected; with 95 received, 5 are lost.
		long expected = extendedMax - baseSeq + 1;
		long lost = Math.max(0, expected - packetsReceived);

		long expectedInterval = expected - expectedPrior;
		long receivedInterval = packetsReceived - receivedPrior;
		long lostInterval = expectedInterval - receivedInterval;
		expectedPrior = expected;
		receivedPrior = packetsReceived;
		// Loss since the previous report in 1/256 units: 10 expected with 1 lost gives 256 / 10 =
		// 25.
		int fraction = (expectedInterval == 0 || lostInterval <= 0) ? 0 : (int)((lostInterval << 8) / expectedInterval);

		long now = System.currentTimeMillis();
		// A new sender-report timestamp restarts the delay clock; the same one again keeps it
		// running.
		if (srLastTimestamp >= 0 && srLastTimestamp != lastSRTimestamp)
		{
			lastSRTimestamp = srLastTimestamp;
			lastSRTime = now;
		}
		// Delay since the last SR in 1/65536 seconds: 500 ms gives 32768.
		long dlsr = lastSRTimestamp < 0 ? 0 : (now - lastSRTime) * 65536 / 1000;

		BufferUtils.longToByteArray(ssrc, outPacket, position, 4);
		outPacket[position + 4] = (byte)Math.min(fraction, 255);
		// Cumulative loss is a 24-bit field, so it is capped.
		BufferUtils.longToByteArray(Math.min(lost, 0x7fffff), outPacket, position + 5, 3);
		BufferUtils.longToByteArray(extendedMax & 0xffffffffL, outPacket, position + 8, 4);
		BufferUtils.longToByteArray(((long)jitter) & 0xffffffffL, outPacket, position + 12, 4);
		BufferUtils.longToByteArray(lastSRTimestamp < 0 ? 0 : lastSRTimestamp & 0xffffffffL, outPacket, position + 16, 4);
		BufferUtils.longToByteArray(dlsr & 0xffffffffL, outPacket, position + 20, 4);
		return true;
	}
}
