package com.lanteza.wms.rtp.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC3984H264;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An RTSP publish over UDP: SETUP gives the track its depacketizer and ports, RECORD binds them; RTP datagrams
 * come into the stream once an RTCP sender report has set the time base, and the track answers the sender report
 * with a receiver report on the sender's address.
 */
public class RTPTrackTest
{
	private static RTPTestSupport support = null;

	@BeforeClass
	public static void start() throws Exception
	{
		support = new RTPTestSupport("rtptracktest");
		RTPDePacketizerItem item = new RTPDePacketizerItem("h264", RTPDePacketizerRFC3984H264.class.getName());
		item.setInstance(RTPDePacketizerFactory.createInstance(support.rtpContext, item));
		support.rtpContext.getDePacketizerList().put("h264", item);
	}

	@AfterClass
	public static void stop()
	{
		support.shutdown();
	}

	static byte[] rtp(int seq, long timestamp, long ssrc, boolean marker, byte[] nal)
	{
		byte[] packet = new byte[12 + nal.length];
		packet[0] = (byte)0x80;
		packet[1] = (byte)((marker ? 0x80 : 0) | 97);
		packet[2] = (byte)(seq >> 8);
		packet[3] = (byte)seq;
		for (int i = 0; i < 4; i++)
		{
			packet[4 + i] = (byte)(timestamp >> (24 - 8 * i));
			packet[8 + i] = (byte)(ssrc >> (24 - 8 * i));
		}
		System.arraycopy(nal, 0, packet, 12, nal.length);
		return packet;
	}

	// RTCP sender report: NTP time seconds.fraction, RTP timestamp at that time
	static byte[] senderReport(long ssrc, long ntpSeconds, long rtpTimestamp)
	{
		byte[] sr = new byte[28];
		sr[0] = (byte)0x80;
		sr[1] = (byte)200;
		sr[3] = 6;
		for (int i = 0; i < 4; i++)
		{
			sr[4 + i] = (byte)(ssrc >> (24 - 8 * i));
			sr[8 + i] = (byte)(ntpSeconds >> (24 - 8 * i));
			sr[16 + i] = (byte)(rtpTimestamp >> (24 - 8 * i));
		}
		return sr;
	}

	@Test
	public void udpPublishReachesTheStreamAndSenderReportsAreAnswered() throws Exception
	{
		RTPStream rtpStream = support.createStream("udppublish", RTPStream.MODE_PUBLISH);
		rtpStream.setHost("127.0.0.1");
		RTPTrack track = support.addTrack(rtpStream, "trackID=1", 9, "H264", 90000);
		track.setRTPDePacketizerName("h264");

		RTPRequestStatus status = new RTPRequestStatus();
		track.clearPorts();
		track.setup(status, "RTP/AVP");
		track.record(status, false);
		assertTrue(track.getRTPInPortNum() > 0);
		assertEquals(track.getRTPInPortNum() + 1, track.getRTCPInPortNum());

		InetAddress local = InetAddress.getByName("127.0.0.1");
		DatagramSocket sender = new DatagramSocket(0, local);
		sender.setSoTimeout(5000);
		try
		{
			long ssrc = 0x12345678L;
			byte[] sr = senderReport(ssrc, 3900000000L, 90000);
			sender.send(new DatagramPacket(sr, sr.length, local, track.getRTCPInPortNum()));

			// the receiver report comes back to the address the sender report came from
			DatagramPacket reply = new DatagramPacket(new byte[1500], 1500);
			sender.receive(reply);
			assertEquals(201, reply.getData()[1] & 0xff);

			byte[][] nals = {RTPPacketizerNals.SPS, RTPPacketizerNals.PPS, RTPPacketizerNals.nal(0x65, 600), RTPPacketizerNals.nal(0x41, 300), RTPPacketizerNals.nal(0x41, 300)};
			long[] timestamps = {90000, 90000, 90000, 93600, 97200};
			for (int i = 0; i < nals.length; i++)
			{
				byte[] packet = rtp(i, timestamps[i], ssrc, i >= 2, nals[i]);
				sender.send(new DatagramPacket(packet, packet.length, local, track.getRTPInPortNum()));
			}

			RTPTestSupport.RecordingStream stream = (RTPTestSupport.RecordingStream)rtpStream.getStream();
			for (int i = 0; i < 100 && stream.videoFrames.size() < 2; i++)
				Thread.sleep(50);
			assertEquals(2, stream.videoFrames.size());
			// codec config, then the key frame; its time is the sender report's wall clock time for RTP time 90000
			assertEquals(0x17, stream.videoFrames.get(1)[0] & 0xff);
			assertEquals(stream.videoTimecodes.get(0), stream.videoTimecodes.get(1));
			assertEquals((3900000000L * 1000) & 0x1ffffffffL, stream.videoTimecodes.get(1).longValue());
		}
		finally
		{
			sender.close();
			track.unbind();
		}
	}
}
