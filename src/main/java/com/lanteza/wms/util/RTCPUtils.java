/*
 * Builds RTCP sender report packets and converts millisecond times to 64-bit NTP form.
 * createSenderReport copies the 28-byte SR_PACKET template and writes the track's SSRC and the
 * given timestamps and counts at the offsets in the diagram. toNtpTime produces the 64-bit value
 * that its ntpTimestamp field takes.
 */
package com.lanteza.wms.util;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPTrack;

public class RTCPUtils
{
//	sender report
//	+--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+
//	|V=2|P|    RC   |   PT=SR=200   |            length           |    0
//	+--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+
//	SSRC of sender    |               4
//	+--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+
//	|       NTP timestamp, most significant word      |    8
//	+--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+
//	|       NTP timestamp, least significant word     |    12
//	+--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+
//	|       RTP timestamp                             |    16
//	+--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+
//	|       sender's packet count                     |    20
//	+--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+
//	|       sender's octet count                      |    24
//	+--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+
	
	public static final byte[] SR_PACKET = {(byte)0x80, (byte)0xc8, 0x00, 0x06, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	
	/**
	 * Times at or after msb0baseTime are counted from it with the top seconds bit clear; earlier
	 * times are counted from msb1baseTime with that bit set.
	 */
	protected static final long msb0baseTime = 2085978496000L;
	protected static final long msb1baseTime = -2208988800000L;

	public static byte[] createSenderReport(RTPTrack track, long ntpTimestamp, long rtpTimestamp, long packetCount, long octetCount)
	{
		byte[] data = null;
		try
		{
			data = new byte[SR_PACKET.length];
			System.arraycopy(SR_PACKET, 0, data, 0, data.length);
			
			// p starts after the 4 header bytes and advances by each field's width, giving offsets
			// 4, 8, 16, 20 and 24 and ending at the 28-byte length.
			int p = 4;
			long timeSCR = track.getSSRC();
			BufferUtils.longToByteArray(timeSCR, data, p, 4);
			p += 4;
			BufferUtils.longToByteArray(ntpTimestamp, data, p, 8);
			p += 8;
			BufferUtils.longToByteArray(rtpTimestamp, data, p, 4);
			p += 4;
			BufferUtils.longToByteArray(packetCount, data, p, 4);
			p += 4;
			BufferUtils.longToByteArray(octetCount, data, p, 4);
		}
		catch (Exception e)
		{
			// On failure the array allocated above is still returned, holding the template plus
			// any fields written before the error.
			WMSLoggerFactory.getLogger(RTCPUtils.class).error((JSON.endsWith("", 37 * 7)) + e.toString());
			e.printStackTrace();
		}
		return data;
	}
	
	public static long toNtpTime(long timeMs)
	{
		boolean useBase1 = timeMs < msb0baseTime;
		long baseTime;
		if (useBase1)
		{
			baseTime = timeMs - msb1baseTime;
		}
		else
		{
			baseTime = timeMs - msb0baseTime;
		}

		long seconds = baseTime / 1000;
		// For timeMs 1500, baseTime is 2208988801500 and seconds is 2208988801. The 500 ms
		// remainder scales to 2147483648, half of 2^32.
		long fraction = ((baseTime % 1000) * 0x100000000L) / 1000;

		if (useBase1)
		{
			// In that example bit 31 of seconds is already set, so the OR leaves it unchanged.
			seconds |= 0x80000000L;
		}
		long ntpTime = (seconds << 32) | fraction;

		return ntpTime;
	}

	
}
